/*
 * Captures camera frames through the legacy android.hardware.Camera API. initialize opens the
 * camera briefly to list preview formats and pick a default one. startCapturing opens the camera
 * on its own HandlerThread, applies the chosen format, flash and focus settings, and starts the
 * preview. The preview and picture callbacks copy each frame into mImageQueue under captureLock.
 * getFrame blocks on that lock and returns the oldest entry with flip, size and subtype filled in.
 * stopCapturingInternal releases the camera, empties the queue and wakes waiters, so initialize
 * must come before startCapturing, and captureStill needs an open camera.
 */
package com.pelnenor.mega.matcher.id.client;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.OrientationEventListener;

import com.pelnenor.mega.matcher.id.client.internal.NResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Implementation of NCamera based on the legacy android.hardware.Camera API.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
class NCameraOld extends NCamera
{
	private static final boolean DEBUG = false; 

	/**
	 * Milliseconds that startCameraThread waits for the handler thread to open the camera.
	 */
	private static final int startCapturingTimeout = 10000;

	/**
	 * Stores e as the last error and passes the resulting code to NResult.check, the same path
	 * native results take.
	 */
	private static void check(Throwable e) {
		NResult.check(NResult.setLastError(e));
	}

	private static void initCameraBuffers(NCameraOld instance) {
		Camera.Parameters params = instance.mCamera.getParameters();
		int width = params.getPreviewSize().width;
		int height = params.getPreviewSize().height;
		// NV21 size: a full-resolution Y plane plus two chroma planes at half resolution, rounded
		// up. For 640x480 this is 307200 + 320*240*2 = 460800 bytes; for 641x481 it is 308321 +
		// 321*241*2 = 463043.
		int previewBufferSize = width * height + (int) Math.ceil((double)width / 2) * (int) Math.ceil((double)height / 2) * 2;

		// Three buffers let the camera fill one while others wait; AddImageToQueue hands each
		// preview buffer back after copying it.
		for (int i = 0; i < 3; i++) {
			instance.mCamera.addCallbackBuffer(new byte[previewBufferSize]);
		}
	}
	
	/**
	 * Key in the default SharedPreferences that holds the wanted flash mode.
	 */
	private static final String FLASH_MODE = "flash_mode";

	/**
	 * Camera.open delivers later camera callbacks to the looper of the calling thread, so opening
	 * here runs previewCallback and pictureCallback on captureThread rather than on the caller.
	 */
	private final class NCameraOldThreadHandler extends Handler {
		private static final int START_CAPTURE_MSG = 1;

		NCameraOldThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case START_CAPTURE_MSG:
				// Holding startPreviewEvt while assigning mCamera ensures the notify cannot run
				// before startCameraThread is waiting. A failed open leaves mCamera null.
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

	/**
	 * Camera index, parsed from the instance name.
	 */
	private int mId;

	private static final String TAG = NCameraOld.class.getSimpleName();

	private volatile Camera mCamera = null;
	private SurfaceTexture mSurfaceTexture = null;

	NCameraOld(String instanceName) {
		super(instanceName);
		// The instance name must be a decimal camera index, or parseInt throws
		// NumberFormatException.
		this.mId = Integer.parseInt(instanceName);

		Camera.CameraInfo cInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(mId, cInfo);

		mFacing = cInfo.facing;
		naturalOrientation = cInfo.orientation;

		// Created here and recreated by each startCapturing, because stopCapturingInternal
		// releases it.
		mSurfaceTexture = new SurfaceTexture(mId);
	}


