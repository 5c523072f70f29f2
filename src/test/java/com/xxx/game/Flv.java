package com.xxx.game;

import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** FLV tags as the native player hands them to the engines, and the test's side of the codecs and surfaces. */
public final class Flv {
    public static final byte[] START_CODE = {0, 0, 1};

    /** A whole tag: the 11-byte header (type, data size, timestamp, stream id) and its data. */
    public static byte[] tag(int type, byte[]... data) {
        byte[] body = concat(data);
        return concat(new byte[]{(byte) type, (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length,
                0, 0, 0, 0, 0, 0, 0}, body);
    }

    /** An AVC sequence header: an AVCDecoderConfigurationRecord with one SPS and one PPS. */
    public static byte[] avcConfig(byte[] sps, byte[] pps) {
        return tag(9, new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, (byte) sps.length}, sps,
                new byte[]{1, 0, (byte) pps.length}, pps);
    }

    /** An AVC NALU packet with one length-prefixed NAL unit. */
    public static byte[] avcNalu(byte[] nal) {
        return tag(9, new byte[]{0x27, 1, 0, 0, 0, 0, 0, 0, (byte) nal.length}, nal);
    }

    /** An AAC raw packet: the 13 bytes before the payload are the tag header and the audio header. */
    public static byte[] aac(byte[] payload) {
        return tag(8, new byte[]{(byte) 0xaf, 1}, payload);
    }

    /** An FLV file: the header, then each tag after the size of the one before it. */
    public static byte[] file(byte[]... tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9});
        int previousTagSize = 0;
        for (byte[] tag : tags) {
            out.writeBytes(ByteBuffer.allocate(4).putInt(previousTagSize).array());
            out.writeBytes(tag);
            previousTagSize = tag.length;
        }
        return out.toByteArray();
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** Registers a decoder for the mime type that keeps each input and passes it on as output. */
    public static List<byte[]> recordDecoderInput(String mime) {
        List<byte[]> inputs = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            byte[] input = new byte[in.remaining()];
            in.get(input);
            inputs.add(input);
            out.put(input);
        }));
        return inputs;
    }

    /** What the window system hands the surface callbacks: a holder of a real surface. */
    public static SurfaceHolder holder(Surface surface) {
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
    }
}
