/*
 * Lets callers declare a JNA integer of any byte size and either signedness.
 */
package com.pelnenor.mega.matcher.id.client.internal;

import com.sun.jna.IntegerType;

public class UnsignedInteger extends IntegerType {

	private static final long serialVersionUID = 1L;

	public UnsignedInteger(int size, boolean unsigned) {
		super(size, unsigned);
	}

}
