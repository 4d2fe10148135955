package com.galdato.platform;

import android.view.Window;

import com.galdato.shell.StringPairList;

/**
 * Platform video-output contract. Callers compare these constants by value, so existing numbers
 * must stay as they are.
 */
public interface DisplayManager {
   // connector
   int CONNECTOR_CVBS = 0;
   int CONNECTOR_HDMI = 1;
   int CONNECTOR_AUTO = 9;

   // system
   int TV_SYSTEM_480P59 = 31;
   int TV_SYSTEM_480P60 = 32;
   int TV_SYSTEM_720P59 = 33;
   int TV_SYSTEM_720P60 = 34;
   int TV_SYSTEM_1080I59 = 35;
   int TV_SYSTEM_1080I60 = 36;
   int TV_SYSTEM_480I59 = 37;
   int TV_SYSTEM_480I60 = 38;
   int TV_SYSTEM_1080P59 = 51;
   int TV_SYSTEM_1080P60 = 52;
   int TV_SYSTEM_576P50 = 53;
   int TV_SYSTEM_720P50 = 54;
   int TV_SYSTEM_1080I50 = 55;
   int TV_SYSTEM_576I50 = 56;
   int TV_SYSTEM_1080P50 = 63;
   int TV_SYSTEM_1080P23 = 64;
   int TV_SYSTEM_1080P24 = 65;
   int TV_SYSTEM_1080P25 = 66;
   int TV_SYSTEM_1080P29 = 67;
   int TV_SYSTEM_1080P30 = 68;
   int TV_SYSTEM_1080P119 = 225;
   int TV_SYSTEM_1080P120 = 226;
   int TV_SYSTEM_1080P100 = 227;
   /**
    * The 2160P and 4320P codes are not in frame-rate order: 25 Hz is 237 while 23 Hz is 238. Never
    * derive a rate from a code or order systems numerically.
    */
   int TV_SYSTEM_2160P23 = 238;
   int TV_SYSTEM_2160P24 = 239;
   int TV_SYSTEM_2160P25 = 237;
   int TV_SYSTEM_2160P29 = 235;
   int TV_SYSTEM_2160P30 = 236;
   int TV_SYSTEM_2160P59 = 283;
   int TV_SYSTEM_2160P60 = 284;
   int TV_SYSTEM_2160P50 = 285;
   int TV_SYSTEM_2160P119 = 312;
   int TV_SYSTEM_2160P120 = 313;
   int TV_SYSTEM_2160P100 = 311;
   int TV_SYSTEM_4320P23 = 338;
   int TV_SYSTEM_4320P24 = 339;
   int TV_SYSTEM_4320P25 = 337;
   int TV_SYSTEM_4320P29 = 335;
   int TV_SYSTEM_4320P30 = 336;
   int TV_SYSTEM_4320P50 = 385;
   int TV_SYSTEM_4320P59 = 383;
   int TV_SYSTEM_4320P60 = 384;
   /**
    * 0 requests automatic selection and -1 marks an unknown system. Neither collides with a real
    * mode code above.
    */
   int TV_SYSTEM_AUTO = 0;
   int TV_SYSTEM_UNKNOWN = -1;

   // system autoframerate
   int AUTO_FRAMERATE_DISABLED = 0;
   int AUTO_FRAMERATE_ALL = 1;
   int AUTO_FRAMERATE_EXCEPT_24 = 2;

   /**
    * Both non-negative codes are OK variants, so a check against SET_SETTING_OK alone treats 1 as
    * a failure.
    */
   int SET_SETTING_ERROR = -1;
   int SET_SETTING_OK = 0;
   int SET_SETTING_OK_CONFIRMATION_REQUIRED = 1;

   // video mode check result
   int VIDEO_MODE_OK = 0;
   int VIDEO_MODE_NOT_VALID = 1;
   int VIDEO_MODE_HW_NOT_SUPPORTED = 2;
   int VIDEO_MODE_TV_NOT_SUPPORTED = 3;

