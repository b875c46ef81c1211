/*
 * Shows the authorization agreement screen, which closes when its confirm button is tapped; start
 * opens it from a given activity.
 */
package com.pelvevik.autorun;

import android.support.annotation.Nullable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * 授权协议
 */
public class DeviceAuthAgreementActivity extends Activity {
    private View confirmButton;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout or lookup failure is only logged, which leaves the screen open without a
        // working button.
        try{
            setContentView(R.layout.activity_device_auth_agreement_dialog);
            
            confirmButton = findViewById(R.id.button);
            confirmButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
            
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void start(Activity activity){
		try {
			// A null activity is skipped silently.
			if (activity != null) {
				activity.startActivity(new Intent(activity, DeviceAuthAgreementActivity.class));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
