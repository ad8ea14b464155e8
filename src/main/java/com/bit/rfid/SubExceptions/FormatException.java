package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-format.
 * 
 */
public class FormatException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public FormatException(int code, String message)
	{
		super(code,message);
	}
}
