/*
 * Contract for pager pages that can be lazily set up, released, reloaded and titled.
 */
package com.evvonia.ijugou.ui.common;

public interface RecyclableFragment {
	public void init();
	public void clear();
	public void refresh();
	public String getTitle();
}
