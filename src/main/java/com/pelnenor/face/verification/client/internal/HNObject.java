/*
 * Wraps a native object handle in a JNA pointer type whose equality compares the addresses the
 * handles hold.
 */
package com.pelnenor.face.verification.client.internal;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public final class HNObject extends PointerType {

	public static final HNObject NULL = new HNObject();

	public HNObject(Pointer address) {
		super(address);
	}

	public HNObject() {	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			// A handle without an address counts as equal to null, so HNObject.NULL.equals(null)
			// is true.
			return getPointer() == null;
		}
		if (obj instanceof HNObject) {
			Pointer other = ((HNObject) obj).getPointer();
			if (getPointer() == null) {
				return other == null;
			} else {
				return getPointer().equals(other);
			}
		} else {
			return false;
		}
	}

}
