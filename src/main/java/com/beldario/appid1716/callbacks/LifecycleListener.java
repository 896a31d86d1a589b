package com.beldario.appid1716.callbacks;

/**
 * Three lifecycle hooks that take no input and return nothing.
 */
public interface LifecycleListener {
    void	onGo();
    void	onInit();
    void	onJump();
}
