/*
 * A RecyclerView that can cap fling speed and that passes page-selected events to one single
 * listener and to a list of listeners. BannerHelper calls dispatchPageSelected when a page settles
 * or is jumped to.
 */
package com.evlavo.viewlib;

import android.support.annotation.Nullable;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class BannerRecyclerView extends RecyclerView {

    /**
     * Static, so turning the cap on or off applies to every instance at once.
     */
    private static boolean flingLimitEnabled = true;
    private static final int MAX_FLING_VELOCITY = 8000;
    private static final float DEFAULT_SCALE = 0.5f;
    private OnPageSelectedListener pageSelectedListener;
    private List<OnPageSelectedListener> onPageSelectedListeners;

    public void addOnPageSelectedListener(OnPageSelectedListener listener) {
        if (onPageSelectedListeners == null) {
            onPageSelectedListeners = new ArrayList<>();
        }
        // Duplicates are kept, so a listener added twice is called twice per dispatch.
        onPageSelectedListeners.add(listener);
    }

    public void clearOnPageSelectedListeners() {
        if (onPageSelectedListeners != null) {
            onPageSelectedListeners.clear();
        }
    }

    /**
     * The single listener is called first, then the list in order, skipping null entries. The size
     * is read once, so listeners added during a dispatch wait for the next one.
     */
    public void dispatchPageSelected(int position) {
        if (pageSelectedListener != null ) {
            pageSelectedListener.onPageSelected(position);
        }
        if (onPageSelectedListeners != null) {
            final int N = onPageSelectedListeners.size();
            for (int i = 0; i < N; i++) {
                OnPageSelectedListener listener = onPageSelectedListeners.get(i);
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }
        }
    }

    public static boolean isFlingLimitEnabled() {
        return flingLimitEnabled;
    }

    public static void setFlingLimitEnabled(boolean flingLimitEnabled) {
        BannerRecyclerView.flingLimitEnabled = flingLimitEnabled;
    }

    /**
     * Limits the magnitude to 8000 and keeps the sign: 12000 becomes 8000, -9500 becomes -8000,
     * and 3000 is unchanged.
     */
    private int clampFling(int velocity) {
        if (velocity > 0) {
            return Math.min(velocity, MAX_FLING_VELOCITY);
        } else {
            return Math.max(velocity, -MAX_FLING_VELOCITY);
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (flingLimitEnabled) {
            velocityX = clampFling(velocityX);
            velocityY = clampFling(velocityY);
        }
        return super.fling(velocityX, velocityY);
    }


    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    public void removeOnPageSelectedListener(OnPageSelectedListener listener) {
        if (onPageSelectedListeners != null) {
            // Removes only the first matching entry.
            onPageSelectedListeners.remove(listener);
        }
    }

    public void setOnPageSelectedListener(OnPageSelectedListener pageSelectedListener) {
        this.pageSelectedListener = pageSelectedListener;
    }

    public BannerRecyclerView(Context context) {
        super(context);
    }

    public BannerRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
