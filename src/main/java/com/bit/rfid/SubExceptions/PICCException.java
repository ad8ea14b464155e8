package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-picc.
 */
public class PICCException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public PICCException(int code, String message)
	{
		super(code,message);
	}
}
