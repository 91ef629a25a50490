/*
 * Gives each finger an int code: 0 for unknown, 1 to 5 for the right thumb to little finger and 6
 * to 10 for the left. getValue hands a constant's code out, and get turns a code back into a
 * constant through a map built once when the class loads.
 */
package com.pelnenor.mega.matcher.id.client;

import com.pelnenor.mega.matcher.id.client.internal.NEnum;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;

import java.util.Map;

/**
 * Finger positions, with the finger position codes of the ANSI/NIST standard.
 */
public enum NFingerPosition implements NEnum {

	UNKNOWN(0),
	RIGHT_THUMB(1),
	RIGHT_INDEX_FINGER(2),
	RIGHT_MIDDLE_FINGER(3),
	RIGHT_RING_FINGER(4),
	RIGHT_LITTLE_FINGER(5),
	LEFT_THUMB(6),
	LEFT_INDEX_FINGER(7),
	LEFT_MIDDLE_FINGER(8),
	LEFT_RING_FINGER(9),
	LEFT_LITTLE_FINGER(10);

	private static final Map<Integer, NFingerPosition> lookup = NTypes.getEnumMap(NFingerPosition.class);

	public static NFingerPosition get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private int value;

	private NFingerPosition(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
