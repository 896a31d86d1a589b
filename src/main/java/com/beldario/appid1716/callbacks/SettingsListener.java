package com.beldario.appid1716.callbacks;

/**
 * Each hook takes at most one argument: a boolean flag or an event name.
 */
public interface SettingsListener {
	void    onDefault();
	void	onEnabled(boolean value);
	void	onSearchShown();
	void	onSearchCleared();
	void	onVisible(boolean value);
	void 	onSearchEvent(String event);
	void	onMenu();
}
