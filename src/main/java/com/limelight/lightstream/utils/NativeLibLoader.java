/*
 * Loads a native library, trying the 16K-aligned name first on API level 33 and up and using only
 * the 4K-aligned name below it.
 */
package com.limelight.lightstream.utils;

import android.os.Build;
import android.util.Log;

public class NativeLibLoader {
    public static final String TAG = "SoUtils";

    public synchronized static void loadAlignedLibrary(String soLibName16, String soLibName4) {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.TIRAMISU) {
            try {
                System.loadLibrary(soLibName16);
                Log.d(TAG, "Loading 16K-aligned library: " + soLibName16);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                // A failed 16K load falls back to the 4K name; an error from this second load
                // reaches the caller.
                System.loadLibrary(soLibName4);
                Log.d(TAG, "Loading 4K-aligned library" + "[1]: " + soLibName4);
            }
        } else {
            System.loadLibrary(soLibName4);
            Log.d(TAG, "Loading 4K-aligned library" + "[2]: " + soLibName4);
        }
    }
}
