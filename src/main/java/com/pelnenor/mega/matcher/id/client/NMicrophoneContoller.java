/*
 * Exposes the app's microphones to native code through four JNA callbacks: list names, start
 * capture, stop capture and fetch audio. Each callback finds a microphone in mMicrophoneList by
 * display name, forwards the call, and writes results into the by-reference arguments it was
 * given. The callbacks and their native pointers are built as fields when an instance is made, and
 * the constructor then registers one NMicrophoneV1. Java errors do not cross into native code:
 * each callback returns 0 on success, or the value from NResult.setLastError.
 */
package com.pelnenor.mega.matcher.id.client;

import android.Manifest;
import android.os.Build;
import android.util.Log;

import com.pelnenor.mega.matcher.id.client.internal.NResult;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;

class NMicrophoneContoller {

	private static final boolean DEBUG = true;
	private static final String TAG = NMicrophoneContoller.class.getSimpleName();

	private List<NMicrophone> mMicrophoneList = null;
	private Memory mAudioData = null;

	private interface NMicrophoneContollerStopCapturingProc extends Callback {
		int invoke(String displayName);
	}

	private interface NMicrophoneContollerStartCapturingProc extends Callback {
		int invoke(String displayName);
	}

	private interface MegaMatcherIdClientMicrophoneContollerGetAudioBufferProc extends Callback {
		int invoke(String displayName, IntByReference bitsPerChannel, IntByReference channelCount, IntByReference sampleRate, IntByReference subtype, PointerByReference audioBuffer, IntByReference len);
	}

	private interface NMicrophoneContollerGetMicrophoneNamesProc extends Callback {
		int invoke(PointerByReference rarhValues, IntByReference rValue);
	}

	/**
	 * The callbacks live in instance fields so they stay strongly reachable; JNA can call a
	 * callback from native code only while its Java object is alive.
	 */
	private NMicrophoneContollerStopCapturingProc stopCapturingMicrophoneProc = new NMicrophoneContollerStopCapturingProc() {

		@Override
		public int invoke(String displayName) {
			try {
				stopCapturing(displayName);
				return 0;
			} catch (Throwable th) {
				// Catching Throwable stops any Java error from unwinding into the native caller;
				// the result of recording it becomes the return value.
				return NResult.setLastError(th);
			}
		}
	};

	private NMicrophoneContollerStartCapturingProc startCapturingMicrophoneProc = new NMicrophoneContollerStartCapturingProc() {

		@Override
		public int invoke(String displayName) {
			try {
				startCapturing(displayName);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private MegaMatcherIdClientMicrophoneContollerGetAudioBufferProc getAudioBufferProc = new MegaMatcherIdClientMicrophoneContollerGetAudioBufferProc() {

		@Override
		public int invoke(String displayName, IntByReference bitsPerChannel, IntByReference channelCount, IntByReference sampleRate, IntByReference subtype, PointerByReference audioBuffer,
				IntByReference len) {
			if (DEBUG)
				Log.d(TAG, "getAudioBufferProc start");
			try {
				// A null result from the microphone, which happens when nothing was read, fails on
				// the next line and is reported through the catch branch.
				NAudioData audioData = getAudioBuffer(displayName);
				bitsPerChannel.setValue(audioData.bitsPerChannel);
				channelCount.setValue(audioData.channelCount);
				sampleRate.setValue(audioData.sampleRate);
				subtype.setValue(audioData.subtype);
				long audioLen = audioData.buffer.length;
				// Native side reads from this buffer, so it is reused and only grown when needed
				if (mAudioData == null || mAudioData.size() < audioLen) {
					mAudioData = new Memory(audioLen);
				}
				mAudioData.write(0, audioData.buffer, 0, audioData.buffer.length);
				audioBuffer.setValue(mAudioData);
				// len is the chunk length, not the size of mAudioData, because the reused block
				// can be larger. For example, after an 8,000-byte chunk, a 4,000-byte chunk reuses
				// the block and reports 4,000. The next call overwrites the block.
				len.setValue(audioData.buffer.length);
				if (DEBUG)
					Log.d(TAG, "getAudioBufferProc finish");
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private NMicrophoneContollerGetMicrophoneNamesProc getMicrophoneNamesProc = new NMicrophoneContollerGetMicrophoneNamesProc() {

		@Override
		public int invoke(PointerByReference rarhValues, IntByReference rValue) {
			try {
				String[] names = getMicrophoneNames();
				// The names are handed over as one native array pointer, with their count written
				// to rValue.
				Pointer arr = NTypes.stringArrayToPointer(names);
				rarhValues.setValue(arr);
				rValue.setValue(names.length);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/**
	 * These pointers are built from the callback fields declared above, so each callback already
	 * exists when its initializer runs.
	 */
	protected Pointer pStopCapturingMicrophoneProc = NTypes.getPointerForCallback(stopCapturingMicrophoneProc);
	protected Pointer pStartCapturingMicrophoneProc = NTypes.getPointerForCallback(startCapturingMicrophoneProc);
	protected Pointer pGetAudioBufferProc = NTypes.getPointerForCallback(getAudioBufferProc);
	protected Pointer pGetMicrophoneNamesProc = NTypes.getPointerForCallback(getMicrophoneNamesProc);

	/**
	 * Fails before any microphone is created if no Android context is set or the API level is
	 * below 19. It then asks MegaMatcherIdClient.checkPermission about RECORD_AUDIO.
	 */
	protected NMicrophoneContoller() {
		if (MegaMatcherIdClient.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}
		MegaMatcherIdClient.checkPermission(Manifest.permission.RECORD_AUDIO);

		mMicrophoneList = new ArrayList<NMicrophone>();

		// Only one microphone is registered, with id "0"; the callbacks address it by its display
		// name, not by this id.
		mMicrophoneList.add(new NMicrophoneV1(Integer.toString(0)));
	}

	private String[] getMicrophoneNames() {
		if (mMicrophoneList.isEmpty()) {
			return null;
		}
		String[] microphoneNames = new String[mMicrophoneList.size()];
		for (int i = 0; i < mMicrophoneList.size(); i++) {
			microphoneNames[i] = mMicrophoneList.get(i).getDisplayName();
		}
		return microphoneNames;
	}

	private void startCapturing(String displayName) {
		getMicrophoneByDisplayName(displayName).startCapturing();
	}

	private void stopCapturing(String displayName) {
		getMicrophoneByDisplayName(displayName).stopCapturing();
	}

	private NAudioData getAudioBuffer(String displayName) {
		return getMicrophoneByDisplayName(displayName).getAudioBuffer();
	}

	/**
	 * Linear search by display name in which the first match wins. An unknown name throws, and the
	 * callbacks turn that into an error code.
	 */
	private NMicrophone getMicrophoneByDisplayName(String displayName) {
		for (NMicrophone microphone : mMicrophoneList) {
			if (microphone.getDisplayName().equals(displayName)) {
				return microphone;
			}
		}
		throw new RuntimeException("Microphone not found");
	}

	/**
	 * The package-level format calls use the same name lookup, so they throw the same way for
	 * unknown names.
	 */
	NAudioFormat[] getAudioFormats(String displayName) {
		return getMicrophoneByDisplayName(displayName).getAudioFormats();
	}

	NAudioFormat getCurrentAudioFormat(String displayName) {
		return getMicrophoneByDisplayName(displayName).getCurrentAudioFormat();
	}

	void setCurrentAudioFormat(String displayName, NAudioFormat format) {
		getMicrophoneByDisplayName(displayName).setCurrentAudioFormat(format);
	}
}
