/*
 * Lets a banner be flicked or dragged upward and out of view. ACTION_DOWN records the start point
 * and a velocity tracker. ACTION_MOVE turns the gesture into a swipe once vertical travel passes
 * the touch slop and dominates horizontal travel. From then on the banner moves upward with the
 * finger and fades as the finger drifts sideways. ACTION_UP chooses to dismiss, when the banner
 * has gone far enough or was flung upward, or to spring back. A dismissal slides the banner up and
 * fades it, narrows it to one pixel, calls the callback, then restores alpha, translation and
 * width so the view can be reused. The gesture fields are reset after each UP or CANCEL.
 */
package com.umeng.message.banner.inapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A {@link android.view.View.OnTouchListener} that lets a banner view be
 * dismissed by swiping it upwards.
 */
public class BannerSwipeDismissTouchListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private int slopOffset;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationDuration;

    // Fixed properties
    private final View view;
    private final DismissCallback dismissCallback;

    private int viewHeight = 1; // 1 and not 0 to prevent dividing by zero

    // Transient properties
    private float downX;
    private float downY;
    private float lastTranslationY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    /**
     * The callback interface used by {@link BannerSwipeDismissTouchListener} to
     * inform its client about a successful dismissal of the view.
     */
    public interface DismissCallback {
        /**
         * Called when the given view has been dismissed.
         */
        void onDismiss(View view);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given view.
     *
     * @param view                   The banner being swiped.
     * @param dismissCallback The callback to trigger when the user has indicated that she
     *                               would like to dismiss the banner.
     */
    public BannerSwipeDismissTouchListener(View view,
                                           DismissCallback dismissCallback) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // The platform minimum fling velocity is multiplied by 16, so only fast upward flicks
        // dismiss without a long drag.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.view = view;
        this.dismissCallback = dismissCallback;
    }

    /**
     * Animates a fraction from 0 to 1 and interpolates between the current and target values, so
     * it can start from a mid-swipe position. Example: starting at translation -40 with target
     * -120, a fraction of 0.5 gives -80.
     */
    private void animateTranslationAndAlpha(final float newTranslationY, final float newAlpha,
                                            AnimatorListenerAdapter listener) {
        final float startY = getTranslationY();
        final float deltaY = newTranslationY - startY;
        final float startAlpha = view.getAlpha();
        final float deltaAlpha = newAlpha - startAlpha;

        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();

                float translationY = startY + (fraction * deltaY);
                float alpha = startAlpha + (fraction * deltaAlpha);

                setTranslationY(translationY);
                setAlpha(alpha);
            }
        });

        if (listener != null) {
            animator.addListener(listener);
        }

        animator.start();
    }

    /**
     * Narrows the layout width from its current value down to 1 pixel. When that ends, it calls
     * the callback and then restores the view.
     */
    private void collapseAndDismiss() {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int initialWidth = view.getWidth();

        ValueAnimator animator = ValueAnimator.ofInt(initialWidth, 1).setDuration(animationDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback runs before the reset, so at that moment the client sees the view
                // still narrowed and transparent.
                dismissCallback.onDismiss(view);

                // Reset view presentation
                view.setAlpha(1f);
                view.setTranslationY(0);
                lp.width = initialWidth;
                view.setLayoutParams(lp);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.width = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });

        animator.start();
    }

    /**
     * The protected accessors let a subclass move or fade something other than the view itself.
     */
    protected float getTranslationY() {
        return view.getTranslationY();
    }

    protected void setTranslationY(float translationY) {
        view.setTranslationY(translationY);
    }

    /**
     * Slides the banner up by its full height while fading it to transparent, and only after that
     * starts the collapse.
     */
    protected void animateSwipeOut() {
        animateTranslationAndAlpha(-viewHeight, 0f,
            new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    collapseAndDismiss();
                }
            });
    }

    protected void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Returns the banner to its rest position at full opacity. The dismiss callback is not called.
     */
    protected void animateReset() {
        animateTranslationAndAlpha(0, 1f, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Offset motion event by last swiping translation, avoiding an additional
        // MotionEvent state for tracking swipe animations
        motionEvent.offsetLocation(0, lastTranslationY);

        // viewHeight is read again while it is below 2, so a height taken before layout (0 or 1)
        // is replaced on later touches.
        if (viewHeight < 2) {
            viewHeight = this.view.getHeight();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(motionEvent);
                // Returning false lets the view handle the down event itself, so taps still reach
                // it.
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Without a tracker no ACTION_DOWN was seen, so there is nothing to undo.
                // Otherwise the view springs back, and the shared reset runs after the switch.
                if (velocityTracker == null) {
                    return false;
                }

                animateReset();
                velocityTracker.recycle();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    return false;
                }

                float deltaY = motionEvent.getRawY() - downY;

                // Add the final movement history
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);

                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityY);

                boolean dismiss = false;

                // Distance rule: an upward drag of more than half the height dismisses. Example:
                // with a height of 200, a drag of -120 passes because 120 > 100.
                if (deltaY < 0 && (Math.abs(deltaY) > viewHeight / (double) 2) && swiping) {
                    dismiss = true;
                } else if (minFlingVelocity <= absVelocityY && absVelocityY <= maxFlingVelocity
                        && absVelocityX < absVelocityY
                        && absVelocityX < absVelocityY
                        && swiping
                        && velocityY < 0 && deltaY < 0) {
                    // Fling rule: the vertical speed lies within the platform limits, is greater
                    // than the horizontal speed, and both the velocity and the net movement point
                    // upward.
                    dismiss = true;
                }

                // When no swipe started, the view was never moved, so neither animation runs.
                if (dismiss) {
                    // Dismiss
                    animateSwipeOut();
                } else if (swiping) {
                    // Cancel
                    animateReset();
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    return false;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe starts once vertical travel exceeds the slop and horizontal travel is
                // under half of it. Example: with a slop of 16, dy -30 and dx 10 qualify because
                // 10 < 15.
                if (Math.abs(deltaY) > touchSlop && Math.abs(deltaX) < (Math.abs(deltaY) / 2)) {
                    swiping = true;
                    // Subtracting the slop keeps the banner from jumping when the swipe starts.
                    // Example: dy -30 with a slop of 16 gives a translation of -14.
                    slopOffset = (deltaY > 0 ? touchSlop : -touchSlop);

                    // Cancel the view's own touch handling
                    this.view.getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    this.view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    float translationY = deltaY - slopOffset;
                    // Positive translations are clamped to 0, so the banner never moves below its
                    // rest position.
                    if (translationY > 0) {
                        translationY = 0;
                        deltaY = 0;
                    }
                    lastTranslationY = deltaY;
                    setTranslationY(translationY);
                    // Sideways drift fades the banner. Example: a height of 200 and dx 50 give 1 -
                    // 100/200 = 0.5, clamped to the range [0, 1].
                    setAlpha(Math.max(0f, Math.min(1f,
                        1f - 2f * Math.abs(deltaX) / viewHeight)));
                    // The move is consumed while swiping, so the view does not also act on it.
                    return true;
                }
                return false;
            }
            default:
                return false;
        }

        // Shared end-of-gesture reset for UP and CANCEL. Nulling the tracker makes later MOVE, UP
        // or CANCEL events return false until the next ACTION_DOWN.
        velocityTracker = null;
        lastTranslationY = 0;
        downX = 0;
        downY = 0;
        swiping = false;
        return false;
    }
}
