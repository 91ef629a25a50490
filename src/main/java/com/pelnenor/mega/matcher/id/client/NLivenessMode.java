/*
 * Maps liveness mode codes to constants. They are plain codes rather than bits: PASSIVE_AND_ACTIVE
 * (3) happens to equal PASSIVE|ACTIVE, but SIMPLE, CUSTOM and PASSIVE_WITH_BLINK (4 to 6) are
 * separate modes, so only the single-value get exists.
 */
package com.pelnenor.mega.matcher.id.client;

import com.pelnenor.mega.matcher.id.client.internal.NEnum;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NLivenessMode implements NEnum {
	NONE(0),
	PASSIVE(0x1),
	ACTIVE(0x2),
	PASSIVE_AND_ACTIVE(0x3),
	SIMPLE(0x4),
	CUSTOM(0x5),
	PASSIVE_WITH_BLINK(0x6);

	private static final Map<Integer, NLivenessMode> lookup = NTypes.getEnumMap(NLivenessMode.class);
	static {
		Native.register(NLivenessMode.class, MegaMatcherIdClient.NATIVE_LIBRARY);
	}

	public static NLivenessMode get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private int value;
	
	private NLivenessMode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
