package com.pelnenor.face.verification.client;

/**
 * Contains video format information.
 * @see NFaceVerificationClient
 */

public class NVideoFormat implements Cloneable {

	/**
	 * Unknown video format.
	 */
	public static final int UNKNOWN = 0x0;

	/**
	 * 24-bit RGB.
	 */
	public static final int RGB24 = 0x14;

	/**
	 * 32-bit ARGB.
	 */
	public static final int ARGB32 = 0x15;

	/**
	 * 32-bit RGB.
	 */
	public static final int RGB32 = 0x16 ;

	/**
	 * 16-bit RGB 565.
	 */
	public static final int RGB565 = 0x17;

	/**
	 * 16-bit RGB 555.
	 */
	public static final int RGB555 = 0x18;

	/**
	 * 8 bit RGB.
	 */
	public static final int RGB8 = 0x29;

	/**
	 * 8-bit single channel (grayscale).
	 */
	public static final int L8 = 0x32;

	/**
	 * 16-bit single channel (grayscale).
	 */
	public static final int L16 = 0x51;

	/**
	 * The numeric codes are four ASCII characters packed little-endian; the trailing comment shows
	 * them in reversed byte order.
	 */
	public static final int AI44 = 0x34344941; // '44IA';

	/**
	 * Packed 4:4:4 YUV, 8 bit/channel.
	 */
	public static final int AYUV = 0x56555941; // 'VUYA';

	/**
	 * Packed 4:2:2 YUV, Y-U-Y-V.
	 */
	public static final int YUY2 = 0x32595559; // '2YUY';

	/**
	 * Packed 4:2:2 YUV, Y-V-Y-U.
	 */
	public static final int YVYU = 0x55595659; // 'UYVY'

	/**
	 * 4:1:0 YVU, planar 8 bit/channel.
	 */
	public static final int YVU9 = 0x39555659; //'9UVY'

	/**
	 * Packed 4:2:2 YUV, U-Y-V-Y.
	 */
	public static final int UYVY = 0x59565955; // 'YVYU';

	public static final int NV11 = 0x3131564E; //'11VN'

	/**
	 * 4:2:0 YUV, planar Y plane, separate 8 bit/channel UV plane.
	 */
	public static final int NV12 = 0x3231564E; // '21VN'

	public static final int NV21 = 0x3132564E; //'12VN'

	public static final int YV12 = 0x32315659; //'21VY'

	/**
	 * Planar YUV, 8 bit/channel.
	 */
	public static final int I420 = 0x30323449; //'024I'

	/**
	 * Planar YUV, 8 bit/channel.
	 */
	public static final int IYUV = 0x56555949; //'VUYI'

	/**
	 * Packed 4:2:2 YUV, 10 bit/channel.
	 */
	public static final int Y210 = 0x30313259; //'012Y'

	/**
	 * Packed 4:2:2 YUV, 16 bit/channel.
	 */
	public static final int Y216 = 0x36313259; //'612Y'

	/**
	 * Packed 4:4:4 YUV, 10 bit/channel.
	 */
	public static final int Y410 = 0x30313459; //'014Y'

	/**
	 * Packed 4:4:4 YUV, 16 bit/channel.
	 */
	public static final int Y416 = 0x36313459; //'614Y'

	public static final int Y41P = 0x50313459; //'P14Y'

	public static final int Y41T = 0x54313459; //'T14Y'

	public static final int Y42T = 0x54323459; //'T24Y'

	/**
	 * Semi-Planar 4:2:2, 10 bit/channel.
	 */
	public static final int P210 = 0x30313250; //'012P'

	/**
	 * Semi-Planar 4:2:2, 16 bit/channel.
	 */
	public static final int P216 = 0x36313250; //'612P'

	/**
	 * Semi-Planar 4:2:0, 10 bit/channel.
	 */
	public static final int P010 = 0x30313050; //'010P'

	/**
	 * Semi-Planar 4:2:0, 16 bit/channel.
	 */
	public static final int P016 = 0x36313050; //'610P'

	public static final int V210 = 0x30313276; //'012v'

