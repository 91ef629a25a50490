package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;
import com.pelnenor.face.verification.client.internal.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Enumerates operation result status.
 * @see NFaceVerificationClient
 */

public enum NStatus implements NEnum {

	NONE(0),

	/**
	 * Operation succeeded.
	 */
	SUCCESS(1),

	/**
	 * Time for completing operation expired.
	 */
	TIMEOUT(2),

	/**
	 * Operation was canceled.
	 */
	CANCELED(3),

	/**
	 * The quality of captured object does not meet a quality threshold.
	 */
	BAD_QUALITY(4),

	/**
	 * No matching template was found.
	 */
	MATCH_NOT_FOUND(5),

	/**
	 * No camera was found.
	 */
	CAMERA_NOT_FOUND(6),

	/**
	 * No appropriate face is found.
	 */
	FACE_NOT_FOUND(7),

	/**
	 * Liveness check failed to verify that the object is alive.
	 */
	LIVENESS_CHECK_FAILED(8),

	/**
	 * The detected face is blurred.
	 */
	BAD_SHARPNESS(9),

	/**
	 * The detected face contains too much noise.
	 */
	TOO_NOISY(10),

	/**
	 * The detected face contains lighting that is too dark or too bright.
	 */
	BAD_LIGHTING(11),

	/**
	 * The detected face is partially occluded.
	 */
	OCCLUSION(12),

	/**
	 * The detected face orientation is incorrect.
	 */
	BAD_POSE(13),

	/**
	 * There are too many objects in the image.
	 */
	TOO_MANY_OBJECTS(14),

	/**
	 * A mask was detected on the face.
	 */
	MASK_DETECTED(15),

	/**
	 * The checked template is already enrolled.
	 */
	DUPLICATE_FOUND(16),

	/**
	 * The checked template used the same ID.
	 */
	DUPLICATE_ID(17),

	/**
	 * The detected face is blurred by motion.
	 */
	MOTION_BLUR(18),

	/**
	 * The detected face contains compression artifacts.
	 */
	COMPRESSION_ARTIFACTS(19),

	/**
	 * The check failed because face is too far.
	 */
	TOO_FAR(20),

	/**
	 * The check failed because face is too close.
	 */
	TOO_CLOSE(21),

	/**
	 * The operation failed.
	 */
	FAILED(22),
	
	/**
	 * Other error.
	 */
	INTERNAL_ERROR(999);

	private static final Map<Integer, NStatus> lookup = NTypes.getEnumMap(NStatus.class);

	private int value;

	/** {@inheritDoc} */
	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Gets enumeration value corresponding to the specified integer value.
	 * @param id Integer value to select enumeration by.
	 * @return Enumeration value corresponding to the specified integer value.
	 */
	public static NStatus get(int id) {
		return NTypes.getEnum(id, lookup);
	}

	private NStatus(int value) {
		this.value = value;
	}

	static {
		Native.register(NStatus.class, NFaceVerificationClient.NATIVE_LIBRARY);
	}
}
