package com.dalritor.teka.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.Html;

import com.dalritor.teka.Const;

import java.io.File;

public class ShareUtils {

    /**
     * Opens an e-mail with the subject and the HTML text, and the image at imgPath attached when
     * one is given. It is started for result Const.SHARE_RQ, on which MainActivity deletes the
     * shared file.
     */
    public static void shareEmailIntent(Activity activity, String subject, String text, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, text);
        if (imgPath != null && !"".equals(imgPath)) {
            // The authority is the one the app's FileProvider is registered under.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                    "com.dalritor.teka.provider", new File(imgPath)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(intent, Const.SHARE_RQ);
    }
}
