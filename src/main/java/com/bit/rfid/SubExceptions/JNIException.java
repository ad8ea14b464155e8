package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-jni.
 * 
 */
public class JNIException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public JNIException(int code,String message)
	{
		super(code,message);
	}

}
