/*
 * Wraps a scrollable child (an AdapterView or ScrollView) between a header inflated above it and a
 * footer appended below it, and turns vertical drags past the child's top or bottom edge into
 * pull-to-refresh gestures. All movement comes from one value, the header's top margin: at
 * -headerHeight the header sits just out of sight, at 0 it is fully shown, and at -(headerHeight +
 * footerHeight) the whole column has shifted up so the footer is fully shown.
 * onInterceptTouchEvent asks shouldIntercept whether to claim a drag and sets pullDirection.
 * onTouchEvent then moves the margin, updates the header or footer state, and on release either
 * starts a refresh, which calls the registered listener, or snaps back. The caller ends a refresh
 * with headerRefreshComplete or footerRefreshComplete, which return the margin to -headerHeight
 * and the state to STATE_PULL so drags are intercepted again.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvevik.autorun.R;

import java.util.Date;

/**
 * 下拉刷新
 */
public class PullToRefreshView extends LinearLayout {
    /**
     * Header and footer states. The values run 0 to 4, so STATE_PULL is 2 and STATE_RELEASE is 3.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_DONE = STATE_NONE + 1;
    private static final int STATE_PULL = STATE_DONE + 1;
    private static final int STATE_RELEASE = STATE_PULL + 1;
    private static final int STATE_REFRESHING = STATE_RELEASE + 1;

    /**
     * The scrollable child found by findScrollableView; after inflation at least one of this and
     * scrollView is non-null, or inflation has thrown.
     */
    private AdapterView<?> adapterView;
    private OnHeaderRefreshListener headerListener;
    private int footerHeight;
    private int footerState = STATE_NONE;
    private LayoutInflater inflater;
    /**
     * Raw screen Y of the previous touch. It is set on ACTION_DOWN in onInterceptTouchEvent and on
     * every ACTION_MOVE in onTouchEvent, so each move applies only the distance since the last
     * event.
     */
    private int lastMotionY;
    private OnFooterRefreshListener footerListener;
    private boolean pullUpEnabled = true;
    /**
     * 1 while pulling the header down, 0 while pulling the footer up. shouldIntercept sets it, and
     * moveHeader and onTouchEvent read it. It starts at 0, the pull-up value.
     */
    private int pullDirection;
    private boolean pullDownEnabled = true;
    private static final String TAG = "PullToRefreshView";

    private ScrollView scrollView;
    private RotateAnimation flipAnimation;
    private TextView headerHintText;
    private int headerHeight;
    private RotateAnimation reverseFlipAnimation;
    private View footerView;

    private View headerView;
    /**
     * While true, onTouchEvent consumes every event without moving the header or footer.
     */
    private boolean touchLocked;
    /**
     * Static, so the value last set by any instance's init is shared by all instances;
     * shouldIntercept ignores vertical spans no larger than this.
     */
    private static int touchSlop;

    public PullToRefreshView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Starts as STATE_NONE (0); shouldIntercept refuses every drag while this or footerState is
     * STATE_REFRESHING.
     */
    private int headerState;


    private ImageView footerArrowImage;

    private ImageView headerArrowImage;
    private TextView footerHintText;
    private ProgressBar footerProgressBar;
    private TextView headerLastUpdatedText;
    private ProgressBar headerProgressBar;


    /**
     * Inflates the footer without attaching it, measures it to learn its natural height, then
     * appends it with exactly that height. footerHeight is how far the content must be pushed up
     * past the hidden header to show the footer fully.
     */
    private void addFooterView() {
        footerView = inflater.inflate(R.layout.refresh_footer, this, false);
        footerArrowImage = ((ImageView) footerView.findViewById(R.id.pull_to_load_image));
        footerHintText = ((TextView) footerView.findViewById(R.id.pull_to_load_text));
        footerProgressBar = ((ProgressBar) footerView.findViewById(R.id.pull_to_load_progress));
        measureView(footerView);
        footerHeight = footerView.getMeasuredHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
        addView(footerView, params);
    }

