// Stand-in for the unpublished photo selector library's preview screen: shows the image at extra
// "position" of extra "photoslist" (ArrayList<ImageItem>); with "isDeletePhoto" a button removes
// it from the list. Tapping the image shows the next one. On leaving it always returns the
// remaining list as extra "photos".
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import lib.imagepicker.model.ImageItem;
import lib.imagepicker.util.IntentHelper;

public class PhotoPreviewActivity extends Activity {
    private final ArrayList<ImageItem> photos = new ArrayList<>();
    private int position;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object list = getIntent().getSerializableExtra("photoslist");
        if (list instanceof List) {
            for (Object item : (List<?>) list) {
                photos.add((ImageItem) item);
            }
        }
        position = getIntent().getIntExtra("position", 0);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (getIntent().getBooleanExtra("isDeletePhoto", false)) {
            Button delete = new Button(this);
            delete.setText("删除");
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photos.remove(position);
                    show();
                }
            });
            root.addView(delete);
        }
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position++;
                show();
            }
        });
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        show();
    }

    private void show() {
        if (photos.isEmpty()) {
            finish();
            return;
        }
        position = position < 0 || position >= photos.size() ? 0 : position;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        imageView.setImageBitmap(IntentHelper.decodeBitmap(photos.get(position).getOriginalPath(), dm.widthPixels, dm.heightPixels));
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra("photos", photos));
        super.finish();
    }
}
