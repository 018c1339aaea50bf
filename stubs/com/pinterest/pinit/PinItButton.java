// Stand-in for the Pinterest Pin It SDK's PinItButton (no registry serves that library): only the
// members the app calls. A click opens Pinterest's pin-create web page with ACTION_VIEW.
package com.pinterest.pinit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PinItButton extends ImageView {

    private static final String PIN_CREATE_URL = "https://www.pinterest.com/pin/create/button/";

    private static String partnerId;
    private static boolean debugMode;

    private String description;
    private String imageUrl;
    private String url;
    private PinItListener listener;

    public PinItButton(Context context) {
        super(context);
    }

    public PinItButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setPartnerId(String id) {
        partnerId = id;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setListener(PinItListener listener) {
        this.listener = listener;
    }

    /**
     * Runs any click listener, then: onStart, the pin-create page (url, media, description) opened
     * with ACTION_VIEW, onComplete(true); onException(e) when the page cannot be started.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) listener.onStart();
        try {
            Uri page = Uri.parse(PIN_CREATE_URL
                    + "?url=" + encode(url)
                    + "&media=" + encode(imageUrl)
                    + "&description=" + encode(description));
            Intent intent = new Intent(Intent.ACTION_VIEW, page);
            if (!(getContext() instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            getContext().startActivity(intent);
        } catch (Exception e) {
            if (listener != null) listener.onException(e);
            return true;
        }
        if (listener != null) listener.onComplete(true);
        return true;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
