/*
 * Models one display mode as width, height, a scan flag (true for progressive "p", false for
 * interlaced "i") and an integer frame rate, and converts it to and from text identifiers. parseId
 * reads ids such as "1080p60", "1920x1080p60" or "best:2160p24", and toId, toFormatId and toString
 * write them back. parseAmlogic and toAmlogicId handle the form that ends in "hz". Rate
 * comparisons in match, almostMatch and matchFps pass both rates through platformFps, whose result
 * depends on the static ratesInfo shared by every instance, so that field must be set before
 * comparing.
 */
package com.galdato.shell.afr;

public class VideoMode
{
	/**
	 * Values for ratesInfo; platformFps rewrites rates only for LOWER and UPPER, so UNKNOWN and
	 * ALL compare rates unchanged.
	 */
	public static final int RATES_INFO_UNKNOWN = 0;
	public static final int RATES_INFO_LOWER = 1;
	public static final int RATES_INFO_UPPER = 2;
	public static final int RATES_INFO_ALL = 3;
	public static final int VIDEO_MODE_RESOLUTION_GROUP_SD = 0;
	public static final int VIDEO_MODE_RESOLUTION_GROUP_HD_READY = 1;
	public static final int VIDEO_MODE_RESOLUTION_GROUP_HD = 2;
	public static final int VIDEO_MODE_RESOLUTION_GROUP_UHD = 3;
	public static final int VIDEO_MODE_RESOLUTION_GROUP_8K = 4;
	public static final int VIDEO_MODE_TMDS_GROUP_SD = 0;
	public static final int VIDEO_MODE_TMDS_GROUP_ED = 1;
	public static final int VIDEO_MODE_TMDS_GROUP_HD_READY = 2;
	public static final int VIDEO_MODE_TMDS_GROUP_HD = 3;
	public static final int VIDEO_MODE_TMDS_GROUP_UHD_HALF = 4;
	public static final int VIDEO_MODE_TMDS_GROUP_UHD_FULL = 5;
	public static final int VIDEO_MODE_TMDS_GROUP_8K_HALF = 6;
	public static final int VIDEO_MODE_TMDS_GROUP_8K_FULL = 7;

	/**
	 * Set by parseId when the id has a "best:" prefix and written back by toId; the copy
	 * constructor leaves it false.
	 */
	public boolean isBest;
	public int width;
	public int height;
	public boolean scanMode;
	public int fps;

	public static int ratesInfo = RATES_INFO_UNKNOWN;

	public VideoMode()
	{
		width = 0;
		height = 0;
		scanMode = false;
		fps = 0;
	}

	public VideoMode(VideoMode modeInfo)
	{
		width = modeInfo.width;
		height = modeInfo.height;
		scanMode = modeInfo.scanMode;
		fps = modeInfo.fps;
	}

	/**
	 * Only rates 25 to 30 are doubled, and 29 maps to 59 rather than 58 so it keeps its fractional
	 * form; e.g. 25 gives 50, while 24 and 50 come back unchanged.
	 */
	public static int doubleRate(int fps)
	{
		if (fps > 30 || fps <= 24)
			return fps;
		return fps == 29 ? 59 : fps * 2;
	}

	public static int getFracRate(int fps)
	{
		return (fps == 23 || fps == 29 || fps == 59 || fps == 119) ? 1 : 0;
	}

	/**
	 * Rates above 30 are halved with integer division, e.g. 60 gives 30 and 119 gives 59; 30 and
	 * below come back unchanged.
	 */
	public static int halfRate(int fps)
	{
		if (fps <= 30)
			return fps;
		return fps == 59 ? 29 : fps / 2;
	}

	/**
	 * Also true for 24, 30, 60 and 120, so it tells whether a rate belongs to a pair with a
	 * fractional counterpart, not whether the rate itself is fractional.
	 */
	public static boolean isFractionalFps(int fps)
	{
		return fps == 23 || fps == 29 || fps == 59 || fps == 119 || fps == 24 || fps == 30 || fps == 60 || fps == 120;
	}

	public static int lowerFps(int fps)
	{
		switch (fps)
		{
			case 24:
			case 30:
			case 60:
			case 120:
				fps -= 1;
		}
		return fps;
	}

