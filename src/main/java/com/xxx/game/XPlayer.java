/*
 * Declares static entry points into the native library xpl, loaded once when the class
 * initializes, through which the engines and views pass surfaces and the URL.
 */
package com.xxx.game;

import android.view.Surface;

public class XPlayer {
    static {
        System.loadLibrary("xpl");
    }

    public native static void nativeStop();
    public native static void nativeSetVideoSurface(Surface surface);
    public native static void nativeSetInfoSurface(Surface surface);
    public native static void nativePlay(String mUrlStr);
    public native static void nativeSetDeviceId(String did);
    public native static int nativeGetStatusCode();
}
