/*
 * Robolectric tests for MegaMatcherIdClient operations on still images and on existing templates;
 * one live capture's JPEG 2000 image is fed back in as an import. Images come from
 * Frames.scenePgm, which takes the same region and pattern numbers as App.showScene. Each start
 * method returns a token that finishOperation turns into a result. The tests cover import, ICAO
 * checks, re-extraction with a score, conversion from other template kinds, MOC conversion and QR
 * encoding.
 */
package com.pelnenor.mega.matcher.id.client;

import android.graphics.Bitmap;

import com.pelnenor.stubs.ShadowStandInCamera;
import com.pelnenor.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.pelnenor.testing.Frames.decodeQr;
import static com.pelnenor.testing.Frames.scenePgm;
import static com.pelnenor.testing.Frames.withKind;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class MegaMatcherImageTest {

	@Before
	public void setUp() {
		App.prepare();
	}

	/**
	 * Builds a face template from a still image, using the region shared by these tests and the
	 * given pattern. The re-extraction test shows that patterns 0 and 1 do not match each other.
	 */
	static byte[] templateOf(MegaMatcherIdClient client, int pattern) {
		return client.finishOperation(client.startImportImage(scenePgm(50, 30, 60, 60, pattern))).getTemplate();
	}

	static void assertThrowsN(Runnable call) {
		// In these tests bad input is refused with code -2, unlike the -3 that the capture tests
		// get for a wrong or spent token.
		assertEquals(-2, assertThrows(NException.class, call::run).getErrorCode());
	}

	@Test
	public void importImageGivesFaceTemplateOrFaceNotFound() throws Exception {
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			NOperationResult result = client.finishOperation(client.startImportImage(scenePgm(50, 30, 60, 60, 0)));
			assertEquals(NStatus.SUCCESS, result.getStatus());
			assertEquals(260, result.getTemplate().length);
			assertArrayEquals(new byte[] { 'S', 'T', 'T', 'F' }, Arrays.copyOf(result.getTemplate(), 4));

			// An all-zero region has no face, so the result is FACE_NOT_FOUND with no template
			// rather than an exception.
			byte[] blank = scenePgm(0, 0, 0, 0, 0);
			result = client.finishOperation(client.startImportImage(blank));
			assertEquals(NStatus.FACE_NOT_FOUND, result.getStatus());
			assertNull(result.getTemplate());
			// A six-byte array that is not a usable image is refused when starting, with -2,
			// before any token exists.
			assertThrowsN(() -> client.startImportImage(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10 }));
		}
	}

	@Test
	public void checksAndReextractionFromImage() throws Exception {
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			byte[] image = scenePgm(50, 30, 60, 60, 0), template = templateOf(client, 0);
			NOperationResult checks = client.finishOperation(client.startChecksFromImage(image));
			assertEquals(NStatus.SUCCESS, checks.getStatus());
			assertNull(checks.getTemplate());
			// A 40 by 40 region at 5,5 gives BAD_POSE. Checks never return a template.
			assertEquals(NStatus.BAD_POSE, client.finishOperation(client.startChecksFromImage(scenePgm(5, 5, 40, 40, 0))).getStatus());

			// Re-extracting against its own template gives the top score of 10000 and returns the
			// same bytes.
			NOperationResult same = client.finishOperation(client.startReextractTemplateFromImage(image, template));
			assertEquals(NStatus.SUCCESS, same.getStatus());
			assertEquals(10000, same.getMatchingScore());
			assertArrayEquals(template, same.getTemplate());
			// Against a pattern-1 template the status is MATCH_NOT_FOUND and the score stays under
			// the threshold.
			NOperationResult other = client.finishOperation(client.startReextractTemplateFromImage(image, templateOf(client, 1)));
			assertEquals(NStatus.MATCH_NOT_FOUND, other.getStatus());
			assertTrue(other.getMatchingScore() < client.getMatchingThreshold());
		}
	}

	@Test
	public void captureJpeg2000ImportsBackToATemplateThatVerifiesLive() throws Exception {
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			App.showFace(1);
			NOperationResult capture = client.finishOperation(client.startCreateTemplate());
			assertEquals(NStatus.SUCCESS, capture.getStatus());
			// The capture's JPEG 2000 image imports to exactly the live template, which then
			// verifies live against the face still shown.
			byte[] imported = client.finishOperation(client.startImportImage(capture.getImageJpeg2K())).getTemplate();
			assertArrayEquals(capture.getTemplate(), imported);
			NOperationResult verified = client.verify(imported);
			assertEquals(NStatus.SUCCESS, verified.getStatus());
			assertTrue(verified.getMatchingScore() >= client.getMatchingThreshold());
		}
	}

	@Test
	public void templatesOfOtherKindsTurnIntoThisLibrarysAndMoc() throws Exception {
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			final byte[] template = templateOf(client, 0);
			// The N-kind and O-kind copies made by withKind each convert back to the original
			// bytes through their own start method.
			for (byte[] token : Arrays.asList(client.startImportNTemplate(withKind(template, 'N')),
					client.startImportOldMMIDTemplate(withKind(template, 'O')),
					client.startReextractTemplate(withKind(template, 'O')))) {
				NOperationResult result = client.finishOperation(token);
				assertEquals(NStatus.SUCCESS, result.getStatus());
				assertArrayEquals(template, result.getTemplate());
			}
			byte[] moc = client.mmidTemplateToMOCTemplate(template);
			assertEquals(132, moc.length);
			assertArrayEquals(new byte[] { 'S', 'T', 'M', 'F' }, Arrays.copyOf(moc, 4));
			// MOC byte 4 packs the high nibbles of template bytes 4 and 5. For example, 0xAB and
			// 0xCD give 0xA0 | 0x0C = 0xAC.
			assertEquals((template[4] & 0xF0) | (template[5] & 0xF0) >> 4, moc[4] & 0xFF);

			// Each converter rejects a template of the wrong kind with -2, including one already
			// of this library's kind.
			assertThrowsN(() -> client.startImportNTemplate(template));
			assertThrowsN(() -> client.startImportOldMMIDTemplate(withKind(template, 'N')));
			assertThrowsN(() -> client.startReextractTemplate(withKind(template, 'N')));
			assertThrowsN(() -> client.mmidTemplateToMOCTemplate(withKind(template, 'O')));
		}
	}

	@Test
	public void qrCodeHoldsTheTemplateBytes() throws Exception {
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			byte[] template = templateOf(client, 1);
			Bitmap code = client.templateToQrCodeImage(template);
			assertArrayEquals(template, decodeQr(code));
			// A four-byte header alone is not a template, so it is rejected.
			assertThrowsN(() -> client.templateToQrCodeImage(new byte[] { 'S', 'T', 'T', 'F' }));
		}
	}
}
