/*
 * Runs both clients end to end under Robolectric, with the test acting as the host app. It grants
 * permissions, registers a front and a rear camera, puts a generated 160x120 gray scene before
 * them through ShadowStandInCamera and gives every AudioRecord a synthetic tone. The face client
 * then creates a template, verifies it live against two scenes, imports a PGM from a file and
 * draws a QR code. The MegaMatcher client repeats the face steps and then creates voice and
 * left-hand finger results; results are printed, never asserted.
 */
import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.pelnenor.face.verification.client.NFaceVerificationClient;
import com.pelnenor.mega.matcher.id.client.MegaMatcherIdClient;
import com.pelnenor.mega.matcher.id.client.NFinger;
import com.pelnenor.mega.matcher.id.client.NModality;
import com.pelnenor.mega.matcher.id.client.NOperationResult;
import com.pelnenor.stubs.ShadowStandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Uses both clients as an app does, under Robolectric with the stand-in camera and engine.
 * Run it with: mvn -B test -Dtest=ClientsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInCamera.class)
public class ClientsExample {

	/**
	 * Size of every scene given to the camera shadow and of the PGM written below; scene indexes
	 * its buffer as y * WIDTH + x.
	 */
	private static final int WIDTH = 160, HEIGHT = 120;

	/** A dark scene with a checkered subject in the middle; cells picks the checkers' size. */
	private static byte[] scene(int cells) {
		byte[] gray = new byte[WIDTH * HEIGHT];
		Arrays.fill(gray, (byte) 30);
		for (int y = 30; y < 90; y++) {
			for (int x = 50; x < 110; x++) {
				// A pixel's checker index is its offset times cells / 60, so with cells = 4 each
				// checker is 15 pixels wide (x = 65, y = 30 gives 1 + 0, odd, so 250) and with
				// cells = 6 it is 10. The cast keeps the low 8 bits, so 250 reads back as 250 only
				// when masked with 0xFF.
				gray[y * WIDTH + x] = (byte) (((x - 50) * cells / 60 + (y - 30) * cells / 60) % 2 == 0 ? 70 : 250);
			}
		}
		return gray;
	}

