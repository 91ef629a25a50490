/*
 * Face quality warnings as bit flags, each of the 30 constants owning one bit from 0x000001 up to
 * 0x20000000. get turns a single value into its constant, and getSet turns a combined mask into an
 * EnumSet, both through a value-to-constant map that NTypes builds once when the class loads. The
 * static block registers the class with the native library through JNA.
 */
package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NIcaoWarnings implements NEnum{

	FACE_NOT_DETECTED(0x000001),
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
	TOO_WEST(0x001000),
	SHARPNESS(0x002000),
	BACKGROUND_UNIFORMITY(0x004000),
	GRAYSCALE_DENSITY(0x008000),
	SATURATION(0x010000),
	EXPRESSION(0x020000),
	DARK_GLASSES(0x040000),
	BLINK(0x080000),
	MOUTH_OPEN(0x100000),
	LOOKING_AWAY(0x200000),
	RED_EYE(0x400000),
	FACE_DARKNESS(0x800000),
	UNNATURAL_SKIN_TONE(0x1000000),
	WASHED_OUT(0x2000000),
	PIXELATION(0x4000000),
	SKIN_REFLECTION(0x8000000),
	GLASSES_REFLECTION(0x10000000),
	/**
	 * The highest flag is bit 29, so every mask fits in a positive int.
	 */
	HEAVY_FRAME(0x20000000);

	private int value;

	private NIcaoWarnings(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	private static final Map<Integer, NIcaoWarnings> lookup = NTypes.getEnumMap(NIcaoWarnings.class);

	static {
		Native.register(NIcaoWarnings.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	public static NIcaoWarnings get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	/**
	 * For example, the bits of 0x000081 are those of FACE_NOT_DETECTED and TOO_NEAR.
	 */
	public static EnumSet<NIcaoWarnings> getSet(int value) {
		return NTypes.getEnumSet(value, lookup, NIcaoWarnings.class);
	}
}
