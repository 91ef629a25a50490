package com.pelnenor.face.verification.client;

import java.util.EventListener;

/**
 * Listener of {@link NCapturePreviewEvent}.
 */
public interface NCapturePreviewListener extends EventListener {

	/**
	 * Called, when preview event occurs.
	 * @param event Event occured.
	 */
	public void capturePreview(NCapturePreviewEvent event);

}
