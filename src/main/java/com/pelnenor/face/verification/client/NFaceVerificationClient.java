package com.pelnenor.face.verification.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.pelnenor.face.verification.client.internal.BooleanByReference;
import com.pelnenor.face.verification.client.internal.HNObject;
import com.pelnenor.face.verification.client.internal.HNObjectByReference;
import com.pelnenor.face.verification.client.internal.NResult;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.pelnenor.face.verification.client.internal.NativeLibraryEx;
import com.pelnenor.mega.matcher.id.client.MegaMatcherIdClient;
import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APIOptions;
import com.sun.jna.win32.W32APITypeMapper;

import java.io.Closeable;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents client that is used to verify faces.
 */
@Deprecated
public final class NFaceVerificationClient implements Closeable {

	private NCapturePreviewListener listener = null;
	private final NFaceVerificationClientCapturePreviewCallback capturePreviewCallback = new NFaceVerificationClientCapturePreviewCallback() {

		@Override
		public int invoke(HNObject hEventInfo, Pointer pParam) {
			// Throwables must not propagate back into native code; they are stored with
			// NResult.setLastError and its code is returned instead.
			try {
				// The listener field is read once, without synchronization, so a listener set on
				// another thread may not be seen straight away.
				NCapturePreviewListener listener = NFaceVerificationClient.this.listener;
				if (listener != null) {
					NCapturePreview eventInfo = new NCapturePreview(hEventInfo);
					listener.capturePreview(new NCapturePreviewEvent(eventInfo));
				}
				// Zero tells native code that the preview was handled.
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final String[] REQUIRED_PERMISSIONS = { "android.permission.CAMERA",
																												"android.permission.INTERNET" };

    /**
     * Loaded native library.
     */
    public static final NativeLibrary NATIVE_LIBRARY;
    public static final String DLL_NAME = "NFaceVerificationClient";
    static Map<String, Object> API_OPTIONS;
    static final boolean WCHAR_API;
    private NFaceVerificationCameraContoller cameraController;
    public static final String CUSTOM_ACTION_STRING_BLINK = "blink";
    public static final String CUSTOM_ACTION_STRING_TURN_LEFT = "turnLeft";
    public static final String CUSTOM_ACTION_STRING_TURN_RIGHT = "turnRight";
    public static final String CUSTOM_ACTION_STRING_TURN_UP = "turnUp";
    public static final String CUSTOM_ACTION_STRING_TURN_DOWN = "turnDown";
    public static final String CUSTOM_ACTION_STRING_TURN_WITH_TARGETS = "turnWithTargets";
    public static final String CUSTOM_ACTION_STRING_KEEP_STILL = "keepStill";
    public static final String CUSTOM_ACTION_STRING_MOVE_CLOSER = "moveCloser";
    public static final String CUSTOM_ACTION_STRING_MOVE_BACK = "moveBack";
    public static final String CUSTOM_ACTION_STRING_EMPTY = " ";
    public static final String CUSTOM_ACTION_STRING_SEPARATOR = ",";

    static {
        try {
            // Windows builds use the wide-character API; every other platform, Android included,
            // uses the ASCII options.
            WCHAR_API = Platform.isWindows();
            if (WCHAR_API) {
                API_OPTIONS = new HashMap<String, Object>() {
                    { put("type-mapper", W32APITypeMapper.UNICODE);
                      put("function-mapper", W32APIFunctionMapper.UNICODE); 
                      // Only 32-bit Windows needs the alternate calling convention; on 64-bit
                      // there is a single convention.
                      if (!Platform.is64Bit()) {
                        put("calling-convention", Function.ALT_CONVENTION);
                      }
                    }
                };
            } else {
                API_OPTIONS = W32APIOptions.ASCII_OPTIONS;
            }
            // Loading and registering happen once per class load; any failure becomes
            // ExceptionInInitializerError, and the class is then unusable for the rest of the
            // process.
            NATIVE_LIBRARY = NativeLibraryEx.getInstance(DLL_NAME, API_OPTIONS);
            // Binds every static native method below by name to the exported symbol in the loaded
            // library.
            Native.register(NFaceVerificationClient.class, NATIVE_LIBRARY);
        } catch (Throwable th) {
            throw new ExceptionInInitializerError(th);
        }
    }

	private static native int NFaceVerificationClientInitialize(int applicationId);

	private static native int NFaceVerificationClientUninitialize();

    private static native void NFaceVerificationClientSetEnableLogging(boolean value);

    private static native boolean NFaceVerificationClientGetEnableLogging();

    private static native int NFaceVerificationClientGetNativeRevision(IntByReference rValue);

    private static native int NFaceVerificationClientGetNativeRevisionString(PointerByReference rValue, IntByReference rValueLength);

	private static native int NFaceVerificationClientGetCheckIcaoCompliance(BooleanByReference rValue);
	
	private static native int NFaceVerificationClientSetCheckIcaoCompliance(boolean value);

	private static native int NFaceVerificationClientGetDetectLivenessFromImage(BooleanByReference rValue);
	
	private static native int NFaceVerificationClientSetDetectLivenessFromImage(boolean value);

    private static native int NFaceVerificationClientGetUseManualCapturing(BooleanByReference rValue);

    private static native int NFaceVerificationClientSetUseManualCapturing(boolean value);

    private static native int NFaceVerificationClientGetTimeout(IntByReference rValue);

    private static native int NFaceVerificationClientSetTimeout(int value);

    private static native int NFaceVerificationClientGetQualityThreshold(ByteByReference rValue);

    private static native int NFaceVerificationClientSetQualityThreshold(byte value);

    private static native int NFaceVerificationClientGetMatchingThreshold(IntByReference rValue);

    private static native int NFaceVerificationClientSetMatchingThreshold(int value);

    private static native int NFaceVerificationClientGetLivenessThreshold(ByteByReference rValue);

    private static native int NFaceVerificationClientSetLivenessThreshold(byte value);

    private static native int NFaceVerificationClientGetDetectionConfidenceThreshold(ByteByReference rValue);

    private static native int NFaceVerificationClientSetDetectionConfidenceThreshold(byte value);

    private static native int NFaceVerificationClientGetPassiveLivenessSensitivityThreshold(ByteByReference rValue);

    private static native int NFaceVerificationClientSetPassiveLivenessSensitivityThreshold(byte value);

	private static native int NFaceVerificationClientGetPassiveLivenessQualityThreshold(ByteByReference rValue);

	private static native int NFaceVerificationClientSetPassiveLivenessQualityThreshold(byte value);

    private static native int NFaceVerificationClientGetLivenessMode(IntByReference rValue);

    private static native int NFaceVerificationClientSetLivenessMode(int value);

    private static native int NFaceVerificationClientGetLivenessBlinkTimeout(IntByReference rValue);

    private static native int NFaceVerificationClientSetLivenessBlinkTimeout(int value);

    private static native int NFaceVerificationClientGetLivenessCustomActionSequence(PointerByReference rValue, IntByReference rValueLength);

    private static native int NFaceVerificationClientSetLivenessCustomActionSequence(Pointer pValue, int valueLength);

    private static native int NFaceVerificationClientGetTokenFaceBackgroundPercentage(IntByReference rValue);

    private static native int NFaceVerificationClientSetTokenFaceBackgroundPercentage(int value);

    private static native int NFaceVerificationClientGetIcaoRemoveBackground(BooleanByReference rValue);

    private static native int NFaceVerificationClientSetIcaoRemoveBackground(boolean value);

    private static native int NFaceVerificationClientGetIcaoBackgroundColor(ByteByReference rValue);

    private static native int NFaceVerificationClientSetIcaoBackgroundColor(byte value);

    private static native int NFaceVerificationClientGetIcaoWarningExtendedThreshold(int warning, ByteByReference rValue);

    private static native int NFaceVerificationClientSetIcaoWarningExtendedThreshold(int warning, byte value);

    private static native int NFaceVerificationClientGetIcaoWarningFilter(IntByReference rValue);

    private static native int NFaceVerificationClientSetIcaoWarningFilter(int value);

	private static native int NFaceVerificationClientGetDisallowMultipleFaces(BooleanByReference rValue);

	private static native int NFaceVerificationClientSetDisallowMultipleFaces(boolean value);

	private static native int NFaceVerificationClientGetEnrollToMMAbis(BooleanByReference rValue);

	private static native int NFaceVerificationClientSetEnrollToMMAbis(boolean value);

	private static native int NFaceVerificationClientGetCurrentMMAbisSubjectId(PointerByReference rValue, IntByReference rValueLength);

	private static native int NFaceVerificationClientSetCurrentMMAbisSubjectId(Pointer pValue, int valueLength);

    private static native int NFaceVerificationClientGetAdvancedParameter(Pointer pName, int nameLength, PointerByReference rValue, IntByReference rValueLength);

    private static native int NFaceVerificationClientSetAdvancedParameter(Pointer pName, int nameLength, Pointer pValue, int valueLength);

	private static native int NFaceVerificationClientStartImportImage(Buffer buffer, int length, PointerByReference rOperationToken, IntByReference rOperationTokenLength);

	private static native int NFaceVerificationClientStartImportNTemplate(Buffer buffer, int length, PointerByReference rOperationToken, IntByReference rOperationTokenLength);

	private static native int NFaceVerificationClientStartImportOldFVTemplate(Buffer buffer, int length, PointerByReference rOperationToken, IntByReference rOperationTokenLength);

	private static native int NFaceVerificationClientStartCreateTemplateForLegacyMoc(PointerByReference rOperationToken, IntByReference rOperationTokenLength);

	private static native int NFaceVerificationClientStartCreateTemplate(PointerByReference rOperationToken, IntByReference rOperationTokenLength);

	private static native int NFaceVerificationClientStartReextractTemplate(Buffer buffer, int length, PointerByReference rOperationToken, IntByReference rOperationTokenLength);

	private static native int NFaceVerificationClientStartReextractTemplateFromImage(Buffer imageBuffer, int imageLength, Buffer templateBuffer, int templateLength, PointerByReference rOperationToken, IntByReference rOperationTokenLength);

	private static native int NFaceVerificationClientFinishOperation(Buffer buffer, int length, HNObjectByReference rOperationResult);

	private static native int NFaceVerificationClientFVTemplateToMOCTemplate(Buffer buffer, int length, PointerByReference rOutBuffer, IntByReference rOutBufferLength);

	private static native int NFaceVerificationClientVerify(Buffer buffer, int length, HNObjectByReference rOperationResult);

	private static native int NFaceVerificationClientVerifyAgainstNTemplate(Buffer fvTemplateBuffer, int fvTemplateLength, Buffer nTemplateBuffer, int nTemplateLength, HNObjectByReference rOperationResult);

	private static native int NFaceVerificationClientStartChecks(PointerByReference rOperationToken, IntByReference rOperationTokenLength);

	private static native int NFaceVerificationClientStartChecksFromImage(Buffer buffer, int length, PointerByReference rOperationToken, IntByReference rOperationTokenLength);

	private static native int NFaceVerificationClientStartRemoteVerification(PointerByReference rOperationToken, IntByReference rOperationTokenLength);

	private static native int NFaceVerificationClientFinishRemoteVerification(Buffer buffer, int length, HNObjectByReference rOperationResult);

    private static native int NFaceVerificationClientGetCurrentCamera(PointerByReference rValue, IntByReference rValueLength);

    private static native int NFaceVerificationClientSetCurrentCamera(Pointer pValue, int valueLength);

    private static native int NFaceVerificationClientGetAvailableCameraCount(IntByReference rValue);

    private static native int NFaceVerificationClientGetAvailableCamera(int index, PointerByReference rValue, IntByReference rValueLength);

    private static native int NFaceVerificationClientSetCurrentVideoFormatByValues(int pixelFormat, int width, int height, int frameRateNum, int frameRateDen);

    private static native int NFaceVerificationClientGetCurrentVideoFormat(HNObjectByReference rVideoFormat);

    private static native int NFaceVerificationClientGetAvailableVideoFormats(PointerByReference rVideoFormats, IntByReference rVideoFormatCount);

	private static native int NFaceVerificationClientCancel();
	
	private static native int NFaceVerificationClientStartOperationManually();
	
	private static native int NFaceVerificationClientTemplateToQrCodeImageCopyToData(Buffer fvTemplate, int fvTemplateLength, IntByReference rQrCodeImageHeight, IntByReference rQrCodeImageWidth, Buffer rQrCodeImageData);
	
    private static native int NFaceVerificationClientSetCapturePreviewCallback(Callback callback, Pointer pUserParam);
    
    private static native int NFaceVerificationClientSetStopCapturingProc(Pointer hProc);
    
    private static native int NFaceVerificationClientSetStartCapturingProc(Pointer hProc);
    
    private static native int NFaceVerificationClientSetCaptureStillProc(Pointer hProc);
    
    private static native int NFaceVerificationClientSetGetFrameProc(Pointer hProc);
    
    private static native int NFaceVerificationClientSetGetCameraNamesProc(Pointer hProc);

    private static native int NFaceVerificationClientUpdateAndroidDeviceList();

	public NFaceVerificationClient(int applicationId) {
		// Native state must be initialized before any callback or camera hook is registered; if
		// this check throws, the object is never constructed and Uninitialize is not called.
		NResult.check(NFaceVerificationClientInitialize(applicationId));
		// From here on any failure uninitializes the native client again, so a half-built client
		// does not leave native state behind.
		boolean success = false;
        try {
            // The callback object is held in a final field so it stays reachable for as long as
            // this client exists; native code keeps calling it, and a collected callback would
            // leave native code with a dangling pointer.
            NResult.check(NFaceVerificationClientSetCapturePreviewCallback(capturePreviewCallback, null));
            cameraController = new NFaceVerificationCameraContoller();
            // Every camera hook is handed to native code before the device list is refreshed, so
            // the refresh can already use the Android camera controller.
            NResult.check(NFaceVerificationClientSetStopCapturingProc(cameraController.pStopCapturingProc));
            NResult.check(NFaceVerificationClientSetStartCapturingProc(cameraController.pStartCapturingProc));
            NResult.check(NFaceVerificationClientSetCaptureStillProc(cameraController.pCaptureStillProc));
            NResult.check(NFaceVerificationClientSetGetFrameProc(cameraController.pGetFrameProc));
            NResult.check(NFaceVerificationClientSetGetCameraNamesProc(cameraController.pGetCameraNamesProc));
            NResult.check(NFaceVerificationClientUpdateAndroidDeviceList());

			success = true;
		} finally {
			if (!success) {
				// dispose itself can throw through NResult.check, in which case that exception
				// replaces the original one from the try block.
				dispose();
			}
		}
	}

	protected static void checkPermission(String value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		// Permission is checked against the shared application context, so setContext must have
		// been called first.
		if (getContext().checkCallingOrSelfPermission(value) == PackageManager.PERMISSION_DENIED) {
			throw new SecurityException(String.format("%s permission is denied", value));
		}
	}

	@Override
	public void close() throws IOException {
		dispose();
	}

	private void dispose() {
		// Uninitialize is called every time, even if this client was already closed; nothing
		// tracks a closed state here.
		NResult.check(NFaceVerificationClientUninitialize());
	}

	public static Context getContext() {
		return MegaMatcherIdClient.getContext();
	}

	public static void setContext(Context value) {
		MegaMatcherIdClient.setContext(value);
	}
	
	// ************    Functions    ************
	
	//-- START CREATE OPERATIONS ---

	public byte[] startCreateTemplate() {
        PointerByReference rOperationToken = new PointerByReference();
        IntByReference rOperationTokenLength = new IntByReference();
       
        NResult.check(NFaceVerificationClientStartCreateTemplate(rOperationToken, rOperationTokenLength));
        // The returned token is copied into a Java byte array of the reported length and is later
        // given to finishOperation.
        return NResult.pointerByRefToByteArray(rOperationToken, rOperationTokenLength.getValue());
    }

	public byte[] startReextractTemplate(byte[] fvTemplate) {
        PointerByReference rOperationToken = new PointerByReference();
        IntByReference rOperationTokenLength = new IntByReference();
       
        // A null template throws NullPointerException from ByteBuffer.wrap before the native call;
        // the same holds for the other wrap calls below.
        NResult.check(NFaceVerificationClientStartReextractTemplate(ByteBuffer.wrap(fvTemplate), fvTemplate.length, rOperationToken, rOperationTokenLength));
        return NResult.pointerByRefToByteArray(rOperationToken, rOperationTokenLength.getValue());
    }
	
	public byte[] startReextractTemplateFromImage(byte[] image, byte[] fvTemplate) {
        PointerByReference rOperationToken = new PointerByReference();
        IntByReference rOperationTokenLength = new IntByReference();
        
        NResult.check(NFaceVerificationClientStartReextractTemplateFromImage(ByteBuffer.wrap(image), image.length, ByteBuffer.wrap(fvTemplate), fvTemplate.length, rOperationToken, rOperationTokenLength));
        return NResult.pointerByRefToByteArray(rOperationToken, rOperationTokenLength.getValue());
    }

	public byte[] startCreateTemplateForLegacyMoc() {
        PointerByReference rOperationToken = new PointerByReference();
        IntByReference rOperationTokenLength = new IntByReference();
        
        NResult.check(NFaceVerificationClientStartCreateTemplateForLegacyMoc(rOperationToken, rOperationTokenLength));
        return NResult.pointerByRefToByteArray(rOperationToken, rOperationTokenLength.getValue());
    }

	public byte[] startImportNTemplate(byte[] nTemplate) {
        PointerByReference rOperationToken = new PointerByReference();
        IntByReference rOperationTokenLength = new IntByReference();
        
        NResult.check(NFaceVerificationClientStartImportNTemplate(ByteBuffer.wrap(nTemplate), nTemplate.length, rOperationToken, rOperationTokenLength));
        return NResult.pointerByRefToByteArray(rOperationToken, rOperationTokenLength.getValue());
    }

	public byte[] startImportOldFVTemplate(byte[] fvTemplate) {
        PointerByReference rOperationToken = new PointerByReference();
        IntByReference rOperationTokenLength = new IntByReference();
        
        NResult.check(NFaceVerificationClientStartImportOldFVTemplate(ByteBuffer.wrap(fvTemplate), fvTemplate.length, rOperationToken, rOperationTokenLength));
        return NResult.pointerByRefToByteArray(rOperationToken, rOperationTokenLength.getValue());
    }

	public byte[] startImportImage(byte[] image) {
        PointerByReference rOperationToken = new PointerByReference();
        IntByReference rOperationTokenLength = new IntByReference();
        
        NResult.check(NFaceVerificationClientStartImportImage(ByteBuffer.wrap(image), image.length, rOperationToken, rOperationTokenLength));
        return NResult.pointerByRefToByteArray(rOperationToken, rOperationTokenLength.getValue());
    }
	
	//--- FINISH CREATE OPERATIONS ----

	public NOperationResult finishOperation(byte[] operationToken) {
		HNObjectByReference rOperationResult = new HNObjectByReference();
		NResult.check(NFaceVerificationClientFinishOperation(ByteBuffer.wrap(operationToken), operationToken.length, rOperationResult));
		// The native handle written into rOperationResult is wrapped directly; this method does
		// not check it for null.
		return new NOperationResult(rOperationResult.getValue());
	}
	
	public byte[] fvTemplateToMOCTemplate(byte[] fvTemplate) {
        PointerByReference rOutBuffer = new PointerByReference();
        IntByReference rOutBufferLength = new IntByReference();
        
        NResult.check(NFaceVerificationClientFVTemplateToMOCTemplate(ByteBuffer.wrap(fvTemplate), fvTemplate.length, rOutBuffer, rOutBufferLength));
        return NResult.pointerByRefToByteArray(rOutBuffer, rOutBufferLength.getValue());
    }

	//-- START VERIFY OPERATIONS --
	public byte[] startChecks() {
        PointerByReference rOperationToken = new PointerByReference();
        IntByReference rOperationTokenLength = new IntByReference();
        
        NResult.check(NFaceVerificationClientStartChecks(rOperationToken, rOperationTokenLength));
        return NResult.pointerByRefToByteArray(rOperationToken, rOperationTokenLength.getValue());
    }
	
	public byte[] startChecksFromImage(byte[] image) {
        PointerByReference rOperationToken = new PointerByReference();
        IntByReference rOperationTokenLength = new IntByReference();
        
        NResult.check(NFaceVerificationClientStartChecksFromImage(ByteBuffer.wrap(image), image.length, rOperationToken, rOperationTokenLength));
        return NResult.pointerByRefToByteArray(rOperationToken, rOperationTokenLength.getValue());
    }

	/**
	 * Verifies the first detected face in the photo against the provided face template.<br>
	 * @param fvTemplate A byte array containing the source face template.<br>
	 * @return A newly created NOperationResult.<br>
	 * @throws NullPointerException if fvTemplate is null.<br>
	 */
	public NOperationResult verify(byte[] fvTemplate) {
		if (fvTemplate == null) {
			throw new NullPointerException("fvTemplate");
		}
		HNObjectByReference rOperationResult = new HNObjectByReference();
		NResult.check(NFaceVerificationClientVerify(ByteBuffer.wrap(fvTemplate), fvTemplate.length, rOperationResult));
		return new NOperationResult(rOperationResult.getValue());
	}

	/**
	 * Verifies the first detected face in the photo against the provided face template.<br>
	 * @param fvTemplate A byte array containing the source face template.<br>
	 * @param nTemplate A byte array containing the N template.<br>
	 * @return A newly created NOperationResult.<br>
	 * @throws NullPointerException if fvTemplate or nTemplate is null.<br>
	 */
	public NOperationResult verify(byte[] fvTemplate, byte[] nTemplate) {
		if (fvTemplate == null) {
			throw new NullPointerException("fvTemplate");
		}
		if (nTemplate == null) {
			throw new NullPointerException("nTemplate");
		}
		HNObjectByReference rOperationResult = new HNObjectByReference();
		NResult.check(NFaceVerificationClientVerifyAgainstNTemplate(ByteBuffer.wrap(fvTemplate), fvTemplate.length, ByteBuffer.wrap(nTemplate), nTemplate.length, rOperationResult));
		return new NOperationResult(rOperationResult.getValue());
	}
	//--- FINISH VERIFY OPERATIONS ----	
	
	//-- START REMOTE VERIFY OPERATIONS --
	public byte[] startRemoteVerification() {
        PointerByReference rOperationToken = new PointerByReference();
        IntByReference rOperationTokenLength = new IntByReference();      
       
        NResult.check(NFaceVerificationClientStartRemoteVerification(rOperationToken, rOperationTokenLength));
        return NResult.pointerByRefToByteArray(rOperationToken, rOperationTokenLength.getValue());
    }
	
	public NOperationResult finishRemoteVerification(byte[] operationToken) {
		HNObjectByReference rOperationResult = new HNObjectByReference();
		NResult.check(NFaceVerificationClientFinishRemoteVerification(ByteBuffer.wrap(operationToken), operationToken.length, rOperationResult));
		return new NOperationResult(rOperationResult.getValue());
	}
	//--- FINISH REMOTE VERIFY OPERATIONS ----	
	
	/**
	 * Cancels pending face template extraction or identification operation.
	 */
	public void cancel() {
		NResult.check(NFaceVerificationClientCancel());
	}
	
	public void startOperationManually() {
		NResult.check(NFaceVerificationClientStartOperationManually());
	}
	/**
	 * Forces verification operation.
	 */
	public void force() {
		// Calls the same native function as startOperationManually.
		NResult.check(NFaceVerificationClientStartOperationManually());
	}
	
	public final Bitmap templateToQrCodeImage(byte[] fvTemplate) {
		IntByReference rQrCodeImageHeight = new IntByReference();
		IntByReference rQrCodeImageWidth = new IntByReference();
		Bitmap qrImage;
		// First call passes a null data buffer only to learn the image height and width; the
		// pixels are fetched by a second call once a buffer of that size exists.
		NResult.check(NFaceVerificationClientTemplateToQrCodeImageCopyToData(ByteBuffer.wrap(fvTemplate), fvTemplate.length, rQrCodeImageHeight, rQrCodeImageWidth, null));
		int height = rQrCodeImageHeight.getValue();
		int width = rQrCodeImageWidth.getValue();
		// A zero height or width yields a null Bitmap instead of an attempt to build an empty
		// image, which Bitmap.createBitmap would reject.
		if (height == 0 || width == 0) {
			qrImage = null;
		} else {
			// One int per pixel, so a 100 x 100 code needs 10000 ints; the array is handed to
			// native code as an IntBuffer and then read back as ARGB_8888 pixels.
			int[] dataRGBA = new int[width * height];
			NResult.check(NFaceVerificationClientTemplateToQrCodeImageCopyToData(ByteBuffer.wrap(fvTemplate), fvTemplate.length, rQrCodeImageHeight, rQrCodeImageWidth, IntBuffer.wrap(dataRGBA)));
			qrImage = Bitmap.createBitmap(dataRGBA, width, height, Bitmap.Config.ARGB_8888);
		}
		return qrImage;
	}
	
//Settings Properties	
	/**
	 * Gets native revision number
	 * @return int
	 */
	public static int getNativeRevision() {
		IntByReference rValue = new IntByReference();

		NResult.check(NFaceVerificationClientGetNativeRevision(rValue));

		return rValue.getValue();
	}

    /**
     * Gets native version string
     * @return native revision string
     */
    public static String getNativeRevisionString() {
        PointerByReference rValue = new PointerByReference();
        IntByReference rValueLength = new IntByReference();

        NResult.check(NFaceVerificationClientGetNativeRevisionString(rValue, rValueLength));

        // Only the pointer is used to build the string, so it must be terminated; the reported
        // length is ignored.
        return NResult.pointerByRefToString(rValue);
    }
		
	/**
     * Check whether the native methods will create and forward log messages.
     * @return True if the native methods will create and forward log messages;
     *         otherwise, false. Default is false.
     */
    public static boolean getEnableLogging() {
        return NFaceVerificationClientGetEnableLogging();
    }

    /**
     * Enables or disables automatic log generation and forwarding by the native methods.
     * @param value True to enable automatic logging; false
     *              to disable it. Default is false.
     */
    public static void setEnableLogging(boolean value) {
        NFaceVerificationClientSetEnableLogging(value);
    }
	
	/**
	 * Gets or sets the threshold value for face image quality check. Allowed values are from 1 to 100.<br>
	 * A quality threshold to be used for image acceptance. All images with lower quality will be rejected when attempting to create template from them.<br>
	 * Default value is 50.
	 */
	public byte getQualityThreshold() {
		ByteByReference rValue = new ByteByReference();

		NResult.check(NFaceVerificationClientGetQualityThreshold(rValue));

		return rValue.getValue();
	}

	/**
	 * Gets or sets the threshold value for face image quality check. Allowed values are from 1 to 100.<br>
	 * A quality threshold to be used for image acceptance. All images with lower quality will be rejected when attempting to create template from them.<br>
	 * Default value is 50.
	 */
	public void setQualityThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetQualityThreshold(value));
	}

	/**
	 * Gets or sets the matching threshold value for face verification. Allowed values are from 1 to 10000. If provided score value is above or equal to matching threshold, faces are considered of same person.<br>
	 * The maximum matching score returned is 10000 and means 100% matching confidence. The minimum matching score returned is 0 (0%) and means the faces belong to different persons.<br>
	 * Default value is 48.
	 */
	public int getMatchingThreshold() {
		IntByReference rValue = new IntByReference();

		NResult.check(NFaceVerificationClientGetMatchingThreshold(rValue));

		return rValue.getValue();
	}

	/**
	 * Gets or sets the matching threshold value for face verification. Allowed values are from 1 to 10000. If provided score value is above or equal to matching threshold, faces are considered of same person.<br>
	 * The maximum matching score returned is 10000 and means 100% matching confidence. The minimum matching score returned is 0 (0%) and means the faces belong to different persons.<br>
	 * Default value is 48.
	 */
	public void setMatchingThreshold(int value) {
		NResult.check(NFaceVerificationClientSetMatchingThreshold(value));
	}

	/**
	 * Gets or sets the confidence threshold value for face passive liveness check. Allowed values are from 1 to 100. 
	 * If the result value of passive liveness check is above or equal to threshold value, the face is considered to be a live one.<br>
	 * Default value is 42.
	 */
	public byte getLivenessThreshold() {
		ByteByReference rValue = new ByteByReference();

		NResult.check(NFaceVerificationClientGetLivenessThreshold(rValue));

		return rValue.getValue();
	}

	/**
	 * Gets or sets the confidence threshold value for face passive liveness check. Allowed values are from 1 to 100. 
	 * If the result value of passive liveness check is above or equal to threshold value, the face is considered to be a live one.<br>
	 * Default value is 42.<br>
	 */
	public void setLivenessThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetLivenessThreshold(value));
	}

	/**
	 * Gets or sets the threshold value for face detection.
	 * If provided face confidence is above or equal to this value, face is recognized.<br>
	 * Default value is 3 (low value). High values can be used to eliminate image regions that are unlikely faces. 
	 */
	public byte getDetectionConfidenceThreshold() {
		ByteByReference rValue = new ByteByReference();

		NResult.check(NFaceVerificationClientGetDetectionConfidenceThreshold(rValue));

		return rValue.getValue();
	}

	/**
	 * Gets or sets the threshold value for face detection.
	 * If provided face confidence is above or equal to this value, face is recognized.<br>
	 * Default value is 3 (low value). High values can be used to eliminate image regions that are unlikely faces. 
	 */
	public void setDetectionConfidenceThreshold(byte value) {
		NResult.check(NFaceVerificationClientSetDetectionConfidenceThreshold(value));
	}
	
	/**
	 * <p>
	 * Gets or sets the threshold value for passive liveness sensitivity.<br>
	 * Allowed values are within [0, 100] interval.
     * Should be used to obtain images that are very similar to the ones enrolled in the device.<br>
     * To decrease FRR use lower values and to decrease FAR use higher values. But note that this could affect processing speed.
     * Default value is 65.<br>
	 * </p>
	 * @return byte by value
	 */
	public byte getPassiveLivenessSensitivityThreshold() {
        ByteByReference rValue = new ByteByReference();

        NResult.check(NFaceVerificationClientGetPassiveLivenessSensitivityThreshold(rValue));

        return rValue.getValue();
	}
	
	/**
     * <p>
     * Gets or sets the threshold value for passive liveness sensitivity.<br>
     * Allowed values are within [0, 100] interval.
     * Should be used to obtain images that are very similar to the ones enrolled in the device.<br>
     * To decrease FRR use lower values and to decrease FAR use higher values. But note that this could affect processing speed.
     * Default value is 65.<br>
     * </p>
	 * @param value byte
	 */
	public void setPassiveLivenessSensitivityThreshold(byte value) {
        NResult.check(NFaceVerificationClientSetPassiveLivenessSensitivityThreshold(value));

	}


	/**
     * <p>
     * Gets or sets the image quality threshold value for liveness assessment.<br>
     * When liveness check fails because the quality of image is too low, a LIVENESS_REJECTED error will be returned for operation (VerifyResult.ErrorCode, CreateTemplateResult.ErrorCode).<br>
     * Allowed values are within [1, 100] interval. Higher values increase the threshold.<br>
     * Default value is 25.<br>
     * </p>
	 * @return byte by value
	 */
	public byte getPassiveLivenessQualityThreshold() {
        ByteByReference rValue = new ByteByReference();

        NResult.check(NFaceVerificationClientGetPassiveLivenessQualityThreshold(rValue));

        return rValue.getValue();
	}

	/**
     * <p>
     * Gets or sets the image quality threshold value for liveness assessment.<br>
     * When liveness check fails because the quality of image is too low, a LIVENESS_REJECTED error will be returned for operation (VerifyResult.ErrorCode, CreateTemplateResult.ErrorCode).<br>
     * Allowed values are within [1, 100] interval. Higher values increase the threshold.<br>
     * Default value is 25.<br>
     * </p>
	 * @param value byte
	 */
	public void setPassiveLivenessQualityThreshold(byte value) {
        NResult.check(NFaceVerificationClientSetPassiveLivenessQualityThreshold(value));
	}


    /**
     * <p>
     * Gets or sets the timeout in milliseconds used for capturing operations. 
     * Note that timeout is reset and camera is deactivated even if device was not found. <br>
     * </p>
     * @return int
     */
    public int getTimeout() {
        IntByReference rValue = new IntByReference();

        NResult.check(NFaceVerificationClientGetTimeout(rValue));

        return rValue.getValue();
    }

	/**
	 * <p>
	 * Gets or sets the timeout in milliseconds used for capturing operations. 
     * Note that timeout is reset and camera is deactivated even if device was not found. <br>
	 * </p>
	 * @param value int
	 */
	public void setTimeout(int value) {
	    NResult.check(NFaceVerificationClientSetTimeout(value));
	}

    /**
     * <p>
     * Gets or sets livenessmode (Default value is PASSIVE) 
     * </p>
     * @return {@link NLivenessMode} by value
     */
	public NLivenessMode getLivenessMode() {
        IntByReference rValue = new IntByReference();

        NResult.check(NFaceVerificationClientGetLivenessMode(rValue));

        return NLivenessMode.get(rValue.getValue());
	}

	/**
     * <p>
     * Gets or sets livenessmode (Default value is PASSIVE) 
     * </p>
	 * @param value {@link NLivenessMode}
	 */
	public void setLivenessMode(NLivenessMode value) {
	    // A null mode throws NullPointerException before the native call.
	    NResult.check(NFaceVerificationClientSetLivenessMode(value.getValue()));
	}

    /**
     * <p>
     * Gets or sets whether verification action will check provided image for face compliance to be used in travel documents. This follows ICAO 9303 guidelines. 
     * If compliance check fails, verification action result will set ErrorCode to ICAO_NON_COMPLIANT.<br>
     * Default value is true.
     * </p>
     * @return boolean by value
     */
	public boolean getCheckIcaoCompliance() {
        BooleanByReference rValue = new BooleanByReference();

        NResult.check(NFaceVerificationClientGetCheckIcaoCompliance(rValue));

        return rValue.getValue();
	}

	/**
     * <p>
     * Gets or sets whether verification action will check provided image for face compliance to be used in travel documents. This follows ICAO 9303 guidelines. 
     * If compliance check fails, verification action result will set ErrorCode to ICAO_NON_COMPLIANT.<br>
     * Default value is true.
     * </p>
	 * @param value boolean
	 */
	public void setCheckIcaoCompliance(boolean value) {
	    NResult.check(NFaceVerificationClientSetCheckIcaoCompliance(value));
	}

    /**
     * <p>
     * Gets or sets whether extractor will detect liveness data in received image. 
     * If liveness is below the liveness threshold, a LIVENESS_REJECTED error is generated.<br>
     * If set to false then no liveness is detected and all passed liveness data ignored. <br>
     * Default value is false
     * </p>
     * @return boolean by value
     */
	public boolean getDetectLivenessFromImage() {
        BooleanByReference rValue = new BooleanByReference();

        NResult.check(NFaceVerificationClientGetDetectLivenessFromImage(rValue));

        return rValue.getValue();
	}

    /**
     * <p>
     * Gets or sets whether extractor will detect liveness data in received image. 
     * If liveness is below the liveness threshold, a LIVENESS_REJECTED error is generated.<br>
     * If set to false then no liveness is detected and all passed liveness data ignored. <br>
     * Default value is false
     * </p>
	 * @param value boolean
	 */
	public void setDetectLivenessFromImage(boolean value) {
        NResult.check(NFaceVerificationClientSetDetectLivenessFromImage(value));
	}

	/**
	 * <p>
	 * Gets or sets whether capturing is started manually instead of automatically. 
	 * If set to true, the operation is started by calling {@link #startOperationManually()}. <br>
	 * If set to false the right capture frame is taken without any user actions. <br>
	 * Default value is false. 
	 * </p>
	 * @return boolean
	 */
	public boolean getUseManualExtraction() {
        BooleanByReference rValue = new BooleanByReference();

        NResult.check(NFaceVerificationClientGetUseManualCapturing(rValue));

        return rValue.getValue();
	}

    /**
     * <p>
     * Gets or sets whether capturing is started manually instead of automatically. 
     * If set to true, the operation is started by calling {@link #startOperationManually()}. <br>
     * If set to false the right capture frame is taken without any user actions. <br>
     * Default value is false. 
     * </p>
	 * @param value boolean
	 */
	public void setUseManualExtraction(boolean value) {
        NResult.check(NFaceVerificationClientSetUseManualCapturing(value));
	}

	/**
	 * <p>
	 * Gets or sets maximum time frame in milliseconds to perform Blink living action. 
	 * The user should not miss the time frame showing the face and to perform Blink action within the time countdown. <br>
	 * Default value is 4000ms. 
	 * </p>
	 * @return int
	 */
	public int getLivenessBlinkTimeout() {
        IntByReference rValue = new IntByReference();

        NResult.check(NFaceVerificationClientGetLivenessBlinkTimeout(rValue));

        return rValue.getValue();
	}

	/**
	 * <p>
	 * Gets or sets maximum time frame in milliseconds to perform Blink living action. 
	 * The user should not miss the time frame showing the face and to perform Blink action within the time countdown. <br>
	 * Default value is 4000ms. 
	 * </p>
	 * @param value int
	 */
	public void setLivenessBlinkTimeout(int value) {
        NResult.check(NFaceVerificationClientSetLivenessBlinkTimeout(value));
	}

    /**
     * <p>
     * Gets or sets sequence of head movements for liveness check. <br>
     * The user should follow the order of face movements as set in this parameter. 
     * The order of actions should be written on one line, without any empty spaces, with each subsequent head action separated by comma. <br>
     * Example: turnLeft,keepStill,turnRight,keepStill
     * </p>
     * @return String
     */
	public String getLivenessCustomActionSequence() {
        PointerByReference rValue = new PointerByReference();
        IntByReference rValueLength = new IntByReference();

        NResult.check(NFaceVerificationClientGetLivenessCustomActionSequence(rValue, rValueLength));

        return NResult.pointerByRefToString(rValue);
	}

	/**
	 * <p>
	 * Gets or sets sequence of head movements for liveness check. <br>
	 * The user should follow the order of face movements as set in this parameter. 
	 * The order of actions should be written on one line, without any empty spaces, with each subsequent head action separated by comma. <br>
	 * Example: turnLeft,keepStill,turnRight,keepStill
	 * </p>
	 * @param value String
	 */
	public void setLivenessCustomActionSequence(String value) {
		Pointer pValue = NTypes.stringToPointer(value);
        // value.length() counts UTF-16 chars, not encoded bytes; a null value throws
        // NullPointerException at this point, after the string has been converted.
        NResult.check(NFaceVerificationClientSetLivenessCustomActionSequence(pValue, value.length()));
	}


	/**
	 * Gets or sets percentage of face template background that is removed on each side (top, bottom, left, right) during template conversion.<br>
	 * Default value is 0% (no clipping). Allowed values are 0-10 (percent).
	 */
	public int getTokenFaceBackgroundPercentage() {
		IntByReference rValue = new IntByReference();
		NResult.check(NFaceVerificationClientGetTokenFaceBackgroundPercentage(rValue));
		return rValue.getValue();
	}

	/**
	 * Gets or sets percentage of face template background that is removed on each side (top, bottom, left, right) during template conversion.<br>
	 * Default value is 0% (no clipping). Allowed values are 0-10 (percent).
	 */
	public void setTokenFaceBackgroundPercentage(int value) {
		NResult.check(NFaceVerificationClientSetTokenFaceBackgroundPercentage(value));
	}

	/**
	 * Gets or sets whether algorithm should remove background detected around ICAO compliant images.
	 * If this option is set to true, images will be filled to rectangle shape with ICAOBackgroundColor or white color. 
	 */
	public boolean getIcaoRemoveBackground() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NFaceVerificationClientGetIcaoRemoveBackground(rValue));
		return rValue.getValue();
	}

	/**
	 * Gets or sets whether algorithm should remove background detected around ICAO compliant images.
	 * If this option is set to true, images will be filled to rectangle shape with ICAOBackgroundColor or white color. 
	 */
	public void setIcaoRemoveBackground(boolean value) {
		NResult.check(NFaceVerificationClientSetIcaoRemoveBackground(value));
	}

	/**
	 * Gets or sets grayscale background color that will be used for background filling.<br>
	 * Default value is 255 (white). Allowed values are 1-255. This option works along with ICAORemoveBackground option.
	 */
	public byte getIcaoBackgroundColor() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(NFaceVerificationClientGetIcaoBackgroundColor(rValue));
		return rValue.getValue();
	}

	/**
	 * Gets or sets grayscale background color that will be used for background filling.<br>
	 * Default value is 255 (white). Allowed values are 1-255. This option works along with ICAORemoveBackground option.
	 */
	public void setIcaoBackgroundColor(byte value) {
		NResult.check(NFaceVerificationClientSetIcaoBackgroundColor(value));
	}

	/**
	 * Gets or sets maximum allowed deviation from ICAO specification, before generating extended ICAO warning.<br>
	 * Allowed values are from 0 (very small deviation allowed) to 255 (very large deviation allowed).<br>
	 * Default value is 40.
	 */
	public byte getIcaoWarningExtendedThreshold(NIcaoWarningsExtended warningsExtended) {
		ByteByReference rThreshold = new ByteByReference();
        NResult.check(NFaceVerificationClientGetIcaoWarningExtendedThreshold(warningsExtended.getValue(), rThreshold));
        return rThreshold.getValue();
	}

	/**
	 * Gets or sets maximum allowed deviation from ICAO specification, before generating extended ICAO warning.<br>
	 * Allowed values are from 0 (very small deviation allowed) to 255 (very large deviation allowed).<br>
	 * Default value is 40.
	 */
	public void setIcaoWarningExtendedThreshold(NIcaoWarningsExtended warningsExtended, byte threshold) {
        NResult.check(NFaceVerificationClientSetIcaoWarningExtendedThreshold(warningsExtended.getValue(), threshold));
	}

	/**
	 * Gets or sets flags selecting which warnings should be treated as ICAO warnings (see ErrorMessage).
	 * Flags not set here won't be checked, and will be treated as warnings not related to ICAO compliance.
	 * Setting position warnings has no effect if checkIcaoCompliance property is set to false.
	 */
	public EnumSet<NIcaoPositionWarnings> getIcaoWarningFilter() {
		IntByReference rFilter = new IntByReference();
        NResult.check(NFaceVerificationClientGetIcaoWarningFilter(rFilter));
        // The bit mask is turned back into the matching enum constants.
        return NTypes.getEnumSet(rFilter.getValue(), NTypes.getEnumMap(NIcaoPositionWarnings.class), NIcaoPositionWarnings.class);
	}

	/**
	 * Gets or sets flags selecting which warnings should be treated as ICAO warnings (see ErrorMessage).
	 * Flags not set here won't be checked, and will be treated as warnings not related to ICAO compliance.
	 * Setting position warnings has no effect if checkIcaoCompliance property is set to false.
	 */
	public void setIcaoWarningFilter(EnumSet<NIcaoPositionWarnings> filter) {
		int filterValue = 0;
		// Flags are ORed into one bit mask, so an empty set gives 0; a flag listed twice has no
		// further effect.
		for (NIcaoPositionWarnings flag : filter) {
			filterValue = filterValue | flag.getValue();
		}
        NResult.check(NFaceVerificationClientSetIcaoWarningFilter(filterValue));
	}

    /**
     * <p>
     * Gets or sets value indicating whether processing of images with more than one detectable face is allowed.
     * Enabling this feature causes all extraction task images which contain more than one detectable face to be rejected.
     * If DisallowMultipleFaces is set to true, error message of rejected extraction task contains following error message
     * describing the reason for rejection: "Multiple faces detected in one image". <br>
     * Default value is false.
     * </p>
     * @return boolean by value
     */
	public boolean getDisallowMultipleFaces() {
        BooleanByReference rValue = new BooleanByReference();

        NResult.check(NFaceVerificationClientGetDisallowMultipleFaces(rValue));

        return rValue.getValue();
	}

	/**
     * <p>
     * Gets or sets value indicating whether processing of images with more than one detectable face is allowed.
     * Enabling this feature causes all extraction task images which contain more than one detectable face to be rejected.
     * If DisallowMultipleFaces is set to true, error message of rejected extraction task contains following error message
     * describing the reason for rejection: "Multiple faces detected in one image". <br>
     * Default value is false.
     * </p>
	 * @param value boolean
	 */
	public void setDisallowMultipleFaces(boolean value) {
        NResult.check(NFaceVerificationClientSetDisallowMultipleFaces(value));
	}

    /**
     * <p>
     * Gets or sets value indicating whether register to MMAbis database after verify by video.
     * <br>Default value is false.
     * </p>
     * @return boolean by value
     */
	public boolean getEnrollToMMAbis() {
        BooleanByReference rValue = new BooleanByReference();

        NResult.check(NFaceVerificationClientGetEnrollToMMAbis(rValue));

        return rValue.getValue();
	}

    /**
     * <p>
     * Gets or sets value indicating whether register to MMAbis database after verify by video.
     * <br>Default value is false.
     * </p>
     * @param  value boolean
     */
	public void setEnrollToMMAbis(boolean value) {
        NResult.check(NFaceVerificationClientSetEnrollToMMAbis(value));
	}

    /**
     * <p>
     * Gets or sets current subject id for working threads
     * </p>
     * @return String
     */
	public String getCurrentMMAbisSubjectId() {
        PointerByReference rValue = new PointerByReference();
        IntByReference rValueLength = new IntByReference();

        NResult.check(NFaceVerificationClientGetCurrentMMAbisSubjectId(rValue, rValueLength));

        return NResult.pointerByRefToString(rValue);
	}

    /**
     * <p>
     * Gets or sets current subject id for working threads
     * </p>
     * @param  value String
     */
	public void setCurrentMMAbisSubjectId(String value) {
	    Pointer pValue = NTypes.stringToPointer(value);
	    NResult.check(NFaceVerificationClientSetCurrentMMAbisSubjectId(pValue, value.length()));
	}
	
    /**
     * <p>
     * Gets advanced parameter's value
     * </p>
     * @return String
     */
	public String getAdvancedParameter(String name) {
        Pointer pName = NTypes.stringToPointer(name);
        PointerByReference rValue = new PointerByReference();
        IntByReference rValueLength = new IntByReference();

        // The name length is a char count, in the same way as the other string setters.
        NResult.check(NFaceVerificationClientGetAdvancedParameter(pName, name.length(),rValue, rValueLength));

        return NResult.pointerByRefToString(rValue);
	}

    /**
     * <p>
     * Sets advanced parameter
     * </p>
     * @param  value String
     */
	public void setAdvancedParameter(String name, String value) {
	    Pointer pName = NTypes.stringToPointer(name);
        Pointer pValue = NTypes.stringToPointer(value);
	    NResult.check(NFaceVerificationClientSetAdvancedParameter(pName, name.length(), pValue, value.length()));
	}



    /**
     * <p>
     * Gets current camera.
     * </p>
     * @return String
     */
	public String getCurrentCamera() {
	    PointerByReference rValue = new PointerByReference();
	    IntByReference rValueLength = new IntByReference();
	    
	    NResult.check(NFaceVerificationClientGetCurrentCamera(rValue, rValueLength));
	    
	    return NResult.pointerByRefToString(rValue);
	}

    /**
     * <p>
     *  Sets current camera.
     * </p>
     * @param cameraName String
     */
	public void setCurrentCamera(String cameraName) {
        Pointer pValue = null;
        // Length counts the terminating character so the wide-string buffer has room for it; the
        // native call is given length - 1, the character count without the terminator.
        int length = cameraName.length() + 1;
        if (WCHAR_API) {
            // On Windows the name is written as a wide string, Native.WCHAR_SIZE bytes per
            // character; for "cam" that is 4 characters times WCHAR_SIZE bytes.
            pValue = new Memory(length * Native.WCHAR_SIZE);
            pValue.setWideString(0, cameraName);
        } else {
            // Elsewhere the name is encoded to bytes by JNA, and that byte array already ends with
            // a terminating zero, so its whole length is copied.
            byte[] encoded = Native.toByteArray(cameraName);
            pValue = new Memory(encoded.length);
            pValue.write(0, encoded, 0, encoded.length);
        }
        // The character count is passed, not the byte count, so a multibyte encoding still reports
        // the number of characters in cameraName.
        NResult.check(NFaceVerificationClientSetCurrentCamera(pValue, length - 1));
	}

    /**
     * <p>
     * Gets all available cameras.
     * </p>
     * @return array of strings
     */
	public String[] getAvailableCameraNames() {
        IntByReference rCount = new IntByReference();
        NResult.check(NFaceVerificationClientGetAvailableCameraCount(rCount));
        
        // The count is read once for the array size; the loop bound calls getValue again on the
        // same reference, which still holds that value.
        String[] result = new String[rCount.getValue()]; 
        for (int i = 0; i < rCount.getValue(); i++) {
            PointerByReference rValue = new PointerByReference();
            IntByReference rValueLength = new IntByReference();
            // Each camera name is fetched by index from 0 to count - 1.
            NResult.check(NFaceVerificationClientGetAvailableCamera(i, rValue, rValueLength));
            result[i] = NResult.pointerByRefToString(rValue);
        }
        
        return result;
	}

	/**
	 * <p>
	 * Gets current video frame format.
	 * </p>
	 * @return NVideoFormat
	 */
	public NVideoFormat getCurrentVideoFormat() {
	    // Video formats are resolved for the camera that is currently selected, through the Java
	    // camera controller rather than through a native call.
	    return cameraController.getCurrentVideoFormat(getCurrentCamera());
	}

	/**
	 * <p>
	 * Sets video frame format.
	 * </p>
	 * @param format NVideoFormat
	 */
	public void setCurrentVideoFormat(NVideoFormat format) {
	    cameraController.setCurrentVideoFormat(getCurrentCamera(), format);
	}

	/**
	 * <p>
	 * Gets all available video frame formats.
	 * </p>
	 * @return Array of NVideoFormat
	 */
	public NVideoFormat[] getAvailableVideoFormats() {
	    return cameraController.getVideoFormats(getCurrentCamera());
	}
    
    /**
     * Sets the event that is invoked when capturing process receives an image.
     *
     * @param listener Event listener.
     */
    public final void setCapturePreviewListener(NCapturePreviewListener listener) {
        // Passing null stops preview events; the native callback stays registered and returns 0
        // for each frame.
        this.listener = listener;
    }
    /**
     * This signature must match the native callback: an event handle plus the user parameter,
     * which is null here, returning a result code.
     */
    private interface NFaceVerificationClientCapturePreviewCallback extends Callback {
        int invoke(HNObject hEventInfo, Pointer pUserParam);
    }
}
