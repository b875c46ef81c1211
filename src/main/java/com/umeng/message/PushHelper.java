/*
 * Sets up the push SDK and keeps the signed-in user bound to it as an alias of type
 * "icloud_user_msg". preInit passes the app key and secret to the push and common SDKs. init
 * configures them, installs the message and click handlers, and registers the device. When
 * registration succeeds, it binds the current term id as the alias. The static lastAlias is shared
 * by all three alias paths. It changes only inside asynchronous SDK replies, so it reflects
 * replies already received and not requests still pending.
 */
package com.umeng.message;

import android.support.annotation.NonNull;

import android.app.Notification;
import android.content.Context;

import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;

public class PushHelper {

    private static final String TAG = "PushHelper";
    /**
     * Alias from the most recent successful addAlias reply, cleared by its deleteAlias reply; read to skip
     * rebinding the same uid and to unbind the previous one.
     */
    private static String lastAlias;

    /**
     * Binds uid as the alias after unbinding the previously confirmed one. A null uid, or a uid
     * equal to lastAlias, leaves everything as it is. Because removeAliasUmengPush ignores null,
     * the first binding only adds.
     */
    public static void addAliasUmengPush(Context mContext, final String uid){
        try {
            if (uid!=null&&!uid.equals(lastAlias)) {
                removeAliasUmengPush(mContext,lastAlias);
                Logger.log(TAG, "Application addAliasUmengPush");
                PushAgent.getInstance(mContext).addAlias(uid, "icloud_user_msg", new UPushAliasCallback() {
                    @Override
                    public void onMessage(boolean isSuccess, String message) {
                        if (isSuccess) {
                            // The uid is recorded only on a successful reply, so a failed binding
                            // is attempted again on the next call with the same uid.
                            lastAlias=uid;
                        }
                        Logger.log(TAG, "addAlias isSuccess=" + isSuccess+ " , message=" + message+" , aliastype=icloud_user_msg");
                        }
                });
            }

        } catch (Exception e) {
            // Exceptions thrown by the SDK calls are printed and swallowed, and lastAlias is left
            // unchanged.
            e.printStackTrace();
        }
    }
    public static void init(Context context) {
        Logger.log(TAG, "initUmengPush" + ApiConfig.getChannelId(context));
        UMConfigure.init(context,
                "YOUR_UMENG_APPKEY",
                ApiConfig.getChannelId(context)
                , 1, "YOUR_UMENG_MESSAGE_SECRET");
        final PushAgent pushAgent = PushAgent.getInstance(context);
        pushAgent.setPushCheck(false);
        pushAgent.setResourcePackageName("com.pelvevik.autorun");// 资源文件
        // The message and click handlers are installed on the shared agent before register is
        // called.
        pushSetting(context);
        Logger.log(TAG, "Application initUmengPush" + ApiConfig.getChannelId(context));
        pushAgent.register(new UPushRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                Logger.log(TAG, "友盟推送注册成功， deviceToken=" + deviceToken);
                // The alias is bound only when a current term exists. This uses the same
                // unbind-then-add sequence as addAliasUmengPush, but on the agent captured above.
                if (ApiConfig.currentTerm!=null) {
                    String uid=ApiConfig.getCurrentTermId();
                if (!uid.equals(lastAlias)) {
                    removeAliasUmengPush(context,lastAlias);
                    pushAgent.addAlias(uid, "icloud_user_msg", new UPushAliasCallback() {
                        @Override
                        public void onMessage(boolean isSuccess, String message) {
                            if (isSuccess) {
                                lastAlias=uid;
                            }
                            Logger.log(TAG, "addAlias isSuccess=" + isSuccess+ " , message=" + message+" , aliastype=icloud_user_msg");
                        }
                    });
                }

                }
            }

            @Override
            public void onFailure(String code, String desc) {
                // A registration failure is only logged, so no alias is bound in this run.
                Logger.log(TAG, "register failure：--> " + "code:" + code + ",desc:" + desc);
            }
        });

        registerDeviceChannel(context);

    }
    /**
     * Pre-initialises the push and common SDKs with the channel from ApiConfig. It also switches
     * analytics page collection to manual mode, so page views are recorded only where the app
     * reports them itself.
     */
    public static void preInit(Context context) {
        Logger.log(TAG, "preInit" + ApiConfig.getChannelId(context));
        PushAgent.setup(context, "YOUR_UMENG_APPKEY",
                "YOUR_UMENG_MESSAGE_SECRET");
        UMConfigure.preInit(context,
                "YOUR_UMENG_APPKEY",
                ApiConfig.getChannelId(context));
        // 友盟  统计
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
    }

    private static void registerDeviceChannel(Context context) {
    }

    /**
     * 设置消息推送
     */
    private static void pushSetting(Context context) {
        PushAgent mPushAgent = PushAgent.getInstance(context);
        //设置角标通知数为0，不允许有通知栏的角标
        mPushAgent.setDisplayNotificationNumber(0);
        // Every override calls super first, so the SDK's default handling of custom messages,
        // notifications and clicks still runs.
        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                super.dealWithCustomMessage(context, msg);
                String title = "custom receiver:" + msg.getRaw().toString();
            }

            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                super.dealWithNotificationMessage(context, msg);
                String title = "notification receiver:" + msg.getRaw().toString();
            }

            @Override
            @NonNull
            public Notification getNotification(Context context, UMessage msg) {
                // Returning the superclass notification keeps the SDK's default notification
                // layout.
                return super.getNotification(context, msg);
            }
        });

        mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dismissNotification(Context context, UMessage msg) {
                super.dismissNotification(context, msg);
                String title = "click dismissNotification: " + msg.getRaw().toString();
            }

            @Override
            public void launchApp(Context context, UMessage msg) {
                super.launchApp(context, msg);
                String title = "click launchApp: " + msg.getRaw().toString();
            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                super.openActivity(context, msg);
                String title = "click openActivity: " + msg.getRaw().toString();
            }
        });
    }

    /**
     * Asks the SDK to unbind alias. A null alias does nothing.
     */
    public static void removeAliasUmengPush(Context mContext,String  alias) {
        try {
            if (alias!=null) {
                Logger.log(TAG, "Application removeAliasUmengPush");
                PushAgent.getInstance(mContext).deleteAlias(alias,"icloud_user_msg", new UPushAliasCallback() {
                    @Override
                    public void onMessage(boolean isSuccess, String message) {
                        // lastAlias is cleared on any reply, success or failure, but only while it
                        // still equals the removed alias. An alias confirmed in the meantime is
                        // therefore kept.
                        if (alias.equals(lastAlias)) {
                            lastAlias=null;
                        }
                        Logger.log(TAG, "removeAlias isSuccess=" + isSuccess+ " , message=" + message+" , aliastype=icloud_user_msg");
                    }
                });
            }
            } catch(Exception e){
                e.printStackTrace();
        }
    }
}
