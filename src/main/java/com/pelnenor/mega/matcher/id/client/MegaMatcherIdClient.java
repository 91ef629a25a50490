/*
 * Binds the static native functions of the MegaMatcherIdClient library through JNA direct mapping
 * and exposes them as Java methods on one Closeable object. When the class loads, it picks string
 * and calling-convention options by platform and registers the native declarations; a failure
 * there leaves the class unusable. setContext must run first so the Android context is stored and
 * permissions are checked. The constructor then initializes the library, installs the preview
 * callback and the camera and microphone controller procedures, and refreshes the device list.
 * Most operations and settings pass a native status code to NResult.check and turn by-reference
 * outputs into Java values, and close uninitializes the library.
 */
package com.pelnenor.mega.matcher.id.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelnenor.mega.matcher.id.client.internal.BooleanByReference;
import com.pelnenor.mega.matcher.id.client.internal.HNObject;
import com.pelnenor.mega.matcher.id.client.internal.HNObjectByReference;
import com.pelnenor.mega.matcher.id.client.internal.NResult;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.pelnenor.mega.matcher.id.client.internal.NativeLibraryEx;
import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.Library;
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
 * The class to wrap native functions of MegaMatcherIdClient library.
 *
 * To prepare MegaMatcherIdClient context all necessary native libraries should be loaded by calling {@link #setContext(Context)} at first.
*/
public final class MegaMatcherIdClient implements Closeable {
	/**
	 * Permissions that setContext checks one by one; a denied one is only logged and never thrown
	 * to the caller.
	 */
	private static final String[] REQUIRED_PERMISSIONS = {
			"android.permission.CAMERA",
			"android.permission.INTERNET"
	};

	/**
	 * Handle to the loaded library, obtained once in the static initializer with API_OPTIONS and
	 * then used to register the native methods below.
	 */
	public static final NativeLibrary NATIVE_LIBRARY;
	/**
	 * Library name
	 */
	public static final String DLL_NAME = "MegaMatcherIdClient";

	/**
	 * Options map chosen in the static initializer; it is assigned once there but is neither final
	 * nor private.
	 */
	static Map<String, Object> API_OPTIONS;

	static {
		// Windows gets wide-character string and function-name mapping, plus the alternate calling
		// convention on 32-bit only; other platforms, Android included, use the ASCII options.
		// WCHAR_API is set first because it is read here, and later by setCurrentCamera and
		// setCurrentMicrophone to pick the string encoding.
		try {
			WCHAR_API = Platform.isWindows();
			// The field is declared at the end of the class, so reading it here by its simple name
			// would be an illegal forward reference; the qualified name lets the read compile.
			if (MegaMatcherIdClient.WCHAR_API) {
				API_OPTIONS = new HashMap<String, Object>() {
					{
						put(Library.OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE);
						put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE);
					}
				};
				if (!Platform.is64Bit()) {
					API_OPTIONS.put(Library.OPTION_CALLING_CONVENTION, Function.ALT_CONVENTION);
				}
			} else {
				API_OPTIONS = W32APIOptions.ASCII_OPTIONS;
			}

			NATIVE_LIBRARY = NativeLibraryEx.getInstance(DLL_NAME, API_OPTIONS);

			// Direct mapping binds each static native method of this class to the export of the
			// same name in NATIVE_LIBRARY, so the declarations below work only after this line has
			// run.
			Native.register(MegaMatcherIdClient.class, NATIVE_LIBRARY);
		} catch (Throwable t) {
			// Any failure while loading or registering becomes ExceptionInInitializerError, and
			// later uses of the class then fail with NoClassDefFoundError.
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Written by setCapturePreviewListener and read by the preview callback; null means preview
	 * events are dropped.
	 */
	private NCapturePreviewListener listener = null;

	/**
	 * Created in the constructor; its procedure pointers are handed to the native library, and the
	 * video format methods delegate to it with the current camera name.
	 */
	private NCameraContoller cameraController;
	/**
	 * Created after the camera controller; its procedure pointers feed the microphone hooks, and
	 * the audio format methods delegate to it with the current microphone name.
	 */
	private NMicrophoneContoller microphoneController;

	/**
	 * JNA callback shape for preview events: it receives the native event handle and the param
	 * pointer registered with it (null here), and returns a status code.
	 */
	private interface MegaMatcherIdClientCapturePreviewCallback extends Callback {
		int invoke(HNObject hEventInfo, Pointer pParam);
	}

	/**
	 * Kept in an instance field so the JNA callback object stays strongly reachable while this
	 * client lives; JNA frees the native entry point of a callback once its Java object is
	 * collected.
	 */
	private final MegaMatcherIdClientCapturePreviewCallback capturePreviewCallback = new MegaMatcherIdClientCapturePreviewCallback() {

		// Runs on whatever thread the native library raises the preview event on. It reads the
		// listener field once, without synchronization, so a listener set on another thread may
		// not be seen at once.
		public int invoke(HNObject hEventInfo, Pointer pParam) {
			// Exceptions must not cross back into native code, so any Throwable is stored through
			// NResult.setLastError and the code it returns goes back instead.
			try {
				NCapturePreviewListener listener = MegaMatcherIdClient.this.listener;
				if (listener != null) {
					NCapturePreview eventInfo = new NCapturePreview(hEventInfo);
					listener.capturePreview(new NCapturePreviewEvent(eventInfo));
				}
				// Zero is returned both when the event was delivered and when no listener was set.
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}

	};

	/**
	 * Each native function returns an int status that the wrappers hand to NResult.check; values
	 * come back through by-reference arguments, so every getter below allocates a fresh reference
	 * object per call.
	 */
	private static native int MegaMatcherIdClientInitialize(int application);
	private static native int MegaMatcherIdClientUninitialize();

	private static native void MegaMatcherIdClientSetEnableLogging(boolean value);
	private static native boolean MegaMatcherIdClientGetEnableLogging();

	private static native int MegaMatcherIdClientGetNativeRevision(IntByReference value);
	/**
	 * String outputs arrive as a pointer plus a length; the wrappers read the string from the
	 * pointer alone and ignore the length.
	 */
	private static native int MegaMatcherIdClientGetNativeRevisionString(PointerByReference value, IntByReference valueLength);

	private static native int MegaMatcherIdClientGetActiveModality(IntByReference value);
	private static native int MegaMatcherIdClientSetActiveModality(int value);

	private static native int MegaMatcherIdClientGetCheckIcaoCompliance(BooleanByReference value);
	private static native int MegaMatcherIdClientSetCheckIcaoCompliance(boolean value);

	private static native int MegaMatcherIdClientGetDetectLivenessFromImage(BooleanByReference value);
	private static native int MegaMatcherIdClientSetDetectLivenessFromImage(boolean value);

	private static native int MegaMatcherIdClientGetUseManualCapturing(BooleanByReference value);
	private static native int MegaMatcherIdClientSetUseManualCapturing(boolean value);

	private static native int MegaMatcherIdClientGetTimeout(IntByReference value);
	private static native int MegaMatcherIdClientSetTimeout(int value);

	private static native int MegaMatcherIdClientGetQualityThreshold(ByteByReference value);
	private static native int MegaMatcherIdClientSetQualityThreshold(byte value);

	private static native int MegaMatcherIdClientGetMatchingThreshold(IntByReference value);
	private static native int MegaMatcherIdClientSetMatchingThreshold(int value);

	private static native int MegaMatcherIdClientGetLivenessThreshold(ByteByReference threshold);
	private static native int MegaMatcherIdClientSetLivenessThreshold(byte threshold);

	private static native int MegaMatcherIdClientGetDetectionConfidenceThreshold(ByteByReference threshold);
	private static native int MegaMatcherIdClientSetDetectionConfidenceThreshold(byte threshold);

	private static native int MegaMatcherIdClientGetPassiveLivenessSensitivityThreshold(ByteByReference threshold);
	private static native int MegaMatcherIdClientSetPassiveLivenessSensitivityThreshold(byte threshold);

	private static native int MegaMatcherIdClientGetPassiveLivenessQualityThreshold(ByteByReference threshold);
	private static native int MegaMatcherIdClientSetPassiveLivenessQualityThreshold(byte threshold);

	private static native int MegaMatcherIdClientGetLivenessMode(IntByReference value);
	private static native int MegaMatcherIdClientSetLivenessMode(int value);

	private static native int MegaMatcherIdClientGetLivenessBlinkTimeout(IntByReference value);
	private static native int MegaMatcherIdClientSetLivenessBlinkTimeout(int value);

	private static native int MegaMatcherIdClientGetLivenessCustomActionSequence(PointerByReference sequence, IntByReference sequenceLength);
	/**
	 * Setters with string inputs take a pointer built by NTypes.stringToPointer and the Java
	 * character count of the string.
	 */
	private static native int MegaMatcherIdClientSetLivenessCustomActionSequence(Pointer sequence, int sequenceLength);

	private static native int MegaMatcherIdClientGetTokenFaceBackgroundPercentage(IntByReference value);
	private static native int MegaMatcherIdClientSetTokenFaceBackgroundPercentage(int value);

	private static native int MegaMatcherIdClientGetIcaoRemoveBackground(BooleanByReference value);
	private static native int MegaMatcherIdClientSetIcaoRemoveBackground(boolean value);
	private static native int MegaMatcherIdClientGetIcaoBackgroundColor(ByteByReference value);
	private static native int MegaMatcherIdClientSetIcaoBackgroundColor(byte value);
	private static native int MegaMatcherIdClientGetIcaoWarningThreshold(int warning, ByteByReference threshold);
	private static native int MegaMatcherIdClientSetIcaoWarningThreshold(int warning, byte threshold);
	private static native int MegaMatcherIdClientGetIcaoWarningFilter(IntByReference value);
	private static native int MegaMatcherIdClientSetIcaoWarningFilter(int value);

	private static native int MegaMatcherIdClientGetDisallowMultipleFaces(BooleanByReference value);
	private static native int MegaMatcherIdClientSetDisallowMultipleFaces(boolean value);

	private static native int MegaMatcherIdClientGetEnrollToMMAbis(BooleanByReference enrollToMMAbis);
	private static native int MegaMatcherIdClientSetEnrollToMMAbis(boolean enrollToMMAbis);

	private static native int MegaMatcherIdClientGetCurrentMMAbisSubjectId(PointerByReference subjectId, IntByReference subjectIdLength);
	private static native int MegaMatcherIdClientSetCurrentMMAbisSubjectId(Pointer subjectId, int subjectIdLength);

	private static native int MegaMatcherIdClientGetFingerImageSource(IntByReference value);
	private static native int MegaMatcherIdClientSetFingerImageSource(int value);

	private static native int MegaMatcherIdClientGetRequiredFingersCount(IntByReference value);
	private static native int MegaMatcherIdClientSetRequiredFingersCount(int value);

	private static native int MegaMatcherIdClientGetFingersMinimalQualityThreshold(ByteByReference threshold);
	private static native int MegaMatcherIdClientSetFingersMinimalQualityThreshold(byte threshold);

	private static native int MegaMatcherIdClientGetFingersAverageQualityThreshold(ByteByReference threshold);
	private static native int MegaMatcherIdClientSetFingersAverageQualityThreshold(byte threshold);

	private static native int MegaMatcherIdClientGetAdvancedParameter(Pointer name, int nameLength, PointerByReference value, IntByReference valueLength);
	private static native int MegaMatcherIdClientSetAdvancedParameter(Pointer name, int nameLength, Pointer value, int valueLength);

	/**
	 * Each Start call returns its output as a pointer and a length, which the wrappers copy into a
	 * byte array.
	 */
	private static native int MegaMatcherIdClientStartImportImage(Buffer imageBuffer, int imageSize, PointerByReference sessionId, IntByReference sessionIdLength);
	private static native int MegaMatcherIdClientStartImportNTemplate(Buffer nTemplateBuffer, int nTemplateSize, PointerByReference sessionId, IntByReference sessionIdLength);
	private static native int MegaMatcherIdClientStartImportOldMMIDTemplate(Buffer mmidTemplateBuffer, int mmidTemplateSize, PointerByReference sessionId, IntByReference sessionIdLength);
	private static native int MegaMatcherIdClientStartCreateTemplateForLegacyMoc(PointerByReference sessionId, IntByReference sessionIdLength);
	private static native int MegaMatcherIdClientStartCreateTemplate(PointerByReference sessionId, IntByReference sessionIdLength);
	private static native int MegaMatcherIdClientStartReextractTemplate(Buffer mmidTemplateBuffer, int mmidTemplateSize, PointerByReference sessionId, IntByReference sessionIdLength);
	private static native int MegaMatcherIdClientStartReextractTemplateFromImage(Buffer imageBuffer, int imageSize, Buffer mmidTemplateBuffer, int mmidTemplateSize, PointerByReference sessionId, IntByReference sessionIdLength);
	/**
	 * Finish and verify calls fill a handle that the wrappers wrap in NOperationResult.
	 */
	private static native int MegaMatcherIdClientFinishOperation(Buffer serverKey, int serverKeySize, HNObjectByReference operationResult);

	private static native int MegaMatcherIdClientMMIDTemplateToMOCTemplate(Buffer mmidTemplateBuffer, int mmidTemplateSize, PointerByReference mocTemplate, IntByReference mocTemplateLength);

	private static native int MegaMatcherIdClientVerify(Buffer mmidTemplate, int mmidTemplateSize, HNObjectByReference operationResult);
	private static native int MegaMatcherIdClientVerifyAgainstNTemplate(Buffer mmidTemplateBuffer, int mmidTemplateSize, Buffer nTemplateBuffer, int nTemplateSize, HNObjectByReference operationResult);

	private static native int MegaMatcherIdClientStartChecks(PointerByReference sessionId, IntByReference sessionIdLength);
	private static native int MegaMatcherIdClientStartChecksFromImage(Buffer facePhoto, int facePhotoSize, PointerByReference sessionId, IntByReference sessionIdLength);

	private static native int MegaMatcherIdClientStartRemoteVerification(PointerByReference sessionId, IntByReference sessionIdLength);
	private static native int MegaMatcherIdClientFinishRemoteVerification(Buffer serverKey, int serverKeyLength, HNObjectByReference operationResult);

	private static native int MegaMatcherIdClientGetCurrentCamera(PointerByReference cameraName, IntByReference cameraNameLength);
	private static native int MegaMatcherIdClientSetCurrentCamera(Pointer cameraName, int cameraNameLength);

	private static native int MegaMatcherIdClientGetAvailableCameraCount(IntByReference count);
	private static native int MegaMatcherIdClientGetAvailableCamera(int index, PointerByReference cameraName, IntByReference cameraNameLength);
	private static native int MegaMatcherIdClientSetCurrentVideoFormatByValues(int width, int height, int orientation, int rotation, int frameSpecifierIndex);
	private static native int MegaMatcherIdClientGetCurrentVideoFormat(HNObjectByReference value);

	private static native int MegaMatcherIdClientGetAvailableVideoFormats(PointerByReference videoFormats, IntByReference videoFormatsSize);

	private static native int MegaMatcherIdClientGetCurrentMicrophone(PointerByReference microphoneName, IntByReference microphoneNameLength);
	private static native int MegaMatcherIdClientSetCurrentMicrophone(Pointer microphoneName, int microphoneNameLength);

	private static native int MegaMatcherIdClientGetAvailableMicrophoneCount(IntByReference count);
	private static native int MegaMatcherIdClientGetAvailableMicrophone(int index, PointerByReference microphoneName, IntByReference microphoneNameLength);
	private static native int MegaMatcherIdClientSetCurrentAudioFormatByValues(int channelCount, int sampleRate, int channelConfig, int bitsPerSample);
	private static native int MegaMatcherIdClientGetCurrentAudioFormat(HNObjectByReference value);

	private static native int MegaMatcherIdClientGetAvailableAudioFormats(PointerByReference audioFormats, IntByReference audioFormatsSize);

	private static native int MegaMatcherIdClientCancel();
	private static native int MegaMatcherIdClientStartOperationManually();
	/**
	 * Called twice by templateToQrCodeImage: first with null data to learn the size, then with a
	 * buffer of that size.
	 */
	private static native int MegaMatcherIdClientTemplateToQrCodeImageCopyToData(Buffer template, int templateSize, IntByReference height, IntByReference rowLenght, Buffer data);

	/**
	 * Registered once in the constructor with a null param.
	 */
	private static native int MegaMatcherIdClientSetCapturePreviewCallback(Callback capturePreviewCallback, Pointer param);

	/**
	 * These install the function pointers that the native library calls to drive the camera; the
	 * values come from NCameraContoller fields.
	 */
	private static native int MegaMatcherIdClientSetStopCapturingProc(Pointer value);
	private static native int MegaMatcherIdClientSetStartCapturingProc(Pointer value);
	private static native int MegaMatcherIdClientSetCaptureStillProc(Pointer value);
	private static native int MegaMatcherIdClientSetGetFrameProc(Pointer value);
	private static native int MegaMatcherIdClientSetGetCameraNamesProc(Pointer value);

	/**
	 * Same pattern for the microphone, fed from NMicrophoneContoller fields.
	 */
	private static native int MegaMatcherIdClientSetStopCapturingMicrophoneProc(Pointer value);
	private static native int MegaMatcherIdClientSetStartCapturingMicrophoneProc(Pointer value);
	private static native int MegaMatcherIdClientSetGetAudioBufferProc(Pointer value);
	private static native int MegaMatcherIdClientSetGetMicrophoneNamesProc(Pointer value);

	/**
	 * Called last in the constructor, once every camera and microphone procedure is installed.
	 */
	private static native int MegaMatcherIdClientUpdateAndroidDeviceList();

	/**
	 * Constructor.
	 * @param application Application.
	 */
	public MegaMatcherIdClient(int application) {
		// Initialization runs before the try block, so a failure here propagates without calling
		// dispose.
		NResult.check(MegaMatcherIdClientInitialize(application));

		// From here on, any failure in callback registration, controller creation or proc
		// registration uninitializes the native library through dispose. The original exception
		// still propagates from the constructor.
		boolean success = false;
		try {
			NResult.check(MegaMatcherIdClientSetCapturePreviewCallback(capturePreviewCallback, null));

			// Each controller must exist before its procedure pointers are read. Camera procedures
			// go in before the microphone ones, and the device list refresh comes last, so it runs
			// with every hook already in place.
			cameraController = new NCameraContoller();

			NResult.check(MegaMatcherIdClientSetStopCapturingProc(cameraController.pStopCapturingProc));
			NResult.check(MegaMatcherIdClientSetStartCapturingProc(cameraController.pStartCapturingProc));
			NResult.check(MegaMatcherIdClientSetCaptureStillProc(cameraController.pCaptureStillProc));
			NResult.check(MegaMatcherIdClientSetGetFrameProc(cameraController.pGetFrameProc));
			NResult.check(MegaMatcherIdClientSetGetCameraNamesProc(cameraController.pGetCameraNamesProc));

			microphoneController = new NMicrophoneContoller();

			NResult.check(MegaMatcherIdClientSetStopCapturingMicrophoneProc(microphoneController.pStopCapturingMicrophoneProc));
			NResult.check(MegaMatcherIdClientSetStartCapturingMicrophoneProc(microphoneController.pStartCapturingMicrophoneProc));
			NResult.check(MegaMatcherIdClientSetGetAudioBufferProc(microphoneController.pGetAudioBufferProc));
			NResult.check(MegaMatcherIdClientSetGetMicrophoneNamesProc(microphoneController.pGetMicrophoneNamesProc));

			NResult.check(MegaMatcherIdClientUpdateAndroidDeviceList());

			// Set only after every step has succeeded; the finally block reads it to decide
			// whether to uninitialize.
			success = true;
		} finally {
			if(!success) {
				dispose();
			}
		}
	}

	/**
	 * Throws NullPointerException for a null name and SecurityException when the stored context
	 * reports the permission as denied; any other result passes. Relies on setContext having
	 * stored a context first.
	 */
	protected static void checkPermission(String value) {
		if (value == null)
			throw new NullPointerException("value");

		if(getContext().checkCallingOrSelfPermission(value) == android.content.pm.PackageManager.PERMISSION_DENIED) {
			throw new SecurityException(String.format("%s permission is denied", value));
		}
	}

	/**
	 * Delegates to dispose; each call runs one native uninitialize.
	 */
	public void close() throws IOException {
		dispose();
	}

	private void dispose() {
		// The uninitialize status goes through NResult.check like every other call, so a failing
		// status surfaces from close or from the constructor's cleanup.
		NResult.check(MegaMatcherIdClientUninitialize());
	}

	/**
	 * @return Returns static variable {@link Context context} which is used for MegaMatcherIdClient.
	 */
	public static Context getContext() {
		// Returns whatever setContext last stored through MegaMatcherIdClientJNI.
		return MegaMatcherIdClientJNI.getContext();
	}

	/**
	 * Sets Activity context to MegaMatcherIdClient static variables.
	 * @param context Activity context.
	 */
	public static void setContext(Context context) {
		// Stores the context and its asset manager first, because checkPermission below reads the
		// context back through getContext. A null context fails right here with
		// NullPointerException from getAssets.
		MegaMatcherIdClientJNI.setContext(context, context.getAssets());

		for (String permission : REQUIRED_PERMISSIONS) {
			try {
				// Catching Exception covers the SecurityException for a denied permission; the
				// loop carries on, so every missing permission gets its own log line.
				checkPermission(permission);
			} catch (Exception e) {
				Log.e(MegaMatcherIdClient.class.getSimpleName(), "Error: permission \"" + permission + "\" was not granted. Please make sure this permission is defined in AndroidManifest.xml file.");
			}
		}
	}

	/**
	 * Start methods share one shape: allocate out-references, call the native function, check the
	 * status, then copy rInt bytes from the returned pointer with NResult.pointerByRefToByteArray.
	 * For example, a 16-byte output arrives as a pointer and length 16 and comes back as a
	 * 16-element array.
	 */
	public byte[] startCreateTemplate()
	{
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientStartCreateTemplate(rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * A null array throws NullPointerException from ByteBuffer.wrap before the native call;
	 * otherwise the whole array length is passed as the template size.
	 */
	public byte[] startReextractTemplate(byte[] mmidTemplateBuffer)
	{
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientStartReextractTemplate(ByteBuffer.wrap(mmidTemplateBuffer), mmidTemplateBuffer.length, rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * Both inputs go with their full array lengths, the image first and the template second, in
	 * the order of the native arguments.
	 */
	public byte[] startReextractTemplateFromImage(byte[] imageBuffer, byte[] mmidTemplateBuffer)
	{
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientStartReextractTemplateFromImage(ByteBuffer.wrap(imageBuffer), imageBuffer.length, ByteBuffer.wrap(mmidTemplateBuffer), mmidTemplateBuffer.length, rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * Same shape as startCreateTemplate with no input; only the native entry point differs.
	 */
	public byte[] startCreateTemplateForLegacyMoc()
	{
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientStartCreateTemplateForLegacyMoc(rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public byte[] startImportNTemplate(byte[] nTemplateBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientStartImportNTemplate(ByteBuffer.wrap(nTemplateBuffer), nTemplateBuffer.length, rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * Same pattern as startImportNTemplate: the array is passed whole and the output is copied
	 * into a new byte array.
	 */
	public byte[] startImportOldMMIDTemplate(byte[] oldMMIDTemplateBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientStartImportOldMMIDTemplate(ByteBuffer.wrap(oldMMIDTemplateBuffer), oldMMIDTemplateBuffer.length, rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public byte[] startImportImage(byte[] imageBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientStartImportImage(ByteBuffer.wrap(imageBuffer), imageBuffer.length, rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * Returns the filled handle wrapped in NOperationResult; there is no explicit null check, so a
	 * null key fails in ByteBuffer.wrap.
	 */
	public NOperationResult finishOperation(byte[] serverKey) {
		HNObjectByReference rValue = new HNObjectByReference();
		NResult.check(MegaMatcherIdClientFinishOperation(ByteBuffer.wrap(serverKey), serverKey.length, rValue));
		return new NOperationResult(rValue.getValue());
	}

	/**
	 * Converts in a single native call; the output pointer and length become a new array.
	 */
	public byte[] mmidTemplateToMOCTemplate(byte[] mmidTemplateBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientMMIDTemplateToMOCTemplate(ByteBuffer.wrap(mmidTemplateBuffer), mmidTemplateBuffer.length, rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * Same output shape as the other Start methods; startChecksFromImage adds a face photo as
	 * input.
	 */
	public byte[] startChecks() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientStartChecks(rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	public byte[] startChecksFromImage(byte[] facePhotoBuffer) {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientStartChecksFromImage(ByteBuffer.wrap(facePhotoBuffer), facePhotoBuffer.length, rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * These explicit checks name the argument in the exception, whereas the other byte-array
	 * methods fail inside ByteBuffer.wrap.
	 */
	public NOperationResult verify(byte[] mmidTemplate) {
		if (mmidTemplate == null)
			throw new NullPointerException("mmidTemplate");

		HNObjectByReference rValue = new HNObjectByReference();
		NResult.check(MegaMatcherIdClientVerify(ByteBuffer.wrap(mmidTemplate), mmidTemplate.length, rValue));
		return new NOperationResult(rValue.getValue());
	}

	/**
	 * mmidTemplate is checked before nTemplate, so when both are null the message names
	 * mmidTemplate.
	 */
	public NOperationResult verify(byte[] mmidTemplate, byte[] nTemplate) {
		if (mmidTemplate == null)
			throw new NullPointerException("mmidTemplate");

		if (nTemplate == null)
			throw new NullPointerException("nTemplate");

		HNObjectByReference rValue = new HNObjectByReference();
		NResult.check(MegaMatcherIdClientVerifyAgainstNTemplate(ByteBuffer.wrap(mmidTemplate), mmidTemplate.length, ByteBuffer.wrap(nTemplate), nTemplate.length, rValue));
		return new NOperationResult(rValue.getValue());
	}

	/**
	 * Same output shape as the other Start methods, with no input.
	 */
	public byte[] startRemoteVerification() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientStartRemoteVerification(rPointer, rInt));
		return NResult.pointerByRefToByteArray(rPointer, rInt.getValue());
	}

	/**
	 * Mirrors finishOperation but calls the remote-verification finish entry point.
	 */
	public NOperationResult finishRemoteVerification(byte[] serverKey) {
		HNObjectByReference rValue = new HNObjectByReference();
		NResult.check(MegaMatcherIdClientFinishRemoteVerification(ByteBuffer.wrap(serverKey), serverKey.length, rValue));
		return new NOperationResult(rValue.getValue());
	}

	/**
	 * Cancels ongoing operation.
	*/
	public void cancel() {
		NResult.check(MegaMatcherIdClientCancel());
	}

	/**
	 * Starts image processing operation when manual extraction mode is used.
	*/
	public void startOperationManually() {
		NResult.check(MegaMatcherIdClientStartOperationManually());
	}

	/**
	* Leaves from waiting state to processing with taken image.
	*/
	public void force() {
		// Calls the same native function as startOperationManually, so the two methods behave
		// identically.
		NResult.check(MegaMatcherIdClientStartOperationManually());
	}

	/**
	 * Builds QR codes image using specified template.
	 * 
	 * @param template A template from which QR codes will be constructed.
	 * @return QR codes image.
	 */
	public final Bitmap templateToQrCodeImage(byte[] template) {
		// Two passes: the first call gets the height and row length with null data, and the second
		// fills a buffer sized from them. For example, 120 by 90 yields a 10800-int array, one
		// ARGB_8888 pixel per int, which is handed to Bitmap.createBitmap.
		IntByReference rHeight = new IntByReference();
		IntByReference rWidth = new IntByReference();
		NResult.check(MegaMatcherIdClientTemplateToQrCodeImageCopyToData(ByteBuffer.wrap(template), template.length, rHeight, rWidth, null));
		int height = rHeight.getValue(), width = rWidth.getValue();
		// If either dimension is zero, the second native call is skipped and null is returned
		// instead of a bitmap.
		if ((height != 0) && (width != 0)) {
			int[] data = new int[width * height];
			// The same references are passed again and their values are overwritten, but the array
			// size is already fixed from the first pass.
			NResult.check(MegaMatcherIdClientTemplateToQrCodeImageCopyToData(ByteBuffer.wrap(template), template.length, rHeight, rWidth, IntBuffer.wrap(data)));
			return Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
		} else {
			return null;
		}
	}

	/**
	 * @return Returns current revision of native library.
	 */
	public static int getNativeRevision() {
		// Static, so it works without a client instance once the class has loaded.
		IntByReference rValue = new IntByReference();
		NResult.check(MegaMatcherIdClientGetNativeRevision(rValue));
		return rValue.getValue();
	}

	/**
	 * @return Returns native library revision value as string.
	 */
	public static String getNativeRevisionString() {
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientGetNativeRevisionString(rPointer, rInt));
		return NResult.pointerByRefToString(rPointer);
	}

	/**
	 * Indicates whether logging is enabled.
	 *
	 * @return {@code true} if logging is enabled; {@code false} otherwise.
	 */
	public static boolean getEnableLogging() {
		// The logging functions return no status, so nothing is checked here or in
		// setEnableLogging.
		return MegaMatcherIdClientGetEnableLogging();
	}

	/**
	 * Enables or disables logging.
	 *
	 * @param value {@code true} to enable; {@code false} to disable logging.
	 */
	public static void setEnableLogging(boolean value) {
		MegaMatcherIdClientSetEnableLogging(value);
	}


	/**
	 * Java byte is signed, so a native threshold above 127 reads back negative: 200 reads as -56.
	 * Every byte setter takes the same signed form, so (byte) 200 sets 200.
	 */
	public byte getQualityThreshold()
	{
		ByteByReference rValue = new ByteByReference();
		NResult.check(MegaMatcherIdClientGetQualityThreshold(rValue));
		return rValue.getValue();
	}

	public void setQualityThreshold(byte value)
	{
		NResult.check(MegaMatcherIdClientSetQualityThreshold(value));
	}

	/**
	 * Int thresholds and timeouts pass through unchanged, with no sign folding.
	 */
	public int getMatchingThreshold()
	{
		IntByReference rValue = new IntByReference();
		NResult.check(MegaMatcherIdClientGetMatchingThreshold(rValue));
		return rValue.getValue();
	}

	public void setMatchingThreshold(int value)
	{
		NResult.check(MegaMatcherIdClientSetMatchingThreshold(value));
	}

	public byte getLivenessThreshold()
	{
		ByteByReference rValue = new ByteByReference();
		NResult.check(MegaMatcherIdClientGetLivenessThreshold(rValue));
		return rValue.getValue();
	}

	public void setLivenessThreshold(byte value)
	{
		NResult.check(MegaMatcherIdClientSetLivenessThreshold(value));
	}

	public byte getDetectionConfidenceThreshold()
	{
		ByteByReference rValue = new ByteByReference();
		NResult.check(MegaMatcherIdClientGetDetectionConfidenceThreshold(rValue));
		return rValue.getValue();
	}

	public void setDetectionConfidenceThreshold(byte value)
	{
		NResult.check(MegaMatcherIdClientSetDetectionConfidenceThreshold(value));
	}

	public byte getPassiveLivenessSensitivityThreshold()
	{
		ByteByReference rValue = new ByteByReference();
		NResult.check(MegaMatcherIdClientGetPassiveLivenessSensitivityThreshold(rValue));
		return rValue.getValue();
	}

	public void setPassiveLivenessSensitivityThreshold(byte value)
	{
		NResult.check(MegaMatcherIdClientSetPassiveLivenessSensitivityThreshold(value));
	}

	public byte getPassiveLivenessQualityThreshold()
	{
		ByteByReference rValue = new ByteByReference();
		NResult.check(MegaMatcherIdClientGetPassiveLivenessQualityThreshold(rValue));
		return rValue.getValue();
	}

	public void setPassiveLivenessQualityThreshold(byte value)
	{
		NResult.check(MegaMatcherIdClientSetPassiveLivenessQualityThreshold(value));
	}

	public int getTimeout()
	{
		IntByReference rValue = new IntByReference();
		NResult.check(MegaMatcherIdClientGetTimeout(rValue));
		return rValue.getValue();
	}

	public void setTimeout(int value)
	{
		NResult.check(MegaMatcherIdClientSetTimeout(value));
	}

	/**
	 * The native int is mapped through NLivenessMode.get; setLivenessMode sends value.getValue(),
	 * so a null mode throws NullPointerException.
	 */
	public NLivenessMode getLivenessMode()
	{
		IntByReference rValue = new IntByReference();
		NResult.check(MegaMatcherIdClientGetLivenessMode(rValue));
		return NLivenessMode.get(rValue.getValue());
	}

	public void setLivenessMode(NLivenessMode value)
	{
		NResult.check(MegaMatcherIdClientSetLivenessMode(value.getValue()));
	}

	/**
	 * Same mapping pattern through NModality; a null argument to the setter throws
	 * NullPointerException.
	 */
	public NModality getActiveModality()
	{
		IntByReference rValue = new IntByReference();
		NResult.check(MegaMatcherIdClientGetActiveModality(rValue));
		return NModality.get(rValue.getValue());
	}

	public void setActiveModality(NModality value)
	{
		NResult.check(MegaMatcherIdClientSetActiveModality(value.getValue()));
	}

	public boolean getCheckIcaoCompliance()
	{
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(MegaMatcherIdClientGetCheckIcaoCompliance(rValue));
		return rValue.getValue();
	}

	public void setCheckIcaoCompliance(boolean value)
	{
		NResult.check(MegaMatcherIdClientSetCheckIcaoCompliance(value));
	}

	public boolean getDetectLivenessFromImage()
	{
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(MegaMatcherIdClientGetDetectLivenessFromImage(rValue));
		return rValue.getValue();
	}

	public void setDetectLivenessFromImage(boolean value)
	{
		NResult.check(MegaMatcherIdClientSetDetectLivenessFromImage(value));
	}

	/**
	 * Reads and writes the native UseManualCapturing setting; in that mode startOperationManually
	 * is the call that starts processing.
	 */
	public boolean getUseManualExtraction()
	{
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(MegaMatcherIdClientGetUseManualCapturing(rValue));
		return rValue.getValue();
	}

	public void setUseManualExtraction(boolean value)
	{
		NResult.check(MegaMatcherIdClientSetUseManualCapturing(value));
	}

	public int getLivenessBlinkTimeout()
	{
		IntByReference rValue = new IntByReference();
		NResult.check(MegaMatcherIdClientGetLivenessBlinkTimeout(rValue));
		return rValue.getValue();
	}

	public void setLivenessBlinkTimeout(int value)
	{
		NResult.check(MegaMatcherIdClientSetLivenessBlinkTimeout(value));
	}


	/**
	 * Returns the string read from the pointer; the length output is not used.
	 */
	public String getLivenessCustomActionSequence()
	{
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientGetLivenessCustomActionSequence(rPointer, rInt));
		return NResult.pointerByRefToString(rPointer);
	}

	/**
	 * The length sent is sequence.length(). For example, "blink" + "," + "turnLeft" gives
	 * "blink,turnLeft", sent with length 14.
	 */
	public void setLivenessCustomActionSequence(String sequence)
	{
		Pointer pointer = NTypes.stringToPointer(sequence);
		NResult.check(MegaMatcherIdClientSetLivenessCustomActionSequence(pointer, sequence.length()));
	}

	public int getTokenFaceBackgroundPercentage()
	{
		IntByReference rValue = new IntByReference();
		NResult.check(MegaMatcherIdClientGetTokenFaceBackgroundPercentage(rValue));
		return rValue.getValue();
	}

	public void setTokenFaceBackgroundPercentage(int value)
	{
		NResult.check(MegaMatcherIdClientSetTokenFaceBackgroundPercentage(value));
	}

	public boolean getIcaoRemoveBackground()
	{
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(MegaMatcherIdClientGetIcaoRemoveBackground(rValue));
		return rValue.getValue();
	}

	public void setIcaoRemoveBackground(boolean value)
	{
		NResult.check(MegaMatcherIdClientSetIcaoRemoveBackground(value));
	}

	public byte getIcaoBackgroundColor()
	{
		ByteByReference rValue = new ByteByReference();
		NResult.check(MegaMatcherIdClientGetIcaoBackgroundColor(rValue));
		return rValue.getValue();
	}

	public void setIcaoBackgroundColor(byte value)
	{
		NResult.check(MegaMatcherIdClientSetIcaoBackgroundColor(value));
	}

	/**
	 * A separate threshold is kept for each warning kind, addressed by warning.getValue().
	 */
	public byte getIcaoWarningThreshold(NIcaoWarnings warning)
	{
		ByteByReference rValue = new ByteByReference();
		NResult.check(MegaMatcherIdClientGetIcaoWarningThreshold(warning.getValue(), rValue));
		return rValue.getValue();
	}

	public void setIcaoWarningThreshold(NIcaoWarnings warning, byte value)
	{
		NResult.check(MegaMatcherIdClientSetIcaoWarningThreshold(warning.getValue(), value));
	}

	/**
	 * The native bit mask is turned into an EnumSet through the value map that NTypes builds for
	 * the enum.
	 */
	public EnumSet<NIcaoPositionWarnings> getIcaoWarningFilter()
	{
		IntByReference rValue = new IntByReference();
		NResult.check(MegaMatcherIdClientGetIcaoWarningFilter(rValue));
		return NTypes.getEnumSet(rValue.getValue(), NTypes.getEnumMap(NIcaoPositionWarnings.class), NIcaoPositionWarnings.class);
	}

	/**
	 * ORs every member value into one mask; an empty set sends 0. If two members had values 1 and
	 * 4, the mask would be 5.
	 */
	public void setIcaoWarningFilter(EnumSet<NIcaoPositionWarnings> value) {
		int mask = 0;
		for (NIcaoPositionWarnings v : value) {
			mask |= v.getValue();
		}
		NResult.check(MegaMatcherIdClientSetIcaoWarningFilter(mask));
	}

	public boolean getDisallowMultipleFaces()
	{
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(MegaMatcherIdClientGetDisallowMultipleFaces(rValue));
		return rValue.getValue();
	}

	public void setDisallowMultipleFaces(boolean value)
	{
		NResult.check(MegaMatcherIdClientSetDisallowMultipleFaces(value));
	}

	public boolean getEnrollToMMAbis()
	{
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(MegaMatcherIdClientGetEnrollToMMAbis(rValue));
		return rValue.getValue();
	}

	public void setEnrollToMMAbis(boolean value)
	{
		NResult.check(MegaMatcherIdClientSetEnrollToMMAbis(value));
	}

	public String getCurrentMMAbisSubjectId()
	{
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientGetCurrentMMAbisSubjectId(rPointer, rInt));
		return NResult.pointerByRefToString(rPointer);
	}

	/**
	 * The length sent is subjectId.length(), the Java character count.
	 */
	public void setCurrentMMAbisSubjectId(String subjectId)
	{
		Pointer pointer = NTypes.stringToPointer(subjectId);
		NResult.check(MegaMatcherIdClientSetCurrentMMAbisSubjectId(pointer, subjectId.length()));
	}

	/**
	 * The native int is mapped through NImageSource.get; the setter sends value.getValue().
	 */
	public NImageSource getFingerImageSource()
	{
		IntByReference rValue = new IntByReference();
		NResult.check(MegaMatcherIdClientGetFingerImageSource(rValue));
		return NImageSource.get(rValue.getValue());
	}

	public void setFingerImageSource(NImageSource value)
	{
		NResult.check(MegaMatcherIdClientSetFingerImageSource(value.getValue()));
	}

	public int getRequiredFingersCount()
	{
		IntByReference rValue = new IntByReference();
		NResult.check(MegaMatcherIdClientGetRequiredFingersCount(rValue));
		return rValue.getValue();
	}

	public void setRequiredFingersCount(int value)
	{
		NResult.check(MegaMatcherIdClientSetRequiredFingersCount(value));
	}

	public byte getFingersMinimalQualityThreshold()
	{
		ByteByReference rValue = new ByteByReference();
		NResult.check(MegaMatcherIdClientGetFingersMinimalQualityThreshold(rValue));
		return rValue.getValue();
	}

	public void setFingersMinimalQualityThreshold(byte value)
	{
		NResult.check(MegaMatcherIdClientSetFingersMinimalQualityThreshold(value));
	}

	public byte getFingersAverageQualityThreshold()
	{
		ByteByReference rValue = new ByteByReference();
		NResult.check(MegaMatcherIdClientGetFingersAverageQualityThreshold(rValue));
		return rValue.getValue();
	}

	public void setFingersAverageQualityThreshold(byte value)
	{
		NResult.check(MegaMatcherIdClientSetFingersAverageQualityThreshold(value));
	}

	/**
	 * The name length is its Java character count, and the returned value is read from the pointer
	 * with its length output ignored.
	 */
	public String getAdvancedParameter(String name)
	{
		Pointer pName = NTypes.stringToPointer(name);
		PointerByReference rValue = new PointerByReference();
		IntByReference rValueLength = new IntByReference();
		NResult.check(MegaMatcherIdClientGetAdvancedParameter(pName, name.length(), rValue, rValueLength));
		return NResult.pointerByRefToString(rValue);
	}

	/**
	 * Name and value are converted separately, and each is sent with its own character count.
	 */
	public void setAdvancedParameter(String name, String value)
	{
		Pointer pName = NTypes.stringToPointer(name);
		Pointer pValue = NTypes.stringToPointer(value);
		NResult.check(MegaMatcherIdClientSetAdvancedParameter(pName, name.length(), pValue, value.length()));
	}


	public String getCurrentCamera()
	{
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientGetCurrentCamera(rPointer, rInt));
		return NResult.pointerByRefToString(rPointer);
	}

	/**
	 * The allocation covers the string plus a terminator, since length is the character count plus
	 * 1. For "cam0", length is 5; with WCHAR_SIZE 2 the wide branch allocates 10 bytes and
	 * setWideString writes four characters and a terminator. The count sent is length - 1, which
	 * is 4.
	 */
	public void setCurrentCamera(String cameraName)
	{
		Pointer pointer = null;
		int length = cameraName.length() + 1;
		if (WCHAR_API) {
			pointer = new Memory(length * Native.WCHAR_SIZE);
			pointer.setWideString(0, cameraName);
		} else {
			// Native.toByteArray encodes with JNA's default encoding and appends a terminating
			// zero, so the buffer fits data exactly; the length sent is still the character count,
			// not data.length.
			byte[] data = Native.toByteArray(cameraName);
			pointer = new Memory(data.length);
			pointer.write(0, data, 0, data.length);
		}
		NResult.check(MegaMatcherIdClientSetCurrentCamera(pointer, (length - 1)));
	}

	/**
	 * Reads the count once, then fetches each name by index from 0 to count - 1; a count of 0
	 * gives an empty array.
	 */
	public String[] getAvailableCameraNames()
	{
		IntByReference rCount = new IntByReference();
		NResult.check(MegaMatcherIdClientGetAvailableCameraCount(rCount));
		String[] cameras = new String[rCount.getValue()];
		for (int i = 0; i < rCount.getValue(); i++) {
			PointerByReference rPointer = new PointerByReference();
			IntByReference rInt = new IntByReference();
			NResult.check(MegaMatcherIdClientGetAvailableCamera(i, rPointer, rInt));
			cameras[i] = NResult.pointerByRefToString(rPointer);
		}
		return cameras;
	}

	/**
	 * Asks the native library for the current camera name on every call, then lets
	 * cameraController answer for that camera.
	 */
	public NVideoFormat getCurrentVideoFormat() {
		return cameraController.getCurrentVideoFormat(getCurrentCamera());
	}

	public void setCurrentVideoFormat(NVideoFormat format) {
		cameraController.setCurrentVideoFormat(getCurrentCamera(), format);
	}

	public NVideoFormat[] getAvailableVideoFormats() {
		return cameraController.getVideoFormats(getCurrentCamera());
	}


	public String getCurrentMicrophone()
	{
		PointerByReference rPointer = new PointerByReference();
		IntByReference rInt = new IntByReference();
		NResult.check(MegaMatcherIdClientGetCurrentMicrophone(rPointer, rInt));
		return NResult.pointerByRefToString(rPointer);
	}

	/**
	 * Uses the same encoding and length rules as setCurrentCamera; for "mic" the count sent is 3.
	 */
	public void setCurrentMicrophone(String microphoneName)
	{
		Pointer pointer = null;
		int length = microphoneName.length() + 1;
		if (WCHAR_API) {
			pointer = new Memory(length * Native.WCHAR_SIZE);
			pointer.setWideString(0, microphoneName);
		} else {
			byte[] data = Native.toByteArray(microphoneName);
			pointer = new Memory(data.length);
			pointer.write(0, data, 0, data.length);
		}
		NResult.check(MegaMatcherIdClientSetCurrentMicrophone(pointer, (length - 1)));
	}

	/**
	 * Same count-then-index loop as getAvailableCameraNames; a count of 0 gives an empty array.
	 */
	public String[] getAvailableMicrophoneNames()
	{
		IntByReference rCount = new IntByReference();
		NResult.check(MegaMatcherIdClientGetAvailableMicrophoneCount(rCount));
		String[] microphones  = new String[rCount.getValue()];
		for (int i = 0; i < rCount.getValue(); i++) {
			PointerByReference rPointer = new PointerByReference();
			IntByReference rInt = new IntByReference();
			NResult.check(MegaMatcherIdClientGetAvailableMicrophone(i, rPointer, rInt));
			microphones[i] = NResult.pointerByRefToString(rPointer);
		}
		return microphones;
	}

	/**
	 * Fetches the current microphone name natively on each call, then delegates to
	 * microphoneController for that microphone.
	 */
	public NAudioFormat getCurrentAudioFormat() {
		return microphoneController.getCurrentAudioFormat(getCurrentMicrophone());
	}

	public void setCurrentAudioFormat(NAudioFormat format) {
		microphoneController.setCurrentAudioFormat(getCurrentMicrophone(), format);
	}

	public NAudioFormat[] getAvailableAudioFormats() {
		return microphoneController.getAudioFormats(getCurrentMicrophone());
	}

	/**
	 * Plain field write, read without synchronization by the callback. Passing null stops
	 * delivery, but the native callback stays registered.
	 */
	public final void setCapturePreviewListener(NCapturePreviewListener value) {
		listener = value;
	}

	/**
	 * String constants with no use inside this class; the separator is a comma, and the empty
	 * action is a single space rather than an empty string.
	 */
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

	/**
	 * Set once in the static initializer to Platform.isWindows(); it selects wide versus byte
	 * string encoding in setCurrentCamera and setCurrentMicrophone.
	 */
	static final boolean WCHAR_API;
}
