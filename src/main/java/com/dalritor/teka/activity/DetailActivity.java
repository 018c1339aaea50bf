/*
 * Shows one product's details, fetched from the server by the row id in the launching intent, and
 * lets the user favorite it, open its PDF or manual, view its dimensions, and share it by email,
 * Facebook or Pinterest. Both onCreate and onResume run setupUI, which binds the views and touch
 * handlers, opens the favorites preferences and posts the product request. GetProductListener
 * parses the reply into pd, and the handlers that use it return early while it is still null.
 * Favorites are stored as four parallel comma-separated strings in the "param" preferences; addFav
 * appends to them and delFav rebuilds them without this product. PDFs go through a
 * storage-permission check, are downloaded with PRDownloader under external storage, and are
 * opened through a FileProvider URI.
 */
package com.dalritor.teka.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.text.Html;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.pinterest.pinit.PinItButton;
import com.pinterest.pinit.PinItListener;
import com.dalritor.teka.AppSetting;
import com.dalritor.teka.Const;
import com.dalritor.teka.Loger.Logger;
import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.Favorite;
import com.dalritor.teka.model.InputItem;
import com.dalritor.teka.model.Product;
import com.dalritor.teka.model.ProductElement;
import com.dalritor.teka.util.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * server_url, language_code, imageLoader, options, the menu-selection flags and the
 * progress-dialog methods used here are not declared in this class and come from MainActivity's
 * hierarchy.
 */
public class DetailActivity extends MainActivity {

    /**
     * Facebook permission names passed to FBActivity.hasPermission. createAlbums needs this one,
     * and postPhoto needs it together with readPermission. Being static, the array is shared by
     * every instance.
     */
    public static String[] publishPermission = {"publish_actions"};


    /**
     * Read permission that postPhoto checks alongside publishPermission before it posts the image.
     */
    public static String[] readPermission = {"user_photos"};
    /**
     * Request code that loginFB passes to startActivityForResult when it opens FBActivity with the
     * "OPEN" command.
     */
    private static final int loginCode = 1;
    /**
     * Request code that both permission requests pass to startActivityForResult, so the two cannot
     * be told apart by code.
     */
    private static final int askCode = 2;
    /**
     * Set by askPublishPermFB and askReadPermFB before they check the permission. It is static, so
     * one value is shared across all instances of this activity.
     */
    private static AsyncTask<Void, Void, Void> pendingTask;
    private TextView tvHeader, tvDescription;
    /**
     * btnPin is the view that initialSharePinterest casts to PinItButton and draws at alpha 0,
     * while btnPinShow carries its visible pressed and unpressed images.
     */
    private ImageView ivProduct, ivNew, btnFB, btnMail, btnPinShow,
            btnDimension, btnPDF, btnManual, btnFavorite, btnShare, btnPin,btnSetting;
    private WebView wvDescription;
    /**
     * Null until the first product response is parsed; the dimension, manual, PDF, email and
     * Facebook handlers and addFav do nothing while it is null.
     */
    public ProductElement pd;
    /**
     * Row id from the "row_pd" intent extra. It is sent in the product request and compared, as a
     * whole string, against each stored favorite id.
     */
    private String paramId;
    /**
     * Whether paramId is among the stored favorite ids at the last checkFav; the add and remove
     * dialogs flip it again when their OK button is pressed.
     */
    private boolean isFav;
    private SharedPreferences favorite;
    /**
     * Scratch strings that addFav and delFav fill before writing them to the preferences; each
     * call resets them first, so nothing carries over between calls.
     */
    private String fav_type = "";
    private String fav_id = "";
    private String fav_name = "";
    private String fav_thumb = "";
    private PinItButton pinIt;
    /**
     * Directory for the PNG that prepareEmail writes; both prepareEmail and onResume append
     * "TekaFile.PNG" to this string directly, with no separator added in between.
     */
    private String gRootPath = Environment.getExternalStorageDirectory() + "/" + AppSetting.ROOTPATH_APP;
    private RelativeLayout layoutShareBubble;
    /**
     * Path of the last PNG that prepareEmail wrote. It is static, so the value outlives and is
     * shared by instances.
     */
    public static String imgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so that the activity is set up before the layout is inflated
        // and views are looked up in setupUI.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        if (isNetworkOnline()) {
            // The Pinterest SDK is configured statically here, before initialSharePinterest
            // configures the button, and only when a network is available.
            PinItButton.setPartnerId("YOUR_PINTEREST_PARTNER_ID");
            PinItButton.setDebugMode(true);

