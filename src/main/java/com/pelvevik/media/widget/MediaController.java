package com.pelvevik.media.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvevik.app.VideoPlayerActivity;

import java.util.Locale;

/**
 * Playback bar laid over the bottom of the activity's window: title, previous / play-pause / next,
 * position, seek bar, duration and the 3D (stereo source layout) switch. It hides itself
 * SHOW_TIMEOUT_MS after the last show.
 */
public class MediaController extends FrameLayout {
    private static final int SHOW_TIMEOUT_MS = 3000;
    private static final int PROGRESS_INTERVAL_MS = 500;

    private final VideoPlayerActivity.PlayerControlListener listener;
    private VideoView videoView = null;
    private final TextView titleText;
    private final ImageButton playButton;
    private final TextView positionText;
    private final SeekBar seekBar;
    private final TextView durationText;
    private final TextView stereoButton;
    private boolean dragging = false;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (isShowing()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public MediaController(Activity activity, VideoPlayerActivity.PlayerControlListener listener) {
        super(activity);
        this.listener = listener;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0x99000000);
        titleText = newText(activity);
        panel.addView(titleText);
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        newButton(bar, android.R.drawable.ic_media_previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaController.this.listener.playNewVideo(false);
            }
        });
        playButton = newButton(bar, android.R.drawable.ic_media_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        newButton(bar, android.R.drawable.ic_media_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaController.this.listener.playNewVideo(true);
            }
        });
        positionText = newText(activity);
        bar.addView(positionText);
        seekBar = new SeekBar(activity);
        seekBar.setOnSeekBarChangeListener(seekListener);
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        durationText = newText(activity);
        bar.addView(durationText);
        stereoButton = newText(activity);
        stereoButton.setText("3D");
        stereoButton.setVisibility(GONE);
        stereoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaController.this.listener.toggleStereoMode();
                show();
            }
        });
        bar.addView(stereoButton);
        panel.addView(bar);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static TextView newText(Activity activity) {
        TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setSingleLine(true);
        text.setPadding(16, 8, 16, 8);
        return text;
    }

    private static ImageButton newButton(LinearLayout bar, int icon) {
        ImageButton button = new ImageButton(bar.getContext());
        button.setImageResource(icon);
        button.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(button);
        return button;
    }

    void setVideoView(VideoView view) {
        videoView = view;
    }

    /**
     * A pause from this button stays in effect (no auto start) until play is pressed.
     */
    private void togglePlay() {
        if (videoView == null) {
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pausePlayback();
            listener.setPauseByClick(true);
        } else {
            videoView.start();
            listener.setPauseByClick(false);
        }
        show();
    }

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            dragging = true;
            removeCallbacks(hideRunnable);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                positionText.setText(formatTime(progress));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            if (videoView != null) {
                videoView.seekTo(bar.getProgress());
            }
            show();
        }
    };

    /**
     * Seeking is off while the countdown clip plays.
     */
    private void updateProgress() {
        if (videoView == null) {
            return;
        }
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        seekBar.setMax(Math.max(duration, 0));
        if (!dragging) {
            seekBar.setProgress(position);
            positionText.setText(formatTime(position));
        }
        durationText.setText(formatTime(duration));
        seekBar.setEnabled(!listener.isPlayingCountdown());
        boolean playing = videoView.isPlaying();
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        if (playing) {
            listener.hideMidPlayView();
        }
    }

    /**
     * Not shown over the vip overlay. The activity's title bar shows and hides with the bar.
     */
    public void show() {
        if (listener.isVipViewShowing()) {
            return;
        }
        setVisibility(VISIBLE);
        bringToFront();
        listener.showTitleView();
        refreshPlayerMode();
        removeCallbacks(progressRunnable);
        post(progressRunnable);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIMEOUT_MS);
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        setVisibility(GONE);
        listener.hideTitleView();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * The 3D switch is offered in panorama (VR) mode only.
     */
    public void setVrMode(boolean vrMode) {
        stereoButton.setVisibility(vrMode ? VISIBLE : GONE);
    }

    /**
     * The 3D switch shows whether the source is taken as top-bottom stereo (mode bit 0x10).
     */
    public void refreshPlayerMode() {
        if (videoView != null) {
            stereoButton.setAlpha((videoView.getPlayerMode() & 0x10) != 0 ? 1.0f : 0.5f);
        }
    }

    /**
     * Milliseconds as mm:ss, or h:mm:ss from one hour on; negative values show as 00:00.
     */
    public static String formatTime(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
