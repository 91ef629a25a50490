/*
 * Maps native liveness prompts to constants. Each constant is one distinct bit, so several
 * requested actions fit in one int; for example, BLINK with TURN_LEFT is 0x2|0x20 = 0x22. getSet
 * passes such a mask to NTypes.getEnumSet, and get looks up one exact value.
 */
package com.pelnenor.mega.matcher.id.client;

import com.pelnenor.mega.matcher.id.client.internal.NEnum;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

public enum NLivenessAction implements NEnum {
	KEEP_STILL(0x1),
	BLINK(0x2),
	ROTATE_YAW(0x4),
	KEEP_ROTATING_YAW(0x8),
	TURN_TO_CENTER(0x10),
	TURN_LEFT(0x20),
	TURN_RIGHT(0x40),
	TURN_UP(0x80),
	TURN_DOWN(0x100),
	MOVE_CLOSER(0x200),
	MOVE_BACK(0x400);
	
	private int value;
	private static final Map<Integer, NLivenessAction> lookup = NTypes.getEnumMap(NLivenessAction.class);
	static {
		Native.register(NLivenessAction.class, MegaMatcherIdClient.NATIVE_LIBRARY);
	}
	
	private NLivenessAction(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
	
	public static NLivenessAction get(int value) {
		return NTypes.getEnum(value, lookup);
	}
    
    public static EnumSet<NLivenessAction> getSet(int value) {
    	return NTypes.getEnumSet(value, lookup, NLivenessAction.class);
    }
}