            Logger.Log("publishPermission",publishPermission.toString());
            Logger.Log("readPermission",readPermission.toString());
        } else {
            // onCreate already runs on the UI thread, so runOnUiThread runs this block at once
            // rather than queuing it. The dialog cannot be cancelled, so its OK button is the only
            // way to close it.
            runOnUiThread(new Runnable() {
                public void run() {
                    hideProgressDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                    builder.setTitle(getString(R.string.network_error))
                            .setMessage(getString(R.string.concect_internet))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent newIntent = new Intent(DetailActivity.this,HomeActivity.class);
                                    // With CLEAR_TOP, if HomeActivity is already in the back
                                    // stack, every activity above it is finished and the user
                                    // returns to that instance.
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(newIntent);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        // setupUI runs whether or not the network check passed; loadProduct then checks the
        // network again and shows its own offline dialog. onResume also calls setupUI, so each
        // return to this screen rebinds the views and requests the product again.
        setupUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the PNG that prepareEmail writes, so a stale image is not left behind from an
        // earlier visit. The path is gRootPath with the file name appended directly.
        File file =new File(gRootPath + "TekaFile.PNG");
        if (file.exists()){
            file.delete();
        }
        // checkFav reads favorite and paramId; on the first resume both are already set by the
        // setupUI call in onCreate, which always runs first.
        checkFav();
        setupUI();
    }

    /**
     * Order matters: initSharePreferences must run before initialParam, because initialParam calls
     * checkFav and checkFav reads favorite. initialUI must bind the buttons before checkFav and
     * loadProduct's callbacks update them.
     */
    private void setupUI() {

        setLanguagePreferences();
        setLabelString();
        initSharePreferences();
        initialUI();
        initialParam();

    }

    private void initSharePreferences() {
        favorite = getSharedPreferences("param", Context.MODE_PRIVATE);
    }

    /**
     * If the intent has no "row_pd" extra, paramId is null; checkFav then matches no stored id and
     * the request carries a null row id.
     */
    public void initialParam() {
        paramId = getIntent().getStringExtra("row_pd");
        // These inherited flags mark the product menu as the active one while this screen is
        // shown.
        isSelectProductMenu = true;
        isSelectTubeMenu = false;
        checkFav();
        loadProduct(paramId);
    }

    /**
     * Only binds views and sets their look; no product data is shown here, because that waits for
     * setContent after the response arrives.
     */
    private void initialUI() {
        tvHeader = (TextView) findViewById(R.id.tvHeader);
        ivProduct = (ImageView) findViewById(R.id.ivProduct);
        ivNew = (ImageView) findViewById(R.id.ivNew);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        wvDescription = (WebView) findViewById(R.id.wvDescription);
        layoutShareBubble = (RelativeLayout)findViewById(R.id.layoutShareBubble);
        btnFB = (ImageView) findViewById(R.id.btnFB);
        btnMail = (ImageView) findViewById(R.id.btnMail);
        btnPin = (ImageView) findViewById(R.id.btnPin);
        btnPinShow = (ImageView) findViewById(R.id.btnPinShow);
        btnDimension = (ImageView) findViewById(R.id.btnDimension);
        btnPDF = (ImageView) findViewById(R.id.btnPDF);
        btnManual = (ImageView) findViewById(R.id.btnManual);
        btnFavorite = (ImageView) findViewById(R.id.btnFavorite);
        btnShare = (ImageView) findViewById(R.id.btnShare);
        btnSetting=(ImageView)findViewById(R.id.btnSetting);
        // The settings button is hidden on this screen.
        btnSetting.setVisibility(View.GONE);
        wvDescription.getSettings().setDefaultTextEncodingName("utf-8");
        // A transparent WebView background lets the layout behind the description show through.
        wvDescription.setBackgroundColor(Color.TRANSPARENT);
        setButtonTouch();
        // At this point isFav still holds its previous value (false on first launch); checkFav
        // corrects the icon once initialParam runs.
        updateButtonFav();
    }

    /**
     * Each listener shows the pressed drawable on DOWN and MOVE and the normal one on UP, then
     * acts on UP. Returning true consumes every event, so the views' own click handling never sees
     * these touches. That is why btnPin needs an explicit performClick. ACTION_UP goes to the view
     * that received DOWN, so releasing the finger away from the button still triggers it.
     */
    private void setButtonTouch() {

        btnFB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnFB.setImageDrawable(getResources().getDrawable(R.drawable.button_facebook_se));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        btnFB.setImageDrawable(getResources().getDrawable(R.drawable.button_facebook_se));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnFB.setImageDrawable(getResources().getDrawable(R.drawable.button_facebook_un));
                        // shareFacebook does not read its View argument, so null is enough here.
                        shareFacebook(null);
                        break;
                }
                return true;
            }
        });

        // Touches land on btnPin, which is drawn at alpha 0 but still receives them. The feedback
        // is therefore drawn on btnPinShow, and performClick hands the tap to the PinItButton's
        // own click handling, because returning true stops that from running.
        btnPin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnPinShow.setImageDrawable(getResources().getDrawable(R.drawable.button_pin_se));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        btnPinShow.setImageDrawable(getResources().getDrawable(R.drawable.button_pin_se));
                        break;
                    case MotionEvent.ACTION_UP:
                        btnPinShow.setImageDrawable(getResources().getDrawable(R.drawable.button_pin_un));
                        btnPin.performClick();
                        break;
                }
                return true;
            }
        });

        btnMail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_email_se));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_email_se));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_email_un));
                        // shareEmail does not read its View argument; it returns without a dialog
                        // when offline or while pd is null.
                        shareEmail(null);
                        break;
                }
                return true;
            }
        });

        btnDimension.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_dimension_se));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_dimension_se));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_dimension));
                        // Nothing opens before the product has loaded.
                        if (pd == null) {
                            break;
                        }
                        // The whole loaded ProductElement is passed as the "product" extra, so
                        // DimensionActivity works from pd rather than looking up paramId again.
                        Intent intent = new Intent(getApplicationContext(), DimensionActivity.class);
                        intent.putExtra("product", pd);
                        Logger.Log("product", String.valueOf(pd));
                        startActivity(intent);
                        break;
                }
                return true;
            }
        });

        btnManual.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_manual_se));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_manual_se));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_manual));
                        // A manual is either a PDF to download or a ManualActivity screen,
                        // depending on is_manual_pdf. Nothing opens before the product has loaded.
                        if (pd == null) {
                            break;
                        }
                        if(pd.is_manual_pdf){
                            // The saved file name comes from a string resource, so every product's
                            // manual PDF gets the same name, inside a folder named after the
                            // product.
                            clickPDF(pd.manual_pdf,getString(R.string.download_file_name_manual_pdf));
                        }else {
                            Intent intent = new Intent(getApplicationContext(), ManualActivity.class);
                            intent.putExtra("product", pd);
                            startActivity(intent);
                        }

                        break;
                }
                return true;
            }
        });

        btnPDF.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_pdf_se));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_pdf_se));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_pdf));
                        if (pd == null) {
                            break;
                        }
                        // The product PDF uses a different name resource from the manual, so both
                        // can sit in the same product folder.
                        clickPDF(pd.pdf,getString(R.string.download_file_name_pdf));
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Posts row_pd and language_code to server_url + API_PRODUCT; the reply goes to
     * GetProductListener, which hides the progress dialog. When offline, it hides any dialog that
     * is already showing and shows the same non-cancelable "go home" alert as onCreate.
     */
    private void loadProduct(final String rowId) {
        if (isNetworkOnline()) {

            // runOnUiThread keeps the dialog call on the UI thread, whatever thread loadProduct is
            // called from.
            runOnUiThread(new Runnable() {
                public void run() {
                    showProgressDialog(Const.LOADING);
                }
            });

            String url = server_url + Const.API_PRODUCT;
            ArrayList<InputItem> inputs = new ArrayList<InputItem>();
            inputs.add(new InputItem("row_pd", rowId));
            inputs.add(new InputItem("language_code", language_code));
            HttpCall.RQ_POST(url, inputs, new GetProductListener(), null);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    hideProgressDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                    builder.setTitle(getString(R.string.network_error))
                            .setMessage(getString(R.string.concect_internet))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent newIntent = new Intent(DetailActivity.this,HomeActivity.class);
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(newIntent);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    /**
     * Any code other than 200 only hides the dialog: pd and the screen keep their previous state
     * and no message appears. setContent posts its view updates through runOnUiThread, so this
     * callback works on whatever thread HttpCall delivers it.
     */
    public class GetProductListener extends HttpRQListener {
        @Override
        public void onComplete(int code, final String response, Object obj) {
            hideProgressDialog();
            if (code == HttpURLConnection.HTTP_OK) {
                ProcessJsonProduct(response);
            }
        }
    }

    /**
     * Only the first product in the response is shown. On a JSONException, or a response without
     * a product, the previous pd and screen stay as they are.
     */
    private void ProcessJsonProduct(String response) {
        try {
            final JSONObject res = new JSONObject(response);
            Product result = new Product(res);
            // pd must be assigned before initialSharePinterest and setContent, because both read
            // it. If get(0) throws, neither of them runs.
            pd=result.product.get(0);
            initialSharePinterest();
            setContent();
        } catch (JSONException | IndexOutOfBoundsException e) {
        }
    }

    /**
     * Builds a full HTML page around pd.detail, which is inserted without escaping, so the
     * server's markup renders as-is. The page embeds a font-face that loads from the app's assets.
     * The header, the "new" badge and the image are set in the same UI-thread block.
     */
    private void setContent(){
        runOnUiThread(new Runnable() {
            public void run() {
                tvHeader.setText(pd.pd_name);
                if (pd.is_new) {
                    ivNew.setVisibility(View.VISIBLE);
                } else {
                    ivNew.setVisibility(View.GONE);
                }
                // The image is loaded by the inherited imageLoader using the inherited display
                // options; the call returns before the image arrives.
                imageLoader.displayImage(pd.image_large, ivProduct, options);

                // The font depends on language_code, compared case-insensitively. For example,
                // "TH" lowercases to "th" and selects Kanit-Regular.ttf, while "en" falls through
                // to Exo-Regular.ttf. The body text is justified at medium size.
                String css = "@font-face {" +
                        "font-family: MyFont;" +
                        "src: url(\"file:///android_asset/fonts/"+ ((language_code.toLowerCase().equals("th"))? "Kanit-Regular.ttf" : "Exo-Regular.ttf") +"\")}" +
                        "body {font-family: MyFont;font-size: medium;text-align: justify;}";
                String head = "<html><head><style type=\"text/css\">"+css+"</style></head><body>";
                String html = head+pd.detail+"</body></html>";
                // With a null base URL, the page is loaded as data with text/html and UTF-8, which
                // matches the default encoding set on the WebView in initialUI.
                wvDescription.loadDataWithBaseURL(null,html, "text/html", "UTF-8", null);
                wvDescription.setLeft(0);
            }
        });

    }

    /**
     * Dispatches on the view's id: the favorite and share buttons are handled, and any other id
     * does nothing.
     */
    public void clickMenuDetail(View v) {
        switch (v.getId()) {
            case R.id.btnFavorite:
                clickFav(v);
                break;
            case R.id.btnShare:
                clickShare(v);
                break;
        }
    }

    /**
     * The choice relies on isFav, which reflects the stored list at the last checkFav and is
     * flipped again by the confirmation dialogs.
     */
    public void clickFav(View v) {
        if (isFav) {
            delFav();
        } else {
            addFav();
        }
    }

    /**
     * Toggles the share bubble together with the share icon's selected state. postPhoto's
     * completion dialog calls this with null to toggle the bubble again.
     */
    public void clickShare(View v) {
        if (layoutShareBubble.getVisibility() != View.VISIBLE) {
            btnShare.setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_share_se));
            layoutShareBubble.setVisibility(View.VISIBLE);
        } else {
            btnShare.setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_share));
            layoutShareBubble.setVisibility(View.GONE);
        }
    }

    /**
     * An empty URL only shows a toast. pdfUrl must not be null, because length() is called on it
     * directly.
     */
    public void clickPDF(String pdfUrl,String pdfType){
        if(pdfUrl.length()>0){
            checkPermission(pdfUrl,pdfType);
        }else{
            Toast.makeText(this,getString(R.string.error_no_pdf), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * fileName carries the URL passed to clickPDF. Runtime permission is requested only on API 23
     * and later; on older versions WRITE_EXTERNAL_STORAGE is granted at install, so the download
     * starts at once. If the user denies it, nothing is downloaded, and TedPermission is given the
     * denied message to show.
     */
    private void checkPermission(final String fileName, final String pdfType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                TedPermission.with(DetailActivity.this)
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                downloadPDF(fileName, pdfType);
                            }

                            @Override
                            public void onPermissionDenied(List<String> deniedPermissions) {

                            }
                        })
                        .setDeniedMessage(getString(R.string.permission_storage_title))
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .check();
            }else {
                downloadPDF(fileName, pdfType);
            }
        }else {
            downloadPDF(fileName, pdfType);
        }
    }

    /**
     * Saves to <external storage>/ROOTPATH_APP/<pd.pd_name>/<pdfType>, creating the folders first.
     * On completion it opens the file in a PDF viewer through a content URI. pd must be non-null,
     * since its name is used in the path. On error, the progress dialog is hidden and no message
     * is shown.
     */
    private void downloadPDF(String url,String pdfType){
        showProgressDialog(Const.LOADING);
        String rootPath = Environment.getExternalStorageDirectory()+"/"+AppSetting.ROOTPATH_APP+"/"+pd.pd_name+"/";
        File dir = new File(rootPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        PRDownloader.download(url, rootPath, pdfType)
                .build()
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        hideProgressDialog();
                        // rootPath already ends with "/", so this path has a doubled separator;
                        // for example ".../Oven/" + "/" + "manual.pdf". java.io.File collapses it
                        // to a single "/".
                        File file=new File(rootPath+"/"+pdfType);
                        // The authority string must match a FileProvider declared for the app, and
                        // the file must lie inside a path that provider exposes; otherwise
                        // getUriForFile throws IllegalArgumentException.
                        Uri pdfUri= FileProvider.getUriForFile(DetailActivity.this,
                                "com.dalritor.teka.provider", file);
                        Intent intentPDF = new Intent(Intent.ACTION_VIEW);
                        intentPDF.setDataAndType(pdfUri, "application/pdf");
                        // NO_HISTORY keeps the viewer out of the back stack.
                        // GRANT_READ_URI_PERMISSION lets the receiving app read the content URI
                        // without holding a storage permission itself.
                        intentPDF.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intentPDF.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intentPDF);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        hideProgressDialog();
                    }


                });
    }

    /**
     * Compares whole comma-separated entries, not substrings. For example, stored "3,12" with
     * paramId "12" gives true, while stored "1,123" with paramId "12" gives false. An empty stored
     * string goes straight to false without splitting.
     */
    private void checkFav() {
        if (!"".equals(favorite.getString("fav_id", ""))) {
            if (Arrays.asList(favorite.getString("fav_id", "").split(",")).contains(paramId)) {
                isFav = true;
            } else {
                isFav = false;
            }
        } else {
            isFav = false;
        }

        // btnFavorite is looked up again here, so this works even when checkFav runs from onResume
        // before setupUI rebinds the views.
        btnFavorite = (ImageView) findViewById(R.id.btnFavorite);
        updateButtonFav();
    }

    /**
     * The "_se" drawable marks the product as a favorite; the plain drawable marks it as not a
     * favorite.
     */
    private void updateButtonFav() {
        if (isFav) {
            btnFavorite.setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_favorite_se));
        } else {
            btnFavorite.setImageDrawable(getResources().getDrawable(R.drawable.menu_detail_favorite));
        }
    }

    /**
     * Appends this product to all four parallel lists in the same order, so the indexes stay
     * aligned. Example: stored fav_id "3", paramId "12" gives "3,12". Commas are taken out of the
     * name, as they separate entries, and fav_type alone tells whether a list is empty, as a name or
     * thumb may be "". The product is not checked for being stored already. When pd is still null,
     * nothing is stored and no dialog is shown.
     */
    private void addFav() {
        fav_type = "";
        fav_id = "";
        fav_name = "";
        fav_thumb = "";
        if (pd != null) {
            if (!"".equals(favorite.getString("fav_type", ""))) {
                fav_type = favorite.getString("fav_type", "") + ",product";
            } else {
                fav_type = "product";
            }

            if (!"".equals(favorite.getString("fav_id", ""))) {
                fav_id = favorite.getString("fav_id", "") + "," + paramId;
            } else {
                fav_id = paramId;
            }

            if (!"".equals(favorite.getString("fav_type", ""))) {
                // The name and thumb branches test fav_type, not their own keys, so all four lists
                // switch from "first entry" to "append with a comma" together.
                fav_name = favorite.getString("fav_name", "") + "," + pd.pd_name.replace(",", " ");
            } else {
                fav_name = pd.pd_name.replace(",", " ");
            }

            if (!"".equals(favorite.getString("fav_type", ""))) {
                fav_thumb = favorite.getString("fav_thumb", "") + "," + pd.image_cover;
            } else {
                fav_thumb = pd.image_cover;
            }

            SharedPreferences.Editor editor = favorite.edit();
            editor.putString("fav_type", fav_type);
            editor.putString("fav_id", fav_id);
            editor.putString("fav_name", fav_name);
            editor.putString("fav_thumb", fav_thumb);
            // commit writes the preferences synchronously, so the stored lists are already updated
            // when the dialog appears.
            editor.commit();

            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                    builder.setTitle(getString(R.string.complete))
                            .setMessage(getString(R.string.fav_complete))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // isFav flips only when OK is pressed. Because the dialog
                                    // cannot be cancelled, OK is the only way out, so the icon
                                    // updates after every successful add.
                                    isFav = !isFav;
                                    updateButtonFav();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    private void delFav() {
        // When no favorites are stored (fav_type is empty), nothing is written and no dialog
        // appears, so isFav and the icon stay unchanged.
        fav_type = favorite.getString("fav_type", "");
        fav_id = favorite.getString("fav_id", "");
        fav_name = favorite.getString("fav_name", "");
        fav_thumb = favorite.getString("fav_thumb", "");

        if (fav_type != null && !"".equals(fav_type)) {
            // The four preference strings are parallel comma-separated lists. Entry i of each
            // belongs to the same favorite, so the same index must be read from all four. A value
            // that contains a comma would shift every entry after it. The -1 limit keeps trailing
            // empty names and thumbs.
            String[] _fav_type = fav_type.split(",");
            String[] _fav_id = fav_id.split(",");
            String[] _fav_name = fav_name.split(",", -1);
            String[] _fav_thumb = fav_thumb.split(",", -1);
            ArrayList<Favorite> favs = new ArrayList<Favorite>();
            // Every entry whose id equals paramId is dropped, including any duplicates left by
            // repeated adds. For example, ids "3,12,12" with paramId "12" keep only the entry for
            // "3".
            for (int i = 0; i < _fav_type.length; i++) {
                if (!_fav_id[i].equals(paramId)) {
                    favs.add(new Favorite(_fav_type[i], _fav_id[i], _fav_name[i], _fav_thumb[i]));
                }
            }

            fav_type = "";
            fav_id = "";
            fav_name = "";
            fav_thumb = "";

            // The lists are rebuilt with commas only between entries, the first with none. If
            // every entry was removed, all four keys are written as "", which checkFav and addFav
            // treat as an empty list.
            if (favs.size() > 0) {
                for (int i = 0; i < favs.size(); i++) {
                    if (i == 0) {
                        fav_type = favs.get(i).type;
                        fav_id = favs.get(i).id;
                        fav_name = favs.get(i).name;
                        fav_thumb = favs.get(i).thumb;
                    } else {
                        fav_type = fav_type + "," + favs.get(i).type;
                        fav_id = fav_id + "," + favs.get(i).id;
                        fav_name = fav_name + "," + favs.get(i).name;
                        fav_thumb = fav_thumb + "," + favs.get(i).thumb;
                    }
                }
            }

            SharedPreferences.Editor editor = favorite.edit();
            editor.putString("fav_type", fav_type);
            editor.putString("fav_id", fav_id);
            editor.putString("fav_name", fav_name);
            editor.putString("fav_thumb", fav_thumb);
            editor.commit();

            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                    builder.setTitle(getString(R.string.complete))
                            .setMessage(getString(R.string.unfav_complete))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // As in addFav, the icon changes only after the user presses
                                    // OK in this non-cancelable dialog.
                                    isFav = !isFav;
                                    updateButtonFav();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    /**
     * Called after each successful product parse. When pd is null, the button gets an empty image
     * URL and no description. The description joins pd_name, a space, the share text and the share
     * link, with no space between the last two. Alpha 0 hides the button while it still takes
     * touches.
     */
    public void initialSharePinterest(){
        pinIt=(PinItButton)findViewById(R.id.btnPin);
        String image_large="";
        if(pd!=null){
            image_large=pd.image_large;
            pinIt.setDescription(pd.pd_name+" "+getResources().getString(R.string.share_text)+getResources().getString(R.string.share_link));
        }
        pinIt.setImageUrl(image_large);
        pinIt.setUrl(getString(R.string.share_link));
        pinIt.setListener(_pinListener);
        pinIt.setAlpha(0);
    }

    /**
     * Mirrors the Pinterest flow on the visible btnPinShow: the pressed image while pinning, and
     * the normal image when pinning completes or throws. Each callback calls super first.
     */
    PinItListener _pinListener = new PinItListener(){
        @Override
        public void onStart() {
            super.onStart();
            btnPinShow.setImageDrawable(getResources().getDrawable(R.drawable.button_pin_se));
        }

        @Override
        public void onComplete(boolean completed) {
            super.onComplete(completed);
            btnPinShow.setImageDrawable(getResources().getDrawable(R.drawable.button_pin_un));
        }

        @Override
        public void onException(Exception e) {
            super.onException(e);
            btnPinShow.setImageDrawable(getResources().getDrawable(R.drawable.button_pin_un));
        }
    };

    /**
     * Writes the large product image as a PNG at quality 100 into gRootPath + "TekaFile.PNG",
     * replacing any earlier file. imgPath is static, so it is shared by all instances. It keeps
     * its old value when the bitmap cannot be fetched.
     */
    public void prepareEmail() {
        // Creates the folder chain for gRootPath when it is missing, so that FileOutputStream can
        // create the file.
        File file = new File(gRootPath);

        if(!file.exists()) {
            file.mkdirs();
        }

        String fileName = "TekaFile.PNG";
        File myFile = new File(gRootPath + fileName);

        if(myFile.exists()) {
            myFile.delete();
        }
        // pd must be non-null here. If the bitmap comes back null, no file is written and imgPath
        // is left unchanged.
        Bitmap imageLarge = BitmapUtils.getBitmapFromURL(pd.image_large);
        if(imageLarge!=null) {
            try {
                FileOutputStream fOut = new FileOutputStream(myFile);
                imageLarge.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                // imgPath is assigned as soon as compress returns, before the stream is flushed
                // and closed.
                imgPath = gRootPath + fileName;
                fOut.flush();
                fOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when offline or before the product has loaded. The server sends the mail, and a
     * blank or whitespace-only address sends nothing. The response is not read; it only hides the
     * progress dialog.
     */
    public void shareEmail(View v) {
        if (isNetworkOnline() && pd != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
            String title = "";
            builder.setTitle(title);
            final EditText input = new EditText(DetailActivity.this);
            // The email-address variation only changes the keyboard; the text is not checked for
            // address format here.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            input.setHint(getString(R.string.example_email));
            input.setBackgroundColor(Color.TRANSPARENT);
            builder.setView(input);

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // trim makes an input such as "  " count as empty, so the OK button then
                    // closes the dialog without sending anything.
                    String email = input.getText().toString().trim();
                    if (email.length() > 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showProgressDialog(Const.LOADING);
                            }
                        });

                        String url = server_url + Const.API_EMAIL_SHARE;
                        ArrayList<InputItem> inputs = new ArrayList<InputItem>();
                        inputs.add(new InputItem("language_code", language_code));
                        // The request sends pd.row_id from the loaded product, not paramId from
                        // the intent.
                        inputs.add(new InputItem("row_pd", pd.row_id));
                        inputs.add(new InputItem("email_target", email));
                        HttpCall.RQ_POST(url, inputs, new HttpRQListener() {
                            @Override
                            public void onComplete(int code, String response, Object obj) {
                                // The reply is ignored whatever its code; it is used only to hide
                                // the progress dialog on the UI thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        hideProgressDialog();
                                    }
                                });
                            }
                        }, null);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    public void shareFacebook(View v) {
        // Nothing is shared before the product has loaded.
        if (pd == null) {
            return;
        }
        // Builds a share page link carrying the name, the plain-text description and the cover
        // image as encoded query values. The detail HTML is reduced to text and its newlines
        // become spaces. For example, pd_name "Oven A" becomes title=Oven%20A, because Uri.encode
        // turns a space into %20.
        String shareUrl = server_url + Const.API_FB_SHARE + "?title=" + Uri.encode(pd.pd_name) + "&description=" + Uri.encode(Html.fromHtml(pd.detail).toString().replace("\n", " ")) + "&image=" + Uri.encode(pd.image_cover);
        // Uses the native share dialog when the installed Facebook app supports it; otherwise
        // publishFeedDialog opens the web feed dialog with only the link. The native dialog shows
        // image_large, while the link itself carries image_cover.
        if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog.ShareDialogBuilder shareDialogBuilder =
                    new FacebookDialog.ShareDialogBuilder(this);

            shareDialogBuilder.setName(pd.pd_name);
            shareDialogBuilder.setLink(shareUrl);
            shareDialogBuilder.setPicture(pd.image_large);

            FacebookDialog shareDialog = shareDialogBuilder.build();
            shareDialog.present();
        }else{
            publishFeedDialog(shareUrl);
        }
    }

    private void publishFeedDialog(String link) {
        Bundle params = new Bundle();
        // Only the link is passed to the feed dialog; the name and picture come from whatever page
        // that link serves.
        params.putString("link", link);

        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this,
                Session.getActiveSession(), params))
                .build();
        feedDialog.show();
    }

    private void loginFB() {
        Intent intent = new Intent(DetailActivity.this, FBActivity.class);
        // FBActivity reads the "COMMAND" extra; "OPEN" is sent here with loginCode.
        intent.putExtra("COMMAND", "OPEN");
        startActivityForResult(intent, loginCode);
    }

    /**
     * pendingTask is stored before the check. When the permission is already held, the method
     * returns without opening FBActivity; otherwise it opens FBActivity with "PERMW" under
     * askCode.
     */
    private void askPublishPermFB(AsyncTask<Void, Void, Void> action) {
        pendingTask = action;
        if (FBActivity.hasPermission(publishPermission)) {
            return;
        } else {
            Intent intent = new Intent(DetailActivity.this, FBActivity.class);
            intent.putExtra("COMMAND", "PERMW");
            startActivityForResult(intent, askCode);
        }
    }

    /**
     * Same flow as askPublishPermFB, but it checks readPermission and sends "PERMR".
     */
    private void askReadPermFB(AsyncTask<Void, Void, Void> action) {
        pendingTask = action;
        if (FBActivity.hasPermission(readPermission)) {
            return;
        } else {
            Intent intent = new Intent(DetailActivity.this, FBActivity.class);
            intent.putExtra("COMMAND", "PERMR");
            startActivityForResult(intent, askCode);
        }
    }

    /**
     * The album is created off the main thread, named after the app_name string, and only when
     * publish permission is already held; no result is reported.
     */
    public void createAlbums(View v) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (FBActivity.hasPermission(publishPermission)) {
                    FBActivity.createAlbum(getString(R.string.app_name));
                }
                return null;
            }
        }.execute();
    }

    /**
     * doInBackground runs on a worker thread, so the progress dialog is posted with runOnUiThread.
     * The photo is posted to the Const.FB_ALBUM_NAME album only when both permissions are held. pd
     * must be non-null, since image_large is read from it.
     */
    public void postPhoto(View v) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showProgressDialog(Const.LOADING);
                    }
                });
                if (FBActivity.hasPermission(readPermission) && FBActivity.hasPermission(publishPermission)) {
                    FBActivity.postPhotoPic(Const.FB_ALBUM_NAME, pd.image_large);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
                // once. Pressing OK toggles the share bubble through clickShare.
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                        builder.setTitle(getString(R.string.complete))
                                .setMessage(getString(R.string.post_fb_complete))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        clickShare(null);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        }.execute();
    }

    public void getAlbums(View v) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs the read-permission check on a worker thread and discards its result.
                FBActivity.hasPermission(readPermission);
                return null;
            }
        }.execute();
    }

    /**
     * Only the mobile and Wi-Fi networks are checked, so any other connected network counts as
     * offline. Any exception also returns false.
     */
    @Override
    public boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first; Wi-Fi is checked only when mobile is not connected, and
            // either one being CONNECTED returns true.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
                Logger.Log("Error", "Error");
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    status = true;
                }
                Logger.Log("Error1", "Error1");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.Log("Error2", "Error2");
            return false;
        }

        return status;
    }

}
