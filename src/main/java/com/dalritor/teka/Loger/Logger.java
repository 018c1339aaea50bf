/*
 * Forwards a tag and message to Android's error log only when IS_ENABLE is true; as set it is
 * false, so calls do nothing.
 */
package com.dalritor.teka.Loger;

import android.util.Log;

public class Logger {

    private static final boolean IS_ENABLE = false;

    public static void Log(String tag, String string) {
        if(IS_ENABLE) Log.e(tag, string);

    }
}
