/*
 * Runs a search screen: a text box with a popup for choosing the search type, a recent-search list
 * read from local storage, and a ranking grid plus hot keyword list fetched over HTTP. onAttach
 * creates the history store and the Handler. onCreateView then binds the views and starts both
 * loads, so that order must hold. The background fetch writes topSearches and hotKeywords and
 * posts a message, and the Handler applies every view change on the main thread. Each way of
 * starting a search, whether typed text or a tapped keyword or ranking entry, ends in startSearch,
 * which passes the key and the current searchType to SearchResultActivity.
 */
package com.pelvevik.autorun.tiezi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tiezi.adapter.HotSearchAdapter;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.Attachment;
import com.pelvevik.autorun.tiezi.model.TitleComparator;
import com.pelvevik.autorun.tiezi.model.VoteType;
import com.pelvevik.autorun.tiezi.view.NewGameLinearLayout;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.view.MyGridView;
import com.pelvevik.autorun.view.MyScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the type selector, search button, clear button and
 * delete-history area, and onClick dispatches on the view id.
 */
public class RadarSearchFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = RadarSearchFragment.class.getName();
    private static final int MSG_REFRESH = 0x01;
    /**
     * Message codes matched in the Handler's switch: show recent searches, clear recent searches,
     * show ranking and hot keywords, hide only the hot keyword block.
     */
    private static final int MSG_SHOW_LATEST=0x1e;
    private static final int MSG_CLEAR_LATEST=0x1f;
    private static final int MSG_SHOW_HOT=0x28;
    private static final int MSG_HIDE_HOT=0x29;
    /**
     * Created in onAttach from the activity, read with ConstValue2.SEARCH_HISTORY_KEY in
     * loadLatestSearches, and used to delete a prefs file on MSG_CLEAR_LATEST.
     */
    private SharedPrefsHelper historyStore;
    private Activity activity;
    private View rootView;

    private LinearLayout popupLayout;
    private PopupWindow searchTypePopup = null;
    /**
     * Filled in initPopupWindow with one entry per row of the popup, where the array index equals
     * the row's tag; selection highlighting is only applied when there are exactly three.
     */
    private View[] searchTypeViews;
    private RelativeLayout searchInputLayout;
    private RelativeLayout searchTypeLayout;
    private TextView searchTypeText;
    private ImageView searchTypeImage;
    private EditText searchEditText;
    private ImageButton searchButton;
    private ImageButton cancelButton;

    private RelativeLayout latestSearchLayout;
    private NewGameLinearLayout latestView;
    /**
     * Rebuilt on each loadLatestSearches and emptied both when a clear is confirmed and again on
     * MSG_CLEAR_LATEST.
     */
    private List<Attachment> latestSearches = new ArrayList<>();
    private RelativeLayout latestDeleteLayout;

    private LinearLayout hotSearchLayout;
    private MyGridView hotGridView;

    /**
     * The list HotSearchAdapter is built on; it is never reassigned, only cleared and refilled, so
     * the adapter and the grid's item clicks keep reading the same data.
     */
    private List<VoteType> hotSearches = new ArrayList<>();
    /**
     * Null until the fetch parses a "top" array; then holds at most 10 entries, and is reset to
     * null if parsing that array throws.
     */
    private List<VoteType> topSearches = null;
    private HotSearchAdapter rankAdapter = null;

    /**
     * Starts empty and is replaced by the fetch thread; becomes null if parsing the "hot" array
     * throws, which the Handler treats like an empty list.
     */
    private List<Attachment> hotKeywords = new ArrayList<>();
    private LinearLayout allSearchLayout;
    private NewGameLinearLayout allSearchView;

    // scrollview布局顶部和滚动顶部变量
    private MyScrollView scrollView;
    private RelativeLayout searchLayout, searchLayoutWhite,searchLayout2;
    /**
     * Zero means not yet measured; the first scroll callback computes it from searchLayout's
     * position.
     */
    private int layoutTop;

    /**
     * One of "all", "pan" or "native", set by the popup rows and read by startSearch and
     * showSearchTypeWindow.
     */
    private String searchType = "all";

    private Handler handler;

    /**
     * Fetches ranking and hot keywords on a new thread, then posts MSG_SHOW_HOT after every
     * attempt, success or not. On an empty response neither list changes, so topSearches stays
     * null and hotKeywords stays empty, and the Handler hides both blocks.
     */
    private void loadRemoteSearches(){
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        System.out.println("getAllSearch strurl:" + ConstValue2.hotUrl);
                        // The URL is passed through NetUtil.encodeUrl before the GET; a non-JSON
                        // body throws in the JSONObject constructor and skips both parsing blocks.
                        String dataStr = NetUtil.httpGet(NetUtil.encodeUrl(ConstValue2.hotUrl));
                        if (!TextUtils.isEmpty(dataStr)) {
                            System.out.println("getAllSearch dataStr: " + dataStr);
                            JSONObject data = new JSONObject(dataStr);
                            try{
                                JSONArray tops = JsonUtils.getJSONArray("top", data);
                                topSearches = new ArrayList<>();
                                // Takes at most the first 10 ranking objects, copying "k" into
                                // keyword and "c" into change; with 15 entries only indices 0 to 9
                                // are kept, with 4 entries all four are.
                                if (!(tops==null)&&tops.length() >= 10) {
                                    for (int i = 0; i < 10; i++) {
                                        JSONObject dataObj = tops.optJSONObject(i);
                                        VoteType type = new VoteType();
                                        type.keyword = JsonUtils.getString("k", dataObj);
                                        type.change = JsonUtils.getString("c", dataObj);

                                        topSearches.add(type);
                                    }
                                } else if (!(tops==null)){
                                    for (int i = 0; i < tops.length(); i++) {
                                        JSONObject dataObj = tops.optJSONObject(i);
                                        VoteType type = new VoteType();
                                        type.keyword = JsonUtils.getString("k", dataObj);
                                        type.change = JsonUtils.getString("c", dataObj);
                                        topSearches.add(type);
                                    }
                                }
                            } catch (Exception e) {
                                // A failure partway through discards any entries already added, so
                                // the ranking grid is hidden rather than shown partly filled.
                                topSearches = null;
                                e.printStackTrace();
                            }

                            try {
                                // Each "hot" element is read as a string with optString and
                                // wrapped in an Attachment with only name set.
                                JSONArray hots = JsonUtils.getJSONArray("hot", data);
                                hotKeywords = new ArrayList<>();

                                    // The null check sits in the loop condition, so a missing
                                    // "hot" array runs no iterations and leaves hotKeywords
                                    // empty.
                                    for (int i = 0; (!(hots==null)&&i < hots.length()); i++) {
                                        String keyword = hots.optString(i);
                                        Attachment hot = new Attachment();
                                        hot.name = keyword;
                                        hotKeywords.add(hot);
                                    }
                            } catch (Exception e) {
                                hotKeywords = null;
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                    // 发送消息
                    handler.sendEmptyMessage(MSG_SHOW_HOT);
                }
            }.start();
        } catch (Exception e) {
        }

    }

    /**
     * Rebuilds latestSearches from the history store and posts MSG_SHOW_LATEST. It runs from
     * onCreateView and again from onResume, so the clear before refilling keeps entries from
     * doubling up.
     */
    private void loadLatestSearches(){
        try{
            // 如果无搜索，则不需要读
            Map<String, ?> lastSearchs;
            lastSearchs = historyStore.getAll(ConstValue2.SEARCH_HISTORY_KEY);
            // Returning here posts nothing, so after a clear, or on a first run with no history,
            // the recent block keeps the GONE state set in initViews.
            if (lastSearchs == null || lastSearchs.isEmpty() || lastSearchs.size() <= 0) {
                return;
            } else {
                latestSearches.clear();
                int len = 3;

                for (Map.Entry<String, ?> entry : lastSearchs.entrySet()) {
                    // Values are cast to String; a stored value of another type throws here and
                    // the outer catch stops the whole load before anything is posted.
                    System.out.println("initLastGameInfo" + " =" + (String) entry.getValue());
                    // Each stored value is "time$name$type". Only values that split into exactly 3
                    // parts are kept. String.split drops trailing empty parts, so "u$n$" gives 2
                    // parts and is skipped.
                    String[] stas = ((String) entry.getValue()).split("\\$");
                    Attachment searchItem = new Attachment();
                    if (stas.length == len) {
                        searchItem.time = stas[0];
                        searchItem.name = stas[1];
                        searchItem.type = stas[2];
                        latestSearches.add(searchItem);
                    }
                }

                // Entries are sorted with TitleComparator and then reversed, so the displayed
                // order is the opposite of that comparator's order.
                TitleComparator timeCpt = new TitleComparator();
                Collections.sort(latestSearches, timeCpt);
                Collections.reverse(latestSearches);
                System.out.println("initLastGameInfo size = " + latestSearches.size());
                // Posted even when no entry survived the three-part filter; the Handler then hides
                // the recent block.
                handler.sendEmptyMessage(MSG_SHOW_LATEST);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Every search path funnels through here, so the search type sent is whatever the popup last
     * set when the search starts.
     */
    private void startSearch(String key){
        SearchResultActivity.start(activity, key, searchType);
    }

    /**
     * The Handler is created without an explicit Looper, so it binds to the calling thread's
     * Looper; onAttach runs on the main thread, which lets the fetch thread hand results over by
     * message instead of touching views itself.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // When NetUtil.isActivityFinished reports true for the activity, the message
                    // is dropped without touching any view.
                    if (NetUtil.isActivityFinished(activity)) {
                        return;
                    }

                    switch (msg.what) {
                        // 最近搜索
                        case MSG_SHOW_LATEST:
                            // The recent block is shown only with at least one entry and is hidden
                            // otherwise.
                            if (latestSearches != null && latestSearches.size() > 0) {
                                latestSearchLayout.setVisibility(View.VISIBLE);
                                latestView.setList(latestSearches, keywordClickListener, false);
                            } else {
                                latestSearchLayout.setVisibility(View.GONE);
                            }
                            break;
                        case MSG_SHOW_HOT:
                            if (!(topSearches == null) && topSearches.size() > 0) {
                                Logger.e(TAG, "rangking list=" + topSearches.size());
                                hotSearchLayout.setVisibility(View.VISIBLE);
                                // hotSearches is the list the adapter was built on, so that same
                                // list is cleared and refilled with the rankings and the adapter is
                                // notified. The grid height is then recomputed because MyGridView
                                // is sized by hand.
                                hotSearches.clear();
                                hotSearches.addAll(topSearches);
                                rankAdapter.notifyDataSetChanged();
                                adjustGridViewHeight(hotGridView);
                            } else {
                                hotSearchLayout.setVisibility(View.GONE);
                            }
                            // The keyword block is decided independently of the ranking grid, so
                            // one can be shown while the other is hidden.
                            if (!(hotKeywords == null) && hotKeywords.size() > 0) {
                                allSearchLayout.setVisibility(View.VISIBLE);
                                allSearchView.setList(hotKeywords, keywordClickListener, true);
                            } else {
                                allSearchLayout.setVisibility(View.GONE);
                            }
                            break;
                        // Only the keyword block is hidden; the ranking grid keeps its state.
                        case MSG_HIDE_HOT:
                            allSearchLayout.setVisibility(View.GONE);
                            break;

                        // Clears the list view, hides the block, empties the list and removes the
                        // prefs file named "lastsearch.xml" through historyStore.
                        case MSG_CLEAR_LATEST:
                            latestView.clearItems();
                            latestSearchLayout.setVisibility(View.GONE);
                            latestSearches.clear();
                            historyStore.deletePrefsFile("lastsearch.xml");
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        };
    }

    /**
     * Builds the type popup lazily on its first opening. It is focusable and outside-touchable
     * with a transparent ColorDrawable background, which is what lets taps outside it and the back
     * key dismiss it.
     */
    private void initPopupWindow() {
        try{
            LayoutInflater factory = (LayoutInflater) activity

                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            popupLayout = (LinearLayout) factory.inflate(R.layout.searchtype_window, null);
            searchTypePopup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            searchTypePopup.setFocusable(true);
            ColorDrawable cd = new ColorDrawable(0);
            searchTypePopup.setBackgroundDrawable(cd);
            searchTypePopup.setOutsideTouchable(true);

            LinearLayout linearLayout = (LinearLayout) popupLayout.findViewById(R.id.search_type_content);
            int count = linearLayout.getChildCount();
            System.out.println("initPopupWindow count" + count);
            searchTypeViews = new View[count];
            for (int i = 0; i < count; i++) {
                LinearLayout linearLayout1 = (LinearLayout) linearLayout.getChildAt(i);
                // The row's index is stored as its tag and parsed back in the click handler: 0
                // selects "all", 1 "pan", 2 "native", and any other index only dismisses the
                // popup.
                linearLayout1.setTag(i);
                searchTypeViews[i] = linearLayout1;
                linearLayout1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            switch (Integer.parseInt(v.getTag().toString())) {
                                case 0:
                                    searchTypeText.setText(R.string.search_all);
                                    searchTypeImage.setImageResource(R.drawable.searchtype_img_normal);
                                    searchType = "all";
                                    break;
                                case 1:
                                    searchTypeText.setText(R.string.search_pan);
                                    searchTypeImage.setImageResource(R.drawable.searchtype_img_normal);
                                    searchType = "pan";
                                    break;
                                case 2:
                                    searchTypeText.setText(R.string.search_native);
                                    searchTypeImage.setImageResource(R.drawable.searchtype_img_normal);
                                    searchType = "native";
                                    break;
                                default:
                                    break;
                            }
                            // Dismisses after any row tap, which fires the dismiss listener below.
                            searchTypePopup.dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
            // Restores the normal arrow image, undoing the "out" image that showSearchTypeWindow
            // sets when opening.
            searchTypePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    searchTypeImage.setImageResource(R.drawable.searchtype_img_normal);
                }
            });
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up and wires every view from rootView, so it must run after inflation and before the
     * loads whose messages use these fields.
     */
    private void initViews() {
        try {
            searchInputLayout = (RelativeLayout) rootView.findViewById(R.id.serch_input);
            searchEditText = (EditText) rootView.findViewById(R.id.searchText);
            searchTypeLayout = (RelativeLayout) rootView.findViewById(R.id.lay_searchtype);
            searchTypeLayout.setOnClickListener(this);
            searchTypeText = (TextView) rootView.findViewById(R.id.searchtype_txt);
            searchTypeImage = (ImageView) rootView.findViewById(R.id.searchtype_img);
            searchButton = (ImageButton) rootView.findViewById(R.id.searchButton);
            searchButton.setOnClickListener(this);
            cancelButton = (ImageButton) rootView.findViewById(R.id.cancelsearch);
            cancelButton.setOnClickListener(this);

            latestSearchLayout = (RelativeLayout) rootView.findViewById(R.id.mylatestsearch);
            latestView = (NewGameLinearLayout) rootView.findViewById(R.id.latest_view);
            latestDeleteLayout = (RelativeLayout) rootView.findViewById(R.id.latest_delete);
            latestDeleteLayout.setOnClickListener(this);
            latestSearchLayout.setVisibility(View.GONE);


            hotSearchLayout = (LinearLayout) rootView.findViewById(R.id.hotSearchLay);
            hotGridView = (MyGridView) rootView.findViewById(R.id.hotGridView);
            rankAdapter = new HotSearchAdapter(activity, hotSearches);
            hotGridView.setAdapter(rankAdapter);
            hotGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes hotSearches, the same list the adapter displays.
                    VoteType voteType = hotSearches.get(position);
                    startSearch(voteType.keyword);
                }
            });
            allSearchLayout = (LinearLayout) rootView.findViewById(R.id.all_search);
            allSearchView = (NewGameLinearLayout) rootView.findViewById(R.id.allsearch_view);
            // INVISIBLE keeps the block's space in the layout until MSG_SHOW_HOT sets it VISIBLE
            // or GONE.
            allSearchLayout.setVisibility(View.INVISIBLE);

            // Prefills the box from the RadarSearchActivity.SEARCH_KEY extra; the TextWatcher is
            // only added further down, so this setText does not run afterTextChanged.
            Intent searchIntent = activity.getIntent();
            if (searchIntent != null) {
                if (searchIntent.hasExtra(RadarSearchActivity.SEARCH_KEY)) {
                    String searchKey = searchIntent.getStringExtra(RadarSearchActivity.SEARCH_KEY);
                    searchEditText.setText(searchKey);
                }
            }

            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is handled: the keyboard is hidden, the
                    // trimmed text is searched or a toast is shown, and true consumes the action,
                    // while other actions return false for default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        //收起软键盘
                        InputMethodManager imm = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }

                        String txt = searchEditText.getText().toString().trim();


                        // Non-empty after trim, so input of only spaces, "   ", becomes "" and
                        // shows the toast instead of searching.
                        if (txt.compareTo("") != 0) {
                            System.out.println("输入内容txt：　" + txt);

                            startSearch(txt);

                        } else {
                            Toast.makeText(
                                    activity.getApplicationContext(),
                                    R.string.postmsg_tips8, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    return false;
                }
            });

            searchEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The cursor is made visible on any edit.
                    searchEditText.setCursorVisible(true);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String str = s.toString();//获取editText的字符串
                    System.out.println("afterTextChanged: " + str);
                    // The cancel button is shown only while the box holds text; tapping it sets ""
                    // and this branch hides it again.
                    if (str == null || str.compareTo("") == 0) {
                        cancelButton.setVisibility(View.GONE);
                    } else {
                        try {
                            cancelButton.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }

                    }

                }
            });

            scrollView = (MyScrollView) rootView.findViewById(R.id.sch_scrollView);
            searchLayout = (RelativeLayout) rootView.findViewById(R.id.serch_lay);
            searchLayoutWhite = (RelativeLayout) rootView.findViewById(R.id.serch_lay_white);
            searchLayout2 = (RelativeLayout) rootView.findViewById(R.id.serch_lay2);
            // Keeps the search input pinned: once scrolled to layoutTop or beyond, the input is
            // moved from searchLayout into searchLayout2 and the white backing is shown, and
            // scrolling back reverses both. The parent checks make each move happen once per
            // crossing, and removeView comes before addView because a view may have only one
            // parent.
            scrollView.setScrollChangedListener(new MyScrollView.OnScrollChangedListener() {

                @Override
                public void onScrollChanged() {
                    try {
                        int top = scrollView.getScrollY();
                        if (layoutTop == 0) {
                            // Bottom minus height is searchLayout's top within its parent, e.g.
                            // 300 - 120 = 180; if this comes out as 0 it is recomputed on the next
                            // scroll.
                            layoutTop = searchLayout.getBottom() - searchLayout.getHeight();
                            System.out.println("sch_scrollView layoutTop： " + layoutTop);
                        }
                        if (top >= layoutTop) {
                            if (searchInputLayout.getParent() != searchLayout2) {
                                if (searchLayoutWhite.getVisibility() != View.VISIBLE) {
                                    searchLayoutWhite.setVisibility(View.VISIBLE);
                                }
                                searchLayout.removeView(searchInputLayout);
                                searchLayout2.addView(searchInputLayout);
                                searchEditText.setBackgroundResource(R.color.white);
                            }
                        } else {
                            if (searchInputLayout.getParent() != searchLayout) {
                                searchLayout2.removeView(searchInputLayout);
                                searchLayout.addView(searchInputLayout);
                                if (searchLayoutWhite.getVisibility() != View.GONE) {
                                    searchLayoutWhite.setVisibility(View.GONE);
                                }
                                searchEditText.setBackgroundResource(R.color.sch_edit);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shared by the recent and hot keyword lists; the tapped item's key goes straight to
     * startSearch.
     */
    private NewGameLinearLayout.ItemClickListener keywordClickListener = new NewGameLinearLayout.ItemClickListener() {


        @Override
        public void onItemClick(View v, String key) {
            try {
                startSearch(key);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    //流式布局列表值有变化,调整高度
    private void adjustGridViewHeight(MyGridView gridView) {
        // Sets the grid's height from its item count, with the grid sized by hand to fit its
        // content.
        try{
            ListAdapter listAdapter = gridView.getAdapter();
            if (listAdapter == null) {
                Logger.e(TAG, "listAdapter is null, return");
                return;
            }

            Logger.e(TAG, "listAdapter size=" + listAdapter.getCount());

            // The column count is fixed at 2 rather than read from the grid.
            int col = 2;
            int rows;
            int totalHeight = 0;

            Logger.e(TAG, "gridView columns=" + col);

            int count = listAdapter.getCount();

            //列表非空
            if (count > 0) {
                // Rows are count divided by two, rounded up: 10 items give 5 rows and 7 give 4.
                // Only item 0 is built and measured with unspecified size, so every row is assumed
                // to share its height. With zero items the previous height is left untouched.
                rows = count / 2 + (count % 2 > 0 ? 1 : 0);
                Logger.e(TAG, "行数:" + rows);
                //gridview高度 = 子项单个高度*行数
                //获取子view
                View listItem = listAdapter.getView(0, null, gridView);
                //测量子view的宽高
                listItem.measure(0, 0);
                //子childview的高度
                totalHeight = listItem.getMeasuredHeight();
                Logger.e(TAG, "item height=" + totalHeight);
                // The height is item height times rows plus a 2dp gap between rows; with a 60px
                // item, 5 rows and a 2dp gap of 6px, that is 300 + 24 = 324.
                ViewGroup.LayoutParams params = gridView.getLayoutParams();
                //赋值:item高度*行数 + 间隔*（行数-1）
                params.height = totalHeight * rows + DensityUtils.dip2px(activity, 2) * (rows - 1);
                Logger.e("gridview height", params.height + "");

                //设置gridview高度
                gridView.setLayoutParams(params);
            }
        } catch ( Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Asks for confirmation. Confirming dismisses the dialog, empties the list and posts
     * MSG_CLEAR_LATEST for the view and file cleanup; cancelling only dismisses.
     */
    private void confirmClearHistory() {
        try {
            DialogUtils.showConfirmDialog(activity, R.string.dlg_msg1,
                    new DialogUtils.DialogCallback() {

                        @Override
                        public void onConfirm(View v, AlertDialog mTipsDialog) {
                            try {
                                if (null != mTipsDialog) {
                                    mTipsDialog.dismiss();
                                }
                                latestSearches.clear();
                                handler.sendEmptyMessage(MSG_CLEAR_LATEST);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel(View v, AlertDialog mTipsDialog) {
                            try {
                                if (null != mTipsDialog) {
                                    mTipsDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the type popup, building it on first use, anchored at the input's screen x and 9dp
     * above its bottom edge. For example, an input at y 200 that is 120px tall, with 9dp equal to
     * 27px, gives y 293, so the popup overlaps the input slightly.
     */
    private void showSearchTypeWindow(){
        try{
            if (searchTypePopup == null) {
                initPopupWindow();
            }
            int location[] = new int[2];
            searchInputLayout.getLocationOnScreen(location);
            System.out.println("showSearchTypeWindow location[0]: " + location[0] + " location[1]: " + location[1]);
            // popupWindow弹出显示的位置
            searchTypePopup.showAtLocation(searchInputLayout, Gravity.NO_GRAVITY, location[0],
                    location[1] + searchInputLayout.getHeight() - DensityUtils.dip2px(activity, 9));
            searchTypeImage.setImageResource(R.drawable.searchtype_img_out);
            // Marks the row matching searchType as selected and the other two as not selected; a
            // value other than the three known ones leaves the selection unchanged.
            if (searchTypeViews != null && searchTypeViews.length == 3) {
                System.out.println("进入焦点设置");
                if (searchType.compareTo("all") == 0) {
                    searchTypeViews[0].setSelected(true);
                    searchTypeViews[1].setSelected(false);
                    searchTypeViews[2].setSelected(false);
                } else if (searchType.compareTo("pan") == 0) {
                    searchTypeViews[1].setSelected(true);
                    searchTypeViews[0].setSelected(false);
                    searchTypeViews[2].setSelected(false);

                } else if (searchType.compareTo("native") == 0) {
                    searchTypeViews[2].setSelected(true);
                    searchTypeViews[0].setSelected(false);
                    searchTypeViews[1].setSelected(false);

                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps the activity and creates the store and Handler here, before onCreateView, because both
     * loads started there post to the Handler.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        historyStore = new SharedPrefsHelper(activity);
        initHandler();
    }

    /**
     * Any exception thrown while handling a click is caught and discarded.
     */
    @Override
    public void onClick(View view) {
        try{
            switch (view.getId()) {
                case R.id.head_back:
                    if (null != activity) {
                        activity.finish();
                    }
                    break;
                case R.id.lay_searchtype:
                    showSearchTypeWindow();
                    break;

                case R.id.cancelsearch:
                    // Emptying the text triggers afterTextChanged, which hides this cancel button.
                    searchEditText.setText("");
                    break;

                case R.id.searchButton:
                    // Applies the same trim check as the keyboard search action: empty input shows
                    // the toast, anything else is searched.
                    String txt = searchEditText.getText().toString().trim();

                    System.out.println("txt: "+txt);
                    if(txt.compareTo("")!=0){
                        System.out.println("输入内容txt：　" + txt);

                        startSearch(txt);

                    }else{
                        Toast.makeText(
                                activity.getApplicationContext(),
                                R.string.postmsg_tips8, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.latest_delete:
                    // Clearing happens only after the dialog is confirmed, never directly from the
                    // tap.
                    confirmClearHistory();

                    break;
                default:
                    break;

            }
        }catch (Exception e){
        }

    }

    /**
     * Inflates the layout, then binds the views before both loads so the Handler has its targets
     * when their messages arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.searchresourceview, parent, false);

        initViews();
        // 加载最近搜索
        loadLatestSearches();
        // 加载远程搜索：排行
        loadRemoteSearches();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.e(TAG, "SearchFragment onPause执行");

    }

    /**
     * Reloads recent searches on every resume so the list follows the store; on first display this
     * runs just after the load in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.e(TAG, "SearchFragment onResume执行");

        loadLatestSearches();

    }
}
