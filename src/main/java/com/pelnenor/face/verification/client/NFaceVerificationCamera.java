/*
 * Abstract base for one camera device. It holds the id given at construction and a capturing flag
 * that subclasses set through setCapturing. Subclasses supply the display name, frame access,
 * capture control and video formats.
 */
package com.pelnenor.face.verification.client;

abstract class NFaceVerificationCamera {

	private String mId = null;
	private boolean isCapturing = false;

	protected NFaceVerificationCamera(String id) {
		mId = id;
	}

	protected String getId() {
		return mId;
	}

	protected boolean isCapturing() {
		return isCapturing;
	}

	protected void setCapturing(boolean isCapturing) {
		this.isCapturing = isCapturing;
	}

	abstract String getDisplayName();

	abstract NFaceVerificationImageData getFrame();

	abstract void startCapturing();

	abstract void stopCapturing();

	abstract void captureStill();

	abstract NVideoFormat[] getVideoFormats();

	abstract NVideoFormat getCurrentVideoFormat();

	abstract void setCurrentVideoFormat(NVideoFormat format);

}
