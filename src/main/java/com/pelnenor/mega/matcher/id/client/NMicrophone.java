/*
 * Abstract microphone that keeps an id and a capturing flag. Naming, starting and stopping
 * capture, reading buffers and choosing formats are left to subclasses, which update the flag
 * themselves through setCapturing.
 */
package com.pelnenor.mega.matcher.id.client;

abstract class NMicrophone {

	private boolean isCapturing = false;
	private String mId = null;

	protected NMicrophone(String id) {
		mId = id;
	}

	protected String getId() {
		return mId;
	}

	protected void setId(String id) {
		mId = id;
	}

	protected boolean isCapturing() {
		return isCapturing;
	}

	protected void setCapturing(boolean b) {
		isCapturing = b;
	}

	abstract String getDisplayName();

	abstract NAudioData getAudioBuffer();

	abstract void startCapturing();

	abstract void stopCapturing();

	abstract NAudioFormat[] getAudioFormats();

	abstract NAudioFormat getCurrentAudioFormat();

	abstract void setCurrentAudioFormat(NAudioFormat format);
}
