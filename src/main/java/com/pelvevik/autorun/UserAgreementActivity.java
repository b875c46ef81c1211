package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.network.SettingsPrefs;
import com.pelvevik.autorun.util.PrefUtils;

/**
 * 用户协议确认页, shown by WelcomeActivity until the user agrees. Agreeing is remembered in
 * "agree_user_agreenment" (also read by MyApplication.initPush) and goes on to the first-run
 * guide or the main screen; refusing closes the app.
 */
public class UserAgreementActivity extends Activity implements View.OnClickListener {

    private static final String KEY_AGREED = "agree_user_agreenment";

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, UserAgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        int[] clickIds = {R.id.agreement, R.id.agreement2, R.id.agree, R.id.refuse};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agreement:
                WebViewActivity.launch(this, MyCenterFragment.getAgreementUrl(this), getString(R.string.user_agreement));
                break;
            case R.id.agreement2:
                WebViewActivity.launch(this, MyCenterFragment.getPolicyUrl(this), getString(R.string.user_agreement2));
                break;
            case R.id.agree:
                PrefUtils.putBoolean(getApplicationContext(), KEY_AGREED, true);
                // The guide is still pending on a first run; it clears the flag and opens the main screen itself.
                if (SettingsPrefs.isFirstRunGuide(getApplicationContext())) {
                    WelcomeGuideActivity.start(this);
                } else {
                    MainActivity.launchWithFlags(this, false);
                }
                finish();
                break;
            case R.id.refuse:
                finish();
                break;
        }
    }
}
