/*
 * Decodes H.264 video carried in FLV video tags and renders it straight onto a SurfaceView's
 * surface with MediaCodec. The constructor creates the decoder and its format and keeps a URL. The
 * surface callbacks then drive the lifecycle: surfaceCreated configures and starts the codec on
 * the surface, surfaceChanged hands the surface to the native player and starts playing the URL,
 * and surfaceDestroyed clears the native surface and stops the codec. Each tag passed to the
 * static decode goes to the latest instance, is parsed and queued, and at most one frame is
 * rendered per call.
 */
package com.xxx.game;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class VideoEngine implements SurfaceHolder.Callback {
    static final String TAG = "PLAYER";
    // parameters for the decoder
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    private static final int FRAME_RATE = 30; // 30fps
    private static final int IFRAME_INTERVAL = 5; // 5 seconds between I-frames
    /**
     * Multiplied by the tag counter to form presentation times, so the tenth tag gets a timestamp
     * of 300.
     */
    private static final int TIME_INTERVAL = 30;

    //video size
    private static final int VIDEO_WIDTH = 856;
    private static final int VIDEO_HEIGHT = 480;
    private MediaFormat mediaFormat;
    private MediaCodec mCodec;
    private String mUrlStr;

    private SurfaceHolder holder;
    private static VideoEngine instance;

    /**
     * Three-byte Annex B start code put before each NAL unit, because FLV stores units
     * length-prefixed while this decoder input is start-code delimited.
     */
    private byte[] startCode = new byte[]{0x00,0x00,0x01};
    /**
     * Counts every tag passed to processFLVTag, including non-H.264 ones; stopEngine resets it to
     * zero.
     */
    private int mCount = 0;


    public VideoEngine(String mUrlStr){
        instance = this;

        try {

            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            // Configured later in surfaceCreated, because rendering needs the surface; the size is
            // fixed at 856 by 480.
            mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);

            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        this.mUrlStr = mUrlStr;
    }


    public void resetEngine(){
        mCodec.flush();
    }

    public void stopEngine(){
        if (mCodec != null){
            mCount = 0;
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
    }



    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d(TAG, "Video Surface created");
        this.holder = holder;
        // Decoded frames go straight to this surface, so output buffers are released for rendering
        // rather than copied.
        mCodec.configure(mediaFormat, holder.getSurface(), null, 0);
        mCodec.start();
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.d(TAG, "Video Surface destroyed");
        XPlayer.nativeSetVideoSurface(null);
        // Back to unconfigured, so that surfaceCreated can configure and start it on a new surface.
        if (mCodec != null) {
            mCodec.stop();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {
        Log.d(TAG, "Video Surface : " + w+":"+h + " format:" + format);
        XPlayer.nativeSetVideoSurface(holder.getSurface());
        // Each surface change restarts native playback of the URL given to the constructor.
        XPlayer.nativePlay(mUrlStr);
    }

    public static void decode(byte[] data){
        instance.decodeH264Frame(data);
    }

    /**
     * Spins on dequeueInputBuffer until a buffer frees, then queues an empty buffer flagged as end
     * of stream.
     */
    private void sendEndFrame() {
        if(mCodec != null){
            int inIndex = -1;
            while(inIndex < 0) {
                inIndex = mCodec.dequeueInputBuffer(10000);
            }
            if(inIndex >= 0) {
                mCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
    }

    // Renders a decoded frame, if one is ready, so that the codec can free an input buffer.
    private void releaseReadyOutput() {
        int outIndex = mCodec.dequeueOutputBuffer(new BufferInfo(), 0);
        if(outIndex >= 0) {
            // Negative results such as info codes are ignored here.
            mCodec.releaseOutputBuffer(outIndex, holder.getSurface().isValid());
        }
    }

    private void decodeH264Frame(byte[] buffer){

        if(mCodec != null){
            // Output is taken only when processFLVTag queued an H.264 NAL unit; sequence headers
            // and other tags return false.
            if(processFLVTag(buffer,0,buffer.length)) {
                BufferInfo bufferInfo = new BufferInfo();
                //wait for max 10 ms
                int outIndex = mCodec.dequeueOutputBuffer(bufferInfo, 10000);
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(TAG,"INFO_OUTPUT_BUFFERS_CHANGED");
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.d(TAG,"New format " + mCodec.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Log.d(TAG,"dequeueOutputBuffer timed out!");
                        break;
                    default:
                        // Rendering draws the frame on the surface only while the surface is
                        // valid; otherwise the frame is released without being drawn.
                        mCodec.releaseOutputBuffer(outIndex,holder.getSurface().isValid());
                }
            }

        }else {
            Log.d(TAG,"MediaCodec is invalid!");
        }

    }

    /**
     * Reads an FLV video tag past its 11-byte tag header: byte 11 holds the frame type in the high
     * nibble and the codec id in the low nibble, byte 12 the AVC packet type, and bytes 13 to 15
     * the composition time. Packet type 0 carries SPS and PPS, which are queued together as one
     * input; type 1 carries a length-prefixed NAL unit, which is queued alone. Returns true only
     * when a type-1 unit was queued; array overruns and codec errors are caught and also give
     * false.
     */
    private boolean processFLVTag(byte[] tag, int offset, int size) {

        try{
            mCount ++;
            int pos = 11;

            // Example: byte 0x17 gives frame type 1 and codec id 7, which is H.264.
            int typeId = (tag[pos]&0xFF) >> 4;
            int codecId = tag[pos]&0x0F;

            //H264 =7
            if(codecId != 7) {
                return false;
            }
            ++ pos;
            int AVCPacketType = tag[pos];
            ++ pos;
            int compositionTime = (tag[pos]<<16) | (tag[pos+1]<<8) | (tag[pos+2]&0xff);
            pos += 2;

            //AVCDecoderConfigurationRecord
            if(AVCPacketType == 0) {
                // From pos 15 this and the next step land on byte 21, the SPS count, past the
                // version, profile, compatibility, level and length-size bytes.
                pos += 5;

                //sps header
                ++pos;
                int isSPS = tag[pos] & 0x1F;

                ++pos;
                // Example: length bytes 0x00 0x19 give 25, so the SPS is bytes 24 to 48 and the
                // PPS count sits at byte 49.
                int spsLength = (tag[pos]<<8) | (tag[pos+1]&0xff);
                byte[] sps = new byte[spsLength];
                System.arraycopy(tag, pos+2, sps, 0, spsLength);
                pos = pos + spsLength + 2;

                //pps header
                int isPPS = tag[pos] & 0x1F;

                ++pos;
                int ppsLength = (tag[pos]<<8) | (tag[pos+1]&0xff);
                byte[] pps = new byte[ppsLength];
                System.arraycopy(tag, pos+2, pps, 0, ppsLength);
                pos += ppsLength + 2;

                int inIndex = -1;
                ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
                // Waits until the codec frees an input buffer, taking ready output meanwhile.
                while(inIndex < 0) {
                    inIndex = mCodec.dequeueInputBuffer(10000);
                    if(inIndex < 0) {
                        releaseReadyOutput();
                    }
                }
                if(inIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inIndex];
                    buffer.clear();
                    buffer.put(startCode, 0, startCode.length);
                    buffer.put(sps, 0, spsLength);
                    buffer.put(startCode, 0, startCode.length);
                    buffer.put(pps, 0, ppsLength);
                    // For a 25-byte SPS and a 4-byte PPS, the input is 3+25+3+4 = 35 bytes, timed
                    // at mCount times 30.
                    mCodec.queueInputBuffer(inIndex, 0,spsLength+ppsLength+startCode.length*2, mCount*TIME_INTERVAL, 0);
                }
            }
            else if(AVCPacketType == 1) {
                // Moves pos to byte 16, where the four-byte big-endian NAL length starts; the unit
                // itself begins at byte 20.
                ++ pos;
                int nalLength = toInt32(tag, pos);
                pos += 4;

                ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
                int inIndex = mCodec.dequeueInputBuffer(10000);
                // Repeats until an input buffer frees, draining one ready frame per try; if the
                // codec never frees one, this call never returns.
                while(inIndex < 0) {
                    Log.d(TAG,"wait dequeueInputBuffer");
                    releaseReadyOutput();
                    inIndex = mCodec.dequeueInputBuffer(10000);
                }
                if(inIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inIndex];
                    buffer.clear();
                    buffer.put(startCode, 0, startCode.length);
                    buffer.put(tag, pos, nalLength);
                    mCodec.queueInputBuffer(inIndex, 0,nalLength+startCode.length, mCount*TIME_INTERVAL, 0);
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Big-endian: bytes 0x00 0x00 0x01 0x2C give 300; masking each byte with 0xff stops sign
     * extension from setting higher bits.
     */
    private int toInt32(byte[] b, int offset) {
        return (b[offset]&0xff) << 24
                | (b[offset+1]&0xff) << 16
                | (b[offset+2]&0xff) << 8
                | (b[offset+3]&0xff);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
