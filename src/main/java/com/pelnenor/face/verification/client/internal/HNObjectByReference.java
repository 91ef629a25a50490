/*
 * Holds one pointer-sized native slot that native calls fill with a handle. Each read wraps the
 * slot's current address in a new HNObject.
 */
package com.pelnenor.face.verification.client.internal;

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
		getPointer().setPointer(0, value == null ? null : value.getPointer());
	}

	public final HNObject getValue() {
		return new HNObject(getPointer().getPointer(0));
	}

}
