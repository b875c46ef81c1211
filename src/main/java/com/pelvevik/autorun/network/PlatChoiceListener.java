/*
 * Receives the game picked in GamePlatDialog, stores it as the PreInstallDialog's selected game
 * and, when it is not null, shows its extraText in the choice view.
 */
package com.pelvevik.autorun.network;

import android.view.View;

import com.pelvevik.autorun.game.model.GameInfo;

class PlatChoiceListener implements GamePlatDialog.OnPlatSelectedListener {
	final ChoiceClickListener choiceListener;

	PlatChoiceListener(ChoiceClickListener choiceListener) {
		this.choiceListener = choiceListener;
	}

	@Override
	public void onPlatSelected(View v, GameInfo platInfo) {
		choiceListener.dialog.selectedGame = platInfo;
		if (choiceListener.dialog.selectedGame != null) {
			choiceListener.choiceView.setText(choiceListener.dialog.selectedGame.extraText);
		}
	}
}
