/*
 * Robolectric tests for MegaMatcherIdClient settings. They repeat the face verification settings
 * checks and add the modality and finger settings, the microphone permission and the shared
 * Android context. A new client starts on the FACE modality with four required fingers. Setters
 * must round-trip, out-of-range values must throw an NException naming the setting without
 * changing it, and unknown cameras and video formats must be refused. The last test clears the
 * context and shows that both client classes refuse construction without it.
 */
package com.pelnenor.mega.matcher.id.client;

import android.Manifest;

import com.pelnenor.face.verification.client.NFaceVerificationClient;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.pelnenor.stubs.ShadowStandInCamera;
import com.pelnenor.testing.App;
import com.pelnenor.testing.Frames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class MegaMatcherSettingsTest {

	@Before
	public void setUp() {
		App.prepare();
	}

	@Test
	public void everySettingRoundTrips() throws Exception {
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			// The starting modality is FACE, with four required fingers.
			assertEquals(NModality.FACE, client.getActiveModality());
			assertEquals(4, client.getRequiredFingersCount());
			client.setActiveModality(NModality.FINGERS_RIGHT_HAND);
			client.setFingerImageSource(NImageSource.SCANNER);
			// 2 and 4 are accepted while 0 and 5 are rejected below.
			client.setRequiredFingersCount(2);
			// The finger thresholds use their end values: minimal 0 and average 100. An average of
			// 101 is rejected.
			client.setFingersMinimalQualityThreshold((byte) 0);
			client.setFingersAverageQualityThreshold((byte) 100);
			client.setQualityThreshold((byte) 100);
			client.setMatchingThreshold(1);
			client.setLivenessThreshold((byte) 99);
			client.setDetectionConfidenceThreshold((byte) 100);
			client.setPassiveLivenessSensitivityThreshold((byte) 0);
			// A passive liveness quality of 1 is accepted while 0 is rejected.
			client.setPassiveLivenessQualityThreshold((byte) 1);
			client.setTimeout(300);
			client.setLivenessMode(NLivenessMode.PASSIVE_WITH_BLINK);
			// A blink timeout of 1 is accepted; -1 is rejected.
			client.setLivenessBlinkTimeout(1);
			client.setLivenessCustomActionSequence("moveCloser,moveBack");
			client.setTokenFaceBackgroundPercentage(5);
			client.setIcaoRemoveBackground(true);
			client.setIcaoBackgroundColor((byte) 1);
			// The byte cast stores 255 as -1, so the getter is compared with the same cast.
			client.setIcaoWarningThreshold(NIcaoWarnings.TOO_FAR, (byte) 255);
			// An empty filter is allowed and reads back empty.
			client.setIcaoWarningFilter(EnumSet.noneOf(NIcaoPositionWarnings.class));
			client.setCheckIcaoCompliance(false);
			client.setDetectLivenessFromImage(true);
			client.setUseManualExtraction(true);
			client.setDisallowMultipleFaces(true);
			client.setEnrollToMMAbis(true);
			client.setCurrentMMAbisSubjectId("42");
			client.setAdvancedParameter("a", "1");
			// Setting a key twice keeps the later value.
			client.setAdvancedParameter("a", "2");

			assertEquals(NModality.FINGERS_RIGHT_HAND, client.getActiveModality());
			assertEquals(NImageSource.SCANNER, client.getFingerImageSource());
			assertEquals(2, client.getRequiredFingersCount());
			assertEquals(0, client.getFingersMinimalQualityThreshold());
			assertEquals(100, client.getFingersAverageQualityThreshold());
			assertEquals(100, client.getQualityThreshold());
			assertEquals(1, client.getMatchingThreshold());
			assertEquals(99, client.getLivenessThreshold());
			assertEquals(100, client.getDetectionConfidenceThreshold());
			assertEquals(0, client.getPassiveLivenessSensitivityThreshold());
			assertEquals(1, client.getPassiveLivenessQualityThreshold());
			assertEquals(300, client.getTimeout());
			assertEquals(NLivenessMode.PASSIVE_WITH_BLINK, client.getLivenessMode());
			assertEquals(1, client.getLivenessBlinkTimeout());
			assertEquals("moveCloser,moveBack", client.getLivenessCustomActionSequence());
			assertEquals(5, client.getTokenFaceBackgroundPercentage());
			assertTrue(client.getIcaoRemoveBackground());
			assertEquals(1, client.getIcaoBackgroundColor());
			assertEquals((byte) 255, client.getIcaoWarningThreshold(NIcaoWarnings.TOO_FAR));
			assertEquals(EnumSet.noneOf(NIcaoPositionWarnings.class), client.getIcaoWarningFilter());
			assertFalse(client.getCheckIcaoCompliance());
			assertTrue(client.getDetectLivenessFromImage());
			assertTrue(client.getUseManualExtraction());
			assertTrue(client.getDisallowMultipleFaces());
			assertTrue(client.getEnrollToMMAbis());
			assertEquals("42", client.getCurrentMMAbisSubjectId());
			assertEquals("2", client.getAdvancedParameter("a"));
		}
	}

	@Test
	public void valuesOutOfRangeThrowTheEngineMessage() throws Exception {
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			expectRejected(() -> client.setRequiredFingersCount(5), "RequiredFingersCount");
			expectRejected(() -> client.setRequiredFingersCount(0), "RequiredFingersCount");
			expectRejected(() -> client.setFingersAverageQualityThreshold((byte) 101), "FingersAverageQualityThreshold");
			expectRejected(() -> client.setLivenessBlinkTimeout(-1), "LivenessBlinkTimeout");
			expectRejected(() -> client.setPassiveLivenessQualityThreshold((byte) 0), "PassiveLivenessQualityThreshold");
			// A camera name that is not listed is rejected with the name in the message.
			expectRejected(() -> client.setCurrentCamera("Camera (Side)"), "Camera (Side)");
			// After every rejection the required fingers count is still at its starting 4.
			assertEquals(4, client.getRequiredFingersCount());
		}
	}

	@Test
	public void loggingAndRevision() {
		// The static logging switch is toggled and left off, as in the face verification test.
		MegaMatcherIdClient.setEnableLogging(true);
		assertTrue(MegaMatcherIdClient.getEnableLogging());
		MegaMatcherIdClient.setEnableLogging(false);
		assertFalse(MegaMatcherIdClient.getEnableLogging());
		assertTrue(MegaMatcherIdClient.getNativeRevision() > 0);
		assertTrue(MegaMatcherIdClient.getNativeRevisionString().contains(MegaMatcherIdClient.DLL_NAME));
	}

	@Test
	public void listsAndSelectsCamerasAndVideoFormats() throws Exception {
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			assertArrayEquals(new String[] { "Camera (Front)", "Camera (Rear)" }, client.getAvailableCameraNames());
			client.setCurrentCamera("Camera (Rear)");
			assertEquals("Camera (Rear)", client.getCurrentCamera());
			NVideoFormat current = client.getCurrentVideoFormat();
			// The current format is 480 high, and four formats are listed.
			assertEquals(480, current.getHeight());
			assertEquals(4, client.getAvailableVideoFormats().length);
			NVideoFormat unknown = new NVideoFormat();
			unknown.setWidth(1);
			// A format with only a width of 1 is not in the list, so IllegalArgumentException
			// follows, and the current format still equals the one read before.
			assertThrows(IllegalArgumentException.class, () -> client.setCurrentVideoFormat(unknown));
			assertEquals(current, client.getCurrentVideoFormat());
		}
	}

	@Test
	public void nameListHoldsEncodedNamesAndIsClosed() {
		// Same check as in FaceSettingsTest, but with this package's NTypes.stringArrayToPointer.
		Frames.assertPackedNameList(NTypes::stringArrayToPointer);
	}

	@Test
	public void needsTheCameraAndMicrophonePermissions() {
		for (String permission : new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }) {
			// Each permission is named in turn, and construction must fail with a
			// SecurityException naming it, so both camera and microphone are required.
			App.prepare(permission);
			SecurityException expected = assertThrows(SecurityException.class, () -> new MegaMatcherIdClient(1));
			assertTrue(expected.getMessage().contains(permission));
		}
	}

	@Test
	public void clientsNeedTheContext() {
		// Clears the context through the JNI class with two nulls. The getter then returns null,
		// and both client classes fail construction with a NullPointerException saying the context
		// is not set.
		MegaMatcherIdClientJNI.setContext(null, null);
		assertNull(MegaMatcherIdClient.getContext());
		assertTrue(assertThrows(NullPointerException.class, () -> new MegaMatcherIdClient(1)).getMessage().contains("Android context is not set"));
		assertTrue(assertThrows(NullPointerException.class, () -> new NFaceVerificationClient(1)).getMessage().contains("Android context is not set"));
	}

	/**
	 * Same contract as in FaceSettingsTest: an NException with a negative code and the name in its
	 * message.
	 */
	private static void expectRejected(Runnable call, String named) {
		NException expected = assertThrows(NException.class, call::run);
		assertTrue(expected.getErrorCode() < 0);
		assertTrue(expected.getMessage(), expected.getMessage().contains(named));
	}
}
