/*
 * Shows a product's manual pages one image at a time, taken from the ProductElement passed in the
 * "product" extra. position indexes the page in manual_array. The up and down buttons and vertical
 * flings move it within range and call setManual to load that page. Tapping the page toggles the
 * share layout, and the download button saves every page as a JPEG under external storage once the
 * storage write permission is held. Touches go both to the views and to a GestureDetector, so
 * flings work over the image too.
 */
package com.dalritor.teka.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.squareup.picasso.Target;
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

public class ManualActivity extends MainActivity implements GestureDetector.OnGestureListener {

	private TouchImageView			ivManual;
	private TextView				tvManualAlert;
	private ProductElement			paramProduct;
	private RelativeLayout 			layoutShare;
	/**
	 * Index of the page shown. clickUp and clickDown keep it between 0 and manual_array.size() -
	 * 1.
	 */
	private int						position;
	private Target target;
	private ImageView btnUp, btnDown, btnDownload;
	private GestureDetector	gestureDetector; 	// gesture
	private ProgressBar	progressBar;

	View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		// detect gesture
		gestureDetector = new GestureDetector(this, this);
		// init UI
		initialUI();
		// init Param.
		initialParam();
	}

	/**
	 * Initial parameters
	 */
	private void initialParam() {

		isSelectProductMenu = true;
		isSelectTubeMenu = false;
		updateMenuProduct();

		// May be null when the extra is missing. setManual then changes nothing and the buttons
		// stay disabled.
		paramProduct = (ProductElement) getIntent().getSerializableExtra("product");

		setManual();

		// enable buttons once there is a product
		setButtonEnable(paramProduct != null);
	}

	/**
	 * Init UI component
	 */
	private void initialUI() {

		// Reset to the first page before any load.
		position = 0;

		ivManual = (TouchImageView) findViewById(R.id.ivManual);
		tvManualAlert = (TextView) findViewById(R.id.tvManualAlert);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		layoutShare = (RelativeLayout)findViewById(R.id.layoutShare);
		btnUp = (ImageView)findViewById(R.id.btnUp);
		btnDown = (ImageView)findViewById(R.id.btnDown);
		btnDownload = (ImageView)findViewById(R.id.btnDownload);

		// A tap on the page shows or hides the share layout.
		ivManual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabImage(null);
			}
		});
		// Disabled until initialParam finds a product. A disabled view does not pass touches to
		// its OnTouchListener, so the handlers below stay idle until then.
		setButtonEnable(false);
		setButtonTouch();
	}

	private void setButtonTouch(){

		// Each button shows its pressed image on down and move, restores it on up, and acts only
		// on up. Returning true consumes every event, so the view's own click handling does not
		// run.
		btnUp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_up_se));
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_up_se));
						break;
					}
					case MotionEvent.ACTION_UP:
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_up_un));
						clickUp(null);
						break;
				}
				return true;
			}
		});

		btnDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_down_se));
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_down_se));
						break;
					}
					case MotionEvent.ACTION_UP:
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_down_un));
						clickDown(null);
						break;
				}
				return true;
			}
		});

		btnDownload.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_download_se));
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_download_se));
						break;
					}
					case MotionEvent.ACTION_UP:
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.button_download_un));
						clickDownload(null);
						break;
				}
				return true;
			}
		});
	}

	private void setButtonEnable(boolean isEnable){
		btnUp.setEnabled(isEnable);
		btnDown.setEnabled(isEnable);
		btnDownload.setEnabled(isEnable);
	}

	/**
	 * Loads manual_array[position]. With an empty array it shows the alert and hides the image
	 * instead.
	 */
	public void setManual() {

		if (paramProduct != null) {
			if (paramProduct.manual_array.size() == 0) {
				tvManualAlert.setVisibility(View.VISIBLE);
				ivManual.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}else if (paramProduct.manual_array.size() > 0) {

				progressBar.setVisibility(View.GONE);
				imageLoader.displayImage(paramProduct.manual_array.get(position), ivManual, options);
			}
		}

	}

	private void tabImage(View v) {

		// Any state other than visible, gone or invisible, becomes visible.
		if (layoutShare.getVisibility() != View.VISIBLE){
			layoutShare.setVisibility(View.VISIBLE);

		}else {
			layoutShare.setVisibility(View.GONE);
		}
	}

	public void clickDownload(View view){
		checkPermission();
	}

	private void checkPermission(){
		// Below API 23 the permission is granted at install, so the download starts at once. On 23
		// and up, TedPermission asks only when the permission is not yet granted, and a denial
		// leaves the download unstarted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED){
				TedPermission.with(this)
						.setPermissionListener(new PermissionListener() {
							@Override
							public void onPermissionGranted() {
								downloadFile();
							}

							@Override
							public void onPermissionDenied(List<String> deniedPermissions) {
							}
						})
						.setDeniedMessage(getString(R.string.permission_storage_title))
						.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						.check();
			}else {
				downloadFile();
			}
		}else {
			downloadFile();
		}
	}

	private void downloadFile(){
		// The dialog stays up until onPostExecute, which runs on the main thread after every page
		// has been handled.
		showProgressDialog(Const.LOADING);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				// For example, a product with three pages gives Manual_1.jpg to Manual_3.jpg in a
				// folder named after pd_name under ROOTPATH_APP. Pages are numbered from 1, and
				// files of the same name are overwritten.
				String dir = Environment.getExternalStorageDirectory() + "/"
						+ AppSetting.ROOTPATH_APP + "/" + paramProduct.pd_name + "/";

				Logger.Log("root", dir);

				File folders = new File(dir);

				if (!folders.exists()) {
					folders.mkdirs();
				}

				for (int i = 0; i < paramProduct.manual_array.size(); i++){

					File file = new File(dir+"Manual_"+(i+1)+".jpg");

					// BitmapUtils turns each page address into a bitmap on this background thread,
					// one page at a time.
					Bitmap bitmap = BitmapUtils.getBitmapFromURL(paramProduct.manual_array.get(i));
					Logger.Log("Bitmap", bitmap.toString());

					// save file to download folder
					try {
						FileOutputStream ostream = new FileOutputStream(file);
						// Quality 100 is the highest JPEG setting. The bitmap is recycled after
						// writing to release its pixels.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
						ostream.flush();
						ostream.close();
						bitmap.recycle();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Scanning each saved file lets gallery apps list it.
					Logger.Log("Uri.fromFile(file)", Uri.fromFile(file).toString());

					// trigger the Media Scanner to scan the file
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void params) {
				hideProgressDialog();
			}
		}.execute();
	}

	public void clickUp(View view) {
		// Stays at 0 on the first page. No product check is needed here, because with no product
		// position never leaves 0.
		if (position-1 >= 0) {
			position--;
			setManual();
		}
	}

	public void clickDown(View view) {
		// For example, with 3 pages and position 2, the check 3 < 3 fails and nothing changes.
		if (paramProduct != null && position+1 < paramProduct.manual_array.size()) {
			position++;
			setManual();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The views get the event first, so taps and buttons still work. The detector then sees
		// every touch, including those the image view consumed, and its result is returned.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reached for touches that no view consumed.
		return this.gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// e1 is where the fling started and e2 where it ended. Moving more than 50 pixels up shows
		// the next page, and more than 50 down shows the previous one. Vertical is checked first,
		// so a diagonal fling past 50 on both axes counts as vertical.
		if (e1.getY() - e2.getY() > 50) {
			clickDown(null); // swipe up
			return true;
		} else if (e2.getY() - e1.getY() > 50) {
			clickUp(null); // swipe down
			return true;
		}

		// Horizontal flings are not handled, and every remaining path returns false.
		if (e1.getX() - e2.getX() > 50) {
			return false;
		} else if (e2.getX() - e1.getX() > 50) {

			return false;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// Back only closes this screen.
		finish();
	}

}
