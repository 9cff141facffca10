package com.evvonia.ijugou.ui.common;

/**
 * Setup steps a screen implements: find views, size them, prepare handlers and animations, and
 * attach listeners.
 */
public interface UIInitializer {
	public void initUI();
	public void getViews();
	public void adjustSizes();
	public void initHandlers();
	public void initAnimations();
	public void bindListeners();
}
