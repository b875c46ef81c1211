/*
 * Plays video inside a VR view whose native layer drives playback. The native side calls postEvent
 * with the weak reference handed to setup, and EventHandler turns each message into a play, pause,
 * resume, seek, stop, back or toast action. Java reports state back through nativeVideoPlayInfo.
 * init wires the LGVR renderer, the surface callback, the sensor, a wifi receiver and a wake lock,
 * and start(VRArg) waits in RunManager for a valid surface before starting the renderer and native
 * init. openVideo builds a media player on the renderer's output surface; its listeners then move
 * mCurrentState and mTargetState, and a timer reports progress while playing.
 */
package com.pelvevik.media.player.vr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvevik.lgplayer.LGUtil;
import com.pelvevik.media.player.AndroidMediaPlayer;
import com.pelvevik.media.player.IMediaPlayer;
import com.pelvevik.media.player.IjkMediaPlayer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * LG-VR播放器
 * 
 */
public class LGVRPlayer extends ILGVRPlayer{
	public static final int VIDEO_MODE_SINGLE		= 0;
	public static final int VIDEO_MODE_DOUBLE		= 1;
	public static final int VIDEO_MODE_SCALE		= 2;
	public static final int VIDEO_MODE_PANO			= 4;
	public static final int VIDEO_MODE_DISTORT		= 8;
	// all possible internal states
	private static final int STATE_ERROR              = -1;	
	private static final int STATE_IDLE               = 0;
	private static final int STATE_PREPARING          = 1;
	private static final int STATE_PREPARED           = 2;
	private static final int STATE_PLAYING            = 3;
	private static final int STATE_PAUSED             = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	private static final int STATE_SUSPEND		  	  = 6;
	private static final int STATE_RESUME		  	  = 7;
	private static final int STATE_SUSPEND_UNSUPPORTED= 8;
    /**
     * Codes the native side passes to postEvent. STARTPLAY carries the URL in obj and a start
     * position in arg1 that notifyPlay multiplies by 1000. PLAYSTATE pauses when arg1 is 0 and
     * resumes otherwise. SEEK carries a position in arg1 that notifySeek multiplies by 1000.
     */
    public static final int DP_MSG_STARTPLAY = 0x100;	//请求播放视频(无论当前是否正在播放)
    public static final int DP_MSG_SHOWTOAST = 0x101;	//请求显示提示信息
    public static final int DP_MSG_PLAYSTATE = 0x102;	//暂停/恢复播放
    public static final int DP_MSG_BACK = 0x103;		//返回
    public static final int DP_MSG_SEEK = 0x104;		//播放位置
    public static final int DP_MSG_STOPPLAY = 0x105;	//停止播放
    	
    /**
     * Layouts understood by setVideoLayout; the player starts with STRETCH.
     */
    public static final int VIDEO_LAYOUT_ORIGIN = 0;
    public static final int VIDEO_LAYOUT_SCALE = 1;
    public static final int VIDEO_LAYOUT_STRETCH = 2;
    public static final int VIDEO_LAYOUT_ZOOM = 3;
    
    /**
     * Categories passed first to nativeVideoPlayInfo. SEEK carries position and duration divided
     * by 1000 (both 0 after stopPlay), and BUFFER carries 1 when buffering starts and 0 when it
     * ends.
     */
    private static final int PLAY_INF_ERROR = 1;
    private static final int PLAY_INF_COMPLETED = 2;
    private static final int PLAY_INF_SEEK = 3;
    private static final int PLAY_INF_BUFFER = 4;
    private static final int PLAY_INF_INTERRUPT = 5;
    private static final int PLAY_INF_PAUSE = 6;
    private static final int PLAY_INF_RESUME = 7;
    

	/**
	 * Both are created on the first createVrToast(String) from the native popup texture and reused
	 * for every later toast.
	 */
	Surface		toastSurface ;
	SurfaceTexture toastTexture ;
	static String TAG = LGVRPlayer.class.toString();

    // A library that fails to load clears the LGUtil flag; the native calls made while the view
    // opens, pauses, resumes and stops are then skipped.
    static {
        try {
            IjkMediaPlayer.loadLibrary();
        } catch (UnsatisfiedLinkError e) {
            LGUtil.setIsLoadLibrary(false);
        }
    }

    /**
     * Receives a WeakReference to this player, which the native side hands back to postEvent with
     * each event.
     */
    private native void setup(Object keepRef);
    private native void init(int mode, String url, String hotUrl);
    private native void uninit();
    
