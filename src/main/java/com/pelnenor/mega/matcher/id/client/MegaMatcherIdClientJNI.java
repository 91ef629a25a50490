/*
 * Loads the MegaMatcherIdClient native library when the class is first used. Declares JNI methods
 * that store and return the Android context and asset manager.
 */
package com.pelnenor.mega.matcher.id.client;

import android.content.Context;
import android.content.res.AssetManager;

final class MegaMatcherIdClientJNI {

	public final static String DLL_NAME = "MegaMatcherIdClient";

	static {
		System.loadLibrary(DLL_NAME);
	}

	static native void setContext(Context context, AssetManager mgr);
	static native Context getContext();

	private MegaMatcherIdClientJNI() {
	}
}
