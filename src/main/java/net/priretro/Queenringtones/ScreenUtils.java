package net.priretro.Queenringtones;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return True on a large screen or larger.
     */
    static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return The screen width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
