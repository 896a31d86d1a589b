package com.beldario.appid1716.callbacks;

/**
 * What the offline map button (DownloadButton) asks of its screen.
 */
public interface LifecycleListener {
    void	updateDownloadViews();
    void	startDownload();
    void	cancelDownload();
}
