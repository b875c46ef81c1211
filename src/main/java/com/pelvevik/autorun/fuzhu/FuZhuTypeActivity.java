/*
 * Shows one category of items in a FuZhuTypeFragment. start puts the RankingGroup's id and title
 * into the intent. onCreate reads them, sets the header title, and passes the id to a new fragment
 * with the ranking flag off. The right header image opens FuZhuSearchActivity, and the back view
 * finishes the screen. While resumed, the activity is the download manager's progress listener and
 * passes each update to the fragment's refreshItem.
 */
package com.pelvevik.autorun.fuzhu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fuzhu.model.RankingGroup;
import com.pelvevik.autorun.fuzhu.fragment.FuZhuTypeFragment;
import com.pelvevik.autorun.network.ApiConfig;
import com.umeng.analytics.MobclickAgent;

public class FuZhuTypeActivity extends BaseSwipeBackActivity implements View.OnClickListener, DownloadManagerPro.DownLoadUpdateProgressInterface {
    private final String TAG = FuZhuTypeActivity.class.getSimpleName();
    private TextView titleView;
    private View backView;
    private TextView buttonView;
    private View rightImageView;
    private ImageView rightImage;

    private Fragment contentFragment;
    private FragmentManager fragmentManager;
    /**
     * The empty defaults are replaced by getStringExtra, which can set null when an extra is
     * missing.
     */
    private String typeKey = "";
    private String typeName = "";
    private static final String EXTRA_TYPE_KEY = "fuzhu_type_key";
    private static final String EXTRA_TYPE_NAME = "fuzhu_type_name";


    private void readIntent() {
        try {
            Intent intent = getIntent();
            typeKey = intent.getStringExtra(EXTRA_TYPE_KEY);
            typeName = intent.getStringExtra(EXTRA_TYPE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backView = findViewById(R.id.head_back);
            buttonView = (TextView) findViewById(R.id.head_button);
            rightImageView = findViewById(R.id.head_right_image);
            rightImage = (ImageView) findViewById(R.id.head_right_imageview);
            // isEmpty covers both null and "", so a nameless group shows the "more" string as its
            // title.
            if (TextUtils.isEmpty(typeName)) {
                titleView.setText(R.string.more);
            } else {
                titleView.setText(typeName);
            }
            backView.setOnClickListener(this);
            buttonView.setOnClickListener(this);
            // The head button keeps its listener but is hidden, and onClick has no case for its
            // id, so it does nothing.
            buttonView.setVisibility(View.INVISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
            rightImageView.setOnClickListener(this);
            rightImage.setImageResource(R.drawable.fuzhu_type_head_search_img);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {
        initViews();
    }

    /**
     * group is dereferenced without a check, so only a null context is guarded against.
     */
    public static void start(Context context, RankingGroup group) {
        if (context != null) {
            Intent intent = new Intent(context, FuZhuTypeActivity.class);
            intent.putExtra(EXTRA_TYPE_KEY, group.id);
            intent.putExtra(EXTRA_TYPE_NAME, group.title);
            context.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.head_right_image:
                    FuZhuSearchActivity.start(this);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuzhu_type);
        // readIntent must run before setupViews, because initViews reads typeName for the title.
        readIntent();
        setupViews();
        try {
            contentFragment = new FuZhuTypeFragment();
            Bundle bundle = new Bundle();
            // The intent extra name is reused as the fragment argument key for the category id.
            bundle.putString(EXTRA_TYPE_KEY, typeKey);
            // false marks this fragment as a category listing, not a ranking listing.
            bundle.putBoolean(FuZhuTypeFragment.isRankingKey, false);
            contentFragment.setArguments(bundle);
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContent, contentFragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Clearing the shared progress listener on pause pairs with setting it in onResume, so
        // updates go only to the resumed screen.
        if (ApiConfig.downloadManager != null) {
            ApiConfig.downloadManager.setProgressUpdateListenerCancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (ApiConfig.downloadManager != null) {
            ApiConfig.downloadManager.setProgressUpdateListener(this);
        }
    }

    @Override
    public void updateProgressView(long downloadId) {
        // Updates are forwarded only once the fragment is attached and really is a
        // FuZhuTypeFragment. Otherwise progress is ignored.
        if (contentFragment != null && contentFragment.isAdded()) {
            if (contentFragment instanceof FuZhuTypeFragment) {
                ((FuZhuTypeFragment) contentFragment).refreshItem(downloadId);
            }
        }
    }
}
