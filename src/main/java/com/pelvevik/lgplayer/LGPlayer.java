/*
 * Concrete player: a SurfaceView whose playback, input and device control go to native code. A
 * caller runs prepare to get a native handle, optionally setopt, then start. start registers a
 * surface callback, and DelayStart polls every 100 ms until surfaceChanged has stored a valid
 * holder, then calls native _start. Native code reports back through postEvent using the weak
 * reference given to _setup, and EventHandler replays those events on a Looper thread into
 * ILGPlayer's notify methods. When LGUtil's library flag is false, many calls return -1 without
 * reaching native code.
 */
package com.pelvevik.lgplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pelvevik.media.player.IjkMediaPlayer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 内核模块
 */
@SuppressLint("NewApi")
public class LGPlayer extends ILGPlayer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Acts on surfaceChanged only while start is set: it hands the surface to native code and
     * stores the holder, and that is what lets DelayStart go ahead. surfaceDestroyed calls stop,
     * which clears start, so a recreated surface needs another start call.
     */
    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            LGUtil.L("LGPlayer SurfaceChanged:" + format + ":" + width);

            if (start) {
                if (holder != null && holder.getSurface().isValid())
                    _setsurface(holder.getSurface());
                mSurfaceHolder = holder;
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LGUtil.L("LGPlayer SurfaceCreate");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LGUtil.L("LGPlayer Destroy");
            stop();
        }
    };

	/**
	 * Set by surfaceChanged and cleared by stop. DelayStart proceeds only when this is non-null
	 * and its surface is valid.
	 */
	private SurfaceHolder mSurfaceHolder = null;

	private EventHandler mEventHandler = null;
	/**
	 * Native handle from prepare. 0 means not prepared, and start then returns -1.
	 */
	private long ptr;
	private Context ctx;
	/**
	 * True from start until stop. surfaceChanged ignores surfaces while it is false.
	 */
	private boolean start = false;

	/**
	 * 视频硬件解码
	 */
	public static final String OPT_MEDIACODEC = "decode_video_hw";

	/**
	 * 播放控制，操作采用TCP协议, 1: TCP, 0: UDP
	 */
	public static final String OPT_CONTROL_OVER_TCP = "control_over_tcp";

	/**
	 * 播放码流，操作采用TCP协议,  1: TCP, 0: UDP
	 */
	public static final String OPT_PLAY_OVER_TCP = "rtsp_over_tcp";

	/**
	 * 设备用户
	 */
	public static final String OPT_TOKEN_USER = "user";

	/**
	 * 设备密码
	 */
	public static final String OPT_TOKEN_PASS = "pass";

	/**
	 * 播放验证, 1：需要, 0：不要
	 */
	public static final String OPT_TOKEN_CHECK = "auth";

	/**
	 * 控制端口
	 */
	public static final String OPT_PORT_CONTORL = "port_ctrl";

	public static final String OPT_LIVECHECK_TIMER = "live_check_timer";

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Each new SurfaceTexture frame is reported to native code through _update.
		_update();
	}

	/**
	 * Unwraps the weak reference given to _setup. If the player has been collected, no listener is
	 * registered on the texture.
	 */
	protected static void setFrameAvaListener(Object weakThiz, SurfaceTexture st) {
		LGPlayer player = (LGPlayer) ((WeakReference<?>) weakThiz).get();

		if (player == null) {
			return;
		}

		st.setOnFrameAvailableListener(player);
	}

	/**
	 * This field initializer runs during construction, so the Handler inside binds to the
	 * constructing thread's Looper. The no-argument Handler constructor throws when that thread
	 * has none.
	 */
	private DelayStart mDelayStart = new DelayStart();

	// waits until the surface is valid before starting playback
	private class DelayStart implements Runnable {
		private String m_url = null;
		private Handler m_handler = null;

		public DelayStart() {
			m_handler = new Handler();
		}

		/**
		 * Cancels any pending attempt before posting, so only the latest URL is started. The 0 ms
		 * delay moves the first surface check to the handler's next turn.
		 */
		public int start(String url) {
			stop();
			m_url = url;
			m_handler.postDelayed(this, 0);
			return 0;
		}

		public void stop() {
			try {
				m_handler.removeCallbacks(this);
			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			if (mSurfaceHolder != null && mSurfaceHolder.getSurface().isValid()) {
				_start(m_url);
			} else {
				// Retries every 100 ms with no limit until surfaceChanged supplies a valid surface
				// or stop removes this callback.
				m_handler.postDelayed(this, 100);
			}
		}
	}

	public LGPlayer(Context context) {
		super(context);

		ctx = context;

		// Native code receives only a weak reference. postEvent and setFrameAvaListener unwrap it
		// and ignore a collected player.
		if (LGUtil.getIsLoadLibrary())
			_setup(new WeakReference<LGPlayer>(this));

		// Uses the current thread's Looper if it has one, otherwise the main Looper. With neither,
		// mEventHandler stays null and postEvent drops native events.
		Looper mainLooper = null;
		if ((mainLooper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, mainLooper);
		} else if ((mainLooper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, mainLooper);
		} else {
			mEventHandler = null;
		}
	}

	@Override
	public int prepare() {
		// _init is called only when the library flag is set. A 0 handle from either path makes
		// prepare return -1.
		ptr = LGUtil.getIsLoadLibrary() ? _init(ctx) : 0;
		if (ptr == 0)
			return -1;
		return 0;
	}

	@Override
	public int setopt(String name, String value) {
		return LGUtil.getIsLoadLibrary() ? _setopt(name, value) : -1;
	}

	@Override
	public int setoptInt(String name, int val) {
		return LGUtil.getIsLoadLibrary() ? _setoptInt(name, val) : -1;
	}

	@Override
	public int start(String url, Map<String, String> options) {
		// Joins the entries into one key#value string separated by '#', sent as the single
		// "playarg" option. For example, {imagelevel=3, platform=1} becomes
		// "imagelevel#3#platform#1", in the map's iteration order. A null or empty map sets
		// nothing.
		if (options != null) {
			Iterator<Map.Entry<String, String>> iter = options.entrySet().iterator();
			boolean hasOpt = false;
			String opts = "";
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();

				opts += key + "#" + val;
				if (iter.hasNext()) {
					opts += "#";
				}
				
				hasOpt = true;
			}
			
			if(hasOpt)
				setopt("playarg", opts);
		}
		
		return start(url);
	}

	@Override
	public int start(String url) {
		// Holds the same lock as stop, so the start flag, callback registration and scheduling
		// change together.
		synchronized (this) {
			if (ptr == 0)
				return -1;

			start = true;
			getHolder().addCallback(mSHCallback);

			// Returns 0 once the attempt is scheduled. Native _start runs later, and its result is
			// discarded.
			return mDelayStart.start(url);
		}
	}

	@Override
	public int setReconnect(int nettry) {
		// The argument is sent as the imagelevel entry of playarg, and then the native reconnect
		// runs with no parameters.
		setopt("playarg", "imagelevel#" + nettry);
		return LGUtil.getIsLoadLibrary() ? _setReconnect() : -1;
	}

	@Override
	public int start(String url, int config) {
		// Builds options from the level. For example, config 2 gives imagelevel=2 plus platform=1.
		HashMap<String, String> playInfo = new HashMap<String, String>();
		playInfo.put("imagelevel", "" + config);
		playInfo.put("platform", "1");
		
		return start(url, playInfo);
	}
	
	@Override
	public int stop() {
		synchronized (this) {
			// Cancels a pending delayed start and clears the holder, so surfaceChanged does
			// nothing until start runs again. Returns -1 without any native call when the library
			// flag is false.
			mDelayStart.stop();
			start = false;
			mSurfaceHolder = null;
			return LGUtil.getIsLoadLibrary() ? _stop() : -1;
		}
	}

	@Override
	public int shutdown() {
		return _shutdown();
	}

	@Override
	public int deinit(long ptr) {
		return _deinit(ptr);
	}

	@Override
	public int setImageClarity(int bClarity) {
		return LGUtil.getIsLoadLibrary() ? _setClarity(bClarity) : -1;
	}

	@Override
	public int release() {
		// Frees the native handle from prepare. The result of _deinit is discarded and 0 is always
		// returned.
		if (LGUtil.getIsLoadLibrary())
			_deinit(ptr);

		return 0;
	}

	@Override
	public int writeDevice(int nSpeak, int data, int opt, int len) {
		return _writeDevice(nSpeak, data, opt, len);
	}

	@Override
	public int pointsEvent(int nTaps, int nFingers, int[] x, int[] y, float visiableWidth, float visiableHeight) {
		return LGUtil.getIsLoadLibrary() ? _pointsEvent(nTaps, nFingers, x, y, visiableWidth, visiableHeight) : -1;
	}

	@Override
	public int keyEvent(boolean isBut, int nValue, int param, int x, int y) {
		return _keyEvent(isBut, nValue, param, x, y);
	}

	@Override
	public int mouseMotion(float x, float y, float visiableWidth, float visiableHeight) {
		return LGUtil.getIsLoadLibrary() ? _mouseMotion(x, y, visiableWidth, visiableHeight) : -1;
	}

	@Override
	public int mouseKey(boolean isPress, int which, float x, float y, float visiableWidth, float visiableHeight) {
		return LGUtil.getIsLoadLibrary() ? _mouseKey(isPress, which, x, y, visiableWidth, visiableHeight) : -1;
	}

	@Override
	public int keydown(int keyCode) {
		return _keydown(keyCode);
	}

	@Override
	public int keyup(int keyCode) {
		return _keyup(keyCode);
	}

	@Override
	public int sendCmd(int what, int arg) {
		return LGUtil.getIsLoadLibrary() ? _sendCmd(what, arg) : -1;
	}

	@Override
	public int clipText(String str) {
		return LGUtil.getIsLoadLibrary() ? _clipText(str) : -1;
	}

	@Override
	public int mouseMotionEx(int x, int y) {
		return LGUtil.getIsLoadLibrary() ? _mouseMotionEx(x, y) : -1;
	}

	@Override
	public int sendText(String szText) {
		return LGUtil.getIsLoadLibrary() ? _sendText(szText) : -1;
	}

	// called from native code
	private static void postEvent(Object weakThiz, int what, int arg1, int arg2) {
		// Messages go to the Looper chosen in the constructor, so listeners run on that thread,
		// not on the caller's thread. An event is dropped silently when the reference is null, the
		// player has been collected, or no handler exists.
		if (weakThiz == null)
			return;

		LGPlayer player = (LGPlayer) ((WeakReference<?>) weakThiz).get();
		if (player == null) {
			return;
		}

		if (player.mEventHandler != null) {
			Message m = player.mEventHandler.obtainMessage(what, arg1, arg2);
			player.mEventHandler.sendMessage(m);
		}
	}

	private static class EventHandler extends Handler {
		/**
		 * Weak, so messages still queued do not keep the player alive.
		 */
		private final WeakReference<LGPlayer> mWeakPlayer;

		public EventHandler(LGPlayer mp, Looper looper) {
			super(looper);
			mWeakPlayer = new WeakReference<LGPlayer>(mp);
		}

		@Override
		public void handleMessage(Message msg) {
			ILGPlayer player = mWeakPlayer.get();
			if (player == null) {
				LGUtil.L("LGPlayer went away with unhandled events");
				return;
			}

			switch (msg.what) {
			case LG_PLAY_STATE:
				player.notifyOnPlay(msg.arg1, msg.arg2);
				break;
			case LG_CTRL_STATE:
				player.notifyOnControl(msg.arg1, msg.arg2);
				break;
			case LG_VIDEO_SIZE:
				player.notifyVideoSize(msg.arg1, msg.arg2);
				break;
			case LG_CMD:
				// arg1 selects the command: 1 is rotation, with the angle in arg2, and 2 is the
				// keyboard, where arg2 of 1 shows it and any other value hides it. Other values of
				// arg1 are ignored.
				if (msg.arg1 == 1) {
					player.notifyOnRotate(msg.arg2);
				}else if(msg.arg1 == 2){
					player.notifyOnImePopup(msg.arg2 == 1);
				}
				break;
			default:
				break;
			}
		}
	}

	private native void _setup(Object weakThiz);

	private native int _keydown(int keyval);

	private native int _keyup(int keyval);

	private native int _sendCmd(int command, int arg);

	private native int _clipText(String str);

	private native int _mouseMotionEx(int x, int y);

	private native int _sendText(String szText);

	private native long _init(Object context);

	private native int _start(String url);

	private native int _writeDevice(int nSpeak, int data, int op, int len);

	private native int _stop();

	private native int _deinit(long ptr);

	private native int _shutdown();

	private native int _setClarity(int bClarity);

	private native int _setReconnect();

	private native int _pointsEvent(int nTaps, int nFingers, int[] x, int[] y, float visiableWidth, float visiableHeight);

	private native int _keyEvent(boolean isBut, int nValue, int param, int x, int y);

	private native int _mouseMotion(float x, float y, float visiableWidth, float visiableHeight);

	private native int _mouseKey(boolean isPress, int which, float x, float y, float visiableWidth, float visiableHeight);

	private native int _update();

	private native int _setopt(String name, String val);

	private native int _setoptInt(String name, int val);

	private native int _setsurface(Surface surface);

	/**
	 * Codes that postEvent carries as the message's what field; EventHandler's switch dispatches
	 * on them.
	 */
	public final static int LG_CMD = 16;
	public final static int LG_VIDEO_SIZE = 14;
	public final static int LG_PLAY_STATE = 13;
	public final static int LG_CTRL_STATE = 12;

	public static native int _decodeTest(String name, int op);

	static {
		// The flag is read when this class initializes. A library that fails to load clears it, and
		// the native calls the player screen makes are then skipped (they answer -1).
		if (LGUtil.getIsLoadLibrary())
			try {
				IjkMediaPlayer.loadLibrary();
			} catch (UnsatisfiedLinkError e) {
				LGUtil.setIsLoadLibrary(false);
			}
	}
}
