package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-thread-control.
 * 
 */
public class ThreadException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public ThreadException(int code,String message)
	{
		super(code,message);
	}
}
