/*
 * Abstract SurfaceView base for a player that also sends input and control commands to a device.
 * Subclasses supply the playback, option and input methods; this class keeps four listener slots
 * and routes events to them. A subclass reports an event by calling a protected final notify
 * method, which turns numeric state codes into listener calls and does nothing when the matching
 * listener is null. Listeners can be set at any time, and each setter replaces the previous
 * listener. As LGPlayer implements it, the lifecycle is prepare, optional setopt, start, stop and
 * release.
 */
package com.pelvevik.lgplayer;

import android.content.Context;
import android.view.SurfaceView;

import java.util.Map;

public abstract class ILGPlayer extends SurfaceView {

	/**
	 * 播放状态回调
	 */
	public interface OnPlayListener {
		/** 播放准备结束 */
		public void onPlayPrepare(ILGPlayer player, int width, int height);

		/** 播放开始 */
		public void onPlayStart(ILGPlayer player);

		/** 播放停止 */
		public void onPlayStop(ILGPlayer player);

		/** 播放错误 */
		public void onPlayError(ILGPlayer player, int errno);

		/** 设置画质回调 */
		public void onSetImageClarityRet(boolean ok);

		/** 网络繁忙回调  */
		public void onNotifyNetBusy();
	}

	/**
	 * 云设备操作状态回调
	 */
	public interface OnControlListener {
		/** 操作开始 */
		public void onControlStart(ILGPlayer player);

		/** 操作停止 */
		public void onControlStop(ILGPlayer player);

		/** 操作错误 */
		public void onControlError(ILGPlayer player, int errno);
	}

	/**
	 * 播放视频尺寸通知
	 */
	public interface OnNotifyVideoSizeListener {
		/**
		 * Called from notifyVideoSize. LGPlayer fills width and height from the two arguments of
		 * the native LG_VIDEO_SIZE event.
		 */
		public void onVideoSize(ILGPlayer player, int width, int height);
	}

	/**
	 * 播放控制通知(旋转画面、键盘)
	 */
	public interface OnNotifyRemoteListener {
		/**
		 * 键盘弹出
		 * @param popup true：弹出键盘  false：隐藏键盘
		 */
		void onImePopup(ILGPlayer player, boolean popup);
		
		/**
		 * 旋转角度通知
		 * @param angle 旋转角度
		 */
		void onVideoRotate(ILGPlayer player, int angle);
	}
	
	/**
	 * Each slot holds at most one listener. Null is the default, and it makes the matching notify
	 * methods return with no effect.
	 */
	private OnControlListener		mOnContrlListener		= null;
	private OnPlayListener			mOnPlayListener			= null;
	private OnNotifyVideoSizeListener	mOnNofiyVideoSizeListener	= null;
	/**
	 * This one listener receives both notifyOnRotate and notifyOnImePopup calls.
	 */
	private OnNotifyRemoteListener	mOnVideoRotate			= null;

	public ILGPlayer(Context context) {
		super(context);
	}

	protected final void notifyOnImePopup(boolean popup){
		if(mOnVideoRotate != null)
			mOnVideoRotate.onImePopup(this, popup);
	}

	protected final void notifyOnRotate(int angle){
		if(mOnVideoRotate != null)
			mOnVideoRotate.onVideoRotate(this, angle);
	}
	
	protected final void notifyVideoSize(int width, int height){
		if(mOnNofiyVideoSizeListener == null)
			return;
		mOnNofiyVideoSizeListener.onVideoSize(this, width, height);
	}

	// state: 1 准备, 3 停止, 2 开始, -1 错误, 4 设置画质结果, 5 网络繁忙
	protected final void notifyOnPlay(int state, int errno){
		// LGPlayer calls this for each LG_PLAY_STATE message, passing the message's second
		// argument as errno.
		if(mOnPlayListener == null)
			return;
		if(state == 1){
			mOnPlayListener.onPlayPrepare(this, errno, 3);
		}else if(state == 3){
			mOnPlayListener.onPlayStop(this);
		}else if(state == 2){
			mOnPlayListener.onPlayStart(this);
		}else if(state == -1){
			mOnPlayListener.onPlayError(this, errno);
		}else if(state == 4){
			// Any nonzero errno counts as success: errno 1 gives onSetImageClarityRet(true), and
			// errno 0 gives false.
			mOnPlayListener.onSetImageClarityRet(errno != 0);
		}else if(state == 5){
			mOnPlayListener.onNotifyNetBusy();
		}else{
			// An unknown code reaches no listener method; it is only passed to LGUtil.L, whose
			// body is empty.
			LGUtil.L("no support:"+state);
		}
	}

