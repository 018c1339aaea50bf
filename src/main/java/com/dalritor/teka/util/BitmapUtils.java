package com.dalritor.teka.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {

    /**
     * Downloads and decodes the image at the URL on the calling thread. Returns null when the URL
     * is null or unreachable, or its bytes are not an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            InputStream input = new URL(src).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
