/*
 * Holds app-wide mutable statics: the external storage root, cache folder paths relative to it
 * (all under Teka/), an auth result and message pair, and a lockScreen flag. Each folder string is
 * meant to be appended to ROOTPATH_EXTERNAL, the way MainActivity builds its root from
 * ROOTPATH_APP.
 */
package com.dalritor.teka;

import android.os.Environment;

public class AppSetting {

	// ===========   Folder Setting =============
	public static String ROOTPATH_EXTERNAL = Environment
			.getExternalStorageDirectory() + "/";
	public static String ROOTPATH_APP = "Teka/";
	public static String ROOTPATH_CACHE_CATEGORY = "Teka/Cache/Category/";
	public static String ROOTPATH_CACHE_PRODUCT = "Teka/Cache/Product/";
	public static String ROOTPATH_CACHE_MANUAL = "Teka/Cache/Manual/";
	public static String ROOTPATH_CACHE_DIMENSION = "Teka/Cache/Dimension/";
	public static String ROOTPATH_CACHE_CAMERA = "Teka/Cache/TryMe/";
	public static String ROOTPATH_CACHE_NEWS = "Teka/Cache/News/";
	public static String ROOTPATH_CACHE_MAIL = "Teka/Cache/Mail/";
	// ===========================================
	
	public static String auth_result = "";
	public static String auth_message = "";
	
	public static boolean lockScreen = false;

}
