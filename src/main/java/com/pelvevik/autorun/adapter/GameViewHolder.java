/*
 * Holds one game row's views, looked up by id once so binding code can set icon, name, score, play
 * count, play button and the image with its cover without repeated lookups.
 */
package com.pelvevik.autorun.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;

class GameViewHolder extends RecyclerView.ViewHolder {

    ImageView icon;
    TextView name;
    TextView score;
    TextView playCount;
    TextView playButton;
    ImageView image;
    ImageView imageCover;

    /**
     * An id missing from the inflated layout leaves its field null.
     */
    public GameViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.gameIcon);
        name = (TextView) itemView.findViewById(R.id.gameName);
        score = (TextView) itemView.findViewById(R.id.score);
        playCount = (TextView) itemView.findViewById(R.id.playNum);
        playButton = (TextView) itemView.findViewById(R.id.playView);
        image = (ImageView) itemView.findViewById(R.id.gameImage);
        imageCover = (ImageView) itemView.findViewById(R.id.gameImageCover);
    }
}
