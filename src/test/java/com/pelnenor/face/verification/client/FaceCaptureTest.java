/*
 * Drives live capture through NFaceVerificationClient: App.prepare sets up the app, App.showFace
 * and App.showScene choose what the camera sees, and each test runs start and finish calls, then
 * checks the result, the preview events or the error code. Previews are the 160x120 scene enlarged
 * four times and turned to a 480x640 portrait, so turned maps a preview pixel back to its scene
 * pixel for exact gray checks. Clients are closed by try-with-resources even when an assertion
 * fails.
 */
package com.pelnenor.face.verification.client;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.pelnenor.stubs.ShadowStandInCamera;
import com.pelnenor.testing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.pelnenor.testing.Frames.assertStopWakesFrameReader;
import static com.pelnenor.testing.Frames.box;
import static com.pelnenor.testing.Frames.j2kSize;
import static com.pelnenor.testing.Frames.when;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Live capture through NFaceVerificationClient: engine stand-in, camera stand-in, preview callback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class FaceCaptureTest {

	/**
	 * App.prepare must run before the client is built; noCameraGivesCameraNotFound, which skips
	 * it, finds no camera.
	 */
	private static NFaceVerificationClient client() {
		App.prepare();
		return new NFaceVerificationClient(1);
	}

	private static NOperationResult create(NFaceVerificationClient c) {
		return c.finishOperation(c.startCreateTemplate());
	}

	/**
	 * Each call installs a new listener over the old one and returns a fresh list, so earlier
	 * operations' events stay out of it.
	 */
	private static List<NCapturePreview> record(NFaceVerificationClient c) {
		final List<NCapturePreview> previews = new ArrayList<NCapturePreview>();
		c.setCapturePreviewListener(e -> previews.add(e.getCapturePreview()));
		return previews;
	}

	/** Gray of pixel (x, y) of the x4 preview frame turned by 7 (front: 270 clockwise, mirrored) or 1 (rear: 90). */
	private static int turned(byte[] scene, boolean front, int x, int y) {
		// The x4 frame is 640x480 landscape and the preview 480 wide and 640 tall, so preview row
		// y comes from frame column y (rear) or 639 - y (front, mirrored) and preview column x
		// from frame row 479 - x; dividing by 4 undoes the enlargement. Rear (0, 0) reads scene
		// (0, 119), front (0, 0) reads scene (159, 119).
		int sx = front ? 639 - y : y, sy = 479 - x;
		return scene[sy / 4 * App.SCENE_WIDTH + sx / 4] & 0xFF;
	}

	private static void assertGray(int expected, Bitmap image, int x, int y) {
		// getPixel returns ARGB, so alpha is masked off and gray g is expected in all three
		// channels: 70 gives 0x464646.
		assertEquals("pixel " + x + "," + y, expected * 0x010101, image.getPixel(x, y) & 0xFFFFFF);
	}

	@Test
	public void createTemplateGivesTemplateImagesQualityAndBox() throws Exception {
		try (NFaceVerificationClient c = client()) {
			App.showFace(0);
			NOperationResult r = create(c);
			assertEquals(NStatus.SUCCESS, r.getStatus());
			byte[] t = r.getTemplate();
			// 260 bytes are the 4-byte header checked next plus a 256-byte body; byte 2, the T, is
			// the kind that other tests set to N or O.
			assertEquals(260, t.length);
			assertArrayEquals(new byte[] { 'S', 'T', 'T', 'F' }, Arrays.copyOf(t, 4));
			assertEquals(70, r.getQuality());
			// The client starts on the front camera, hence true; the box is in preview pixels at
			// scale 4.
			Rect b = box(50, 30, 60, 60, 4, true);
			assertEquals(b, r.getBoundingRectangle());
			Bitmap token = r.getTokenImage();
			assertEquals(240, token.getWidth());
			assertEquals(240, token.getHeight());
			byte[] scene = App.scene(50, 30, 60, 60, 0);
			// i runs 0, 23, ... 230 along the anti-diagonal; token pixel (i, 239 - i) must equal
			// the preview pixel at the same offset from the box corner, so the 240x240 token is an
			// unscaled crop of the 60x60 subject enlarged four times.
			for (int i = 0; i < 240; i += 23) {
				assertGray(turned(scene, true, b.left + i, b.top + 239 - i), token, i, 239 - i);
			}
			assertArrayEquals(new int[] { 480, 640 }, j2kSize(r.getImageJpeg2K()));
			assertArrayEquals(new int[] { 240, 240 }, j2kSize(r.getTokenImageJpeg2K()));
		}
	}

	@Test
	public void sceneWithoutSubjectTimesOut() throws Exception {
		try (NFaceVerificationClient c = client()) {
			List<NCapturePreview> previews = record(c);
			c.setTimeout(300);
			long start = System.currentTimeMillis();
			NOperationResult r = create(c);
			long took = System.currentTimeMillis() - start;
			assertEquals(NStatus.TIMEOUT, r.getStatus());
			// The lower bound shows the whole 300 ms timeout passed; the upper one leaves room for
			// a slow run.
			assertTrue("took " + took, took >= 300 && took < 3000);
			assertEquals(NStatus.FACE_NOT_FOUND, previews.get(0).getStatus());
			assertEquals(EnumSet.of(NIcaoWarningsExtended.FACE_NOT_DETECTED), previews.get(0).getIcaoWarningsExtended());

			// a face under QualityThreshold does not end the capture either
			App.showFace(0);
			// The shown face has quality 70 in the first test, so 71 keeps it under the threshold
			// and the capture runs to the timeout, its last preview reporting BAD_QUALITY.
			c.setQualityThreshold((byte) 71);
			previews.clear();
			assertEquals(NStatus.TIMEOUT, create(c).getStatus());
			assertEquals(NStatus.BAD_QUALITY, previews.get(previews.size() - 1).getStatus());
		}
	}

	@Test
	public void noCameraGivesCameraNotFound() throws Exception {
		// No App.prepare here: only permissions and the context are set, and without a camera the
		// operation still finishes, with CAMERA_NOT_FOUND and no template.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
		NFaceVerificationClient.setContext(app);
		try (NFaceVerificationClient c = new NFaceVerificationClient(1)) {
			App.showFace(0);
			NOperationResult r = create(c);
			assertEquals(NStatus.CAMERA_NOT_FOUND, r.getStatus());
			assertNull(r.getTemplate());
		}
	}

	@Test
	public void previewEventsReachTheListener() throws Exception {
		try (NFaceVerificationClient c = client()) {
			// The subject sits off centre, so the last preview carries a nonzero yaw and pitch and
			// the TOO_SOUTH and TOO_EAST warnings while the capture still succeeds.
			App.showScene(10, 10, 40, 30, 1);
			List<NCapturePreview> previews = record(c);
			assertEquals(NStatus.SUCCESS, create(c).getStatus());
			NCapturePreview p = previews.get(previews.size() - 1);
			assertEquals(NStatus.SUCCESS, p.getStatus());
			assertEquals(box(10, 10, 40, 30, 4, true), p.getBoundingRectangle());
			assertEquals(26.25f, p.getYaw(), 0.01f);
			assertEquals(28.125f, p.getPitch(), 0.01f);
			assertEquals(EnumSet.of(NIcaoWarningsExtended.TOO_SOUTH, NIcaoWarningsExtended.TOO_EAST), p.getIcaoWarningsExtended());

			// removed: no more events
			int count = previews.size();
			c.setCapturePreviewListener(null);
			assertEquals(NStatus.SUCCESS, create(c).getStatus());
			assertEquals(count, previews.size());

			// a listener that throws fails the operation with its message
			c.setCapturePreviewListener(e -> {
				throw new IllegalStateException("listener broke");
			});
			// The listener's exception surfaces from startCreateTemplate itself, wrapped in
			// NException.
			NException e = assertThrows(NException.class, c::startCreateTemplate);
			assertTrue(e.getMessage(), e.getMessage().contains("listener broke"));
			// and one with no message, with its class name
			c.setCapturePreviewListener(event -> {
				throw new IllegalStateException();
			});
			// A null message is replaced by the exception's class name.
			e = assertThrows(NException.class, c::startCreateTemplate);
			assertTrue(e.getMessage(), e.getMessage().contains("IllegalStateException"));
		}
	}

	@Test
	public void stopCapturingWakesAWaitingFrameReader() throws Exception {
		App.prepare();
		// The camera class is used directly with id 0, initialized and started before
		// assertStopWakesFrameReader is given getFrame and stopCapturing.
		NFaceVerificationCameraOld camera = new NFaceVerificationCameraOld("0");
		camera.initialize();
		camera.startCapturing();
		assertStopWakesFrameReader(camera::getFrame, camera::stopCapturing);
	}

	@Test
	public void previewImageIsSceneTurnedByViewTransform() throws Exception {
		try (NFaceVerificationClient c = client()) {
			App.showScene(10, 10, 40, 30, 1);
			byte[] scene = App.scene(10, 10, 40, 30, 1);
			for (boolean front : new boolean[] { true, false }) {
				c.setCurrentCamera(front ? "Camera (Front)" : "Camera (Rear)");
				List<NCapturePreview> previews = record(c);
				NOperationResult r = create(c);
				assertEquals(box(10, 10, 40, 30, 4, front), r.getBoundingRectangle());
				Bitmap image = previews.get(0).getImage();
				// Steps of 29 rows and 31 columns are not multiples of 4, so samples land at
				// varying offsets inside the 4x4 blocks across the whole preview.
				for (int y = 0; y < 640; y += 29) {
					for (int x = 0; x < 480; x += 31) {
						assertGray(turned(scene, front, x, y), image, x, y);
					}
				}
			}
		}
	}

	@Test
	public void verifyScoresTheCaptureAgainstTheTemplate() throws Exception {
		try (NFaceVerificationClient c = client()) {
			App.showFace(0);
			final byte[] t = create(c).getTemplate();
			// n differs from t only in the kind byte; verify accepts it as a second template,
			// while alone it is refused below.
			final byte[] n = t.clone();
			n[2] = 'N';
			NOperationResult same = c.verify(t);
			assertEquals(NStatus.SUCCESS, same.getStatus());
			assertTrue(same.getMatchingScore() >= c.getMatchingThreshold());
			assertEquals(NStatus.SUCCESS, c.verify(t, n).getStatus());

			App.showFace(1);
			NOperationResult other = c.verify(t);
			assertEquals(NStatus.MATCH_NOT_FOUND, other.getStatus());
			assertTrue(other.getMatchingScore() < c.getMatchingThreshold());
			assertEquals(NStatus.MATCH_NOT_FOUND, c.verify(t, n).getStatus());

			// against a T and an N template, the lower score counts
			byte[] t1 = create(c).getTemplate();
			// t1 comes from face 1, now shown, and n from face 0, so the pair scores what other
			// scored and fails.
			NOperationResult mixed = c.verify(t1, n);
			assertEquals(NStatus.MATCH_NOT_FOUND, mixed.getStatus());
			assertEquals(other.getMatchingScore(), mixed.getMatchingScore());

			assertThrows(NullPointerException.class, () -> c.verify(null));
			assertThrows(NullPointerException.class, () -> c.verify(t, null));
			// Null arguments throw NullPointerException rather than NException; an N template
			// alone gives error code -2.
			assertEquals(-2, assertThrows(NException.class, () -> c.verify(n)).getErrorCode());
		}
	}

	@Test
	public void matchingThresholdIsInclusive() throws Exception {
		try (NFaceVerificationClient c = client()) {
			App.showFace(0);
			byte[] t = create(c).getTemplate();
			// A 50-wide subject against a 60-wide one's template scores strictly between 0 and
			// 10000; threshold = score then passes and score + 1 fails, so the test is score >=
			// threshold.
			App.showScene(50, 30, 50, 60, 0);
			int score = c.verify(t).getMatchingScore();
			assertTrue("score " + score, score > 0 && score < 10000);
			c.setMatchingThreshold(score);
			assertEquals(NStatus.SUCCESS, c.verify(t).getStatus());
			c.setMatchingThreshold(score + 1);
			assertEquals(NStatus.MATCH_NOT_FOUND, c.verify(t).getStatus());
		}
	}

	private static NOperationResult checks(NFaceVerificationClient c) {
		return c.finishOperation(c.startChecks());
	}

	@Test
	public void checksGiveWarningsAndStatus() throws Exception {
		try (NFaceVerificationClient c = client()) {
			App.showFace(0);
			NOperationResult r = checks(c);
			assertEquals(NStatus.SUCCESS, r.getStatus());
			assertTrue(r.getIcaoWarningsExtended().isEmpty());
			assertNull(r.getTemplate());

			App.showScene(60, 50, 40, 20, 0); // centred, 80 of 480 wide
			r = checks(c);
			assertEquals(NStatus.TOO_FAR, r.getStatus());
			assertEquals(EnumSet.of(NIcaoWarningsExtended.TOO_FAR), r.getIcaoWarningsExtended());

			App.showScene(10, 30, 40, 60, 0); // low in the turned frame
			r = checks(c);
			assertEquals(NStatus.BAD_POSE, r.getStatus());
			assertEquals(EnumSet.of(NIcaoWarningsExtended.TOO_SOUTH), r.getIcaoWarningsExtended());

			// Leaving TOO_SOUTH out of the filter drops the only warning, so the status turns
			// SUCCESS; the filter stays set for later checks.
			c.setIcaoWarningFilter(EnumSet.complementOf(EnumSet.of(NIcaoPositionWarnings.TOO_SOUTH)));
			r = checks(c);
			assertEquals(NStatus.SUCCESS, r.getStatus());
			assertTrue(r.getIcaoWarningsExtended().isEmpty());

			App.showScene(60, 50, 40, 20, 0);
			// The TOO_FAR scene returns with compliance checking off, so no warning is reported
			// and the status is SUCCESS.
			c.setCheckIcaoCompliance(false);
			r = checks(c);
			assertEquals(NStatus.SUCCESS, r.getStatus());
			assertTrue(r.getIcaoWarningsExtended().isEmpty());
		}
	}

	@Test
	public void remoteVerificationAndTokenMisuse() throws Exception {
		try (NFaceVerificationClient c = client()) {
			App.showFace(0);
			// Both operations are started before either is finished, and each token fits only its
			// own finish method; -3 comes back for a token used with the wrong method or twice.
			final byte[] remote = c.startRemoteVerification();
			final byte[] local = c.startCreateTemplate();
			assertEquals(-3, assertThrows(NException.class, () -> c.finishOperation(remote)).getErrorCode());
			assertEquals(-3, assertThrows(NException.class, () -> c.finishRemoteVerification(local)).getErrorCode());

			NOperationResult r = c.finishRemoteVerification(remote);
			assertEquals(NStatus.SUCCESS, r.getStatus());
			assertEquals(260, r.getTemplate().length);
			assertEquals(-3, assertThrows(NException.class, () -> c.finishRemoteVerification(remote)).getErrorCode());

			// The local token stays valid after the remote one was finished.
			assertEquals(NStatus.SUCCESS, c.finishOperation(local).getStatus());
			assertEquals(-3, assertThrows(NException.class, () -> c.finishOperation(local)).getErrorCode());
		}
	}

	@Test
	public void createTemplateForLegacyMoc() throws Exception {
		try (NFaceVerificationClient c = client()) {
			App.showFace(0);
			NOperationResult r = c.finishOperation(c.startCreateTemplateForLegacyMoc());
			assertEquals(NStatus.SUCCESS, r.getStatus());
			final byte[] t = r.getTemplate();
			// 132 bytes: the 4-byte header with kind L plus 128 body bytes; verify refuses it with
			// -2.
			assertEquals(132, t.length);
			assertArrayEquals(new byte[] { 'S', 'T', 'L', 'F' }, Arrays.copyOf(t, 4));
			assertEquals(-2, assertThrows(NException.class, () -> c.verify(t)).getErrorCode());
		}
	}

	@Test
	public void cancelEndsTheCapture() throws Exception {
		try (final NFaceVerificationClient c = client()) {
			final AtomicInteger seen = new AtomicInteger();
			c.setCapturePreviewListener(e -> seen.incrementAndGet());
			// when gets the counter, 2 and cancel, so cancel comes from another thread while
			// previews arrive; join waits for that thread before the next checks.
			Thread t = when(seen, 2, c::cancel);
			assertEquals(NStatus.CANCELED, create(c).getStatus());
			t.join();

			// With no operation running, cancel, startOperationManually and force all fail with
			// -3.
			assertEquals(-3, assertThrows(NException.class, c::cancel).getErrorCode());
			assertEquals(-3, assertThrows(NException.class, c::startOperationManually).getErrorCode());
			assertEquals(-3, assertThrows(NException.class, c::force).getErrorCode());
		}
	}

	@Test
	public void manualExtractionWaitsForTheStartAndTakesTheStill() throws Exception {
		try (final NFaceVerificationClient c = client()) {
			App.showFace(0);
			c.setUseManualExtraction(true);
			c.setTimeout(400);
			// With manual extraction on, a shown face alone never finishes the capture, which
			// times out at 400 ms.
			assertEquals(NStatus.TIMEOUT, create(c).getStatus());

			c.setTimeout(10000);
			final AtomicInteger seen = new AtomicInteger();
			c.setCapturePreviewListener(e -> seen.incrementAndGet());
			// Each start method is triggered from another thread at the third preview; seen above
			// 3 shows previews kept coming after the trigger.
			for (Runnable start : new Runnable[] { c::startOperationManually, c::force }) {
				seen.set(0);
				Thread t = when(seen, 3, start);
				NOperationResult r = create(c);
				t.join();
				assertEquals(NStatus.SUCCESS, r.getStatus());
				assertTrue(seen.get() > 3);
				// The result comes from the still at scale 8, not 4: the 60-pixel subject gives a
				// 480-wide token and the image is 960x1280, twice the 480x640 preview.
				assertEquals(box(50, 30, 60, 60, 8, true), r.getBoundingRectangle());
				assertEquals(480, r.getTokenImage().getWidth());
				assertArrayEquals(new int[] { 960, 1280 }, j2kSize(r.getImageJpeg2K()));
			}
		}
	}
}
