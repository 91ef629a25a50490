/*
 * Base for one camera, keyed by an id and tracking whether it is capturing. Subclasses supply the
 * display name, frames, capture control and video formats, which the controller reaches by looking
 * cameras up by display name.
 */
package com.pelnenor.mega.matcher.id.client;

abstract class NCamera {

	private String mId = null;
	private boolean isCapturing = false;

	protected NCamera(String id) {
		mId = id;
	}

	protected String getId() {
		return mId;
	}

	protected boolean isCapturing() {
		return isCapturing;
	}

	protected void setCapturing(boolean capturing) {
		isCapturing = capturing;
	}

	abstract String getDisplayName();

	abstract NImageData getFrame();

	abstract void startCapturing();

	abstract void stopCapturing();

	abstract void captureStill();

	abstract NVideoFormat[] getVideoFormats();

	abstract NVideoFormat getCurrentVideoFormat();

	abstract void setCurrentVideoFormat(NVideoFormat videoFormat);

}
