/*
 * Wires a native stream player to the screen: the device's Android ID goes to the native side, and
 * the intent's data URL goes to a video engine that receives the SurfaceView's holder callbacks.
 * An info view sits over the video, and an audio engine is created. Teardown stops the native
 * player before either engine.
 */
package com.seltavan.id;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.xxx.game.AudioEngine;
import com.xxx.game.InfoView;
import com.xxx.game.VideoEngine;
import com.xxx.game.XPlayer;

/**
 * Plays the game stream at the intent's data URL: the video surface with the info overlay on
 * top, and the audio engine.
 */
public class GameActivity extends Activity {
    private VideoEngine videoEngine;
    private AudioEngine audioEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XPlayer.nativeSetDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        videoEngine = new VideoEngine(getIntent().getDataString());
        SurfaceView videoView = new SurfaceView(this);
        videoView.getHolder().addCallback(videoEngine);

        FrameLayout content = new FrameLayout(this);
        content.addView(videoView);
        // Added second, so it is drawn above the video surface.
        content.addView(new InfoView(this));
        setContentView(content);

        audioEngine = new AudioEngine();
    }

    @Override
    protected void onDestroy() {
        // Native playback stops before the engines do.
        XPlayer.nativeStop();
        videoEngine.stopEngine();
        audioEngine.stopEngine();
        super.onDestroy();
    }
}
