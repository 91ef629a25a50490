package com.pelnenor.testing;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.media.AudioRecord;

import com.pelnenor.mega.matcher.id.client.MegaMatcherIdClient;
import com.pelnenor.stubs.ShadowStandInCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's part in the tests: context, permissions, cameras, scenes and sounds.
 */
public final class App {

	/**
	 * The scene grid is 160 x 120 gray bytes; Frames.box and scenePgm assume these sizes.
	 */
	public static final int SCENE_WIDTH = 160;
	public static final int SCENE_HEIGHT = 120;

	/** Sets the context and grants every permission but those withheld, then adds a front and a rear camera. */
	public static Application prepare(String... withheld) {
		Application app = RuntimeEnvironment.getApplication();
		// Only these three permissions are touched; any other stays as Robolectric leaves it.
		for (String permission : new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET }) {
			if (Arrays.asList(withheld).contains(permission)) {
				shadowOf(app).denyPermissions(permission);
			} else {
				shadowOf(app).grantPermissions(permission);
			}
		}
		MegaMatcherIdClient.setContext(app);
		// Frames.box relies on these orientations: the front camera (id 0) at 270 and the rear
		// camera (id 1) at 90.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		return app;
	}

	public static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/**
	 * A gray scene: a dark background with a textured subject of the given box; pattern picks the
	 * texture, so two patterns are two unrelated subjects.
	 */
	public static byte[] scene(int x0, int y0, int width, int height, int pattern) {
		byte[] gray = new byte[SCENE_WIDTH * SCENE_HEIGHT];
		Arrays.fill(gray, (byte) 30);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pattern 0 is a 4 x 4 checkerboard with cells 0 or 1; any other pattern is a 3 x
				// 3 grid with cell (column * row) % 3, from 0 to 2.
				int cell = pattern == 0 ? (x * 4 / width + y * 4 / height) % 2 : (x * 3 / width) * (y * 3 / height) % 3;
				// Gives 70 or 250 for pattern 0, and 70, 160 or 250 otherwise. There is no bounds
				// check, so the box must fit inside 160 x 120.
				gray[(y0 + y) * SCENE_WIDTH + x0 + x] = (byte) (70 + cell * 180 / (pattern == 0 ? 1 : 2));
			}
		}
		return gray;
	}

	/** Sets the scene: the subject box on the scene's own 160 x 120 grid. */
	public static void showScene(int x0, int y0, int width, int height, int pattern) {
		ShadowStandInCamera.setScene(scene(x0, y0, width, height, pattern), SCENE_WIDTH, SCENE_HEIGHT);
	}

	/** A centred subject. */
	public static void showFace(int pattern) {
		// Centred because (160 - 60) / 2 = 50 and (120 - 60) / 2 = 30.
		showScene(50, 30, 60, 60, pattern);
	}

	/**
	 * Feeds the microphone a 440 Hz tone whose loudness swells periodSeconds apart (0: silence);
	 * each recording hears it from its start.
	 */
	public static void playTone(final double periodSeconds) {
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			private AudioRecord recording;
			private long sample;

			@Override
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
				// A new AudioRecord starts again at sample 0, so each recording hears the tone
				// from t = 0.
				if (record != recording) {
					recording = record;
					sample = 0;
				}
				return new ShadowAudioRecord.AudioRecordSource() {
					@Override
					public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
						// Writes 16-bit little-endian PCM at 44100 Hz, and sample carries on
						// across reads.
						for (int i = 0; i + 1 < size; i += 2, sample++) {
							double t = sample / 44100.0;
							// Loudness swings between 4000 and 20000, which stays inside the short
							// range.
							double loudness = periodSeconds == 0 ? 0 : 12000 + 8000 * Math.sin(2 * Math.PI * t / periodSeconds);
							short value = (short) (loudness * Math.sin(2 * Math.PI * 440 * t));
							data[offset + i] = (byte) value;
							data[offset + i + 1] = (byte) (value >> 8);
						}
						return size;
					}
				};
			}
		});
	}

	private App() {
	}
}
