package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-command.
 */
public class NoSuchCommandException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public NoSuchCommandException(int code, String message)
	{
		super(code,message);
	}
}
