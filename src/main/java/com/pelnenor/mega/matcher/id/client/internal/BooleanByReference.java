package com.pelnenor.mega.matcher.id.client.internal;

import com.sun.jna.ptr.ByReference;

/**
 * Holds one native boolean, which the library options map to a 4-byte int.
 */
public final class BooleanByReference extends ByReference {

	/**
	 * Four bytes, the size of the int a boolean maps to.
	 */
	public BooleanByReference() {
		super(4);
	}

	public final boolean getValue() {
		// Any nonzero int reads as true.
		return getPointer().getInt(0) != 0;
	}

}