	final void initialize() 
	{
		// A temporary camera used only to read parameters; it is released at the end, so
		// startCapturing can open the camera again.
		Camera tmpCamera = Camera.open(mId);
		Camera.Parameters params = tmpCamera.getParameters();

		for(Camera.Size s : params.getSupportedPreviewSizes()) {
			for (int[] range : params.getSupportedPreviewFpsRange()) {
				NVideoFormat vf = new NVideoFormat();
				vf.setWidth(s.width);
				vf.setHeight(s.height);
				vf.setMediaSubType(NVideoFormat.NV21);
				// The legacy API gives fps scaled by 1000. Only the range minimum is kept, so
				// ranges [15000,30000] and [15000,15000] both yield 15000, and the contains check
				// drops the second.
				vf.setFrameRate(range[0], 1000);
				if (!previewFormats.contains(vf)) {
					previewFormats.add(vf);
				}
			}
		}

		NVideoFormat deflt = null;
		// Among the 640x480 formats, a later one replaces the candidate if its minimum is at most
		// DEFAULT_MAX_FPS and the candidate is either above that limit or slower. For minimums
		// 30000, 15000 and 24000 in that order, the candidate goes from 30000 to 15000 and then to
		// 24000.
		for(NVideoFormat vf : previewFormats) // select best 
		{
			if ((vf.getWidth() == 640 && vf.getHeight() == 480)) {
				if(deflt == null) {
					deflt = vf;
					continue;
				}
				if ((vf.getFrameRate()[0] <= DEFAULT_MAX_FPS) && (deflt.getFrameRate()[0] > DEFAULT_MAX_FPS || deflt.getFrameRate()[0] < vf.getFrameRate()[0])) 
					deflt = vf;
			}
		}

		if(deflt != null)
			this.previewFormat = (NVideoFormat) deflt.clone();

		// With no 640x480 format, this falls back to the camera's current preview size and the
		// minimum of its current fps range.
		if (this.previewFormat == null) {
			this.previewFormat = new NVideoFormat();
			previewFormat.setWidth(params.getPreviewSize().width);
			previewFormat.setHeight(params.getPreviewSize().height);
			previewFormat.setMediaSubType(NVideoFormat.NV21);

			int[] frameRange = new int[2];
			params.getPreviewFpsRange(frameRange);
			previewFormat.setFrameRate(frameRange[0], 1000);
		}

		tmpCamera.release();
	}

	@Override
	NVideoFormat[] getVideoFormats() 
	{		
		return previewFormats.toArray(new NVideoFormat[previewFormats.size()]);
	}

	@Override
	NVideoFormat getCurrentVideoFormat() 
	{	
		return previewFormat;
	}

	@Override
	void setCurrentVideoFormat(NVideoFormat format) 
	{
		boolean contains = false;
		for(NVideoFormat f : previewFormats) {
			if (format.equals(f)) {
				contains = true;
				this.previewFormat = f;
				break;
			}
		}
		if (!contains) throw new IllegalArgumentException("Format does not exist"); 
	}

	@Override
	NImageData getFrame() 
	{
		NImageData image = null;		
		synchronized (captureLock)
		{
			while (isCapturing()) 
			{
				if(this.mImageQueue.size() > 0)
				{					
					image = this.mImageQueue.remove(0);
					break;
				}
				else
				{
					try {
						captureLock.wait();
					} catch (InterruptedException e) { 
						continue;
					}
				}
			}
		}
		if (image != null) 
		{
			// Flip types are worked out once, on the first frame after startCapturing resets them,
			// using the device orientation at that moment.
			if (mFlipType == NImageFlipType.UNSPECIFIED) 
				mFlipType = getFlipType(this, orientation);
			if (mViewFlipType == NImageFlipType.UNSPECIFIED)
				mViewFlipType = getViewFlipType(this);

			image.viewTransform = mViewFlipType.getValue();
			image.transform = mFlipType.getValue();
			image.subtype = previewFormat.getMediaSubType();
			// Still pictures use the configured picture size, and a JPEG still is labelled MJPG;
			// preview frames use the selected preview format.
			if(image.isFinal) {
				Camera.Parameters params = mCamera.getParameters();
				Camera.Size takenPicSize = params.getPictureSize();
				image.height = takenPicSize.height;
				image.width = takenPicSize.width;
				if (params.getPictureFormat() == ImageFormat.JPEG)
					image.subtype = NVideoFormat.MJPG;
			} else {
				image.height = previewFormat.getHeight();
				image.width = previewFormat.getWidth();
			}
		}
		return image;
	}

	private void AddImageToQueue(byte[] data, Camera camera, boolean isFinal) {

		NImageData ndata = new NImageData();
		// The pixels are copied because a preview buffer goes straight back to the camera for
		// reuse. Picture data does not come from that pool, so it is not returned.
		ndata.pixels = data.clone();
		ndata.orientation = orientation;
		ndata.isFinal = isFinal;

		if(!isFinal) {
			camera.addCallbackBuffer(data);
		}

		synchronized (captureLock)
		{
			// keep the queue short by dropping the oldest preview frame
			if(this.mImageQueue.size() > 1 && !this.mImageQueue.get(0).isFinal) {
				this.mImageQueue.remove(0);
			}

			mImageQueue.add(ndata);

			captureLock.notify();
		}
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			AddImageToQueue(data, camera, false);
		}
	};

