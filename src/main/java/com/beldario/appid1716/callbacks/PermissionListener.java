package com.beldario.appid1716.callbacks;

public interface PermissionListener {	
	void onGranted();
	void onDenied();
	/**
	 * Carries the permission name; grant and denial arrive through separate no-argument callbacks.
	 */
	void onPermission(String permission);
}
