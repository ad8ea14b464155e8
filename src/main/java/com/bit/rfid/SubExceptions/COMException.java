/*
 * Subclass of BasicException that adds no state or behavior, only a separate type to catch.
 */
package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-com.
 */
public class COMException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public COMException(int code, String message)
	{
		super(code,message);
	}
}
