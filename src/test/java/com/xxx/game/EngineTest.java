/*
 * Drives VideoEngine and AudioEngine directly with FLV tags built by Flv, without the native
 * player, and records what reaches the Robolectric decoders and the AudioTrack. Each test starts
 * with a video engine that already has a surface and a fresh audio engine, and stops both
 * afterward. The tests cover volume mapping, decoding across a reset, many config tags decoded on
 * a thread, decoding after stop, and malformed or non-AVC input.
 */
package com.xxx.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private static final byte[] NAL = {0x65, (byte) 0x88, 1, 2}, AAC = {0x21, 0x10, 5, 6};

    private final Surface surface = new Surface(new SurfaceTexture(0));
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private List<byte[]> videoInput, audioInput;
    private VideoEngine video;
    private AudioEngine audio;

    @Before
    public void setUp() {
        videoInput = Flv.recordDecoderInput("video/avc");
        audioInput = Flv.recordDecoderInput("audio/mp4a-latm");
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.writeBytes(data));
        video = new VideoEngine("file:///game.flv");
        // Hands the engine its surface before any test decodes, as the window system would.
        video.surfaceCreated(Flv.holder(surface));
        audio = new AudioEngine();
    }

    @After
    public void tearDown() {
        video.stopEngine();
        audio.stopEngine();
        surface.release();
    }

    @Test
    public void setGainMapsTheLevelOntoTheVolumeRange() {
        audio.setGain(0.25f);
        AudioTrack track = ReflectionHelpers.getField(audio, "track");
        // The volume is min + (max - min) * gain; with the platform's range of 0 to 1, a gain of
        // 0.25 gives 0.25 on both channels.
        float volume = AudioTrack.getMinVolume() + (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * 0.25f;
        assertEquals(volume, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        assertEquals(volume, (float) ReflectionHelpers.getField(track, "mRightVolume"), 0f);
    }

    @Test
    public void decodingGoesOnAfterReset() {
        byte[] nextNal = {0x41, (byte) 0x9a, 3}, nextAac = {0x21, 0x20, 7};
        VideoEngine.decode(Flv.avcNalu(NAL));
        AudioEngine.decode(Flv.aac(AAC));
        video.resetEngine();
        audio.resetEngine();
        VideoEngine.decode(Flv.avcNalu(nextNal));
        AudioEngine.decode(Flv.aac(nextAac));

        // Each decoder saw both packets, so decoding continued after the reset, and the video NAL
        // unit still gets its start code.
        assertEquals(2, videoInput.size());
        assertArrayEquals(Flv.concat(Flv.START_CODE, nextNal), videoInput.get(1));
        assertEquals(2, audioInput.size());
        assertArrayEquals(nextAac, audioInput.get(1));
        // the flush dropped the first packet's pending output
        assertArrayEquals(nextAac, played.toByteArray());
    }

    @Test
    public void undrainedOutputDoesNotBlockLaterTags() throws Exception {
        byte[] config = Flv.avcConfig(new byte[]{0x67, 0x42}, new byte[]{0x68, (byte) 0xce});
        Thread decoding = new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                VideoEngine.decode(config); // decode takes no output for a config tag
            }
            VideoEngine.decode(Flv.avcNalu(NAL));
            VideoEngine.decode(config);
            VideoEngine.decode(config);
        });
        decoding.setDaemon(true);
        decoding.start();
        // Waits at most five seconds; a thread still alive then means a decode call blocked.
        decoding.join(5000);

        assertFalse(decoding.isAlive());
        // Ten configs, one NALU and two more configs make thirteen decoder inputs.
        assertEquals(13, videoInput.size());
    }

    @Test
    public void stopReleasesTheTrackAndDecodeOnlyLogs() {
        video.stopEngine();
        audio.stopEngine();
        AudioTrack track = ReflectionHelpers.getField(audio, "track");
        // Stopping must release the AudioTrack and leave it uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        VideoEngine.decode(Flv.avcNalu(NAL));
        AudioEngine.decode(Flv.aac(AAC));

        assertTrue(videoInput.isEmpty());
        assertTrue(audioInput.isEmpty());
        // Exactly two such messages are expected under VideoEngine.TAG after the two decode calls.
        assertEquals(2, ShadowLog.getLogsForTag(VideoEngine.TAG).stream()
                .filter(log -> log.msg.equals("MediaCodec is invalid!")).count());
    }

    @Test
    public void malformedTagsAndOtherCodecsReachNoDecoder() {
        byte[] nalu = Flv.avcNalu(NAL);
        // Cut short by two bytes, so the NAL unit is shorter than its length prefix and the tag
        // header claim.
        VideoEngine.decode(Arrays.copyOf(nalu, nalu.length - 2));
        VideoEngine.decode(Flv.tag(9, new byte[]{0x22, 1, 0, 0, 0}));
        // Twelve zero bytes, fewer than the 13 header bytes that an AAC packet carries before its
        // payload.
        AudioEngine.decode(new byte[12]);

        assertTrue(videoInput.isEmpty());
        assertTrue(audioInput.isEmpty());
        assertEquals(0, played.size());
        // The bad audio tag must be caught and logged, not thrown.
        assertTrue(ShadowLog.getLogsForTag(AudioEngine.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("Exception in audio play")));
    }
}
