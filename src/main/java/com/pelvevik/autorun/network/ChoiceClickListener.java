/*
 * Handles a click on the pre-install dialog's game choice view by opening a GamePlatDialog for
 * that dialog's game name, wired to a PlatChoiceListener that writes the pick back.
 */
package com.pelvevik.autorun.network;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

class ChoiceClickListener implements View.OnClickListener {
	final PreInstallDialog dialog;
	final Activity activity;
	final TextView choiceView;

	ChoiceClickListener(PreInstallDialog preInstallDialog, Activity activity, TextView choiceView) {
		dialog = preInstallDialog;
		this.activity = activity;
		this.choiceView = choiceView;
	}

	@Override
	public void onClick(View v) {
		GamePlatDialog platDialog = new GamePlatDialog(activity);
		platDialog.setPlatListener(new PlatChoiceListener(this));
		platDialog.show(dialog.gameName);
	}
}
