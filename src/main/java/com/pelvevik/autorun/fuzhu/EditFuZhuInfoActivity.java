/*
 * Shows a form for the name, brief and description of an app entry, with a free-or-paid choice and
 * an agreement checkbox. launch passes an optional FuZhuApp through the intent. When it is
 * present, the form is prefilled from it and the current version is shown. The two option icons
 * and the agreement icon keep their choices in their selected state, and onClick reads that state
 * when the user continues. Continuing checks the fields in order, writes them into the FuZhuApp
 * (creating one if needed) and opens FuZhuUploadSelectActivity. A FlagHolder event with enabled
 * set, posted on the default EventBus, closes the screen.
 */
package com.pelvevik.autorun.fuzhu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import com.umeng.analytics.MobclickAgent;

import models.FlagHolder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

public class EditFuZhuInfoActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private final static String TAG = EditFuZhuInfoActivity.class.getSimpleName();

    /**
     * This is the intent extra key that launch writes and readIntent reads. Both must use the same
     * key.
     */
    private final static String EXTRA_FUZHU_INFO="update_fuzhu_info";

    private TextView titleView, rightButton;
    private View backView;
    private EditText nameEdit,briefEdit,descEdit;
    private TextView versionText;
    private View freeLayout1,freeLayout2;
    private ImageView freeIcon1,freeIcon2;
    private View agreeLayout;
    private ImageView agreeIcon;
    private View agreementView,goSelectView;

    /**
     * Stays null when no app was passed, which puts the form in create mode: the version is hidden
     * and the first option is preselected.
     */
    private FuZhuApp fuZhuInfo = null;

    private void readIntent() {
        try {
            Intent intent = getIntent();
            // launch always puts this extra. A null fuZhuApp makes getSerializableExtra return
            // null, so fuZhuInfo stays null.
            if(intent.hasExtra(EXTRA_FUZHU_INFO)){
                fuZhuInfo=(FuZhuApp) intent.getSerializableExtra(EXTRA_FUZHU_INFO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHeader() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backView = findViewById(R.id.head_back);
            rightButton = (TextView) findViewById(R.id.head_button);
            backView.setOnClickListener(this);
            titleView.setText(R.string.upload_fuzhu);
            rightButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        initHeader();
        try {
            nameEdit = (EditText) findViewById(R.id.nameEditText);
            versionText = (TextView) findViewById(R.id.versionName);
            briefEdit = (EditText) findViewById(R.id.briefEditText);
            descEdit = (EditText) findViewById(R.id.desEditText);
            freeLayout1 = findViewById(R.id.freeLay1);
            freeLayout2 = findViewById(R.id.freeLay2);
            freeIcon1 = (ImageView) findViewById(R.id.freeView1);
            freeIcon2 = (ImageView) findViewById(R.id.freeView2);
            agreeLayout = findViewById(R.id.agreeLay1);
            agreeIcon = (ImageView) findViewById(R.id.agreeView);
            agreementView = findViewById(R.id.agreement);
            goSelectView = findViewById(R.id.goSelect);
            if (fuZhuInfo != null) {
                nameEdit.setText(fuZhuInfo.name);
                versionText.setVisibility(View.VISIBLE);
                // The version is placed into the string resource, and Html.fromHtml turns any
                // markup in it into styled text.
                String text = String.format(getString(R.string.upload_fuzhu_cur_version), fuZhuInfo.ver);
                versionText.setText(Html.fromHtml(text));
                briefEdit.setText(fuZhuInfo.des);
                descEdit.setText(fuZhuInfo.fdes);
                // An app for which isFree() returns true selects the first option, and any other
                // app selects the second.
                if (!fuZhuInfo.isFree()) {
                    setFreeSelected(false);
                } else {
                    setFreeSelected(true);
                }
            } else {
                versionText.setVisibility(View.GONE);
                setFreeSelected(true);
            }
            freeLayout1.setOnClickListener(this);
            freeLayout2.setOnClickListener(this);
            agreeLayout.setOnClickListener(this);
            agreementView.setOnClickListener(this);
            goSelectView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void launch(Context context,FuZhuApp fuZhuApp){
        if(context!=null){
            Intent intent=new Intent(context,EditFuZhuInfoActivity.class);
            intent.putExtra(EXTRA_FUZHU_INFO,fuZhuApp);
            // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
            // is not an Activity, such as an application or service context.
            if(!(context instanceof Activity)){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Keeps the two options mutually exclusive. The icons' selected flags are the state that
     * onClick reads when the form is submitted, and the drawables only mirror them.
     */
    private void setFreeSelected(boolean isSelected) {
        if (isSelected) {
            freeIcon1.setSelected(true);
            freeIcon2.setSelected(false);
            freeIcon1.setImageResource(R.drawable.listview_select_upload_file_item_select_icon);
            freeIcon2.setImageResource(R.drawable.listview_select_upload_file_item_unselect_icon);
        } else {
            freeIcon1.setSelected(false);
            freeIcon2.setSelected(true);
            freeIcon1.setImageResource(R.drawable.listview_select_upload_file_item_unselect_icon);
            freeIcon2.setImageResource(R.drawable.listview_select_upload_file_item_select_icon);
        }
    }

    // Closes this screen when an event with its flag set arrives.
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onFinishEvent(FlagHolder event) {
        if(event!=null&&event.enabled)
        finish();
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.goSelect:
                    // Values are trimmed, so input made only of whitespace counts as empty. The
                    // checks run as name, brief, description, then agreement, and only the first
                    // failing one shows its toast.
                    String fuzhuName = nameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(fuzhuName)) {
                        Toast.makeText(getApplicationContext(), R.string.please_input_fuzhu_title, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String fuzhuBrief = briefEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(fuzhuBrief)) {
                        Toast.makeText(getApplicationContext(), R.string.please_input_fuzhu_brief, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String fuzhuDes = descEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(fuzhuDes)) {
                        Toast.makeText(getApplicationContext(), R.string.please_input_fuzhu_des, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!agreeIcon.isSelected()) {
                        Toast.makeText(getApplicationContext(), R.string.please_agree_agreement, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int isFree=0;
                    // With the first option selected, isFree is 0. Only when the second option is
                    // selected and the first is not does it become 1.
                    if (freeIcon1.isSelected() || !freeIcon2.isSelected()) {
                        isFree = 0;
                    } else {
                        isFree = 1;
                    }
                    // In edit mode the passed object is updated in place, so its other fields,
                    // such as ver, go on to the next screen unchanged.
                    if (fuZhuInfo == null) {
                        fuZhuInfo = new FuZhuApp();
                    }
                    fuZhuInfo.name = fuzhuName;
                    fuZhuInfo.des = fuzhuBrief;
                    fuZhuInfo.fdes = fuzhuDes;
                    fuZhuInfo.isFree = isFree;
                    Logger.error(TAG, "fuzhu is_free=" + isFree);
                    FuZhuUploadSelectActivity.start(this, fuZhuInfo);
                    break;
                case R.id.head_back:
                    finish();
                    break;
                case R.id.agreement:
                    WebViewActivity.launch(this, ApiConfig.URL_AGREEMENT, getString(R.string.upload_fuzhu_agreement));
                    break;
                case R.id.freeLay1:
                    setFreeSelected(true);
                    break;
                case R.id.freeLay2:
                    setFreeSelected(false);
                    break;
                case R.id.agreeLay1:
                    // Toggles the agreement consent. Its selected flag is the state that the
                    // submit check reads.
                    if (agreeIcon.isSelected()) {
                        agreeIcon.setSelected(false);
                        agreeIcon.setImageResource(R.drawable.listview_select_upload_file_item_unselect_icon);
                    } else {
                        agreeIcon.setSelected(true);
                        agreeIcon.setImageResource(R.drawable.listview_select_upload_file_item_select_icon);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_fuzhu_info);
        readIntent();
        initViews();
        // The isRegistered check keeps the activity from registering twice with the default
        // EventBus.
        EventBus eb=EventBus.getDefault();
        if(!eb.isRegistered(this))
        eb.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the bus from delivering FlagHolder events to a destroyed
        // activity.
        EventBus eb=EventBus.getDefault();
        if(eb.isRegistered(this))
        eb.unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The analytics onPause and onResume calls are made as a pair around the time this screen
        // is visible.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
