/*
 * Maps the native modality code to a constant: face 0, voice 1, and left-hand or right-hand
 * fingers 2 and 3. The lookup map is built once when the class loads, and get uses it to turn an
 * int back into a constant.
 */
package com.pelnenor.mega.matcher.id.client;

import com.pelnenor.mega.matcher.id.client.internal.NEnum;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NModality implements NEnum {
	FACE(0x0),
	VOICE(0x1),
    FINGERS_LEFT_HAND(0x2),
    FINGERS_RIGHT_HAND(0x3);
    
    private static final Map<Integer, NModality> lookup = NTypes.getEnumMap(NModality.class);
    static {
        Native.register(NModality.class, MegaMatcherIdClient.NATIVE_LIBRARY);
    }
    
    public static NModality get(int value) {
        return NTypes.getEnum(value, lookup);
    }
    
    private int value;
    
	private NModality(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
