package com.pelnenor.mega.matcher.id.client;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;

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

/** Live capture through MegaMatcherIdClient with the FACE modality. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class MegaMatcherFaceCaptureTest {

	/**
	 * Prepares the app and switches to the FACE modality. The settings test shows that a new
	 * client already reports FACE, so this call holds the modality at FACE rather than changing
	 * it.
	 */
	private static MegaMatcherIdClient client() {
		App.prepare();
		MegaMatcherIdClient c = new MegaMatcherIdClient(1);
		c.setActiveModality(NModality.FACE);
		return c;
	}

	private static NOperationResult create(MegaMatcherIdClient c) {
		// finishOperation returns only when the capture ends, so the status it carries is final.
		return c.finishOperation(c.startCreateTemplate());
	}

	@Test
	public void createTemplateGivesTemplateImagesQualityAndBox() throws Exception {
		try (MegaMatcherIdClient c = client()) {
			App.showFace(0);
			NOperationResult r = create(c);
			assertEquals(NStatus.SUCCESS, r.getStatus());
			// A face template is 260 bytes and starts with the bytes S, T, T, F. The legacy token
			// below gives 132 bytes starting with S, T, L, F.
			assertEquals(260, r.getTemplate().length);
			assertArrayEquals(new byte[] { 'S', 'T', 'T', 'F' }, Arrays.copyOf(r.getTemplate(), 4));
			assertEquals(70, r.getQuality());
			// The expected box is built by a helper from the same region numbers given to
			// showScene in the preview test, plus a factor and the camera side. Manual start below
			// gets factor 8 at twice the image size.
			assertEquals(box(50, 30, 60, 60, 4, true), r.getBoundingRectangle());
			assertEquals(240, r.getTokenImage().getWidth());
			assertEquals(240, r.getTokenImage().getHeight());
			// The full image matches the 480 by 640 preview bitmap walked in the next test.
			assertArrayEquals(new int[] { 480, 640 }, j2kSize(r.getImageJpeg2K()));
			assertArrayEquals(new int[] { 240, 240 }, j2kSize(r.getTokenImageJpeg2K()));
		}
	}

	@Test
	public void previewEventsCarryTheSceneTurnedByTheViewTransform() throws Exception {
		try (MegaMatcherIdClient c = client()) {
			App.showScene(10, 10, 40, 30, 1);
			byte[] scene = App.scene(10, 10, 40, 30, 1);
			final List<NCapturePreview> previews = new ArrayList<NCapturePreview>();
			c.setCapturePreviewListener(e -> previews.add(e.getCapturePreview()));
			// The same checks run for both cameras. Only the front flag changes the expected box
			// and how preview columns map back to the scene.
			for (boolean front : new boolean[] { true, false }) {
				c.setCurrentCamera(front ? "Camera (Front)" : "Camera (Rear)");
				// Cleared for each camera, so the last preview read below belongs to this capture.
				previews.clear();
				assertEquals(box(10, 10, 40, 30, 4, front), create(c).getBoundingRectangle());
				NCapturePreview p = previews.get(previews.size() - 1);
				assertEquals(NStatus.SUCCESS, p.getStatus());
				assertEquals(box(10, 10, 40, 30, 4, front), p.getBoundingRectangle());
				Bitmap image = p.getImage();
				// Samples every 29th row and 31st column of the 480 by 640 preview instead of
				// every pixel.
				for (int y = 0; y < 640; y += 29) {
					for (int x = 0; x < 480; x += 31) {
						// Maps each preview pixel back to the 640 by 480 frame turned a quarter
						// turn: sy = 479 - x, and sx = 639 - y on the front camera or y on the
						// rear. For example, the front camera at x = 31, y = 29 gives sx = 610 and
						// sy = 448, which is scene row 112, column 152.
						int sx = front ? 639 - y : y, sy = 479 - x;
						// The scene holds one byte per cell, SCENE_WIDTH cells wide, and each cell
						// covers 4 by 4 frame pixels. The & 0xFF reads the byte as 0 to 255.
						int gray = scene[sy / 4 * App.SCENE_WIDTH + sx / 4] & 0xFF;
						// A gray value g must appear with equal red, green and blue, so g *
						// 0x010101 is compared with the pixel's RGB bits with alpha masked off.
						// For example, g = 0x50 gives 0x505050.
						assertEquals("pixel " + x + "," + y, gray * 0x010101, image.getPixel(x, y) & 0xFFFFFF);
					}
				}
			}
			NCapturePreview p = previews.get(0); // rear: box low and right of centre
			// The yaw, pitch and warnings all come from the off-centre rear box and are checked to
			// within 0.01.
			assertEquals(26.25f, p.getYaw(), 0.01f);
			assertEquals(-28.125f, p.getPitch(), 0.01f);
			assertEquals(EnumSet.of(NIcaoWarnings.TOO_NORTH, NIcaoWarnings.TOO_EAST), p.getIcaoWarnings());

			// With the listener set to null, capture must still succeed, and no previews are
			// collected.
			c.setCapturePreviewListener(null);
			previews.clear();
			assertEquals(NStatus.SUCCESS, create(c).getStatus());
			assertTrue(previews.isEmpty());

			// a listener that throws, even with no message, fails the operation
			c.setCapturePreviewListener(e -> {
				throw new IllegalStateException();
			});
			// The failure comes from startCreateTemplate itself, not from finishOperation, as an
			// NException whose message carries the thrown class name.
			NException e = assertThrows(NException.class, c::startCreateTemplate);
			assertTrue(e.getMessage(), e.getMessage().contains("IllegalStateException"));
		}
	}

	@Test
	public void stopCapturingWakesAWaitingFrameReader() throws Exception {
		App.prepare();
		// Drives NCameraOld directly rather than through a client. It must be initialized and
		// capturing before the helper checks that stopCapturing wakes a thread waiting in
		// getFrame.
		NCameraOld camera = new NCameraOld("0");
		camera.initialize();
		camera.startCapturing();
		assertStopWakesFrameReader(camera::getFrame, camera::stopCapturing);
	}

	@Test
	public void noCameraAndNoSubjectEndTheCapture() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
		MegaMatcherIdClient.setContext(app);
		try (MegaMatcherIdClient c = new MegaMatcherIdClient(1)) {
			// No camera is registered yet, so capture ends with status CAMERA_NOT_FOUND rather
			// than throwing.
			assertEquals(NStatus.CAMERA_NOT_FOUND, create(c).getStatus());
		}
		// Adds one front-facing camera so the second client can capture, but nothing is shown to
		// it, so the capture can only end by timeout.
		App.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		try (MegaMatcherIdClient c = new MegaMatcherIdClient(1)) {
			c.setTimeout(300);
			long start = System.currentTimeMillis();
			NOperationResult r = create(c);
			assertEquals(NStatus.TIMEOUT, r.getStatus());
			assertNull(r.getTemplate());
			// With a 300 ms timeout the status is TIMEOUT with no template, and at least the full
			// 300 ms must pass, so the capture must not give up early.
			assertTrue(System.currentTimeMillis() - start >= 300);
		}
	}

	@Test
	public void verifyScoresTheCaptureAgainstTheThreshold() throws Exception {
		try (MegaMatcherIdClient c = client()) {
			App.showFace(0);
			final byte[] t = create(c).getTemplate();
			byte[] n = t.clone();
			// n differs from t only in byte 2, and verification with both still succeeds. The
			// voice copy changes byte 3 to 'V' and scores 0 against a face capture.
			n[2] = 'N';
			assertEquals(NStatus.SUCCESS, c.verify(t).getStatus());
			assertEquals(NStatus.SUCCESS, c.verify(t, n).getStatus());
			byte[] voice = t.clone();
			voice[3] = 'V';
			NOperationResult r = c.verify(voice);
			assertEquals(NStatus.MATCH_NOT_FOUND, r.getStatus());
			assertEquals(0, r.getMatchingScore());

			// Once a different face is shown, both single-template and two-template verification
			// fail.
			App.showFace(1);
			assertEquals(NStatus.MATCH_NOT_FOUND, c.verify(t).getStatus());
			assertEquals(NStatus.MATCH_NOT_FOUND, c.verify(t, n).getStatus());

			// A shifted, taller region gives a partial score strictly between 0 and 10000. That
			// score then probes the threshold edge: a score s passes at threshold s and fails at s
			// + 1.
			App.showScene(50, 30, 50, 60, 0);
			int score = c.verify(t).getMatchingScore();
			assertTrue("score " + score, score > 0 && score < 10000);
			c.setMatchingThreshold(score);
			assertEquals(NStatus.SUCCESS, c.verify(t).getStatus());
			c.setMatchingThreshold(score + 1);
			assertEquals(NStatus.MATCH_NOT_FOUND, c.verify(t).getStatus());

			assertThrows(NullPointerException.class, () -> c.verify(null));
			assertThrows(NullPointerException.class, () -> c.verify(t, null));
		}
	}

	private static NOperationResult checks(MegaMatcherIdClient c) {
		return c.finishOperation(c.startChecks());
	}

	@Test
	public void checksGiveWarningsAndStatus() throws Exception {
		try (MegaMatcherIdClient c = client()) {
			App.showFace(0);
			NOperationResult r = checks(c);
			assertEquals(NStatus.SUCCESS, r.getStatus());
			assertTrue(r.getIcaoWarnings().isEmpty());

			// A 40 by 20 region gives the TOO_FAR warning, and the status names the same problem.
			App.showScene(60, 50, 40, 20, 0);
			r = checks(c);
			assertEquals(NStatus.TOO_FAR, r.getStatus());
			assertEquals(EnumSet.of(NIcaoWarnings.TOO_FAR), r.getIcaoWarnings());

			// A region at 10,30 gives TOO_SOUTH, reported as BAD_POSE. Filtering out only
			// TOO_SOUTH with complementOf turns the same scene into SUCCESS.
			App.showScene(10, 30, 40, 60, 0);
			r = checks(c);
			assertEquals(NStatus.BAD_POSE, r.getStatus());
			assertEquals(EnumSet.of(NIcaoWarnings.TOO_SOUTH), r.getIcaoWarnings());
			c.setIcaoWarningFilter(EnumSet.complementOf(EnumSet.of(NIcaoPositionWarnings.TOO_SOUTH)));
			assertEquals(NStatus.SUCCESS, checks(c).getStatus());

			App.showScene(60, 50, 40, 20, 0);
			// With compliance checking off, even the TOO_FAR scene succeeds with no warnings at
			// all, not merely filtered ones.
			c.setCheckIcaoCompliance(false);
			r = checks(c);
			assertEquals(NStatus.SUCCESS, r.getStatus());
			assertTrue(r.getIcaoWarnings().isEmpty());
		}
	}

	@Test
	public void remoteVerificationLegacyMocAndTokenMisuse() throws Exception {
		try (MegaMatcherIdClient c = client()) {
			App.showFace(0);
			final byte[] remote = c.startRemoteVerification();
			final byte[] legacy = c.startCreateTemplateForLegacyMoc();
			// Two tokens are live at once, and each finish method refuses the other's token with
			// code -3. Neither token is spent by this, since each is finished successfully later.
			assertEquals(-3, assertThrows(NException.class, () -> c.finishOperation(remote)).getErrorCode());
			assertEquals(-3, assertThrows(NException.class, () -> c.finishRemoteVerification(legacy)).getErrorCode());

			NOperationResult r = c.finishRemoteVerification(remote);
			assertEquals(NStatus.SUCCESS, r.getStatus());
			assertArrayEquals(new byte[] { 'S', 'T', 'T', 'F' }, Arrays.copyOf(r.getTemplate(), 4));
			// A token works once: finishing it a second time gives -3.
			assertEquals(-3, assertThrows(NException.class, () -> c.finishRemoteVerification(remote)).getErrorCode());

			r = c.finishOperation(legacy);
			assertEquals(NStatus.SUCCESS, r.getStatus());
			assertEquals(132, r.getTemplate().length);
			assertArrayEquals(new byte[] { 'S', 'T', 'L', 'F' }, Arrays.copyOf(r.getTemplate(), 4));
			assertEquals(-3, assertThrows(NException.class, () -> c.finishOperation(legacy)).getErrorCode());
		}
	}

	@Test
	public void cancelAndManualStart() throws Exception {
		try (final MegaMatcherIdClient c = client()) {
			final AtomicInteger seen = new AtomicInteger();
			c.setCapturePreviewListener(e -> seen.incrementAndGet());
			// The thread from when runs cancel after two previews. Nothing is shown yet, so the
			// capture ends with CANCELED rather than a template.
			Thread t = when(seen, 2, c::cancel);
			assertEquals(NStatus.CANCELED, create(c).getStatus());
			t.join();

			App.showFace(0);
			// With manual extraction on, the result follows startOperationManually, which the
			// helper calls after three previews. More than three previews are seen in total, and
			// the result comes at factor 8 with a 960 by 1280 image.
			c.setUseManualExtraction(true);
			seen.set(0);
			t = when(seen, 3, c::startOperationManually);
			NOperationResult r = create(c);
			t.join();
			assertEquals(NStatus.SUCCESS, r.getStatus());
			assertTrue(seen.get() > 3);
			assertEquals(box(50, 30, 60, 60, 8, true), r.getBoundingRectangle());
			assertArrayEquals(new int[] { 960, 1280 }, j2kSize(r.getImageJpeg2K()));

			// With no operation running, cancel, manual start and force all fail with -3.
			assertEquals(-3, assertThrows(NException.class, c::cancel).getErrorCode());
			assertEquals(-3, assertThrows(NException.class, c::startOperationManually).getErrorCode());
			assertEquals(-3, assertThrows(NException.class, c::force).getErrorCode());
		}
	}
}
