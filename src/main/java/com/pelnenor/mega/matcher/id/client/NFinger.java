/*
 * Read-only record of one finger result: a quality byte, an estimated position, and a plain and a
 * binarized bitmap. Only getters exist, so the fields are filled through their protected access.
 */
package com.pelnenor.mega.matcher.id.client;

import android.graphics.Bitmap;

public class NFinger {
	
	protected byte quality;
	protected NFingerPosition position;
	protected Bitmap image;
	protected Bitmap imageBinarized;
	
	/**
	 * A new finger has UNKNOWN position, no images and quality 0 until its fields are filled.
	 */
	public NFinger() {
		position = NFingerPosition.UNKNOWN;
		image = null;
		imageBinarized = null;
	}
	
	public byte getQuality() {
		return quality;
	}
	
	public NFingerPosition getEstimatedPosition() {
		return position;
	}
	
	public Bitmap getImage() {
		return image;
	}
	
	public Bitmap getImageBinarized() {
		return imageBinarized;
	}

}