	public static final int V216 = 0x36313276; //'612v'

	public static final int V410 = 0x30313476; //'014v'

	public static final int MP43 = 0x3334504D;//'34PM'

	public static final int MP4S = 0x5334504D;//'S4PM'

	public static final int M4S2 = 0x3253344D;//'2S4M'

	public static final int MP4V = 0x5634504D;//'V4PM'

	public static final int WMV1 = 0x31564D57;//'1VMW'

	public static final int WMV2 = 0x32564D57;//'2VMW'

	public static final int WMV3 = 0x33564D57;//'3VMW'

	public static final int WVC1 = 0x31435657;//'1CVW'

	public static final int MSS1 = 0x3153534D;//'1SSM'

	public static final int MSS2 = 0x3253534D;//'2SSM'

	public static final int MPG1 = 0x3147504D;//'1GPM'

	public static final int DVSL = 0x6C737664;//'lsvd'

	public static final int DVSD = 0x64737664;//'dsvd'

	public static final int DVHD = 0x64687664;//'dhvd'

	public static final int DV25 = 0x35327664;//'52vd'

	public static final int DV50 = 0x30357664;//'05vd'

	public static final int DVH1 = 0x31687664;//'1hvd'

	public static final int DVC = 0x20637664;//' cvd'

	public static final int H264 = 0x34363248;//'462H'

	public static final int MJPG = 0x47504A4D;//'GPJM'

	public static final int DX50 = 0x30355844;//'05XD'

	private int width = 0;
	private int height = 0;
	private int subType = 0;
	/**
	 * Holds the minimum frame rate at index 0 and the maximum at index 1, as written by
	 * setFrameRate.
	 */
	private int framerate[] = { 0, 0 };

	/**
	 * Gets width of the video frames.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Gets height of the video frames.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Returns the internal array itself, so writing to it changes this format and how it compares
	 * in equals.
	 */
	public int[] getFrameRate() {
		return framerate;
	}

	/**
	 * Gets the media subtype of the video.
	 */
	public int getMediaSubType() {
		return subType;
	}

	/**
	 * Gets the media subtype of the video as string.
	 */
	public String getMediaSubTypeAsString() {
		// Any code without a case, including UNKNOWN and codes set from native data that are not
		// listed here, gives "UNKNOWN".
		switch (getMediaSubType()) {
		case RGB24:
			return "RGB24";
		case RGB32:
			return "RGB32";
		case ARGB32:
			return "ARGB32";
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
		case WVC1:
			return "WVC1";
		case MSS1:
			return "MSS1";
		case MSS2:
			return "MSS2";
		case WMV1:
			return "WMV1";
		case WMV2:
			return "WMV2";
		case WMV3:
			return "WMV3";
		case MP43:
			return "MP43";
		case M4S2:
			return "M4S2";
		case MP4S:
			return "MP4S";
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

	/**
	 * Copies the frame rates into the new object's own array, so the clone shares no state with
	 * the original.
	 */
	@Override
	protected Object clone() {
		NVideoFormat nvf = new NVideoFormat();
		nvf.setWidth(width);
		nvf.setHeight(height);
		nvf.setFrameRate(getFrameRate()[0], getFrameRate()[1]);
		nvf.setMediaSubType(subType);
		return nvf;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NVideoFormat)) {
			return false;
		}
		NVideoFormat nvf = (NVideoFormat) obj;
		if (width == nvf.getWidth() && height == nvf.getHeight() && framerate[0] == nvf.getFrameRate()[0] && framerate[1] == nvf.getFrameRate()[1] && subType == nvf.getMediaSubType()) {
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new int[] { width, height, framerate[0], framerate[1], subType });
	}

	/**
	 * The setters are package-private, so only code in this package can fill in a format after it
	 * is created.
	 */
	void setWidth(int width) {
		this.width = width;
	}

	void setHeight(int height) {
		this.height = height;
	}

	void setFrameRate(int min, int max) {
		this.framerate[0] = min;
		this.framerate[1] = max;
	}

	void setMediaSubType(int subType) {
		this.subType = subType;
	}
}
