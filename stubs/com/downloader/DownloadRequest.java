// Stand-in for PRDownloader's download request (no registry serves that library): only
// start(OnDownloadListener). The file is fetched for real with HttpURLConnection on a background
// thread; the listener hears the outcome on the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final String url;
    private final String dirPath;
    private final String fileName;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    /**
     * Starts the download into dirPath/fileName (dirPath is created when missing) and returns its
     * id. onDownloadComplete() or onError(Error) is posted to the main looper.
     */
    public int start(final OnDownloadListener listener) {
        // Each call takes the next number from a process-wide counter, so the same url, folder and
        // name get a new id every time; PRDownloader instead derives the id from those three
        // values.
        final int id = NEXT_ID.getAndIncrement();
        final Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    fetch();
                } catch (Exception e) {
                    failure = e;
                }
                final Error error = failure == null ? null : new Error(failure);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) return;
                        if (error == null) listener.onDownloadComplete();
                        else listener.onError(error);
                    }
                });
            }
        }, "PRDownloader-" + id);
        worker.setDaemon(true);
        worker.start();
        return id;
    }

    private void fetch() throws IOException {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File target = new File(dir, fileName);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            boolean done = false;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                done = true;
            } finally {
                out.close();
                in.close();
                // A failed or cut-off download deletes the partial file here, whereas PRDownloader
                // keeps it so it can resume.
                if (!done) target.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
