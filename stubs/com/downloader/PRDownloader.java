// Stand-in for PRDownloader (no registry serves that library): only initialize(Context) and
// download(url, dirPath, fileName).build().start(OnDownloadListener), which the app calls.
package com.downloader;

import android.content.Context;

public final class PRDownloader {

    private static Context appContext;

    private PRDownloader() {
    }

    /** Remembers the application context; downloads need nothing else set up. */
    public static void initialize(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    /** A download of url into dirPath/fileName, run by build().start(listener). */
    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
