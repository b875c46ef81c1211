/*
 * Hosts a search box above a FuZhuSearchFragment and turns a keyword into a jump to
 * FuZhuSearchResultActivity. onCreate inflates the layout, binds the header and edit views, then
 * commits the fragment into contentLay. A search starts from the keyboard's search action, from
 * the header button, or from the fragment's history callback. All three reach doSearch, which
 * reads the edit field. The text watcher shows the clear button while there is text and hides it
 * once the field is empty. Umeng session tracking is paired in onPause and onResume.
 */
package com.pelvevik.autorun.fuzhu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fuzhu.fragment.FuZhuSearchFragment;
import com.pelvevik.autorun.util.Logger;
import com.umeng.analytics.MobclickAgent;

public class FuZhuSearchActivity extends BaseSwipeBackActivity implements View.OnClickListener, FuZhuSearchFragment.OnHistoryClickListener {
    private final String TAG = FuZhuSearchActivity.class.getSimpleName();
    private View backView;
    private TextView buttonView;
    private TextView titleView;
    private EditText searchEdit;
    private View clearView;

    private Fragment contentFragment;
    private FragmentManager fragmentManager;

    /**
     * Uses the trimmed field text, or the trimmed hint when the field is blank. For example, an
     * empty field with hint "abc" searches "abc". The result screen is opened only for a non-empty
     * keyword. Otherwise a toast asks for input.
     */
    private void doSearch() {
        try {
            String searchTxt = searchEdit.getText().toString().trim();
            if (TextUtils.isEmpty(searchTxt)) {
                searchTxt = searchEdit.getHint().toString().trim();
            }
            // The hint can hold the generic search_tips prompt, so that text counts as no input
            // rather than as a keyword.
            if (!TextUtils.isEmpty(searchTxt) && !searchTxt.equals(getString(R.string.search_tips))) {
                Logger.e(TAG, "输入内容txt:" + searchTxt);
                FuZhuSearchResultActivity.start(this, searchTxt);
            } else {
                Toast.makeText(getApplicationContext(), R.string.search_input_is_empty, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every lookup and listener sits in one try block, so the first missing view stops the wiring
     * of all later listeners.
     */
    private void initViews() {
        try {
            backView = findViewById(R.id.head_back);
            titleView = (TextView) findViewById(R.id.head_title);
            buttonView = (TextView) findViewById(R.id.head_button);
            searchEdit = (EditText) findViewById(R.id.editText);
            clearView = findViewById(R.id.clearView);
            backView.setOnClickListener(this);
            clearView.setOnClickListener(this);
            buttonView.setVisibility(View.VISIBLE);
            buttonView.setOnClickListener(this);
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME search action is consumed by returning true. Other actions
                    // return false and keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before doSearch moves on to the result screen.
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        doSearch();
                        return true;
                    }
                    return false;
                }
            });
            searchEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable txt) {
                    try {
                        if (TextUtils.isEmpty(txt.toString())) {
                            clearView.setVisibility(View.GONE);
                        } else {
                            clearView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    Logger.e(TAG, "beforeTextChanged: " + s);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    Logger.e(TAG, "content: " + s.toString());
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {
        initViews();
    }

    /**
     * Ignores null or empty text so the current field content is kept. The cursor is placed at the
     * end of the new text.
     */
    private void setSearchText(String searchTxt) {
        if (searchEdit != null && !TextUtils.isEmpty(searchTxt)) {
            searchEdit.setText(searchTxt);
            searchEdit.setSelection(searchTxt.length());
        }
    }

    public static void start(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, FuZhuSearchActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onKeywordSelected(String keyword) {
        // The keyword must be written into the field first, because doSearch reads its input only
        // from searchEdit.
        setSearchText(keyword);
        doSearch();
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.clearView:
                    if (searchEdit != null) {
                        // Setting empty text fires afterTextChanged, which hides the clear button.
                        searchEdit.setText("");
                    }
                    break;
                case R.id.head_button:
                    doSearch();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuzhu_search);

        // Views are bound before the fragment is added, so a history callback from the fragment
        // finds searchEdit already set.
        setupViews();
        try {
            contentFragment = new FuZhuSearchFragment();
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace swaps out whatever fragment currently sits in contentLay, so each onCreate
            // leaves exactly one search fragment there.
            fragmentTransaction.replace(R.id.contentLay, contentFragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent.onPause and onResume are called in matching lifecycle methods so Umeng can
        // time the page session.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
