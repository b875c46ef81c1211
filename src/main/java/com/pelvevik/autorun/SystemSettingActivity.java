package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvevik.autorun.util.PrefUtils;

/**
 * 系统设置: each switch on the screen is one boolean preference; the static getters are what the
 * device list, device detail and player read.
 */
public class SystemSettingActivity extends BaseSwipeBackActivity {

    private static final int SHOT_ONLY_IN_WIFI = 0;
    private static final int CAMERA_SWITCH = 1;
    private static final int HARD_DECODE = 2;
    private static final int SOFT_INPUT = 3;
    private static final int NON_WIFI_REMIND = 4;
    /**
     * Indexed by the constants above: key, default and switch of each setting.
     */
    private static final String[] KEYS = {"setting_shot_only_in_wifi", "setting_camera_switch",
            "setting_hard_decode", "setting_soft_input", "setting_non_wifi_remind"};
    private static final boolean[] DEFAULTS = {false, true, true, true, true};
    private static final int[] SWITCH_IDS = {R.id.shotOnlyInWifi, R.id.cameraSwitch, R.id.hardDecode,
            R.id.softInput, R.id.nonWifiRemind};

    public static void start(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, SystemSettingActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean get(Context context, int setting) {
        return PrefUtils.getBoolean(context, KEYS[setting], DEFAULTS[setting]);
    }

    /**
     * Device screenshots are fetched only on Wi-Fi.
     */
    public static boolean isShotOnlyInWifi(Context context) {
        return get(context, SHOT_ONLY_IN_WIFI);
    }

    /**
     * The phone camera may be relayed to the cloud phone.
     */
    public static boolean isCameraSwitchOn(Context context) {
        return get(context, CAMERA_SWITCH);
    }

    public static boolean isHardDecode(Context context) {
        return get(context, HARD_DECODE);
    }

    /**
     * The cloud phone's own soft keyboard may be used for input.
     */
    public static boolean isSoftInputAllowed(Context context) {
        return get(context, SOFT_INPUT);
    }

    /**
     * Connecting to a device off Wi-Fi asks for confirmation first.
     */
    public static boolean isNonWifiRemind(Context context) {
        return get(context, NON_WIFI_REMIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        ((TextView) findViewById(R.id.head_title)).setText(R.string.system_setting);
        findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            CheckBox box = (CheckBox) findViewById(SWITCH_IDS[i]);
            box.setChecked(get(getApplicationContext(), i));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    PrefUtils.putBoolean(getApplicationContext(), key, checked);
                }
            });
        }
    }
}
