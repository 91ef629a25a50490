/*
 * Holds one pointer-sized slot that native calls can fill with a handle, and getValue wraps
 * whatever pointer is stored there in a new HNObject.
 */
package com.pelnenor.mega.matcher.id.client.internal;

import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

public final class HNObjectByReference extends ByReference {

	public HNObjectByReference() {
		this(null);
	}

	public HNObjectByReference(HNObject value) {
		super(Native.POINTER_SIZE);
		setValue(value);
	}

	public final void setValue(HNObject value) {
		// A null value stores a null pointer, so getValue then returns a wrapper holding no
		// pointer.
		getPointer().setPointer(0, value == null ? null : value.getPointer());
	}

	public final HNObject getValue() {
		return new HNObject(getPointer().getPointer(0));
	}

}
