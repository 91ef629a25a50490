/*
 * Wraps a legacy android.hardware.Camera device as an NFaceVerificationCamera that hands out NV21
 * frames one at a time. initialize opens the camera briefly to list the supported formats and pick
 * a default, and it must run before startCapturing so that previewFormat is set. startCapturing
 * opens the camera on its own HandlerThread, applies the format and the flash and focus
 * preferences, and previews into an offscreen SurfaceTexture. The preview and picture callbacks
 * copy pixels into mImageQueue under captureLock. getFrame waits on that lock for an image and
 * stamps it with size, subtype and rotation codes, while stopCapturing releases the camera, ends
 * the thread and empties the queue.
 */
package com.pelnenor.face.verification.client;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.OrientationEventListener;

import com.pelnenor.face.verification.client.internal.NResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NFaceVerificationCameraOld extends NFaceVerificationCamera {

	private static final String TAG = NFaceVerificationCameraOld.class.getSimpleName();

	private static final boolean DEBUG = false;

	/**
	 * Sends a caught Throwable through NResult's last-error path; used where opening or attaching
	 * the camera fails.
	 */
	private static void check(Throwable ex) {
		NResult.check(NResult.setLastError(ex));
	}

	private static void initCameraBuffers(NFaceVerificationCameraOld cam) {
		Parameters param = cam.mCamera.getParameters();
		int width = param.getPreviewSize().width;
		int height = param.getPreviewSize().height;

		// NV21 size is a full Y plane plus two chroma planes of ceil(w/2) by ceil(h/2) each, e.g.
		// 640x480 gives 307200 + 2*320*240 = 460800 bytes, and 641x481 gives 308321 + 2*321*241 =
		// 463043.
		int iBuffSize = width * height + 2 * ((int) Math.ceil((width / 2.0)) * (int) Math.ceil((height / 2.0)));
		// Three buffers are queued; AddImageToQueue copies each filled preview buffer and hands it
		// straight back, so the camera keeps cycling through the same three arrays.
		for (int idx = 0; idx < 3; idx++) {
			cam.mCamera.addCallbackBuffer(new byte[iBuffSize]);
		}
	}

	/**
	 * Turns the listener's degrees into a quarter turn, counts it the other way for a non-back
	 * camera, then adds the sensor angle modulo 360; e.g. front, sensor 270, orientation 100 gives
	 * 90, then 270, then 540 % 360 = 180, and in landscape that is ROTATE_180_FLIP_X.
	 */
	private static NFaceVerificationImageFlipType getFlipType(NFaceVerificationCameraOld cam, int orientation) {
		int deviceRotation = 0;
		int camRotation = cam.naturalOrientation;
		Configuration config = NFaceVerificationClient.getContext().getResources().getConfiguration();
		int configOrientation = config.orientation;
		boolean mirrorHorizontally = cam.mFacing != CameraInfo.CAMERA_FACING_BACK;

		// ORIENTATION_UNKNOWN (-1) matches none of these ranges, so it is treated as 0.
		if ((orientation >= 315) || ((orientation >= 0) && (orientation < 45))) {
			deviceRotation = 0;
		} else if ((orientation >= 45) && (orientation < 135)) {
			deviceRotation = 90;
		} else if ((orientation >= 135) && (orientation < 225)) {
			deviceRotation = 180;
		} else if ((orientation >= 225) && (orientation < 315)) {
			deviceRotation = 270;
		}

		if (mirrorHorizontally) {
			// For 0 this gives 360, which the modulo below folds back to the sensor angle.
			deviceRotation = 360 - deviceRotation;
		}
		deviceRotation += camRotation;
		deviceRotation %= 360;

		NFaceVerificationImageFlipType flipType;
		// Only landscape looks at the computed angle, and only to tell 180 from everything else;
		// portrait gets a fixed code per facing.
		if (mirrorHorizontally) {
			if (Configuration.ORIENTATION_LANDSCAPE == configOrientation) {
				switch (deviceRotation) {
					case 180:
						flipType = NFaceVerificationImageFlipType.ROTATE_180_FLIP_X;
						break;
					default:
						flipType = NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_X;
						break;
				}
			} else {
				flipType = NFaceVerificationImageFlipType.ROTATE_270_FLIP_X;
			}
		} else {
			if (Configuration.ORIENTATION_LANDSCAPE == configOrientation) {
				switch (deviceRotation) {
					case 180:
						flipType = NFaceVerificationImageFlipType.ROTATE_180_FLIP_NONE;
						break;
					default:
						flipType = NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_NONE;
						break;
				}
			} else {
				flipType = NFaceVerificationImageFlipType.ROTATE_90_FLIP_NONE;
			}
		}

		return flipType;
	}

	/**
	 * Depends only on facing and sensor angle: a mirrored camera negates the angle and takes its
	 * absolute value, so sensor 270 gives ROTATE_270_FLIP_X and a back camera at 90 gives
	 * ROTATE_90_FLIP_NONE; an angle that is not a quarter turn falls to the no-rotation case.
	 */
	private static NFaceVerificationImageFlipType getViewFlipType(NFaceVerificationCameraOld cam) {
		int deviceRotation = 0;
		int camRotation = cam.naturalOrientation;
		boolean mirrorHorizontally = cam.mFacing != CameraInfo.CAMERA_FACING_BACK;

		if (mirrorHorizontally) {
			deviceRotation -= camRotation;
		} else {
			deviceRotation += camRotation;
		}
		deviceRotation = deviceRotation < 0 ? (deviceRotation * (-1)) : deviceRotation;
		deviceRotation %= 360;

		NFaceVerificationImageFlipType flipType;
		switch (deviceRotation) {
			case 0:
				flipType = mirrorHorizontally ? NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_X
						: NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_NONE;
				break;
			case 90:
				flipType = mirrorHorizontally ? NFaceVerificationImageFlipType.ROTATE_90_FLIP_X
						: NFaceVerificationImageFlipType.ROTATE_90_FLIP_NONE;
				break;
			case 180:
				flipType = mirrorHorizontally ? NFaceVerificationImageFlipType.ROTATE_180_FLIP_X
						: NFaceVerificationImageFlipType.ROTATE_180_FLIP_NONE;
				break;
			case 270:
				flipType = mirrorHorizontally ? NFaceVerificationImageFlipType.ROTATE_270_FLIP_X
						: NFaceVerificationImageFlipType.ROTATE_270_FLIP_NONE;
				break;
			default:
				flipType = mirrorHorizontally ? NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_X
						: NFaceVerificationImageFlipType.ROTATE_NONE_FLIP_NONE;
				break;
		}
		return flipType;
	}

	/**
	 * Runs START_CAPTURE_MSG on captureThread's looper, so Camera.open is called on that thread
	 * instead of the caller's.
	 */
	private final class NFaceVerificationCameraOldThreadHandler extends Handler {

		private static final int START_CAPTURE_MSG = 1;

		NFaceVerificationCameraOldThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case START_CAPTURE_MSG:
					// The open is done under startPreviewEvt, and notify wakes startCameraThread.
					// If the open fails or the wait times out first, mCamera stays null and
					// startCameraThread reports it.
					synchronized (startPreviewEvt) {
						try {
							mCamera = Camera.open(mId);
						} catch (RuntimeException e) {
							Log.e(TAG, e.getMessage(), e);
						}
						startPreviewEvt.notify();
					}
					break;
			}
		}
	}

	private final int mId;
	private final int mFacing;
	private final int naturalOrientation;

	/**
	 * Last known reading, so an UNKNOWN event keeps the previous angle; both start at UNKNOWN, so
	 * frames before the first reading carry -1.
	 */
	private int previousOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;

	/**
	 * Guards mImageQueue and is the monitor getFrame sleeps on and the callbacks notify.
	 */
	private final Object captureLock = new Object();
	private byte[] framePixels;
	private int frameOrientation;

	/**
	 * Written on captureThread and read by the thread waiting in startCameraThread, hence
	 * volatile.
	 */
	private volatile Camera mCamera = null;
	private volatile NVideoFormat previewFormat = null;
	private List<NVideoFormat> previewFormats = new ArrayList<NVideoFormat>();

	private SurfaceTexture mSurfaceTexture = null;

	/**
	 * Monitor for the handoff between startCameraThread and the handler that opens the camera.
	 */
	private final Object startPreviewEvt = new Object();

	private HandlerThread captureThread = null;
	private NFaceVerificationCameraOldThreadHandler threadHandler = null;
		
	private long mGlobalTime = 0;
	private long mTimeStamp = 0;
	
	private NFaceVerificationImageFlipType mFlipType = NFaceVerificationImageFlipType.UNSPECIFIED;
	private NFaceVerificationImageFlipType mViewFlipType = NFaceVerificationImageFlipType.UNSPECIFIED;
	
	/**
	 * Milliseconds startCameraThread waits for the open.
	 */
	private static final int startCapturingTimeout = 10000;
	
	/**
	 * Created on the first startCapturing and reused across sessions.
	 */
	private List<NFaceVerificationImageData> mImageQueue = null;


	/**
	 * id must parse as an int camera index, otherwise parseInt throws; facing and sensor angle are
	 * read once here and never change.
	 */
	NFaceVerificationCameraOld(String id) {
		super(id);
		mId = Integer.parseInt(id);
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(mId, cameraInfo);
		mFacing = cameraInfo.facing;
		naturalOrientation = cameraInfo.orientation;
		mSurfaceTexture = new SurfaceTexture(mId);
	}

	/**
	 * Opens the camera on the calling thread only to read its parameters, and releases it before
	 * returning.
	 */
	final void initialize() {
		Camera camera = Camera.open(mId);
		Parameters param = camera.getParameters();
		for (Size supportedPreviewSize : param.getSupportedPreviewSizes()) {
			// Each size is paired with each fps range, keeping only the range's lower bound in
			// thousandths; ranges [15000,30000] and [30000,30000] at 640x480 give 15000/1000 and
			// 30000/1000, and equal pairs are added once.
			for (int[] supportedPreviewFpsRange : param.getSupportedPreviewFpsRange()) {
				NVideoFormat format = new NVideoFormat();
				format.setWidth(supportedPreviewSize.width);
				format.setHeight(supportedPreviewSize.height);
				format.setMediaSubType(NVideoFormat.NV21);
				format.setFrameRate(supportedPreviewFpsRange[0], 1000);

				if (!previewFormats.contains(format)) {
					previewFormats.add(format);
				}
			}
		}

		NVideoFormat defaultPreviewFormat = null;
		// Among 640x480 formats, picks the highest lower fps bound not above DEFAULT_MAX_FPS,
		// replacing a pick above the limit; e.g. 15000, 30000, 24000 in that order ends at 24000,
		// and 30000 then 15000 ends at 15000.
		for (NVideoFormat videoFormat : previewFormats) {
			if (videoFormat.getWidth() == 640
					&& videoFormat.getHeight() == 480) {
				if (defaultPreviewFormat == null) {
					defaultPreviewFormat = videoFormat;
				} else {
					if (videoFormat.getFrameRate()[0] <= DEFAULT_MAX_FPS
							&& (defaultPreviewFormat.getFrameRate()[0] > DEFAULT_MAX_FPS
							|| defaultPreviewFormat.getFrameRate()[0] < videoFormat.getFrameRate()[0])) {
						defaultPreviewFormat = videoFormat;
					}
				}
			}
		}
		if (defaultPreviewFormat != null) {
			previewFormat = (NVideoFormat) defaultPreviewFormat.clone();
		}
		// With no 640x480 format, falls back to the camera's current preview size and the lower
		// bound of its current fps range.
		if (previewFormat == null) {
			previewFormat = new NVideoFormat();
			previewFormat.setWidth(param.getPreviewSize().width);
			previewFormat.setHeight(param.getPreviewSize().height);
			previewFormat.setMediaSubType(NVideoFormat.NV21);
			int fpsRng[] = new int[2];
			param.getPreviewFpsRange(fpsRng);
			previewFormat.setFrameRate(fpsRng[0], 1000);
		}
		camera.release();
	}

	@Override
	NVideoFormat[] getVideoFormats() {
		return previewFormats.toArray(new NVideoFormat[previewFormats.size()]);
	}

	@Override
	NVideoFormat getCurrentVideoFormat() {
		return previewFormat;
	}

	/**
	 * Stores the list's own equal instance; the format takes effect at the next startCapturing,
	 * where the parameters are applied, and an unlisted format throws IllegalArgumentException.
	 */
	@Override
	void setCurrentVideoFormat(NVideoFormat format) {
		for (NVideoFormat formatFromList : previewFormats) {
			if (format.equals(formatFromList)) {
				previewFormat = formatFromList;
				return;
			}
		}
		throw new IllegalArgumentException("Format does not exist");
	}

	/**
	 * Blocks until a queued image or the end of capturing; returns null if capturing is off on
	 * entry or a stop wakes it with the queue cleared. Interrupts are ignored and the loop checks
	 * again.
	 */
	@Override
	NFaceVerificationImageData getFrame() {
		NFaceVerificationImageData image = null;
		synchronized (captureLock){
			while (isCapturing()) {
				if (mImageQueue.size() <=0) {
					try {
						mTimeStamp = System.currentTimeMillis();
						captureLock.wait();
					} catch (InterruptedException e) {
					}
				} else {
					image = mImageQueue.remove(0);
					break;
				}
			}
		}
		if (image != null) {
			// Computed once per session at the first returned frame, so the device orientation at
			// that moment fixes the codes until the next startCapturing resets them.
			if (mFlipType == NFaceVerificationImageFlipType.UNSPECIFIED) {
				mFlipType = getFlipType(this, orientation);
			}
			if (mViewFlipType == NFaceVerificationImageFlipType.UNSPECIFIED) {
				mViewFlipType = getViewFlipType(this);
			}
			image.viewTransform = mViewFlipType.getValue();
			image.transform = mFlipType.getValue();			
			image.subtype = this.previewFormat.getMediaSubType();
			// Still pictures take the picture size, and a JPEG still is labelled MJPG; preview
			// frames take the preview format size.
			if (image.isFinal) {
				Camera.Parameters param = mCamera.getParameters();
				Camera.Size s = param.getPictureSize();
				image.height = s.height;
				image.width = s.width;
				if (param.getPictureFormat() == ImageFormat.JPEG) {
					image.subtype = NVideoFormat.MJPG;
				}
			} else {
				image.height = this.previewFormat.getHeight();
				image.width = this.previewFormat.getWidth();
			}
		}
		return image;
	}

	/**
	 * Blocks up to startCapturingTimeout while the camera opens; the camera must be configured
	 * before initCameraBuffers reads back the preview size and before startPreview starts filling
	 * those buffers.
	 */
	@Override
	void startCapturing() {
		if (mImageQueue == null) {
			mImageQueue = new ArrayList<NFaceVerificationImageData>();
		}
		startCameraThread();

		Camera.Parameters param = mCamera.getParameters();
		try {
			param.setPreviewSize(previewFormat.getWidth(), previewFormat.getHeight());
			param.setPreviewFormat(ImageFormat.NV21);
			// A picture format the camera does not list would make it reject every setting here.
			if (param.getSupportedPictureFormats().contains(ImageFormat.NV21)) {
				param.setPictureFormat(ImageFormat.NV21);
			}
			setFlashMode(param);
			setFocusMode(param);
			// Keeps the chosen lower bound and takes the widest upper bound offered for it, e.g.
			// 15000 with [15000,15000] and [15000,30000] gives [15000,30000]; with no match the
			// pair stays {lower, 0}.
			int[] selectedFPSwithMaxUpperLimit = new int[] { previewFormat.getFrameRate()[0], 0 };
			for (int[] supp : param.getSupportedPreviewFpsRange()) {
				if ((supp[0] == selectedFPSwithMaxUpperLimit[0]) && (supp[1] >= selectedFPSwithMaxUpperLimit[1])) {
					selectedFPSwithMaxUpperLimit = supp;
				}
			}
			param.setPreviewFpsRange(selectedFPSwithMaxUpperLimit[0], selectedFPSwithMaxUpperLimit[1]);
			mCamera.setParameters(param);
		} catch (Throwable e) {
			// rejected parameters leave the camera defaults in place
		}
		// The previous session's texture is released and a new one is created for this camera.
		mSurfaceTexture.release();
		mSurfaceTexture = new SurfaceTexture(mId);
		try {
			mCamera.setPreviewTexture(mSurfaceTexture);
			mCamera.setPreviewCallbackWithBuffer(previewCallback);
		} catch (IOException e) {
			check(e);
		}
		// Must follow setParameters, so the buffers match the applied preview size, or the
		// camera's default size if the settings were rejected.
		initCameraBuffers(this);
		orientationListener.enable();
		mFlipType = NFaceVerificationImageFlipType.UNSPECIFIED;
		mViewFlipType = NFaceVerificationImageFlipType.UNSPECIFIED;		
		mCamera.startPreview();
		setCapturing(true);
	}

	@Override
	void stopCapturing() {
		stopCapturingInternal(true);
	}

	/**
	 * Needs an open camera; pictureCallback is the last (JPEG) callback of takePicture, and its
	 * data arrives in the queue as a final image.
	 */
	@Override
	void captureStill() {
		mCamera.takePicture(null, null, null, pictureCallback);
	}

	/**
	 * Any facing other than front is reported as "Rear", e.g. "Camera (Front)".
	 */
	@Override
	String getDisplayName() {
		String facing = new String();
		if (this.mFacing == CameraInfo.CAMERA_FACING_FRONT) {
			facing = "Front";
		} else {
			facing = "Rear";
		}
		
		return "Camera " + "(" + facing + ")";
	}
	
	private OrientationEventListener orientationListener = new OrientationEventListener(NFaceVerificationClient.getContext(),
			SensorManager.SENSOR_DELAY_NORMAL) {

		public void onOrientationChanged(int orient) {
			if (orient == OrientationEventListener.ORIENTATION_UNKNOWN) {
				orientation = previousOrientation;
			} else {
				orientation = orient;
				previousOrientation = orient;
			}
		}
	};

	/**
	 * The monitor is held before the message is sent, so the handler cannot notify before wait
	 * starts; wait releases it so the handler can enter. A timeout leaves mCamera null, and the
	 * thread is then quit and the failure is reported through check.
	 */
	private final void startCameraThread() {
		synchronized (startPreviewEvt) {
			captureThread = new HandlerThread("Camera: " + mId + " thread");
			captureThread.start();
			threadHandler = new NFaceVerificationCameraOldThreadHandler(captureThread.getLooper());
			threadHandler.sendEmptyMessage(NFaceVerificationCameraOldThreadHandler.START_CAPTURE_MSG);
			try	{
				startPreviewEvt.wait(startCapturingTimeout);
			} catch (InterruptedException ex) {
				check(ex);
			}
			if (mCamera == null) {
				captureThread.quit();
				captureThread = null;
				check(new RuntimeException("Camera " + mId + " could not be opened"));
			}
		}
	}
	
	/**
	 * Must only be called while mCamera is open, because it dereferences the camera
	 * unconditionally. Pending images are dropped under captureLock so getFrame never returns
	 * stale frames after a stop, and a getFrame that waits for a frame is woken.
	 */
	private void stopCapturingInternal(boolean resetState) {
		mCamera.stopPreview();
		mCamera.setPreviewCallbackWithBuffer(null);
		mCamera.setPreviewCallback(null);
		mSurfaceTexture.release();
		mCamera.release();
		mCamera = null;
		if (captureThread != null) {
			captureThread.quit();
			captureThread = null;
		}
		orientationListener.disable();
		// stopCapturing passes true, which clears capturing so a woken getFrame leaves its loop
		// and returns null.
		setCapturing(!resetState);
		synchronized (captureLock) {
			if (mImageQueue != null && !mImageQueue.isEmpty()) {
				Iterator<NFaceVerificationImageData> it = mImageQueue.iterator();
				while (it.hasNext()) {
					it.next();
					it.remove();
				}
			}
			captureLock.notifyAll();
		}
	}
		
	/**
	 * Copies the pixels so a preview buffer can go back to the camera at once; still-picture data
	 * is not a callback buffer and is not handed back.
	 */
	private void AddImageToQueue(byte[] pixels, Camera cam, boolean isFinal) {
		final NFaceVerificationImageData img = new NFaceVerificationImageData();
		img.pixels = pixels.clone();
		img.orientation = orientation;
		img.isFinal = isFinal;
		if (!isFinal) {
			cam.addCallbackBuffer(pixels);
		}
		synchronized (captureLock) {
			// Drops the oldest preview frame once two are waiting, so [p1,p2] plus p3 gives
			// [p2,p3]; a still at the head is kept, so [f,p2] plus p3 gives [f,p2,p3].
			if ((mImageQueue.size() > 1) && (mImageQueue.get(0).isFinal == false)) {
				mImageQueue.remove(0);
			}
			mImageQueue.add(img);
			captureLock.notify();
		}
	}
	
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		public void onPreviewFrame(byte[] data, Camera camera) {
			NFaceVerificationCameraOld.this.AddImageToQueue(data, camera, false);
		}
	};
	
	private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		
		public void onPictureTaken(byte[] pixels, Camera camera) {
			// The camera stops its preview for a picture; it is started again before the still is
			// queued, so frames keep coming for as long as capturing goes on.
			camera.startPreview();
			NFaceVerificationCameraOld.this.AddImageToQueue(pixels, camera, true);
		}
	};

	/**
	 * Applies the saved flash mode (default "off") only when the camera lists it; otherwise the
	 * parameters keep their own mode and the reason is logged.
	 */
	private void setFlashMode(Parameters params) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NFaceVerificationClient.getContext());
			String flashmode = prefs.getString(FLASH_MODE, "off");
			boolean flashModeFound = false;

			List<String> suppFlashModes = params.getSupportedFlashModes();
			if (suppFlashModes == null) {
				Log.e(TAG, "Camera does not support flash");
				return;
			}
			for (String fMode : suppFlashModes) {
				if (flashmode.equals(fMode)) {
					params.setFlashMode(flashmode);
					flashModeFound = true;
				}
			}

			if (!flashModeFound) {
				Log.e(TAG, "Unsupported flash mode for selected camera");
				return;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Applies the saved focus mode (default continuous-video) only when listed; a null list
	 * reaches the logging loop, and that exception is caught below, so the mode is unchanged
	 * either way.
	 */
	private void setFocusMode(Parameters params) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NFaceVerificationClient.getContext());
			String focusMode = prefs.getString(FOCUS_MODE, DEFAULT_FOCUS_MODE);

			if (focusMode != null && !focusMode.isEmpty()) {
				List<String> suppFocusModes = params.getSupportedFocusModes();
				if (suppFocusModes == null || suppFocusModes.isEmpty() || !suppFocusModes.contains(focusMode)) {
					Log.e(TAG, "Camera focus mode: " + focusMode + " not suppored, possible values:");
					for (String mode : suppFocusModes) {
						Log.i(TAG, "Focus mode present: " + mode);
					}
				} else {
					params.setFocusMode(focusMode);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Frame rates here are in thousandths, so 24000 is 24 fps.
	 */
	private static final int DEFAULT_MAX_FPS = 24000;
	private static final String FLASH_MODE = "flash_mode";
	private static final String FOCUS_MODE = "focus_mode";
	private static final String DEFAULT_FOCUS_MODE = "continuous-video";
}
