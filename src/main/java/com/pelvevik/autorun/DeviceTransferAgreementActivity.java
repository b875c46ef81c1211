/*
 * Shows the device-transfer agreement as its own screen, whose one button closes it;
 * DeviceTransferActivity opens it from its agreement link.
 */
package com.pelvevik.autorun;

import android.support.annotation.Nullable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DeviceTransferAgreementActivity extends Activity {

	private View confirmButton;

	/**
	 * Exceptions from startActivity are caught and printed, so a failed launch leaves the caller's
	 * screen as it was.
	 */
	public static void start(Activity activity) {
		
		if(activity != null){
			try {
				activity.startActivity(new Intent(activity, DeviceTransferAgreementActivity.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_device_transfer_agreement_dialog);

			confirmButton = findViewById(R.id.button);

			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
