/*
 * Holds a snapshot of one native capture preview. The constructor reads every value through
 * JNA-bound native functions, checks each return code with NResult.check, and stores the results
 * in fields. The getters then return these stored values without calling native code again. The
 * image is copied with a size query followed by a copy, and the bounding box is converted to
 * Android's edge-based Rect.
 */
package com.pelnenor.mega.matcher.id.client;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.pelnenor.mega.matcher.id.client.internal.HNObject;
import com.pelnenor.mega.matcher.id.client.internal.NResult;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.EnumSet;

public class NCapturePreview 
{
	static
	{
		// JNA binds each static native method to the library function of the same name; the static
		// block ensures this happens before any call.
		Native.register(NCapturePreview.class, MegaMatcherIdClient.NATIVE_LIBRARY);
	}

	private Bitmap image;
	private EnumSet<NIcaoWarnings> icaoWarnings;
    private NStatus status;
	private EnumSet<NLivenessAction> livenessAction;
	private float livenessTargetYaw;
	private float yaw;
	private float roll;
	private float pitch;
    private byte livenessScore;
	private byte quality;
	private byte livenessQuality;
	private Rect rectangle;
	private HNObject handle;

	private static native int MegaMatcherIdClientCapturePreviewGetIcaoWarnings(HNObject handle, PointerByReference icaoWarnings, IntByReference count);
	private static native int MegaMatcherIdClientCapturePreviewGetStatus(HNObject handle, IntByReference status);
	private static native int MegaMatcherIdClientCapturePreviewCopyImageToData(HNObject handle, IntByReference height, IntByReference width, Buffer data);
	private static native int MegaMatcherIdClientCapturePreviewGetYaw(HNObject handle, FloatByReference yaw);
	private static native int MegaMatcherIdClientCapturePreviewGetRoll(HNObject handle, FloatByReference roll);
	private static native int MegaMatcherIdClientCapturePreviewGetPitch(HNObject handle, FloatByReference pitch);
	private static native int MegaMatcherIdClientCapturePreviewGetQuality(HNObject handle, ByteByReference quality);
    private static native int MegaMatcherIdClientCapturePreviewGetLivenessQuality(HNObject handle, ByteByReference livenessQuality);
	private static native int MegaMatcherIdClientCapturePreviewGetBoundingRect(HNObject handle, 
			IntByReference x,IntByReference y, IntByReference width, IntByReference height);
	private static native int MegaMatcherIdClientCapturePreviewGetLivenessAction(HNObject handle, IntByReference livenessAction);
    private static native int MegaMatcherIdClientCapturePreviewGetLivenessTargetYaw(HNObject handle, FloatByReference livenessTargetYaw);
    private static native int MegaMatcherIdClientCapturePreviewGetLivenessScore(HNObject handle, ByteByReference livenessScore);

