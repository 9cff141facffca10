/*
 * Converts between dp and px with a shared static density, which is 1 until set. Adding 0.5 before
 * truncating rounds the result; for example, 3 dp at density 1.5 gives (int)5.0 = 5 px.
 */
package com.evvonia.ijugou.util;

/**
 * 密度帮助类，用以像素和dp转换
 */
public class DensityHelper {

	public static float density = 1;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int navBarHeight = 0;

	/**
	 * dp转换为px
	 * 
	 * @param dpValue
	 * @return
	 */
	public static int dp2px(int dpValue) {
		return (int) (dpValue * density + 0.5f);
	}

	/**
	 * px转换为dp
	 * 
	 * @param pxValue
	 * @return
	 */
	public static int px2dp(int pxValue) {
		return (int) (pxValue * 1.0 / density + 0.5);
	}
}
