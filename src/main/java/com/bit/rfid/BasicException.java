/*
 * Exception carrying an integer error code and its own message; fillInStackTrace returns the
 * instance without capturing a stack trace.
 */
package com.bit.rfid;

public class BasicException extends Exception {
	public int errorNumber;
	private String errMessage;

	public BasicException(int error, String message) {
		errorNumber = error;
		errMessage = message;
	}

	public int getError() {
		return errorNumber;
	}
	@Override
	public String getMessage() {
		return errMessage;
	}

	public String setMessage() {
		return errMessage;
	}

	@Override
	public Throwable fillInStackTrace() {
		return this;
	}
}
