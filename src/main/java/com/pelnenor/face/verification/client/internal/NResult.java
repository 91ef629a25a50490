/*
 * Converts native result codes and strings into Java values and reports Java failures back to the
 * native library. Negative codes become an NException that carries the native last error message.
 * Native string and byte buffers are copied first and then released through the library's free
 * call. Handles are unreferenced only when they hold an address.
 */
package com.pelnenor.face.verification.client.internal;

import com.pelnenor.face.verification.client.NException;
import com.pelnenor.face.verification.client.NFaceVerificationClient;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class NResult {

	static {
		// Binds the native methods below directly to the library named by NATIVE_LIBRARY when the
		// class loads.
		Native.register(NResult.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	public static final int OK = 0;

	public static final int ERROR = -1;

	private static native int NFaceVerificationClientGetLastErrorMessage(PointerByReference pMessage, IntByReference pLength);
	private static native int NFaceVerificationClientSetLastError(Pointer pMessage, int length, Pointer pCallstack, int callstackLength);
	private static native int NFaceVerificationClientUnrefHandle(HNObject handle);
	private static native int NFaceVerificationClientFree(Pointer handle);

	/**
	 * Zero and positive results pass through unchanged, e.g. check(3) returns 3, while check(-5)
	 * throws an NException with code -5 and the message fetched from the native side.
	 */
	public static int check(int result) {
		if (result < 0) {
			throw new NException(getLastErrorMessage(), result);
		}

		return result;
	}

	/**
	 * Passes a Java exception's message (its class name when it has none) and call stack to the
	 * native side so that a callback can report failure. It always returns ERROR, so the callback
	 * can return this value directly.
	 */
	public static int setLastError(Throwable th) {
		String message = th.getMessage() != null ? th.getMessage() : th.toString();
		String callstack = formatStackTrace(th.getStackTrace());

		Pointer pMessage = stringToPointer(message);
		Pointer pCallstack = stringToPointer(callstack);
		try {
			NFaceVerificationClientSetLastError(pMessage, message.length(), pCallstack, callstack.length());
		} finally {
			// Release the native buffers on non-Windows platforms
			if (!Platform.isWindows()) {
				if (pMessage != Pointer.NULL) {
					((Memory) pMessage).close();
				}
				if (pCallstack != Pointer.NULL) {
					((Memory) pCallstack).close();
				}
			}
		}

		return ERROR;
	}

	public static void unrefHandle(HNObject handle) {
		// Skips null and any handle without an address, since HNObject.NULL holds no address.
		if (handle != null && !handle.equals(HNObject.NULL)) {
			NFaceVerificationClientUnrefHandle(handle);
		}
	}

	public static void free(Pointer pointer) {
		if (pointer != Pointer.NULL) {
			NFaceVerificationClientFree(pointer);
		}
	}

	private static String getLastErrorMessage() {
		PointerByReference pointerByReference = new PointerByReference();
		IntByReference pLen = new IntByReference();
		// The returned code and the length are not read; the message comes from the pointer alone.
		NFaceVerificationClientGetLastErrorMessage(pointerByReference, pLen);
		return pointerByRefToString(pointerByReference);
	}

	public static String pointerByRefToString(PointerByReference pointerByRef) {
		String string = null;

		// A null pointer yields null. Otherwise the text is copied first, as wide characters on
		// Windows and in the platform encoding elsewhere, and only then freed.
		if (pointerByRef.getValue() != null) {
			string = Platform.isWindows() ? pointerByRef.getValue().getWideString(0) : pointerByRef.getValue().getString(0);
			free(pointerByRef.getValue());
		}

		return string;
	}

	public static byte[] pointerByRefToByteArray(PointerByReference pointerByRef, int length) {
		// A length of zero or less returns null, but the buffer is still passed to free.
		byte[] arr = length > 0 ? pointerByRef.getValue().getByteArray(0, length) : null;
		free(pointerByRef.getValue());
		return arr;
	}

	private static String formatStackTrace(StackTraceElement[] stackTrace) {
		StringBuilder sb = new StringBuilder(256);
		// Starts with a newline, then puts each frame on its own line after a tab and "at".
		sb.append('\n');
		for (StackTraceElement element : stackTrace) {
			sb.append("\tat ").append(element.toString()).append("\n");
		}
		return sb.toString();
	}

	private static Pointer stringToPointer(String string) {
		Pointer pointer = null;
		// A wide string needs one extra character for its terminator, so "abc" takes 4 *
		// WCHAR_SIZE bytes. The bytes from Native.toByteArray already end in a zero byte.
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
