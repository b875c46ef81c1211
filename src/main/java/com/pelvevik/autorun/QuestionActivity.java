/*
 * Hosts a single QuestionFragment in R.id.contentLay and hands the back key entirely to that
 * fragment. onBackPressed never calls super, so pressing back closes the activity only if
 * handleBack does so.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelvevik.autorun.fragment.QuestionFragment;
import com.umeng.analytics.MobclickAgent;

public class QuestionActivity extends BaseSwipeBackActivity {

    private static final String TAG = QuestionActivity.class.getSimpleName();

    private QuestionFragment fragment;

    private FragmentManager fragmentManager;

    public static void start(Activity activity) {
        try {
            Intent intent = new Intent(activity, QuestionActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate after setContentView, because the replace target R.id.contentLay must
     * already be inflated.
     */
    private void setupFragment() {
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragment = new QuestionFragment();
        // replace rather than add clears anything already in contentLay and leaves exactly this
        // fragment there.
        fragmentTransaction.replace(R.id.contentLay, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // the fragment decides how back is handled
        if (fragment != null) {
            // super.onBackPressed is deliberately not called, so the default finish never happens
            // here.
            fragment.handleBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_layout);
        setupFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent pause and resume are paired for session tracking.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
