// Stand-in for the one Applozic date helper the app calls (the library is not served here).
package com.applozic.mobicommons.commons.core.utils;

import java.util.TimeZone;

public class DateUtils {
    /** This device's offset from UTC now, in milliseconds. */
    public static long getTimeDiffFromUtc() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }
}
