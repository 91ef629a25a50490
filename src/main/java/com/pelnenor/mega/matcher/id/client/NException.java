/*
 * Unchecked exception that carries a numeric error code with its message; the code starts at 0 and
 * is set only by the constructor.
 */
package com.pelnenor.mega.matcher.id.client;

public class NException extends RuntimeException {

	private static final long serialVersionUID = 870523072249694847L;
	private int errorCode = 0;

	public NException(String message, int errorCode) {
		super(message, null);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
