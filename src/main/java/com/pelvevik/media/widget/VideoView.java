package com.pelvevik.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvevik.media.player.AndroidMediaPlayer;
import com.pelvevik.media.player.IMediaPlayer;
import com.pelvevik.media.player.IjkMediaPlayer;

/**
 * Video view over an IMediaPlayer drawn on a SurfaceView. setVideoPath opens and prepares the
 * video at once; the surface is handed to the player whenever it exists. Playback starts when
 * prepared unless start() was not asked for or auto start is suppressed.
 */
public class VideoView extends FrameLayout implements SurfaceHolder.Callback {
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private final SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder = null;
    private IMediaPlayer mediaPlayer = null;
    private PanoramaSensorController sensorController = null;
    private boolean sensorsOn = false;
    private MediaController mediaController = null;
    private View loadingView = null;
    private String path = null;
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    private int seekWhenPrepared = 0;
    /** -1: system player; 0: ijk player, software decoding; 1: ijk player, MediaCodec. */
    private int playerType = -1;
    private int playerMode = 0;
    private boolean invertRotation = false;
    private boolean suppressAutoStart = false;
    private int videoWidth = 0, videoHeight = 0;
    private IMediaPlayer.OnPreparedListener onPreparedListener = null;
    private IMediaPlayer.OnCompletionListener onCompletionListener = null;
    private IMediaPlayer.OnErrorListener onErrorListener = null;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoPath(String path) {
        this.path = path;
        seekWhenPrepared = 0;
        openVideo();
    }

    private void openVideo() {
        if (path == null) {
            return;
        }
        release();
        try {
            if (playerType < 0) {
                mediaPlayer = new AndroidMediaPlayer();
            } else {
                IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", playerType);
                mediaPlayer = ijkMediaPlayer;
            }
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
            sensorController = new PanoramaSensorController(getContext(), mediaPlayer);
            sensorController.setInverted(invertRotation);
            applyPlayerMode();
            mediaPlayer.setDataSource(path);
            if (surfaceHolder != null) {
                mediaPlayer.setSurface(surfaceHolder.getSurface());
            }
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync(getContext());
            currentState = STATE_PREPARING;
            setLoadingVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            stopSensors();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            sensorController = null;
        }
        currentState = STATE_IDLE;
    }

    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    private void setLoadingVisible(boolean visible) {
        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Head tracking runs only in panorama mode (bit 4).
     */
    private void applyPlayerMode() {
        if (sensorController == null) {
            return;
        }
        sensorController.setPlayerMode(playerMode);
        if ((playerMode & 4) != 0) {
            sensorController.startSensors();
            sensorsOn = true;
        } else {
            stopSensors();
        }
    }

    private void stopSensors() {
        if (sensorsOn && sensorController != null) {
            sensorController.stopSensors();
        }
        sensorsOn = false;
    }

    /**
     * Flat video keeps its aspect ratio inside the view; split-screen and panorama output fills it.
     */
    private void fitSurface() {
        int w = getWidth(), h = getHeight();
        LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
        if ((playerMode & 5) != 0 || videoWidth <= 0 || videoHeight <= 0 || w <= 0 || h <= 0) {
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = LayoutParams.MATCH_PARENT;
        } else if (videoWidth * h > w * videoHeight) {
            lp.width = w;
            lp.height = w * videoHeight / videoWidth;
        } else {
            lp.width = h * videoWidth / videoHeight;
            lp.height = h;
        }
        surfaceView.setLayoutParams(lp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                fitSurface();
            }
        });
    }

    /**
     * In panorama mode a drag turns the view (used while the gyro is off).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sensorController == null || (playerMode & 4) == 0) {
            return super.onTouchEvent(event);
        }
        sensorController.handleTouch(event.getAction(), event.getX(), event.getY());
        return true;
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    public void pausePlayback() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    /**
     * The screen goes away: playback and head tracking pause until resume().
     */
    public void pause() {
        pausePlayback();
        stopSensors();
    }

    public void resume() {
        applyPlayerMode();
        start();
    }

    public void stopPlayback() {
        release();
        targetState = STATE_IDLE;
        setLoadingVisible(false);
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    /**
     * Before the video is prepared the position is kept and applied once it is.
     */
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * Takes effect on the next setVideoPath.
     */
    public void setPlayerType(int type) {
        playerType = type;
    }

    public int getPlayerMode() {
        return playerMode;
    }

    public void setPlayerMode(int mode) {
        playerMode = mode;
        applyPlayerMode();
        fitSurface();
    }

    /**
     * true in landscape with the right side up, false with the left side up; the panorama
     * rotation is mirrored for the latter.
     */
    public void setRightSideUp(boolean rightSideUp) {
        invertRotation = !rightSideUp;
        if (sensorController != null) {
            sensorController.setInverted(invertRotation);
        }
    }

    public void setSuppressAutoStart(boolean suppress) {
        suppressAutoStart = suppress;
    }

    public void setLoadingView(View view) {
        loadingView = view;
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
        controller.setVideoView(this);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
    }

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            currentState = STATE_PREPARED;
            setLoadingVisible(false);
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            fitSurface();
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            if (targetState == STATE_PLAYING && !suppressAutoStart) {
                start();
            }
            if (mediaController != null) {
                mediaController.show();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp, int position, int total) {
            currentState = STATE_COMPLETED;
            targetState = STATE_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp, position, total);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            setLoadingVisible(false);
            if (mediaController != null) {
                mediaController.hide();
            }
            if (onErrorListener != null) {
                onErrorListener.onError(mp, what, extra);
            }
            return true;
        }
    };

    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setLoadingVisible(true);
            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setLoadingVisible(false);
            }
            return true;
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            videoWidth = width;
            videoHeight = height;
            fitSurface();
        }
    };
}
