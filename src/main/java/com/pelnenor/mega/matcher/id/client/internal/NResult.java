/*
 * Binds the client library's error and memory functions and turns their results into Java
 * outcomes. check raises NException with the native last error message for negative codes.
 * setLastError passes a Java exception's message and formatted stack trace to native code and
 * returns ERROR. The other helpers release handles and native buffers, copying strings or bytes
 * out first.
 */
package com.pelnenor.mega.matcher.id.client.internal;

import com.pelnenor.mega.matcher.id.client.MegaMatcherIdClient;
import com.pelnenor.mega.matcher.id.client.NException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class NResult {

	static {
		Native.register(NResult.class, MegaMatcherIdClient.NATIVE_LIBRARY);
	}

	public static final int OK = 0;
	public static final int ERROR = -1;

	private static native int MegaMatcherIdClientGetLastErrorMessage(PointerByReference messagePointer, IntByReference messageLength);

	private static native int MegaMatcherIdClientSetLastError(Pointer message, int messageLength, Pointer stackTrace, int stackTraceLength);

	private static native int MegaMatcherIdClientUnrefHandle(HNObject handle);

	private static native int MegaMatcherIdClientFree(Pointer pointer);

	/**
	 * Zero and positive codes pass through unchanged, e.g. 3 returns 3, while -1 throws with the
	 * message read back from native code.
	 */
	public static int check(int result) {
		if (result < 0) {
			throw new NException(getLastErrorMessage(), result);
		}
		return result;
	}

	public static int setLastError(Throwable th) {
		// An exception with no message is reported by its class name.
		String message = th.getMessage() != null ? th.getMessage() : th.toString();
		String stackTrace = formatStackTrace(th.getStackTrace());
		Pointer nMessage = stringToPointer(message);
		Pointer nStackTrace = stringToPointer(stackTrace);
		try {
			// Both lengths are Java char counts of the strings, not sizes of the encoded buffers.
			MegaMatcherIdClientSetLastError(nMessage, message.length(), nStackTrace, stackTrace.length());
		} finally {
			// The buffers are closed explicitly only off Windows; on Windows they are not closed
			// here.
			if (!Platform.isWindows()) {
				if (nMessage != Pointer.NULL) {
					((Memory) nMessage).close();
				}
				if (nStackTrace != Pointer.NULL) {
					((Memory) nStackTrace).close();
				}
			}
		}
		return ERROR;
	}

	public static void unrefHandle(HNObject handle) {
		// A Java null and a wrapper holding no pointer are both skipped, because equals treats
		// them alike.
		if (handle != null && !handle.equals(HNObject.NULL)) {
			MegaMatcherIdClientUnrefHandle(handle);			
		}
	}

	public static void free(Pointer pointer) {
		if (pointer != Pointer.NULL) {
			MegaMatcherIdClientFree(pointer);
		}
	}

	private static String getLastErrorMessage() {
		PointerByReference pMessage = new PointerByReference();
		IntByReference unused = new IntByReference();
		// The reported length is not used; the message is read up to its terminator instead.
		MegaMatcherIdClientGetLastErrorMessage(pMessage, unused);
		return pointerByRefToString(pMessage);
	}

	public static String pointerByRefToString(PointerByReference sref) {
		String msg = null;
		if (sref.getValue() != null) {
			// Windows strings are read as wide characters, elsewhere as bytes in JNA's default
			// encoding, and the native buffer is freed after the copy.
			msg = Platform.isWindows() ? sref.getValue().getWideString(0) : sref.getValue().getString(0);
			free(sref.getValue());
		}
		return msg;
	}

	public static byte[] pointerByRefToByteArray(PointerByReference ref, int length) {
		// A length of zero or less yields null, but the buffer is still freed.
		byte[] bytes = length > 0 ? ref.getValue().getByteArray(0, length) : null;
		free(ref.getValue());
		return bytes;
	}

	private static String formatStackTrace(StackTraceElement[] elements) {
		StringBuilder sb = new StringBuilder(256);
		// The leading newline puts the trace below the message, with each frame on its own
		// tab-indented line.
		sb.append('\n');
		for (StackTraceElement element : elements) {
			sb.append("\tat ").append(element.toString()).append("\n");
		}
		return sb.toString();
	}

	private static Pointer stringToPointer(String s) {
		Pointer pointer = null;
		// On Windows the size counts wide characters plus the terminator; elsewhere
		// Native.toByteArray already appends a zero byte.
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
