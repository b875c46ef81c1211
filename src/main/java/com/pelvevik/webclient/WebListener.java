/*
 * Receives WebSession's connection-state changes and its parsed R, T and E values.
 */
package com.pelvevik.webclient;

public interface WebListener {
	void onStarted();
	void onFailed();
	void onClosed();
	void onRateUpdate(int rate);
	void onTempUpdate(int temp);
	void onEnableChange(boolean bEnable);
}
