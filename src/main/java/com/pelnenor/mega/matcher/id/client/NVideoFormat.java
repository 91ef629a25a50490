/*
 * Describes one video format by width, height, a minimum and maximum frame rate, and an integer
 * media subtype taken from the constants below. All values start at zero and change only through
 * package-private setters, so code outside this package can read a format but cannot alter it,
 * except through the array that getFrameRate returns. equals and hashCode both use all five
 * numbers, so two formats with the same values compare and hash alike. clone builds an independent
 * instance holding the same values.
 */
package com.pelnenor.mega.matcher.id.client;

public class NVideoFormat implements Cloneable {

	/**
	 * Subtype codes; UNKNOWN equals the default subType of 0 and has no case of its own in
	 * getMediaSubTypeAsString.
	 */
	public static final int UNKNOWN = 0;
	public static final int RGB24 = 20;
	public static final int ARGB32 = 21;
	public static final int RGB32 = 22;
	public static final int RGB555 = 24;
	public static final int RGB565 = 23;
	public static final int RGB8 = 41;
	public static final int L8 = 50;
	public static final int L16 = 81;
	public static final int AI44 = 0x34344941;
	public static final int AYUV = 0x56555941;
	public static final int YUY2 = 0x32595559;
	public static final int YVYU = 0x55595659;
	public static final int YVU9 = 0x39555659;
	public static final int UYVY = 0x59565955;
	public static final int NV11 = 0x3131564E;
	public static final int NV12 = 0x3231564E;
	public static final int NV21 = 0x3132564E;
	public static final int YV12 = 0x32315659;
	public static final int I420 = 0x30323449;
	public static final int IYUV = 0x56555949;
	public static final int Y210 = 0x30313259;
	public static final int Y216 = 0x36313259;
	public static final int Y410 = 0x30313459;
	public static final int Y416 = 0x36313459;
	public static final int Y41P = 0x50313459;
	public static final int Y41T = 0x54313459;
	public static final int Y42T = 0x54323459;
	public static final int P210 = 0x30313250;
	public static final int P216 = 0x36313250;
	public static final int P010 = 0x30313050;
	public static final int P016 = 0x36313050;
	public static final int V210 = 0x30313276;
	public static final int V216 = 0x36313276;
	public static final int V410 = 0x30313476;
	public static final int MP43 = 0x3334504D;
	public static final int MP4S = 0x5334504D;
	public static final int M4S2 = 0x3253344D;
	public static final int MP4V = 0x5634504D;
	public static final int WMV1 = 0x31564D57;
	public static final int WMV2 = 0x32564D57;
	public static final int WMV3 = 0x33564D57;
	public static final int WVC1 = 0x31435657;
	public static final int MSS1 = 0x3153534D;
	public static final int MSS2 = 0x3253534D;
	public static final int MPG1 = 0x3147504D;
	public static final int DVSL = 0x6C737664;
	public static final int DVSD = 0x64737664;
	public static final int DVHD = 0x64687664;
	public static final int DV25 = 0x35327664;
	public static final int DV50 = 0x30357664;
	public static final int DVH1 = 0x31687664;
	public static final int DVC = 0x20637664;
	public static final int H264 = 0x34363248;
	public static final int MJPG = 0x47504A4D;
	public static final int DX50 = 0x30355844;

	private int width = 0;
	private int height = 0;
	private int subType = 0;
	/**
	 * Index 0 holds the minimum and index 1 the maximum frame rate, matching the parameter order
	 * of setFrameRate.
	 */
	private int[] framerate = { 0, 0 };

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Returns the internal array itself, so writing into it changes this format and its equals and
	 * hashCode results.
	 */
	public int[] getFrameRate() {
		return framerate;
	}

	public int getMediaSubType() {
		return subType;
	}

