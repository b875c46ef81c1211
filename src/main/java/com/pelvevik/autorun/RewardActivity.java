/*
 * Shows a reward prompt described by a JSON string carried in the launch intent, and reports the
 * user's choice back to a server. The static start method puts the JSON into the intent. onCreate
 * parses it into a RewardInfo, inflates the layout, sizes the views and fills in the title, the
 * content, an optional picture, an optional toggle option and up to three buttons. A button tap
 * sends a signed GET request on a background thread. The result comes back through a Handler on
 * the UI thread, which dismisses the progress dialog, shows a toast and finishes the activity. The
 * handler, the dialog, rewardInfo and the view fields are shared across these steps, so parsing
 * must finish before the views are configured.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.model.RewardInfo;
import com.pelvevik.autorun.model.RewardInfo.RewardButton;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardActivity extends Activity {
    private static final String TAG = RewardActivity.class.getSimpleName();
    private static final String intentDataKey = "intent_data";

    /**
     * Message codes passed from the request thread to the handler. Both outcomes end by finishing
     * the activity; only the fallback toast text differs.
     */
    private final int resultSuccess = 1;
    private final int resultFailure = 2;

    /**
     * Created in initHandler during onCreate. The no-argument Handler binds to the looper of the
     * creating thread, which is the UI thread, so handleMessage may touch views.
     */
    private Handler handler = null;
    /**
     * Set when a request starts and dismissed by the handler when a result arrives. A later tap
     * replaces the reference.
     */
    private AlertDialog dialog = null;
    /**
     * Stays null when the intent has no usable JSON. onCreate finishes the activity in that case,
     * so the view code after it can assume this field is non-null.
     */
    private RewardInfo rewardInfo = null;

    private ImageView headImage = null;
    private TextView titleView = null;
    private ScrollView scrollView = null;
    private TextView contentView = null;
    private View imageLay = null;
    private ImageView imageView = null;
    private ProgressBar progressBar = null;
    private LinearLayout radioLay = null;
    private ImageView radioImage = null;
    private TextView radioText = null;
    private LinearLayout buttonLay = null;
    /**
     * Holds one slot per child of buttonLay, in child order. showReward fills at most the first
     * three.
     */
    private TextView[] buttonViews = null;

    /**
     * Returns early, with only a toast, when the network is down. Otherwise it shows a blocking
     * progress dialog and sends the request off the UI thread. Every path of the thread sends
     * exactly one message to the handler, and the handler closes the screen.
     */
    private void reportReward(int index, final RewardButton button) {
        try {
            boolean isNetworkAvailable = NetUtil.isNetworkAvailable(getApplicationContext());
            if (!isNetworkAvailable) {
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                return;
            }

            dialog = DialogUtils.showProgressDialog(this, R.string.deal_with_ing);

            // The toggle state is read here on the UI thread and captured as a final value. The
            // worker thread then sends 1 when the option is selected and 0 otherwise, and never
            // reads the view itself.
            final int option = radioImage.isSelected() ? 1 : 0;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> map = new HashMap<String, String>();
                        // The current time in milliseconds is included in the signed parameters,
                        // so each request carries a new value.
                        map.put("_ts", System.currentTimeMillis() + "");
                        map.put("id", ApiConfig.getCurrentTermId());
                        map.put("token", ApiConfig.getCurrentTermToken());
                        map.put("spid", ApiConfig.getChannelId(getApplicationContext()));
                        map.put("btnid", button.id);
                        map.put("option", String.valueOf(option));

                        // The same map builds both the query string and the signature. Any
                        // parameter added to the map is therefore covered by _sign. The signature
                        // is appended last, outside the map.
                        String allUrl = rewardInfo.responseUrl + "?" + NetUtil.buildQuery(map, null) + "&_sign=" + NetUtil.signParams(map, ApiConfig.SIGN_KEY, "#");
                        Logger.log(TAG, "report reward url=" + rewardInfo.responseUrl);
                        String resultData = NetUtil.httpGet(allUrl);
                        resultData = NetUtil.decodeResponse(resultData);
                        Logger.log(TAG, "report reward data=" + resultData);

                        // An empty or undecodable response skips this block and falls through to
                        // the generic failure message below.
                        if (!TextUtils.isEmpty(resultData)) {
                            JSONObject jobj = new JSONObject(resultData);
                            String code = JsonUtils.getString("code", jobj);
                            // Only the code string "200" counts as success. If "msg" is missing,
                            // getString throws and the catch turns the result into the generic
                            // failure.
                            if ("200".equals(code)) {
                                String msg = jobj.getString("msg");

                                Message message = handler.obtainMessage();
                                message.what = resultSuccess;
                                message.obj = msg;
                                handler.sendMessage(message);
                                return;
                            } else {
                                String msg = jobj.getString("msg");

                                Message message = handler.obtainMessage();
                                message.what = resultFailure;
                                message.obj = msg;
                                handler.sendMessage(message);

                                // Runs on the worker thread after the failure message is queued,
                                // and receives the server code so it can decide on a login prompt.
                                UserInfo.promptLogin(RewardActivity.this, code);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logException(TAG, e);
                    }

                    // Reached after an empty response or any exception. With no obj attached, the
                    // handler shows the default failure string.
                    handler.sendEmptyMessage(resultFailure);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the children of buttonLay into buttonViews by index. It expects every child to be a
     * TextView, and a failed cast is swallowed by the catch.
     */
    private void bindButtonViews(int btnNum) {
        try {
            for (int i = 0; i < btnNum; i++) {
                TextView textView = (TextView) buttonLay.getChildAt(i);
                buttonViews[i] = textView;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Results can arrive after the user has left. In that case the message is
                    // dropped, with no dismissing, toasting or finishing.
                    if (NetUtil.isActivityFinished(RewardActivity.this)) {
                        Logger.log(TAG, "Activity finished");
                        return;
                    }

                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    switch (msg.what) {
                        case resultSuccess: {
                            // A null or empty server message falls back to a localized default.
                            // For example, a success with msg "" shows deal_with_succ.
                            if (msg.obj == null) {
                                Toast.makeText(getApplicationContext(), R.string.deal_with_succ, Toast.LENGTH_SHORT).show();
                            } else {
                                String msgText = (String) msg.obj;
                                if (TextUtils.isEmpty(msgText)) {
                                    Toast.makeText(getApplicationContext(), R.string.deal_with_succ, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), msgText, Toast.LENGTH_SHORT).show();
                                }
                            }

                            finish();
                            break;
                        }
                        case resultFailure: {
                            if (msg.obj == null) {
                                Toast.makeText(getApplicationContext(), R.string.deal_with_fail, Toast.LENGTH_SHORT).show();
                            } else {
                                String msgText = (String) msg.obj;
                                if (TextUtils.isEmpty(msgText)) {
                                    Toast.makeText(getApplicationContext(), R.string.deal_with_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), msgText, Toast.LENGTH_SHORT).show();
                                }
                            }

                            finish();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Reads the JSON extra into a new RewardInfo. The keys must match the server payload exactly,
     * including "respons_url" and "btn". Malformed JSON throws, the catch swallows it, and
     * rewardInfo is either left null or left partly filled, depending on where the throw happened.
     */
    private void parseIntentData() {
        try {
            Intent intent = getIntent();
            if (intent.hasExtra(intentDataKey)) {
                String infoData = intent.getStringExtra(intentDataKey);

                if (!TextUtils.isEmpty(infoData)) {
                    JSONObject jobj = new JSONObject(infoData);

                    rewardInfo = new RewardInfo();

                    rewardInfo.id = JsonUtils.getString("id", jobj);
                    rewardInfo.headImg = JsonUtils.getString("headimg", jobj);
                    rewardInfo.title = JsonUtils.getString("title", jobj);
                    rewardInfo.content = JsonUtils.getString("content", jobj);
                    rewardInfo.pic = JsonUtils.getString("pic", jobj);
                    rewardInfo.option = JsonUtils.getString("option", jobj);
                    rewardInfo.responseUrl = JsonUtils.getString("respons_url", jobj);

                    // Buttons are assigned only for a non-empty array. Otherwise
                    // rewardInfo.buttons keeps whatever default RewardInfo gives it.
                    JSONArray jar = JsonUtils.getJSONArray("btn", jobj);
                    if (jar != null && jar.length() > 0) {
                        List<RewardButton> btnList = new ArrayList<RewardButton>();

                        for (int i = 0; i < jar.length(); i++) {
                            JSONObject btnObj = jar.optJSONObject(i);

                            String id = JsonUtils.getString("id", btnObj);
                            String text = JsonUtils.getString("text", btnObj);
                            RewardButton btn = new RewardButton(id, text);
                            btnList.add(btn);
                        }

                        rewardInfo.buttons = btnList;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView and after parseIntentData, because it looks up layout views
     * and calls rewardInfo.hasHeadImage().
     */
    private void initViews() {
        try {
            headImage = (ImageView) findViewById(R.id.headImage);
            titleView = (TextView) findViewById(R.id.titleView);
            scrollView = (ScrollView) findViewById(R.id.scrollView);
            contentView = (TextView) findViewById(R.id.contentView);
            imageLay = findViewById(R.id.imageLay);
            imageView = (ImageView) findViewById(R.id.imageView);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            radioLay = (LinearLayout) findViewById(R.id.radioLay);
            radioImage = (ImageView) findViewById(R.id.radioImage);
            radioText = (TextView) findViewById(R.id.radioText);
            // The toggle always starts unselected, so a report sends option 0 unless the user taps
            // the row.
            radioImage.setSelected(false);

            radioLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioImage.setSelected(!radioImage.isSelected());
                }
            });

            buttonLay = (LinearLayout) findViewById(R.id.buttonLay);
            // The array is sized from the inflated layout, not from the number of buttons in the
            // payload.
            int childNum = buttonLay.getChildCount();
            buttonViews = new TextView[childNum];
            bindButtonViews(childNum);

            // The full display height in pixels is used here, not the height of the activity
            // window.
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // the scroll view takes two thirds of the screen height, less the space of the header
            int doubleScreenHeight = 2 * metrics.heightPixels;
            ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
            if (rewardInfo.hasHeadImage()) {
                // For a 1920-pixel-tall screen, doubleScreenHeight is 3840, so the height is 1280 px
                // minus 200 dp. A result of zero or less falls back to 200 dp. Both branches use
                // 200 dp as the fallback.
                int contentHeight = doubleScreenHeight / 3 - DensityUtils.dip2px(getApplicationContext(), 200);
                if (contentHeight <= 0) {
                    contentHeight = DensityUtils.dip2px(getApplicationContext(), 200);
                }
                layoutParams.height = contentHeight;
            } else {
                // Without a header image, only 70 dp is reserved. For example, on a 1920-pixel
                // screen this gives 1280 px minus 70 dp.
                int contentHeight = doubleScreenHeight / 3 - DensityUtils.dip2px(getApplicationContext(), 70);
                if (contentHeight <= 0) {
                    contentHeight = DensityUtils.dip2px(getApplicationContext(), 200);
                }
                layoutParams.height = contentHeight;
            }

            scrollView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The data argument is the raw JSON string that parseIntentData reads back under
     * intentDataKey.
     */
    public static void start(Activity activity, String data) {
        try {
            Intent intent = new Intent(activity, RewardActivity.class);
            intent.putExtra(intentDataKey, data);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the already sized views from rewardInfo. Visibility is switched per section, so empty
     * parts collapse instead of leaving blank space.
     */
    private void showReward() {
        try {
            if (rewardInfo == null) {
                finish();
                return;
            }

            if (rewardInfo.hasHeadImage()) {
                headImage.setVisibility(View.VISIBLE);
            } else {
                headImage.setVisibility(View.GONE);
            }

            titleView.setText(rewardInfo.getTitle());
            contentView.setText(rewardInfo.getContent());

            // Without a picture, the content text gets a 100 dp minimum height, so the dialog does
            // not shrink to a sliver.
            if (rewardInfo.isPicEmpty()) {
                imageLay.setVisibility(View.GONE);
                contentView.setMinHeight(DensityUtils.dip2px(getApplicationContext(), 100));
            } else {
                imageLay.setVisibility(View.VISIBLE);
                // Images are neither memory- nor disk-cached. RGB_565 uses two bytes per pixel
                // instead of four, at the cost of alpha. Empty or failed URLs show the default
                // corner image.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.app_image_default_corner)
                        .showImageOnFail(R.drawable.app_image_default_corner)
                        .cacheInMemory(false).cacheOnDisk(false)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                // The progress bar is shown when loading starts and hidden on every terminal
                // callback: failure, completion or cancellation.
                ImageLoader.getInstance().displayImage(rewardInfo.pic, imageView, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            if (rewardInfo.isOptionEmpty()) {
                radioLay.setVisibility(View.GONE);
            } else {
                radioLay.setVisibility(View.VISIBLE);
                radioText.setText(rewardInfo.option);
            }

            // At most three payload buttons are shown, because the spacing below is calculated for
            // a 270 dp row.
            int btnNum = rewardInfo.getButtonCount();
            if (btnNum > 3) btnNum = 3;

            Logger.log(TAG, "button num=" + btnNum);
            if (btnNum > 0) {
                if (btnNum > 1) {
                    int every = DensityUtils.dip2px(this, 80);
                    // The gaps share what is left of 270 dp after fixed 80 dp buttons. With three
                    // buttons, (270 - 240) / 2 gives 15 dp gaps. With two, (270 - 160) / 1 gives
                    // 110 dp. btnNum is at least 2 here, so the divisor is never zero.
                    int margin = (DensityUtils.dip2px(this, 270) - every * btnNum) / (btnNum - 1);

                    Logger.log(TAG, "childWidth=" + every + ", margin=" + margin);

                    buttonLay.setOrientation(LinearLayout.HORIZONTAL);
                    for (int i = 0; i < btnNum; i++) {
                        TextView textView = buttonViews[i];
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                        layoutParams.width = every;
                        // Only buttons after the first get a left margin, so the row starts flush.
                        if (i >= 1) layoutParams.leftMargin = margin;

                        RewardButton button = rewardInfo.buttons.get(i);
                        textView.setText(button.text);

                        // The loop index and button are copied into finals so that each listener
                        // reports its own button.
                        final int index = i;
                        final RewardButton fbtn = button;
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reportReward(index, fbtn);
                            }
                        });

                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A single button is laid out vertically and centered at a fixed 100 dp width.
                    buttonLay.setOrientation(LinearLayout.VERTICAL);
                    TextView textView = buttonViews[0];
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    layoutParams.width = DensityUtils.dip2px(this, 100);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

                    final RewardButton button = rewardInfo.buttons.get(0);
                    textView.setText(button.text);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportReward(0, button);
                        }
                    });

                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                // With no buttons, the whole row is hidden, and the user can only leave with the
                // back key.
                buttonLay.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested on every API level except 26, and it is requested before
        // super.onCreate.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        // The handler is created before anything that could start a request, and parsing comes
        // before the null check that decides whether any layout is inflated.
        initHandler();
        parseIntentData();

        if (rewardInfo == null) {
            finish();
            return;
        }

        // Inflation happens only after a successful parse, so initViews and showReward can rely on
        // rewardInfo being set.
        setContentView(R.layout.activity_reward);

        initViews();
        showReward();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log(TAG, "onDestroy");
        if (handler != null) {
            // Drops any result still queued once the activity is destroyed. A worker thread still
            // running can post later, and handleMessage then ignores that message because the
            // activity is finished.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The analytics pause and resume calls are paired with the lifecycle so that page sessions
        // are recorded.
        MobclickAgent.onPause(this);
        Logger.log(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Logger.log(TAG, "onResume");
    }
}
