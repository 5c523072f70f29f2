/*
 * Runs GameActivity under Robolectric against an FLV file written to a temporary folder, with a
 * recording decoder and an AudioTrack listener in place of hardware output. The main test plays
 * the file and checks what reached the decoder and the track, then sends the activity to the
 * background and back to show that playback starts over. A second test checks the status code when
 * there is no URL.
 */
package com.seltavan.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.xxx.game.Flv;
import com.xxx.game.XPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Holds the FLV file and is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Surface surface = new Surface(new SurfaceTexture(0));
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private List<byte[]> videoInput;

    @Before
    public void setUp() {
        videoInput = Flv.recordDecoderInput("video/avc");
        // Collects every byte written to an AudioTrack during the test, so after the first play it
        // holds all the audio output.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.writeBytes(data));
    }

    @After
    public void tearDown() {
        surface.release();
    }

    @Test
    public void playsTheFlvStreamAtTheIntentsUrl() throws Exception {
        byte[] sps = {0x67, 0x42, 0x00, 0x1e, 0x11}, pps = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        byte[] idr = {0x65, (byte) 0x88, 1, 2}, slice = {0x41, (byte) 0x9a, 3};
        byte[] aac1 = {0x21, 0x10, 5, 6}, aac2 = {0x21, 0x20, 7};
        // A video tag built with neither avcConfig nor avcNalu; the counts below expect it to add
        // no decoder input.
        byte[] h263 = Flv.tag(9, new byte[]{0x22, 0, 0, (byte) 0x84, 0, 0, 0, 0, 1});
        File flv = folder.newFile("game.flv");
        Files.write(flv.toPath(), Flv.file(Flv.avcConfig(sps, pps), Flv.aac(aac1), Flv.avcNalu(idr), h263,
                Flv.aac(aac2), Flv.avcNalu(slice)));

        ActivityController<GameActivity> game =
                Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(flv))).setup();
        showSurfaces(game.get(), true);
        awaitEnd();

        // Three inputs: the sequence header, then the IDR and slice NAL units, each with a start
        // code where avcNalu put a length prefix.
        assertEquals(3, videoInput.size());
        assertArrayEquals(Flv.concat(Flv.START_CODE, sps, Flv.START_CODE, pps), videoInput.get(0));
        assertArrayEquals(Flv.concat(Flv.START_CODE, idr), videoInput.get(1));
        assertArrayEquals(Flv.concat(Flv.START_CODE, slice), videoInput.get(2));
        // Only the AAC payloads are played, with the tag and audio headers stripped.
        assertArrayEquals(Flv.concat(aac1, aac2), played.toByteArray());

        game.pause().stop();
        showSurfaces(game.get(), false); // in the background the surfaces go
        // restart() drives onRestart, then onStart and onResume, as when the app returns from the
        // background.
        game.restart().start().resume();
        showSurfaces(game.get(), true); // and come again: the stream plays again from its start
        awaitEnd();
        // The second play adds another three inputs, and the first of them equals the first play's
        // sequence header.
        assertEquals(6, videoInput.size());
        assertArrayEquals(videoInput.get(0), videoInput.get(3));
        game.destroy();
        assertEquals(3, XPlayer.nativeGetStatusCode());
    }

    @Test
    public void startWithNoUrlFails() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        showSurfaces(game.get(), true);
        assertEquals(-1, XPlayer.nativeGetStatusCode());
        game.destroy();
    }

    /** Plays the window system: the info overlay's and the video's surfaces are created and sized, or destroyed. */
    private void showSurfaces(GameActivity activity, boolean shown) {
        ViewGroup views = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = Flv.holder(surface);
        // Children are walked from last to first, so the overlay's callbacks fire before the
        // video's; the cast requires each child to be a SurfaceView.
        for (int i = views.getChildCount() - 1; i >= 0; i--) {
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) views.getChildAt(i)).getFakeSurfaceHolder().getCallbacks()) {
                if (shown) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 856, 480);
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
    }

    private static void awaitEnd() throws InterruptedException {
        // Polls every 10 ms, up to 500 times (about five seconds), while the status stays 1; any
        // value other than 2 after that fails the test.
        for (int i = 0; i < 500 && XPlayer.nativeGetStatusCode() == 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, XPlayer.nativeGetStatusCode());
    }
}
