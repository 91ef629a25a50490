/*
 * Two-value enum naming where an image came from, CAMERA as 0 and SCANNER as 1. get turns a native
 * int back into a constant through the lookup map built when the class loads.
 */
package com.pelnenor.mega.matcher.id.client;

import com.pelnenor.mega.matcher.id.client.internal.NEnum;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NImageSource implements NEnum {

	CAMERA(0),
	SCANNER(1);

	private static final Map<Integer, NImageSource> lookup = NTypes.getEnumMap(NImageSource.class);
	static {
		Native.register(NImageSource.class, MegaMatcherIdClient.NATIVE_LIBRARY);
	}

	public static NImageSource get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private int value;

	private NImageSource(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
