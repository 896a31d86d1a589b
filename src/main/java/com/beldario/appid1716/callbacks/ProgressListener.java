/*
 * Reports a progress position as an int, and the closing of a pop-up with a flag.
 */
package com.beldario.appid1716.callbacks;

public interface ProgressListener {
	void onProgress(int position);
	void onPopUpClosed(boolean value);
}
