/*
 * Describes an audio format by channel count, sample rate, bits per channel and a media subtype
 * code. Callers outside the package can only read these fields, because the setters are
 * package-private. clone copies all four fields and equals compares them.
 */
package com.pelnenor.mega.matcher.id.client;

public class NAudioFormat implements Cloneable {

	/**
	 * Subtype codes stored in subType and named by getMediaSubTypeAsString.
	 */
	public static final int UNKNOWN = 0;
	public static final int PCM     = 1;
	public static final int FLOAT   = 3;
	public static final int DTS     = 8;
	public static final int DRM     = 9;
	public static final int MSP1    = 10;
	public static final int MPEG    = 80;
	public static final int MP3     = 85;
	public static final int DOLBY_AC3_SPDIF = 146;
	public static final int RAW_AAC1 = 255;
	public static final int WM_AUDIO_V8 = 353;
	public static final int WM_AUDIO_V9 = 354;
	public static final int WM_AUDIO_LOSSLESS = 355;
	public static final int WMA_SPDIF = 356;
	public static final int ADTS = 0x1600;
	public static final int AAC = 0x1610;

	/**
	 * All fields start at 0, which for the subtype is UNKNOWN.
	 */
	private int channelCount = 0;
	private int sampleRate = 0;
	private int bitsPerChannel = 0;
	private int subType = 0;

	/*
	 * getters
	 */
	public int getChannelCount() {
		return channelCount;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getBitsPerChannel() {
		return bitsPerChannel;
	}

	public int getMediaSubType() {
		return subType;
	}

	public String getMediaSubTypeAsString() {
		switch(getMediaSubType()) {
		case UNKNOWN:
			return "UNKNOWN";
		case PCM:
			return "PCM";
		case FLOAT:
			return "FLOAT";
		case DTS:
			return "DTS";
		case DRM:
			return "DRM";
		case MSP1:
			return "MSP1";
		case MPEG:
			return "MPEG";
		case MP3:
			return "MP3";
		case DOLBY_AC3_SPDIF:
			return "DOLBY_AC3_SPDIF";
		case RAW_AAC1:
			return "RAW_AAC1";
		case WM_AUDIO_V8:
			return "WM_AUDIO_V8";
		case WM_AUDIO_V9:
			return "WM_AUDIO_V9";
		case WM_AUDIO_LOSSLESS:
			return "WM_AUDIO_LOSSLESS";
		case WMA_SPDIF:
			return "WMA_SPDIF";
		case ADTS:
			return "ADTS";
		case AAC:
			return "AAC";
		// Codes not listed here, such as 2, are named UNKNOWN, the same as code 0.
		default:
			return "UNKNOWN";
		}
	}

	@Override
	protected Object clone() {
		// Built through the setters instead of super.clone, so no CloneNotSupportedException can
		// arise.
		NAudioFormat cloneAudioFormat = new NAudioFormat();
		cloneAudioFormat.setChannelCount(channelCount);
		cloneAudioFormat.setSampleRate(sampleRate);
		cloneAudioFormat.setBitsPerChannel(bitsPerChannel);
		cloneAudioFormat.setMediaSubtype(subType);
		return cloneAudioFormat;
	}

	@Override
	public boolean equals(Object object) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(object instanceof NAudioFormat))
			return false;
		NAudioFormat format = (NAudioFormat)object;
		// Two formats with the same four values are equal even when they are different objects,
		// e.g. a clone equals its source.
		if ((channelCount == format.getChannelCount())
				&& (sampleRate == format.getSampleRate())
				&& (bitsPerChannel == format.getBitsPerChannel())
				&& (subType == format.getMediaSubType())) {
			return true;
		}
		return false;
	}

	/*
	 * setters
	 */
	void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	void setBitsPerChannel(int bitsPerChannel) {
		this.bitsPerChannel = bitsPerChannel;
	}

	void setMediaSubtype(int mediaSubType) {
		this.subType = mediaSubType;
	}

}
