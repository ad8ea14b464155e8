package com.bit.rfid.SubExceptions;

import com.bit.rfid.BasicException;

/**
 * Exception class for module rfid-pcd.
 */
public class PCDException extends BasicException {
	
	/**
	 * The code and message go to BasicException unchanged.
	 */
	public PCDException(int code, String message)
	{
		super(code,message);
	}
}
