package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Enumerates liveness detection modes.
 */
public enum NLivenessMode implements NEnum {

	/**
	 * No liveness detection is to be performed.
	 */
	NONE(0),
	/**
	 * Only passive liveness detection is to be performed.
	 */
	PASSIVE(0x00000001),
	/**
	 * Only active liveness detection is to be performed.
	 */
	ACTIVE(0x00000002),
	/**
	 * Both passive and active liveness detection is to be performed.
	 */
	PASSIVE_AND_ACTIVE(0x00000003),
	/**
	 * Simple active liveness detection check is to be performed.
	 */
	SIMPLE(0x00000004),
	/**
	 * Custom liveness detection settings are to be used.
	 */
	CUSTOM(0x00000005),
	/**
	 * Passive liveness detection with blink check.
	 */
	PASSIVE_WITH_BLINK(0x00000006);

	/**
	 * Unlike NLivenessAction, these values are plain codes rather than flags, even though
	 * PASSIVE_AND_ACTIVE equals PASSIVE | ACTIVE.
	 */
	private int value;

	/**
	 * Keyed by getValue, so an integer from native code resolves only when it equals one of the
	 * codes 0 to 6 exactly.
	 */
	private static final Map<Integer, NLivenessMode> lookup = NTypes.getEnumMap(NLivenessMode.class);

	private NLivenessMode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Gets enumeration value corresponding to the specified integer value.
	 *
	 * @param id Integer value to select enumeration with.
	 * @return Enumeration value corresponding to the specified integer value.
	 */
	public static NLivenessMode get(int id) {
		return NTypes.getEnum(id, lookup);
	}

	static {
		// Registers the client library when the enum is first used, even though this type declares
		// no native methods.
		Native.register(NLivenessMode.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}
}
