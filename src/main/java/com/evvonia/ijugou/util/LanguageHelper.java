/*
 * Keeps the language choice as an index, 0 to 2, into two parallel lists. The locales are built in
 * the constructor: the default locale, simplified Chinese and English. The display names are
 * filled by init. getLocale and getName read the slot at the current index. changeLanguage moves
 * the index, saves it through Setting and reapplies the resource configuration. init must run
 * before getNames or getName, because names is null until then.
 */
package com.evvonia.ijugou.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.evvonia.ijugou.R;
import com.evvonia.ijugou.entity.Setting;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 语言帮助类，用以改变语言和获取语言
 */
public class LanguageHelper {

	// singleton
	private static LanguageHelper languageHelper = new LanguageHelper();;

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public static LanguageHelper getInstance() {
		return languageHelper;
	}

	/**
	 * 初始化语言
	 * - 语言设置（0-自动，1-简体中文，2-英文）
	 */
	private int language = 0;
	private int count = 3;
	private String[] names = null;
	/**
	 * Slot 0 holds Locale.getDefault() as read when the singleton is created, so a later system
	 * change is not reflected.
	 */
	private ArrayList<Locale> languages = new ArrayList<Locale>(count);

	private LanguageHelper() {
		languages.add(Locale.getDefault());
		languages.add(Locale.SIMPLIFIED_CHINESE);
		languages.add(Locale.ENGLISH);
	}

	/**
	 * 初始化语言设置
	 * 
	 * @param context
	 */
	public void init(Context context) {
		names = new String[] { context.getString(R.string.language_auto),
				context.getString(R.string.language_simple_chinese),
				context.getString(R.string.language_english) };
	}

	public int getLanguage() {
		return language;
	}

	public Locale getLocale() {
		return languages.get(language);
	}

	/**
	 * Only stores the index, with no save and no configuration change, unlike changeLanguage. An
	 * index outside 0 to 2 makes getLocale and getName throw.
	 */
	public void setLanguage(int language) {
		this.language = language;
	}

	/**
	 * 获取选项数量
	 * 
	 * @return
	 */
	public int getCount() {
		return count;
	}
	
	public String[] getNames() {
		return names;
	}

	/**
	 * 获取选项名
	 * 
	 * @return
	 */
	public String getName() {
		return names[language];
	}

	/**
	 * 改变语言选项，重设app地区为 参数中的 类型
	 * 
	 * @param language
	 * @param context
	 */
	public boolean changeLanguage(int language, Context context) {
		// Choosing the current index returns false without saving or touching resources.
		if (language != this.language) {
			this.language = language;
			Setting.getInstance().setLanguage(language);
			Setting.getInstance().savePreferences();
			Resources resources = context.getResources();
			Configuration config = resources.getConfiguration();
			DisplayMetrics dm = resources.getDisplayMetrics();
			// The singleton is this same instance, since the constructor is private, so this reads
			// the locale for the index just set.
			config.locale = LanguageHelper.getInstance().getLocale();
			resources.updateConfiguration(config, dm);
			return true;
		}
		return false;	
	}
}