	// state: 2 停止, 1 开始, -1 错误
	protected final void notifyOnControl(int state, int errno){
		if(mOnContrlListener == null)
			return;
		// Control codes differ from play codes: 2 means stop here but means start in notifyOnPlay.
		if(state == 2){
			mOnContrlListener.onControlStop(this);
		}else if(state == 1){
			mOnContrlListener.onControlStart(this);
		}else if(state == -1){
			mOnContrlListener.onControlError(this, errno);
		}else{
			LGUtil.L("no support:"+state);
		}
	}
	
	/**
	 * Setting a new listener, or null, takes effect from the next notify call. Events already
	 * delivered are not replayed.
	 */
	public void setOnControlListener(OnControlListener listener){
		mOnContrlListener = listener;
	}
	
	public void setOnPlayListener(OnPlayListener listener){
		mOnPlayListener = listener;
	}

	/**
	 * The listener set here gets both rotation angles and keyboard show/hide events.
	 */
	public void setOnNotifyVideoRotate(OnNotifyRemoteListener listener){
		mOnVideoRotate = listener;	
	}
	
	public void setOnNotifyVideoSizeListener(OnNotifyVideoSizeListener listener){
		mOnNofiyVideoSizeListener = listener;
	}

	/**
	 * 设备数据写入
	 */
	public abstract int writeDevice(int nSpeak, int data, int opt, int len);

	/**
	 * 点击(compliance)
	 * @param visiableWidth 可视宽度
	 * @param visiableHeight 可视高度
	 */
	public abstract int pointsEvent(int nTaps, int nFingers, int[] x, int[] y, float visiableWidth, float visiableHeight);

	/**
	 * 按键事件通知(non-compliance)
	 */
	public abstract int keyEvent(boolean isBut, int nValue, int param, int x, int y);

	/**
	 * 鼠标移动(compliance)
	 * @param visiableWidth 可视宽度
	 * @param visiableHeight 可视高度
	 */
	public abstract int mouseMotion(float x, float y, float visiableWidth, float visiableHeight);

	/**
	 * 鼠标事件通知(non-compliance)
	 */
	public abstract int mouseKey(boolean isPress, int which, float x, float y, float visiableWidth, float visiableHeight);

	/**
	 * LGPlayer passes the key code unchanged to native code, and keyup does the same.
	 */
	public abstract int keydown(int which);

	public abstract int keyup(int which);

	/**
	 * 设置播放画质
	 * @param clarity 画质
	 */
	public abstract int setImageClarity(int clarity);
	
	/**
	 * 设置断线重连
	 * @param n 画质级别
	 */
	public abstract int setReconnect(int n);
	
	/**
	 * 播放控制
	 */
	public abstract int sendCmd(int what, int arg);

	public abstract int clipText(String str);

	public abstract int mouseMotionEx(int x, int y);

	public abstract int sendText(String szText);

	/**
	 * 播放器初始化
	 * @return 0(成功), -1(失败)
	 */
	public abstract int prepare();

	/**
	 * 设置播放参数并开始播放
	 * @param url 播放地址
	 * @param options 播放选项
	 */
	public abstract int start(String url, Map<String, String> options);
	
	/**
	 * 以画质级别开始播放
	 * @param url 播放地址
	 * @param config 画质级别
	 */
	public abstract int start(String url, int config);

	/**
	 * 设置可选播放选项，start之前调用
	 * @param name 选项类型
	 * @param value 选项值
	 */
	public abstract int setopt(String name, String value);
	
	public abstract int setoptInt(String name, int val);

	/**
	 * 开始播放
	 * @param url 播放地址
	 */
	public abstract int start(String url);

	/**
	 * 停止播放
	 */
	public abstract int stop();

	/**
	 * 关闭设备
	 */
	public abstract int shutdown();

	/**
	 * 播放器资源销毁释放
	 * @param handle 播放器句柄
	 */
	public abstract int deinit(long handle);
	
	/**
	 * 播放器资源释放
	 */
	public abstract int release();

}
