/*
 * Package-private mutable record of one image frame. Every number starts at -1, pixels at null and
 * isFinal at false until the fields are filled.
 */
package com.pelnenor.mega.matcher.id.client;

class NImageData {
	int orientation;
	int viewTransform;
	int transform;
	int height;
	int width;
	int subtype;
	byte[] pixels;
	int len;
	boolean isFinal;

	NImageData() {
		orientation = -1;
		viewTransform = -1;
		transform = -1;
		height = -1;
		width = -1;
		subtype = -1;
		pixels = null;
		len = -1;
		isFinal = false;
	}
}
