package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-argument.
 * 
 */
public class ArgumentException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public ArgumentException(int code, String message)
	{
		super(code,message);
	}
}
