/*
 * Wraps an Android MediaCodec video decoder that renders to a Surface. A caller runs init to build
 * the format, setExtra to attach codec data, then start (or later setSurface) to configure the
 * decoder, and write to feed compressed frames. A background thread drains the output, renders
 * only the newest frame, and calls the native update after each rendered frame. stop ends that
 * thread and releases the codec but keeps media_fmt, so start can be called again.
 */
package com.pelvevik.lgplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;

@SuppressWarnings("deprecation")
public class LGMediaCodec {
	private MediaFormat media_fmt = null;
	private MediaCodec media_codec = null;
	private Surface m_surface = null;
	private Context context = null;
	private ByteBuffer[] inputVBuffers = null;
	private Thread renderThread = null;
	private boolean renderStart = false;
	/**
	 * Set by stopRender and checked at the top of each render-loop pass, alongside the thread's
	 * interrupt flag.
	 */
	private boolean quitVideoRenderer = false;
	private boolean bNeedReconfigDecoder=false;
	private WindowManager windowMgr = null;
	/**
	 * Screen size, read once in the constructor. Both stay 0 if no WindowManager is available.
	 */
	private int winX = 0;
	private int winY = 0;
	/**
	 * True after a successful configure and start. reconfig uses it to stop the running codec
	 * before configuring again, and stop resets it.
	 */
	private boolean bConfigMeidaCodec = false;
	
	private native void update();
	
	public LGMediaCodec(Context ctx){
		context = ctx;

		renderThread = null;
		bNeedReconfigDecoder = false;
		renderStart = false;
		
		windowMgr = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		if(windowMgr != null){
			DisplayMetrics outMetrics = new DisplayMetrics();
			windowMgr.getDefaultDisplay().getMetrics(outMetrics);
			winX = outMetrics.widthPixels;
			winY = outMetrics.heightPixels;
		}
	}
	
	/**
	 * Only builds the format; no decoder exists until reconfig. Returns -1 when createVideoFormat
	 * yields null.
	 */
	@SuppressLint("NewApi")
	public int init(String mime, int width, int height){
		media_fmt = MediaFormat.createVideoFormat(mime, width, height);
		if(media_fmt == null)
			LGUtil.L("create video mediaformat failed.");
		else
			LGUtil.L("create video mediaformat success [" + mime + "@" + Integer.toString(width) + "x" + Integer.toString(height) + "]");
		
		// The largest input buffer is the screen's pixel count. For example, a 1080x1920 display
		// gives 2,073,600 bytes.
		if(media_fmt != null)
			media_fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, winX * winY);
		
