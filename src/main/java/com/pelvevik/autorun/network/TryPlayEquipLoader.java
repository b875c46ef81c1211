/*
 * Fetches a try-play device for a game and opens the player for it once the server replies.
 * fetchInBackground checks the network, shows a progress dialog and starts a worker thread. If no
 * gameId is cached yet, the worker first loads the default entry. It then calls
 * requestTryPlayEquip, which blocks on the network and posts a success or failure Message. The
 * handler dismisses the dialog and then either launches the player or shows a toast. gameId and
 * loadingDialog are shared between the UI thread and the worker.
 */
package com.pelvevik.autorun.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import org.json.JSONObject;

/**
 * Requests a try-play device from the server and opens it once it is ready.
 */
public class TryPlayEquipLoader {
    private static final String TAG = "o";

    private String imageUrl;
    private String gameId;
    private Activity activity;
    private TryPlayListener listener;

    /**
     * Message codes passed from the worker to handler: a success carries a DeviceInfo in obj, and
     * a failure carries a String.
     */
    private static final int MSG_GET_SUCC = 1001;
    private static final int MSG_GET_FAIL = 1002;
    /**
     * Assigned in fetchInBackground before the worker starts, so every handler branch has a dialog
     * to dismiss.
     */
    private AlertDialog loadingDialog = null;

    public TryPlayEquipLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds this
     * loader, so dialogs and toasts run there and not on the worker.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Results that arrive after the activity has finished only dismiss the loading
                // dialog and are dropped before any toast or launch touches it.
                if (NetUtil.isActivityFinished(activity)) {
                    Logger.e(TAG, "TryPlayGameFragment activity finished");
                    DialogUtils.dismissDialog(loadingDialog);
                    return;
                }

                switch (msg.what) {
                    case MSG_GET_SUCC: {
                        Logger.e(TAG, "GET_TRY_PLAY_EQUIP_SUCC");
                        DialogUtils.dismissDialog(loadingDialog);
                        // 试玩
                        final DeviceInfo info = (DeviceInfo) msg.obj;
                        DeviceDetailActivity.launchPlayer(activity, info);
                        break;
                    }

                    case MSG_GET_FAIL:
                        Logger.e(TAG, "GET_TRY_PLAY_EQUIP_FAIL");
                        DialogUtils.dismissDialog(loadingDialog);
                        // obj is either the server's msg field or the fixed retry text from a
                        // fallback path.
                        String str = msg.obj.toString();
                        Toast.makeText(activity, str, Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // 请求试玩设备
    public static void requestTryPlayEquip(Activity activity, String gameId,
                                           Handler handler) {
        try {
            String result = ApiClient.getTryPlayEquip(gameId, activity.getApplicationContext());
            Logger.e(TAG, "try play equip data=" + result);

            Message msg = new Message();
            // A null response or a body with no code field falls through to the generic failure
            // message at the end.
            if (result != null) {
                JSONObject json = new JSONObject(result);
                if (json.has("code")) {
                    String code = JsonUtils.getString("code", json);
                    if ("200".equals(code)) {
                        JSONObject o = json.getJSONObject("data");
                        DeviceInfo info = DeviceInfo.updateFromJson(new DeviceInfo(), o);
                        // Camera info is fetched by a second blocking call before success is
                        // posted, so launchPlayer receives the combined object.
                        info.cameraInfo = ApiClient.getCameraInfo(info.deviceId);

                        // succ
                        msg.what = MSG_GET_SUCC;
                        msg.obj = info;
                        handler.sendMessage(msg);
                        return;
                    } else {
                        msg.what = MSG_GET_FAIL;
                        msg.obj = JsonUtils.getString("msg", json);
                        handler.sendMessage(msg);

                        // The failure message is already queued when the code is passed to
                        // promptLogin from this worker thread.
                        UserInfo.promptLogin(activity, code);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Generic failure, reached on a null response, a missing code field or any exception,
        // including JSON parse errors.
        Message msg = new Message();
        msg.what = MSG_GET_FAIL;
        msg.obj = "请求试玩设备失败,请重试";
        handler.sendMessage(msg);
    }

    /**
     * Loads the default try-play entry. imageUrl and gameId are set only when both img and id are
     * present. On any other response or an error they keep their earlier values.
     */
    private void fetchTryPlayGame() {
        try {
            String url = ApiConfig.URL_TRYTERM_INDEX;
            Logger.e(TAG, "getTryPlayGameFromNet url=" + url);
            String data = NetUtil.decodeResponse(NetUtil
                    .httpGet(url));
            Logger.e(TAG, "getTryPlayGameFromNet data:" + data);
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                // Both keys are required: {"img":"a","id":"7"} sets gameId to "7", while
                // {"id":"7"} alone leaves both fields as they were.
                if (json.has("img") && json.has("id")) {
                    imageUrl = JsonUtils.getString("img", json);
                    gameId = JsonUtils.getString("id", json);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setListener(TryPlayListener listener) {
        this.listener = listener;
    }

    public interface TryPlayListener {
        void onError(String error);

        void onSuccess(DeviceInfo game);

        void onFinish();
    }

    /**
     * When offline it only shows a toast, and neither the dialog nor the thread is created.
     * Otherwise the dialog is stored before the worker starts.
     */
    public void fetchInBackground() {
        if (!NetUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog = DialogUtils.showProgressDialog(activity,
                R.string.please_wait);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // gameId is cached. The index is fetched only when no id is set yet, and
                    // fetchWithId skips the fetch by setting the id first.
                    if (TextUtils.isEmpty(gameId)) {
                        fetchTryPlayGame();
                    }

                    if (!TextUtils.isEmpty(gameId)) {
                        requestTryPlayEquip(activity, gameId,
                                handler);
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached when the index fetch yields no id or an exception escapes, so the dialog
                // is still dismissed through the failure path.
                Message msg = new Message();
                msg.what = MSG_GET_FAIL;
                msg.obj = "请求试玩设备失败,请重试";
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Setting the id before fetchInBackground makes the worker skip the index lookup. The id also
     * stays cached for later calls.
     */
    public void fetchWithId(String id) {
        this.gameId = id;
        fetchInBackground();
    }
}
