/*
 * Lets an enum constant give the integer code used in native calls.
 */
package com.pelnenor.mega.matcher.id.client.internal;

public interface NEnum {
	
	int getValue();	
}