	protected NCapturePreview(HNObject handle) 
	{
			PointerByReference rarIcaoWarnings = new PointerByReference();
        IntByReference rCount = new IntByReference();
		IntByReference rStatus = new IntByReference();
        IntByReference rLivenessAction = new IntByReference();
        FloatByReference rYaw = new FloatByReference();
        FloatByReference rRoll = new FloatByReference();
        FloatByReference rPitch = new FloatByReference();
        FloatByReference rTargetYaw = new FloatByReference();
        ByteByReference rLivenessScore = new ByteByReference();
        ByteByReference rQuality = new ByteByReference();
        ByteByReference rLivenessQuality = new ByteByReference();

		// Any failing getter throws from NResult.check, so no partly filled preview is built.
		NResult.check(MegaMatcherIdClientCapturePreviewGetStatus(handle, rStatus));
        NResult.check(MegaMatcherIdClientCapturePreviewGetLivenessAction(handle, rLivenessAction));
        NResult.check(MegaMatcherIdClientCapturePreviewGetLivenessTargetYaw(handle, rTargetYaw));
        NResult.check(MegaMatcherIdClientCapturePreviewGetYaw(handle, rYaw));
        NResult.check(MegaMatcherIdClientCapturePreviewGetRoll(handle, rRoll));
        NResult.check(MegaMatcherIdClientCapturePreviewGetPitch(handle, rPitch));
		NResult.check(MegaMatcherIdClientCapturePreviewGetLivenessScore(handle, rLivenessScore));
        NResult.check(MegaMatcherIdClientCapturePreviewGetQuality(handle, rQuality));
        NResult.check(MegaMatcherIdClientCapturePreviewGetLivenessQuality(handle, rLivenessQuality));
        // The warnings array is asked for last, so a failing getter above leaves none to free.
        NResult.check(MegaMatcherIdClientCapturePreviewGetIcaoWarnings(handle, rarIcaoWarnings, rCount));

        // The native side returns an array of count integer codes, or null. Each code is mapped
        // with NIcaoWarnings.get, and the array is then freed with NResult.free. A null array
        // yields an empty set.
        icaoWarnings = EnumSet.noneOf(NIcaoWarnings.class);
        if(rarIcaoWarnings.getValue() != null)
        {
            int[] icaoWarningsInt = rarIcaoWarnings.getValue().getIntArray(0,rCount.getValue());
            for(int i=0;i<icaoWarningsInt.length;i++)
                icaoWarnings.add(NIcaoWarnings.get(icaoWarningsInt[i]));
            NResult.free(rarIcaoWarnings.getValue());
        }

        status = NStatus.get(rStatus.getValue());
        // The single integer from native code is turned into a set by NLivenessAction.getSet.
        livenessAction = NLivenessAction.getSet(rLivenessAction.getValue());
        yaw = rYaw.getValue();
        roll = rRoll.getValue();
        pitch = rPitch.getValue();
        livenessTargetYaw = rTargetYaw.getValue();
        livenessScore = rLivenessScore.getValue();
        quality = rQuality.getValue();
        livenessQuality = rLivenessQuality.getValue();

        // Image and rectangle are read after the scalar values, each with its own checked native
        // calls.
        image = getImageInternal(handle);
        rectangle = getRectangleInternal(handle);
		this.handle = handle;
    }

	/**
	 * Returns the stored set itself, so changes by a caller show up in later calls.
	 */
	public EnumSet<NIcaoWarnings> getIcaoWarnings()
	{
		return icaoWarnings;
	}

	public final Bitmap getImage()
	{
		return image;
	}

	private Bitmap getImageInternal(HNObject handle)
	{
		IntByReference rHeight = new IntByReference();
		IntByReference rWidth = new IntByReference();
		// The first call passes no buffer and only fills in the dimensions. An empty image returns
		// null instead of a bitmap.
		NResult.check(MegaMatcherIdClientCapturePreviewCopyImageToData(handle, rHeight, rWidth, null));
		int height = rHeight.getValue();
		int width = rWidth.getValue();
		if (height == 0 || width == 0)
		{
			return null;
		}
		// One int per ARGB pixel: 640x480 needs 307200 ints, which the second call fills.
		int[] data = new int[width * height];
		NResult.check(MegaMatcherIdClientCapturePreviewCopyImageToData(handle, rHeight, rWidth, IntBuffer.wrap(data)));
		return Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
	}

	public final Rect getBoundingRectangle()
	{
		return rectangle;
	}

	private Rect getRectangleInternal(HNObject handle)
	{
        IntByReference rX = new IntByReference();
        IntByReference rY = new IntByReference();
        IntByReference rHeight = new IntByReference();
        IntByReference rWidth = new IntByReference();
		// The native function takes width before height. Rect wants right and bottom edges, so
		// x=10, y=20, w=100, h=50 becomes Rect(10,20,110,70).
		NResult.check(MegaMatcherIdClientCapturePreviewGetBoundingRect(handle, rX, rY, rWidth, rHeight));
		return new Rect(rX.getValue(), rY.getValue(), rX.getValue() + rWidth.getValue(), rY.getValue() + rHeight.getValue());
	}

	public final NStatus getStatus()
	{
		return this.status;
	}

    public EnumSet<NLivenessAction> getLivenessAction() { return livenessAction; }

    public final float getLivenessTargetYaw() { return livenessTargetYaw; }

    public final float getYaw() { return yaw; }

    public final float getRoll() {
        return roll;
    }

    public final float getPitch() {
        return pitch;
    }

    public final byte getLivenessScore()
    {
        return livenessScore;
    }

    public final byte getQuality() {
        return quality;
    }

    public final byte getLivenessQuality() {
        return livenessQuality;
    }
}
