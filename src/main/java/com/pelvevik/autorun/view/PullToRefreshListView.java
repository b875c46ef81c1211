package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;

import java.util.Date;

/**
 * 下拉刷新(OnRefreshListener)、滑到底部加载更多(OnLoadMoreListener)的ListView
 */
public class PullToRefreshListView extends LoadMoreListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int STATE_NONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private OnRefreshListener refreshListener;
    private boolean pullEnabled = true;
    private int state = STATE_NONE;
    private LinearLayout headerWrapper;
    private View headerView;
    private TextView hintText;
    private int headerHeight;
    private float downY = -1;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The header is hidden by a negative top padding of its own height on the wrapper.
        headerWrapper = new LinearLayout(context);
        headerView = LayoutInflater.from(context).inflate(R.layout.refresh_header, headerWrapper, false);
        headerWrapper.addView(headerView);
        hintText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
        headerView.findViewById(R.id.pull_to_refresh_updated_at).setVisibility(GONE);
        headerView.measure(0, 0);
        headerHeight = headerView.getMeasuredHeight();
        addHeaderView(headerWrapper, null, false);
        setState(STATE_NONE);
    }

    public void setRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setPullEnabled(boolean enabled) {
        pullEnabled = enabled;
    }

    /**
     * 停止刷新动画；updated为true时记下刷新时间，下次下拉时显示
     */
    public void finishRefresh(boolean updated) {
        if (updated) {
            TextView timeText = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
            timeText.setText(getResources().getString(R.string.pull_to_refresh_last_label) + new Date().toLocaleString());
            timeText.setVisibility(VISIBLE);
            headerView.measure(0, 0);
            headerHeight = headerView.getMeasuredHeight();
        }
        setState(STATE_NONE);
    }

    private void setState(int newState) {
        state = newState;
        boolean refreshing = newState == STATE_REFRESHING;
        headerView.findViewById(R.id.pull_to_refresh_progress).setVisibility(refreshing ? VISIBLE : GONE);
        headerView.findViewById(R.id.pull_to_refresh_image).setVisibility(refreshing ? GONE : VISIBLE);
        hintText.setText(refreshing ? R.string.pull_to_refresh_refreshing_label
                : newState == STATE_RELEASE ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
        if (newState == STATE_NONE) {
            setHeaderTop(-headerHeight);
        } else if (refreshing) {
            setHeaderTop(0);
        }
    }

    private void setHeaderTop(int top) {
        headerWrapper.setPadding(0, top, 0, 0);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pullEnabled || state == STATE_REFRESHING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0 && isAtTop()) {
                    downY = ev.getY();
                }
                // Half of the finger travel moves the header.
                int distance = downY < 0 ? 0 : (int) (ev.getY() - downY) / 2;
                if (distance > 0 && isAtTop()) {
                    int newState = distance >= headerHeight ? STATE_RELEASE : STATE_PULL;
                    if (state != newState) {
                        setState(newState);
                    }
                    setHeaderTop(distance - headerHeight);
                    return true;
                }
                if (state != STATE_NONE) {
                    setState(STATE_NONE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (state == STATE_RELEASE) {
                    setState(STATE_REFRESHING);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (state == STATE_PULL) {
                    setState(STATE_NONE);
                } else {
                    break;
                }
                // A pull is not a tap: the list gets a cancel, so no item is clicked.
                ev.setAction(MotionEvent.ACTION_CANCEL);
                break;
        }
        return super.onTouchEvent(ev);
    }
}
