package com.renrarex.mp3;

import android.content.Context;

final class DisplayUtils {

    /**
     * @return true on a device whose smallest width is 600dp or more
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return the display's width in pixels
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