    private static native void nativePopup(int width, int height, float seconds);
    private static native SurfaceTexture nativeGetPopupSurfaceTexture();
    public void clearVrToasts() { nativePopup(0, 0, -1.0f); }
    private static native void nativeVideoPlayInfo(int category, int pos, int len);
    
    native static void nativeWifiEvent(int state, int level);

	/**
	 * Static and built once, so every player shares one filter and one receiver; each
	 * startWifiReceiver call points the receiver at the newest handler.
	 */
	public static WifiReceiver wifiReceiver = null;
	public static IntentFilter wifiFilter = null;
	/**
	 * Registers on the application context, and stopWifiReceiver unregisters through the
	 * application context as well, so both calls reach the same registration.
	 */
	public static void startWifiReceiver(Context con, Handler act) {
		if(wifiFilter == null) {
			wifiFilter = new IntentFilter();
			wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		}
		if(wifiReceiver == null) {
			wifiReceiver = new WifiReceiver();
		}
		wifiReceiver.act = act;
		con.getApplicationContext().registerReceiver(wifiReceiver, wifiFilter);
	}
	public static void stopWifiReceiver(Context con) {
		con.getApplicationContext().unregisterReceiver(wifiReceiver);
	}
	static class WifiReceiver extends BroadcastReceiver {
		public Handler act;
		/**
		 * Each field keeps the last value seen, so every event sends both: an RSSI change goes out
		 * with the last known state, and a state change with the last known level.
		 */
		public int wifiLevel = 0;
		public int wifiState = 0;

		private WifiReceiver() {}