	@Test
	public void run() throws Exception {
		// The app's part: context, permissions, cameras, the scene in front of them and a sound.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
		MegaMatcherIdClient.setContext(app);
		// Id 0 is registered as a front camera mounted at 270 degrees and id 1 as a rear one at
		// 90; the face client lists them by name.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			info.orientation = id == 0 ? 270 : 90;
			ShadowCamera.addCameraInfo(id, info);
		}
		// Captures read whatever scene is current, which is why the calls below swap it between
		// verifies.
		ShadowStandInCamera.setScene(scene(4), WIDTH, HEIGHT);
		ShadowAudioRecord.AudioRecordSource tone = new ShadowAudioRecord.AudioRecordSource() {
			private long sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					double t = sample / 44100.0;
					// 16-bit little-endian PCM as if sampled at 44100 Hz: a 440 Hz sine whose
					// amplitude swings between 4000 and 20000 twice a second, inside the short
					// range. The sample field carries across reads, so the wave continues where
					// the last read stopped; with an odd size the last byte is left as it was, yet
					// size is still reported as read.
					short value = (short) ((12000 + 8000 * Math.sin(4 * Math.PI * t)) * Math.sin(2 * Math.PI * 440 * t));
					data[offset + i] = (byte) value;
					data[offset + i + 1] = (byte) (value >> 8);
				}
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> tone);

		try (NFaceVerificationClient face = new NFaceVerificationClient(1)) {
			System.out.println("Face client cameras: " + Arrays.toString(face.getAvailableCameraNames()));
			face.setCurrentCamera("Camera (Rear)");
			face.setMatchingThreshold(60);
			face.setTimeout(3000);
			System.out.println("Camera " + face.getCurrentCamera() + ", matching threshold " + face.getMatchingThreshold()
					+ ", timeout " + face.getTimeout() + " ms, video " + face.getCurrentVideoFormat().getWidth() + "x"
					+ face.getCurrentVideoFormat().getHeight());

			// A lambda cannot change a captured local, so the count lives in an AtomicInteger,
			// which also stays right if events come from another thread.
			AtomicInteger previews = new AtomicInteger();
			face.setCapturePreviewListener(event -> previews.incrementAndGet());
			// Fully qualified because the imported NOperationResult is the MegaMatcher one;
			// startCreateTemplate returns a token and finishOperation returns that operation's
			// result.
			com.pelnenor.face.verification.client.NOperationResult created = face.finishOperation(face.startCreateTemplate());
			System.out.println("Create template: " + created.getStatus() + ", template " + created.getTemplate().length
					+ " bytes, quality " + created.getQuality() + ", face at " + created.getBoundingRectangle());
			com.pelnenor.face.verification.client.NOperationResult same = face.verify(created.getTemplate());
			System.out.println("Verify, same scene: " + same.getStatus() + ", score " + same.getMatchingScore());
			// Six checkers per side instead of four, so the second verify scores the template
			// against a different subject.
			ShadowStandInCamera.setScene(scene(6), WIDTH, HEIGHT);
			com.pelnenor.face.verification.client.NOperationResult other = face.verify(created.getTemplate());
			System.out.println("Verify, another scene: " + other.getStatus() + ", score " + other.getMatchingScore());
			System.out.println("Preview events: " + previews.get());

			File image = File.createTempFile("face", ".pgm");
			ByteArrayOutputStream pgm = new ByteArrayOutputStream();
			// Binary PGM: ASCII header with P5, width, height and maximum 255, then one gray byte
			// per pixel row by row, the layout scene returns.
			pgm.write(("P5\n" + WIDTH + " " + HEIGHT + "\n255\n").getBytes("US-ASCII"));
			pgm.write(scene(4));
			Files.write(image.toPath(), pgm.toByteArray());
			com.pelnenor.face.verification.client.NOperationResult imported = face.finishOperation(face.startImportImage(Files.readAllBytes(image.toPath())));
			System.out.println("Import " + image.getName() + ": " + imported.getStatus() + ", template " + imported.getTemplate().length + " bytes");
			Bitmap qr = face.templateToQrCodeImage(imported.getTemplate());
			System.out.println("QR code image: " + qr.getWidth() + "x" + qr.getHeight());
			image.delete();
		}

		// The face client left the 6-checker scene in place, so the 4-checker one is restored
		// before this client captures.
		ShadowStandInCamera.setScene(scene(4), WIDTH, HEIGHT);
		try (MegaMatcherIdClient client = new MegaMatcherIdClient(1)) {
			System.out.println("MegaMatcher cameras: " + Arrays.toString(client.getAvailableCameraNames())
					+ ", microphones: " + Arrays.toString(client.getAvailableMicrophoneNames()));
			AtomicInteger previews = new AtomicInteger();
			client.setCapturePreviewListener(event -> previews.incrementAndGet());
			NOperationResult created = client.finishOperation(client.startCreateTemplate());
			System.out.println("Face template: " + created.getStatus() + ", " + created.getTemplate().length + " bytes");
			NOperationResult same = client.verify(created.getTemplate());
			System.out.println("Verify, same scene: " + same.getStatus() + ", score " + same.getMatchingScore());
			ShadowStandInCamera.setScene(scene(6), WIDTH, HEIGHT);
			NOperationResult other = client.verify(created.getTemplate());
			System.out.println("Verify, another scene: " + other.getStatus() + ", score " + other.getMatchingScore());
			System.out.println("Preview events: " + previews.get());
			ShadowStandInCamera.setScene(scene(4), WIDTH, HEIGHT);

			// The only audio source set up here is the tone above.
			client.setActiveModality(NModality.VOICE);
			NOperationResult voice = client.finishOperation(client.startCreateTemplate());
			System.out.println("Voice template: " + voice.getStatus() + ", audio buffer " + voice.getAudioBuffer().length
					+ " bytes, quality " + voice.getQuality());

			client.setActiveModality(NModality.FINGERS_LEFT_HAND);
			NOperationResult fingers = client.finishOperation(client.startCreateTemplate());
			System.out.println("Fingers: " + fingers.getStatus());
			for (NFinger finger : fingers.getFingers()) {
				System.out.println("  " + finger.getEstimatedPosition() + ": quality " + finger.getQuality());
			}
		}
	}
}
