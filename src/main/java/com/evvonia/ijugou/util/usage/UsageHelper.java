/*
 * Keeps one process-wide list of usage timers keyed by id and reports them. createUsage returns
 * the existing timer for an id or adds a new one, but only after setContext has supplied a
 * context. post collects every timer with a nonzero total into a JSON object keyed by id and
 * resets all the timers. It then tags the payload with an installation id kept in shared
 * preferences and sends it from a new background thread.
 */
package com.evvonia.ijugou.util.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.evvonia.ijugou.util.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class UsageHelper {
	private static final String SHARED_PREFERENCES_FILE_KEY = "ntu.com.ijugou.UsageHelper";
	private static final String SHARED_PREFERENCES_UUID = "ntu.com.ijugou.UsageHelper.uuid";

	private static ArrayList<Usage> usages = new ArrayList<Usage>();
	private static Context context = null;

	public static void setContext(Context context) {
		UsageHelper.context = context;
	}

	public static Usage createUsage(String id) {
		Usage result = null;
		// Without a context this returns null, so setContext must run first.
		if (context != null) {
			Usage usage = getUsage(id);
			if (usage == null) {
				usage = new Usage(id, context);
				usages.add(usage);
			}
			result = usage;
		}
		return result;
	}

	private static Usage getUsage(String id) {
		Usage usage = null;
		for (Usage e : usages) {
			if (e.getId().equals(id)) {
				usage = e;
				break;
			}
		}
		return usage;
	}

	public static void post() {
		JSONObject usage = new JSONObject();
		for (Usage e : usages) {
			try {
				if (e.getTotalTime() != 0) {
					JSONObject json = new JSONObject();
					json.put("total_time", e.getTotalTime());
					json.put("details", e.getDetails());
					usage.put(e.getId(), json);
				}
				// resetTotalTime swaps in a new details array rather than clearing the old one, so
				// the array already placed in the payload keeps its records.
				e.resetTotalTime();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			final String uuid = getUUID();
			final JSONObject data = new JSONObject();
			data.put("uuid", uuid);
			data.put("usage", usage);

			new Thread() {
				@Override
				public void run() {
					Calendar cal = Calendar.getInstance();
					// Calendar months are zero-based, so January gives 0 and is sent as 1.
					String month = String.format("%s", cal.get(Calendar.MONTH) + 1);
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					String datetime = sdf.format(cal.getTime());
					String device_type = String.format("Android %s",
							android.os.Build.VERSION.RELEASE);
					HttpHelper.getInstance().postAppUsage(month, datetime, uuid,
							device_type, data.toString());
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs setContext to have run first, because it reads shared preferences through the context.
	 */
	private static String getUUID() {
		SharedPreferences sp = context.getSharedPreferences(
				SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		String uuid = sp.getString(SHARED_PREFERENCES_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// keep the same id for later posts
			sp.edit().putString(SHARED_PREFERENCES_UUID, uuid).commit();
		}
		return uuid;
	}
}
