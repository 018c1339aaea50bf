/*
 * Shows a camera preview with a product image pinned over it, and turns a shot plus that overlay
 * into a picture for the next screen. onResume starts setup once the tutorial flag is set and
 * camera and storage access is granted; setupUI then builds the labels, the product strip, the
 * overlay and the preview. The product list comes from a POST whose JSON becomes a TryMe shown in
 * a horizontal list, and tapping an item loads its cover image into the overlay. The shutter
 * captures a frame, and onPictureTaken downsamples, rotates and merges it, writes it to external
 * storage and opens CameraDecorActivity with the stored server response.
 */
package com.dalritor.teka.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dalritor.teka.AppSetting;
import com.dalritor.teka.Const;
import com.dalritor.teka.Loger.Logger;
import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.activity.HomeActivity;
import com.dalritor.teka.activity.TutorialActivity;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.InputItem;
import com.dalritor.teka.model.TryMe;
import com.dalritor.teka.model.TryMeProductElement;
import com.dalritor.teka.ui.HorizontalListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends MainActivity implements View.OnClickListener, Camera.PictureCallback {
    private CameraSurfaceView cameraSurfaceView;
    private PinBoardImageView overlayView;
    private ImageView shutterButton;
    private View header;
    private View vChooseItem, menuProductList;
    private TextView tvShowItem;
    private ImageView ivIconShowItem;
    private Animation animProductView;
    /**
     * Flipped at the end of every slide, so it is true while the product strip is hidden and false
     * while it is shown; startChooseAnimation reads it to pick the direction of the next slide.
     */
    private boolean menuProductOut = false;

    private HorizontalListView productListview;
    private TryMe allClipart;
    private TryMeProductListAdapter gAdapter;

    /**
     * Set from GetTryMeListener on HTTP 200 and forwarded by onPictureTaken to
     * CameraDecorActivity; it is static, so every instance shares it, and it stays null until a
     * load succeeds.
     */
    public static String response;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the layout is set here; all setup is left to onResume, which repeats its checks
        // until setupUI has assigned cameraSurfaceView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

    }

    private void checkForShowTutorial() {
        // Any non-empty stored value means the tutorial was seen; otherwise TutorialActivity opens
        // and setup waits for the next onResume, because cameraSurfaceView is still null.
        String tutorial = getSharedPreferences("tutorial", Context.MODE_PRIVATE).getString("tutorial", "");
        if (tutorial != null && !"".equals(tutorial)) {

            checkPermission();
        } else {
            Intent intent = new Intent(getBaseContext(), TutorialActivity.class);
            startActivity(intent);
        }
    }

    private void checkPermission() {
        // Below API 23 permissions are granted at install, so setupUI runs at once; from API 23
        // on, if either permission is missing both are requested, and denial finishes the
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                       setupUI();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        finish();
                    }

                };

                TedPermission.with(CameraActivity.this)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage(getString(R.string.permission_camera_title))
                        .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .check();
            }else {
               setupUI();
            }
        }  else {
            setupUI();
        }
    }

    /**
     * initialCamera runs last and assigns cameraSurfaceView, which onResume treats as the sign
     * that setup is complete.
     */
    private void setupUI() {
        setLanguagePreferences();
        setLabelString();
        initialUI();
        initialOverlay();
        initialCamera();
    }

    private void initialOverlay() {
        overlayView = (PinBoardImageView) findViewById(R.id.overlay);
    }

    private void initialUI() {
        vChooseItem = findViewById(R.id.vChooseItem);
        tvShowItem = (TextView) findViewById(R.id.tvShowItem);
        ivIconShowItem = (ImageView) findViewById(R.id.ivIconShowItem);
        // productListview and menuProductList both reference the same R.id.menuProductList view,
        // one typed for the adapter and one for visibility and height.
        productListview = (HorizontalListView) findViewById(R.id.menuProductList);
        menuProductList = findViewById(R.id.menuProductList);
        header = findViewById(R.id.header);
        // A null or empty server label falls back to the bundled string resource;
        // startChooseAnimation uses the same pattern.
        if (getLabelString("label_select_products") != null && !getLabelString("label_select_products").equals("")) {
            tvShowItem.setText(getLabelString("label_select_products"));
        } else {
            tvShowItem.setText(getString(R.string.select_product));
        }
        // This first call runs with menuProductOut false, so the strip slides away and the flag
        // ends as true.
        startChooseAnimation();
        loadTryMe();
    }

    private void initialCamera() {
        FrameLayout previewLayout = (FrameLayout) findViewById(R.id.camera_preview);
        cameraSurfaceView = new CameraSurfaceView(this);
        previewLayout.addView(cameraSurfaceView);
        shutterButton = (ImageView) findViewById(R.id.shutter_button);
        shutterButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the shutter button registers this listener, so every click here means a capture.
        takePicture();
        Logger.Log("OnClick", v.toString());
    }

    private void takePicture() {
        showProgressDialog(Const.LOADING);
        // The shutter stays disabled until onPictureTaken re-enables it, so a second tap cannot
        // start another capture while one is in progress.
        shutterButton.setEnabled(false);
        cameraSurfaceView.takePicture(this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {


        BitmapFactory.Options options = new BitmapFactory.Options();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The target size is the screen size capped at 1280 by 720; a 1080 by 1920 screen gives
        // reqWidth 1080 and reqHeight 720.
        int reqWidth = size.x;
        int reqHeight = size.y;

        if (reqWidth > 1280) {
            reqWidth = 1280;
        } else {
            reqWidth = size.x;
        }
        if (reqHeight > 720) {
            reqHeight = 720;
        } else {
            reqHeight = size.y;
        }
        // This full decode fills options.outWidth and outHeight for calculateInSampleSize; the
        // bitmap is recycled straight away.
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        bm.recycle();
        // The second decode applies inSampleSize, so a 4000 by 3000 frame with sample size 2
        // arrives as 2000 by 1500.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // The 90 degree turn swaps the sides, so 2000 by 1500 becomes 1500 by 2000 before the
        // overlay is drawn on it.
        Bitmap rotatedBitmap = Bitmap.createBitmap(decodedByte, 0, 0, decodedByte.getWidth(), decodedByte.getHeight(), matrix, true);
        Bitmap merge = overlay(rotatedBitmap, overlayView.getBitmap());
        // The merged image is scaled to the preview width and to the preview height minus the
        // header height.
        Bitmap temp =  Bitmap.createScaledBitmap(merge, cameraSurfaceView.getWidth(), cameraSurfaceView.getHeight() -header.getHeight(), true);


        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect here.
        temp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        try {
            // The folder is created when missing; every capture overwrites tempfile.jpg in it.
            String root = Environment.getExternalStorageDirectory() + "/" + AppSetting.ROOTPATH_APP + "/";
            File saveDir = new File(root);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            File file = new File(root, "tempfile.jpg");
            FileOutputStream fOut = new FileOutputStream(file);
            fOut.write(byteArray);
            fOut.close();
            // This media scan broadcast makes the saved file visible to gallery apps.
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        } catch (IOException e) {
            // A write failure is only logged, and the flow still goes on to CameraDecorActivity.
            e.printStackTrace();
        }
        hideProgressDialog();
        shutterButton.setEnabled(true);
        Intent intent = new Intent(CameraActivity.this, CameraDecorActivity.class);
        // The response may still be null if the product list never loaded successfully.
        intent.putExtra("response", response);
        startActivity(intent);

    }

    /**
     * Returns the largest power of two that keeps both halved sides above the request; for 4000 by
     * 3000 against 1080 by 720, halves are 2000 and 1500, step 1 passes (1500>720, 2000>1080),
     * step 2 fails (1000 is not above 1080), so the result is 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within the requested size keeps inSampleSize 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    public void playChooseAnim(View view) {
        startChooseAnimation();
    }

    private void startChooseAnimation() {

        // The slide distance is the list's measured height; the translation is applied to
        // vChooseItem rather than to the list itself.
        int animY = menuProductList.getMeasuredHeight();
        if (menuProductOut) {
            if (getLabelString("label_hide_products") != null && !getLabelString("label_hide_products").equals("")) {
                tvShowItem.setText(getLabelString("label_hide_products"));
            } else {
                tvShowItem.setText(getString(R.string.hide_product));
            }
            ivIconShowItem.setImageDrawable(getResources().getDrawable(R.drawable.button_choose_item_icon_hide));
            // A hidden strip slides from animY back to 0 and is made visible before the animation
            // starts.
            animProductView = new TranslateAnimation(0, 0, animY, 0);
            menuProductList.setVisibility(View.VISIBLE);
            Logger.Log("menuProductOut", String.valueOf(menuProductOut));
        } else {
            if (getLabelString("label_select_products") != null && !getLabelString("label_select_products").equals("")) {
                tvShowItem.setText(getLabelString("label_select_products"));
            } else {
                tvShowItem.setText(getString(R.string.select_product));
            }

            ivIconShowItem.setImageDrawable(getResources().getDrawable(R.drawable.button_choose_item_icon_show));
            // A shown strip slides from 0 down to animY; its visibility changes only in
            // onAnimationEnd.
            animProductView = new TranslateAnimation(0, 0, 0, animY);
            Logger.Log("menuProductIN", String.valueOf(menuProductOut));
        }
        animProductView.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The flag flips only when the slide ends, so the visibility branch below sees the
                // new state.
                menuProductOut = !menuProductOut;

                if (menuProductOut) {
                    menuProductList.setVisibility(View.GONE);
                    menuProductList.setFocusable(false);
                    Logger.Log("menuProductOut", "menuProductOut");
                } else {
                    menuProductList.setVisibility(View.VISIBLE);
                    Logger.Log("!menuProductOut", "!menuProductOut");
                }

                // This drops the translation that setFillAfter kept on vChooseItem.
                vChooseItem.clearAnimation();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animProductView.setDuration(500);
        // setFillAfter keeps the end position of the slide until clearAnimation removes it.
        animProductView.setFillAfter(true);
        vChooseItem.startAnimation(animProductView);
    }

    private void loadTryMe() {
        // When offline, a dialog that cannot be cancelled is shown, and its OK button returns to
        // HomeActivity with FLAG_ACTIVITY_CLEAR_TOP.
        if (isNetworkOnline()) {
            showProgressDialog(Const.LOADING);
            String path = server_url + Const.API_CAMERA;
            ArrayList<InputItem> parameters = new ArrayList<InputItem>();
            parameters.add(new InputItem("language_code", language_code));
            GetTryMeListener listener = new GetTryMeListener();
            // The request posts language_code, and the result arrives in GetTryMeListener.
            HttpCall.RQ_POST(path, parameters, listener, null);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    AlertDialog.Builder nonetwork = new AlertDialog.Builder(CameraActivity.this);
                    nonetwork.setTitle(getString(R.string.network_error))
                            .setMessage(getString(R.string.concect_internet))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(CameraActivity.this, HomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                    AlertDialog alertDialog = nonetwork.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Hides the progress dialog whatever the status; a status other than 200 is only logged, so
     * the strip stays empty.
     */
    public class GetTryMeListener extends HttpRQListener {
        @Override
        public void onComplete(int statusCode, final String response_text, Object extra) {
            hideProgressDialog();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // The response is stored before the UI work is posted, so onPictureTaken can
                // forward it later.
                response = response_text;
                // Parsing and adapter setup are posted with runOnUiThread, so they run on the main
                // thread whatever thread calls onComplete.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProcessJsonTryMe(response_text);
                        Logger.Log("Load img ", response);
                    }
                });
            } else {
                Logger.Log("Error pic show offine", "Error pic");
            }
        }
    }

    /**
     * A JSON error is only printed, which leaves allClipart and the list unchanged.
     */
    public void ProcessJsonTryMe(String response) {
        try {
            JSONObject allObject = new JSONObject(response);
            Logger.Log("allObject", allObject.toString());
            allClipart = new TryMe(allObject);
            Logger.Log("allClipart", allClipart.toString());
            setClipartList();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void setClipartList() {
        hideProgressDialog();
        // The adapter keeps a reference to allClipart.productList rather than a copy; it is
        // attached only when that list is non-empty, and otherwise the list's adapter is cleared.
        gAdapter = new TryMeProductListAdapter(allClipart.productList);
        if (allClipart.productList != null && allClipart.productList.size() > 0) {
            productListview.setAdapter(gAdapter);
            productListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                    Logger.Log("Pic selete", String.valueOf(position));
                    String url_pic = allClipart.productList.get(position).image_cover;
                    Logger.Log(" url Pic image_cover ", url_pic);
                    // The overlay is reset to the empty drawable before the asynchronous load; the
                    // cover bitmap is handed to addBitmap only when loading completes.
                    overlayView.setImageResource(R.drawable.empty);
                    imageLoader.loadImage(url_pic, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            overlayView.addBitmap(loadedImage);
                        }
                    });
                }
            });

        } else {
            productListview.setAdapter(null);
        }
    }

    private class TryMeProductListAdapter extends BaseAdapter {

        /**
         * Holds the list reference passed in, so add appends to allClipart.productList as well.
         */
        private ArrayList<TryMeProductElement> data;

        public TryMeProductListAdapter(ArrayList<TryMeProductElement> tempData) {
            this.data = tempData;
        }

        public void add(TryMeProductElement item) {
            data.add(item);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId both return the position rather than the product element.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolderTryMeProductRow holder;
            final TryMeProductElement item = data.get(position);

            // A recycled row is reused only when it carries a holder tag; otherwise a fresh row is
            // inflated and tagged.
            if (view != null && view.getTag() != null) {
                holder = (ViewHolderTryMeProductRow) convertView.getTag();
            } else {
                view = getLayoutInflater().inflate(R.layout.row_tryme_product, parent, false);
                holder = new ViewHolderTryMeProductRow();
                holder.imgProduct = (ImageView) view.findViewById(R.id.imgProduct);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                view.setTag(holder);
            }
            // The progress bar is always hidden, and imageLoader fills the image using the
            // activity's shared display options.
            holder.progressBar.setVisibility(View.GONE);

            imageLoader.displayImage(item.image_cover, holder.imgProduct, options);


            return view;
        }

        class ViewHolderTryMeProductRow {
            public ImageView imgProduct;
            public ProgressBar progressBar;
        }
    }

    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        // The result takes its size and config from bmp1, the photo, and bmp1 is drawn unscaled at
        // the origin.
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        Matrix m = new Matrix();
        m.reset();
        // stretch the overlay to the size of the photo
        m.postScale(bmp1.getWidth() * 1.0f / bmp2.getWidth(), bmp1.getHeight() * 1.0f / bmp2.getHeight());
        canvas.drawBitmap(bmp2, m, p);
        return bmOverlay;
    }

    /**
     * Until setupUI has run, each resume checks the tutorial flag and permissions. Later resumes
     * keep the preview, which reopens the camera when its surface comes back, and the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Once setup has run, each resume calls deleteSelectedAll on the overlay before the next
        // shot.
        if (cameraSurfaceView == null) {
            checkForShowTutorial();
        }
        if (overlayView != null) {
            overlayView.deleteSelectedAll();
        }
    }

    @Override
    public boolean isNetworkOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mobileNetwork != null && mobileNetwork.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else if (wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
