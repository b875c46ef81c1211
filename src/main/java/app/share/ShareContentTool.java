package app.share;

import android.content.Context;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.AppConfig;

/**
 * 邀请分享的内容. Callers step index through 0..98; the texts below are used in turn.
 */
public class ShareContentTool {
    private static final String INVITE_URL = "http://app.example/app_page/invite.php";
    private static final String[] TEXTS = {
            "云手机24小时在线，游戏挂机不耗电，快来领取你的云手机！",
            "我在用云手机挂机，手机关了游戏也不停，注册送时长。",
            "一台手机变多台，云端运行不占内存，一起来试试吧！"
    };

    public static AppConfig.ConfigEntry getShareInfo(Context context, int index) {
        AppConfig.ConfigEntry entry = new AppConfig.ConfigEntry();
        entry.title = context.getString(R.string.app_name);
        entry.text = TEXTS[index % TEXTS.length];
        entry.url = INVITE_URL;
        entry.imageUrl = "";
        return entry;
    }
}