	/**
	 * Returns null for null input, for text without "hz" or a scan separator, for an unknown
	 * height, for width 4096 or 8192, and for any exception thrown while parsing. For "1080p60hz"
	 * the rate is read between "p" and "hz" (60), the height is the text before "p" (1080), and
	 * the width comes from the height table (1920).
	 */
	public static VideoMode parseAmlogic(String s)
	{
		if (s == null)
			return null;
		int hzPos = s.indexOf("hz");
		// A "-" takes precedence as the separator before the rate, then "p", then "i".
		int scanModePos = s.indexOf("-");
		if (scanModePos < 0)
		{
			scanModePos = s.indexOf("p");
			if (scanModePos < 0)
				scanModePos = s.indexOf("i");
		}
		if (hzPos < 0 || scanModePos < 0)
			return null;
		VideoMode modeInfo = null;
		try
		{
			modeInfo = new VideoMode();
			modeInfo.scanMode = true;
			// Parsed as a float and truncated, so "59.94" would give 59.
			modeInfo.fps = (int)Float.valueOf(s.substring(scanModePos + 1, hzPos)).floatValue();
			// Input shorter than five characters throws here and ends in the catch, which returns
			// null; the two prefixed forms keep the progressive flag.
			if (s.substring(0, 5).equals("4k2k-"))
			{
				modeInfo.width = 3840;
				modeInfo.height = 2160;
				return modeInfo;
			}
			if (s.substring(0, 5).equals("8k4k-"))
			{
				modeInfo.width = 7680;
				modeInfo.height = 4320;
				return modeInfo;
			}
			String widthStr = null;
			// An optional "WxH" prefix is split off so the remaining text starts with the height.
			int pos = s.indexOf("x");
			if (pos != -1)
			{
				widthStr = s.substring(0, pos);
				s = s.substring(pos + 1);
			}
			int iPos = s.indexOf("i");
			int pPos = s.indexOf("p");
			String heightStr = null;
			// "i" is tested first, so any "i" in the remaining text marks the mode as interlaced.
			if (iPos >= 0)
			{
				modeInfo.scanMode = false;
				heightStr = s.substring(0, iPos);
			} else if (pPos >= 0)
				heightStr = s.substring(0, pPos);
			else
				return null;
			int h = Integer.valueOf(heightStr);
			modeInfo.height = h;
			if (widthStr != null)
			{
				int w = Integer.valueOf(widthStr);
				modeInfo.width = w;
				if (w == 4096 || w == 8192)
					return null;
			} else
			{
				switch (h)
				{
					case 480:
					case 576:
						modeInfo.width = 720;
						break;
					case 720:
						modeInfo.width = 1280;
						break;
					case 1080:
						modeInfo.width = 1920;
						break;
					case 2160:
						modeInfo.width = 3840;
						break;
					case 4320:
						modeInfo.width = 7680;
						break;
					default:
						return null;
				}
			}
			return modeInfo;

		} catch (Throwable e)
		{
			return null;
		}
	}

	/**
	 * Null input, too few tokens or an unknown height return null. Unlike parseAmlogic, a
	 * non-numeric token makes Integer.valueOf throw NumberFormatException out of this method.
	 */
	public static VideoMode parseId(String videoModeId)
	{
		if (videoModeId == null)
			return null;
		VideoMode modeInfo = new VideoMode();
		String s = "best:";
		int pos = videoModeId.startsWith(s) ? s.length() : 0;
		if (pos > 0)
		{
			modeInfo.isBest = true;
			videoModeId = videoModeId.substring(pos);
		}
		// Progressive is the default, and "p" wins when both letters appear.
		modeInfo.scanMode = true;
		if (videoModeId.indexOf("p") != -1)
			modeInfo.scanMode = true;
		else if (videoModeId.indexOf("i") != -1)
			modeInfo.scanMode = false;
		if (videoModeId.indexOf("x") == -1)
		{
			String[] modeInfoTokens = videoModeId.split("[ip]");
			// For "1080p" the split yields only "1080" because trailing empty strings are dropped,
			// so an id without a rate returns null.
			if (modeInfoTokens.length < 2)
				return null;
			modeInfo.height = Integer.valueOf(modeInfoTokens[0]);
			modeInfo.fps = Integer.valueOf(modeInfoTokens[1]);
			switch (modeInfo.height)
			{
				case 480:
				case 576:
					modeInfo.width = 720;
					break;
				case 720:
					modeInfo.width = 1280;
					break;
				case 1080:
					modeInfo.width = 1920;
					break;
				case 2160:
					modeInfo.width = 3840;
					break;
				case 4320:
					modeInfo.width = 7680;
					break;
				default:
					return null;
			}
		} else
		{
			// E.g. "1920x1080p60" splits into 1920, 1080 and 60; the width is taken as given and
			// is not checked against the height table.
			String[] modeInfoTokens = videoModeId.split("[xip]");
			if (modeInfoTokens.length < 3)
				return null;
			modeInfo.width = Integer.valueOf(modeInfoTokens[0]);
			modeInfo.height = Integer.valueOf(modeInfoTokens[1]);
			modeInfo.fps = Integer.valueOf(modeInfoTokens[2]);
		}
		return modeInfo;
	}

	/**
	 * With UPPER, 59 and 60 both become 60; with LOWER, both become 59; otherwise they stay
	 * distinct.
	 */
	public static int platformFps(int fps)
	{
		if (ratesInfo == RATES_INFO_LOWER)
			return lowerFps(fps);
		else if (ratesInfo == RATES_INFO_UPPER)
			return upperFps(fps);
		return fps;
	}

	public static int upperFps(int fps)
	{
		switch (fps)
		{
			case 23:
			case 29:
			case 59:
			case 119:
				fps += 1;
		}
		return fps;
	}

