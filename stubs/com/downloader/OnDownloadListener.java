// Stand-in for PRDownloader's OnDownloadListener (no registry serves that library): only the two
// callbacks the app implements.
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
