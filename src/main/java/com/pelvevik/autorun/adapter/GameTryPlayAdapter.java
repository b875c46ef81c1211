/*
 * Binds a RecyclerView of trial-play games, each row showing an icon, name, download count, score
 * and cover image. onCreateViewHolder inflates the row, and onBindViewHolder fills it from the
 * caller's list. It loads both images through ImageLoaderUtil and wires two click callbacks that
 * report the bound position. The list reference is kept, not copied.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class GameTryPlayAdapter extends RecyclerView.Adapter<GameViewHolder> {

    private final String TAG = GameTryPlayAdapter.class.getSimpleName();

    private List<GameInfo> games;
    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions iconOptions;
    private DisplayImageOptions cornerOptions;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnDownloadClickListener {
        void onDownloadClick(View view, int position);
    }

    /**
     * itemClickListener fires when the row is clicked, downloadListener from the play button.
     */
    private OnDownloadClickListener downloadListener;
    private OnItemClickListener itemClickListener;

    public GameTryPlayAdapter(Context context, List<GameInfo> games) {
        this.context = context;
        this.games = games;
        inflater = LayoutInflater.from(context);
        // 加载时显示的图片
        iconOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.app_ico_default_img)
                .showImageForEmptyUri(R.drawable.app_ico_default_img)
                .showImageOnFail(R.drawable.app_ico_default_img)
                .cacheInMemory(false).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        cornerOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.app_image_default_corner)
                .showImageForEmptyUri(R.drawable.app_image_default_corner)
                .showImageOnFail(R.drawable.app_image_default_corner)
                .displayer(new ImageLoaderUtil.RoundedBorderDisplayer(DensityUtils.dip2px(context, 7), 10))
                .cacheInMemory(false).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public void onBindViewHolder(GameViewHolder holder, final int position) {
        Logger.e(TAG, "position="+position);
        try {

            // An out-of-range position throws here and is caught below, leaving the holder showing
            // whatever it was last bound to.
            GameInfo game = games.get(position);

            ImageLoaderUtil.displayImage(game.iconUrl, holder.icon, iconOptions);
            holder.name.setText(game.gameName);

            String temp = context.getString(
                    R.string.tryplay_game_download_num_des, game.downloadCount);
            // The string resource is formatted with the download count and then parsed as HTML, so
            // markup in the resource styles the text.
            holder.playCount.setText(Html.fromHtml(temp));

            holder.score.setText(game.score);

            // The cover image URL is read from game.imageUrl.
            ImageLoaderUtil.displayImage(game.imageUrl, holder.image, cornerOptions);


            // position is the value at bind time; if items move without a rebind, the callbacks
            // report the old index. A null listener makes the tap do nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, position);
                    }

                }
            });

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (downloadListener != null) {
                        downloadListener.onDownloadClick(view, position);
                    }
                }
            });



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.e(TAG, "onCreateViewHolder");
        // Inflated against the parent without attaching, because RecyclerView attaches the row
        // itself.
        return new GameViewHolder(inflater.inflate(R.layout.list_tryplay_game_item, parent, false));
    }



    public void setDownloadListener(OnDownloadClickListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return games==null?0:games.size();
    }


}
