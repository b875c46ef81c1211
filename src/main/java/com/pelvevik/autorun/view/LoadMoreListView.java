package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.autorun.R;

/**
 * 滑到列表底部(或点击底部的加载条)时回调OnLoadMoreListener加载下一页
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener loadMoreListener;
    private boolean loadMoreEnabled = true;
    //已全部加载
    private boolean loadMoreEnd = false;
    private boolean loading = false;
    private View footerView;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The footer sits in a wrapper, so hiding it leaves a row of height 0.
        LinearLayout wrapper = new LinearLayout(context);
        footerView = LayoutInflater.from(context).inflate(R.layout.refresh_footer, wrapper, false);
        wrapper.addView(footerView);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        addFooterView(wrapper, null, false);
        setOnScrollListener(this);
        updateFooter();
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        updateFooter();
    }

    /**
     * 结束本次加载更多；end为true表示已全部加载，之后不再回调
     */
    public void setLoadMoreEnd(boolean end) {
        loading = false;
        loadMoreEnd = end;
        updateFooter();
    }

    private void loadMore() {
        if (loading || !loadMoreEnabled || loadMoreEnd || loadMoreListener == null) {
            return;
        }
        loading = true;
        updateFooter();
        loadMoreListener.onLoadMore();
    }

    private void updateFooter() {
        footerView.setVisibility(loadMoreEnabled && !loadMoreEnd ? VISIBLE : GONE);
        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(loading ? VISIBLE : GONE);
        footerView.findViewById(R.id.pull_to_load_image).setVisibility(loading ? GONE : VISIBLE);
        ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText(loading
                ? R.string.pull_to_refresh_footer_refreshing_label : R.string.pull_to_refresh_footer_pull_label);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only rows of data count: an empty list does not ask for a next page.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1
                && getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
