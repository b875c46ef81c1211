/*
 * Reports the device as online to a server every five minutes on a background thread, and sends a
 * one-shot offline report when stopped. Each request builds a map of device id, mid, action,
 * token, channel and timestamp, appends it as a query to watchAliveUrl, and adds a signature over
 * the same map. The constructor registers the object as the shared instance; start stores mid and
 * launches the loop, which runs while running is set, no stop is requested and aliveThread is
 * still that thread. stop clears the flags, interrupts the thread and reports offline; destroy
 * only clears the flags.
 */
package com.pelvevik.autorun.tiezi;

import android.content.Context;

import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import device.hardware.info.HardwareInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WatchAliveManager {

    private static final String logTag = "com.pelvevik.autorun.tiezi.d";

    /**
     * Set by the constructor through reset and cleared by stop and destroy, so getInstance returns
     * null before construction or after either.
     */
    private static WatchAliveManager instance;

    /**
     * Volatile because the loop thread reads these flags while caller threads write them.
     */
    private volatile boolean running;
    /**
     * The loop compares itself with this field; nulling or replacing it makes an older thread exit
     * at its next check.
     */
    private volatile Thread aliveThread = null;
    private volatile boolean stopRequested = true;

    /**
     * Sent as "mid" by both report threads; start sets it before launching.
     */
    private String mid = null;
    public WatchAliveManager() {
        reset();
    }

    public static WatchAliveManager getInstance() {
        return instance;
    }

    private void reset() {
        instance = this;
        running = false;
        aliveThread = null;
        stopRequested = true;
    }

    private void startWatchAliveThread(final Context context) {

        // A new thread is created only when none is held or a stop was requested.
        if (aliveThread != null && !stopRequested) {
            Logger.log(logTag, "watchAliveThread running already");
            return;
        }

        Logger.log(logTag, "startWatchaliveThread");

        aliveThread = new Thread(new Runnable() {

            @Override
            public void run() {
                String result;
                // After destroy, which does not interrupt, a sleeping thread can take up to five
                // minutes to reach this check and exit.
                while (running && !stopRequested && aliveThread == Thread.currentThread()) {
                    try {
                        String imei = HardwareInfo.imei;
                        String ts = System.currentTimeMillis() + "";
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("devid", imei);
                        params.put("mid", mid);

                        params.put("act", "online");

                        params.put("token", ApiConfig.getCurrentTermToken());
                        params.put("spid", ApiConfig.getChannelId(context));
                        params.put("plat", ApiConfig.PLATFORM_TAG);
                        params.put("_ts", ts);
                        // The same params map feeds both the query and the signature, so any field
                        // added to one must go into the map before both calls.
                        String t1 = NetUtil.buildQuery(params, null);
                        t1 = ConstValue2.watchAliveUrl + t1;
                        t1 +=  "&_sign=" + NetUtil.signParams(params, ConstValue2.signKey, "#");

                        // only the base URL is logged, the query carries the token and signature
                        Logger.logDebug(logTag, "startGetTaskThread url:" + ConstValue2.watchAliveUrl);
                        String d = NetUtil.httpGet(t1);
                        d = NetUtil.decodeResponse(d);
                        Logger.log(logTag, "startGetTaskThread data=" + d);
                        // A null decoded response skips parsing and goes straight to the sleep.
                        if (d != null) {
                            JSONObject data = new JSONObject(d);
                            result = JsonUtils.getString("code", data);
                            if ("200".equals(result)) {
                                // "ret" holds a nested JSON string that is parsed a second time.
                                String s = JsonUtils.getString("ret", data);
                                JSONObject jsonRet = new JSONObject(s);

                                String stime = JsonUtils.getString("stime", jsonRet);
                                boolean vip_flag = JsonUtils.getBoolean("s_vip_flag", jsonRet, false);

                                Logger.logDebug(logTag, "startGetTaskThread stime=" + stime + " vip_flag: " + vip_flag);
                                // A missing or non-numeric stime makes parseLong throw, which the
                                // catch handles; the branch itself only logs.
                                if (Long.parseLong(stime) <= 0 && vip_flag) {
                                    Logger.log(logTag, "会员到期，客户端不做处理，让用户继续观看");
                                }
                            }
                        }
                        // 1000 * 60 * 5 = 300000 ms between heartbeats.
                        Thread.sleep(1000 * 60 * 5); //休眠 5分钟

                    } catch (Exception e) {
                        e.printStackTrace();
                        // An interrupt from stop skips the extra wait so the loop re-checks its
                        // flags at once; other failures still wait five minutes before the next
                        // try.
                        if (!(e instanceof InterruptedException)) {
                            try {
                                Thread.sleep(1000 * 60 * 5);
                            } catch (InterruptedException ie) {
                                // the loop condition decides whether to continue
                            }
                        }
                    }
                }
                Logger.log(logTag, "get Task Thread end");
            }

        });
        // Cleared after the thread is built but before start, so the new thread's first loop check
        // passes.
        stopRequested = false;
        aliveThread.start();
    }

    /**
     * Unlike stop, this neither interrupts the thread nor sends an offline report.
     */
    public void destroy() {
        try {
            running = false;
            aliveThread = null;
            stopRequested = true;
            instance = null;

            Logger.log(logTag, "WatchaliveManager destroy");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        // True only between startWatchAlive and the next stop or destroy.
        return running && !stopRequested;
    }

    public void reportOffline(final Context context) {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String imei = HardwareInfo.imei;
                    String ts = System.currentTimeMillis() + "";
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("devid", imei);
                    params.put("mid", mid);

                    params.put("act", "offline");

                    // The token is sent only when ApiConfig.currentTerm is set; the heartbeat loop
                    // adds it without this check.
                    if (ApiConfig.currentTerm != null) {
                        params.put("token", ApiConfig.getCurrentTermToken());
                    }
                    params.put("spid", ApiConfig.getChannelId(context));
                    params.put("plat", ApiConfig.PLATFORM_TAG);
                    params.put("_ts", ts);
                    String t1 = NetUtil.buildQuery(params, null);
                    t1 = ConstValue2.watchAliveUrl + t1;
                    t1 += "&_sign=" + NetUtil.signParams(params, ConstValue2.signKey, "#");

                    // only the base URL is logged, the query carries the token and signature
                    Logger.logDebug(logTag, "退出汇报outAlive url:" + ConstValue2.watchAliveUrl);
                    String d = NetUtil.httpGet(t1);
                    d = NetUtil.decodeResponse(d);
                    Logger.log(logTag, "退出汇报outAlive data=" + d);
                    if (d != null) {
                        JSONObject data = new JSONObject(d);
                        String result = JsonUtils.getString("code", data);
                        if ("200".equals(result)) {
                            Logger.log(logTag, "退出汇报outAlive code=200");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Fire-and-forget: the caller never learns whether the report succeeded.
        thread.start();
    }

    public void start(String mid, Context context) {
        // Updated even when the loop is already running, so the next heartbeat sends the new
        // value.
        this.mid = mid;

        if (isRunning()) {
            Logger.log(logTag, "汇报线程已经运行");
            return;
        }
        startWatchAlive(context);

    }

    public void stop(Context context) {
        // Flags are cleared before the interrupt so the woken thread fails its loop check and
        // ends.
        running = false;
        stopRequested = true;
        if (aliveThread != null) {
            aliveThread.interrupt();
            aliveThread = null;
        }
        instance = null;

        // Sent on its own thread even if the heartbeat was never started.
        reportOffline(context);
    }

    public void startWatchAlive(Context context) {
        running = true;
        startWatchAliveThread(context);
    }

}
