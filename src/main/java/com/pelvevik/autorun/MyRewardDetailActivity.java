/*
 * Displays four values taken from a PageInfo passed in the launching intent, or 0 in each field
 * when none was passed. start packs the object as the info extra, onCreate binds the views, and
 * fillData then copies the fields into them; the back view closes the screen.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.autorun.model.PageInfo;
import com.umeng.analytics.MobclickAgent;

public class MyRewardDetailActivity extends BaseSwipeBackActivity {

    private static final String TAG = MyRewardDetailActivity.class.getSimpleName();

    private View backView;
    private TextView titleText;
    private TextView headButton;

    private TextView invitedPeopleNum1View;
    private TextView invitedPeopleNum3View;
    private TextView voucherValueView;
    private TextView scoreValueView;


    /**
     * Set only from the intent in fillData. It stays null when the info extra is absent or holds
     * null, and that selects the all-zero display.
     */
    private PageInfo rewardInfo = null;

    /**
     * Sets the header title and hides the right-hand button while keeping its space; the back view
     * finishes the activity.
     */
    private void initViews() {
        try {
            backView = findViewById(R.id.head_back);
            titleText = (TextView) findViewById(R.id.head_title);
            headButton = (TextView) findViewById(R.id.head_button);

            invitedPeopleNum1View = (TextView) findViewById(R.id.invitedPeopleNum1);
            invitedPeopleNum3View = (TextView) findViewById(R.id.invitedPeopleNum3);
            voucherValueView = (TextView) findViewById(R.id.voucherValue);
            scoreValueView = (TextView) findViewById(R.id.scoreValue);

            titleText.setText(R.string.invite_awards3);
            headButton.setVisibility(View.INVISIBLE);

            backView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * PageInfo goes in as a Serializable extra under the key info, the same key fillData checks.
     */
    public static void start(Activity mActivity, PageInfo info) {
        try {
            Intent intent = new Intent(mActivity, MyRewardDetailActivity.class);
            intent.putExtra("info", info);
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after initViews, since it writes into the views that initViews binds.
     */
    private void fillData() {
        try {
            Intent intent = getIntent();
            if (intent.hasExtra("info")) {
                rewardInfo = (PageInfo) intent.getSerializableExtra("info");
            }
            if (rewardInfo != null) {
                // pageNo goes through String.valueOf so it is set as text; the other fields are
                // passed as they are.
                invitedPeopleNum1View.setText(String.valueOf(rewardInfo.pageNo));
                invitedPeopleNum3View.setText(rewardInfo.title);
                voucherValueView.setText(rewardInfo.sort);
                scoreValueView.setText(rewardInfo.getPageCount());
            } else {
                // Each field shows 0 when no info was supplied, so every view shows a value even
                // without data.
                invitedPeopleNum1View.setText("0");
                invitedPeopleNum3View.setText("0");
                voucherValueView.setText("0");
                scoreValueView.setText("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_reward_detail);
        initViews();
        fillData();
    }

    /**
     * Pairs with the onResume call so analytics can time the visible period of this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
