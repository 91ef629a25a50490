package com.pelnenor.face.verification.client;

import java.util.EventObject;

/**
 * Image capturing preview event.
 */
public final class NCapturePreviewEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private NCapturePreview capturePreview;

	/**
	 * Creates a new instance of the event.
	 * @param eventInfo
	 * Latest preview frame.
	 */
	public NCapturePreviewEvent(NCapturePreview eventInfo) {
		// A fresh placeholder Object is the source because EventObject rejects a null source. The
		// frame itself is carried in capturePreview.
		super(new Object());
		this.capturePreview = eventInfo;
	}

	/**
	 * @return Latest preview frame.
	 */
	public NCapturePreview getCapturePreview() {
		return capturePreview;
	}
}
