package com.pelnenor.face.verification.client;

import com.pelnenor.face.verification.client.internal.NEnum;

/**
 * The numeric values are what gets written into image transform fields. They are laid out as
 * rotation index (0 to 3) plus 4 for an x flip, 8 for a y flip and 12 for both.
 */
enum NFaceVerificationImageFlipType implements NEnum {

	/**
	 * No rotation, no flipping.
	 */
	ROTATE_NONE_FLIP_NONE(0),
	/**
	 * 90 degrees clockwise rotation and no flipping.
	 */
	ROTATE_90_FLIP_NONE(1),
	/**
	 * 180 degrees clockwise rotation and no flipping.
	 */
	ROTATE_180_FLIP_NONE(2),
	/**
	 * 270 degrees clockwise rotation and no flipping.
	 */
	ROTATE_270_FLIP_NONE(3),
	/**
	 * No rotation, flip x-axis.
	 */
	ROTATE_NONE_FLIP_X(4),
	/**
	 * 90 degrees clockwise rotation, flip x-axis.
	 */
	ROTATE_90_FLIP_X(5),
	/**
	 * 180 degrees clockwise rotation, flip x-axis.
	 */
	ROTATE_180_FLIP_X(6),
	/**
	 * 270 degrees clockwise rotation, flip x-axis.
	 */
	ROTATE_270_FLIP_X(7),
	/**
	 * No rotation, flip y-axis.
	 */
	ROTATE_NONE_FLIP_Y(8),
	/**
	 * 90 degrees clockwise rotation, flip y-axis.
	 */
	ROTATE_90_FLIP_Y(9),
	/**
	 * 180 degrees clockwise rotation, flip y-axis.
	 */
	ROTATE_180_FLIP_Y(10),
	/**
	 * 270 degrees clockwise rotation, flip y-axis.
	 */
	ROTATE_270_FLIP_Y(11),
	/**
	 * No rotation, flip x-axis and y-axis.
	 */
	ROTATE_NONE_FLIP_XY(12),
	/**
	 * 90 degrees clockwise rotation, flip x-axis and y-axis.
	 */
	ROTATE_90_FLIP_XY(13),
	/**
	 * 180 degrees clockwise rotation, flip x-axis and y-axis.
	 */
	ROTATE_180_FLIP_XY(14),
	/**
	 * 270 degrees clockwise rotation, flip x-axis and y-axis.
	 */
	ROTATE_270_FLIP_XY(15),
	/**
	 * No transformation specified.
	 */
	UNSPECIFIED(-1);

	private int value;

	private NFaceVerificationImageFlipType(int value) {
		this.value = value;
	}

	/**
	 * UNSPECIFIED returns -1, which getFrame never writes because it resolves the type first.
	 */
	public int getValue() {
		return value;
	}
}
