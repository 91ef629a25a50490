package com.pelnenor.mega.matcher.id.client;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelnenor.stubs.ShadowStandInCamera;
import com.pelnenor.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import static com.pelnenor.testing.App.SCENE_HEIGHT;
import static com.pelnenor.testing.App.SCENE_WIDTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class MegaMatcherImageTest {

	/** A clean generated code: read it as a pure barcode, its text's chars being the bytes. */
	private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

	static {
		HINTS.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
		HINTS.put(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
	}

	@Before
	public void setUp() {
		App.prepare();
	}

	/** A binary PGM (P5) of the scene. */
	static byte[] scenePgm(int x0, int y0, int width, int height, int pattern) {
		byte[] gray = App.scene(x0, y0, width, height, pattern);
		byte[] header = ("P5\n" + SCENE_WIDTH + " " + SCENE_HEIGHT + "\n255\n").getBytes(StandardCharsets.US_ASCII);
		byte[] image = Arrays.copyOf(header, header.length + gray.length);
		System.arraycopy(gray, 0, image, header.length, gray.length);
		return image;
	}

	static byte[] withKind(byte[] template, char kind) {
		byte[] copy = template.clone();
		copy[2] = (byte) kind;
		return copy;
	}

	static byte[] templateOf(MegaMatcherIdClient client, int pattern) {
		return client.finishOperation(client.startImportImage(scenePgm(50, 30, 60, 60, pattern))).getTemplate();
	}

	static void assertThrowsN(Runnable call) {
		try {
			call.run();
			fail("NException expected");
		} catch (NException e) {
			assertEquals(-2, e.getErrorCode());
		}
	}

	@Test
	public void importImageGivesFaceTemplateOrFaceNotFound() throws Exception {
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			NOperationResult result = client.finishOperation(client.startImportImage(scenePgm(50, 30, 60, 60, 0)));
			assertEquals(NStatus.SUCCESS, result.getStatus());
			assertEquals(260, result.getTemplate().length);
			assertArrayEquals(new byte[] { 'S', 'T', 'T', 'F' }, Arrays.copyOf(result.getTemplate(), 4));

			byte[] blank = scenePgm(0, 0, 0, 0, 0);
			result = client.finishOperation(client.startImportImage(blank));
			assertEquals(NStatus.FACE_NOT_FOUND, result.getStatus());
			assertNull(result.getTemplate());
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
			assertEquals(NStatus.BAD_POSE, client.finishOperation(client.startChecksFromImage(scenePgm(5, 5, 40, 40, 0))).getStatus());

			NOperationResult same = client.finishOperation(client.startReextractTemplateFromImage(image, template));
			assertEquals(NStatus.SUCCESS, same.getStatus());
			assertEquals(10000, same.getMatchingScore());
			assertArrayEquals(template, same.getTemplate());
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
			assertEquals((template[4] & 0xF0) | (template[5] & 0xF0) >> 4, moc[4] & 0xFF);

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
			int width = code.getWidth(), height = code.getHeight();
			int[] pixels = new int[width * height];
			code.getPixels(pixels, 0, width, 0, 0, width, height);
			BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			String text = new QRCodeReader().decode(binary, HINTS).getText();
			assertArrayEquals(template, text.getBytes(StandardCharsets.ISO_8859_1));
			assertThrowsN(() -> client.templateToQrCodeImage(new byte[] { 'S', 'T', 'T', 'F' }));
		}
	}
}
