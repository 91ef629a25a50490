/*
 * Collects helpers shared by the native bindings. They register Java callbacks with native code,
 * convert integer codes to and from NEnum constants and bit sets, and pack Java strings into
 * native memory in the platform's string form. All callbacks share one thread initializer. Native
 * threads that call back are attached as daemon threads, stay attached, and join the thread group
 * of the thread that loaded this class.
 */
package com.pelnenor.mega.matcher.id.client.internal;

import com.pelnenor.mega.matcher.id.client.MegaMatcherIdClient;
import com.sun.jna.Callback;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class NTypes {

	private static final CallbackThreadInitializer callbackThreadInitializer = new CallbackThreadInitializer(true, false, null, Thread.currentThread().getThreadGroup());

	static void setCallbackThreadInitializer(Callback callback) {
		Native.setCallbackThreadInitializer(callback, callbackThreadInitializer);
	}

	private static native Pointer MegaMatcherIdClientGetPointer(Callback callback);

	public static Pointer getPointerForCallback(Callback callback) {
		setCallbackThreadInitializer(callback);
		// The initializer is set first so it is in place before native code receives the callback.
		return MegaMatcherIdClientGetPointer(callback);
	}

	static {
		Native.register(NTypes.class, MegaMatcherIdClient.NATIVE_LIBRARY);
	}

	/**
	 * If two constants share a code, the one put later replaces the earlier one.
	 */
	public static <E extends Enum<E> & NEnum> Map<Integer, E> getEnumMap(Class<E> e) {
		Map<Integer, E> map = new HashMap<>();
		for (E v : EnumSet.allOf(e)) {
			map.put(v.getValue(), v);
		}
		return map;
	}

	public static <E extends Enum<E> & NEnum> E getEnum(int value, Map<Integer, E> map) {
		if (map == null) {
			throw new NullPointerException("map");
		}
		E retVal = map.get(value);
		if (retVal == null) {
			throw new IllegalArgumentException("value is an unknown NEnum value");
		}
		return retVal;
	}

	public static <E extends Enum<E> & NEnum> EnumSet<E> getEnumSet(int value, Map<Integer, E> map, Class<E> e) {
		if (map == null) {
			throw new NullPointerException("map");
		}
		EnumSet<E> retVal = EnumSet.noneOf(e);
		for (Map.Entry<Integer, E> entry : map.entrySet()) {
			// A constant is added when any of its bits is set. With codes 1 and 2, value 3 adds
			// both, while value 4 adds neither.
			if ((entry.getKey() & value) != 0) {
				retVal.add(entry.getValue());
			}
		}
		// Rebuilding the value from the chosen constants catches bits that no constant covers,
		// e.g. value 4 rebuilds to 0 and throws.
		if (value != getValue(retVal)) {
			throw new IllegalArgumentException("value contains an unknown NEnum bit");
		}
		return retVal;
	}

	/**
	 * An empty set yields 0.
	 */
	public static <E extends Enum<E> & NEnum> int getValue(EnumSet<E> enumSet) {
		int retVal = 0;
		for (E v : enumSet) {
			retVal |= v.getValue();
		}
		return retVal;
	}

	// Packs the encoded strings one after another, each terminated by a zero byte
	public static Pointer stringArrayToPointer(String[] value) {
		int size = 0;
		for (String string : value) {
			// Counts the encoded bytes, which include the terminator.
			size += Native.toByteArray(string).length;
		}
		// Extra space after the last string ends the whole list; it is zeroed below.
		Pointer pointer = new Memory(size + Native.getNativeSize(Character.TYPE));
		long offset = 0;
		for (String s : value) {
			byte[] b = Native.toByteArray(s);
			pointer.write(offset, b, 0, b.length);
			offset += b.length;
		}
		// Writes the closing zero bytes after the last terminator, e.g. {"a","bc"} becomes a, 0,
		// b, c, 0 and then these zeros.
		pointer.setMemory(offset, Native.getNativeSize(Character.TYPE), (byte) 0);
		return pointer;
	}

	public static Pointer stringToPointer(char[] value) {
		// Copies the characters into a String and encodes it as the String overload does.
		return stringToPointer(new String(value));
	}

	public static Pointer stringToPointer(String s) {
		Pointer pointer = null;
		// On Windows the size counts wide characters plus the terminator; elsewhere the encoded
		// bytes from Native.toByteArray set the size.
		int size = s.length() + 1;
		if (Platform.isWindows()) {
			pointer = new Memory(size * Native.WCHAR_SIZE);
			pointer.setWideString(0, s);
		} else {
			byte[] b = Native.toByteArray(s);
			pointer = new Memory(b.length);
			pointer.write(0, b, 0, b.length);
		}
		return pointer;
	}

}
