/*
 * Answers display questions. The tablet and smallest-width-600dp checks read boolean resources,
 * and getScreenSize returns the default display's size in pixels. That size comes from
 * Display.getSize on API 13 and above, and from the older getWidth/getHeight calls below that.
 */
package com.caldato.baseapp.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.caldato.baseapp.R;

public class DisplayUtil {

    /**
     * The answer comes from a resource boolean, so it follows whichever resource qualifiers set
     * R.bool.isTablet rather than measuring the screen.
     */
    public static boolean isTabletDevice(final Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isSmallestWidth600dp(final Context context) {
        return context.getResources().getBoolean(R.bool.isSmallestWidth600);
    }

    public static Point getScreenSize(Context context) {
        Point size;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            size = getScreenSizeV13Support(context);
        } else {
            size = getScreenSizeLegacySupport(context);
        }
        return size;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getScreenSizeV13Support(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    /**
     * Display.getWidth and getHeight are the deprecated calls, and they are the only option below
     * API 13.
     */
    private static Point getScreenSizeLegacySupport(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point(display.getWidth(), display.getHeight());

        return size;
    }
}
