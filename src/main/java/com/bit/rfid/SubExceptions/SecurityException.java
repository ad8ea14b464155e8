package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-security.
 * 
 */
public class SecurityException extends BasicException {
	
	/**
	 * Inside this package it shadows java.lang.SecurityException by simple name.
	 */
	public SecurityException(int code, String message)
	{
		super(code,message);
	}
}
