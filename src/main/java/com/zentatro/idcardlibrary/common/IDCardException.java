package com.zentatro.idcardlibrary.common;

import com.zentatro.baselibrary.utils.LogUtils;

/**
 * Checked exception with an optional int code. Every constructor except the no-argument one writes
 * an error log when the object is built, even if it is never thrown.
 */
public class IDCardException extends Exception{

	private static final long serialVersionUID = 1L;
	
	
	private static final String TAG = "===" + IDCardException.class.getSimpleName() + "::";

	/**
	 * Stays 0 unless the (code, message) constructor or setCode sets it, so 0 also means no code
	 * was given.
	 */
	private int code;
	
	/**
	 * Constructs a new {@code IDCardException} that includes the current
	 * stack trace.
	 */
	public IDCardException() {
		// Logs nothing, unlike the other constructors.
		super();
	}

	/**
	 * Constructs a new {@code IDCardException} with the current stack trace
	 * and the specified detail message.
	 *
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public IDCardException(String detailMessage) {
		super(detailMessage);
		LogUtils.eTag(TAG,detailMessage);
	}

	/**
	 * Constructs a new {@code IDCardException} with the current stack trace
	 * and the specified detail message.
	 *
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public IDCardException(int code,String detailMessage) {
		super(detailMessage);
		this.code = code;
		LogUtils.eTag(TAG,code + "====" + detailMessage);
	}

	/**
	 * Constructs a new {@code IDCardException} with the current stack trace, the
	 * specified detail message and the specified cause.
	 *
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param throwable
	 *            the cause of this exception.
	 */
	public IDCardException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		LogUtils.eTag(TAG,detailMessage,throwable);
	}

	/**
	 * Constructs a new {@code IDCardException} with the current stack trace
	 * and the specified cause.
	 *
	 * @param throwable
	 *            the cause of this exception.
	 */
	public IDCardException(Throwable throwable) {
		super(throwable);
		LogUtils.eTag(TAG,throwable);
	}

	/**
	 * 擷取 code
	 * @return 回傳 code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 設定 code
	 * @param code 設定 code
	 */
	public void setCode(int code) {
		this.code = code;
	}


}
