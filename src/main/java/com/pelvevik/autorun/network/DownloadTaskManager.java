package com.pelvevik.autorun.network;

import android.content.Context;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.game.model.GameInfo;

/**
 * 游戏下载任务: a game's task in ApiConfig.downloadManager is keyed by GameInfo.addPackPrefix(gameId).
 * Callbacks run on the calling thread.
 */
public class DownloadTaskManager {

    public interface TaskCallback {
        void onPrepare();

        void onError();

        void onTaskCreated(DownLoadTask task);

        /** The manager already had a task for this game. */
        void onTaskFound(DownLoadTask task);
    }

    private static final DownloadTaskManager instance = new DownloadTaskManager();

    public static DownloadTaskManager getInstance() {
        return instance;
    }

    public void createTask(Context context, GameInfo game, String fileName, TaskCallback callback) {
        callback.onPrepare();
        DownloadManagerPro manager = ApiConfig.downloadManager;
        if (manager == null) {
            callback.onError();
            return;
        }
        String pack = GameInfo.addPackPrefix(game.gameId);
        DownLoadTask task = manager.getDownLoadTaskInfoByPack(pack);
        if (task != null) {
            callback.onTaskFound(task);
            return;
        }
        task = manager.addDownloadTask_Task(game.gameName, pack, game.iconUrl, game.downloadUrl, game.fileSize,
                DownLoadTask.DownLoad_Type.GAME_TYPE, fileName);
        if (task == null) {
            callback.onError();
        } else {
            task.startUpdate();
            callback.onTaskCreated(task);
        }
    }
}
