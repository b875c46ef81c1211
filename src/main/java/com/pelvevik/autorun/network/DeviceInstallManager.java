package com.pelvevik.autorun.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.server.task.TaskManager;
import com.pelvevik.autorun.server.task.TaskStore;
import com.pelvevik.autorun.util.Logger;

import org.json.JSONObject;

/**
 * 安装游戏到云手机: asks the server to install the game (PATH_MANAGE_SOFTWARE, task_key "install"),
 * stores the returned task id in TaskStore and lets TaskManager poll it and toast the result.
 */
public class DeviceInstallManager {
    private static final String TAG = DeviceInstallManager.class.getSimpleName();
    private static final String TASK_INSTALL = "install";

    private static final DeviceInstallManager instance = new DeviceInstallManager();

    public static DeviceInstallManager getInstance() {
        return instance;
    }

    /** deviceId null or empty leaves the choice of the user's device to the server. */
    public void startInstall(Context context, final GameInfo game, final String deviceId) {
        final Context appContext = context.getApplicationContext();
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ex = new JSONObject();
                    ex.put("gameid", game.gameId);
                    ex.put("name", game.gameName);
                    ex.put("url", game.downloadUrl);
                    String data = ApiClient.manageSoftware(deviceId == null ? "" : deviceId, ex.toString(), TASK_INSTALL);
                    Logger.e(TAG, "install data=" + data);
                    JSONObject json = new JSONObject(data);
                    String taskId = json.optString("data");
                    if ("200".equals(json.optString("code")) && !TextUtils.isEmpty(taskId)) {
                        TaskStore.TaskInfo task = new TaskStore.TaskInfo(game, TASK_INSTALL);
                        task.key = taskId;
                        TaskStore.saveTask(appContext, task);
                        TaskManager.getInstance().start(appContext, new Handler(Looper.getMainLooper()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
