/*
 * Lets a screen create, start and stop its own usage timer.
 */
package com.evvonia.ijugou.util.usage;

public interface UsageFragment {
	void createUsage();
	void startUsage();
	void stopUsage();
}
