package app.share;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 分享弹窗: WeChat friend / timeline, QQ friend / zone, cancel, shown at the bottom of the screen.
 */
public class SharePopup {

    public interface ShareActions {
        void onWeixinFriend();

        void onWeixinQuan();

        void onQqFriend();

        void onQqQuan();
    }

    private final Activity activity;
    private ShareActions actions;

    public SharePopup(Activity activity, ShareActions actions) {
        this.activity = activity;
        this.actions = actions;
    }

    public void setShareActions(ShareActions actions) {
        this.actions = actions;
    }

    public void show() {
        final Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        String[] labels = {"微信好友", "微信朋友圈", "QQ好友", "QQ空间", "取消"};
        for (int i = 0; i < labels.length; i++) {
            final int which = i;
            TextView item = new TextView(activity);
            item.setText(labels[i]);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 30, 0, 30);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (actions == null) {
                        return;
                    }
                    switch (which) {
                        case 0: actions.onWeixinFriend(); break;
                        case 1: actions.onWeixinQuan(); break;
                        case 2: actions.onQqFriend(); break;
                        case 3: actions.onQqQuan(); break;
                    }
                }
            });
            layout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }
}
