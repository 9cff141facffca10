/*
 * Holds the one app-wide account state (credentials, server key, access token and profile) and
 * logs in to the server through HttpHelper. init must run first, because every SharedPreferences
 * and avatar-file method depends on the Context and directory it sets, and it then restores the
 * last email and password. login sends the credentials and maps the reply to an MSG_ code. On
 * success it caches the key and profile, signs the returned token into the access token and tells
 * Observers when the logged-in flag turns on. A Handler timer repeats login, or a guest login,
 * every ten minutes.
 */
package com.evvonia.ijugou.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.evvonia.ijugou.util.HmacSha1Signature;
import com.evvonia.ijugou.util.HttpHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Observable{
	/**
	 * Result codes; login returns one of these, and the caller shows the matching state.
	 */
	public static final int MSG_CONNECT_SERVER_FAILED = 1;
	public static final int MSG_LOGINNING = 2;
	public static final int MSG_INVALID_ACCOUNT = 3;
	public static final int MSG_INCORRECT_PWD = 4;
	public static final int MSG_INACTIVATED_USER = 5;
	public static final int MSG_LOGIN_SUCCEED = 6;
	public static final int MSG_LOGIN_FAILED = 7;

	/**
	 * One private preferences file holds the last email, public key and password across restarts.
	 */
	private static final String SHARED_PREFERENCES_FILE_KEY = "ntu.com.ijugou.User";
	private static final String SHARED_PREFERENCES_LAST_EMAIL = "ntu.com.ijugou.User.lastEmail";
	private static final String SHARED_PREFERENCES_PUBLIC_KEY = "ntu.com.ijugou.User.publicKey";
	private static final String SHARED_PREFERENCES_PWD = "ntu.com.ijugou.User.pwd";


	private static final String LAST_EMAIL_FILE = "last_email";

	/**
	 * Created eagerly when the class loads and handed out by getInstance.
	 */
	private static User user = new User();
	/**
	 * Null until init or setAppDir runs; avatar files live in USER_DIR beneath it.
	 */
	public static String APPLICATION_DIR = null;
	private static String USER_DIR = null;

	/**
	 * Chooses whether the timer task repeats a full login or a guest login; changes to it notify
	 * Observers.
	 */
	private boolean isLogined = false;
	/**
	 * True when a key was read from preferences; login then sends hold_key=true and keeps the
	 * stored key instead of taking "key" from the reply.
	 */
	private boolean hasPublicKey = false;
	private String lastEmail = null;
	private String email = null;
	private String pwd = null;
	private String publicKey = null;
	private String token = null;
	/**
	 * While true, login sends load_profile=false so the server skips the profile fields.
	 */
	private boolean hasProfile = false;
	private Bitmap headIcon = null;
	private String name = null;
	private String gender = null;
	private String birthday = null;
	private String location = null;

	/**
	 * Set once the avatar came from the server; getHeadIcon then returns the cached bitmap with no
	 * disk read or download.
	 */
	private boolean isRemoteHeadIcon = false;

	private Context context = null;

	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes.
	 */
	private final static int LOGIN_INTERVAL = 10 * 60 * 1000; // millisecond
	/**
	 * -1 means no login yet, so startLoginTimer finds the elapsed time past the interval and fires
	 * at once.
	 */
	private long lastLoginTime = -1;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads User, so that
	 * thread needs a Looper and runs taskLogin.
	 */
	private Handler loginHandler = new Handler();
	private Runnable taskLogin = new Runnable() {
		@Override
		public void run() {
			// The blocking HTTP login runs on its own thread so the handler's thread is not held
			// up.
			new Thread() {
				public void run() {
					if (isLogined) {
						login(email, pwd);
					}
					else {
						guestLogin(); // guest login
					}
				}
			}.start();
			// Stamped when the task is scheduled rather than when login finishes; a successful
			// login stamps it again.
			lastLoginTime = System.currentTimeMillis();
			// Reposting itself makes the task repeat every LOGIN_INTERVAL until removeCallbacks
			// stops it.
			loginHandler.postDelayed(taskLogin, LOGIN_INTERVAL);
		}
	};

	private User() {
		return;
	}

	public static User getInstance () {
		return user;
	}

	/**
	 * Must be called before login or any preference method, since they all read context.
	 */
	public void init(Context context) {
		this.context = context;
		APPLICATION_DIR = context.getFilesDir().getAbsolutePath();
		USER_DIR = APPLICATION_DIR + "/users";
		new File(USER_DIR).mkdirs();

		// Also copies the last email into email, so the previous account is preselected.
		readLastEmail();
		readPwd();
	}

	/**
	 * Sets the same directories as init but not the Context, which readLastEmail and readPwd need,
	 * so init must already have run.
	 */
	@Deprecated 
	public static void setAppDir(String dir) {
		APPLICATION_DIR = dir;
		USER_DIR = APPLICATION_DIR + "/users";
		File file = new File(USER_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}
		user.readLastEmail();
		user.readPwd();
		return;
	}

	public boolean isLogined() {
		return isLogined;
	}

	public void setIsLogined(boolean isLogined) {
		this.isLogined = isLogined;
	}

	public String getLastEmail() {
		return lastEmail;
	}

	public String getEmail() {
		return email;
	}

	public String getPwd() {
		return pwd;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * Until a server avatar has arrived, reads the local avatar_<email> file and starts a
	 * background download. The caller gets the disk copy now, which may be null. The download only
	 * fetches when that disk read found nothing.
	 */
	public Bitmap getHeadIcon() {
		if (isRemoteHeadIcon) {
			return headIcon;
		}

		loadHeadIcon();

		new Thread() {
			public void run() {
				downloadHeadIcon();
			}
		}.start();

		return headIcon;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public String getGender() {
		return gender;
	}

	/**
	 * A value longer than 9 characters is cut to its first 10; a 19-character value returns 10
	 * characters and a shorter one returns whole.
	 */
	public String getBirthday() {
		return (birthday.length() > 9) ? birthday.substring(0, 10) : birthday;
	}
	
	/**
	 * Blocks on the network, so it must run off the main thread.
	 */
	public int login(String email, String pwd) {
		int ret = MSG_LOGIN_FAILED;

		// Reloads the key from preferences so hold_key reflects what is stored now.
		readPublicKey();
		this.email = email;
		this.pwd = pwd;
		String holdKey = null;
		if (hasPublicKey) {
			holdKey = "true";
		}
		else {
			holdKey = "false";
		}
		String loadProfile = null;
		// Inverted on purpose: a cached profile means the server need not send one.
		if (hasProfile) {
			loadProfile = "false";
		}
		else {
			loadProfile = "true";
		}

		String values = null;
		try {
			values = String.format("username=%s&password=%s&hold_key=%s&load_profile=%s",
					URLEncoder.encode(this.email, "UTF-8"), URLEncoder.encode(this.pwd, "UTF-8"), holdKey, loadProfile);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// A null reply means the server could not be reached.
		JSONObject response = HttpHelper.getInstance().loginRequest(values);
		if (response == null) {
			ret = MSG_CONNECT_SERVER_FAILED;
		}
		else {
			// A reply carrying "message" is an error; the three known texts map to codes and any
			// other text gives MSG_LOGIN_FAILED.
			try {
				String message = response.getString("message");
				if (message.equals("User account is not existed.")) {
					ret = MSG_INVALID_ACCOUNT;
				}
				else if (message.equals("Incorrect password.")) {
					ret = MSG_INCORRECT_PWD;
				}
				else if (message.equals("Inactivated user.")) {
					ret = MSG_INACTIVATED_USER;
				}
				else {
					ret = MSG_LOGIN_FAILED;
				}
			}
			catch (JSONException e) {
				// The reply's key is taken only when none is stored, and is then persisted.
				if (!hasPublicKey) {
					try {
						publicKey = response.getString("key");

						writePublicKey();
					}
					catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				// Fields are read in order; if one is missing, earlier ones stay set but
				// hasProfile stays false, so the next login asks again.
				if (!hasProfile) {
					try {
						name = response.getString("username");
						gender = response.getString("gender");
						birthday = response.getString("birthday");
						location = response.getString("location");

						hasProfile = true; // load profile successfully
					}
					catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
				try {
					token = response.getString("token");
					// The access token is the HMAC of the token keyed by the public key. A missing
					// token or a signing error jumps to the catch before email and password are
					// saved.
					String access_token = HmacSha1Signature.calculateRFC2104HMAC(token, publicKey);
					HttpHelper.getInstance().setAccessToken(access_token);

					lastEmail = this.email;
					writeLastEmail();

					writePwd();

					lastLoginTime = System.currentTimeMillis();

					ret = MSG_LOGIN_SUCCEED;

					// Runs on the caller's thread and fetches only when no icon is cached.
					downloadHeadIcon();
					// Observers hear only the false-to-true change, so timer re-logins stay
					// silent.
					if (!isLogined) {
						isLogined = true;
						notifyLoginStateChanged();
					}
				}
				catch (Exception e1) {
					e1.printStackTrace();
					ret = MSG_LOGIN_FAILED;
				}
			}
		}

		return ret;
	}

	/**
	 * Stops the timer, removes the stored password and key, and drops the profile and avatar.
	 * email and lastEmail are kept, so the account stays prefilled.
	 */
	public void logout() {
		loginHandler.removeCallbacks(taskLogin);
		
		removePwd();
		removePublicKey();

		clearProfile();
		pwd = null;

		// -1 makes the next startLoginTimer fire at once.
		lastLoginTime = -1;
		if (isLogined) {
			isLogined = false;
			notifyLoginStateChanged();
		}
	}

	/**
	 * If the download returns null, it falls back to the copy on disk.
	 */
	private void downloadHeadIcon() {
		if (headIcon == null) {
			headIcon = HttpHelper.getInstance().avatarRequest();
			Log.e("iJugou","headIcon: " + headIcon);
			if (headIcon != null) {
				isRemoteHeadIcon = true;
				saveHeadIcon();
			}
			else {
				loadHeadIcon();
			}
		}
	}

	/**
	 * Writes a PNG to avatar_<email>, the same path loadHeadIcon reads; PNG ignores the quality
	 * value 100.
	 */
	public void saveHeadIcon() {
		if (headIcon != null) {
			File file = null;
			FileOutputStream out = null;
			try {
				file = new File(USER_DIR, "avatar_" + email);
				out = new FileOutputStream(file);
				headIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
				return;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (out != null) {
						out.close();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return;
	}

	private void loadHeadIcon() {
		// decodeFile returns null when the file is missing, leaving headIcon null.
		String fileName = String.format("%s/avatar_%s", USER_DIR, email);
		try {
			headIcon = BitmapFactory.decodeFile(fileName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}

	@Deprecated
	private void loadPublicKey() {
		File file = null;
		try {
			file = new File(USER_DIR, "public_key_" + email);
			hasPublicKey = false;
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				publicKey = br.readLine();
				br.close();
				hasPublicKey = true;
			}

		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	private void savePublicKey() {
		File file = null;
		try {
			file = new File(USER_DIR, "public_key_" + email);
			if (!file.exists()) {
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				bw.write(publicKey);
				bw.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	private void clearPublicKey() {
		File file = new File(USER_DIR, "public_key_" + email);
		if (file.exists()) {
			file.delete();
		}

		publicKey = null;
		hasPublicKey = false;
	}
	

	/**
	 * hasPublicKey simply follows whether a key is stored.
	 */
	private void readPublicKey() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		publicKey = sp.getString(SHARED_PREFERENCES_PUBLIC_KEY, null);

		if (publicKey != null) {
			hasPublicKey = true;
		}
		else {
			hasPublicKey = false;
		}

		return;
	}

	private void writePublicKey() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(SHARED_PREFERENCES_PUBLIC_KEY, publicKey);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();

		return;
	}

	private void removePublicKey() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Putting null removes the entry, so later reads get null.
		editor.putString(SHARED_PREFERENCES_PUBLIC_KEY, null);
		editor.apply();

		return;
	}


	/**
	 * With hasProfile false the next login requests the profile; with headIcon null the next
	 * download fetches again.
	 */
	private void clearProfile() {
		hasProfile = false;
		headIcon = null;
	}

	@Deprecated
	private void loadPwd() {
		File file = null;
		try {
			file = new File(USER_DIR, "email_pwd_" + email);
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				pwd = br.readLine();
				br.close();
				hasPublicKey = true;
			}

		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	public void savePwd() {
		File file = null;
		try {
			file = new File(USER_DIR, "email_pwd_" + email);
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(pwd);
			bw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	private void clearPwd() {
		File file = new File(USER_DIR, "email_pwd_" + email);
		if (file.exists()) {
			file.delete();
		}
	}

	private void readPwd() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		pwd = sp.getString(SHARED_PREFERENCES_PWD, null);

		return;
	}

	public void writePwd() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(SHARED_PREFERENCES_PWD, pwd);
		editor.apply();

		return;
	}

	private void removePwd() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Removes the stored password the same way removePublicKey removes the key.
		editor.putString(SHARED_PREFERENCES_PWD, null);
		editor.apply();

		return;
	}


	@Deprecated
	private void loadLastEmail() {
		File file = null;
		try {
			file = new File(USER_DIR, LAST_EMAIL_FILE);
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				lastEmail = br.readLine();
				email = lastEmail;
				br.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	private void saveLastEmail() {
		File file = null;
		try {
			file = new File(USER_DIR, LAST_EMAIL_FILE);
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(lastEmail);
			bw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void readLastEmail() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		lastEmail = sp.getString(SHARED_PREFERENCES_LAST_EMAIL, null);
		email = lastEmail;

		return;
	}

	private void writeLastEmail() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(SHARED_PREFERENCES_LAST_EMAIL, lastEmail);
		Log.e("iJugou","writeLastEmail: " + lastEmail);
		editor.apply();

		return;
	}



	public void setHeadIcon(Bitmap head) {
		headIcon = head;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Removes any pending task so only one is queued, then waits out the rest of the interval.
	 * With the last login 4 minutes ago the delay is 600000 - 240000 = 360000 ms. With no login
	 * yet, or more than 10 minutes elapsed, it fires immediately.
	 */
	public void startLoginTimer() {
		loginHandler.removeCallbacks(taskLogin);
		int firstTimeOut = 0;
		if ((System.currentTimeMillis() - lastLoginTime) >= LOGIN_INTERVAL) {
			firstTimeOut = 0;
		}
		else {
			firstTimeOut = LOGIN_INTERVAL - (int) (System.currentTimeMillis() - lastLoginTime);
		}

		loginHandler.postDelayed(taskLogin, firstTimeOut);

		return;
	}

	/**
	 * Zero makes the elapsed time far exceed the interval, so the next start fires at once.
	 */
	public void cancelLoginTimer() {
		lastLoginTime = 0;
		loginHandler.removeCallbacks(taskLogin);

		return;
	}

	/**
	 * Keeps lastLoginTime, so a later start resumes with the remaining time.
	 */
	public void pauseLoginTimer() {
		loginHandler.removeCallbacks(taskLogin);

		return;
	}

	/**
	 * Cancelling first resets the time, so the restart logs in immediately.
	 */
	public void restartLoginTimer() {
		cancelLoginTimer();
		startLoginTimer();

		return;
	}

	/**
	 * Signs the guest token with the returned public key just as login does, but leaves isLogined
	 * unchanged and persists nothing. Returns false on no reply or a missing field.
	 */
	public boolean guestLogin() {
		boolean ret = false;
		
		JSONObject response = HttpHelper.getInstance().guestLoginRequest();
		if (response != null) {
			try {
				publicKey = response.getString("public_key");
				token = response.getString("token");
				String access_token = HmacSha1Signature.calculateRFC2104HMAC(token, publicKey);
				HttpHelper.getInstance().setAccessToken(access_token);
				ret = true;
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		return ret;
	}
	
	private void notifyLoginStateChanged() {
		// notifyObservers does nothing unless the changed flag is set first.
		setChanged();
		notifyObservers();
	}
}
