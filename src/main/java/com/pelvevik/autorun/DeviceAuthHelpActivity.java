/*
 * Shows a help image loaded from a bundled drawable through Universal Image Loader; the close
 * button finishes the screen. start opens it from a given activity.
 */
package com.pelvevik.autorun;

import android.support.annotation.Nullable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DeviceAuthHelpActivity extends Activity{
    /**
     * Nothing is cached in memory or on disk, and RGB_565 stores 2 bytes per pixel instead of the
     * 4 bytes used by ARGB_8888.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().
            cacheInMemory(false).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();
    
    private ImageView helpImageView;
    private View closeButton;
    
	public static void start(Activity activity) {
		try {
			// A failed launch, such as one with a null activity, is caught and only logged.
			activity.startActivity(new Intent(activity,
					DeviceAuthHelpActivity.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_device_auth_help);
        
        try{
        	helpImageView = (ImageView) findViewById(R.id.imageView);
        	closeButton = findViewById(R.id.closeView);
        	
        	String imgUrl = "drawable://" + R.drawable.device_auth_help_img;
        	ImageLoader.getInstance().displayImage(imgUrl, helpImageView, imageOptions);

        	closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
}
