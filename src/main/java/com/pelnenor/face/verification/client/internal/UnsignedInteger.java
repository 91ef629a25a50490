/*
 * Exposes a JNA integer type whose byte size and signedness each caller chooses.
 */
package com.pelnenor.face.verification.client.internal;

import com.sun.jna.IntegerType;

public class UnsignedInteger extends IntegerType {

	private static final long serialVersionUID = 1L;

	public UnsignedInteger(int size, boolean unsigned) {
		super(size, unsigned);
	}

}
