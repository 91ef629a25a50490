/*
 * Maps native face-position warning flags to Java constants and back. Each constant holds one
 * distinct bit, so several warnings fit in one int mask; for example, ROLL_LEFT with TOO_NEAR is
 * 0x2|0x80 = 0x82. get looks up one exact value, while getSet hands a whole mask to
 * NTypes.getEnumSet. No constant uses bit 0x1.
 */
package com.pelnenor.mega.matcher.id.client;

import com.pelnenor.mega.matcher.id.client.internal.NEnum;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NIcaoPositionWarnings implements NEnum {
	ROLL_LEFT(0x2),
	ROLL_RIGHT(0x4),
	YAW_LEFT(0x8),
	YAW_RIGHT(0x10),
	PITCH_UP(0x20),
	PITCH_DOWN(0x40),
	TOO_NEAR(0x80),
	TOO_FAR(0x100),
	TOO_NORTH(0x200),
	TOO_SOUTH(0x400),
	TOO_EAST(0x800),
	TOO_WEST(0x1000);
	
	private int value;
	private static final Map<Integer, NIcaoPositionWarnings> lookup = NTypes.getEnumMap(NIcaoPositionWarnings.class);
	static {
		Native.register(NIcaoPositionWarnings.class, MegaMatcherIdClient.NATIVE_LIBRARY);
	}
	
	private NIcaoPositionWarnings(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
	
	public static NIcaoPositionWarnings get(int value) {
		return NTypes.getEnum(value, lookup);
	}
    
    public static EnumSet<NIcaoPositionWarnings> getSet(int value) {
    	return NTypes.getEnumSet(value, lookup, NIcaoPositionWarnings.class);
    }
}
