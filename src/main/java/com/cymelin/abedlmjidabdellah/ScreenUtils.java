package com.cymelin.abedlmjidabdellah;

import android.content.Context;

/**
 * Screen measures that the track grid's layout uses.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /** True on screens at least 600 dp wide. */
    static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
