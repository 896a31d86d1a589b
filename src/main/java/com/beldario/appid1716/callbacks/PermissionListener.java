package com.beldario.appid1716.callbacks;

public interface PermissionListener {	
	void onRateLater();
	void onLowRating();
	/**
	 * Carries the app's package name, for its store page; "later" and a low rating arrive through
	 * separate no-argument callbacks.
	 */
	void onHighRating(String packageName);
}