   // color space subsampling list
   int TV_COLORSPACE_SUBSAMPLING_UNKNOWN = -1;
   /**
    * No constant here is 0, so an unset subsampling or colorimetry must be set to UNKNOWN (-1)
    * explicitly.
    */
   int TV_COLORSPACE_SUBSAMPLING_RGB_444 = 1;
   int TV_COLORSPACE_SUBSAMPLING_YCC_444 = 2;
   int TV_COLORSPACE_SUBSAMPLING_YCC_422 = 3;
   int TV_COLORSPACE_SUBSAMPLING_YCC_420 = 4;

   // colorimetry list
   int TV_COLORIMETRY_UNKNOWN = -1;
   int TV_COLORIMETRY_601 = 1;
   int TV_COLORIMETRY_709 = 2;
   int TV_COLORIMETRY_BT2020 = 3;

   // color depth
   int TV_COLOR_DEPTH_UNKNOWN = -1;
   /**
    * AUTO is 0; every other value is the bit count itself, e.g. 10 for 10-bit.
    */
   int TV_COLOR_DEPTH_AUTO = 0;
   int TV_COLOR_DEPTH_8BIT = 8;
   int TV_COLOR_DEPTH_10BIT = 10;
   int TV_COLOR_DEPTH_12BIT = 12;

   // Video options (tvSupportedDoviModes)
   int TV_OPT_STD_DV_SUPPORTED = 0x1;
   /**
    * Bit flags OR'ed together in the tvSupportedDoviModes() result. 3 means both standard and
    * low-latency are supported.
    */
   int TV_OPT_LLDV_SUPPORTED = 0x2;

   // HDR eotf mode
   int HDR_EOTF_MODE_NONE = 0; // probably means no hdr
   int HDR_EOTF_MODE_DV_ON = 1; // there will be dv
   int HDR_EOTF_MODE_SDR = 2; // there will be sdr
   int HDR_EOTF_MODE_HDR_GAMMA = 3; // there will be hdr gamma
   int HDR_EOTF_MODE_PQHDR = 4; // there will be PQ HDR (HDR10 or HDR10+)
   int HDR_EOTF_MODE_FUTURE = 5;
   int HDR_EOTF_MODE_INPUT = 6;

   // HDR output mode
   int HDR_OUTPUT_MODE_UNSET = 0;
   int HDR_OUTPUT_MODE_DV_ON = 1;
   int HDR_OUTPUT_MODE_SDR = 2;
   int HDR_OUTPUT_MODE_HDR_GAMMA = 3;
   int HDR_OUTPUT_MODE_HDR10 = 4;
   int HDR_OUTPUT_MODE_HLG = 5;
   int HDR_OUTPUT_MODE_INPUT = 6;
   /**
    * Low-latency Dolby Vision variants occupy 7..11; 12 and 13 are not assigned.
    */
   int HDR_OUTPUT_MODE_DV_LOW_LATENCY_12b_YUV422 = 7;
   int HDR_OUTPUT_MODE_DV_LOW_LATENCY_10b_YUV444 = 8;
   int HDR_OUTPUT_MODE_DV_LOW_LATENCY_10b_RGB444 = 9;
   int HDR_OUTPUT_MODE_DV_LOW_LATENCY_12b_YUV444 = 10;
   int HDR_OUTPUT_MODE_DV_LOW_LATENCY_12b_RGB444 = 11;
   int HDR_OUTPUT_MODE_SDR_2020 = 14;
   int HDR_OUTPUT_MODE_DV_ON_SDR = 15;
   int HDR_OUTPUT_MODE_DV_ON_HDR = 16;

   /**
    * Combined Dolby Vision modes sit in a separate 117..121 range and generic HDR/HDR10+ at
    * 200..201. A range check on 1..16 does not cover them.
    */
   int HDR_OUTPUT_MODE_DV_ON_DV = 117;
   int HDR_OUTPUT_MODE_DV_ON_SDR_HDR = 118;
   int HDR_OUTPUT_MODE_DV_ON_SDR_DV  = 119;
   int HDR_OUTPUT_MODE_DV_ON_HDR_DV  = 120;
   int HDR_OUTPUT_MODE_DV_ON_SDR_HDR_DV  = 121;

