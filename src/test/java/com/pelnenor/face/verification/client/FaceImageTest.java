/*
 * Tests the image and template paths of NFaceVerificationClient: PGM and PPM images built in
 * memory are imported, checked and re-extracted, templates are converted between kinds and into
 * MOC and QR form, and malformed bytes are refused with error code -2. One test also captures live
 * to tie imports to the camera path. Templates are 4 header bytes and a body, the third byte
 * giving the kind, and withKind yields the N and O variants.
 */
package com.pelnenor.face.verification.client;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.pelnenor.stubs.ShadowStandInCamera;
import com.pelnenor.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.pelnenor.testing.Frames.decodeQr;
import static com.pelnenor.testing.Frames.pgm;
import static com.pelnenor.testing.Frames.scenePgm;
import static com.pelnenor.testing.Frames.withKind;
import static com.pelnenor.testing.App.SCENE_HEIGHT;
import static com.pelnenor.testing.App.SCENE_WIDTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class FaceImageTest {

	/**
	 * App.prepare runs before each test; the capture and live verify below need the camera it sets
	 * up.
	 */
	@Before
	public void setUp() {
		App.prepare();
	}

	/** A binary PPM (P6) whose channels differ but average to the gray value. */
	static byte[] ppm(byte[] gray, int width, int height) {
		// d = min(v, 255 - v) keeps v - d and v + d inside 0..255: v = 30 gives 0, 30, 60 and v =
		// 250 gives 245, 250, 255.
		byte[] header = ("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII);
		byte[] image = Arrays.copyOf(header, header.length + gray.length * 3);
		for (int i = 0; i < gray.length; i++) {
			int v = gray[i] & 0xFF, d = Math.min(v, 255 - v);
			image[header.length + 3 * i] = (byte) (v - d);
			image[header.length + 3 * i + 1] = (byte) v;
			image[header.length + 3 * i + 2] = (byte) (v + d);
		}
		return image;
	}

	/** The scene as the front camera turns it (transform 7): 120 x 160. */
	static byte[] turnedScenePgm(int pattern) {
		// turned[y][x] = scene[119 - x][159 - y], 120 wide and 160 tall: (0, 0) takes scene (159,
		// 119), the pixel the front preview shows at its top-left corner, here at scale 1.
		byte[] scene = App.scene(50, 30, 60, 60, pattern), turned = new byte[scene.length];
		for (int y = 0; y < SCENE_WIDTH; y++) {
			for (int x = 0; x < SCENE_HEIGHT; x++) {
				turned[y * SCENE_HEIGHT + x] = scene[(SCENE_HEIGHT - 1 - x) * SCENE_WIDTH + SCENE_WIDTH - 1 - y];
			}
		}
		return pgm(turned, SCENE_HEIGHT, SCENE_WIDTH);
	}

	static NOperationResult importImage(NFaceVerificationClient client, byte[] image) {
		return client.finishOperation(client.startImportImage(image));
	}

	static byte[] templateOf(NFaceVerificationClient client, int pattern) {
		return importImage(client, scenePgm(50, 30, 60, 60, pattern)).getTemplate();
	}

	/**
	 * -2 is the code these tests get for any input the client refuses.
	 */
	static void assertThrowsN(Runnable call) {
		assertEquals(-2, assertThrows(NException.class, call::run).getErrorCode());
	}

	@Test
	public void importImageGivesTemplateOfTheFace() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			NOperationResult result = importImage(client, scenePgm(50, 30, 60, 60, 0));
			assertEquals(NStatus.SUCCESS, result.getStatus());
			byte[] template = result.getTemplate();
			assertEquals(260, template.length);
			assertArrayEquals(new byte[] { 'S', 'T', 'T', 'F' }, Arrays.copyOf(template, 4));
			// An imported image is neither enlarged nor turned, so the box is the subject's own
			// rect and the token is 60 pixels wide.
			assertEquals(new Rect(50, 30, 110, 90), result.getBoundingRectangle());
			assertEquals(60, result.getTokenImage().getWidth());

			// An all-zero image has no subject: FACE_NOT_FOUND and no template.
			result = importImage(client, pgm(new byte[SCENE_WIDTH * SCENE_HEIGHT], SCENE_WIDTH, SCENE_HEIGHT));
			assertEquals(NStatus.FACE_NOT_FOUND, result.getStatus());
			assertNull(result.getTemplate());
			// a subject 40 above the background: found, but its contrast is under the quality threshold
			byte[] dim = App.scene(50, 30, 60, 60, 0);
			for (int i = 0; i < dim.length; i++) {
				dim[i] = (byte) Math.min(dim[i] & 0xFF, 70);
			}
			assertEquals(NStatus.BAD_QUALITY, importImage(client, pgm(dim, SCENE_WIDTH, SCENE_HEIGHT)).getStatus());
		}
	}

	@Test
	public void imageFormatsAreDetectedByTheirBytes() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			byte[] gray = App.scene(50, 30, 60, 60, 1);
			byte[] fromPgm = importImage(client, pgm(gray, SCENE_WIDTH, SCENE_HEIGHT)).getTemplate();
			NOperationResult fromPpm = importImage(client, ppm(gray, SCENE_WIDTH, SCENE_HEIGHT));
			assertEquals(NStatus.SUCCESS, fromPpm.getStatus());
			// PGM and PPM of the same grays must give identical templates.
			assertArrayEquals(fromPgm, fromPpm.getTemplate());

			final byte[] plain = ("P2\n2 2\n255\n0 0 0 0\n").getBytes(StandardCharsets.US_ASCII);
			final byte[] truncated = Arrays.copyOf(pgm(gray, SCENE_WIDTH, SCENE_HEIGHT), 1000);
			final byte[] badJ2k = { (byte) 0xFF, 0x4F, (byte) 0xFF, 0x51, 0, 0, 0, 0 };
			final byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0 };
			// A plain-text P2 image, a binary PGM cut to 1000 bytes and the short badJ2k and png
			// runs are each refused with -2 when the operation starts, before any token is
			// returned.
			for (final byte[] bytes : Arrays.asList(plain, truncated, badJ2k, png)) {
				assertThrowsN(() -> client.startImportImage(bytes));
				assertThrowsN(() -> client.startChecksFromImage(bytes));
			}
		}
	}

	@Test
	public void captureJpeg2000ImportsBackAndImportedTemplateVerifiesLive() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			App.showFace(1);
			NOperationResult capture = client.finishOperation(client.startCreateTemplate());
			assertEquals(NStatus.SUCCESS, capture.getStatus());
			// The JPEG 2000 image of a capture imports to the same template as the capture itself.
			NOperationResult back = importImage(client, capture.getImageJpeg2K());
			assertEquals(NStatus.SUCCESS, back.getStatus());
			assertArrayEquals(capture.getTemplate(), back.getTemplate());

			// The turned image matches what the front camera shows for pattern 1, so its template
			// verifies against face 1 live and fails against face 0.
			byte[] imported = importImage(client, turnedScenePgm(1)).getTemplate();
			NOperationResult same = client.verify(imported);
			assertEquals(NStatus.SUCCESS, same.getStatus());
			assertTrue(same.getMatchingScore() >= client.getMatchingThreshold());
			App.showFace(0);
			NOperationResult other = client.verify(imported);
			assertEquals(NStatus.MATCH_NOT_FOUND, other.getStatus());
			assertTrue(other.getMatchingScore() < client.getMatchingThreshold());
		}
	}

	@Test
	public void checksFromImageGiveTheLiveChecks() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			NOperationResult centred = client.finishOperation(client.startChecksFromImage(scenePgm(50, 30, 60, 60, 0)));
			assertEquals(NStatus.SUCCESS, centred.getStatus());
			assertNull(centred.getTemplate());
			assertEquals(NStatus.TOO_CLOSE, client.finishOperation(client.startChecksFromImage(scenePgm(10, 10, 140, 100, 0))).getStatus());
			assertEquals(NStatus.TOO_FAR, client.finishOperation(client.startChecksFromImage(scenePgm(65, 45, 30, 30, 0))).getStatus());
			assertEquals(NStatus.BAD_POSE, client.finishOperation(client.startChecksFromImage(scenePgm(5, 5, 40, 40, 0))).getStatus());
			byte[] blank = pgm(new byte[SCENE_WIDTH * SCENE_HEIGHT], SCENE_WIDTH, SCENE_HEIGHT);
			assertEquals(NStatus.FACE_NOT_FOUND, client.finishOperation(client.startChecksFromImage(blank)).getStatus());
		}
	}

	@Test
	public void reextractTemplateFromImageScoresItAgainstTheTemplate() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			byte[] image = scenePgm(50, 30, 60, 60, 0), template = templateOf(client, 0);
			// The result's template is the one extracted from the image, and the score rates it
			// against the passed template: 10000 when both come from the same image.
			NOperationResult same = client.finishOperation(client.startReextractTemplateFromImage(image, template));
			assertEquals(NStatus.SUCCESS, same.getStatus());
			assertEquals(10000, same.getMatchingScore());
			assertArrayEquals(template, same.getTemplate());

			// Against a pattern-1 template the score falls under the threshold, yet the returned
			// template is still the image's pattern-0 one.
			NOperationResult other = client.finishOperation(client.startReextractTemplateFromImage(image, templateOf(client, 1)));
			assertEquals(NStatus.MATCH_NOT_FOUND, other.getStatus());
			assertTrue(other.getMatchingScore() < client.getMatchingThreshold());
			assertArrayEquals(template, other.getTemplate());

			assertThrowsN(() -> client.startReextractTemplateFromImage(image, withKind(template, 'N')));
			assertThrowsN(() -> client.startReextractTemplateFromImage(new byte[] { 1, 2, 3, 4, 5 }, template));
		}
	}

	@Test
	public void nAndOldTemplatesImportAndReextractToThisLibrarysTemplate() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			byte[] template = templateOf(client, 0);
			// All four tokens are started before any is finished; N and O templates import and T
			// or O templates re-extract, each giving back the same T template.
			for (byte[] token : Arrays.asList(client.startImportNTemplate(withKind(template, 'N')),
					client.startImportOldFVTemplate(withKind(template, 'O')),
					client.startReextractTemplate(template),
					client.startReextractTemplate(withKind(template, 'O')))) {
				NOperationResult result = client.finishOperation(token);
				assertEquals(NStatus.SUCCESS, result.getStatus());
				assertArrayEquals(template, result.getTemplate());
			}
		}
	}

	@Test
	public void bytesOfTheWrongKindThrow() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			final byte[] template = templateOf(client, 0);
			// The MOC form is itself refused wherever a T template is expected.
			final byte[] moc = client.fvTemplateToMOCTemplate(template);
			assertThrowsN(() -> client.startImportNTemplate(template));
			assertThrowsN(() -> client.startImportNTemplate(withKind(template, 'O')));
			assertThrowsN(() -> client.startImportOldFVTemplate(template));
			assertThrowsN(() -> client.startImportOldFVTemplate(withKind(template, 'N')));
			assertThrowsN(() -> client.startReextractTemplate(withKind(template, 'N')));
			assertThrowsN(() -> client.startReextractTemplate(moc));
			assertThrowsN(() -> client.fvTemplateToMOCTemplate(withKind(template, 'O')));
			assertThrowsN(() -> client.fvTemplateToMOCTemplate(moc));
			// a T kind byte on a MOC-length body, a cut template, an unknown modality, an image
			assertThrowsN(() -> client.startReextractTemplate(withKind(moc, 'T')));
			assertThrowsN(() -> client.startReextractTemplate(Arrays.copyOf(template, 200)));
			final byte[] noModality = template.clone();
			// Byte 3 is F in these face templates.
			noModality[3] = 'X';
			assertThrowsN(() -> client.startReextractTemplate(noModality));
			assertThrowsN(() -> client.templateToQrCodeImage(scenePgm(50, 30, 60, 60, 0)));
		}
	}

	@Test
	public void mocTemplatePacksTheSignatureAtOnce() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			byte[] template = templateOf(client, 1);
			// 132 bytes: the 4-byte STMF header and 128 bytes, each packing the high nibbles of
			// two body bytes.
			byte[] moc = client.fvTemplateToMOCTemplate(template);
			assertEquals(132, moc.length);
			assertArrayEquals(new byte[] { 'S', 'T', 'M', 'F' }, Arrays.copyOf(moc, 4));
			for (int i = 0; i < 128; i++) {
				// The >> binds tighter than | and applies after the inner &, so body bytes 0xAB
				// and 0xCD give 0xAC.
				assertEquals((template[4 + 2 * i] & 0xF0) | (template[5 + 2 * i] & 0xF0) >> 4, moc[4 + i] & 0xFF);
			}
		}
	}

	@Test
	public void qrCodeHoldsTheTemplateBytes() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			byte[] template = templateOf(client, 0);
			Bitmap code = client.templateToQrCodeImage(template);
			// The code is square, a multiple of 4 wide and white at its top-left corner, and
			// decodeQr reads the whole template back out of it.
			assertEquals(code.getWidth(), code.getHeight());
			assertEquals(0, code.getWidth() % 4);
			assertEquals(0xFFFFFFFF, code.getPixel(0, 0));
			assertArrayEquals(template, decodeQr(code));
		}
	}

}
