/*
 * Maps time-zone codes 0 to 33 to constants named by their GMT offset, plus an AUTO entry.
 * getGmtOffset and toShortName both derive their results by parsing the constant's own name, so
 * renaming a constant changes what they compute. fromGmtOffset inverts getGmtOffset by scanning
 * every constant.
 */
package com.galdato.stbapi.enums;

public enum dunestbapi_time_zone {
    TIME_ZONE_GMT_MINUS_12_00(0),
    TIME_ZONE_GMT_MINUS_11_00(1),
    TIME_ZONE_GMT_MINUS_10_00(2),
    TIME_ZONE_GMT_MINUS_09_00(3),
    TIME_ZONE_GMT_MINUS_08_00(4),
    TIME_ZONE_GMT_MINUS_07_00(5),
    TIME_ZONE_GMT_MINUS_06_00(6),
    TIME_ZONE_GMT_MINUS_05_00(7),
    TIME_ZONE_GMT_MINUS_04_00(8),
    TIME_ZONE_GMT_MINUS_03_30(9),
    TIME_ZONE_GMT_MINUS_03_00(10),
    TIME_ZONE_GMT_MINUS_02_00(11),
    TIME_ZONE_GMT_MINUS_01_00(12),
    TIME_ZONE_GMT(13),
    TIME_ZONE_GMT_PLUS_01_00(14),
    TIME_ZONE_GMT_PLUS_02_00(15),
    TIME_ZONE_GMT_PLUS_03_00(16),
    TIME_ZONE_GMT_PLUS_03_30(17),
    TIME_ZONE_GMT_PLUS_04_00(18),
    TIME_ZONE_GMT_PLUS_04_30(19),
    TIME_ZONE_GMT_PLUS_05_00(20),
    TIME_ZONE_GMT_PLUS_05_30(21),
    TIME_ZONE_GMT_PLUS_05_45(22),
    TIME_ZONE_GMT_PLUS_06_00(23),
    TIME_ZONE_GMT_PLUS_06_30(24),
    TIME_ZONE_GMT_PLUS_07_00(25),
    TIME_ZONE_GMT_PLUS_08_00(26),
    TIME_ZONE_GMT_PLUS_09_00(27),
    TIME_ZONE_GMT_PLUS_09_30(28),
    TIME_ZONE_GMT_PLUS_10_00(29),
    TIME_ZONE_GMT_PLUS_11_00(30),
    TIME_ZONE_GMT_PLUS_12_00(31),
    TIME_ZONE_GMT_PLUS_13_00(32),
    TIME_ZONE_AUTO(33);

    private dunestbapi_time_zone(int code) {
        this.code = code;
    }

    public static <T> T getByValue(int code) {
        return (T) values()[0].__getByValue(code);
    }

    public <T> T __getByValue(int code) {
        for (dunestbapi_time_zone s : dunestbapi_time_zone.values()) {
            if (s.getCode() == code)
                return (T) s;
        }

        return null;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the offset in milliseconds, positive east of GMT, or null for AUTO;
     * TIME_ZONE_GMT_PLUS_05_45 yields (5*60+45)*60*1000 = 20700000.
     */
    public Integer getGmtOffset() {
        if (this == TIME_ZONE_AUTO)
            return null;

        if (this == TIME_ZONE_GMT)
            return 0;

        String prefix;
        int sign;
        // Codes above GMT's 13 belong to PLUS constants and codes below it to MINUS ones; AUTO,
        // code 33, has already returned.
        if (code > TIME_ZONE_GMT.getCode()) {
            prefix = "TIME_ZONE_GMT_PLUS_";
            sign = 1;
        } else {
            prefix = "TIME_ZONE_GMT_MINUS_";
            sign = -1;
        }

        // Stripping the prefix leaves the "HH_MM" tail, such as "03_30", whose underscore
        // separates hours from minutes.
        String strTz = new String (toString()).substring(prefix.length());
        int dotIndex = strTz.indexOf("_");

        // Both parts are parsed as decimal, so the leading zero in "09" does no harm; MINUS_03_30
        // gives 210 minutes before the sign is applied.
        int minutes = Integer.parseInt(strTz.substring(0, dotIndex)) * 60 + Integer.parseInt(strTz.substring(dotIndex + 1));
        minutes *= sign;

        return minutes * 60 * 1000;
    }

    /**
     * Returns null when no zone has exactly this offset in milliseconds, such as 3600001. AUTO is
     * skipped because its offset is null.
     */
    public static dunestbapi_time_zone fromGmtOffset(int offset) {

        for (dunestbapi_time_zone tz : dunestbapi_time_zone.values()) {
            Integer gmt_offset = tz.getGmtOffset();
            if (gmt_offset != null && offset == gmt_offset) {
                return tz;
            }
        }

        return null;

    }

    public String toShortName() {
        if (this == TIME_ZONE_AUTO)
            return "auto";

        if (this == TIME_ZONE_GMT)
            return "GMT";

        // The sign in the short name is the inverse of the offset direction
        String prefix;
        // With the inverted sign, TIME_ZONE_GMT_PLUS_03_00 becomes "GMT-3" and
        // TIME_ZONE_GMT_MINUS_05_00 becomes "GMT+5".
        String sign;
        if (code > TIME_ZONE_GMT.getCode()) {
            prefix = "TIME_ZONE_GMT_PLUS_";
            sign = "-";
        } else {
            prefix = "TIME_ZONE_GMT_MINUS_";
            sign = "+";
        }

        String strTz = new String (toString()).substring(prefix.length());
        int dotIndex = strTz.indexOf("_");

        int hours = Integer.parseInt(strTz.substring(0, dotIndex));
        int minutes = Integer.parseInt(strTz.substring(dotIndex + 1));

        // Hours print without zero padding and minutes only when non-zero, so MINUS_03_30 gives
        // "GMT+3:30" and MINUS_10_00 gives "GMT+10".
        return "GMT" + sign
                + hours
                + (minutes > 0 ? ":" + minutes : "");
    }

    public int code;
}
