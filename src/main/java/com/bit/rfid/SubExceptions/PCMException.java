package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-pcm.
 * 
 */
public class PCMException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public PCMException(int code, String message)
	{
		super(code,message);
	}
}