   int HDR_OUTPUT_MODE_HDR = 200;
   int HDR_OUTPUT_MODE_HDR10PLUS = 201;

   // Dolby Vision output mode (local VideoModeSettings.doviOutputMode)
   int DOVI_OUTPUT_MODE_UNSET = 0;
   int DOVI_OUTPUT_MODE_AUTO = 1;
   int DOVI_OUTPUT_MODE_STD = 2;
   /**
    * Entries 3..7 list the same formats, in the same order, as HDR_OUTPUT_MODE 7..11, offset by 4.
    */
   int DOVI_OUTPUT_MODE_LOW_LATENCY_12b_YUV422 = 3;
   int DOVI_OUTPUT_MODE_LOW_LATENCY_10b_YUV444 = 4;
   int DOVI_OUTPUT_MODE_LOW_LATENCY_10b_RGB444 = 5;
   int DOVI_OUTPUT_MODE_LOW_LATENCY_12b_YUV444 = 6;
   int DOVI_OUTPUT_MODE_LOW_LATENCY_12b_RGB444 = 7;
   int DOVI_OUTPUT_MODE_DISABLE = 99;

   // HDR support (getHdrMode/setHdrMode)
   int HDR_AUTO = 0;
   int HDR_YES = 1;
   int HDR_NO = 2;

   //region Data structures

   // video settings model
   class VideoModeSettings {
      public int connector; // CONNECTOR_HDMI, CONNECTOR_AUTO
      public int system; // TV_SYSTEM_AUTO, TV_SYSTEM_1080P25, etc.
      public int colorDepth; // TV_COLOR_DEPTH_8BIT, TV_COLOR_DEPTH_10BIT, TV_COLOR_DEPTH_12BIT, TV_COLOR_DEPTH_AUTO
      public boolean useYcc444for4kHighFrequency8bit; // use YCC 4:4:4 at 8bit in 4K at high frequencies
      public boolean useYcc422for4kHighFrequency12bit;  // use YCC 4:2:2 at 12bit in 4K at high frequencies
      public boolean useYcc444for4kLowFrequency12bit;  // use YCC 4:4:4 at 12bit in 4K at low frequencies
      public boolean useYcc444forNon4k12bit;  // use YCC 4:4:4 at 12bit in non-4K resolutions
      public boolean rgbMode; // use RGB mode
      public int hdrOutputMode; // HDR output mode
      public int doviOutputMode;
      public boolean doviDisable4k60; // disable 4k@60Hz modes for DoVi (limit to 30Hz)
      public int hdr10p; // disable/enable/auto

      /**
       * Defaults leave every choice to the platform: automatic connector, system and depth, all
       * chroma overrides off, HDR and DV unset.
       */
      public VideoModeSettings() {
         connector = CONNECTOR_AUTO;
         system = TV_SYSTEM_AUTO;
         colorDepth = TV_COLOR_DEPTH_AUTO;
         useYcc444for4kHighFrequency8bit = false;
         useYcc422for4kHighFrequency12bit = false;
         useYcc444for4kLowFrequency12bit = false;
         useYcc444forNon4k12bit = false;
         rgbMode = false;
         hdrOutputMode = HDR_OUTPUT_MODE_UNSET;
         doviOutputMode = DOVI_OUTPUT_MODE_UNSET;
         doviDisable4k60 = false; // allow 4k@60Hz modes for DoVi
         hdr10p = CommonDefs.AUTO_YES_NO_CHOICE_AUTO; // auto
      }

