/*
 * Connects the native library to Android cameras through JNA callbacks. The constructor checks for
 * a context, API level 19 and the camera permission, then fills the camera list once using Camera
 * API 1. Each callback looks up a camera by display name and forwards the call. It returns 0 on
 * success, or passes any Throwable to NResult.setLastError and returns that code. The frame
 * callback copies pixels into one reused native buffer. The callback pointers are exposed as
 * protected fields so other code can hand them to the native side.
 */
package com.pelnenor.face.verification.client;

import android.hardware.Camera;
import android.os.Build;

import com.pelnenor.face.verification.client.internal.NResult;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.List;

class NFaceVerificationCameraContoller {

	private List<NFaceVerificationCamera> mCameraList = null;
	/**
	 * Kept in a field so the JNA Memory stays reachable after the frame callback returns, because
	 * JNA releases a Memory's native block when the object is collected.
	 */
	private Memory mImageData = null;

	protected NFaceVerificationCameraContoller() {

		// These checks run before any camera is touched, so a failed check leaves no list built.
		if (NFaceVerificationClient.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}
		NFaceVerificationClient.checkPermission(android.Manifest.permission.CAMERA);
		mCameraList = new ArrayList<NFaceVerificationCamera>();
		updateCameraList();
	}

	private String[] getCameraNames() {
		// Returns an empty list when no cameras exist, so the names callback reports a zero count.
		if (mCameraList.isEmpty()) {
			return new String[0];
		}

		String[] cameraNames = new String[mCameraList.size()];
		for (int i = 0; i < mCameraList.size(); i++) {
			cameraNames[i] = mCameraList.get(i).getDisplayName();
		}
		return cameraNames;
	}

	private void startCapturing(String name) {
		getCameraByDisplayName(name).startCapturing();
	}

	private void stopCapturing(String name) {
		getCameraByDisplayName(name).stopCapturing();
	}

	private void captureStill(String name) {
		getCameraByDisplayName(name).captureStill();
	}

	private NFaceVerificationImageData getFrame(String name) {
		return getCameraByDisplayName(name).getFrame();
	}

