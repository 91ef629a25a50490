/*
 * Holds one frame's pixels and metadata; -1 marks an unfilled field.
 */
package com.pelnenor.face.verification.client;

class NFaceVerificationImageData {

	int width = -1;
	int height = -1;
	int orientation = -1;
	int transform = -1;
	int viewTransform = -1; 
	int subtype = -1;
	byte[] pixels = null;
	int len = -1;
	boolean isFinal = false;
}
