/*
 * Maps the integer status codes reported by the native library to named constants and back.
 */
package com.pelnenor.mega.matcher.id.client;

import com.pelnenor.mega.matcher.id.client.internal.NEnum;
import com.pelnenor.mega.matcher.id.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum NStatus implements NEnum {
	NONE(0),
	SUCCESS(1),
	TIMEOUT(2),
	CANCELED(3),
	BAD_QUALITY(4),
	MATCH_NOT_FOUND(5),
	CAMERA_NOT_FOUND(6),
	FACE_NOT_FOUND(7),
	LIVENESS_CHECK_FAILED(8),
	BAD_SHARPNESS(9),
	TOO_NOISY(10),
	BAD_LIGHTING(11),
	OCCLUSION(12),
	BAD_POSE(13),
	TOO_MANY_OBJECTS(14),
	MASK_DETECTED(15),
	DUPLICATE_FOUND(16),
	DUPLICATE_ID(17),
	MOTION_BLUR(18),
	COMPRESSION_ARTIFACTS(19),
	TOO_FAR(20),
	TOO_CLOSE(21),
	FAILED(22),
	INTERNAL_ERROR(999);

	/**
	 * Keyed by each constant's value, not its ordinal, so get still finds INTERNAL_ERROR at 999.
	 */
	private static final Map<Integer, NStatus> lookup = NTypes.getEnumMap(NStatus.class);

	static {
		Native.register(NStatus.class, MegaMatcherIdClient.NATIVE_LIBRARY);
	}

	/**
	 * Looks up a native code in lookup; what an unlisted code yields is decided by NTypes.getEnum.
	 */
	public static NStatus get(int value) {
		return NTypes.getEnum(value, lookup);
	}

	private int value;

	private NStatus(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
