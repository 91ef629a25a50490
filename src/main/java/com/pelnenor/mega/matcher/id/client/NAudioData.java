/*
 * Carries raw audio samples and their format, with -1 meaning not set.
 */
package com.pelnenor.mega.matcher.id.client;

class NAudioData {

	int bitsPerChannel = -1;
	int channelCount   = -1;
	int sampleRate     = -1;
	int subtype        = -1;
    byte[] buffer 	   = null;
    int len 		   = -1;

}
