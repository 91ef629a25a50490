package com.pelnenor.face.verification.client;

import android.Manifest;

import com.pelnenor.face.verification.client.internal.NTypes;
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
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class FaceSettingsTest {

	@Before
	public void setUp() {
		// Runs before each test. The permission test calls it a second time with a permission name
		// and then expects construction to fail for that permission.
		App.prepare();
	}

	@Test
	public void startsWithDefaultsAndClosesBackToThem() throws Exception {
		NFaceVerificationClient client = new NFaceVerificationClient(1);
		// The client is closed by hand rather than through try-with-resources, so a second client
		// can be built afterwards and compared against the defaults.
		client.setTimeout(1234);
		assertEquals(1234, client.getTimeout());
		client.close();
		try (NFaceVerificationClient again = new NFaceVerificationClient(1)) {
			// The 1234 set on the closed client must not show here. These assertions fix the
			// starting values, so changing any initial value breaks this test.
			assertEquals(10000, again.getTimeout());
			assertEquals(50, again.getQualityThreshold());
			assertEquals(48, again.getMatchingThreshold());
			assertEquals(NLivenessMode.PASSIVE, again.getLivenessMode());
			assertEquals(EnumSet.allOf(NIcaoPositionWarnings.class), again.getIcaoWarningFilter());
			assertTrue(again.getCheckIcaoCompliance());
		}
	}

	@Test
	public void everySettingRoundTrips() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			// Several values sit at the edges of their ranges. Quality 60 is accepted while 0 and
			// 101 are rejected below, matching 10000 is accepted while 10001 is rejected, and
			// token background 10 is accepted while 11 is rejected.
			client.setQualityThreshold((byte) 60);
			client.setMatchingThreshold(10000);
			client.setLivenessThreshold((byte) 1);
			client.setDetectionConfidenceThreshold((byte) 0);
			client.setPassiveLivenessSensitivityThreshold((byte) 100);
			client.setPassiveLivenessQualityThreshold((byte) 30);
			client.setTimeout(500);
			client.setLivenessMode(NLivenessMode.CUSTOM);
			client.setLivenessBlinkTimeout(2000);
			// A comma-separated list with no spaces is accepted. The range test shows that a space
			// after a comma is rejected, and so is the unknown action "jump".
			client.setLivenessCustomActionSequence("turnLeft,keepStill,blink");
			client.setTokenFaceBackgroundPercentage(10);
			client.setIcaoRemoveBackground(true);
			// 200 is outside Java's byte range, so the cast stores -56. The getter is therefore
			// compared with the same cast rather than with the int 200.
			client.setIcaoBackgroundColor((byte) 200);
			// Only HAT is changed. BLINK is asserted below at 40, which shows that each extended
			// warning keeps its own threshold.
			client.setIcaoWarningExtendedThreshold(NIcaoWarningsExtended.HAT, (byte) 7);
			client.setIcaoWarningFilter(EnumSet.of(NIcaoPositionWarnings.TOO_FAR, NIcaoPositionWarnings.TOO_WEST));
			client.setCheckIcaoCompliance(false);
			client.setDetectLivenessFromImage(true);
			client.setUseManualExtraction(true);
			client.setDisallowMultipleFaces(true);
			client.setEnrollToMMAbis(true);
			client.setCurrentMMAbisSubjectId("subject-7");
			client.setAdvancedParameter("cropMode", "tight");

			assertEquals(60, client.getQualityThreshold());
			assertEquals(10000, client.getMatchingThreshold());
			assertEquals(1, client.getLivenessThreshold());
			assertEquals(0, client.getDetectionConfidenceThreshold());
			assertEquals(100, client.getPassiveLivenessSensitivityThreshold());
			assertEquals(30, client.getPassiveLivenessQualityThreshold());
			assertEquals(500, client.getTimeout());
			assertEquals(NLivenessMode.CUSTOM, client.getLivenessMode());
			assertEquals(2000, client.getLivenessBlinkTimeout());
			assertEquals("turnLeft,keepStill,blink", client.getLivenessCustomActionSequence());
			assertEquals(10, client.getTokenFaceBackgroundPercentage());
			assertTrue(client.getIcaoRemoveBackground());
			assertEquals((byte) 200, client.getIcaoBackgroundColor());
			assertEquals(7, client.getIcaoWarningExtendedThreshold(NIcaoWarningsExtended.HAT));
			assertEquals(40, client.getIcaoWarningExtendedThreshold(NIcaoWarningsExtended.BLINK));
			assertEquals(EnumSet.of(NIcaoPositionWarnings.TOO_FAR, NIcaoPositionWarnings.TOO_WEST), client.getIcaoWarningFilter());
			assertFalse(client.getCheckIcaoCompliance());
			assertTrue(client.getDetectLivenessFromImage());
			assertTrue(client.getUseManualExtraction());
			assertTrue(client.getDisallowMultipleFaces());
			assertTrue(client.getEnrollToMMAbis());
			assertEquals("subject-7", client.getCurrentMMAbisSubjectId());
			assertEquals("tight", client.getAdvancedParameter("cropMode"));
		}
	}

	@Test
	public void valuesOutOfRangeThrowTheEngineMessage() throws Exception {
		// Each rejected call must throw an NException with a negative code and a message naming
		// the setting. The last two assertions show that a rejected set leaves the earlier value
		// in place.
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			expectRejected(() -> client.setQualityThreshold((byte) 101), "QualityThreshold");
			expectRejected(() -> client.setQualityThreshold((byte) 0), "QualityThreshold");
			expectRejected(() -> client.setMatchingThreshold(10001), "MatchingThreshold");
			// A zero timeout is refused, while 500 is accepted in the round-trip test.
			expectRejected(() -> client.setTimeout(0), "Timeout");
			expectRejected(() -> client.setTokenFaceBackgroundPercentage(11), "TokenFaceBackgroundPercentage");
			// A background color of 0 is refused, while the byte cast of 200 is accepted in the
			// round-trip test.
			expectRejected(() -> client.setIcaoBackgroundColor((byte) 0), "IcaoBackgroundColor");
			expectRejected(() -> client.setLivenessCustomActionSequence("turnLeft, blink"), "LivenessCustomActionSequence");
			expectRejected(() -> client.setLivenessCustomActionSequence("jump"), "LivenessCustomActionSequence");
			// Reading an advanced parameter that was never set throws, with the key in the
			// message, rather than returning null or an empty string.
			expectRejected(() -> client.getAdvancedParameter("neverSet"), "neverSet");
			assertEquals(50, client.getQualityThreshold());
			// The custom action sequence starts empty and stays empty after both rejected strings.
			assertEquals("", client.getLivenessCustomActionSequence());
		}
	}

	@Test
	public void loggingAndRevision() {
		// Logging is a static switch shared by all clients. The test turns it on and then leaves
		// it off.
		NFaceVerificationClient.setEnableLogging(true);
		assertTrue(NFaceVerificationClient.getEnableLogging());
		NFaceVerificationClient.setEnableLogging(false);
		assertFalse(NFaceVerificationClient.getEnableLogging());
		assertTrue(NFaceVerificationClient.getNativeRevision() > 0);
		// The revision string is checked only for containing DLL_NAME, not for any fixed format.
		assertTrue(NFaceVerificationClient.getNativeRevisionString().contains(NFaceVerificationClient.DLL_NAME));
	}

	@Test
	public void listsAndSelectsCamerasAndVideoFormats() throws Exception {
		try (NFaceVerificationClient client = new NFaceVerificationClient(1)) {
			// Names are listed front first, and the front camera is current on a new client.
			assertArrayEquals(new String[] { "Camera (Front)", "Camera (Rear)" }, client.getAvailableCameraNames());
			assertEquals("Camera (Front)", client.getCurrentCamera());
			client.setCurrentCamera("Camera (Rear)");
			assertEquals("Camera (Rear)", client.getCurrentCamera());
			// An unlisted name fails with that name in the message, and the rear camera stays
			// selected.
			expectRejected(() -> client.setCurrentCamera("Camera (Side)"), "Camera (Side)");
			assertEquals("Camera (Rear)", client.getCurrentCamera());

			assertEquals(640, client.getCurrentVideoFormat().getWidth());
			NVideoFormat small = null;
			// The loop keeps the last listed format that is 320 wide.
			for (NVideoFormat format : client.getAvailableVideoFormats()) {
				if (format.getWidth() == 320) {
					small = format;
				}
			}
			client.setCurrentVideoFormat(small);
			assertEquals(320, client.getCurrentVideoFormat().getWidth());
			NVideoFormat unknown = new NVideoFormat();
			unknown.setWidth(123);
			unknown.setHeight(45);
			// A hand-built size that is not in the list fails with IllegalArgumentException, not
			// with NException as an unknown camera name does, and the selection stays at 320.
			assertThrows(IllegalArgumentException.class, () -> client.setCurrentVideoFormat(unknown));
			assertEquals(320, client.getCurrentVideoFormat().getWidth());
		}
	}

	@Test
	public void nameListHoldsEncodedNamesAndIsClosed() {
		// The same packed-name-list check runs in MegaMatcherSettingsTest, each time with that
		// package's own NTypes.stringArrayToPointer.
		Frames.assertPackedNameList(NTypes::stringArrayToPointer);
	}

	@Test
	public void needsTheCameraPermission() {
		// Prepares the app again with the camera permission named. Construction then fails with a
		// SecurityException whose message names that permission.
		App.prepare(Manifest.permission.CAMERA);
		SecurityException expected = assertThrows(SecurityException.class, () -> new NFaceVerificationClient(1));
		assertTrue(expected.getMessage().contains(Manifest.permission.CAMERA));
	}

	/**
	 * The call must throw an NException with a negative code, and its message, which also serves
	 * as the failure text, must contain the given name.
	 */
	private static void expectRejected(Runnable call, String named) {
		NException expected = assertThrows(NException.class, call::run);
		assertTrue(expected.getErrorCode() < 0);
		assertTrue(expected.getMessage(), expected.getMessage().contains(named));
	}
}
