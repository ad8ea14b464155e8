package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-communication.
 * 
 */
public class IOException extends BasicException {
	
	/**
	 * Same simple name as java.io.IOException; imports decide which applies.
	 */
	public IOException(int code,String message)
	{
		super(code,message);
	}
}
