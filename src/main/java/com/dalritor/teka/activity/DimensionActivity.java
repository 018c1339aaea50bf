/*
 * Shows a product's dimension images one at a time, loaded from the URLs in the ProductElement
 * passed as the "product" intent extra, and can save all of them to external storage. onCreate
 * binds the views first and only then reads the extra, because setDimension and setButtonEnable
 * act on those views. The position field is the shared cursor into dimension_array: clickUp and
 * clickDown move it within bounds and call setDimension to redraw. The up, down and download
 * buttons act when the finger is released, through touch listeners. Download passes a runtime
 * storage-permission check before a background task writes each image as a JPEG.
 */
package com.dalritor.teka.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.dalritor.teka.AppSetting;
import com.dalritor.teka.Const;
import com.dalritor.teka.Loger.Logger;
import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.model.ProductElement;
import com.dalritor.teka.ui.TouchImageView;
import com.dalritor.teka.util.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DimensionActivity extends MainActivity {

    private TouchImageView ivDimension;
    private ImageView ivShareBubble, btnUp, btnDown, btnDownload;
    private RelativeLayout layoutShare;
    private TextView tvDimensionAlert;
    private ProgressBar progressBar;

    private ProductElement paramProduct;

    /**
     * Index of the dimension image on screen. It stays between 0 and dimension_array.size() - 1
     * because clickUp and clickDown check the bounds before moving it.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dimension);
        initialUI();
        initialParam();
    }

    private void initialParam() {
        // Marks the product menu, not the tube one, as selected in the inherited menu state before
        // updateMenuProduct is called.
        isSelectProductMenu = true;
        isSelectTubeMenu = false;
        updateMenuProduct();
        // Null when the intent has no "product" extra. setDimension then shows nothing, and the
        // buttons stay disabled.
        paramProduct = (ProductElement) getIntent().getSerializableExtra("product");

        setDimension();
        setButtonEnable(paramProduct != null);
    }

    private void initialUI() {
        // Starts at the first image, so setDimension, called later from initialParam, reads index
        // 0.
        position = 0;
        ivDimension = (TouchImageView) findViewById(R.id.ivDimension);
        tvDimensionAlert = (TextView) findViewById(R.id.tvDimensionAlert);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        layoutShare = (RelativeLayout) findViewById(R.id.layoutShare);
        ivShareBubble = (ImageView) findViewById(R.id.ivShareBubble);
        btnUp = (ImageView) findViewById(R.id.btnUp);
        btnDown = (ImageView) findViewById(R.id.btnDown);
        btnDownload = (ImageView) findViewById(R.id.btnDownload);

        ivDimension.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabImage(null);
            }
        });
        // Android calls a view's touch listener only while the view is enabled, so the listeners
        // set next do nothing until initialParam finds a product.
        setButtonEnable(false);
        setButtonTouch();
    }

    private void setButtonEnable(boolean isEnable) {
        btnUp.setEnabled(isEnable);
        btnDown.setEnabled(isEnable);
        btnDownload.setEnabled(isEnable);
    }

    private void setButtonTouch() {
        // Each listener shows the pressed drawable on down and move, restores the normal one on
        // release and only then runs the action, so a tap acts once per gesture. Returning true
        // claims every event of the gesture.
        btnUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.button_up_se));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.button_up_se));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.button_up_un));
                        clickUp(null);
                    default:
                        break;
                }
                return true;
            }
        });
        btnDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.button_down_se));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.button_down_se));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.button_down_un));
                        clickDown(null);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        btnDownload.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.button_download_se));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.button_download_se));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.button_download_un));
                        clickDownload(null);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Redraws for the current position. With an empty dimension_array the alert text replaces the
     * image; otherwise the entry at position is loaded through the inherited imageLoader and
     * options. With exactly one entry there is nowhere to move, so up and down are hidden and the
     * bubble drawable is swapped. A null paramProduct leaves the views unchanged.
     */
    public void setDimension() {
        if (paramProduct != null) {
            if (paramProduct.dimension_array.size() == 0) {
                tvDimensionAlert.setVisibility(View.VISIBLE);
                ivDimension.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else if (paramProduct.dimension_array.size() > 0) {
                if (paramProduct.dimension_array.size() == 1) {
                    if (ivShareBubble != null) {
                        ivShareBubble.setImageDrawable(getResources().getDrawable(R.drawable.dimension_bubble));
                        btnUp.setVisibility(View.GONE);
                        btnDown.setVisibility(View.GONE);
                    }
                }
                progressBar.setVisibility(View.GONE);
                imageLoader.displayImage(paramProduct.dimension_array.get(position), ivDimension, options);
            }
        }
    }

    /**
     * Runs on release of the download button; the permission check decides whether downloadFile
     * starts now, after a grant, or not at all.
     */
    public void clickDownload(View view) {
        checkPermission();
    }

    private void checkPermission() {
        // Below Android 6.0 (API 23) storage permission is granted at install time, so the
        // download starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // storage permission must be requested at runtime
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        downloadFile();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        //nothing to do
                    }
                };

                TedPermission.with(this)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage(getString(R.string.permission_storage_title))
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .check();
            } else {
                downloadFile();
            }
        } else {
            downloadFile();
        }
    }

    /**
     * Shows the progress dialog on the UI thread, writes every image on a background thread, and
     * hides the dialog in onPostExecute, which runs back on the UI thread after the loop. Needs a
     * non-null paramProduct, which the disabled buttons ensure.
     */
    private void downloadFile() {
        showProgressDialog(Const.LOADING);
        AsyncTask<Void, Void, Void> downLoadingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Example: with ROOTPATH_APP "Root" and pd_name "P1" this gives <external
                // storage>/Root/P1/. mkdirs also creates any missing parent folders.
                String path = Environment.getExternalStorageDirectory() + "/" + AppSetting.ROOTPATH_APP + "/" + paramProduct.pd_name + "/";
                File rootFile = new File(path);
                if (!rootFile.exists()) {
                    rootFile.mkdirs();
                }
                Logger.Log("root path download ", path);
                for (int i = 0; i < paramProduct.dimension_array.size(); i++) {
                    // Numbering starts at 1, so three images become Dimension_1.jpg to
                    // Dimension_3.jpg. An existing file of the same name is overwritten.
                    File auxFile = new File(path + "Dimension_" + (i + 1) + ".jpg");
                    String imgUrl = paramProduct.dimension_array.get(i);
                    Logger.Log("imgUrl path download ", imgUrl);
                    Bitmap bmp = BitmapUtils.getBitmapFromURL(imgUrl);
                    try {
                        FileOutputStream fos = new FileOutputStream(auxFile);
                        // Writes at the highest JPEG quality. recycle frees the bitmap's pixel
                        // memory before the next image is fetched.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        bmp.recycle();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Asks the media scanner to index the file so gallery apps list it. This is
                    // sent for every index, whatever happened in the write above.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(auxFile)));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideProgressDialog();
            }
        };
        downLoadingTask.execute();

    }

    /**
     * Moves one image back, and does nothing at 0. Example: from 2 to 1, after which setDimension
     * loads dimension_array.get(1).
     */
    public void clickUp(View view) {
        if (position - 1 >= 0) {
            position--;
            setDimension();
        }
    }

    /**
     * Moves forward only while another image exists. With three images, position 2 stays because 3
     * < 3 fails.
     */
    public void clickDown(View view) {
        if (paramProduct != null) {
            if (position + 1 < paramProduct.dimension_array.size()) {
                position++;
                setDimension();
            }
        }
    }

    private void tabImage(View v) {
        // A tap on the image shows or hides the share bar, as in ManualActivity.
        if (layoutShare.getVisibility() != View.VISIBLE) {
            layoutShare.setVisibility(View.VISIBLE);
        } else {
            layoutShare.setVisibility(View.GONE);
        }
    }
}
