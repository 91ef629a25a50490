/*
 * Exposes the device's cameras to the native library through JNA callbacks. The constructor checks
 * that an Android context is set, that the API level is at least 19 and that camera permission is
 * held. It then builds one camera per legacy Camera index. Each callback finds a camera by display
 * name and returns 0 on success; any Throwable goes to NResult.setLastError, so the native side
 * gets an error code instead. Native function pointers for the callbacks are taken while the
 * fields initialize.
 */
package com.pelnenor.mega.matcher.id.client;

import android.hardware.Camera;
import android.os.Build;

import com.pelnenor.mega.matcher.id.client.internal.NResult;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;

class NCameraContoller {

	private List<NCamera> mCameraList = null;

	protected NCameraContoller() {
		if (MegaMatcherIdClient.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}
		MegaMatcherIdClient.checkPermission(android.Manifest.permission.CAMERA);
		mCameraList = new ArrayList<>();
		// The list must exist before updateCameraList runs, because that method only fills it
		// while it is empty.
		updateCameraList();
	}

	/*
	 * Callback interface
	 */
	private NCameraContollerStopCapturingProc stopCapturingProc = new NCameraContollerStopCapturingProc() {
		@Override
		public int invoke(String displayName) {
			try {
				stopCapturing(displayName);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private NCameraContollerStartCapturingProc startCapturingProc = new NCameraContollerStartCapturingProc() {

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

	private NCameraContollerCaptureStillProc captureStillProc = new NCameraContollerCaptureStillProc() {

		@Override
		public int invoke(String displayName) {
			try {
				captureStill(displayName);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private MegaMatcherIdClientCameraContollerGetFrameProc getFrameProc = new MegaMatcherIdClientCameraContollerGetFrameProc() {

		@Override
		public int invoke(String displayName, IntByReference viewTransform,
				IntByReference transform, IntByReference height,
				IntByReference width, IntByReference subtype,
				PointerByReference pixels, IntByReference len,
				IntByReference isFinal) {
			try {
				NImageData image = getFrame(displayName);

				viewTransform.setValue(image.viewTransform);
				transform.setValue(image.transform);
				height.setValue(image.height);
				width.setValue(image.width);
				subtype.setValue(image.subtype);

				long size = image.pixels.length;
				// The pixel buffer is reused and reallocated only when a frame is larger. For
				// example, a 1000-byte frame followed by an 800-byte one reuses the same memory,
				// while a 1200-byte frame replaces it. The native side therefore receives a shared
				// buffer that the next frame may overwrite or replace.
				if (mImageData == null || mImageData.size() < size) {
					mImageData = new Memory(size);
				}
				mImageData.write(0, image.pixels, 0, image.pixels.length);
				pixels.setValue(mImageData);
				len.setValue(image.pixels.length);
				isFinal.getPointer().setInt(0, image.isFinal ? 1 : 0);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private NCameraContollerGetCameraNamesProc getCameraNamesProc = new NCameraContollerGetCameraNamesProc() {

		@Override
		public int invoke(PointerByReference rarhValues, IntByReference rValue) {
			try {
				String[] videoCaptureNames = getCameraNames();
				// Names are packed back to back with zero terminators and a zeroed tail, and the
				// count is returned separately.
				Pointer pointer = NTypes.stringArrayToPointer(videoCaptureNames);
				rarhValues.setValue(pointer);
				rValue.setValue(videoCaptureNames.length);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/**
	 * Pointers are taken during field initialization, after the callback objects above exist and
	 * before the constructor body runs. Holding each callback in a field keeps it reachable for as
	 * long as the controller. JNA frees a callback's native stub once the callback object is
	 * garbage collected.
	 */
	protected Pointer pStopCapturingProc = NTypes.getPointerForCallback(stopCapturingProc);
	protected Pointer pStartCapturingProc = NTypes.getPointerForCallback(startCapturingProc);
	protected Pointer pCaptureStillProc = NTypes.getPointerForCallback(captureStillProc);
	protected Pointer pGetFrameProc = NTypes.getPointerForCallback(getFrameProc);
	protected Pointer pGetCameraNamesProc = NTypes.getPointerForCallback(getCameraNamesProc);

	/*
	 * End of callback interface
	 */

	private static final boolean DEBUG = false;

	private static final String TAG = NCameraContoller.class.getSimpleName();

	private static final String NEW_CAMERA_API = "use-camera2-api";

	private Memory mImageData = null;

	private interface NCameraContollerStopCapturingProc extends Callback {
		int invoke(String displayName);
	}

	private interface NCameraContollerStartCapturingProc extends Callback {
		int invoke(String displayName);
	}

	private interface NCameraContollerCaptureStillProc extends Callback {
		int invoke(String displayName);
	}

	/**
	 * Every parameter after the name is an output that the callback fills for the native caller.
	 */
	private interface MegaMatcherIdClientCameraContollerGetFrameProc extends Callback {
		int invoke(String displayName, IntByReference viewTransform,
				IntByReference transform, IntByReference height,
				IntByReference width, IntByReference subtype,
				PointerByReference pixels, IntByReference len,
				IntByReference isFinal);

	}

	private interface NCameraContollerGetCameraNamesProc extends Callback {
		int invoke(PointerByReference rarhValues, IntByReference rValue);
	}

	/**
	 * With no cameras this returns an empty array, which the names callback reports as a zero
	 * count.
	 */
	private String[] getCameraNames() {
		if (mCameraList.isEmpty()) {
			return new String[0];
		}
		String[] cameraList = new String[mCameraList.size()];
		for (int i = 0; i < mCameraList.size(); i++) {
			cameraList[i] = mCameraList.get(i).getDisplayName();
		}
		return cameraList;
	}

	private void startCapturing(String deviceDisplayName) {
		getCameraByDisplayName(deviceDisplayName).startCapturing();
	}

	private void stopCapturing(String deviceDisplayName) {
		getCameraByDisplayName(deviceDisplayName).stopCapturing();
	}

	private void captureStill(String deviceDisplayName) {
		getCameraByDisplayName(deviceDisplayName).captureStill();
	}

	private NImageData getFrame(String deviceDisplayName) {
		return getCameraByDisplayName(deviceDisplayName).getFrame();
	}

	/**
	 * Cameras are added only while the list is empty, so calling this again adds no duplicates.
	 * Each camera gets its legacy index as its id, e.g. "0" and "1", and is initialized before it
	 * is listed.
	 */
	private synchronized void updateCameraList() {
		if (mCameraList.isEmpty()) {
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				NCameraOld newCamera = new NCameraOld(Integer.toString(i));
				newCamera.initialize();
				mCameraList.add(newCamera);
			}
		}
	}

	/**
	 * Returns the first camera with a matching display name. An unknown name throws, and inside a
	 * callback that exception becomes an error code through NResult.setLastError.
	 */
	private NCamera getCameraByDisplayName(String displayName) {
		for (NCamera camera : mCameraList) {
			if (camera.getDisplayName().equals(displayName)) {
				return camera;
			}
		}
		throw new RuntimeException("Camera not found");
	}

	/*
	 * Other methods
	 */

	NVideoFormat[] getVideoFormats(String displayName) {
		// These entry points reach the cameras directly and throw on an unknown display name
		// instead of turning it into an error code.
		return getCameraByDisplayName(displayName).getVideoFormats();
	}

	NVideoFormat getCurrentVideoFormat(String displayName) {
		return getCameraByDisplayName(displayName).getCurrentVideoFormat();
	}

	void setCurrentVideoFormat(String displayName, NVideoFormat videoFormat) {
		getCameraByDisplayName(displayName).setCurrentVideoFormat(videoFormat);
	}
}
