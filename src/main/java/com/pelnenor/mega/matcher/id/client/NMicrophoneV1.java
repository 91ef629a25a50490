/*
 * Captures microphone audio with Android's AudioRecord. The only supported format, built in the
 * constructor, is 44100 Hz, 16 bits, one channel, PCM. startCapturing opens a recorder sized for
 * that format, getAudioBuffer reads chunks from it and stopCapturing releases it, so reads work
 * only between a start and a stop.
 */
package com.pelnenor.mega.matcher.id.client;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.pelnenor.mega.matcher.id.client.internal.NResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class NMicrophoneV1 extends NMicrophone {

	private static final boolean DEBUG = false;
	private static final String TAG = NMicrophoneV1.class.getSimpleName();

	private static final int DEFAULT_SAMPLE_RATE = 44100;
	private static final int DEFAULT_BITS_PER_CHANNEL = 16;
	private static final int DEFAULT_CHANNEL_COUNT = 1;
	private static final int DEFAULT_AUDIO_SUB_TYPE = NAudioFormat.PCM;
	private static final int startCapturingTimeout = 10000;

	private static void check(Throwable th) {
		NResult.check(NResult.setLastError(th));
	}

	/**
	 * Marked volatile so that a format set on one thread is visible to the thread that starts
	 * capture.
	 */
	private volatile NAudioFormat currentFormat = null;
	private List<NAudioFormat> supportedFormats = new ArrayList<NAudioFormat>();

	private AudioRecord audioRecord = null;
	private int bufferSize;
	private byte[] audioBuffer = null;

	NMicrophoneV1(String id) {
		super(id);
		setId(id);
		currentFormat = new NAudioFormat();
		currentFormat.setMediaSubtype(DEFAULT_AUDIO_SUB_TYPE);
		currentFormat.setBitsPerChannel(DEFAULT_BITS_PER_CHANNEL);
		currentFormat.setChannelCount(DEFAULT_CHANNEL_COUNT);
		currentFormat.setSampleRate(DEFAULT_SAMPLE_RATE);
		supportedFormats = new ArrayList<NAudioFormat>();
		supportedFormats.add(currentFormat);
	}

	@Override
	NAudioFormat[] getAudioFormats() {
		return supportedFormats.toArray(new NAudioFormat[supportedFormats.size()]);
	}

	@Override
	NAudioFormat getCurrentAudioFormat() {
		return currentFormat;
	}

	@Override
	void setCurrentAudioFormat(NAudioFormat format) {
		// Null passes this check and is stored; any other format must be one the list contains.
		if (format != null && !supportedFormats.contains(format)) {
			throw new UnsupportedOperationException("Format is not supported");
		}
		currentFormat = format;
	}

	@Override
	NAudioData getAudioBuffer() {
		NAudioData audioData = null;
		// Reads into the reused audioBuffer. A zero or negative count (AudioRecord reports errors
		// as negative values) makes the method return null.
		int bytesRead = audioRecord.read(audioBuffer, 0, bufferSize);
		if (bytesRead > 0) {
			audioData = new NAudioData();
			audioData.sampleRate = currentFormat.getSampleRate();
			// Channel count, bit depth and subtype come from the constants; only the sample rate
			// comes from currentFormat.
			audioData.channelCount = DEFAULT_CHANNEL_COUNT;
			audioData.bitsPerChannel = DEFAULT_BITS_PER_CHANNEL;
			audioData.subtype = DEFAULT_AUDIO_SUB_TYPE;
			audioData.len = bytesRead;
			// Copies just the bytes read, so the returned data is not changed by the next read
			// into audioBuffer.
			audioData.buffer = Arrays.copyOf(audioBuffer, bytesRead);
		}
		return audioData;
	}

	@Override
	void startCapturing() {
		// A recorder still held from an earlier start is released before it is replaced.
		if (audioRecord != null) {
			audioRecord.release();
		}
		int monoStero = (DEFAULT_CHANNEL_COUNT == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
		int encodingFormat = (DEFAULT_BITS_PER_CHANNEL == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
		int minBufferSize = AudioRecord.getMinBufferSize(currentFormat.getSampleRate(), monoStero, encodingFormat);
		// For example, a minimum of 3,584 bytes makes bufferSize and audioBuffer 14,336 bytes, and
		// each read asks for that many bytes.
		bufferSize = minBufferSize * 4;

		audioBuffer = new byte[bufferSize];

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, currentFormat.getSampleRate(), monoStero, encodingFormat, bufferSize);

		audioRecord.startRecording();
		setCapturing(true);
	}

	@Override
	void stopCapturing() {
		try {
			// Only a started recorder is stopped and released. Failures are logged, and the flag
			// is cleared in every case.
			if (isCapturing()) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			setCapturing(false);
		}
	}

	@Override
	String getDisplayName() {
		return "Microphone";
	}
}
