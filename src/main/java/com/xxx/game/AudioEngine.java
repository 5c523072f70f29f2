/*
 * Decodes AAC audio packets with MediaCodec and streams the 16-bit PCM it produces into an
 * AudioTrack. The constructor configures and starts both the decoder and the track, then stores
 * itself in a static field, so the static decode entry point forwards each packet to the most
 * recently built engine. Each packet loses a fixed count of leading bytes before its payload
 * reaches the codec. Decoded output is drained in the same call and written to the track.
 * stopEngine releases both and nulls the codec, after which decodeAudio only logs.
 */
package com.xxx.game;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioEngine {
	static final String TAG = "PLAYER";

	/**
	 * Count of leading header bytes dropped from each packet; the constructor overwrites this
	 * initial value with 13.
	 */
	private int offset = 12;
	private MediaFormat mediaFormat;
	private String mime;
	private MediaCodec mCodec;
	/**
	 * Last constructed engine; decode sends every packet here, so calling decode before any
	 * constructor call throws NullPointerException.
	 */
	private static AudioEngine instance;

	private AudioTrack track;
	/**
	 * Starts at zero and becomes the track's minimum volume in the constructor.
	 */
	private float gain=0;
	int minBuffSize;

	public AudioEngine(){
		instance = this;
		try {
			mime = "audio/mp4a-latm";
			offset = 13;
			mCodec = MediaCodec.createDecoderByType(mime);
			// Mono AAC-LC at 11025 Hz, configured without a surface so that decoded bytes come
			// back in output buffers.
			mediaFormat = MediaFormat.createAudioFormat(mime,
					11025,
					1);
			mediaFormat.setString(MediaFormat.KEY_MIME, mime);
			mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT,
					1);
			mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE,
					11025);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 20480);
			mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
					MediaCodecInfo.CodecProfileLevel.AACObjectLC);

			mCodec.configure(mediaFormat, null, null, 0);
			mCodec.start();

			minBuffSize = AudioTrack.getMinBufferSize(
					mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC,
					mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBuffSize * 2,
					AudioTrack.MODE_STREAM);
			gain += AudioTrack.getMinVolume();
			track.setStereoVolume(gain, gain);
			// Playback starts only when the track initialized; a failure is logged, not thrown.
			if (track.getState() == AudioTrack.STATE_INITIALIZED) {
				Log.d(TAG, "Audio track started.");
				track.play();
			} else {
				Log.d(TAG, "Error initializing audio track.");
			}
		} catch (Exception e) {
			// Checked exceptions from codec creation pass out unchanged, without a throws clause.
			throw sneakyThrow(e);
		}
	}

	public void resetEngine(){
		   mCodec.flush();
	}

	/**
	 * level in the range of 0 ~ 1.0
	 */
	public void setGain(float level){
		float min = AudioTrack.getMinVolume();
		float max = AudioTrack.getMaxVolume();
		// Maps level linearly onto the track's volume range; if that range is 0 to 1, a level of
		// 0.25 gives 0.25.
		float current = min + (max - min)*level;
		track.setStereoVolume(current, current);
	}

	public void stopEngine(){
	   // The null check makes a second call do nothing, and the track is released only in this
	   // branch.
	   if(mCodec != null){
		   mCodec.stop();
		   mCodec.release();
		   mCodec = null;
		   track.release();
	   }
	}

	public static void decode(byte[] data){
		instance.decodeAudio(data);
	}

	private void decodeAudio(byte[] buffer){
		if(mCodec != null){
		 ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
		 ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
		 // Waits up to 10 ms for a free input buffer; if none frees up, the packet is dropped, but
		 // ready output is still drained.
		 int inputBufferIndex = mCodec.dequeueInputBuffer(10000);
		 try{
		    if (inputBufferIndex >= 0) {
			  ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			  inputBuffer.clear();
			  // With offset 13, a 113-byte packet queues bytes 13 to 112, which is 100 bytes, at
			  // presentation time 0.
			  inputBuffer.put(buffer,offset, buffer.length-offset);
			  mCodec.queueInputBuffer(inputBufferIndex, 0, buffer.length-offset, 0, 0);
	        }
		 BufferInfo bufferInfo = new BufferInfo();
		 int outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
		 // Takes every output buffer that is ready now, without waiting, and writes each chunk to
		 // the track; a negative index such as an info code ends the loop.
		 while (outputBufferIndex >= 0) {
		   
	       ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
	       outputBuffer.position(bufferInfo.offset);
	       outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
	       byte[] data=new byte[bufferInfo.size];
	       outputBuffer.get(data);
	       track.write(data, 0, data.length);
	       mCodec.releaseOutputBuffer(outputBufferIndex, false);
	       outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
	       }
		
		 }catch (Exception ex){
			 Log.e(TAG,"Exception in audio play "+ex);
		 }
	}else {
		  Log.d(TAG,"MediaCodec is invalid!");
	 } 
	
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
