/*
 * Takes a one-time snapshot of a native capture-preview object and copies it into Java fields. The
 * constructor reads every scalar value through JNA getters, passing each return code to
 * NResult.check. It then turns the raw ints into enum values and copies the image and the face
 * rectangle before it stores the handle. All public getters return these cached fields and make no
 * further native calls. The image is fetched in two passes: the first call gets the size, and the
 * second fills a buffer of that size.
 */
package com.pelnenor.face.verification.client;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.pelnenor.face.verification.client.internal.HNObject;
import com.pelnenor.face.verification.client.internal.NResult;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.EnumSet;

public class NCapturePreview {

	/**
	 * Every field below is assigned once, in the constructor, and is never reassigned afterwards.
	 */
	private EnumSet<NIcaoWarningsExtended> icaoWarningsExtended;
	private NStatus status;
	private EnumSet<NLivenessAction> livenessAction;
	private float yaw;
	private float roll;
	private float pitch;
	private float livenessTargetYaw;
	private byte livenessScore;
	private byte quality;
	private byte livenessQuality;
	private HNObject handle;
	private Bitmap image;
	private Rect rectangle;

	static {
		// JNA direct mapping binds each static native method in this class to the library function
		// with the same name, so the method names must match the exported symbols exactly.
		Native.register(NCapturePreview.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}

	/**
	 * All native reads happen here, so the values stay fixed for the life of the object even if
	 * the native preview changes later.
	 */
	protected NCapturePreview(HNObject handle) {
		PointerByReference rarIcaoWarningsExtended = new PointerByReference();
		IntByReference rExtendedCount = new IntByReference();
		IntByReference rStatus = new IntByReference();
		IntByReference rLivenessAction = new IntByReference();
		FloatByReference rYaw = new FloatByReference();
		FloatByReference rRoll = new FloatByReference();
		FloatByReference rPitch = new FloatByReference();
		FloatByReference rTargetYaw = new FloatByReference();
		ByteByReference rLivenessScore = new ByteByReference();
		ByteByReference rQuality = new ByteByReference();
		ByteByReference rLivenessQuality = new ByteByReference();

		NResult.check(NFaceVerificationClientCapturePreviewGetStatus(handle, rStatus));
		NResult.check(NFaceVerificationClientCapturePreviewGetLivenessAction(handle, rLivenessAction));
		NResult.check(NFaceVerificationClientCapturePreviewGetLivenessTargetYaw(handle, rTargetYaw));
		NResult.check(NFaceVerificationClientCapturePreviewGetYaw(handle, rYaw));
		NResult.check(NFaceVerificationClientCapturePreviewGetRoll(handle, rRoll));
		NResult.check(NFaceVerificationClientCapturePreviewGetPitch(handle, rPitch));
		NResult.check(NFaceVerificationClientCapturePreviewGetLivenessScore(handle, rLivenessScore));
		NResult.check(NFaceVerificationClientCapturePreviewGetQuality(handle, rQuality));
		NResult.check(NFaceVerificationClientCapturePreviewGetLivenessQuality(handle, rLivenessQuality));
		// The warnings array is asked for last, so a failing getter above leaves none to free.
		NResult.check(NFaceVerificationClientCapturePreviewGetIcaoWarningsExtended(handle, rarIcaoWarningsExtended, rExtendedCount));

		// The set starts empty, so a null native array gives an empty set rather than null.
		this.icaoWarningsExtended = EnumSet.noneOf(NIcaoWarningsExtended.class);
		if (rarIcaoWarningsExtended.getValue() != null) {
			// Reads count 32-bit ints from the native array; for example, a count of 3 reads 12
			// bytes from offset 0.
			int[] icaoWarningsExtendedInt = rarIcaoWarningsExtended.getValue().getIntArray(0, rExtendedCount.getValue());
			for (int i = 0; i < icaoWarningsExtendedInt.length; i++) {
				// An EnumSet keeps no duplicates, so a code reported twice appears once.
				icaoWarningsExtended.add(NIcaoWarningsExtended.get(icaoWarningsExtendedInt[i]));
			}
			// The native array is freed only after its ints have been copied into the Java set.
			NResult.free(rarIcaoWarningsExtended.getValue());
		}
		status = NStatus.get(rStatus.getValue());
		// The single native int is expanded by NLivenessAction.getSet into a set of actions.
		livenessAction = NLivenessAction.getSet(rLivenessAction.getValue());
		yaw = rYaw.getValue();
		roll = rRoll.getValue();
		pitch = rPitch.getValue();
		livenessTargetYaw = rTargetYaw.getValue();
		livenessScore = rLivenessScore.getValue();
		quality = rQuality.getValue();
		livenessQuality = rLivenessQuality.getValue();

		// The image and rectangle need extra native calls, and they run only after all scalar
		// getters have passed their checks.
		image = getImageInternal(handle);
		rectangle = getRectangleInternal(handle);

		// The handle is stored last, once every read has succeeded.
		this.handle = handle;
	}

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetIcaoWarningsExtended(HNObject capturePreview, PointerByReference icaoWarningsExtended, IntByReference count);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetStatus(HNObject capturePreview, IntByReference status);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewCopyImageToData(HNObject capturePreview, IntByReference height, IntByReference width, Buffer data);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetYaw(HNObject capturePreview, FloatByReference yaw);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetRoll(HNObject capturePreview, FloatByReference roll);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetPitch(HNObject capturePreview, FloatByReference pitch);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetQuality(HNObject capturePreview, ByteByReference quality);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetLivenessQuality(HNObject capturePreview, ByteByReference quality);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetBoundingRect(HNObject capturePreview, IntByReference x, IntByReference y, IntByReference width, IntByReference height);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetLivenessAction(HNObject capturePreview, IntByReference livenessResult);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetLivenessTargetYaw(HNObject capturePreview, FloatByReference targetYaw);

	@SuppressWarnings("unused")
	private static native int NFaceVerificationClientCapturePreviewGetLivenessScore(HNObject capturePreview, ByteByReference livenessScore);

	/**
	 * @return List of warnings detected by the ICAO checks in addition to the standard ICAO warnings that can be recognized by the plugin.
	 */
	public EnumSet<NIcaoWarningsExtended> getIcaoWarningsExtended() {
		// Returns the cached set instance itself, so a caller that changes it changes what later
		// calls return.
		return icaoWarningsExtended;
	}

	/**
	 * @return Returns preview image as bitmap of captured frame.
	 */
	public final Bitmap getImage() {
		return image;
	}

	/**
	 * Calls the native copy twice: first with a null buffer, which fills only the height and
	 * width, then with a buffer of exactly width times height ints.
	 */
	private final Bitmap getImageInternal(HNObject handle) {

		IntByReference rHeight = new IntByReference();
		IntByReference rWidth = new IntByReference();
		NResult.check(NFaceVerificationClientCapturePreviewCopyImageToData(handle, rHeight, rWidth, null));
		int height = rHeight.getValue();
		int width = rWidth.getValue();
		// A zero width or height gives a null image, so getImage can return null.
		if (height == 0 || width == 0) return null;

		// Holds one int per pixel; for example, 640 by 480 gives 307200 ints.
		int[] data = new int[width * height];

		NResult.check(NFaceVerificationClientCapturePreviewCopyImageToData(handle, rHeight, rWidth, IntBuffer.wrap(data)));
		// Each int is read as one ARGB_8888 pixel in row order, with a row stride equal to the
		// width.
		return Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * @see Rect
	 * @return Instance of {@link Rect} representing the bounding rectangle of the face.
	 */
	public final Rect getBoundingRectangle() {
		return rectangle;
	}

	/**
	 * The native call returns x, y, width and height, while Rect takes left, top, right and
	 * bottom, so right and bottom are computed by adding.
	 */
	private final Rect getRectangleInternal(HNObject handle) {
		IntByReference rX = new IntByReference();
		IntByReference rY = new IntByReference();
		IntByReference rHeight = new IntByReference();
		IntByReference rWidth = new IntByReference();
		// The width reference is passed before the height reference, matching the parameter order
		// of the native declaration.
		NResult.check(NFaceVerificationClientCapturePreviewGetBoundingRect(handle, rX, rY, rWidth, rHeight));
		// For example, x 10, y 20, width 100 and height 150 give Rect(10, 20, 110, 170).
		return new Rect(rX.getValue(), rY.getValue(), rX.getValue() + rWidth.getValue(), rY.getValue() + rHeight.getValue());
	}

	/**
	 * Returns status of a capture preview.
	 * @return Status of a current preview image.
	 */
	public final NStatus getStatus() {
		return status;
	}

	/**
	 * @return An {@link EnumSet} of {@link NLivenessAction} describing the details of the detected liveness action.
	 */
	public EnumSet<NLivenessAction> getLivenessAction() {
		// Returns the cached set instance, just as getIcaoWarningsExtended does.
		return livenessAction;
	}

	/**
	 * @return Liveness target yaw in degrees.
	 */
	public final float getLivenessTargetYaw() {
		return livenessTargetYaw;
	}

	/**
	 * @return Face yaw in degrees.
	 */
	public final float getYaw() {
		return yaw;
	}

	/**
	 * @return Face roll in degrees.
	 */
	public final float getRoll() {
		return roll;
	}

	/**
	 * @return Face pitch in degrees.
	 */
	public final float getPitch() {
		return pitch;
	}

	/**
	 * @return Liveness score as a byte value.
	 */
	public final byte getLivenessScore() {
		return livenessScore;
	}

	/**
	 * @return Face (still image) quality as a byte value.
	 */
	public final byte getQuality() {
		return quality;
	}

	/**
	 * @return Liveness image quality as a byte value.
	 */
	public final byte getLivenessQuality() {
		return livenessQuality;
	}
}
