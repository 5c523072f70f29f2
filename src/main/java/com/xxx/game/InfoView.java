/*
 * A translucent SurfaceView placed above the video as a media overlay, whose surface is handed to
 * the native player. On each size or format change its Surface goes to
 * XPlayer.nativeSetInfoSurface; on destruction null is passed instead.
 */
package com.xxx.game;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class InfoView extends SurfaceView implements SurfaceHolder.Callback {
    static final String TAG = "PLAYER";

    /**
     * Field initializers run before either constructor body, so the holder exists when the
     * callback is added.
     */
    private SurfaceHolder holder = getHolder();

    public InfoView(final Context ctx) {
        super(ctx);
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderMediaOverlay(true);
    }

    public InfoView(final Context ctx, final AttributeSet attributes) {
        super(ctx, attributes);
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderMediaOverlay(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "Info Surface destroyed");
        XPlayer.nativeSetInfoSurface(null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "Info Surface : " + w+":"+h + " format:" + format);
        XPlayer.nativeSetInfoSurface(holder.getSurface());
    }
}
