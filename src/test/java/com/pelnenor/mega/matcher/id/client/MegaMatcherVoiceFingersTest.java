package com.pelnenor.mega.matcher.id.client;

import android.graphics.Bitmap;
import android.media.AudioRecord;

import com.pelnenor.stubs.ShadowStandInCamera;
import com.pelnenor.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class MegaMatcherVoiceFingersTest {

	/** Two seconds of 44100 Hz, 16-bit mono sound. */
	private static final int TWO_SECONDS = 2 * 44100 * 2;

	/** A microphone source: a swelling 440 Hz tone, slowed by a pause per read; keeps what it gave and its record. */
	private static final class Mic implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Holds each chunk as it is returned, so a test can compare it byte for byte with the
		 * result's audio buffer.
		 */
		final ByteArrayOutputStream given = new ByteArrayOutputStream();
		/**
		 * The sleep per read, in milliseconds. At 400 it slows recording enough for a cancel to
		 * land before two seconds of sound are given.
		 */
		final long pauseMs;
		/**
		 * volatile so the test thread sees the record saved in the provider callback, which may
		 * run on another thread.
		 */
		volatile AudioRecord record;
		/**
		 * The running sample index, kept across reads so the wave continues without a jump at
		 * chunk borders.
		 */
		private long sample;

		Mic(long pauseMs) {
			this.pauseMs = pauseMs;
			// Registers this Mic as the AudioRecord source and saves the record it is given for
			// the state checks, so a Mic must exist before recording starts.
			ShadowAudioRecord.setSourceProvider(r -> {
				record = r;
				return this;
			});
		}

		@Override
		public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			try {
				// The pause comes first, so each read takes at least pauseMs. An interrupt cuts it
				// short and sets the flag again.
				Thread.sleep(pauseMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Writes whole 16-bit samples only. With an odd size the last byte is not written but
			// is still counted in the returned size and in given.
			for (int i = 0; i + 1 < size; i += 2, sample++) {
				double t = sample / 44100.0;
				// The amplitude swells between 4000 and 20000 with a 0.5 s period on a 440 Hz
				// tone. At t = 0.125 s the envelope is 12000 + 8000 = 20000.
				short value = (short) ((12000 + 8000 * Math.sin(2 * Math.PI * t / 0.5)) * Math.sin(2 * Math.PI * 440 * t));
				// Stores each sample low byte first, then high byte.
				data[offset + i] = (byte) value;
				data[offset + i + 1] = (byte) (value >> 8);
			}
			given.write(data, offset, size);
			return size;
		}
	}

	@Before
	public void setUp() {
		App.prepare();
	}

	private static NOperationResult create(MegaMatcherIdClient client) {
		return client.finishOperation(client.startCreateTemplate());
	}

	/** Scene rows 20-99, columns 40-119: four bands of 20 rows, the front camera turns each into one upright strip. */
	private static void showFingers(boolean lowBand) {
		// Starts from an App scene array, then fills every cell with 30, so the scene arguments do
		// not matter.
		byte[] gray = App.scene(0, 0, 1, 1, 0);
		Arrays.fill(gray, (byte) 30);
		// Rows 20-99 and columns 40-119 get a 10 by 10 checkerboard of 70 and 250, and with
		// lowBand, rows 80-99 use the low-contrast 100 and 110 instead. For example, x = 50, y =
		// 20 gives (5 + 2) % 2 = 1, an odd cell of 250.
		for (int y = 20; y < 100; y++) {
			boolean low = lowBand && y >= 80;
			for (int x = 40; x < 120; x++) {
				boolean odd = (x / 10 + y / 10) % 2 == 1;
				gray[y * App.SCENE_WIDTH + x] = (byte) (low ? (odd ? 110 : 100) : (odd ? 250 : 70));
			}
		}
		ShadowStandInCamera.setScene(gray, App.SCENE_WIDTH, App.SCENE_HEIGHT);
	}

	@Test
	public void voiceTemplateIsRecordedThroughTheMicrophone() throws Exception {
		// Built before the client, so its source is registered before recording starts.
		Mic mic = new Mic(0);
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			client.setActiveModality(NModality.VOICE);
			NOperationResult result = create(client);
			assertEquals(NStatus.SUCCESS, result.getStatus());
			assertEquals(260, result.getTemplate().length);
			assertEquals('V', result.getTemplate()[3]);
			// At least two seconds of audio must be recorded, and exactly the bytes Mic gave, so
			// nothing is dropped or reordered.
			assertTrue(result.getAudioBuffer().length >= TWO_SECONDS);
			assertArrayEquals(mic.given.toByteArray(), result.getAudioBuffer());
			// After capture the record is stopped and released, which leaves it uninitialized.
			assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.record.getRecordingState());
			assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.record.getState());
		}
	}

	@Test
	public void silenceIsBadQuality() throws Exception {
		// playTone(0) is judged BAD_QUALITY with quality 0.
		App.playTone(0);
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			client.setActiveModality(NModality.VOICE);
			NOperationResult result = create(client);
			assertEquals(NStatus.BAD_QUALITY, result.getStatus());
			assertEquals(0, result.getQuality());
		}
	}

	@Test
	public void voiceVerifyScoresTheSameSoundAtOrAboveTheThreshold() throws Exception {
		App.playTone(0.5);
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			client.setActiveModality(NModality.VOICE);
			byte[] template = create(client).getTemplate();
			NOperationResult same = client.verify(template);
			assertEquals(NStatus.SUCCESS, same.getStatus());
			assertTrue(same.getMatchingScore() >= client.getMatchingThreshold());
			// A template made under playTone(0.5) verifies at or above the threshold, but falls
			// below it once playTone(0.13) changes what the microphone hears.
			App.playTone(0.13);
			NOperationResult other = client.verify(template);
			assertEquals(NStatus.MATCH_NOT_FOUND, other.getStatus());
			assertTrue(other.getMatchingScore() < client.getMatchingThreshold());
		}
	}

	@Test
	public void cancelEndsARecording() throws Exception {
		Mic mic = new Mic(400);
		try (final MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			client.setActiveModality(NModality.VOICE);
			Thread canceller = new Thread(() -> {
				// Retries cancel every 5 ms, up to 400 times, because cancel throws NException
				// until the operation has started. The first success ends the loop.
				for (int i = 0; i < 400; i++) {
					try {
						client.cancel();
						return;
					} catch (NException notYet) {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			});
			canceller.start();
			NOperationResult result = create(client);
			canceller.join();
			assertEquals(NStatus.CANCELED, result.getStatus());
			// With 400 ms per read, the cancel lands before two seconds of sound are given, and
			// the record is still stopped.
			assertTrue(mic.given.size() < TWO_SECONDS);
			assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.record.getRecordingState());
			// After the operation ends, cancel fails with -3.
			assertEquals(-3, assertThrows(NException.class, client::cancel).getErrorCode());
		}
	}

	@Test
	public void microphonesAndAudioFormats() throws Exception {
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			assertArrayEquals(new String[] { "Microphone" }, client.getAvailableMicrophoneNames());
			assertEquals("Microphone", client.getCurrentMicrophone());
			client.setCurrentMicrophone("Microphone");
			// An unknown microphone gives -2, and the current microphone stays.
			assertEquals(-2, assertThrows(NException.class, () -> client.setCurrentMicrophone("Headset")).getErrorCode());
			assertEquals("Microphone", client.getCurrentMicrophone());

			NAudioFormat[] formats = client.getAvailableAudioFormats();
			assertEquals(1, formats.length);
			assertEquals(44100, formats[0].getSampleRate());
			assertEquals(16, formats[0].getBitsPerChannel());
			assertEquals(1, formats[0].getChannelCount());
			assertEquals(NAudioFormat.PCM, formats[0].getMediaSubType());
			assertEquals(formats[0], client.getCurrentAudioFormat());
			client.setCurrentAudioFormat(formats[0]);
			NAudioFormat other = (NAudioFormat) formats[0].clone();
			other.setSampleRate(8000);
			// A clone set to 8000 Hz is refused with UnsupportedOperationException, unlike the
			// exceptions for unknown cameras and video formats, and the format is left unchanged.
			assertThrows(UnsupportedOperationException.class, () -> client.setCurrentAudioFormat(other));
			assertEquals(formats[0], client.getCurrentAudioFormat());
		}
	}

	@Test
	public void fingersOfEachHandAreCapturedFromTheCamera() throws Exception {
		showFingers(false);
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			// Finger images come from the camera here; the scanner test covers the other source.
			client.setFingerImageSource(NImageSource.CAMERA);
			for (NModality hand : new NModality[] { NModality.FINGERS_LEFT_HAND, NModality.FINGERS_RIGHT_HAND }) {
				client.setActiveModality(hand);
				NOperationResult result = create(client);
				assertEquals(NStatus.SUCCESS, result.getStatus());
				assertEquals('H', result.getTemplate()[3]);
				NFinger[] fingers = result.getFingers();
				assertEquals(client.getRequiredFingersCount(), fingers.length);
				// Positions run one per finger in order, from 7 on the left hand and from 2 on the
				// right. For example, right-hand fingers 0 to 3 get positions 2 to 5.
				int index = hand == NModality.FINGERS_LEFT_HAND ? 7 : 2;
				for (int i = 0; i < fingers.length; i++) {
					NFinger finger = fingers[i];
					assertEquals(70, finger.getQuality());
					assertEquals(NFingerPosition.get(index + i), finger.getEstimatedPosition());
					Bitmap image = finger.getImage(), binarized = finger.getImageBinarized();
					// Each finger image is 80 by 320. Column 0 shows gray 70 (0x46) and column 40
					// shows gray 250 (0xFA), which binarize to black and white.
					assertEquals(80, image.getWidth());
					assertEquals(320, image.getHeight());
					assertEquals(0xFF464646, image.getPixel(0, 0));
					assertEquals(0xFFFAFAFA, image.getPixel(40, 0));
					assertEquals(80, binarized.getWidth());
					assertEquals(320, binarized.getHeight());
					assertEquals(0xFF000000, binarized.getPixel(0, 0));
					assertEquals(0xFFFFFFFF, binarized.getPixel(40, 0));
				}
			}
		}
	}

	@Test
	public void fingerQualityThresholds() throws Exception {
		showFingers(true);
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			client.setActiveModality(NModality.FINGERS_RIGHT_HAND);
			NOperationResult result = create(client);
			// The low-contrast band falls on the first finger, RIGHT_INDEX, with quality 3 against
			// 70 for the others, so the starting thresholds give BAD_QUALITY.
			assertEquals(NStatus.BAD_QUALITY, result.getStatus());
			NFinger[] fingers = result.getFingers();
			assertEquals(4, fingers.length);
			assertEquals(NFingerPosition.RIGHT_INDEX_FINGER, fingers[0].getEstimatedPosition());
			assertEquals(3, fingers[0].getQuality());
			assertEquals(70, fingers[3].getQuality());

			// (3 + 70 * 3) / 4 = 53: only the minimal threshold fails it
			client.setFingersMinimalQualityThreshold((byte) 3);
			// A minimal threshold of 3 equals the worst finger's quality and passes, so that
			// comparison is inclusive.
			assertEquals(NStatus.SUCCESS, create(client).getStatus());
			client.setFingersAverageQualityThreshold((byte) 54);
			assertEquals(NStatus.BAD_QUALITY, create(client).getStatus());
			// An average of 53 passes at threshold 53 and fails at 54, so the average comparison
			// is inclusive too.
			client.setFingersAverageQualityThreshold((byte) 53);
			assertEquals(NStatus.SUCCESS, create(client).getStatus());
		}
	}

	@Test
	public void requiredFingersCountCutsTheBoxIntoThatManyFingers() throws Exception {
		showFingers(true);
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			client.setActiveModality(NModality.FINGERS_LEFT_HAND);
			client.setRequiredFingersCount(2);
			NOperationResult result = create(client);
			// the low band shares the first finger with a good one
			assertEquals(NStatus.SUCCESS, result.getStatus());
			NFinger[] fingers = result.getFingers();
			assertEquals(2, fingers.length);
			// With two fingers the block is cut into two strips 160 wide instead of four 80 wide.
			assertEquals(160, fingers[0].getImage().getWidth());
			assertEquals(70, fingers[0].getQuality());
			assertEquals(NFingerPosition.LEFT_MIDDLE_FINGER, fingers[1].getEstimatedPosition());
		}
	}

	@Test
	public void scannerIsCameraNotFound() throws Exception {
		showFingers(false);
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			client.setActiveModality(NModality.FINGERS_LEFT_HAND);
			client.setFingerImageSource(NImageSource.SCANNER);
			NOperationResult result = create(client);
			// The scanner source gives CAMERA_NOT_FOUND with an empty finger array, not null, and
			// no template.
			assertEquals(NStatus.CAMERA_NOT_FOUND, result.getStatus());
			assertEquals(0, result.getFingers().length);
			assertNull(result.getTemplate());
		}
	}
}
