package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.EnumSet;
import java.util.Map;

/**
 * Enumerates actions possible to track by <b>Active liveness detection</b>.
 */
public enum NLivenessAction implements NEnum {

	/** Keep still. */
	KEEP_STILL		(0x00000001),
	/** Blink. */
	BLINK			(0x00000002),
	/** Rotate yaw and return to center. */
	ROTATE_YAW		(0x00000004),
	/** Keep rotating yaw to left and right. */
	KEEP_ROTATING_YAW (0x00000008),
	/** Turn face to center. */
	TURN_TO_CENTER	(0x00000010),
	/** Turn face to left. */
	TURN_LEFT		(0x00000020),
	/** Turn face to right. */
	TURN_RIGHT		(0x00000040),
	/** Turn face to up. */
	TURN_UP			(0x00000080),
	/** Turn face to down. */
	TURN_DOWN		(0x00000100),
	/** Move closer. */
	MOVE_CLOSER		(0x00000200),
	/** Move back. */
	MOVE_BACK		(0x00000400);

	/**
	 * Each constant is a distinct single bit, so several actions can be combined into one int and
	 * split back apart with getSet.
	 */
	private int value;

	private NLivenessAction(int v) {
		value = v;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Gets enumeration value corresponding to the specified integer value.
	 * @param id Integer value to select enumeration by.
	 * @return Enumeration value corresponding to the specified integer value.
	 */
	public static NLivenessAction get(int id) {
		// The lookup is built from every constant's getValue, so only exact single-flag values map
		// to a constant; combined flags must go through getSet.
		return NTypes.getEnum(id, lookup);
	}

	/**
	 * Gets a set of enumeration values that match the given value flags.
	 * 
	 * @param flags Flags to determine set of values.
	 * @return A set of enumeration values that match the given value flags.
	 */
	public static EnumSet<NLivenessAction> getSet(int flags) {
		return NTypes.getEnumSet(flags, lookup, NLivenessAction.class);
	}

	/**
	 * This map is built when the class is initialized, before the static block below registers the
	 * native library.
	 */
	private static final Map<Integer, NLivenessAction> lookup = NTypes.getEnumMap(NLivenessAction.class);

	static {
		// Binds this class's native methods to the client library; the enum itself declares none,
		// but loading the library here ties its initialization to this type.
		Native.register(NLivenessAction.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}
}
