/*
 * Gives each enum constant the integer code used on the native side.
 */
package com.pelnenor.face.verification.client.internal;

public interface NEnum {
	int getValue();
}
