/*
 * Backs a list of game tools whose rows have the same views as GameListAdapter's rows. Every row
 * shows the icon and name. Play count, formatted size and summary are filled only for items
 * without a download task. Items that have a task show the progress block instead, and its
 * contents are not set here.
 */
package com.pelvevik.autorun.game.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class GameToolListAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and format sizes; clearContext sets it to null.
     */
    private Context             context;
    private List<GameInfo>      gameList;
    private DisplayImageOptions imageOptions;

    private static final String logTag = GameToolListAdapter.class.getSimpleName();

    public GameToolListAdapter(Context cxt, List<GameInfo> gameList) {
        context = cxt;
        this.gameList = gameList;
        // Unlike GameListAdapter, icons are cached in memory as well as on disk. Loading,
        // empty-URI and failure states share one default drawable, and images are decoded as
        // RGB_565.
        imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.app_ico_default_img)
                .showImageForEmptyUri(R.drawable.app_ico_default_img).showImageOnFail(R.drawable.app_ico_default_img)
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Holds the same set of row views as GameListAdapter's holder, found once at inflation and
     * kept as the row's tag.
     */
    static class GameToolItemHolder {
        ImageView ico;
        TextView name;
        LinearLayout gameInfoLayout;
        TextView playNum;
        TextView size;
        TextView intro;
        LinearLayout progressLayout;
        ProgressBar progressBar;
        TextView progressText;
        TextView downloadButton;
        TextView sDownloadButton;
    }

    private void bindClickListener(final GameToolItemHolder holder, final int position) {
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    GameInfo gameItem = gameList.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Drops the Context. Row inflation and size formatting read it, so call this only after the
     * list stops being shown.
     */
    public void clearContext() {
        context = null;
    }

    @Override
    public int getCount() {
        // There is no null check here, so gameList must be non-null before the list asks for its
        // count.
        return gameList.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null, so AdapterView.getItemAtPosition yields null for this list; item
        // data must be read from gameList.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            if (gameList.size() == 0) {
                return null;
            }
            GameToolItemHolder holder = null;
            // Any non-null convertView is reused and its tag is cast to the holder. A view without
            // a tag gives a null holder and is returned unbound by the check below.
            if (convertView != null) {
                holder = (GameToolItemHolder) convertView.getTag();
            } else {
                // Inflated with no parent, so the row's own layout parameters from the XML root
                // are not applied here.
                convertView = (LinearLayout) LinearLayout.inflate(context, R.layout.gametool_list_gameitem, null);
                holder = new GameToolItemHolder();
                holder.ico = (ImageView) convertView.findViewById(R.id.gameIco);
                holder.name = (TextView) convertView.findViewById(R.id.gameName);
                holder.gameInfoLayout = (LinearLayout) convertView.findViewById(R.id.gameInfoLay);
                holder.playNum = (TextView) convertView.findViewById(R.id.playNum);
                holder.size = (TextView) convertView.findViewById(R.id.size);
                holder.intro = (TextView) convertView.findViewById(R.id.game_intro);
                holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.show_progress);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progressText = (TextView) convertView.findViewById(R.id.progress);
                holder.downloadButton = (TextView) convertView.findViewById(R.id.download);
                holder.sDownloadButton = (TextView) convertView.findViewById(R.id.sDownload);
                convertView.setTag(holder);
            }

            if (holder == null) {
                return convertView;
            }

            final GameInfo gameItem = gameList.get(position);
            String gameName = gameItem.gameName;
            holder.name.setText(gameName);
            ImageLoaderUtil.displayImage(gameItem.iconUrl, holder.ico, imageOptions);

            // Only task-less items get their info text. setFileSize clears the size text unless
            // fileSize is all digits.
            if (gameItem.task == null) {
                holder.playNum.setText(gameItem.downloadCount + "人在玩");
                GameListAdapter.setFileSize(context, holder.size, gameItem);
                holder.intro.setText(gameItem.alias);
                holder.gameInfoLayout.setVisibility(View.VISIBLE);
                holder.progressLayout.setVisibility(View.GONE);

            } else {
                // With a task, the progress block is made visible, but none of its child views are
                // filled in here.
                holder.gameInfoLayout.setVisibility(View.GONE);
                holder.progressLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // An exception while binding is printed, and the view, possibly only partly bound, is
            // still returned.
            e.printStackTrace();
        }
        return convertView;
    }
}
