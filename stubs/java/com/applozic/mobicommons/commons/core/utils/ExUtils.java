// Stand-in for the one Applozic helper the app calls (the library is not served here).
package com.applozic.mobicommons.commons.core.utils;

import android.os.Build;

public class ExUtils {
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
