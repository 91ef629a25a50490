/*
 * Event that carries one NCapturePreview to listeners; its source is a new plain Object, not the
 * object that raised it.
 */
package com.pelnenor.mega.matcher.id.client;

import java.util.EventObject;

public final class NCapturePreviewEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private NCapturePreview capturePreview;

    public NCapturePreviewEvent(NCapturePreview eventInfo) {
        super(new Object());
        this.capturePreview = eventInfo;
    }

    public NCapturePreview getCapturePreview()
    {
        return capturePreview;
    }
}
