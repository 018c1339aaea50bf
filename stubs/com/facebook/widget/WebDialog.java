// Stand-in for Facebook SDK 3's WebDialog (the SDK is not served usable here): only the feed
// dialog the app builds. It is a plain AlertDialog showing the link it shares.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.Session;

public class WebDialog extends AlertDialog {

    private WebDialog(Context context, String link) {
        super(context);
        setTitle("Facebook");
        setMessage(link == null ? "" : link);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (DialogInterface.OnClickListener) null);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle parameters;

        /** The session may be null; only the "link" parameter is shown. */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.parameters = parameters == null ? new Bundle() : parameters;
        }

        public WebDialog build() {
            return new WebDialog(context, parameters.getString("link"));
        }
    }
}
