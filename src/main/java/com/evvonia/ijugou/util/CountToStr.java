/*
 * Formats counts for display as short one-decimal figures. Simplified-Chinese locale uses 万 and 亿;
 * every other locale uses K, M and B. The result keeps the leading digits plus exactly one
 * following digit, so it is truncated, not rounded. The locale-switching methods pick the Chinese
 * or English form from LanguageHelper's current locale.
 */
package com.evvonia.ijugou.util;

import java.util.Locale;

/**
 * 数值转string显示帮助类
 */
public class CountToStr {

	/**
	 * 根据计数生成的显示文本，英文
	 * 
	 * @param count
	 * @return
	 */
	public static String countToStrE(long count) {
		String s = String.valueOf(count);
		int len = s.length();
		// The digit count picks the unit. For example, 1234567 has 7 digits, so it becomes "1" +
		// "." + "2" + "M" = "1.2M". Anything under 4 digits is returned as plain digits.
		if (len >= 10) {
			s = String.format("%s.%sB", s.substring(0, len - 9),
					s.charAt(len - 9));
		} else if (len >= 7) {
			s = String.format("%s.%sM", s.substring(0, len - 6),
					s.charAt(len - 6));
		} else if (len >= 4) {
			s = String.format("%s.%sK", s.substring(0, len - 3),
					s.charAt(len - 3));
		}
		return s;
	}

	/**
	 * 根据计数生成的显示文本，英文
	 * 
	 * @param s
	 * @return
	 */
	public static String countToStrE(String s) {
		// The string form only abbreviates from seven characters up, so "123456" is returned
		// unchanged rather than as "123.4K".
		int len = s.length();
		if (len >= 10) {
			s = String.format("%s.%sB", s.substring(0, len - 9),
					s.charAt(len - 9));
		} else if (len >= 7) {
			s = String.format("%s.%sM", s.substring(0, len - 6),
					s.charAt(len - 6));
		}
		return s;
	}

	/**
	 * 根据计数生成的显示文本，中文
	 * 
	 * @param count
	 * @return
	 */
	public static String countToStrC(long count) {
		String s = String.valueOf(count);
		int len = s.length();
		// 万 takes off four digits and 亿 eight. For example, 123456 has 6 digits and gives "12.3万",
		// and 123456789 gives "1.2亿".
		if (len >= 9) {
			s = String.format("%s.%s亿", s.substring(0, len - 8),
					s.charAt(len - 8));
		} else if (len >= 5) {
			s = String.format("%s.%s万", s.substring(0, len - 4),
					s.charAt(len - 4));
		}
		return s;
	}

	/**
	 * 根据计数生成的显示文本，中文
	 * 
	 * @param s
	 * @return
	 */
	public static String countToStrC(String s) {
		int len = s.length();
		if (len >= 9) {
			s = String.format("%s.%s亿", s.substring(0, len - 8),
					s.charAt(len - 8));
		} else if (len >= 5) {
			s = String.format("%s.%s万", s.substring(0, len - 4),
					s.charAt(len - 4));
		}
		return s;
	}

	/**
	 * 根据计数生成的显示文本
	 * 
	 * @param count
	 * @return
	 */
	public static String countToStr(long count) {
		// Locale.equals is exact, so only a locale equal to simplified Chinese gets Chinese units;
		// plain Chinese without a country falls to the English form.
		if (LanguageHelper.getInstance().getLocale()
				.equals(Locale.SIMPLIFIED_CHINESE)) {
			return countToStrC(count);
		} else
			return countToStrE(count);
	}

	/**
	 * 根据计数生成的显示文本
	 * 
	 * @param s
	 * @return
	 */
	public static String countToStr(String s) {
		if (LanguageHelper.getInstance().getLocale()
				.equals(Locale.SIMPLIFIED_CHINESE)) {
			return countToStrC(s);
		} else
			return countToStrE(s);
	}
}