      /**
       * Copies field by field. A new field must be added here and to equals, hashCode and
       * toString, or copies silently drop it.
       */
      public VideoModeSettings(VideoModeSettings other) {
         connector = other.connector;
         system = other.system;
         colorDepth = other.colorDepth;
         useYcc444for4kHighFrequency8bit = other.useYcc444for4kHighFrequency8bit;
         useYcc422for4kHighFrequency12bit = other.useYcc422for4kHighFrequency12bit;
         useYcc444for4kLowFrequency12bit = other.useYcc444for4kLowFrequency12bit;
         useYcc444forNon4k12bit = other.useYcc444forNon4k12bit;
         rgbMode = other.rgbMode;
         hdrOutputMode = other.hdrOutputMode;
         doviOutputMode = other.doviOutputMode;
         doviDisable4k60 = other.doviDisable4k60;
         hdr10p = other.hdr10p;
      }

      /**
       * equals and hashCode read exactly the same fields; keep the two lists in step so equal
       * objects hash alike.
       */
      @Override public boolean equals(Object o) {
         if (o == this) return true;
         if (o == null || !(o instanceof VideoModeSettings)) return false;
         VideoModeSettings rhs = (VideoModeSettings) o;
         return connector == rhs.connector &&
               system == rhs.system &&
               colorDepth == rhs.colorDepth &&
               useYcc444for4kHighFrequency8bit == rhs.useYcc444for4kHighFrequency8bit &&
               useYcc422for4kHighFrequency12bit == rhs.useYcc422for4kHighFrequency12bit &&
               useYcc444for4kLowFrequency12bit == rhs.useYcc444for4kLowFrequency12bit &&
               useYcc444forNon4k12bit == rhs.useYcc444forNon4k12bit &&
               rgbMode == rhs.rgbMode &&
               hdrOutputMode == rhs.hdrOutputMode &&
               doviOutputMode == rhs.doviOutputMode &&
               doviDisable4k60 == rhs.doviDisable4k60 &&
               hdr10p == rhs.hdr10p;
      }

      /**
       * Uses the usual 31-multiplier hash, with booleans adding 1231/1237 as Boolean.hashCode
       * does. Overflow simply wraps, which is harmless for a hash.
       */
      @Override public int hashCode() {
         int result = connector;
         result = 31 * result + system;
         result = 31 * result + colorDepth;
         result = 31 * result + (useYcc444for4kHighFrequency8bit ? 1231 : 1237);
         result = 31 * result + (useYcc422for4kHighFrequency12bit ? 1231 : 1237);
         result = 31 * result + (useYcc444for4kLowFrequency12bit ? 1231 : 1237);
         result = 31 * result + (useYcc444forNon4k12bit ? 1231 : 1237);
         result = 31 * result + (rgbMode ? 1231 : 1237);
         result = 31 * result + hdrOutputMode;
         result = 31 * result + doviOutputMode;
         result = 31 * result + (doviDisable4k60 ? 1231 : 1237);
         result = 31 * result + hdr10p;
         return result;
      }

      @Override
      public String toString() {
         // Log form. The hdr and dv parts appear only when not UNSET. The dv suffix reads 4k30
         // when doviDisable4k60 is set, else 4k60.
         return
               "connector:" + connector +
                     " system:" + system +
                     " colorDepth:" + colorDepth +
                     ((hdrOutputMode != HDR_OUTPUT_MODE_UNSET)?(" hdr:"+hdrOutputMode):"") +
                     " ycc444.4kHigh.8bit:" + useYcc444for4kHighFrequency8bit +
                     " ycc422.4kHigh.12bit:" + useYcc422for4kHighFrequency12bit +
                     " ycc444.4kLow.8bit:" + useYcc444for4kLowFrequency12bit +
                     " ycc444.Non4k.12bit:" + useYcc444forNon4k12bit +
                     (rgbMode?" rgbMode":"") +
                     ((doviOutputMode != DOVI_OUTPUT_MODE_UNSET)?(" dv:"+doviOutputMode+":"+((doviDisable4k60)?"4k30":"4k60")):"") +
                     " hdr10p: " + hdr10p
            ;
      }
   }

