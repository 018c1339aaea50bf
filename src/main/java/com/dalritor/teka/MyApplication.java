/*
 * Sets up the PRDownloader library with the application context when the application object is
 * created.
 */
package com.dalritor.teka;

import android.app.Application;

import com.downloader.PRDownloader;

public class MyApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Initialize PRDownloader library.
        PRDownloader.initialize(getApplicationContext());
    }

}
