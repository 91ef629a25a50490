package com.pelnenor.face.verification.client;

/**
 * An exception class for unexpected engine error conditions.
 */
public class NException extends RuntimeException {

	/**
	 * Stays 0 unless set by the constructor. The code is kept separate from the message so callers
	 * can branch on it.
	 */
	private int errorCode = 0;

	/**
	 * Generated version UID.
	 */
	private static final long serialVersionUID = 870523072249694847L;

	/**
	 * Creates a new instance with the specified detail message and error code.
	 * @param message The detail message.
	 * @param errorCode Error code.
	 */
	public NException(String message, int errorCode) {
		// No cause is attached; the error comes from the native engine, not from another Java
		// exception.
		super(message, null);
		this.errorCode = errorCode;
	}

	/**
	 * @return The error code associated with this exception.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