		return media_fmt != null ? 0 : -1;
	}
	
	/**
	 * Creates a decoder for the format's MIME type on first use and keeps it across calls. Returns
	 * -1 if init built no format, creation fails, or configure throws.
	 */
	@SuppressLint("NewApi")
	public int reconfig(Surface suf){
		if(media_fmt == null)
			return -1;
		if(media_codec == null){
			try {
				media_codec = MediaCodec.createDecoderByType(media_fmt.getString(MediaFormat.KEY_MIME));
			} catch (Exception e) {
				LGUtil.L("create video decoder err:" + e.toString());
				e.printStackTrace();
			}
			
			if(media_codec == null){
				LGUtil.L("video decoder created failed!!!");
				return -1;
			}
		}
		
		// A running codec must be stopped back to its uninitialized state before configure can run
		// again, as when the surface changes.
		if(bConfigMeidaCodec)
			media_codec.stop();
        
		try {
			media_codec.configure(media_fmt, suf, null, 0);
		} catch (Exception e) {
			LGUtil.L("vdecoder.configure: " + e.toString());
			return -1;
		}
		
		media_codec.start();
        // Fetched again after every start, because write indexes this array with the index that
        // dequeueInputBuffer returns.
        inputVBuffers = media_codec.getInputBuffers();
        bConfigMeidaCodec = true;
        LGUtil.L("video decoder start:" + inputVBuffers + ":" + suf);
        
        return 0;
	}
	
	/**
	 * Must run before reconfig, because configure reads the format at that point; a key set later
	 * only counts at the next reconfig. Returns 0 even when there is no format.
	 */
	@SuppressLint("NewApi")
	public int setExtra(String key, byte[] data, int len){
		if(media_fmt != null){
	        ByteBuffer spsBuff = ByteBuffer.wrap(data, 0, len);
			media_fmt.setByteBuffer(key, spsBuff);
			LGUtil.L("setExtra: name=" + key + "; size=" + Integer.toString(len));
		}
		return 0;
	}
	
	/**
	 * Moves decoding to a new surface by reconfiguring; the render thread keeps running.
	 */
	public int setSurface(Surface suf){
		LGUtil.L("==========setSurface=========");
		m_surface = suf;
		return reconfig(suf);
	}
	
	/**
	 * Needs init first. Configures the decoder on the surface, then replaces any render thread
	 * with a new one.
	 */
	@SuppressLint("NewApi")
	public int start(Surface suf){
		if(media_fmt == null)
			return -1;
		m_surface = suf;
		if(-1 == reconfig(suf))
			return -1;
		return startRender();
	}
	
	@SuppressLint("NewApi")
	public int write(byte[] buffer,
			        int size,
			        long presentationTimestampUs,
			        boolean reconfig,
			        int flags) {

		int inputBufferIndex = 0;

		// Waits up to one second (1,000,000 µs) for a free input buffer. On timeout the frame is
		// dropped. Errors, including a missing codec, are only logged, and 0 is returned in every
		// case.
		try {				
			inputBufferIndex = media_codec.dequeueInputBuffer(1000000);
			if(inputBufferIndex >= 0){
				ByteBuffer inputBuffer = inputVBuffers[inputBufferIndex];
				inputBuffer.clear();
				inputBuffer.put(buffer, 0, buffer.length);
				media_codec.queueInputBuffer(inputBufferIndex, 0, size, 0, 0);
			}
		} catch (Exception e) {
			LGUtil.L("write err:"+e.toString()+";" + size + ";" + inputBufferIndex);
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Stops the render thread first, so the loop no longer touches the codec, then stops and
	 * releases it. Errors are swallowed, including the NullPointerException when no codec exists,
	 * so this returns 0 even if start never ran.
	 */
	@SuppressLint("NewApi")
	public int stop(){
		int ret = -1;
		
		LGUtil.L("==========stopRender=========");
		stopRender();

		try {
			media_codec.stop();
		} catch (Exception e) {
		}
		
		try {
			media_codec.release();
		} catch (Exception e) {
		}
		
		media_codec = null;
		ret = 0;
		bConfigMeidaCodec = false;
		LGUtil.L("==========stopRender end=========");
		
		return ret;
	}
	
	@SuppressLint("NewApi")
	private int startRender(){
		// stopRender leaves renderThread null, so a new thread is created on every call.
		stopRender();
        if(renderThread == null) {	   	
    		quitVideoRenderer = false;
        		
    		renderThread = new Thread(new Runnable() {
	            @Override
	            @SuppressLint("NewApi")
				public void run() {
	        		renderLoop();
	    		}
	    	});
    		LGUtil.L("==========startRender=========");
    		renderThread.start();
    		renderStart = true;
    	}

		return 0;
	}
	
	@SuppressLint("NewApi")
	private int stopRender(){
        // Sets the flag, interrupts the thread, then joins it, so no render pass still uses the
        // codec when this returns.
        quitVideoRenderer = true;
        
    	if(renderThread != null){
    		if(renderThread.isAlive()){
    			renderThread.interrupt();
    			try {
    				renderThread.join();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		
    		renderThread = null;
    	}
    	
    	return 0;
	}
	
	@SuppressLint("NewApi")
	private void renderLoop(){
    	int outputBufferIndex = 0;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        long lastErrorTime = System.currentTimeMillis();
        
        while (!Thread.interrupted()) {
        	if(quitVideoRenderer)
        		break;
        	
        	try {
        		// Blocks for at most 100 ms (100,000 µs) per call, so the loop checks the quit
        		// flag again about that often.
        		outputBufferIndex = media_codec.dequeueOutputBuffer(bufferInfo, 100000);
        		if(outputBufferIndex >= 0) {
        			// drop all but the newest decoded frame
        			while (true) {  
        				// A backlog of decoded frames is skipped rather than shown late.
        				int bufferIndex = media_codec.dequeueOutputBuffer(bufferInfo, 0);
        				if(bufferIndex >= 0){  
        					media_codec.releaseOutputBuffer(outputBufferIndex, false); 
        					outputBufferIndex = bufferIndex;
        				}else{  
        					break;
        				}
        			}

                    // Passing true renders the buffer to the configured surface. The native update
                    // is then told that a frame was shown.
                    media_codec.releaseOutputBuffer(outputBufferIndex, true); 
                    update();
                }else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                	LGUtil.L("output Format: " + media_codec.getOutputFormat());
                }
        	} catch (Exception e) {
        		// Logs only when more than 3 s have passed since the previous error, or since the
        		// loop began. Errors at 1 s and 5 s: the first is silent and the second is logged.
        		// Errors every second are never logged, because each one resets lastErrorTime.
        		long now = System.currentTimeMillis();
        		if((now - lastErrorTime) > 3000){
        			LGUtil.L("render err: " + e.toString());
        		}
        		lastErrorTime = now;
			} 
        }
	}
}