    /**
     * Inflates the header and adds it with a top margin of minus its measured height, so it starts
     * laid out entirely above the visible area; a 150 px header gets topMargin -150.
     */
    private void addHeaderView() {
        headerView = inflater.inflate(R.layout.refresh_header, this, false);
        headerArrowImage = ((ImageView) headerView.findViewById(R.id.pull_to_refresh_image));
        headerHintText = ((TextView) headerView.findViewById(R.id.pull_to_refresh_text));

        headerLastUpdatedText = ((TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at));

        headerProgressBar = ((ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress));
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
        params.topMargin = (-headerHeight);
        addView(headerView, params);
    }

    /**
     * Moves the header by 30% of the finger's movement and returns the new top margin, which
     * updateHeaderState and updateFooterState use to pick a state. With headerHeight 150 and
     * topMargin -150, a 40 px downward move gives 0.3 * 40 - 150 = -138.
     */
    private int moveHeader(int moveSpan) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.headerView.getLayoutParams();
        float moveMargin = 0.3F * moveSpan + params.topMargin;

        // 这里对上拉做一下阻尼处理
        if (moveSpan > 0 && this.pullDirection == 0 && Math.abs(params.topMargin) <= headerHeight) {
            return params.topMargin;
        }

        // 这里对下拉做一下阻尼处理
        if (moveSpan < 0 && this.pullDirection == 1 && Math.abs(params.topMargin) >= headerHeight) {
            return params.topMargin;
        }
        // Rounded to the nearest pixel.
        params.topMargin = Math.round(moveMargin);
        this.headerView.setLayoutParams(params);
        invalidate();
        return params.topMargin;
    }

    /**
     * Moves the margin, then switches to STATE_RELEASE once the footer is fully exposed, that is
     * |topMargin| >= headerHeight + footerHeight; with heights 150 and 100, a margin of -250 or
     * lower means release. The flip plays only on entering release and the reverse flip only on
     * leaving it, so the arrow is not re-animated on every move.
     */
    private void updateFooterState(int moveSpan) {
        int topMargin = moveHeader(moveSpan);
        if ((Math.abs(topMargin) >= headerHeight + footerHeight) && (this.footerState != STATE_RELEASE)) {
            this.footerHintText.setText(R.string.pull_to_refresh_footer_release_label);
            this.footerArrowImage.clearAnimation();
            this.footerArrowImage.startAnimation(this.flipAnimation);
            footerState = STATE_RELEASE;
        } else if (Math.abs(topMargin) < headerHeight + footerHeight) {
            if (this.footerState == STATE_RELEASE) {
                this.footerArrowImage.clearAnimation();
                this.footerArrowImage.startAnimation(this.reverseFlipAnimation);
            }
            this.footerHintText.setText(R.string.pull_to_refresh_footer_pull_label);
            footerState = STATE_PULL;
        }
    }

    /**
     * Pins the margin at -(headerHeight + footerHeight) to keep the footer fully shown, swaps the
     * arrow for the progress bar and notifies the listener. The STATE_REFRESHING it sets blocks
     * interception until footerRefreshComplete or resetFooterView.
     */
    private void startFooterRefresh() {
        footerState = STATE_REFRESHING;
        setHeaderTopMargin(-(headerHeight + footerHeight));
        this.footerArrowImage.setVisibility(View.GONE);
        this.footerArrowImage.clearAnimation();
        this.footerArrowImage.setImageDrawable(null);
        this.footerProgressBar.setVisibility(View.VISIBLE);
        this.footerHintText.setText(R.string.pull_to_refresh_footer_refreshing_label);
        if (this.footerListener != null) {
            this.footerListener.onFooterRefresh(this);
        }
    }

    private int getHeaderTopMargin() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.headerView.getLayoutParams();
        return params.topMargin;
    }

    /**
     * Header state follows the margin. At 0 or above the header is fully shown and the state
     * becomes STATE_RELEASE; strictly between -headerHeight and 0 it is STATE_PULL; exactly
     * -headerHeight leaves the state as it was. As with the footer, each arrow animation plays
     * only on the transition.
     */
    private void updateHeaderState(int moveSpan) {
        int topMargin = moveHeader(moveSpan);
        if ((topMargin >= 0) && (this.headerState != STATE_RELEASE)) {
            this.headerHintText.setText(R.string.pull_to_refresh_release_label);
            this.headerArrowImage.clearAnimation();
            this.headerArrowImage.startAnimation(this.flipAnimation);
            this.headerState = STATE_RELEASE;
        } else if ((topMargin < 0) && (topMargin > -headerHeight)) {
            if (this.headerState == STATE_RELEASE) {
                this.headerArrowImage.clearAnimation();
                this.headerArrowImage.startAnimation(this.reverseFlipAnimation);
            }
            this.headerHintText.setText(R.string.pull_to_refresh_pull_label);
            this.headerState = STATE_PULL;
        }
    }

    private void init(Context context) {
        try {
            // The platform's scaled distance a touch must travel before it counts as a drag.
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The arrow turns half a turn about its own center. fillAfter keeps it turned after the
        // 250 ms run.
        this.flipAnimation = new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        this.flipAnimation.setInterpolator(new LinearInterpolator());
        this.flipAnimation.setDuration(250L);
        this.flipAnimation.setFillAfter(true);

        this.reverseFlipAnimation = new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        this.reverseFlipAnimation.setInterpolator(new LinearInterpolator());
        this.reverseFlipAnimation.setDuration(250L);
        this.reverseFlipAnimation.setFillAfter(true);

        this.inflater = LayoutInflater.from(getContext());

        // The header is added during construction, so it becomes child 0 ahead of any children
        // declared in XML; the footer is added later in onFinishInflate so it ends up last.
        addHeaderView();
    }

    /**
     * Expects header, content and footer as children, so fewer than three is rejected. The loop
     * skips the last child, the footer, and checks every other child; if several match, the last
     * AdapterView and the last ScrollView found are kept.
     */
    private void findScrollableView() {
        int count = getChildCount();
        if (count < 3) {
            throw new IllegalArgumentException(
                    "this layout must contain 3 child views,and AdapterView or ScrollView must in the second position!");
        }

        View view;
        for (int i = 0; i < count - 1; ++i) {
            view = getChildAt(i);
            if (view instanceof AdapterView<?>) {
                this.adapterView = (AdapterView<?>) view;
            }
            if (view instanceof ScrollView) {
                this.scrollView = (ScrollView) view;
            }
        }
        if ((this.adapterView == null) && (this.scrollView == null)) {
            throw new IllegalArgumentException("must contain a AdapterView or ScrollView in this layout!");
        }
        return;
    }


    /**
     * Takes the vertical span since ACTION_DOWN, where positive means the finger moved down,
     * decides whether this layout should take over the drag, and records the direction in
     * pullDirection. A pull down is taken only when the child is at its top and pulling down is
     * enabled, a pull up only when it is at its bottom and pulling up is enabled. Spans within
     * touchSlop and any drag during a refresh are never taken.
     */
    private boolean shouldIntercept(int ySpan) {
        if ((this.headerState == STATE_REFRESHING) || (this.footerState == STATE_REFRESHING)) {
            return false;
        }
        if (adapterView != null) {
            if (ySpan > touchSlop) {
                // 如果不允许下拉，返回false
                if (!this.pullDownEnabled)
                    return false;
                // 滑到adapterView顶部了
                View child = this.adapterView.getChildAt(0);
                // An empty adapter view has no child, so there is no top edge to test and no pull
                // starts.
                if (child == null)
                    return false;

                if (this.adapterView.getFirstVisiblePosition() == 0 && child.getTop() == 0) {
                    this.pullDirection = 1;
                    return true;
                }
                // Also accepts a first child whose top is within 11 px of the list's top padding,
                // so a padded list still counts as scrolled to the top.
                int top = child.getTop();
                int padding = this.adapterView.getPaddingTop();
                if ((this.adapterView.getFirstVisiblePosition() == 0 && Math.abs(top - padding) <= 11)) {
                    this.pullDirection = 1;
                    return true;
                }

            } else if (ySpan < -touchSlop) {
                // 如果不允许上拉，返回false
                if (!this.pullUpEnabled) {
                    return false;
                }
                // 滑到adapterView底部了
                View child = this.adapterView.getChildAt(this.adapterView.getChildCount() - 1);
                if (child == null) {
                    return false;
                }
                // At the bottom when the last visible child ends within this layout's height and
                // the last visible item is the adapter's last item.
                if (child.getBottom() <= getHeight()
                        && this.adapterView.getLastVisiblePosition() == this.adapterView.getCount() - 1) {
                    this.pullDirection = 0;
                    return true;
                }
            }
        }
        // Reached only when the AdapterView checks above did not return, so with both kinds of
        // child the ScrollView is tested as well.
        if (this.scrollView != null) {
            View child = scrollView.getChildAt(0);
            if (ySpan > touchSlop && this.scrollView.getScrollY() == 0) {
                // 如果不允许下拉，返回false
                if (!this.pullDownEnabled) {
                    return false;
                }
                this.pullDirection = 1;
                return true;
            }
            // At the bottom when the scroll content's height is no more than the visible height
            // plus the scroll offset; content 1200, height 800 and scrollY 400 qualifies.
            if (ySpan < -touchSlop && child.getMeasuredHeight() <= getHeight() + this.scrollView.getScrollY()) {
                // 如果不允许上拉，返回false
                if (!this.pullUpEnabled) {
                    return false;
                }
                this.pullDirection = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Measures a view that is not yet laid out. A positive layout height is used exactly;
     * otherwise the height is left unspecified so the view reports its natural height. Missing
     * params count as match-parent width and wrap-content height.
     */
    private void measureView(View inputView) {
        ViewGroup.LayoutParams params = inputView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int height = params.height;
        int heightSpec = View.MeasureSpec.UNSPECIFIED;
        if (height > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        inputView.measure(widthSpec, heightSpec);
    }

    private void setHeaderTopMargin(int topMargin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.headerView.getLayoutParams();
        params.topMargin = topMargin;
        this.headerView.setLayoutParams(params);
        invalidate();
    }

    /**
     * Pins the margin at 0 so the header stays fully shown, swaps the arrow for the progress bar
     * and notifies the listener. Being public, it can start a refresh without a drag;
     * STATE_REFRESHING blocks new drags until resetHeaderView or headerRefreshComplete.
     */
    public void startHeaderRefresh() {
        headerState = STATE_REFRESHING;
        setHeaderTopMargin(0);
        headerArrowImage.setVisibility(GONE);
        headerArrowImage.clearAnimation();
        headerArrowImage.setImageDrawable(null);
        headerProgressBar.setVisibility(VISIBLE);
        headerHintText.setText(R.string.pull_to_refresh_refreshing_label);
        if (headerListener != null) {
            headerListener.onHeaderRefresh(this);
        }
    }

    public boolean isPullUpEnabled() {
        return pullUpEnabled;
    }

    public boolean isPullDownEnabled() {
        return pullDownEnabled;
    }

    /**
     * Hides the footer by returning the margin to -headerHeight and restores the arrow, hint and
     * STATE_PULL that startFooterRefresh replaced; the footer's visibility is left unchanged.
     */
    public void resetFooterView() {
        setHeaderTopMargin(-headerHeight);
        footerArrowImage.setVisibility(View.VISIBLE);
        footerArrowImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
        footerHintText.setText(R.string.pull_to_refresh_footer_pull_label);
        footerProgressBar.setVisibility(View.GONE);
        footerState = STATE_PULL;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addFooterView();
        findScrollableView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int y = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the down position is stored here. During interception each MOVE is compared
                // with it, so the span grows until it passes touchSlop.
                lastMotionY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (shouldIntercept(y - lastMotionY)) {
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchLocked) {
            return true;
        }
        int y = (int) ev.getRawY();
        switch (ev.getAction()) {
            // ACTION_UP falls through to ACTION_CANCEL, so lifting the finger and a cancelled
            // gesture are handled the same way.
            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_CANCEL:
                int topMargin = getHeaderTopMargin();
                // Pull down refreshes if the header was fully shown (margin 0 or above) and
                // otherwise hides it again. Pull up refreshes if the footer was fully shown and
                // otherwise snaps back.
                if (pullDirection == 1) {
                    if (topMargin >= 0) {
                        startHeaderRefresh();
                    }
                    else {
                        setHeaderTopMargin(-headerHeight);
                    }
                } else if (pullDirection == 0) {
                    if (Math.abs(topMargin) >= headerHeight + footerHeight) {
                        startFooterRefresh();
                    }
                    else {
                        setHeaderTopMargin(-headerHeight);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // After interception, the first move here is measured from the ACTION_DOWN
                // position, since onInterceptTouchEvent does not update lastMotionY.
                int span = y - lastMotionY;
                if (pullDirection == 1) {
                    updateHeaderState(span);
                } else if (pullDirection == 0) {
                    updateFooterState(span);
                }
                // Makes the next span relative to this event, so moveHeader accumulates the drag
                // in steps.
                lastMotionY = y;
                break;
        }
        return super.onTouchEvent(ev);
    }


    /**
     * Ends a footer refresh. A count above 0 keeps the footer visible; 0 or less sets it GONE. The
     * rest matches resetFooterView.
     */
    public void footerRefreshComplete(int count) {
        if (count > 0) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
        setHeaderTopMargin(-headerHeight);
        footerArrowImage.setVisibility(View.VISIBLE);
        footerArrowImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
        footerHintText.setText(R.string.pull_to_refresh_footer_pull_label);
        footerProgressBar.setVisibility(View.GONE);
        footerState = STATE_PULL;
    }

    /**
     * Hides the header, restores its arrow and hint, and returns to STATE_PULL so drags are
     * accepted again. It then stamps the last-updated line with the label followed by the current
     * date and time in the default locale's format.
     */
    public void resetHeaderView() {
        setHeaderTopMargin(-headerHeight);
        headerArrowImage.setVisibility(View.VISIBLE);
        headerArrowImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
        headerHintText.setText(R.string.pull_to_refresh_pull_label);
        headerProgressBar.setVisibility(View.GONE);
        headerState = STATE_PULL;

        //设置当前刷新时间
        String refreshTime = getResources().getString(R.string.pull_to_refresh_last_label) + new Date().toLocaleString();
        setLastUpdatedText(refreshTime);
    }

    /**
     * Same as resetHeaderView, but the caller's text replaces the timestamp just written; null
     * hides the last-updated line.
     */
    public void headerRefreshComplete(CharSequence updateTime) {
        resetHeaderView();
        setLastUpdatedText(updateTime);
    }

    public void setPullUpEnabled(boolean enabled) {
        pullUpEnabled = enabled;
    }

    public void setPullDownEnabled(boolean enabled) {
        pullDownEnabled = enabled;
    }

    /**
     * Null hides the line rather than showing empty text.
     */
    public void setLastUpdatedText(CharSequence text) {
        if (text != null) {
            headerLastUpdatedText.setVisibility(View.VISIBLE);
            headerLastUpdatedText.setText(text);
        } else {
            headerLastUpdatedText.setVisibility(View.GONE);
        }
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerListener = listener;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    /**
     * Called when a footer refresh starts; the view stays in STATE_REFRESHING until
     * footerRefreshComplete or resetFooterView.
     */
    public static abstract interface OnFooterRefreshListener {
        public abstract void onFooterRefresh(PullToRefreshView view);
    }

    /**
     * Called when a header refresh starts, by drag or by startHeaderRefresh; the view stays in
     * STATE_REFRESHING until headerRefreshComplete or resetHeaderView.
     */
    public static abstract interface OnHeaderRefreshListener {
        public abstract void onHeaderRefresh(PullToRefreshView view);
    }

}
