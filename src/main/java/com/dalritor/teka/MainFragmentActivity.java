/*
 * Base screen that prepares image loading, keeps the chosen server and language in process-wide
 * static fields, and shows interface labels taken from the private "param" preferences file.
 * onCreate sets the layout, lifts StrictMode limits, configures the image loader, then calls
 * setLanguagePreferences and setLabelString in that order. When all six server and language keys
 * are empty, setLanguagePreferences starts loadServer. Its GetServerListener hands the reply to
 * ProcessJsonServer, which stores the first server and its first language and calls
 * setLanguagePreferences again to refresh the statics. The progress dialog is one shared field,
 * created and dismissed only on the UI thread through runOnUiThread.
 */
package com.dalritor.teka;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dalritor.teka.activity.FavActivity;
import com.dalritor.teka.activity.SettingActivity;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.Server;
import com.dalritor.teka.ui.CustomFontTextView;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static server and language fields belong to the class, not an instance, so every instance
 * and any other code reading them sees the last values loaded by setLanguagePreferences.
 */
public class MainFragmentActivity extends FragmentActivity {
    /**
     * default param
     */
    public static String server_id, server_name, server_url, language_id, language_name, language_code;

    /**
     * Activity
     */
    public Activity mActivity;

    /**
     * Progress Dialog
     */
    public ProgressDialog progressdialog;

    /**
     * Json model
     */
    public Server allServer;

    /**
     * preferences
     */
    public SharedPreferences pref;

    /**
     * image loader
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onCreate, so it is null until then; images shown with it are cached in memory and
     * on disk and rotated according to their EXIF data.
     */
    public DisplayImageOptions options;

    /**
     * Array list
     */
    public String[] serverArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before setLabelString runs, since its findViewById lookups
        // would otherwise return null and every label block would be skipped.
        setContentView(R.layout.activity_main);
        mActivity = this;

