/*
 * Menu entry pairing a numeric id with a display name and an icon id; the ID constants supply the
 * ids, and 7 is unused between 6 and 8.
 */
package com.evvonia.ijugou.entity;

public class MainMenuItem {

	public static final int ID_PROFILE = 0;
	public static final int ID_SHAKE = 1;
	public static final int ID_HISTORY = 2;
	public static final int ID_FAVORITE = 3;
	public static final int ID_SETTING = 4;
	public static final int ID_RESULT_CHANNEL = 5;
	public static final int ID_RESULT_PRODUCT = 6;
	public static final int ID_SCREEN_COSMETIC = 8;
	public static final int ID_SCREEN_DRESS = 9;
	public static final int ID_SCREEN_TRAVEL = 10;
	public static final int ID_SCREEN_FURNITURE = 11;
	
	/**
	 * Package-private fields with no accessors, so only code in this package can read them.
	 */
	int id;
	String name;
	int iconId;

	public MainMenuItem(int id, String name, int iconId) {
		this.id = id;
		this.name = name;
		this.iconId = iconId;
	}
}
