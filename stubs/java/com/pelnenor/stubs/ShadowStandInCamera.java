/*
 * A stand-in for the camera device, not a real camera: a Robolectric shadow of
 * android.hardware.Camera used by the tests and the example. It shows a gray test scene set by
 * the test, laid out as NV21 at whatever size the camera was asked for.
 */
package com.pelnenor.stubs;

import android.hardware.Camera;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * Frames and pictures come on a daemon thread owned by each camera, not through a looper (under
 * the PAUSED looper mode the main looper runs nothing while the test thread is blocked). They run
 * under a lock that stopPreview, setPreviewCallback* and release take too, so none comes later.
 */
@Implements(Camera.class)
public class ShadowStandInCamera extends ShadowCamera {

	private static final long FRAME_INTERVAL_MS = 30;

	/** The scene, and the test it was set in (it counts as unset in any other test). */
	private static final class Scene {
		final byte[] gray;
		final int width, height;
		final Object test = RuntimeEnvironment.getActivityThread();

		Scene(byte[] gray, int width, int height) {
			this.gray = Arrays.copyOf(gray, width * height);
			this.width = width;
			this.height = height;
		}
	}

	private static volatile Scene scene;
	@RealObject
	private Camera camera;
	private final Object lock = new Object();
	private final ArrayDeque<byte[]> buffers = new ArrayDeque<byte[]>();
	private Camera.PreviewCallback callback;
	private boolean withBuffers, previewing, released;
	private Object test;
	private ScheduledExecutorService worker;

	/**
	 * Sets the scene: an 8-bit gray image, row-major, width * height bytes (copied). Call it from
	 * the test (or @Before), not @BeforeClass. setScene(null, 0, 0) clears it; with no scene every
	 * frame is mid-gray (128).
	 */
	public static void setScene(byte[] gray, int width, int height) {
		if (gray != null && (width <= 0 || height <= 0 || gray.length < width * height)) {
			throw new IllegalArgumentException("scene needs width * height bytes");
		}
		scene = gray == null ? null : new Scene(gray, width, height);
	}

	/**
	 * Clears the scene and ShadowCamera's cameras. Robolectric runs @Resetter methods only for its
	 * own shadows, so the scene also remembers its test and is ignored in any other one.
	 */
	@Resetter
	public static void reset() {
		scene = null;
		ShadowCamera.clearCameraInfo();
	}

	/** Size of an NV21 frame: w*h luma bytes, then interleaved chroma at half size rounded up. */
	static int frameSize(int w, int h) {
		return w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
	}

	/** Writes the scene, resized nearest-neighbour to w x h, as NV21 into out; chroma is 128. */
	static void render(byte[] out, int w, int h) {
		Scene s = scene;
		if (s == null || s.test != RuntimeEnvironment.getActivityThread()) {
			Arrays.fill(out, 0, w * h, (byte) 128);
		} else {
			for (int y = 0; y < h; y++) {
				int row = (int) ((2L * y + 1) * s.height / (2L * h)) * s.width;
				for (int x = 0; x < w; x++) {
					out[y * w + x] = s.gray[row + (int) ((2L * x + 1) * s.width / (2L * w))];
				}
			}
		}
		Arrays.fill(out, w * h, frameSize(w, h), (byte) 128);
	}

	@Implementation
	protected void setPreviewCallback(Camera.PreviewCallback cb) {
		setCallback(cb, false);
		super.setPreviewCallback(cb);
	}

	@Implementation
	protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
		setCallback(cb, true);
		super.setPreviewCallbackWithBuffer(cb);
	}

	private void setCallback(Camera.PreviewCallback cb, boolean buffered) {
		synchronized (lock) {
			callback = cb;
			withBuffers = buffered;
		}
	}

	@Implementation
	protected void addCallbackBuffer(byte[] buffer) {
		synchronized (lock) {
			if (buffer != null) {
				buffers.add(buffer);
			}
		}
	}

	@Implementation
	protected void startPreview() {
		synchronized (lock) {
			if (released || previewing) {
				return;
			}
			previewing = true;
			worker().scheduleAtFixedRate(this::deliverFrame, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS,
					TimeUnit.MILLISECONDS);
		}
		super.startPreview();
	}

	/** Stops frames, and drops any picture not yet handed over (as a device does). */
	@Implementation
	protected void stopPreview() {
		synchronized (lock) {
			previewing = false;
			if (worker != null) {
				worker.shutdownNow();
				worker = null;
			}
		}
		super.stopPreview();
	}

	@Implementation
	protected void release() {
		stopPreview();
		synchronized (lock) {
			released = true;
			callback = null;
			buffers.clear();
		}
		super.release();
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		takePicture(shutter, raw, null, jpeg);
	}

	/**
	 * Hands jpeg the scene as NV21 at the picture size, later, on the camera's own thread. The
	 * other callbacks are not called, and the preview keeps running.
	 */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		final Camera.Size size = getParameters().getPictureSize();
		synchronized (lock) {
			if (released) {
				throw new RuntimeException("Method called after release()");
			}
			worker().execute(() -> {
				synchronized (lock) {
					if (jpeg != null && !released && test == RuntimeEnvironment.getActivityThread()) {
						byte[] data = new byte[frameSize(size.width, size.height)];
						render(data, size.width, size.height);
						// Android's Camera hands jpeg compressed JPEG bytes; this stub hands raw
						// NV21 of frameSize bytes.
						jpeg.onPictureTaken(data, camera);
					}
				}
			});
		}
	}

	/** The camera's own thread, started on first use. The caller holds lock. */
	private ScheduledExecutorService worker() {
		if (worker == null) {
			test = RuntimeEnvironment.getActivityThread();
			worker = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "ShadowStandInCamera");
				t.setDaemon(true);
				return t;
			});
		}
		return worker;
	}

	private void deliverFrame() {
		synchronized (lock) {
			if (test != RuntimeEnvironment.getActivityThread()) {
				stopPreview(); // the test that started the preview is over
				return;
			}
			if (!previewing || callback == null) {
				return;
			}
			Camera.Size size = getParameters().getPreviewSize();
			int needed = frameSize(size.width, size.height);
			byte[] data = withBuffers ? buffers.poll() : new byte[needed];
			if (data == null || data.length < needed) {
				// Android's Camera, given a too-small buffer, removes it and calls onPreviewFrame
				// with null; this stub drops it and makes no call.
				return; // no buffer queued (a too-small one is dropped): skip this frame
			}
			render(data, size.width, size.height);
			callback.onPreviewFrame(data, camera);
		}
	}
}
