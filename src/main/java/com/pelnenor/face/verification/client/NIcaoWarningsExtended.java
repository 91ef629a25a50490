/*
 * Quality warnings as plain sequential codes, not bits, so there is only a single-value get and no
 * set conversion. Codes 1 to 30 follow NIcaoWarnings in order, code n sharing its name with bit 1
 * << (n - 1) there; e.g. TOO_NEAR is 8 here and 0x80 there. The static block registers the class
 * with the native library through JNA.
 */
package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NIcaoWarningsExtended implements NEnum{

	FACE_NOT_DETECTED(1),
	ROLL_LEFT(2),
	ROLL_RIGHT(3),
	YAW_LEFT(4),
	YAW_RIGHT(5),
	PITCH_UP(6),
	PITCH_DOWN(7),
	TOO_NEAR(8),
	TOO_FAR(9),
	TOO_NORTH(10),
	TOO_SOUTH(11),
	TOO_EAST(12),
	TOO_WEST(13),
	SHARPNESS(14),
	BACKGROUND_UNIFORMITY(15),
	GRAYSCALE_DENSITY(16),
	SATURATION(17),
	EXPRESSION(18),
	DARK_GLASSES(19),
	BLINK(20),
	MOUTH_OPEN(21),
	LOOKING_AWAY(22),
	RED_EYE(23),
	FACE_DARKNESS(24),
	UNNATURAL_SKIN_TONE(25),
	WASHED_OUT(26),
	PIXELATION(27),
	SKIN_REFLECTION(28),
	GLASSES_REFLECTION(29),
	HEAVY_FRAME(30),
	/**
	 * No constant has code 31; the codes after HEAVY_FRAME start at 32.
	 */
	OCCLUSION(32),
	RESOLUTION(33),
	MOTION_BLUR(34),
	COMPRESSION_ARTIFACTS(35),
	OVEREXPOSURE(36),
	UNDEREXPOSURE(37),
	GLASSES(38),
	HAT(39);

	private int value;

	private NIcaoWarningsExtended(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	private static final Map<Integer, NIcaoWarningsExtended> lookup = NTypes.getEnumMap(NIcaoWarningsExtended.class);

	static {
		Native.register(NIcaoWarningsExtended.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	public static NIcaoWarningsExtended get(int value) {
		return NTypes.getEnum(value, lookup);
	}
}
