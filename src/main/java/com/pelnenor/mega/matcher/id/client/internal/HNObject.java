/*
 * Wraps a native handle as a JNA pointer type, where NULL holds no pointer. Equality compares the
 * wrapped pointers, so two wrappers of one native address are equal.
 */
package com.pelnenor.mega.matcher.id.client.internal;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

@SuppressWarnings("serial")
public final class HNObject extends PointerType {

	public static final HNObject NULL = new HNObject();

	public HNObject(Pointer pointer) {
		super(pointer);
	}

	public HNObject() {
		super();
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null) {
			return (getPointer() == null);
		} else if (obj instanceof HNObject) {
			Pointer value = ((HNObject) obj).getPointer();
			if (this.getPointer() == null) {
				return value == null;
			} else {
				return this.getPointer().equals(value);
			}
		} else {
			return false;
		}
	}

}
