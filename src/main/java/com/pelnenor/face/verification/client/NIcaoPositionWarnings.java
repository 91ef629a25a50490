/*
 * Head-position warnings as bit flags, one bit per constant, with bits equal to the same-named
 * constants in NIcaoWarnings and no 0x000001 bit. get looks up a single value, and getSet splits a
 * mask into an EnumSet, both through a value-to-constant map built once by NTypes. The static
 * block registers the class with the native library through JNA.
 */
package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NIcaoPositionWarnings implements NEnum {

	ROLL_LEFT(0x000002),
	ROLL_RIGHT(0x000004),
	YAW_LEFT(0x000008),
	YAW_RIGHT(0x000010),
	PITCH_UP(0x000020),
	PITCH_DOWN(0x000040),
	TOO_NEAR(0x000080),
	TOO_FAR(0x000100),
	TOO_NORTH(0x000200),
	TOO_SOUTH(0x000400),
	TOO_EAST(0x000800),
	TOO_WEST(0x001000);

	private int value;

	private NIcaoPositionWarnings(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	private static final Map<Integer, NIcaoPositionWarnings> lookup = NTypes.getEnumMap(NIcaoPositionWarnings.class);

	static {
		Native.register(NIcaoPositionWarnings.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	public static NIcaoPositionWarnings get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * For example, the bits of 0x000006 are those of ROLL_LEFT and ROLL_RIGHT.
	 */
	public static EnumSet<NIcaoPositionWarnings> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NIcaoPositionWarnings.class);
	}
}
