/*
 * Animates a small image dot inside this FrameLayout, from a start point toward a target view. The
 * two public methods turn view locations into a start point and an offset. moveDot then adds a new
 * ImageView at that start, slides it by the offset with a decelerating translate, hides it at the
 * end and calls the caller's AnimationEndListener. Each call makes its own dot, so several dots
 * can move at once.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.Logger;

/**
 * 点球
 */
public class DotMoveView extends FrameLayout {

    private static final String TAG = DotMoveView.class.getSimpleName();
    private int height = 0;


    /**
     * Side of the dot in raw pixels. It sets the layout size and also how far the start point is
     * lifted above the source.
     */
    private static final int DOT_SIZE = 30;

    /**
     * Milliseconds for a vertical trip equal to this view's full height. Shorter vertical trips
     * take proportionally less time.
     */
    private static final int ANIMATION_SPEED = 1600;

    public DotMoveView(Context context) {
        super(context);
        init();
    }

    public DotMoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DotMoveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DotMoveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
    }

    private void moveDot(final int startX, final int startY, int offsetX, int offsetY, final DotMoveView.AnimationEndListener listener) {
        final ImageView dot = new ImageView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DOT_SIZE, DOT_SIZE);
        lp.leftMargin = startX;
        lp.topMargin = startY;
        addView(dot, lp);
        dot.setImageResource(R.drawable.download_num_bg);

        // Y轴下落的时间，匀速
        int duration = (int) ((Math.abs(offsetY) * ANIMATION_SPEED) * 1.0f / getHeight());
        // The duration above scales only with vertical distance. For example, offsetY -700 in a
        // 1400px-high view gives 700*1600/1400 = 800 ms, whatever offsetX is.
        final AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, offsetX, 0, offsetY);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(duration);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.e(TAG, "anim end");
                if (null != dot) {
                    // The dot is hidden only while its tag still holds this AnimationSet, and the
                    // tag is set right after startAnimation. The dot goes GONE rather than being
                    // removed, so it stays a child of this layout.
                    if (animationSet == dot.getTag()) {
                        dot.clearAnimation();
                        dot.setVisibility(View.GONE);
                    }
                }
                if (listener != null) {
                    listener.onMoveEnd();
                }
                animation.setAnimationListener(null);
            }
        });
        dot.bringToFront();
        dot.startAnimation(animationSet);
        dot.setTag(animationSet);
    }

    /**
     * 点球从from到to
     */
    public void moveDotBetweenViews(View from, View to, AnimationEndListener listener) {
        int[] des = new int[2];
        to.getLocationOnScreen(des);
        Logger.e(TAG, "dest on screen:" + des[0] + "," + des[1]);
        int[] start = new int[2];
        from.getLocationOnScreen(start);
        Logger.e(TAG, "from on screen:" + start[0] + "," + start[1]);

        // The dot starts at from's horizontal centre with its bottom on from's top edge. It ends
        // at to's left edge with its bottom on to's top edge. For example, from at (100,800) with
        // width 60 and to at (40,100) give start (130,770) and offset (-90,-700), so the dot ends
        // at (40,70).
        moveDot(start[0] + from.getWidth() / 2, start[1] - DOT_SIZE, des[0] - start[0] - from.getWidth() / 2, des[1] - start[1], listener);
    }

    /**
     * 点球从[x,y]到view
     *
     * @param startLocation 起点的location
     * @param size          起点的size
     * @param view          终点
     */
    public void moveDotToView(int[] startLocation, int[] size, View view, AnimationEndListener listener) {
        //获取目的地view的位置
        int[] des = new int[2];
        view.getLocationInWindow(des);
        Logger.e(TAG, "dest in window:" + des[0] + "," + des[1]);
        // Uses the same geometry as moveDotBetweenViews, but the target comes from
        // getLocationInWindow. The caller must give startLocation and size in a matching space,
        // each with at least two entries.
        moveDot(startLocation[0] + size[0] / 2, startLocation[1] - DOT_SIZE, des[0] - startLocation[0] - size[0] / 2, des[1] - startLocation[1], listener);
    }

    public interface AnimationEndListener {
        void onMoveEnd();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.height = h;
    }
}
