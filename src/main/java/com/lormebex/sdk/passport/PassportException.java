/*
 * Unchecked exception for login failures that carries either an integer code or a message, and
 * whose toString gives only the message.
 */
package com.lormebex.sdk.passport;

/**
 * 登录中的异常类
 */
public class PassportException extends RuntimeException {

	static final long serialVersionUID = 1L;
	/**
	 * These start at 100 and 110 and are mutable statics, not compile-time constants.
	 */
	public static int CODE_PWD_INVALID = 100, CODE_USER_NOT_EXIST = 110;
	private int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * The message stays null here, so toString returns null for exceptions built only from a code.
	 */
	public PassportException(int code) {
		this.code = code;
	}

	public PassportException() {
		super();
	}

	/**
	 * Formats first, so ("user %s", "a") gives "user a"; the single-String call resolves to the
	 * String constructor, not back to this one.
	 */
	public PassportException(String message, Object... args) {
		this(String.format(message, args));
	}

	public PassportException(String detailMessage) {
		super(detailMessage);
	}

	public PassportException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PassportException(Throwable throwable) {
		super(throwable);
	}

	@Override
	public String toString() {
		return getMessage();
	}

}
