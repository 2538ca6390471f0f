/*
 * Builds the path of one captured frame image in a cache directory; frame 7 of capture 42 becomes
 * "capture_42_0007.png" under that directory.
 */
package com.lannorel.android.screeeeenshot.helpers;

import java.io.File;
import java.util.Locale;

public final class ScreeeeenshotHelper {
    public static String getFrameFullpath(File cacheDir, long captureId, int frameId) {
        return String.format(Locale.US, "%s/capture_%d_%04d.png", cacheDir.getAbsolutePath(), captureId, frameId);
    }
}