	/**
	 * Fails unless the rates and scan flag match and this mode is at least as large as the target
	 * in both dimensions. It then needs either the width gap under 2% of this width or the height
	 * gap under 8% of this height. E.g. this 1920x1080 against 1888x1080 has a gap of 32 < 38, so
	 * true; against 1280x720 the gaps 640 and 360 exceed 38 and 86, so false.
	 */
	public boolean almostMatch(int w, int h, boolean scanMode, int fps)
	{
		if (platformFps(this.fps) != platformFps(fps) || this.scanMode != scanMode || this.width < w || this.height < h)
			return false;
		return this.width - w < (this.width * 2) / 100 || this.height - h < (this.height * 8) / 100;
	}

	public boolean almostMatch(VideoMode other)
	{
		if (other == null)
			return false;
		return almostMatch(other.width, other.height, other.scanMode, other.fps);
	}

	public int getFracRate()
	{
		return getFracRate(fps);
	}

	/**
	 * Heights 721 up to 1920 count as HD, so only heights above 1920 reach UHD or 8K.
	 */
	public int getResolutionGroup()
	{
		if (height <= 576)
			return VIDEO_MODE_RESOLUTION_GROUP_SD;
		if (height <= 720)
			return VIDEO_MODE_RESOLUTION_GROUP_HD_READY;
		if (height <= 1920)
			return VIDEO_MODE_RESOLUTION_GROUP_HD;
		if (height <= 2160)
			return VIDEO_MODE_RESOLUTION_GROUP_UHD;
		return VIDEO_MODE_RESOLUTION_GROUP_8K;
	}

	/**
	 * Modes of 576 lines or fewer are SD when interlaced and ED when progressive. Above that,
	 * heights up to 720, 1080i, and 1080p at 30 or less are HD_READY, and other heights up to 1920
	 * are HD (1080p50 lands here). Heights up to 2160 and up to 4320 split into HALF at 30 or less
	 * and FULL above, and anything taller is 8K_FULL.
	 */
	public int getTmdsGroup()
	{
		if (height > 576 || scanMode)
		{
			if (height > 576)
			{
				if (height <= 720 || (height == 1080 && (!scanMode || fps <= 30)))
				{
					return VIDEO_MODE_TMDS_GROUP_HD_READY;
				} else if (height <= 1920)
				{
					return VIDEO_MODE_TMDS_GROUP_HD;
				} else if (height <= 2160 && fps <= 30)
				{
					return VIDEO_MODE_TMDS_GROUP_UHD_HALF;
				} else if (height <= 2160)
				{
					return VIDEO_MODE_TMDS_GROUP_UHD_FULL;
				} else if (height <= 4320 && fps <= 30)
				{
					return VIDEO_MODE_TMDS_GROUP_8K_HALF;
				}
				return VIDEO_MODE_TMDS_GROUP_8K_FULL;
			}
			return VIDEO_MODE_TMDS_GROUP_ED;
		}
		return VIDEO_MODE_TMDS_GROUP_SD;
	}

	public boolean isFractionalFps()
	{
		return isFractionalFps(fps);
	}

	public boolean match(int width, int height, boolean scanMode, int fps)
	{
		return this.width == width && this.height == height && this.scanMode == scanMode &&
					platformFps(this.fps) == platformFps(fps);
	}

	public boolean match(VideoMode other)
	{
		if (other == null)
			return false;
		return match(other.width, other.height, other.scanMode, other.fps);
	}

	public boolean matchFps(int fps)
	{
		return platformFps(this.fps) == platformFps(fps);
	}

	public boolean matchResolutionGroup(VideoMode other)
	{
		if (other == null)
			return false;
		return getResolutionGroup() == other.getResolutionGroup();
	}

	public boolean matchScanMode(boolean scanMode)
	{
		return this.scanMode == scanMode;
	}

	/**
	 * Very large modes and rates of 100 or more use the explicit WxH form with upperFps applied,
	 * e.g. 3840x2160 at 119 gives "3840x2160p120hz"; other modes give the short form such as
	 * "1080p60hz".
	 */
	public String toAmlogicId()
	{
		if (fps >= 100 || width >= 7680 || height >= 4230)
			return String.format("%dx%d%s%dhz", width, height, scanMode ? "p" : "i", upperFps(fps));
		return toFormatWithHz();
	}

	/**
	 * The six standard sizes, whose width parseId and parseAmlogic can rebuild from the height,
	 * use the short form such as "1080p60"; any other size keeps "WxH", e.g. "1280x1024p60".
	 */
	public String toFormatId()
	{
		if ((width == 7680 && height == 4320) || (width == 3840 && height == 2160) ||
				(width == 1920 && height == 1080) ||
				(width == 1280 && height == 720) || (width == 720 && height == 576) ||
				(width == 720 && height == 480))
		{
			return String.format("%d%s%d", height, scanMode ? "p" : "i", fps);
		}
		return String.format("%dx%d%s%d", width, height, scanMode ? "p" : "i", fps);
	}

	public String toFormatWithHz()
	{
		return toFormatId() + "hz";
	}

	public String toId()
	{
		if (!isBest)
			return toFormatId();
		return "best:" + toFormatId();
	}

	/**
	 * Always the explicit WxH form, without the "best:" prefix or "hz".
	 */
	@Override
	public String toString()
	{
		return String.format("%dx%d%s%d", width, height, scanMode ? "p" : "i", fps);
	}
}