        // Lifts StrictMode thread restrictions for API levels above GINGERBREAD, so blocking disk
        // and network work on this thread is not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Up to 5 loader threads at priority 0, decoded images capped at 480x800 for the memory
        // cache, one size per image kept in a weakly referenced memory cache, and a disk cache
        // bounded at 50*25*1000000 = 1,250,000,000 bytes and 100 files named by MD5 hash; LIFO
        // means the most recently queued request is served first.
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(0).memoryCacheExtraOptions(480, 800).threadPoolSize(5)
                .denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache())
                .diskCacheSize(50 * 25 * 1000000).diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();

        // Configures the shared singleton that the imageLoader field also points to; it must
        // happen before that loader displays anything.
        ImageLoader.getInstance().init(imageLoaderConfiguration);

        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();

        // If nothing is stored yet this starts the server request; the labels below use whatever
        // the preferences hold at the moment setLabelString runs.
        setLanguagePreferences();
        setLabelString();
    }

    // on click header button back
    public void clickHeaderBack(View v) {
        // Closes this screen whichever view was clicked.
        finish();
    }

    // on key Back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish() is requested, and the key event still goes on to the superclass, whose return
        // value is passed back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // on click header button fav
    public void clickHeaderFav(View v) {
        Intent i = new Intent(getApplicationContext(), FavActivity.class);
        // CLEAR_TOP removes activities above an existing favorites screen in the task, and
        // NO_HISTORY drops the favorites screen from the back stack once the user leaves it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(i);
    }

    // on click header button setting
    public void clickHeaderSetting(View v) {
        Intent i = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(i);
    }

    // get available server
    private void loadServer() {
        // The dialog is posted to the UI thread so loadServer can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(Const.LOADING);
            }
        });
        // The reply arrives in GetServerListener.onComplete with its HTTP status code and body.
        HttpCall.RQ_GET(Const.API_SERVER, new GetServerListener(), null);
    }

    private class GetServerListener extends HttpRQListener {

        @Override
        public void onComplete(int respCode, String body, Object obj) {
            hideProgressDialog();
            // Only status 200 leads to parsing; any other code, such as 404 or 500, just closes
            // the dialog and leaves the preferences and static fields as they were.
            if (respCode == HttpURLConnection.HTTP_OK) {
                ProcessJsonServer(body);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
            }
        }
    }

    private void ProcessJsonServer(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            allServer = new Server(jsonObj);
        } catch (JSONException e) {
            // If the body is not valid JSON or the Server constructor throws, allServer keeps its
            // earlier value, which may be null, and the checks below decide what happens.
            e.printStackTrace();
        }
        if (allServer != null) {
            if (allServer.server_list != null) {
                // serverArray lists server names in server_list order, e.g. two servers named A
                // and B give {"A", "B"}.
                serverArray = new String[allServer.server_list.size()];
                for (int i = 0; i < allServer.server_list.size(); i++) {
                    serverArray[i] = allServer.server_list.get(i).server_name;
                }
            }
        }
        // nothing to store when the response held no server or its first server no language
        if (allServer == null || allServer.server_list == null || allServer.server_list.isEmpty()
                || allServer.server_list.get(0).language_list.isEmpty()) {
            return;
        }
        // pref is assigned at the start of setLanguagePreferences, the only caller of loadServer,
        // so it is set by the time this runs.
        SharedPreferences.Editor editor = pref.edit();
        // Only the first server and its first language are saved; e.g. with servers A and B, B
        // appears in serverArray but is never stored.
        editor.putString("server_id", allServer.server_list.get(0).server_id);
        editor.putString("server_name", allServer.server_list.get(0).server_name);
        editor.putString("server_url", allServer.server_list.get(0).server_url);
        editor.putString("language_id", allServer.server_list.get(0).language_list.get(0).language_id);
        editor.putString("language_name", allServer.server_list.get(0).language_list.get(0).language_name);
        editor.putString("language_code", allServer.server_list.get(0).language_list.get(0).language_code);
        // commit writes synchronously, so the re-read below fills the static fields from them.
        editor.commit();
        // With the keys now stored, the empty check there fails unless all six saved values were
        // empty strings, so no second request is made.
        setLanguagePreferences();
    }

    // set default server and language locale
    public void setLanguagePreferences() {

        // Opened in private mode, readable only by this app; the same "param" file backs
        // getLabelString and the label_font key.
        pref = getSharedPreferences("param", MODE_PRIVATE);

        server_id = pref.getString("server_id", "");
        server_name = pref.getString("server_name", "");
        server_url = pref.getString("server_url", "");
        language_id = pref.getString("language_id", "");
        language_name = pref.getString("language_name", "");
        language_code = pref.getString("language_code", "");

        // A fetch starts only when all six keys are empty; if even one, say server_id, holds a
        // value, no request is made and the others stay empty strings.
        if ("".equals(server_id) && "".equals(server_name) && "".equals(server_url) && "".equals(language_id)
                && "".equals(language_name) && "".equals(language_code)) {
            loadServer();
        }

        pref = getSharedPreferences("param", MODE_PRIVATE);
        // The font name goes into a static field of CustomFontTextView, so it is held by that
        // class rather than by one view; an unset key gives an empty string.
        CustomFontTextView.font_type = pref.getString("label_font", "");

    }

    /**
     * get text label name
     *
     * @param labelName
     * @return str_label_name
     */
    public String getLabelString(String labelName) {
        // The file is reopened on each call; a missing key gives an empty string, which
        // setLabelString takes as the signal to use the built-in string resource.
        pref = getSharedPreferences("param", MODE_PRIVATE);
        return pref.getString(labelName, "");
    }

    /**
     * set text on interface
     */
    public void setLabelString() {

        // Each block here follows one rule: a view absent from the current layout comes back null
        // and is skipped, otherwise a non-empty stored label wins over the string resource. For
        // example, an empty label_back shows R.string.back.
        TextView tvBack = (TextView) findViewById(R.id.tvBtnBack);
        if (tvBack != null) {
            if (!"".equals(getLabelString("label_back")) && getLabelString("label_back") != null) {
                tvBack.setText(getLabelString("label_back"));
            } else {
                tvBack.setText(getString(R.string.back));
            }
        }

        // The product menu falls back to the same catalog resource as tvCatalog but reads its own
        // label_product key.
        TextView tvMenuProduct = (TextView) findViewById(R.id.tvMenuProduct);
        TextView tvMenuTube = (TextView) findViewById(R.id.tvMenuTube);
        if (tvMenuProduct != null) {
            if (!"".equals(getLabelString("label_product")) && getLabelString("label_product") != null) {
                tvMenuProduct.setText(getLabelString("label_product"));
            } else {
                tvMenuProduct.setText(getString(R.string.catalog));
            }
        }
        // Reads the label_teka_tube key; tvNews below uses that same key and fallback, so the two
        // show identical text.
        if (tvMenuTube != null) {
            if (!"".equals(getLabelString("label_teka_tube")) && getLabelString("label_teka_tube") != null) {
                tvMenuTube.setText(getLabelString("label_teka_tube"));
            } else {
                tvMenuTube.setText(getString(R.string.teka_videos));
            }
        }

        TextView tvCatalog = (TextView) findViewById(R.id.tvCatalog);
        TextView tvTryMe = (TextView) findViewById(R.id.tvTryMe);
        TextView tvStore = (TextView) findViewById(R.id.tvStore);
        TextView tvNews = (TextView) findViewById(R.id.tvNews);
        if (tvCatalog != null) {
            if (!"".equals(getLabelString("label_catalog")) && getLabelString("label_catalog") != null) {
                tvCatalog.setText(getLabelString("label_catalog"));
            } else {
                tvCatalog.setText(getString(R.string.catalog));
            }
        }
        if (tvTryMe != null) {
            if (tvTryMe != null && !"".equals(getLabelString("label_tryme")) && getLabelString("label_tryme") != null) {
                tvTryMe.setText(getLabelString("label_tryme"));
            } else {
                tvTryMe.setText(getString(R.string.try_me));
            }
        }
        if (tvStore != null) {
            if (tvStore != null && !"".equals(getLabelString("label_store")) && getLabelString("label_store") != null) {
                tvStore.setText(getLabelString("label_store"));
            } else {
                tvStore.setText(getString(R.string.stores));
            }
        }
        if (tvNews != null) {
            if (tvNews != null && !"".equals(getLabelString("label_teka_tube")) && getLabelString("label_teka_tube") != null) {
                tvNews.setText(getLabelString("label_teka_tube"));
            } else {
                tvNews.setText(getString(R.string.teka_videos));
            }
        }

        TextView tvDimension = (TextView) findViewById(R.id.tvDimension);
        TextView tvManual = (TextView) findViewById(R.id.tvManual);
        TextView tvFavorite = (TextView) findViewById(R.id.tvFavorite);
        TextView tvShare = (TextView) findViewById(R.id.tvShare);
        if (tvDimension != null) {
            if (tvDimension != null && !"".equals(getLabelString("label_dimension")) && getLabelString("label_dimension") != null) {
                tvDimension.setText(getLabelString("label_dimension"));
            } else {
                tvDimension.setText(getString(R.string.dimension));
            }
        }
        if (tvManual != null) {
            if (tvManual != null && !"".equals(getLabelString("label_manual")) && getLabelString("label_manual") != null) {
                tvManual.setText(getLabelString("label_manual"));
            } else {
                tvManual.setText(getString(R.string.manual));
            }
        }
        if (tvFavorite != null) {
            if (tvFavorite != null && !"".equals(getLabelString("label_favorite")) && getLabelString("label_favorite") != null) {
                tvFavorite.setText(getLabelString("label_favorite"));
            } else {
                tvFavorite.setText(getString(R.string.favorite));
            }
        }
        if (tvShare != null) {
            if (tvShare != null && !"".equals(getLabelString("label_share")) && getLabelString("label_share") != null) {
                tvShare.setText(getLabelString("label_share"));
            } else {
                tvShare.setText(getString(R.string.share));
            }
        }

        TextView tvSetting = (TextView) findViewById(R.id.tvSetting);
        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
        TextView tvLanguage = (TextView) findViewById(R.id.tvLanguage);
        TextView tvOK = (TextView) findViewById(R.id.tvOK);
        if (tvSetting != null) {
            if (!"".equals(getLabelString("label_settings")) && getLabelString("label_settings") != null) {
                tvSetting.setText(getLabelString("label_settings"));
            } else {
                tvSetting.setText(getString(R.string.setting));
            }
        }
        if (tvLocation != null) {
            if (!"".equals(getLabelString("label_location")) && getLabelString("label_location") != null) {
                tvLocation.setText(getLabelString("label_location"));
            } else {
                tvLocation.setText(getString(R.string.location));
            }
        }
        if (tvLanguage != null) {
            if (!"".equals(getLabelString("label_language")) && getLabelString("label_language") != null) {
                tvLanguage.setText(getLabelString("label_language"));
            } else {
                tvLanguage.setText(getString(R.string.language));
            }
        }
        if (tvOK != null) {
            if (!"".equals(getLabelString("label_ok")) && getLabelString("label_ok") != null) {
                tvOK.setText(getLabelString("label_ok"));
            } else {
                tvOK.setText(getString(R.string.ok));
            }
        }

        TextView tvHeaderFav = (TextView) findViewById(R.id.tvHeaderFav);
        if (tvHeaderFav != null) {
            if (!"".equals(getLabelString("label_myfavorite")) && getLabelString("label_myfavorite") != null) {
                tvHeaderFav.setText(getLabelString("label_myfavorite"));
            } else {
                tvHeaderFav.setText(getString(R.string.my_favorite));
            }
        }

        TextView tvGetDirection = (TextView) findViewById(R.id.tvGetDirection);
        if (tvGetDirection != null) {
            if (!"".equals(getLabelString("label_get_direction")) && getLabelString("label_get_direction") != null) {
                tvGetDirection.setText(getLabelString("label_get_direction"));
            } else {
                tvGetDirection.setText(getString(R.string.get_direction));
            }
        }

    }

    // Progress Dialog

    class RunShowLoader implements Runnable {
        private String strMsg;
        private boolean isCancalable = true;

        /**
         * isCancalable decides whether the back key can dismiss the dialog; showProgressDialog
         * always passes false.
         */
        public RunShowLoader(String strMessage, boolean isCancalable) {
            this.strMsg = strMessage;
            this.isCancalable = isCancalable;
        }

        @Override
        public void run() {
            try {
                // A new dialog is made only when none exists or the current one is hidden, so
                // repeated show calls do not stack dialogs and a showing dialog keeps its first
                // message.
                if (progressdialog == null || (progressdialog != null && !progressdialog.isShowing())) {
                    progressdialog = ProgressDialog.show(MainFragmentActivity.this, "", strMsg);
                    progressdialog.setCancelable(isCancalable);
                }
            } catch (Exception e) {
                // If showing fails, the field is cleared so the next call starts over with a new
                // dialog.
                progressdialog = null;
                e.printStackTrace();
            }
        }
    }

    public void showProgressDialog(String strMessage) {
        // Posted to the UI thread, so it may be called from any thread; the dialog it shows cannot
        // be cancelled by the user.
        this.runOnUiThread(new RunShowLoader(strMessage, false));
    }

    public void hideProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressdialog != null && progressdialog.isShowing()) {
                        progressdialog.dismiss();
                    }
                    // The field is cleared even when the dialog was not showing, so the next
                    // showProgressDialog builds a fresh one.
                    progressdialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tells whether or not some Internet Connection is available.
     *
     * @return true if some Internet Connection is available.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Either the mobile or the Wi-Fi network connected counts as online.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                // Wi-Fi is checked only when mobile is not connected; other network types are
                // never checked and leave status false.
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, for example a null connectivity service, counts as offline.
            return false;
        }
        return status;
    }

}
