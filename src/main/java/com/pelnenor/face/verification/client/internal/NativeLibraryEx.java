package com.pelnenor.face.verification.client.internal;

import com.sun.jna.NativeLibrary;

import java.util.Map;

/**
 * Loads the native library that the client classes register their native methods with.
 */
public final class NativeLibraryEx {

	public static NativeLibrary getInstance(String name, Map<String, ?> options) {
		// Returns JNA's library instance for this name; the options are passed as given.
		return NativeLibrary.getInstance(name, options);
	}

	private NativeLibraryEx() {
	}
}