   // effective video mode model
   class EffectiveVideoMode {
      /**
       * Fields left unset are 0, except hdrOutputMode. For colorspaceSubsampling and colorimetry,
       * 0 matches none of their named constants.
       */
      public int system;
      public int colorDepth;
      public int colorspaceSubsampling; // TV_COLORSPACE_SUBSAMPLING_*
      public int colorimetry; // TV_COLORIMETRY_*
      public int hdrOutputMode = HDR_OUTPUT_MODE_UNSET;
      public boolean rgbModeEnabled;
      public boolean bestModeEnabled;
      public boolean autoEdidMode;
   }

   //endregion

   //region Video mode selection

   int[] tvSupportedSystems();

   int[] hwSupportedSystems();

   /**
    * @return true if capabilities list is meaningful
    */
   boolean isTvHdrCapabilitiesTrusted();
   boolean tvSupportsHdr10Plus();

   boolean tvSupportsHdr();

   boolean isTvSupportsDovi();
   boolean isHWSupportsDovi();
   boolean isHWSupportsInterlacedModes();

   /**
    * Mask of TV_OPT_*_SUPPORTED bits; 0 means neither Dolby Vision variant is supported.
    */
   int tvSupportedDoviModes();

   void setWindow(Window window);

   boolean setVideoMode(VideoModeSettings videoModeSettings);

   // wait until video output is stable
   void waitForVideoOutputStable(int timeout, int steadytime, boolean isDovi);

   void adjustVideoModeForPlayback(AutoFrameRateConfig config);

   void adjustVideoModeForPlayback(
      int connector, int system, int colorDepth, int hdrOutputMode, int doviOutputMode, int colorimetry, int colorSubsampling, int hdrMode, boolean isSdrVideo
   );

   void restoreVideoModeAfterPlayback();

   void restoreVideoModeAfterExternalPlayback();

   EffectiveVideoMode getEffectiveVideoMode();

   boolean reportsActualHdrOutputModeInEffectiveVideoMode();

   boolean reportsHdr10PlusOutputModeInEffectiveVideoMode();

   /**
    * Tell if currently has HDR video/has output HDR signal
    */
   boolean getEffectiveHdrStatus();

   // disable HDR control at runtime
   void setRuntimeDisableHdrControl(boolean disable);

   int getHdrEotfMode();

   void setHdrEotfMode(int hdrEotfMode);

   /**
    * Tell if runtime disabling of HDR control is supported
    */
   boolean isRuntimeDisableHdrControlSupported();

   /**
    * Tell if provided HDR controls are attached to generic or separated settings
    */
   boolean isHdrOutputModeInVideoSettingsEnabled();

   /**
    * Tell if provided HDR controls are enabled for UI
    */
   boolean isEditHdrSettingEnabled();

   int getHdrMode();

   void setHdrMode(int hdrMode);

   /**
    * Tell if provided HDR10+ control is enabled for UI
    */
   boolean isEditHdr10PEnabled();

   boolean isEditHdrEotfModeEnabled();

   //endregion

   //region Deep color, chroma and colorimetry

   /**
    * Returns true if HDMI cable is plugged
    */
   boolean isHdmiPlugged();

   /**
    * Returns true if deep color is enabled
    */
   boolean isDeepColorEnabled();

   /**
    * Set choice by user
    */
   void setDeepColorEnabled(boolean value);

   /**
    * Allow to change deep color settings
    */
   boolean isEditDeepColorEnabledSettingEnabled();

   /**
    * Allow to change color depth settings
    */
   boolean isEditColorDepthSettingEnabled();

   boolean isEditChromaSubsamplingSettingsEnabled(); // RGB/YUV, 422/444

   boolean isEditRgbModeSettingEnabled(); // enabled/disabled by user
   //endregion

   //region Screen position
   String getScreenPosition();

   void setScreenPosition(String value);
   //endregion

   //region Generic video modes settings model

   /**
    * Generic settings model for video mode settings.
    */
   GenericSettingInfo[] getGenericVideoModeSettingsModel();
   int setGenericVideoModeSettings(int connector, StringPairList settings);

   //endregion
}
