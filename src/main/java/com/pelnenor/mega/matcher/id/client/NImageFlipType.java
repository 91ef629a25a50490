/*
 * Encodes a rotation and flip pair as one int: the rotation step (0 to 3, each 90 degrees) plus 4
 * times the flip index (none, X, Y, XY). For example, ROTATE_90_FLIP_Y = 1 + 4×2 = 9. UNSPECIFIED
 * is -1, and there is no reverse lookup.
 */
package com.pelnenor.mega.matcher.id.client;

import com.pelnenor.mega.matcher.id.client.internal.NEnum;

enum NImageFlipType implements NEnum {
	ROTATE_NONE_FLIP_NONE(0),
	ROTATE_90_FLIP_NONE(1),
	ROTATE_180_FLIP_NONE(2),
	ROTATE_270_FLIP_NONE(3),

	ROTATE_NONE_FLIP_X(4),
	ROTATE_90_FLIP_X(5),
	ROTATE_180_FLIP_X(6),
	ROTATE_270_FLIP_X(7),

	ROTATE_NONE_FLIP_Y(8),
	ROTATE_90_FLIP_Y(9),
	ROTATE_180_FLIP_Y(10),
	ROTATE_270_FLIP_Y(11),

	ROTATE_NONE_FLIP_XY(12),
	ROTATE_90_FLIP_XY(13),
	ROTATE_180_FLIP_XY(14),
	ROTATE_270_FLIP_XY(15),

	UNSPECIFIED(-1);

	private int value;

	private NImageFlipType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {

		return value;
	}
}
