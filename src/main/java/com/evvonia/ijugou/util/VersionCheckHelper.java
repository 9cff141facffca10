/*
 * Asks the server for version data and compares its "android" entry with the fixed current version
 * "0.1.1". It returns whether an update is needed and the version name to show.
 */
package com.evvonia.ijugou.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本验证帮助类
 */
public class VersionCheckHelper {

	public static class VersionResult {

		private boolean needUpdate = false;
		private String versionName;

		public VersionResult(boolean needUpdate, String versionName) {
			super();
			this.needUpdate = needUpdate;
			this.versionName = versionName;
		}

		public boolean isNeedUpdate() {
			return needUpdate;
		}

		public String getVersionName() {
			return versionName;
		}

	};

	/**
	 * 检查服务器上的版本，若高于当前软件版本则需要更新
	 * 
	 * @return 是否需要更新及服务器版本名
	 */
	public static VersionResult checkVersion(Context context) {
		JSONArray version_array = HttpHelper.getInstance().server_version();
		boolean need_update = false;
		String version_name = "0.1.1";
		// An empty array, or a JSON error before the name is read, leaves the defaults: no update
		// and the name "0.1.1".
		if (version_array.length() > 0) {
			try {
				JSONObject version_item = version_array.getJSONObject(0);
				version_name = version_item.getString("android");
				// String ordering compares character by character; for example, "0.1.2" is greater
				// than "0.1.1", so an update is flagged.
				if (version_name.compareTo("0.1.1") > 0) {
					Log.e("iJugou",
							version_item.getString("android") + " " + "0.1.1");
					need_update = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new VersionResult(need_update, version_name);
	}
}
