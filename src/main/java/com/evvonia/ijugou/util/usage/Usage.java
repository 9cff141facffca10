/*
 * Measures how long the item with this id stays open. Each start/stop pair adds the elapsed
 * milliseconds to a running total and appends an open, close and duration record to a JSON array,
 * which the helper reads and then clears when it posts.
 */
package com.evvonia.ijugou.util.usage;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Usage {
	private String id;
	private Context context;

	private boolean isStarted;
	private long startTime;
	private long endTime;
	private long totalTime;
	private JSONArray details;

	Usage(String id, Context context) {
		this.id = id;
		this.context = context;
		this.isStarted = false;
		this.totalTime = 0;
		this.details = new JSONArray();
	}

	public String getId() {
		return id;
	}

	public void startTimer() {
		startTime = System.currentTimeMillis();
		isStarted = true;
		Log.e("iJugou", String.format("usage start:  [%s]", id));
	}

	public void stopTimer() {
		endTime = System.currentTimeMillis();
		save();
		isStarted = false;
	}

	private void save() {
		// A stop without an earlier start records nothing, so repeated stops cannot add a span
		// twice. For example, a start at 1000 ms and a stop at 1600 ms adds 600.
		if (isStarted) {
			long delta = endTime - startTime;
			totalTime = totalTime + delta;
			JSONObject detail = new JSONObject();
			try {
				detail.put("open_time", startTime);
				detail.put("close_time", endTime);
				detail.put("duration", delta);
				details.put(detail);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("iJugou", String.format("usage save:  [%s]  [%s]", id, detail.toString()));
		}
	}

	void resetTotalTime() {
		totalTime = 0;
		details = new JSONArray(); // the posted details go with the total
	}

	long getTotalTime() {
		return totalTime;
	}

	JSONArray getDetails() {
		return details;
	}
}
