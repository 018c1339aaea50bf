// Stand-in for Facebook SDK 3's FacebookDialog (the SDK is not served usable here): only the share
// dialog members the app calls. It can be presented only when the Facebook app
// (com.facebook.katana) is installed, and present() hands the link to that app with ACTION_SEND.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class FacebookDialog {

    static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    private final Activity activity;
    private final String name;
    private final String link;

    private FacebookDialog(Activity activity, String name, String link) {
        this.activity = activity;
        this.name = name;
        this.link = link;
    }

    /** True only when the Facebook app's package is installed. */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        try {
            context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Sends the link (EXTRA_TEXT) and name (EXTRA_SUBJECT) to the Facebook app. */
    public void present() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, link);
        if (name != null) intent.putExtra(Intent.EXTRA_SUBJECT, name);
        activity.startActivity(intent);
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private String name;
        private String link;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        /** Accepted; the shared link's page carries the picture. */
        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, name, link);
        }
    }
}
