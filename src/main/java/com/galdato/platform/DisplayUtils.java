/*
 * Finds the platform display service and, through reflection, the HDR query methods of Display and
 * Display.Mode, then works out which HDR formats the connected screen offers. init must run first,
 * because it stores the service and the Method handles that the queries read. When a handle stays
 * null, the matching query returns an empty array instead of failing. The HDR type lists of the
 * modes are merged into a four-bit mask (Dolby Vision 1, HDR10 2, HLG 4, HDR10+ 8) by checking the
 * current mode and then every supported mode, stopping early once all bits are set.
 */
package com.galdato.platform;

import android.content.Context;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class DisplayUtils {
   public static String TAG = "galdato.DisplayUtils";
   // values of android.view.Display.HdrCapabilities
   static final int HDR_TYPE_DOLBY_VISION = 1;
   static final int HDR_TYPE_HDR10 = 2;
   static final int HDR_TYPE_HLG = 3;
   static final int HDR_TYPE_HDR10_PLUS = 4;

   /**
    * Each HDR type has its own bit, so 15 means all four were found. The mask can never exceed 15,
    * so the >= checks below act as equality and end a scan as soon as nothing more can be added.
    */
   static final int ALL_HDR_TYPES_MASK = 1 | 2 | 4 | 8;

   /**
    * Set by init. getCurrentDisplay uses it without a check, so the display queries need init to
    * have run.
    */
   static android.hardware.display.DisplayManager displayManager;

   /**
    * Resolved once in init. A null handle means the method was not found, and the matching query
    * then falls back to an empty array.
    */
   static Method getHdrCapabilities;
   static Method getSupportedHdrTypes;
   static Method getDisplayModeSupportedHdrTypes;

   private static void info(String tag, String fmt, Object... params) {
      Log.i(tag, String.format(fmt, params));
   }

   /**
    * Logs two views of the screen's HDR support: the types from the display's HdrCapabilities, and
    * the union gathered from its modes. Does nothing when no display is available.
    */
   public static void dumpDisplayInfo(String tag, String callerTag) {
      Display d = getCurrentDisplay();
      if (d == null) {
         return;
      }
      int[] types = getSupportedHdrTypes(d);
      int[] tvSupportedTypes = getTvSupportedHdrTypes(d);

      info(tag, "%s: TV supported hdr types: %s/%s", callerTag, hdrTypesToString(types), hdrTypesToString(tvSupportedTypes));
   }


   /**
    * Treats the first display in the service's list as the current one, and returns null when the
    * list is empty or null.
    */
   public static Display getCurrentDisplay() {
      Display[] displays = displayManager.getDisplays();
      if (displays == null || displays.length == 0) {
         return null;
      } else {
         return displays[0];
      }
   }

   public static Display.Mode getCurrentDisplayMode(Display display) {
      if (display == null) {
         return null;
      }

      return display.getMode();
   }

   /**
    * Maps the HDR types a mode reports to bits and ignores unknown numbers. Example: types {2, 4}
    * become 2 | 8 = 10.
    */
   private static int getModeSupportedHdrTypesMask(Display.Mode mode) {
      int supportedHdrTypesMask = 0;

      int[] supportedHdrTypes = getSupportedHdrTypes(mode);

      for (int t : supportedHdrTypes) {
         if (t == HDR_TYPE_DOLBY_VISION) {
            supportedHdrTypesMask |= 1;
         } else if (t == HDR_TYPE_HDR10) {
            supportedHdrTypesMask |= 2;
         } else if (t == HDR_TYPE_HLG) {
            supportedHdrTypesMask |= 4;
         } else if (t == HDR_TYPE_HDR10_PLUS) {
            supportedHdrTypesMask |= 8;
         }
      }

      return supportedHdrTypesMask;
   }

   /**
    * Any failure here, including a null mode, is logged and yields an empty array, the same result
    * as a missing method.
    */
   public static int[] getSupportedHdrTypes(Display.Mode mode) {
      if (getDisplayModeSupportedHdrTypes != null) {
         try {
            return (int[]) getDisplayModeSupportedHdrTypes.invoke(mode);
         } catch (Throwable t) {
            info(TAG, "getDisplayModeSupportedHdrTypes: %s", t);
            t.printStackTrace();
         }
      }
      return new int[0];
   }

   /**
    * Calls two methods in turn: first it gets the display's HdrCapabilities object, then the
    * supported types from it. A null capabilities object gives an empty array.
    */
   public static int[] getSupportedHdrTypes(Display display) {
      if (getHdrCapabilities != null && getSupportedHdrTypes != null) {
         try {
            Object hdrCapabilities = getHdrCapabilities.invoke(display);
            return hdrCapabilities != null ? (int[]) getSupportedHdrTypes.invoke(hdrCapabilities) : new int[0];
         } catch (Throwable t) {
            info(TAG, "getSupportedHdrTypes: %s", t);
            t.printStackTrace();
         }
      }
      return new int[0];
   }

   /**
    * Expands the mask back into type numbers in fixed bit order. Example: mask 6 becomes {HDR10,
    * HLG}, that is {2, 3}.
    */
   private static int[] getTvSupportedHdrTypes(Display display) {
      int supportedHdrTypesMask = getTvSupportedHdrTypesMask(display);
      List<Integer> hdrTypes = new LinkedList<Integer>();

      if ((supportedHdrTypesMask & 1) > 0) {
         hdrTypes.add(HDR_TYPE_DOLBY_VISION);
      }
      if ((supportedHdrTypesMask & 2) > 0) {
         hdrTypes.add(HDR_TYPE_HDR10);
      }
      if ((supportedHdrTypesMask & 4) > 0) {
         hdrTypes.add(HDR_TYPE_HLG);
      }
      if ((supportedHdrTypesMask & 8) > 0) {
         hdrTypes.add(HDR_TYPE_HDR10_PLUS);
      }

      int[] result = new int[hdrTypes.size()];

      int i = 0;
      for (Integer t : hdrTypes) {
         result[i++] = t;
      }

      return result;
   }

   private static int getTvSupportedHdrTypesMask(Display display) {
      int tvSupportedHdrTypesMask = 0;

      // get device current display mode supported hdr types. The Mode.getSupportedHdrTypes() result does not guaranty
      // that all supported hdr types will be included in the result.
      // @see Display.Mode.getSupportedHdrTypes()
      Display.Mode currentMode = getCurrentDisplayMode(display);
      tvSupportedHdrTypesMask |= getModeSupportedHdrTypesMask(currentMode);

      if (tvSupportedHdrTypesMask >= ALL_HDR_TYPES_MASK) {
         return ALL_HDR_TYPES_MASK;
      }

      // iterate over all supported display modes to determine which hdr types our device supports
      Display.Mode[] supportedModes = display.getSupportedModes();

      // Bits are ORed across modes, so a type counts as supported if any single mode reports it.
      for (Display.Mode mode : supportedModes) {
         int modeSupportedHdrTypesMask = getModeSupportedHdrTypesMask(mode);
         tvSupportedHdrTypesMask |= modeSupportedHdrTypesMask;

         if (tvSupportedHdrTypesMask >= ALL_HDR_TYPES_MASK) {
            return ALL_HDR_TYPES_MASK;
         }
      }

      return tvSupportedHdrTypesMask;
   }

   /**
    * Any other number, including 0, maps to "UNKNOWN".
    */
   public static String hdrTypeToString(int hdrType) {
      switch (hdrType) {
         case HDR_TYPE_DOLBY_VISION:
            return "DOLBY_VISION";
         case HDR_TYPE_HDR10:
            return "HDR10";
         case HDR_TYPE_HDR10_PLUS:
            return "HDR10_PLUS";
         case HDR_TYPE_HLG:
            return "HLG";
         default:
            return "UNKNOWN";
      }
   }

   /**
    * Joins the names with ", ". An empty array gives an empty string.
    */
   public static String hdrTypesToString(int[] hdrTypes) {
      StringBuffer sb = new StringBuffer();

      for (int i = 0; i < hdrTypes.length; i++) {
         if (i != 0) {
            sb.append(", ");
         }
         sb.append(hdrTypeToString(hdrTypes[i]));
      }

      return sb.toString();
   }

   /**
    * The getSupportedHdrTypes handle is only looked up after getHdrCapabilities is found, because
    * the display query uses the two together. The Mode lookup does not depend on either.
    */
   public static void init(Context context) {
      displayManager = (android.hardware.display.DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

      initHdrCapabilitiesMethod();

      if (getHdrCapabilities != null) {
         initSupportedHdrTypesMethod();
      }

      initDisplayModeSupportedHdrTypes();
   }

   /**
    * Loads Display$Mode by name. If the class or method is absent, this is logged and the handle
    * stays null.
    */
   public static void initDisplayModeSupportedHdrTypes() {
      try {
         Class<?> modeClass = Class.forName("android.view.Display$Mode");
         getDisplayModeSupportedHdrTypes = modeClass.getMethod("getSupportedHdrTypes");
      } catch (Throwable t) {
         info(TAG, "no Mode.getSupportedHdrTypes");
      }
   }

   public static void initHdrCapabilitiesMethod() {
      try {
         getHdrCapabilities = Display.class.getMethod("getHdrCapabilities");
      } catch (Throwable t) {
         info(TAG, "no getHdrCapabilities");
      }
   }

   public static void initSupportedHdrTypesMethod() {
      try {
         Class<?> hdrCapabilitiesClass = Class.forName("android.view.Display$HdrCapabilities");
         getSupportedHdrTypes = hdrCapabilitiesClass.getMethod("getSupportedHdrTypes");
      } catch (Throwable t) {
         info(TAG, "no HdrCapabilities.getSupportedHdrTypes");
      }
   }

   /**
    * Searches the mode's reported types one by one. It returns false whenever reflection is
    * unavailable, since the list is then empty.
    */
   private static boolean isModeSupportsHdrType(Display.Mode mode, int hdrType) {
      int[] types = getSupportedHdrTypes(mode);

      for (int t : types) {
         if (t == hdrType) {
            return true;
         }
      }

      return false;
   }

   public static boolean isTvSupportsDovi() {
      return isTvSupportsHdrType(HDR_TYPE_DOLBY_VISION);
   }

   /**
    * The current mode is checked first, then every supported mode until one reports the type. With
    * no display, the current mode is null, the first check finds nothing, and the method returns
    * false.
    */
   private static boolean isTvSupportsHdrType(int hdrType) {
      Display currentDisplay = getCurrentDisplay();
      Display.Mode currentMode = getCurrentDisplayMode(currentDisplay);

      // check current mode
      if (isModeSupportsHdrType(currentMode, hdrType)) {
         return true;
      }

      if (currentDisplay == null) {
         return false;
      }

      // check all modes
      Display.Mode[] supportedModes = currentDisplay.getSupportedModes();

      for (Display.Mode mode : supportedModes) {
         if (isModeSupportsHdrType(mode, hdrType)) {
            return true;
         }
      }

      return false;
   }

    /**
     * Runs the same mode search as isTvSupportsDovi, but for type 4.
     */
    public static boolean tvSupportsHdr10Plus() {
        return isTvSupportsHdrType(HDR_TYPE_HDR10_PLUS);
    }
}
