/*
 * Provides shared helpers for the native bridge. They turn Java callbacks into native function
 * pointers, translate between NEnum codes and enum constants or bit-flag sets, and pack Java
 * strings into native memory. Enum lookups use a map built once by getEnumMap and then passed to
 * getEnum or getEnumSet.
 */
package com.pelnenor.face.verification.client.internal;

import com.pelnenor.face.verification.client.NFaceVerificationClient;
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

	static {
		Native.register(NTypes.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	private static native Pointer NFaceVerificationClientGetPointer(Callback callback);

	/**
	 * Native threads that call back into Java are attached as daemon threads and stay attached
	 * after the call. They join the thread group of the thread that loaded this class.
	 */
	private static final CallbackThreadInitializer callbackThreadInitializer = new CallbackThreadInitializer(true, false, null, Thread.currentThread().getThreadGroup());
	static void setCallbackThreadInitializer(Callback instance) {
		Native.setCallbackThreadInitializer(instance, callbackThreadInitializer);
	}

	public static Pointer getPointerForCallback(Callback callback) {
		setCallbackThreadInitializer(callback);
		return NFaceVerificationClientGetPointer(callback);
	}

	public static <E extends Enum<E> & NEnum> Map<Integer, E> getEnumMap(Class<E> enumType) {
		Map<Integer, E> map = new HashMap<>();
		// EnumSet iterates in declaration order, so when two constants share a code the later one
		// wins.
		for (E e : EnumSet.allOf(enumType)) {
			map.put(e.getValue(), e);
		}
		return map;
	}

	public static <E extends Enum<E> & NEnum> E getEnum(int value, Map<Integer, E> enumMap) {
		if (enumMap == null) {
			throw new NullPointerException("map");
		}
		E retVal = enumMap.get(value);

		// Codes missing from the map are rejected rather than returned as null.
		if (retVal == null) {
			throw new IllegalArgumentException("value is an unknown NEnum value");
		}
		return retVal;
	}

	public static <E extends Enum<E> & NEnum> EnumSet<E> getEnumSet(int value, Map<Integer, E> enumMap, Class<E> enumType) {
		if (enumMap == null) {
			throw new NullPointerException("map");
		}
		EnumSet<E> enumSet = EnumSet.noneOf(enumType);
		// Adds each constant whose code shares a bit with the value, so a constant with code 0 is
		// never added. The set is then ORed back and compared, so leftover bits fail. With codes
		// 1, 2 and 4, value 5 gives the first and third constants. Value 9 gives only the first,
		// ORs back to 1 and throws.
		for (Map.Entry<Integer, E> entry : enumMap.entrySet()) {
			if ((entry.getKey() & value) != 0) {
				enumSet.add(entry.getValue());
			}
		}
		if (value != getValue(enumSet)) {
			throw new IllegalArgumentException("value contains an unknown NEnum bit");
		}
		return enumSet;
	}

	public static <E extends Enum<E> & NEnum> int getValue(EnumSet<E> value) {
		int retVal = 0;
		for (E e : value) {
			retVal |= e.getValue();
		}
		return retVal;
	}

	/**
	 * Lays the encoded strings back to back, each ending in a zero byte, then zeroes the extra
	 * room at the end as the terminator that closes the list.
	 */
	public static Pointer stringArrayToPointer(String[] strings) {
		//Calculating length of all encoded strings including their terminators.
		int len = 0;
		for (String string : strings) {
			len += Native.toByteArray(string).length;
		}
		// For {"ab", "c"} with a 2-byte native char this gives 3 + 2 + 2 = 7 bytes. An empty array
		// gives just the zeroed tail.
		len += Native.getNativeSize(char.class); //Adding room for double last zero encoding.

		Pointer memory = new Memory(len);

		long current = 0;
		for (String string : strings) {
			byte[] bytes = Native.toByteArray(string);
			memory.write(current, bytes, 0, bytes.length);
			current += bytes.length;
		}
		memory.setMemory(current, len - current, (byte) 0);

		return memory;
	}

	public static Pointer stringToPointer(char[] string) {
		return stringToPointer(new String(string));
	}

	/**
	 * Wide characters with a terminator on Windows; elsewhere, platform bytes that end in a zero
	 * byte.
	 */
	public static Pointer stringToPointer(String string) {
		Pointer pointer = null;
		int strLen = string.length() + 1;
		if (Platform.isWindows()) {
			pointer = new Memory((strLen) * Native.WCHAR_SIZE);
			pointer.setWideString(0, string);
		} else {
			byte[] bytes = Native.toByteArray(string);
			pointer = new Memory(bytes.length);
			pointer.write(0, bytes, 0, bytes.length);
		}
		return pointer;
	}

}
