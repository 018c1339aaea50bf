/*
 * Holds shared mutable statics: an auth result, an auth message and a lockScreen flag.
 */
package com.dalritor.teka;

public class Label {
	
	public static String auth_result = "";
	public static String auth_message = "";
	
	public static boolean lockScreen = false;

}
