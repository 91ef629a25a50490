/*
 * Reads every output of a finished native operation once, in the constructor, and keeps Java-side
 * copies, so the public getters only return fields and never call native code. Each private helper
 * calls one JNA-bound function on the handle and passes its status code to NResult.check. It then
 * converts the out-parameters: pointer-and-length pairs become byte arrays, pixel data becomes
 * ARGB_8888 Bitmaps, and per-finger values become NFinger objects. The handle is released in a
 * finally block after all reads, so the helpers are only usable while the constructor runs.
 */
package com.pelnenor.mega.matcher.id.client;

import android.graphics.Bitmap;

import com.pelnenor.mega.matcher.id.client.internal.HNObject;
import com.pelnenor.mega.matcher.id.client.internal.NResult;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * The NCapturePreview constructor receives the same handle before this class reads from it and
 * releases it.
 */
public class NOperationResult extends NCapturePreview {

	static {
		// Binds the static native methods below to the library named by
		// MegaMatcherIdClient.NATIVE_LIBRARY, so a missing library surfaces when this class is
		// first loaded.
		Native.register(NOperationResult.class, MegaMatcherIdClient.NATIVE_LIBRARY);
	}

	private static native int MegaMatcherIdClientUnrefHandle(HNObject handle);

	/**
	 * Get functions hand back a native buffer address and its byte count through the references;
	 * the Copy...ToData functions instead report a height and width and fill a caller-supplied
	 * buffer.
	 */
	private static native int MegaMatcherIdClientResultGetTemplate(HNObject handle, PointerByReference data, IntByReference length);
	private static native int MegaMatcherIdClientResultCopyTokenImageToData(HNObject handle, IntByReference height, IntByReference width, Buffer data);
	private static native int MegaMatcherIdClientResultGetImageJpeg2K(HNObject handle, PointerByReference data, IntByReference length);
	private static native int MegaMatcherIdClientResultGetTokenImageJpeg2K(HNObject handle, PointerByReference data, IntByReference length);
	private static native int MegaMatcherIdClientResultGetAudioBuffer(HNObject handle, PointerByReference data, IntByReference length);
	private static native int MegaMatcherIdClientResultGetMatchingScore(HNObject handle, IntByReference score);
	private static native int MegaMatcherIdClientResultGetAge(HNObject handle, ByteByReference age);
	private static native int MegaMatcherIdClientResultGetFingerCount(HNObject handle, IntByReference count);
	private static native int MegaMatcherIdClientResultGetFingerQuality(HNObject handle, int index, ByteByReference quality);
	private static native int MegaMatcherIdClientResultGetFingerEstimatedPosition(HNObject handle, int index, IntByReference position);
	private static native int MegaMatcherIdClientResultCopyFingerImageToData(HNObject handle, int index, IntByReference height, IntByReference width, Buffer data);
	private static native int MegaMatcherIdClientResultCopyFingerBinarizedImageToData(HNObject handle, int index, IntByReference height, IntByReference width, Buffer data);

	/**
	 * All fields are filled once by the constructor and never reassigned, so every getter returns
	 * the same values for the object's whole life.
	 */
	private byte[] template;
	private Bitmap tokenImage;
	private byte[] imageJpeg2K;
	private byte[] tokenImageJpeg2K;
	private byte[] audioBuffer;
	private int matchingScore;
	private byte age;
	private NFinger[] fingers;

	protected NOperationResult(HNObject handle) {
		super(handle);
		// The try wraps every read so the handle is released even when one of them fails; no read
		// depends on another, so their order carries no meaning.
		try {
			this.template = getTemplateInternal(handle);
			this.tokenImage = getTokenImageInternal(handle);
			this.imageJpeg2K = getImageJpeg2KInternal(handle);
			this.tokenImageJpeg2K = getTokenImageJpeg2KInternal(handle);
			this.audioBuffer = getAudioBufferInternal(handle);
			this.matchingScore = getMatchingScoreInternal(handle);
			this.age = getAgeInternal(handle);
			this.fingers = getFingersInternal(handle);
		} finally {
			// Drops this object's reference to the native result; the handle must not be used
			// afterwards, which is why every value is copied out before this point.
			NResult.unrefHandle(handle);
		}
	}

	public final byte[] getTemplate() {
		return template;
	}

	private final byte[] getTemplateInternal(HNObject handle) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();

		NResult.check(MegaMatcherIdClientResultGetTemplate(handle, rPointer, rInt));

		// Turns the returned pointer and the reported length into the byte array kept in the
		// field.
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public final Bitmap getTokenImage() {
		return tokenImage;
	}

