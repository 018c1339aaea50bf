// Stand-in for PRDownloader's Error (no registry serves that library). The app reads none of its
// members; it only carries the cause of a failed download (shown by toString()).
package com.downloader;

public class Error {

    private final Exception cause;

    Error(Exception cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "com.downloader.Error: " + cause;
    }
}