	private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The camera stops its preview for a picture; it is restarted before the still is
			// queued, so frames keep coming while capturing.
			camera.startPreview();
			AddImageToQueue(data, camera, true);
		}
	};

	/**
	 * Created per startCapturing and quit on stop or on a failed open.
	 */
	private HandlerThread captureThread = null;
	private NCameraOldThreadHandler threadHandler = null;
	/**
	 * Monitor used to hand the camera-open result from the handler thread back to
	 * startCameraThread.
	 */
	private final Object startPreviewEvt = new Object();
	/**
	 * Waits at most startCapturingTimeout ms for the handler to open the camera. If it is still
	 * null then, the thread is stopped and the failure is thrown.
	 */
	private final void startCameraThread() //Launch camera thread to open camera on separate thread
	{
		// The monitor is held while the message is sent, so the handler can only enter its block
		// once wait releases it.
		synchronized (startPreviewEvt) 
		{
			captureThread = new HandlerThread("Camera: " + mId + " thread");
			captureThread.start();
			threadHandler = new NCameraOldThreadHandler(captureThread.getLooper());
			threadHandler.sendEmptyMessage(NCameraOldThreadHandler.START_CAPTURE_MSG);                    
			try {
				startPreviewEvt.wait(startCapturingTimeout);
			} catch (InterruptedException e) {
				check(e);
			}
			if (mCamera == null) {
				this.captureThread.quit();
				this.captureThread = null;
				check(new RuntimeException("Camera " + mId + " could not be opened"));
			}
		}
	}

	@Override
	void startCapturing() {
		// Creates the queue on the first start; later starts reuse the list that
		// stopCapturingInternal emptied.
		if (this.mImageQueue == null) this.mImageQueue = new ArrayList<NImageData>();

		startCameraThread();	//start separate camera thread to get frames from it

		Camera.Parameters parameters = mCamera.getParameters();
		// Any failure while building or applying parameters is ignored, which leaves the camera's
		// own settings.
		try {
			parameters.setPreviewSize(previewFormat.getWidth(), previewFormat.getHeight());
			parameters.setPreviewFormat(ImageFormat.NV21);
			// An unlisted picture format would make setParameters reject every setting.
			if (parameters.getSupportedPictureFormats().contains(ImageFormat.NV21))
				parameters.setPictureFormat(ImageFormat.NV21);
			setFlashMode(parameters);
			setFocusMode(parameters);

			int [] fpsCombo = {previewFormat.getFrameRate()[0], 0};

			// Among the supported ranges whose minimum equals the chosen rate, this takes the
			// widest one. A rate of 15000 with [15000,15000] and [15000,30000] gives
			// [15000,30000].
			for (int[] fps : parameters.getSupportedPreviewFpsRange()) { // select max interval 
				if (fps[0] == fpsCombo[0] && fps[1] >= fpsCombo[1]) {
					fpsCombo = fps;
				}
			}


			parameters.setPreviewFpsRange(fpsCombo[0], fpsCombo[1]);
			mCamera.setParameters(parameters);	
		} catch (Throwable e) {}		
		
		mSurfaceTexture.release();
		mSurfaceTexture = new SurfaceTexture(mId);
		try {
			mCamera.setPreviewTexture(mSurfaceTexture);  //required to get preview frames
			mCamera.setPreviewCallbackWithBuffer(previewCallback);
		} catch (IOException e) {
			check(e);
		}
		// Buffers are sized from the parameters just applied, so they match the preview size in
		// use.
		initCameraBuffers(this);
		orientationListener.enable();
		mFlipType = NImageFlipType.UNSPECIFIED;
		mViewFlipType = NImageFlipType.UNSPECIFIED;
		mCamera.startPreview();

		// Set last, because getFrame only waits while capturing is true.
		this.setCapturing(true);
	}

	@Override
	void stopCapturing() {           
		stopCapturingInternal(true);
	}

	@Override
	void captureStill() {
		// The camera must be open, so startCapturing must come first. The result arrives through
		// pictureCallback and comes out of getFrame as an image with isFinal set.
		mCamera.takePicture(null, null, null, pictureCallback);
	}

	private void stopCapturingInternal(boolean changeState)
	{
		// Preview stops and callbacks are removed before release, so no callback can touch the
		// released camera.
		mCamera.stopPreview();                
		mCamera.setPreviewCallbackWithBuffer(null); //Remove preview callbackWithBuffers
		mCamera.setPreviewCallback(null);
		mSurfaceTexture.release();
		mCamera.release();
		this.mCamera = null;
		if (this.captureThread != null) {
			this.captureThread.quit();
			this.captureThread = null;
		}
		orientationListener.disable();

		// With changeState true, capturing becomes false, which ends any getFrame wait once
		// notifyAll below wakes it.
		this.setCapturing(!changeState);
		synchronized (captureLock)
		{
			if ((this.mImageQueue != null) && (!this.mImageQueue.isEmpty()))
			{
				// Empties the queue in place, under the same lock that producers and getFrame use.
				for (Iterator<NImageData> iterator = this.mImageQueue
						.iterator(); iterator.hasNext(); iterator.remove()) {
					iterator.next();
				}
			}
			captureLock.notifyAll();
		}
	}
	
	@Override
	String getDisplayName() {
		String desc = new String();
		// Any facing other than front is reported as rear.
		if(mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			desc = "Front";
		else
			desc = "Rear";
		return "Camera (" + desc + ")";
	}

	private void setFlashMode(Camera.Parameters parameters) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MegaMatcherIdClient.getContext());
			// Defaults to flash off. A stored mode is applied only if the camera lists it, and a
			// null list means the camera has no flash.
			String value = prefs.getString(FLASH_MODE, Camera.Parameters.FLASH_MODE_OFF);

			List<String> modes = parameters.getSupportedFlashModes();
			if(modes == null) {
				Log.e(TAG, "Camera does not support flash"); 
				return;
			}

			boolean doSetFlash = false;
			for(String mode: modes) {
				if(value.equals(mode)) {
					parameters.setFlashMode(value);
					doSetFlash = true;
				}
			}

			if (!doSetFlash) {
				Log.e(TAG, "Unsupported flash mode for selected camera");
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	private static final String FOCUS_MODE = "focus_mode";
	private static final String DEFAULT_FOCUS_MODE = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
	/**
	 * 24 fps, in the ×1000 units that initialize compares against.
	 */
	private static final int DEFAULT_MAX_FPS = 24 * 1000;

	private void setFocusMode(Camera.Parameters parameters) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MegaMatcherIdClient.getContext());
			// An empty stored value leaves the focus mode unchanged. Otherwise it is applied only
			// when it is among the supported modes.
			String value = prefs.getString(FOCUS_MODE, DEFAULT_FOCUS_MODE);
			if (value == null || value.isEmpty()) return;
			List<String> modes = parameters.getSupportedFocusModes();

			boolean doSetFocus = modes != null && !modes.isEmpty() && modes.contains(value);

			if (doSetFocus) {
				parameters.setFocusMode(value);
			} else {
				Log.e(TAG, "Camera focus mode: " + value + " not suppored, possible values:");
				for (String mode: modes) {
					Log.i(TAG, "Focus mode present: " + mode);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Keeps the latest device angle (0 to 359). ORIENTATION_UNKNOWN, reported when the device lies
	 * flat, keeps the previous angle. The listener is enabled in startCapturing and disabled on
	 * stop.
	 */
	private OrientationEventListener orientationListener = new OrientationEventListener(MegaMatcherIdClient.getContext(), SensorManager.SENSOR_DELAY_NORMAL) 
	{
		@Override
		public void onOrientationChanged(int orientation)
		{
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
				NCameraOld.this.orientation = NCameraOld.this.previousOrientation;
			else {
				NCameraOld.this.orientation = orientation;
				NCameraOld.this.previousOrientation = orientation;                        
			}
		}
	};

	private int previousOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	/**
	 * Guards mImageQueue; getFrame waits on it and producers notify it.
	 */
	private final Object captureLock = new Object();
	private byte[] framePixels;
	private int frameOrientation;
	private final int mFacing;
	private final int naturalOrientation;

	private volatile NVideoFormat previewFormat = null;
	private List<NVideoFormat> previewFormats = new ArrayList<NVideoFormat>();	
	
	private NImageFlipType mFlipType = NImageFlipType.UNSPECIFIED;
	private NImageFlipType mViewFlipType = NImageFlipType.UNSPECIFIED;


	private long mGlobalTime = 0;
	private long mTimeStamp = 0;
	
	private List<NImageData> mImageQueue = null;
	

	private static NImageFlipType getFlipType(NCameraOld camera, int deviceOrientation) {
		int orientation = 0;
		int angle = camera.naturalOrientation;
		int handsetOrientation = MegaMatcherIdClient.getContext().getResources().getConfiguration().orientation;
		boolean frontFacing = camera.mFacing != Camera.CameraInfo.CAMERA_FACING_BACK;

		// add camera orientation to compensate screen rotation
		if ((deviceOrientation >= 315) || ((deviceOrientation >= 0) && (deviceOrientation < 45))) {
			orientation = 0;
		} 
		else if ((deviceOrientation >= 45) && (deviceOrientation < 135)) {
			orientation = 90;                
		} else if ((deviceOrientation >= 135) && (deviceOrientation < 225)) {
			orientation = 180;
		} else if ((deviceOrientation >= 225) && (deviceOrientation < 315)) {
			orientation = 270;
		}

		// The sensor angle is added to the device angle, which is mirrored for a front camera. For
		// a front sensor at 270 with the device at 90, (360-90)+270 = 540 becomes 180; in
		// landscape that gives ROTATE_180_FLIP_X.
		if (frontFacing) {
			orientation = (360 - orientation) + angle;
		} else {
			orientation += angle;
		}

		orientation %= 360;

		if (frontFacing) 
		{
			// In portrait the combined angle is ignored: front cameras get ROTATE_270_FLIP_X and
			// rear ones ROTATE_90_FLIP_NONE.
			if(handsetOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (orientation == 180) {
					return NImageFlipType.ROTATE_180_FLIP_X;
				}
				else {
					return NImageFlipType.ROTATE_NONE_FLIP_X;
				}
			} else {
				return NImageFlipType.ROTATE_270_FLIP_X;
			}
		}
		 else
		{
			if (handsetOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (orientation == 180){
					return NImageFlipType.ROTATE_180_FLIP_NONE;
				}
				else {
					return NImageFlipType.ROTATE_NONE_FLIP_NONE;
				}
			} else {
				return NImageFlipType.ROTATE_90_FLIP_NONE;
			}
		}
	}

	private static NImageFlipType getViewFlipType(NCameraOld camera) 
	{
		// get camera orientation
		int orientation = 0;
		int angle = camera.naturalOrientation;
		boolean frontFacing = camera.mFacing != Camera.CameraInfo.CAMERA_FACING_BACK;

		if (frontFacing) {
			orientation -= angle;
		} else {
			orientation += angle;
		}

		if (orientation < 0) orientation *= -1;
		orientation %= 360;

		// determine flip
		NImageFlipType viewFlipType = NImageFlipType.UNSPECIFIED;
		switch (orientation) {
		case 0:
			viewFlipType = frontFacing ? NImageFlipType.ROTATE_NONE_FLIP_X : NImageFlipType.ROTATE_NONE_FLIP_NONE;
			break;
		case 90:
			viewFlipType = frontFacing ? NImageFlipType.ROTATE_90_FLIP_X : NImageFlipType.ROTATE_90_FLIP_NONE;
			break;
		case 180:
			viewFlipType = frontFacing ? NImageFlipType.ROTATE_180_FLIP_X : NImageFlipType.ROTATE_180_FLIP_NONE;
			break;
		case 270:
			viewFlipType = frontFacing ? NImageFlipType.ROTATE_270_FLIP_X : NImageFlipType.ROTATE_270_FLIP_NONE;
			break;
		default:
			viewFlipType = frontFacing ? NImageFlipType.ROTATE_NONE_FLIP_X : NImageFlipType.ROTATE_NONE_FLIP_NONE;
		}
		return viewFlipType;
	}
}