	private final Bitmap getTokenImageInternal(HNObject handle) {
		IntByReference rHeight = new IntByReference();
		IntByReference rWidth = new IntByReference();

		// Called first with a null buffer to learn the height and width before any pixel memory is
		// allocated.
		NResult.check(MegaMatcherIdClientResultCopyTokenImageToData(handle, rHeight, rWidth, null));

		int height = rHeight.getValue();
		int width = rWidth.getValue();

		// A zero dimension means there is no token image, so null is returned; Bitmap.createBitmap
		// would reject a zero size.
		if (height != 0 && width != 0) {
			// One int per pixel in ARGB_8888 order, e.g. 640 x 480 gives 307,200 ints for the
			// second call to fill.
			int[] data = new int[width * height];
			NResult.check(MegaMatcherIdClientResultCopyTokenImageToData(handle, rHeight, rWidth, IntBuffer.wrap(data)));

			return Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
		} else {
			return null;
		}
	}

	public final byte[] getImageJpeg2K() {
		return imageJpeg2K;
	}

	private final byte[] getImageJpeg2KInternal(HNObject handle) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();

		NResult.check(MegaMatcherIdClientResultGetImageJpeg2K(handle, rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public final byte[] getTokenImageJpeg2K() {
		return tokenImageJpeg2K;
	}

	private final byte[] getTokenImageJpeg2KInternal(HNObject handle) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();

		NResult.check(MegaMatcherIdClientResultGetTokenImageJpeg2K(handle, rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public final byte[] getAudioBuffer() {
		return audioBuffer;
	}

	private final byte[] getAudioBufferInternal(HNObject handle) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();

		NResult.check(MegaMatcherIdClientResultGetAudioBuffer(handle, rPointer, rInt));

		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public final int getMatchingScore() {
		return matchingScore;
	}

	private final int getMatchingScoreInternal(HNObject handle) {
		IntByReference rInt = new IntByReference();

		NResult.check(MegaMatcherIdClientResultGetMatchingScore(handle, rInt));

		return rInt.getValue();
	}

	public final byte getAge() {
		return age;
	}

	private final byte getAgeInternal(HNObject handle) {
		ByteByReference rByte = new ByteByReference();

		NResult.check(MegaMatcherIdClientResultGetAge(handle, rByte));

		// Java bytes are signed, so a native value above 127 comes back negative here.
		return rByte.getValue();
	}

	public final NFinger[] getFingers() {
		return fingers;
	}

	private final NFinger[] getFingersInternal(HNObject handle) {
		IntByReference rCount = new IntByReference();

		// The reported count sizes the array directly; a count of zero gives an empty array, not
		// null.
		NResult.check(MegaMatcherIdClientResultGetFingerCount(handle, rCount));

		int count = rCount.getValue();
		NFinger[] fingers = new NFinger[count];

		// Each finger is read by its index i, which every per-finger native call takes alongside
		// the handle.
		for (int i = 0; i < count; i++) {
			fingers[i] = new NFinger();
			ByteByReference rQuality = new ByteByReference();

			NResult.check(MegaMatcherIdClientResultGetFingerQuality(handle, i, rQuality));
			fingers[i].quality = rQuality.getValue();

			IntByReference rPosition = new IntByReference();
			NResult.check(MegaMatcherIdClientResultGetFingerEstimatedPosition(handle, i, rPosition));
			// NFingerPosition.get maps the native integer to its named position.
			fingers[i].position = NFingerPosition.get(rPosition.getValue());

			IntByReference rHeight = new IntByReference();
			IntByReference rWidth = new IntByReference();

			NResult.check(MegaMatcherIdClientResultCopyFingerImageToData(handle, i, rHeight, rWidth, null));

			int height = rHeight.getValue();
			int width = rWidth.getValue();

			// Same size-then-copy pattern as the token image; when either dimension is zero, image
			// is left unassigned on this NFinger.
			if (height != 0 && width != 0) {
				int[] data = new int[width * height];
				NResult.check(MegaMatcherIdClientResultCopyFingerImageToData(handle, i, rHeight, rWidth, IntBuffer.wrap(data)));

				fingers[i].image = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
			}

			// Reuses rHeight and rWidth from the grey image; their values are read again after
			// this call, so the binarized image gets its own size.
			NResult.check(MegaMatcherIdClientResultCopyFingerBinarizedImageToData(handle, i, rHeight, rWidth, null));

			height = rHeight.getValue();
			width = rWidth.getValue();

			if (height != 0 && width != 0) {
				int[] data = new int[width * height];
				NResult.check(MegaMatcherIdClientResultCopyFingerBinarizedImageToData(handle, i, rHeight, rWidth, IntBuffer.wrap(data)));

				fingers[i].imageBinarized = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
			}
		}

		return fingers;
	}
}
