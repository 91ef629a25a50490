/*
 * Wraps the native result of an enrollment or verification operation as an immutable Java object.
 * The constructor pulls every value (template, token image, two JPEG2000 buffers, matching score
 * and age) out of the native handle once and caches it in fields. It then releases the handle, so
 * the public getters only return those cached values and never touch native memory. Each private
 * reader passes a native status code through NResult.check before it uses the returned data.
 */
package com.pelnenor.face.verification.client;

import android.graphics.Bitmap;

import com.pelnenor.face.verification.client.internal.HNObject;
import com.pelnenor.face.verification.client.internal.NResult;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Represents result of enrollment or verification operation.
 * @see NCapturePreview
 * @see NFaceVerificationClient
 */

public class NOperationResult extends NCapturePreview {

	private byte[] template;
	private Bitmap tokenImage;
	private byte[] imageJpeg2K;
	private byte[] tokenImageJpeg2K;
	private int matchingScore;
	private byte age;

	private static native int NFaceVerificationClientUnrefHandle(HNObject handle);

	private static native int NFaceVerificationClientResultGetTemplate(HNObject handle, PointerByReference data, IntByReference size);

	private static native int NFaceVerificationClientResultCopyTokenImageToData(HNObject handle, IntByReference height, IntByReference width, Buffer image);

	private static native int NFaceVerificationClientResultGetImageJpeg2K(HNObject handle, PointerByReference data, IntByReference size);

	private static native int NFaceVerificationClientResultGetTokenImageJpeg2K(HNObject handle, PointerByReference data, IntByReference size);

	private static native int NFaceVerificationClientResultGetMatchingScore(HNObject handle, IntByReference score);

	private static native int NFaceVerificationClientResultGetAge(HNObject handle, ByteByReference age);

	/**
	 * The base class receives the handle first. Every read below needs the handle still alive, so
	 * the release comes last.
	 */
	protected NOperationResult(HNObject handle) {
		super(handle);
		try {
			this.template = getTemplateInternal(handle);
			this.tokenImage = getTokenImageInternal(handle);
			this.imageJpeg2K = getImageJpeg2KInternal(handle);
			this.tokenImageJpeg2K = getTokenImageJpeg2KInternal(handle);
			this.matchingScore = getMatchingScoreInternal(handle);
			this.age = getAgeInternal(handle);
		} finally {
			// Sits in finally so the handle is released even when one of the reads above fails and
			// the constructor throws.
			NResult.unrefHandle(handle);
		}
	}

	/**
	 * Byte array with biometric token, containing extracted template face data.
	 */
	public final byte[] getTemplate() {
		return template;
	}

	/**
	 * The native call fills a pointer and a byte count, which NResult turns into a Java byte
	 * array. The two JPEG2000 readers below follow the same pattern.
	 */
	private final byte[] getTemplateInternal(HNObject handle) { 
		PointerByReference ptr = new PointerByReference();
		IntByReference size = new IntByReference();
		NResult.check(NFaceVerificationClientResultGetTemplate(handle, ptr, size));
		return NResult.pointerByRefToByteArray(ptr, size.getValue());
	}

	/**
	 * Token image, or null when the result has none.
	 */
	public final Bitmap getTokenImage() {
		return tokenImage;
	}

	/**
	 * Uses two native calls: the first reports the size, the second copies the pixels into a
	 * buffer sized from that answer. The native function takes height before width.
	 */
	private final Bitmap getTokenImageInternal(HNObject handle) {
		IntByReference width = new IntByReference(); 
		IntByReference height = new IntByReference();

		// First call with no buffer only queries the image size
		NResult.check(NFaceVerificationClientResultCopyTokenImageToData(handle, height, width, null));
		int w = width.getValue(); 
		int h = height.getValue();
		// A zero width or height means the result has no token image, so the getter returns null
		// instead of a Bitmap.
		if (w != 0 && h != 0) {
			// One int per pixel, so a 640 by 480 image needs 307200 ints.
			int[] image = new int[w * h];

			// The array is wrapped rather than copied, so the pixels the native code writes land
			// directly in image.
			NResult.check(NFaceVerificationClientResultCopyTokenImageToData(handle, height, width, IntBuffer.wrap(image)));
			// Each int is taken as one ARGB_8888 pixel, which matches the one-int-per-pixel
			// buffer.
			return Bitmap.createBitmap(image, w, h, Bitmap.Config.ARGB_8888);
		} else {
			return null;
		}
	}

	/**
	 * JPEG2000 encoded image buffer.
	 * 
	 */
	public final byte[] getImageJpeg2K() {
		return imageJpeg2K;
	}

	private final byte[] getImageJpeg2KInternal(HNObject handle) {
		PointerByReference data = new PointerByReference();
		IntByReference size = new IntByReference();
		NResult.check(NFaceVerificationClientResultGetImageJpeg2K(handle, data, size));
		return NResult.pointerByRefToByteArray(data, size.getValue());
	}
	
	/**
	 * JPEG2000 encoded token image buffer.
	 * 
	 */
	public final byte[] getTokenImageJpeg2K() {
		return tokenImageJpeg2K;
	}

	private final byte[] getTokenImageJpeg2KInternal(HNObject handle) {
		PointerByReference data = new PointerByReference();
		IntByReference size = new IntByReference();
		NResult.check(NFaceVerificationClientResultGetTokenImageJpeg2K(handle, data, size));
		return NResult.pointerByRefToByteArray(data, size.getValue());
	}

	/**
	 * Result of matching during verification.
	 */
	public final int getMatchingScore() {
		return matchingScore;
	}

	private final int getMatchingScoreInternal(HNObject handle) {
		IntByReference score = new IntByReference();
		NResult.check(NFaceVerificationClientResultGetMatchingScore(handle, score));
		return score.getValue();
	}

	/**
	 * Estimated age.
	 */
	public final byte getAge() {
		return age;
	}

	/**
	 * Age is delivered as a single signed byte, so it is stored as a byte.
	 */
	private final byte getAgeInternal(HNObject handle) {
		ByteByReference age = new ByteByReference();
		NResult.check(NFaceVerificationClientResultGetAge(handle, age));
		return age.getValue();
	}

	static {
		// Binds this class's native methods to the library when the class is initialized, which
		// happens before any of them can be called.
		Native.register(NOperationResult.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}
}
