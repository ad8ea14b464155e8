package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for undefined problems.
 * 
 */
public class UndefinedException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public UndefinedException(int code, String message)
	{
		super(code,message);
	}
}
