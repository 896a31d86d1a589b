package com.beldario.appid1716.callbacks;

/**
 * Each hook takes at most one argument: a boolean flag or a key string.
 */
public interface SettingsListener {
	void    onDefault();
	void	onEnabled(boolean value);
	void	onApply();
	void	onApplied();
	void	onVisible(boolean value);
	void 	onKey(String key);
	void	onMenu();
}
