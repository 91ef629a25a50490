package com.pelnenor.testing;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * What the tests of both clients read and write: images, templates, QR codes, frame geometry,
 * name lists, frame readers.
 */
public final class Frames {

	/** A clean generated code: read it as a pure barcode, its text's chars being the bytes. */
	private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

	static {
		// The code is read as a clean, unrotated symbol with no search for finder patterns.
		HINTS.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
		// ISO-8859-1 maps each byte 0 to 255 to one char, so the getBytes call in decodeQr gives
		// the bytes back exactly.
		HINTS.put(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
	}

	/** A binary PGM (P5) of gray bytes. */
	public static byte[] pgm(byte[] gray, int width, int height) {
		// For the scene this header is "P5\n160 120\n255\n", and the gray bytes follow with no
		// padding.
		byte[] header = ("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII);
		byte[] image = Arrays.copyOf(header, header.length + gray.length);
		System.arraycopy(gray, 0, image, header.length, gray.length);
		return image;
	}

	/** A binary PGM (P5) of the scene. */
	public static byte[] scenePgm(int x0, int y0, int width, int height, int pattern) {
		return pgm(App.scene(x0, y0, width, height, pattern), App.SCENE_WIDTH, App.SCENE_HEIGHT);
	}

	/** The template with another kind byte. */
	public static byte[] withKind(byte[] template, char kind) {
		byte[] copy = template.clone();
		copy[2] = (byte) kind;
		return copy;
	}

	/** The bytes a QR code image holds. */
	public static byte[] decodeQr(Bitmap bitmap) throws Exception {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		String text = new QRCodeReader().decode(binary, HINTS).getText();
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The subject box of the scene in a frame scaled by s and turned: front transform 7, rear 1. */
	public static Rect box(int x0, int y0, int w, int h, int s, boolean front) {
		// The frame is the scene turned a quarter, so it is 120s wide and 160s tall. For example,
		// showFace with s = 2 gives Rect(60, 100, 180, 220) for both cameras.
		int left = App.SCENE_HEIGHT * s - s * (y0 + h), top = front ? App.SCENE_WIDTH * s - s * (x0 + w) : s * x0;
		return new Rect(left, top, left + s * h, top + s * w);
	}

	/** Width and height from the SIZ marker of a J2K codestream. */
	public static int[] j2kSize(byte[] j2k) {
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x4F, (byte) 0xFF, 0x51 }, Arrays.copyOf(j2k, 4));
		// Xsiz sits at byte 8 and Ysiz at byte 12, after the SIZ marker, Lsiz and Rsiz. ByteBuffer
		// reads them big-endian, as the codestream stores them.
		return new int[] { ByteBuffer.wrap(j2k).getInt(8), ByteBuffer.wrap(j2k).getInt(12) };
	}

	/** Runs call on a second thread once the listener has counted count previews (the capture runs). */
	public static Thread when(final AtomicInteger seen, final int count, final Runnable call) {
		Thread t = new Thread(() -> {
			try {
				// Waits at most 500 x 10 ms = 5 s, then runs call even if the count was not
				// reached.
				for (int i = 0; i < 500 && seen.get() < count; i++) {
					Thread.sleep(10);
				}
				call.run();
			} catch (InterruptedException e) {
				// ends the thread
			}
		});
		t.start();
		return t;
	}

	/**
	 * Packs names as a names proc does and reads them back: each name's encoded bytes and a
	 * zero, then the room that closes the list, all zeros.
	 */
	public static void assertPackedNameList(Function<String[], Pointer> pack) {
		String[] names = { "Caméra (Avant)", "Camera (Rear)" };
		pack.apply(new String[0]); // the packer's class registers its natives on first use
		// freed buffers of about the same size, filled with ones, are the next ones handed out
		Memory[] used = new Memory[7];
		for (int i = 0; i < used.length; i++) {
			used[i] = new Memory(34);
			// Any byte the packer leaves unwritten then reads -1, not a zero it happened to find.
			used[i].setMemory(0, 34, (byte) -1);
		}
		for (Memory buffer : used) {
			buffer.close();
		}
		Pointer list = pack.apply(names);
		long offset = 0;
		for (String name : names) {
			assertEquals(name, list.getString(offset));
			// toByteArray includes the terminating zero, so offset steps past it to the next name.
			offset += Native.toByteArray(name).length;
		}
		// pack must return a Memory so that its size is known.
		for (; offset < ((Memory) list).size(); offset++) {
			assertEquals(0, list.getByte(offset));
		}
	}

	/** A reader calls getFrame until it gives null, as the engine's capture loop does; stop must end it. */
	public static void assertStopWakesFrameReader(final Supplier<Object> getFrame, Runnable stop) throws InterruptedException {
		Thread reader = new Thread(() -> {
			// Spins without sleeping, and ends only when getFrame gives null.
			while (getFrame.get() != null) {
			}
		});
		// Daemon, so a reader that never wakes does not keep the JVM alive once the assert fails.
		reader.setDaemon(true);
		reader.start();
		Thread.sleep(200);
		stop.run();
		reader.join(3000);
		assertFalse(reader.isAlive());
	}

	private Frames() {
	}
}
