/*
 * Holds app-wide settings and the image loading setup. A single eagerly created instance keeps the
 * music, vibrate, language and tutorial flags. These are loaded from and saved to
 * SharedPreferences once init has supplied a Context, or to a four-line conf file after setAppDir
 * has fixed its path. Static members size the Universal Image Loader to the device's free memory
 * and supply a listener that animates images when they finish loading.
 */
package com.evvonia.ijugou.entity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evvonia.ijugou.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Setting {
	public static final int AVATAR_SIZE = 240;
	/**
	 * Preference file name and the keys for the four saved settings; renaming any of them leaves
	 * values saved under the old name unread.
	 */
	private static final String SHARED_PREFERENCES_FILE_KEY = "ntu.com.khjm.Setting";
	private static final String SHARED_PREFERENCES_MUSIC = "ntu.com.khjm.Setting.music";
	private static final String SHARED_PREFERENCES_VIBRATE = "ntu.com.khjm.Setting.vibrate";
	private static final String SHARED_PREFERENCES_LANGUAGE = "ntu.com.khjm.Setting.language";
	private static final String SHARED_PREFERENCES_GLOBAL_TUTOR = "ntu.com.khjm.Setting.globalTutor";
	
	/**
	 * Created when the class loads, so getInstance never returns null, but context stays null
	 * until init runs.
	 */
	private static Setting setting = new Setting();
	public static String APPLICATION_DIR;
	/**
	 * Null until setAppDir runs, and loadConf and saveConf build a File from it, which throws
	 * NullPointerException while it is null.
	 */
	private static String CONF_FILE;

	public static int SHIFT = 0;
	public static short PWD_MIN_LEN = 6;

	public static ProductItem product = null;
	public static int QUIT_WAITING_TIMEOUT = 4000;
	public static int DOWNLOADING_DELAY = 800;
	
	public static ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		
		// Casts the view to ImageView, so any other view type throws ClassCastException here.
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			((ImageView)view).setImageResource(R.drawable.icon_loading);			
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Fades the view from transparent to opaque while it shrinks from 105% to full size,
			// with all three animations running together over 200 ms.
			AnimatorSet builder = new AnimatorSet();
			builder.playTogether(
			        ObjectAnimator.ofFloat(view, "alpha", 0, 1.0f),
			        ObjectAnimator.ofFloat(view, "scaleX", 1.05f, 1.0f),
			        ObjectAnimator.ofFloat(view, "scaleY", 1.05f, 1.0f));
			builder.setDuration(200);
			builder.start();	
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
	};

	private Context context;
	private boolean isPad = false;
	
	private boolean music = true;
	private boolean vibrate = false;
	private boolean globalTutor = true;
	private int language = 0;

	private Setting() {
	}
	
	public static Setting getInstance(){
		return setting;
	}

	@Deprecated
	public static void setAppDir(String APPLICATION_DIR) {
		// Sets the path before calling loadConf, which reads CONF_FILE; a directory of /data/app
		// gives /data/app/conf.
		Setting.APPLICATION_DIR = APPLICATION_DIR;
		CONF_FILE = APPLICATION_DIR + "/conf";
		setting.loadConf();
	}
	
	public void init(Context context){
		this.context = context;
		loadPreferences();
	}
	
	public void setIsPad(boolean isPad){
		this.isPad = isPad;
	}
	
	public boolean isPad(){
		return isPad;
	}
	
	public int getLanguage(){
		return language;
	}
	
	public void setLanguage(int language){
		this.language = language;
	}
	
	public boolean isMusic(){
		return music;
	}
	
	public void setMusic(boolean music){
		this.music = music;
	}
	
	public boolean isGlobalTutor(){
		return globalTutor;
	}
	
	public void setGlobalTutor(boolean globalTutor){
		this.globalTutor = globalTutor;
	}
	
	public boolean isVibrate(){
		return vibrate;
	}
	
	public void setVibrate(boolean vibrate){
		this.vibrate = vibrate;
	}

	@Deprecated
	private void loadConf() {
		try {
			File confFile = new File(CONF_FILE);
			if (confFile.exists()) {
				BufferedReader br = new BufferedReader(
						new FileReader(confFile));
				// Reads one value per line in the order saveConf writes them: music, vibrate,
				// language, tutorial. A missing boolean line parses as false. A missing or
				// non-numeric language line throws NumberFormatException, which the IOException
				// handler does not catch, after music and vibrate have already been overwritten.
				try {
					music = Boolean.parseBoolean(br.readLine());
					vibrate = Boolean.parseBoolean(br.readLine());
					language = Integer.parseInt(br.readLine());
					globalTutor = Boolean.parseBoolean(br.readLine());
				} finally {
					br.close();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Deprecated
	public void saveConf() {
		try {
			File themeFile = new File(CONF_FILE);
			BufferedWriter bw = new BufferedWriter(new FileWriter(themeFile));
			// Writes newline-separated values in the order loadConf reads them, with no newline
			// after the last value.
			bw.write(String.valueOf(music) + "\n");
			bw.write(String.valueOf(vibrate) + "\n");
			bw.write(String.valueOf(language) + "\n");
			bw.write(String.valueOf(globalTutor));
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void loadPreferences(){
		// Throws NullPointerException if init has not yet set the context. Missing keys fall back
		// to music on, vibrate off, language 0 and tutorial on.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		music = preferences.getBoolean(SHARED_PREFERENCES_MUSIC, true);
		vibrate = preferences.getBoolean(SHARED_PREFERENCES_VIBRATE, false);
		language = preferences.getInt(SHARED_PREFERENCES_LANGUAGE, 0);
		globalTutor = preferences.getBoolean(SHARED_PREFERENCES_GLOBAL_TUTOR, true);
	}
	
	public void savePreferences(){
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(SHARED_PREFERENCES_MUSIC, music);
		editor.putBoolean(SHARED_PREFERENCES_VIBRATE, vibrate);
		editor.putInt(SHARED_PREFERENCES_LANGUAGE, language);
		editor.putBoolean(SHARED_PREFERENCES_GLOBAL_TUTOR, globalTutor);
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background, so no success or failure is returned.
		editor.apply();
	}

	public static long getAvailableMemory(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Converts bytes to whole mebibytes by integer division; for example, 314,572,800 bytes
		// gives 300.
		return mi.availMem / (1024 * 1024);
	}

	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context);
		// Priority 3, two below normal, so image threads rank below normal-priority threads.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024);
		config.tasksProcessingOrder(QueueProcessingType.FIFO);
		// With 200 MB or more free, for example 300, the memory cache is 50 MB with 10 threads; at
		// 199 it drops to 20 MB with 5 threads.
		if (getAvailableMemory(context) >= 200) {
			config.memoryCache(new LruMemoryCache(50 * 1024 * 1024));
			config.threadPoolSize(10);
		} else {
			config.memoryCache(new LruMemoryCache(20 * 1024 * 1024));
			config.threadPoolSize(5);
		}
		// Default options for every display call that passes none: cache in memory and on disk,
		// show placeholder drawables while loading and on failure, and fade in over 300 ms.
		DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(R.drawable.icon_loading)
				.showImageOnFail(R.drawable.icon_loading_failed)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		config.defaultDisplayImageOptions(imgDisplayOptions);
		ImageLoader.getInstance().init(config.build());
	}

}
