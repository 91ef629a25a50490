/*
 * Listener called with one NCapturePreviewEvent per delivered capture preview.
 */
package com.pelnenor.mega.matcher.id.client;

import java.util.EventListener;

public interface NCapturePreviewListener extends EventListener 
{
	void capturePreview(NCapturePreviewEvent event);
}
