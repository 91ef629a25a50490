/*
 * Maps native ICAO face-quality warning codes to Java constants through a lookup map built once
 * when the class loads. The values are sequential codes, not bits, so only the single-value get is
 * offered. Constants with the same names as in NIcaoPositionWarnings mostly have different
 * numbers, so the two enums are not interchangeable; for example, ROLL_RIGHT is 0x3 here but 0x4
 * there.
 */
package com.pelnenor.mega.matcher.id.client;

import com.pelnenor.mega.matcher.id.client.internal.NEnum;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NIcaoWarnings implements NEnum {
	FACE_NOT_DETECTED(0x1),
	ROLL_LEFT(0x2),
	ROLL_RIGHT(0x3),
	YAW_LEFT(0x4),
	YAW_RIGHT(0x5),
	PITCH_UP(0x6),
	PITCH_DOWN(0x7),
	TOO_NEAR(0x8),
	TOO_FAR(0x9),
	TOO_NORTH(0xa),
	TOO_SOUTH(0xb),
	TOO_EAST(0xc),
	TOO_WEST(0xd),
	SHARPNESS(0xe),
	BACKGROUND_UNIFORMITY(0xf),
	GRAYSCALE_DENSITY(0x10),
	SATURATION(0x11),
	EXPRESSION(0x12),
	DARK_GLASSES(0x13),
	BLINK(0x14),
	MOUTH_OPEN(0x15),
	LOOKING_AWAY(0x16),
	RED_EYE(0x17),
	FACE_DARKNESS(0x18),
	UNNATURAL_SKIN_TONE(0x19),
	WASHED_OUT(0x1a),
	PIXELATION(0x1b),
	SKIN_REFLECTION(0x1c),
	GLASSES_REFLECTION(0x1d),
	HEAVY_FRAME(0x1e),
	/**
	 * No constant has 0x1f, so HEAVY_FRAME (0x1e) is followed directly by 0x20.
	 */
	OCCLUSION(0x20),
	RESOLUTION(0x21),
	MOTION_BLUR(0x22),
	COMPRESSION_ARTIFACTS(0x23),
	OVEREXPOSURE(0x24),
	UNDEREXPOSURE(0x25),
	GLASSES(0x26),
	HAT(0x27);
	
	private int value;
	private static final Map<Integer, NIcaoWarnings> lookup = NTypes.getEnumMap(NIcaoWarnings.class);
	static {
		Native.register(NIcaoWarnings.class, MegaMatcherIdClient.NATIVE_LIBRARY);
	}
	
	private NIcaoWarnings(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
	
	public static NIcaoWarnings get(int value) {
		return NTypes.getEnum(value, lookup);
	}
}