		@Override
		public void onReceive(Context con, final Intent arg1) {
			// Intent handling runs on the handler's thread, so the two fields are only read and
			// written there; act must be set by startWifiReceiver before any broadcast arrives.
			act.post(new Runnable() {
				@Override
				public void run() {
			        if (WifiManager.RSSI_CHANGED_ACTION.equals(arg1.getAction())) {
			        	int rssi = arg1.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
			            // calculateSignalLevel with 5 levels maps the RSSI to a value from 0 to 4.
			            wifiLevel = WifiManager.calculateSignalLevel(rssi, 5);
			            }
			        else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(arg1.getAction())) {
			            wifiState = arg1.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
			        }
			        else
			         	return;
			        if (LGUtil.getIsLoadLibrary()) nativeWifiEvent(wifiState, wifiLevel);
				}
			});
	    }
	}
    
    @SuppressLint("NewApi")
	public void createVrToast(View view) {
		// A measure spec of 0 is UNSPECIFIED, so the view takes its natural size, and layout
		// applies it so getWidth and getHeight are set before the buffer is sized.
		view.measure(0, 0);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		float toastSeconds = 7.0f;
		// The texture must already come from createVrToast(String); its buffer matches the view so
		// the drawing fills the popup exactly.
		toastTexture.setDefaultBufferSize(view.getWidth(), view.getHeight());
		try {
			Canvas canvas;
			// Draws the whole view into the surface backed by the native popup texture; a failure
			// is only logged and the popup is still requested.
			canvas = toastSurface.lockCanvas(null);
			view.draw(canvas);
			toastSurface.unlockCanvasAndPost(canvas);
		} catch (Exception e) {
			Log.e(TAG, "lockCanvas threw exception");
		}
		
		// Shows the popup at the view's size for seven seconds.
		nativePopup(view.getWidth(), view.getHeight(), toastSeconds);
    }
    @SuppressLint("NewApi")
	public void createVrToast(String text)
    {
        // A placeholder replaces null so Toast.makeText always gets text to lay out.
        if (text == null)
            text = "null toast text!";
        // The texture is fetched once; if the native side has none yet, the toast is dropped and
        // the next call tries again.
        if (toastTexture == null) {
        	toastTexture = nativeGetPopupSurfaceTexture();
        	if (toastTexture == null) {
        		Log.e(TAG, "nativePreparePopup returned NULL");
        		return;
        	}
        	toastSurface = new Surface(toastTexture);
        }
        // The Toast is used only for its styled view, which is drawn into the popup surface
        // instead of being shown by Toast itself.
        createVrToast(Toast.makeText(mContext.getApplicationContext(), text, Toast.LENGTH_SHORT).getView());
    }
    public void createVrToastOnUiThread(
			final String text)
    {
    	// Runs the toast on the handler's looper, which is the thread that built the player or the
    	// main thread; with no handler the text is dropped.
    	if(mEventHandler != null)
			mEventHandler.post(new Runnable(){public void run() { createVrToast(text); }});
    }
    
	private native void prepare();
	
	/**
	 * Called by native code with the reference given to setup. Events are dropped when that
	 * reference is null, the player was collected, or no handler exists; the string is copied
	 * before it is attached to the message.
	 */
	private static void postEvent(Object weakThiz,
			int what, int arg1, int arg2, String obj) {
		if (weakThiz == null)
			return;
		LGVRPlayer player = (LGVRPlayer)((WeakReference)weakThiz).get();
		if (player == null) {
			return;
		}
		
		if (player.mEventHandler != null) {
			Message m = player.mEventHandler.obtainMessage(what, arg1, arg2);
			if(obj != null)
				m.obj = new String(obj);
			player.mEventHandler.sendMessage(m);
		}
	}

    private static class EventHandler extends Handler {
        /**
         * Weak so queued messages do not keep a discarded player alive; events that arrive after
         * collection are logged and skipped.
         */
        private final WeakReference<LGVRPlayer> mWeakPlayer;

        public EventHandler(LGVRPlayer mp, Looper looper) {
            super(looper);
            mWeakPlayer = new WeakReference<LGVRPlayer>(mp);
        }

        @Override
        public void handleMessage(Message msg) {
            LGVRPlayer player = mWeakPlayer.get();
            if (player == null) {
                LGUtil.L("LGVRPlayer went away with unhandled events");
                return;
            }
            // Codes not listed here are ignored.
            switch (msg.what) {
            case DP_MSG_STARTPLAY:
            	player.notifyPlay((String)msg.obj, msg.arg1); 
            	break;
            case DP_MSG_SHOWTOAST:
            	player.notifyShowToast((String)msg.obj);
            	break;
            case DP_MSG_PLAYSTATE:
            	// This pause goes through notifyPause, which calls pausePlay(1) and so suspends
            	// the player, unlike the lifecycle pause() that uses pausePlay(0).
            	if(msg.arg1 == 0)
                	player.notifyPause(); 
            	else
                	player.notifyResume(); 
            	break;
            case DP_MSG_BACK:
            	player.notifyBack();
            	break;
            case DP_MSG_SEEK:
            	// Only arg1 is used; notifySeek converts it to milliseconds.
            	player.notifySeek(msg.arg1, msg.arg2);
            	break;
            case DP_MSG_STOPPLAY:
            	player.notifyStop();
            	break;
            }
        }       
    }
    
    /**
     * Stops any current playback first, which also clears mUri so openVideo parses the new URL. A
     * negative start is clamped to 0 and scaled by 1000 into mSeekWhenPrepared for onPrepared to
     * apply, so seekPos 90 becomes 90000.
     */
    protected void notifyPlay(String url, long seekPos) {
    	stopPlay();
    	if(seekPos < 0) seekPos = 0;
    	this.mSeekWhenPrepared = seekPos * 1000;
    	openVideo(url);
    }
    protected void notifyPause(){pausePlay(1);}
    protected void notifyResume() { resumePlay(); }
    /**
     * Playback is stopped before the hosting activity finishes.
     */
    protected void notifyBack()
    {
    	stopPlay();
    	mActivity.finish();
    }
    /**
     * If the player is not prepared yet, seekTo stores the position for onPrepared instead of
     * seeking.
     */
    protected void notifySeek(int seekPos, int seekLen)
    {
    	seekTo(seekPos * 1000);
    }
    protected void notifyShowToast(String text)
    {
    	this.createVrToastOnUiThread(text);
    }
    protected void notifyStop()
    {
    	stopPlay();
    }
    
	/**
	 * Holds where an interrupted playback stopped so startPlay can seek back there; onCompletion
	 * fills it and startPlay and stopPlay clear it.
	 */
	private class PlayRecordState {
		private int recordPos = 0;
		private int recordLen = 0;
		private boolean seek = false;

		public int getRecordLen() {
			return recordLen;
		}

		public int getRecordPos() {
			return recordPos;
		}

		/**
		 * Pairs that cannot be a position inside a length become 0,0: setState(120, 100) and
		 * setState(0, 300) store 0,0, while setState(50, 300) is kept as is.
		 */
		public synchronized void setState(int pos, int len) {
			if (pos <= 0 || len <= 0 || len <= pos) {
				pos = 0;
				len = 0;
			}
			this.recordPos = pos;
			this.recordLen = len;
		}
	}

	private Context mContext = null;		//上下文
	// 播放界面
	private LGVR mVrImp = null;
	private SurfaceHolder mSurfaceHolder = null;
	private Surface mTargetSurface = null;
	/**
	 * Built by a field initializer, so its Handler binds to the looper of the thread constructing
	 * the player.
	 */
	private RunManager mRunManager = new RunManager();
	private LGSensor mSensor = null;
	private VRArg mVrArg = new VRArg();
	
	private boolean  mPlayVideo = false;
	private Activity mActivity = null;
	private String mUa = "";
	private VideoDecodeType mDecodeType = VideoDecodeType.Decode_HardWare;
	/**
	 * start posts run, which polls every 100 ms until surfaceChanged has supplied a valid surface;
	 * it then starts the renderer and native init with the mode and URLs from mVrArg.
	 */
	private class RunManager implements Runnable {
		private Handler m_handler = null;
		private boolean m_isStart = false;
		/**
		 * start sets this to 1, so its loop posts run and returns 0 on the first pass.
		 */
		private int m_waitGetUrl = 0;

		public RunManager() {
			m_handler = new Handler();
		}

		public boolean isStart() {
			return m_isStart;
		}
		
		public void run() {
			// mSurfaceHolder is set by surfaceChanged and cleared by surfaceDestroyed, so polling
			// continues until a live surface exists.
			if (mSurfaceHolder == null || !mSurfaceHolder.getSurface().isValid()) {
				m_handler.postDelayed(this, 100);
			} else {
				mVrImp.start();
				if (LGUtil.getIsLoadLibrary()) init(mVrArg._mode.getValue(), mVrArg._url, mVrArg._hot_url);
			}
		}

		synchronized public int start() {
			m_isStart = true;
			m_waitGetUrl = 1;

			while (true) {
				if (m_waitGetUrl != 0) {
					if (m_waitGetUrl == 1) {
						m_handler.postDelayed(this, 0);
						return 0;
					}
					m_isStart = false;
					return -1;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Stops the renderer and removes a pending poll so a late run cannot start it again;
		 * exceptions from that step are ignored before native uninit and unregistering the wifi
		 * receiver.
		 */
		synchronized public void stop() {
			try {
				mVrImp.stopDeepVR();
				m_handler.removeCallbacks(this);
			} catch (Exception e) {}
			m_isStart = false;
			if (LGUtil.getIsLoadLibrary()) uninit();
			stopWifiReceiver(mContext);
		}
	}

	// / 创建显示
    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		// Only surfaceChanged installs the holder, through setSurfaceHolder, which accepts only a
		// valid surface.
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, final int w,
				final int h) {
			setSurfaceHolder(holder);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The renderer is told first, then both fields are cleared under the player lock that
			// getSurface and setSurfaceHolder also hold.
			mVrImp.surfaceDestoryed();
			synchronized (LGVRPlayer.this) {
				mTargetSurface = null;
				mSurfaceHolder = null;
			}
		}
	};
	private EventHandler mEventHandler = null;
	/**
	 * Native setup runs only when the library loaded. The handler uses the calling thread's
	 * looper, falling back to the main looper, and init runs last because it hands that handler to
	 * the wifi receiver.
	 */
	public LGVRPlayer(Activity context) {
		super(context);
		mActivity = context;
		if (LGUtil.getIsLoadLibrary()) setup(new WeakReference<LGVRPlayer>(this));
		Looper	looper;
		if ((looper = Looper.myLooper()) != null) 
            mEventHandler = new EventHandler(this, looper);
        else if ((looper = Looper.getMainLooper()) != null) 
        	mEventHandler = new EventHandler(this, looper);
        else 
        	mEventHandler = null;
		init(context);
	}

	/**
	 * Each call acquires the dim wake lock, which pause and stop release. Only the first start
	 * while RunManager is not running takes the VRArg, with null replaced by defaults; later calls
	 * change nothing else.
	 */
	@Override
	public void start(VRArg vrArg) {
		if(mWakeLock != null)
			mWakeLock.acquire();
		if (!mRunManager.isStart()) {
			mVrArg = vrArg == null ? new VRArg() : vrArg;
			mRunManager.start();
		}
	}

	/**
	 * Pairs with pause: resumes renderer and sensor, then reports RESUME to native code when the
	 * library is loaded.
	 */
	@Override
	public void resume() {
		if(mWakeLock != null)
			mWakeLock.acquire();
		mVrImp.resume();
		mSensor.resume();
		if (LGUtil.getIsLoadLibrary()) nativeVideoPlayInfo(PLAY_INF_RESUME, 0, 0);
	}

	/**
	 * Releases the wake lock, pauses renderer and sensor, then pauses playback with pausePlay(0),
	 * a real pause rather than a suspend.
	 */
	@Override
	public void pause() {
		if(mWakeLock != null)
			mWakeLock.release();
		mVrImp.pause();
		mSensor.pause();
		pausePlay(0);
    	if (LGUtil.getIsLoadLibrary()) nativeVideoPlayInfo(PLAY_INF_PAUSE, 0, 0);
	}
	
	/**
	 * Stops playback only when a player or progress task exists, then shuts down RunManager and
	 * the sensor. The timer is cancelled and nulled because a cancelled Timer cannot schedule
	 * again; startPlay builds a new one.
	 */
	@Override
	public void stop() {
		if(mWakeLock != null)
			mWakeLock.release();
		if(mMediaPlayer != null || task != null)
			stopPlay();
		mRunManager.stop();
		mSensor.stop();
		if(timer != null)
			timer.cancel();
		timer = null;
	}

	@Override
	public void setHmdRotate(float alpha, float beta, float gamma) {
		mVrImp._setPanoRotate(alpha, beta, gamma);
	}

	/**
	 * Synchronized with setSurfaceHolder and surfaceDestroyed, so callers see either the
	 * renderer's current surface or null.
	 */
	@Override
	public synchronized Surface getSurface() {
		return mTargetSurface;
	}
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Registers the wifi receiver, sets up the shared LGVR instance in DEEP_VR mode, attaches the
	 * surface callback, starts the sensor, resets video state and creates the dim wake lock that
	 * start, resume, pause and stop use.
	 */
	protected void init(Context con) {
		mContext = con;
		startWifiReceiver(con, mEventHandler);
		// 获取VRPlayer的单例接口
		mVrImp = LGVR.getInstance();
		// 初始化播放模式；
		mVrImp.setup(LGVR.PlayMode.DEEP_VR);
		mVrImp.prepareAsync(con);
		// 建立显示
		getHolder().addCallback(mSHCallback);
		requestLayout();
		invalidate();
		
		mSensor = new LGSensor(con, this);
		mSensor.start();
		
		initVideo();
		
		PowerManager pm = (PowerManager) con.getSystemService(Context.POWER_SERVICE);      
		mWakeLock =  pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LGVRPlayer");   
	}
	
	/**
	 * 设置用户的代理信息
	 */
	@Override
	public void setUserAgent(String Ua)
	{
		mUa = Ua;
	}
	
	@Override
	public void setCodecType(VideoDecodeType type)
	{
		mDecodeType = type;
	}

    /**
     * Returns the player's position in milliseconds, or 0 when no prepared player exists.
     */
    protected int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int)mMediaPlayer.getCurrentPosition();
        } 
        return 0;
    }

    /**
     * Caches the first positive duration in mDuration. Outside playback it stores and returns -1,
     * so the progress timer reports -1 / 1000, which integer division turns into 0.
     */
    protected int getDuration() {
        if (isInPlaybackState()) {
            if (mDuration > 0) {
                return (int)mDuration;
            }
            mDuration = mMediaPlayer.getDuration();
            return (int)mDuration;
        }
        mDuration = -1;
        return (int)mDuration;
    }
    
    private boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * Keeps the holder only when its surface is valid; the renderer then supplies its own output
     * surface, which openVideo hands to the media player.
     */
    private void setSurfaceHolder(SurfaceHolder sh)
    {
    	synchronized (LGVRPlayer.this) {
			if (sh != null && sh.getSurface().isValid()) {
				mSurfaceHolder = sh;
				mVrImp.setDisplay(sh);
				mTargetSurface = mVrImp.getShowSurface();
			}
    	}
    }

    private int mCurrentState = STATE_IDLE ;
	private int mTargetState = STATE_IDLE;
    private long       mDuration;
    
    private Uri mUri = null;
    private long mSeekWhenPrepared;
    
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private IMediaPlayer mMediaPlayer = null;
    private int mVideoLayout = VIDEO_LAYOUT_STRETCH;
	private PlayRecordState mRecordState = new PlayRecordState();
	
	/**
	 * True only with a player present and a state of PREPARED or later that is not ERROR.
	 */
	protected boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }
	
	/**
	 * Marks the player prepared and aims for PLAYING, applies any pending seek, then starts
	 * playback. For a video with a size, setVideoLayout first copies that size into mSurfaceWidth
	 * and mSurfaceHeight, so the size check passes and startPlay runs in both branches. Last, it
	 * hooks the renderer's first-frame callback.
	 */
	IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
	    	public void onPrepared(IMediaPlayer mp) {
	            mCurrentState = STATE_PREPARED;
	            mTargetState = STATE_PLAYING;
	            
	            mVideoWidth = mp.getVideoWidth();
	            mVideoHeight = mp.getVideoHeight();
	            // Read once because seekTo clears mSeekWhenPrepared to 0 when the player is
	            // already in playback state.
	            long seekToPosition = mSeekWhenPrepared;  // mSeekWhenPrepared may be changed after seekTo() call
	            if (seekToPosition != 0) {
	                seekTo(seekToPosition);
	            }
	        	if (mVideoWidth == 0 || mVideoHeight == 0) {
	        		if (mTargetState == STATE_PLAYING)
	        			startPlay();
	        	} else {
	            	setVideoLayout(mVideoLayout);
	                if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight) {
	                    if (mTargetState == STATE_PLAYING) {
	                        startPlay();
	                    }
	                }
	        	}	                        
	            preparePlayVideo();
	    	}
		};

		IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener =
	    	new IMediaPlayer.OnVideoSizeChangedListener() {
	        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den){
	        }
		};

	    private IMediaPlayer.OnCompletionListener mCompletionListener =
	        new IMediaPlayer.OnCompletionListener() {
	        	// An end before total - 5 counts as an interruption: the position is saved, both
	        	// states become PAUSED and INTERRUPT is reported. With total 600, position 300 is
	        	// an interruption, while 596 or 0 counts as a finished video.
	        	public void onCompletion(IMediaPlayer mp,int position, int total) {
	        		if(position > 0 && position < total - 5)
	        		{
        				mRecordState.setState(position, total);
	                    LGVRPlayer.this.mCurrentState = STATE_PAUSED;
    	        	    LGVRPlayer.this.mTargetState = STATE_PAUSED;
    	        	    nativeVideoPlayInfo(PLAY_INF_INTERRUPT, 0, 0);
	        		}else{
	                    LGVRPlayer.this.mCurrentState = STATE_PLAYBACK_COMPLETED;
	                    LGVRPlayer.this.mTargetState = STATE_PLAYBACK_COMPLETED;
	            	    nativeVideoPlayInfo(PLAY_INF_COMPLETED, 0, 0);
	        		}
	        	}
	    };

	    private IMediaPlayer.OnErrorListener mErrorListener =
	        new IMediaPlayer.OnErrorListener() {
	        // Both states become ERROR and native code is told; returning true marks the error as
	        // handled.
	        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
	            LGVRPlayer.this.mCurrentState = STATE_ERROR;
	            LGVRPlayer.this.mTargetState = STATE_ERROR;
	            nativeVideoPlayInfo(PLAY_INF_ERROR, 0, 0);
	            return true;
	        }
	    };

	    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
	        new IMediaPlayer.OnBufferingUpdateListener() {
	        public void onBufferingUpdate(IMediaPlayer mp, int percent) {

	        }
	    };
	    
	    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer arg0, int arg1, int arg2) {
				// Forwards only buffering start and end; any other info is accepted and ignored.
				if(mMediaPlayer != null)
				{	
					if(arg1 == IMediaPlayer.MEDIA_INFO_BUFFERING_START)
					{
						nativeVideoPlayInfo(PLAY_INF_BUFFER, 1, 0);
					}
					else if(arg1 == IMediaPlayer.MEDIA_INFO_BUFFERING_END)
					{
						nativeVideoPlayInfo(PLAY_INF_BUFFER, 0, 0);
					}
				}
				return true;
			}
		};
		 private IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(IMediaPlayer arg0) {
				}
			};
	    
    /**
     * mUri is parsed only when empty, so resumePlay can replay the same URI; stopPlay clears it
     * for a new one. Any previous player is released but its target state kept, then a new one is
     * built, given its listeners and surface, and prepared asynchronously.
     */
    protected void openVideo(String filePath) {
        if (mUri == null) {
        	if(filePath == null)
        		return;
            Uri uri = Uri.parse(filePath);
            if(uri == null)
                return;
            mUri = uri;
        	
        }
        
        // Asks the music service to pause so its audio does not mix with the video.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command","pause");
        mContext.sendBroadcast(i);
        release(false);
        try {
        	mDuration = -1;
        	// Hardware and software decoding both use IjkMediaPlayer and differ only in the
        	// mediacodec option, 1 or 0; any other decode type uses AndroidMediaPlayer.
        	if(mDecodeType == VideoDecodeType.Decode_HardWare || mDecodeType == VideoDecodeType.Decode_SoftWare)
        	{
        		int bMediaCodec = 0;
        		if(mDecodeType == VideoDecodeType.Decode_HardWare)
        			bMediaCodec = 1;
	        	IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
	        	ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", bMediaCodec);
	        	ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
	        	ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
	        	ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 12);
	        	// With start-on-prepared off, playback begins only when onPrepared calls
	        	// startPlay.
	        	ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
	        	
	            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
	            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 10);
	            // The user agent is sent only when setUserAgent gave a non-empty string.
	            if(mUa != null && mUa.length() > 0)
	            {
	            	ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user-agent", mUa);
	            }
	            
	            mMediaPlayer = ijkMediaPlayer;
        	}
        	else
        	{
                mMediaPlayer = new AndroidMediaPlayer();
        	}
        	
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
            
            mMediaPlayer.setDataSource(mUri.toString());
            // mTargetSurface is the renderer's surface from setSurfaceHolder, so frames go into
            // the VR view.
            mMediaPlayer.setSurface(mTargetSurface);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync(mContext);
            mCurrentState = STATE_PREPARING;
        } catch (Exception e) {
            // On any failure both states become ERROR and the error listener reports ERROR to
            // native code.
            Log.e(TAG, "Unable to open content: " + mUri, e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } 
        requestLayout();
        invalidate();
    }
    
    /**
     * Sizes the view from the window resolution returned by LGVRUtil and the video's aspect ratio,
     * scaled by the sample aspect ratio only when both parts are positive. The layout is
     * remembered even when no video size is known yet.
     */
    protected void setVideoLayout(int layout) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        Pair<Integer, Integer> res = LGVRUtil.getResolution(mContext);
        int windowWidth = res.first.intValue();
        int windowHeight = res.second.intValue();
        float windowRatio = windowWidth / (float) windowHeight;
        int sarNum = mVideoSarNum;
        int sarDen = mVideoSarDen;

        if (mVideoHeight > 0 && mVideoWidth > 0) {
            float videoRatio = mVideoWidth / (float) mVideoHeight;
            if (sarNum > 0 && sarDen > 0)
                videoRatio = videoRatio * sarNum / sarDen;

            mSurfaceHeight = mVideoHeight;
            mSurfaceWidth = mVideoWidth;
            // ORIGIN keeps the video's own size only when it is smaller than the window both ways:
            // 640x480 in a 1920x1080 window stays 640x480. Larger videos fall to the last branch
            // and are fitted.
            if (VIDEO_LAYOUT_ORIGIN == layout && mVideoWidth < windowWidth && mVideoHeight < windowHeight) {
                lp.width = (int) (mVideoHeight * videoRatio);
                lp.height = mVideoHeight;
            } else if (layout == VIDEO_LAYOUT_ZOOM) {
                lp.width = windowRatio > videoRatio ? windowWidth : (int) (windowHeight * videoRatio);
                lp.height = windowRatio < videoRatio ? windowHeight : (int) (windowWidth / videoRatio);
            } else {
                // STRETCH takes the whole window; SCALE fits inside it, so 640x480 in 1920x1080
                // becomes 1080 * 1.333 = 1440 wide and 1080 high.
                boolean fullScreen = layout == VIDEO_LAYOUT_STRETCH;
                lp.width = (fullScreen || windowRatio < videoRatio) ? windowWidth : (int) (windowHeight * videoRatio);
                lp.height = (fullScreen || windowRatio > videoRatio) ? windowHeight : (int) (windowWidth / videoRatio);
            }
            setLayoutParams(lp);
        }
        mVideoLayout = layout;
    }
    
	/**
	 * stop cancels and nulls the timer, and startPlay builds a new one when it finds null.
	 */
	Timer timer = new Timer();
	/**
	 * Non-null while progress reporting is set up; stop checks it and stopPlay cancels and clears
	 * it.
	 */
	TimerTask task = null;
	private PowerManager.WakeLock wakeLock = null;
	
	public void keepScreenOn(Context context, boolean on) {  
	        if (on) {  
	            // Each call with on set replaces any held lock with a new bright-screen lock. Off
	            // releases the current one.
	            keepScreenOn(context, false);
	            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);  
	            // Uses its own wakeLock field, separate from mWakeLock, and ON_AFTER_RELEASE keeps
	            // the screen lit briefly after release.
	            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn==");  
	            wakeLock.acquire();  
	        } else {  
	        	if(wakeLock != null)
	        	{
	        		wakeLock.release();  
	        		wakeLock = null;
	        	}
		}
	}  
	    
	/**
	 * Acts only on a prepared player. A saved interruption point is multiplied by 1000, sought to
	 * and cleared; a progress task is scheduled at once and then every 600 ms, the screen is kept
	 * on and the player started. The target state becomes PLAYING either way.
	 */
	protected void startPlay() {
	    if (isInPlaybackState()) {
    		
	    	int pos = mRecordState.getRecordPos();
	    	int len = mRecordState.getRecordLen();
    		if(pos > 0 && len > 0){
    			seekTo(pos * 1000);
        		mRecordState.setState(0, 0);
    		}

    		if(timer == null)
    			timer = new Timer();
    		if(timer != null)
    		{
        		if(task == null)
        		{
        			task = new TimerTask(){
        				@Override
        				public void run(){
        					// Posted to the handler so position and duration are read there; 65400
        					// ms of 600000 is reported as 65 and 600.
        					mEventHandler.post(new Runnable(){
        						@Override
        						public void run(){
        							LGVRPlayer.nativeVideoPlayInfo(PLAY_INF_SEEK, getCurrentPosition() / 1000, getDuration() / 1000);
        						}
        					});
        				}
        			};
        		}
        		timer.schedule(task, 0, 600);
    		}
    		
        	keepScreenOn(mContext, true); 
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
	    }
        mTargetState = STATE_PLAYING;
	}
	
	/**
	 * After each prepare, once the renderer reports a frame, native prepare runs 200 ms later on
	 * the handler's thread.
	 */
	private void preparePlayVideo()
    {
    	mVrImp.registerFrameComming(new LGVR.OnFrameComingListener() {
			@Override
			public void onFrameComming() {
				LGVRPlayer.this.mEventHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						prepare();
					}
				}, 200);
			}
		});
    }
	
	/**
	 * Clears video size, aspect ratio and pending seek and resets both states to IDLE, then
	 * requests focus for the view.
	 */
	protected void initVideo() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mVideoSarNum = 0;
		mVideoSarDen = 0;
		mSeekWhenPrepared = 0;
		mCurrentState = STATE_IDLE;
		mTargetState  = STATE_IDLE;
		
		requestFocus();
	}
	
	/**
	 * Safe to call with nothing playing: it still cancels the task, releases the screen lock and
	 * clears the saved interruption point. A live player is stopped and released, both states
	 * return to IDLE and mUri is cleared so the next openVideo parses a new URL; native code
	 * finally gets a zeroed progress report.
	 */
	protected void stopPlay() {
		try{
	    	if(task != null)
	    		task.cancel();
		}catch(Exception e){}
    	task = null;
    	keepScreenOn(mContext, false);
    	if(mRecordState != null)
    		mRecordState.setState(0, 0);
    	if (mMediaPlayer != null) {
        	mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState  = STATE_IDLE;
            mUri = null;
        }
    	nativeVideoPlayInfo(PLAY_INF_SEEK, 0, 0);
	}
	
	/**
	 * Mode 0 pauses the player and any other mode suspends it. The target state becomes PAUSED
	 * even when no prepared player exists.
	 */
	protected void pausePlay(int mode) {
	    if (isInPlaybackState()) {
	        mMediaPlayer.isPlaying();
	        if(mode == 0)
	        	mMediaPlayer.pause();
	        else
	        	mMediaPlayer.suspend();
	        mCurrentState = STATE_PAUSED;
	    }
	    mTargetState = STATE_PAUSED;
	}

	/**
	 * A paused player is started again, leaving mCurrentState at PAUSED and setting the target to
	 * RESUME. A finished video is reopened from the start. In any other state nothing happens.
	 */
	protected void resumePlay()
	{
		if(mMediaPlayer != null && mCurrentState == STATE_PAUSED)
		{
			mMediaPlayer.start();
			mTargetState = STATE_RESUME;
		}
		else if(mCurrentState == STATE_PLAYBACK_COMPLETED)
		{
			// Copied first because stopPlay clears mUri.
			Uri url = mUri;
			stopPlay();
			mSeekWhenPrepared = 0;
    		openVideo(url.toString());
		}
	}

    /**
     * A prepared player seeks now and the pending seek is cleared; otherwise the position waits in
     * mSeekWhenPrepared, so seekTo(30000) during PREPARING is applied by onPrepared.
     */
    protected void seekTo(long msec) {
    	long seekPos = msec;
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            seekPos = 0;
        }
        mSeekWhenPrepared = seekPos;
    }
    
    /**
     * Resets then releases the player; openVideo passes false so the target state it had is kept
     * across the reopen.
     */
    private void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState  = STATE_IDLE;
            }
        }
    }
}