	/**
	 * Cameras are added only while the list is empty, so a repeated call never adds duplicates;
	 * the method is synchronized so two callers cannot both fill it.
	 */
	private synchronized void updateCameraList() {

		if (mCameraList.isEmpty()) {
			// create cameras using Camera API 1
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				// Each camera id is its Camera API 1 index as a string, for example "0" and "1".
				NFaceVerificationCameraOld device = new NFaceVerificationCameraOld(Integer.toString(i));
				device.initialize();
				mCameraList.add(device);
			}
		}
	}

	/**
	 * Linear search in list order, so if two cameras share a display name, the first one wins. An
	 * unknown name throws, and the callbacks turn that into an error code.
	 */
	private NFaceVerificationCamera getCameraByDisplayName(String name) {
		for (NFaceVerificationCamera camera: mCameraList) {
			if (camera.getDisplayName().equals(name)) {
				return camera;
			}
		}
		throw new RuntimeException("Camera not found");
	}

	/**
	 * The callback objects are held in instance fields because JNA callbacks that are no longer
	 * referenced can be collected, leaving the native side with a dead function pointer.
	 */
	private NFaceVerificationCameraContollerStopCapturingProc stopCapturingProc = new NFaceVerificationCameraContollerStopCapturingProc() {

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
	private NFaceVerificationCameraContollerStartCapturingProc startCapturingProc = new NFaceVerificationCameraContollerStartCapturingProc() {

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
	private NFaceVerificationCameraContollerCaptureStillProc captureStillProc = new NFaceVerificationCameraContollerCaptureStillProc() {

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
	private NFaceVerificationClientCameraContollerGetFrameProc getFrameProc = new NFaceVerificationClientCameraContollerGetFrameProc() {
		// Every out parameter is filled from one frame before the callback returns 0.
		public int invoke(String displayName, IntByReference viewTransform, IntByReference transform, IntByReference height, IntByReference width, IntByReference subtype, PointerByReference pixels, IntByReference len, IntByReference isFinal) {
			try {
				NFaceVerificationImageData image = getFrame(displayName);
				viewTransform.setValue(image.viewTransform);
				transform.setValue(image.transform);
				height.setValue(image.height);
				width.setValue(image.width);
				subtype.setValue(image.subtype);
				long pixelsLen = image.pixels.length;
				// The buffer only grows. For example, a 1000-byte frame allocates 1000 bytes, a
				// later 800-byte frame reuses that buffer, and a 1200-byte frame replaces it.
				if (mImageData == null || mImageData.size() < pixelsLen) {
					mImageData = new Memory(pixelsLen);
				}
				mImageData.write(0, image.pixels, 0, image.pixels.length);
				// The native side receives the shared buffer, so a later frame callback overwrites
				// these pixels.
				pixels.setValue(mImageData);

				// The length reported is the frame's own byte count, which can be smaller than the
				// buffer.
				len.setValue(image.pixels.length);
				// Writes 1 or 0 through the reference's pointer, which stores the same int that
				// setValue would.
				isFinal.getPointer().setInt(0, (image.isFinal ? 1 : 0));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};
	private NFaceVerificationCameraContollerGetCameraNamesProc getCameraNamesProc = new NFaceVerificationCameraContollerGetCameraNamesProc() {

		@Override
		public int invoke(PointerByReference rarhValues, IntByReference rValue) {
			try {
				String[] names = getCameraNames();
				Pointer arr = NTypes.stringArrayToPointer(names);
				rarhValues.setValue(arr);
				// The count comes from the same array that was converted, so it is 0 when there
				// are no cameras.
				rValue.setValue(names.length);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/**
	 * Field initializers run in declaration order, so these lines must stay below the callback
	 * fields; placed above them, the callbacks would still be null.
	 */
	protected Pointer pStopCapturingProc = NTypes.getPointerForCallback(stopCapturingProc);
	protected Pointer pStartCapturingProc = NTypes.getPointerForCallback(startCapturingProc);
	protected Pointer pCaptureStillProc = NTypes.getPointerForCallback(captureStillProc);
	protected Pointer pGetFrameProc = NTypes.getPointerForCallback(getFrameProc);
	protected Pointer pGetCameraNamesProc = NTypes.getPointerForCallback(getCameraNamesProc);

	private interface NFaceVerificationCameraContollerStopCapturingProc extends Callback {
		public int invoke(String displayName);
	}

	private interface NFaceVerificationCameraContollerStartCapturingProc extends Callback {
		public int invoke(String displayName);
	}

	private interface NFaceVerificationCameraContollerCaptureStillProc extends Callback {
		public int invoke(String displayName);
	}

	private interface NFaceVerificationClientCameraContollerGetFrameProc extends Callback {
		public int invoke(String displayName, IntByReference viewTransform, IntByReference transform, IntByReference height, IntByReference width, IntByReference subtype, PointerByReference pixels, IntByReference len, IntByReference isFinal);
	}

	private interface NFaceVerificationCameraContollerGetCameraNamesProc extends Callback {

		public int invoke(PointerByReference rarhValues, IntByReference rValue);
	}

	/**
	 * Unlike the callbacks, these package-level methods do not catch exceptions, so an unknown
	 * name throws straight to the caller.
	 */
	NVideoFormat[] getVideoFormats(String name) {
		return getCameraByDisplayName(name).getVideoFormats();
	}

	NVideoFormat getCurrentVideoFormat(String name) {
		return getCameraByDisplayName(name).getCurrentVideoFormat();
	}

	void setCurrentVideoFormat(String name, NVideoFormat format) {
		getCameraByDisplayName(name).setCurrentVideoFormat(format);
	}

	@SuppressWarnings("unused")
	private static final String TAG = NFaceVerificationCameraContoller.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	@SuppressWarnings("unused")
	private static final String NEW_CAMERA_API = "use-camera2-api";
}
