package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-memory.
 * 
 */
public class MemoryException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public MemoryException(int code, String message)
	{
		super(code,message);
	}
}