	/**
	 * Returns the name of the matching constant, e.g. a subType equal to NV21 gives "NV21"; any
	 * value not listed, including UNKNOWN, falls to the default branch and gives "UNKNOWN".
	 */
	public String getMediaSubTypeAsString() {
		int subtype = getMediaSubType();
		switch (subtype) {
		case RGB24:
			return "RGB24";
		case RGB32:
			return "RGB32";
		case RGB565:
			return "RGB565";
		case RGB555:
			return "RGB555";
		case RGB8:
			return "RGB8";
		case L8:
			return "L8";
		case L16:
			return "L16";
		case ARGB32:
			return "ARGB32";
		case AI44:
			return "AI44";
		case AYUV:
			return "AYUV";
		case YUY2:
			return "YUY2";
		case YVYU:
			return "YVYU";
		case YVU9:
			return "YVU9";
		case UYVY:
			return "UYVY";
		case NV11:
			return "NV11";
		case NV12:
			return "NV12";
		case NV21:
			return "NV21";
		case YV12:
			return "YV12";
		case I420:
			return "I420";
		case IYUV:
			return "IYUV";
		case Y210:
			return "Y210";
		case Y216:
			return "Y216";
		case Y410:
			return "Y410";
		case Y416:
			return "Y416";
		case Y41P:
			return "Y41P";
		case Y41T:
			return "Y41T";
		case Y42T:
			return "Y42T";
		case P210:
			return "P210";
		case P216:
			return "P216";
		case P010:
			return "P010";
		case P016:
			return "P016";
		case V210:
			return "V210";
		case V216:
			return "V216";
		case V410:
			return "V410";
		case MP43:
			return "MP43";
		case MP4S:
			return "MP4S";
		case M4S2:
			return "M4S2";
		case MP4V:
			return "MP4V";
		case WMV1:
			return "WMV1";
		case WMV2:
			return "WMV2";
		case WMV3:
			return "WMV3";
		case WVC1:
			return "WVC1";
		case MSS1:
			return "MSS1";
		case MSS2:
			return "MSS2";
		case MPG1:
			return "MPG1";
		case DVSL:
			return "DVSL";
		case DVSD:
			return "DVSD";
		case DVHD:
			return "DVHD";
		case DV25:
			return "DV25";
		case DV50:
			return "DV50";
		case DVH1:
			return "DVH1";
		case DVC:
			return "DVC";
		case H264:
			return "H264";
		case MJPG:
			return "MJPG";
		case DX50:
			return "DX50";
		default:
			return "UNKNOWN";
		}
	}

	@Override
	protected Object clone() {
		// Builds a new instance through the setters instead of calling super.clone, so the copy
		// gets its own framerate array and changes to one array never reach the other.
		NVideoFormat format = new NVideoFormat();
		format.setWidth(width);
		format.setHeight(height);
		format.setFrameRate(getFrameRate()[0], getFrameRate()[1]);
		format.setMediaSubType(subType);

		return format;
	}

	/**
	 * Compares width, height, both frame-rate bounds and subtype, the same values hashCode uses.
	 */
	@Override
	public boolean equals(Object o) {
		// Also returns false for null, because instanceof is false for a null reference.
		if (!(o instanceof NVideoFormat)) {
			return false;
		}

		NVideoFormat format = (NVideoFormat) o;

		if ((width != format.getWidth()) || (height != format.getHeight()) || (framerate[0] != format.getFrameRate()[0])
				|| (framerate[1] != format.getFrameRate()[1]) || (subType != format.getMediaSubType())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the five values that equals compares, so any two equal formats produce
		// the same hash.
		return java.util.Arrays.hashCode(new int[] { width, height, framerate[0], framerate[1], subType });
	}

	/**
	 * The setters are package-private, so only classes in this package can fill in a format.
	 */
	void setWidth(int width) {
		this.width = width;
	}

	void setHeight(int height) {
		this.height = height;
	}

	void setFrameRate(int minFrameRate, int maxFrameRate) {
		// Writes into the existing array instead of replacing it, so an array already returned by
		// getFrameRate sees the new bounds.
		this.framerate[0] = minFrameRate;
		this.framerate[1] = maxFrameRate;
	}

	void setMediaSubType(int mediaSubType) {
		this.subType = mediaSubType;
	}
}
