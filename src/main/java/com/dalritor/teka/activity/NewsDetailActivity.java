/*
 * Shows one news item (large image, title, HTML description) from the News list passed in the
 * intent, and lets horizontal flings step through the list. pos is the 0-based index into
 * paramAllNews.newslist; it is read from the 1-based intent extra and written back on every
 * setContent, so the re-read in onResume keeps the item last shown. Email sharing downloads the
 * current large image to a PNG under external storage and attaches it. Posting through FBActivity
 * is a chain of activity results: login, then read permission, then publish permission, then
 * postPhoto on an AsyncTask. Leaving through back sets RESULT_OK for NewsActivity.
 */
package com.dalritor.teka.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritor.teka.AppSetting;
import com.dalritor.teka.Const;
import com.dalritor.teka.Loger.Logger;
import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.model.News;
import com.dalritor.teka.model.NewsElement;
import com.dalritor.teka.util.BitmapUtils;
import com.dalritor.teka.util.ShareUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewsDetailActivity extends MainActivity implements GestureDetector.OnGestureListener {
	
	private ImageView ivNews;
	private TextView tvTitle;
	private TextView tvDescription;
	private News paramAllNews;
	/**
	 * Valid range is 0 to newslist.size() - 1; setNextContent and setPrevContent only move it
	 * inside that range.
	 */
	private int pos;
	private NewsElement paramNews;
	private GestureDetector gd;
	private RelativeLayout layoutShare;
	private boolean isSharePopup;
	private ImageView btnFB;
	private ImageView btnMail;
	
	/**
	 * Bitmap from the last email preparation; clickHeaderBack recycles it.
	 */
	private Bitmap bmpNews;
	private String imgPath;
	/**
	 * The file name is appended with no separator, so the path is gRootPath followed directly by
	 * "TekaFile.PNG".
	 */
	private String gRootPath = Environment.getExternalStorageDirectory() + "/" + AppSetting.ROOTPATH_APP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		// Touches reach this detector through dispatchTouchEvent, so flings are seen even over
		// child views.
		gd = new GestureDetector(this, this);
		
		setupUI();
	}
	
	private final static int loginCode = 1;
	private final static int askCode = 2;
	public static String[] publishPermission = {"publish_actions"};
	public static String[] readPermission = {"user_photos"};

	/**
	 * Static, so it is shared by every instance; every call in this file stores null, and
	 * onActivityResult runs it only when it is non-null.
	 */
	private static AsyncTask<Void, Void, Void> pendingTask;

	/**
	 * Example chain: tapping FB starts FBActivity with code 1; on return without read permission,
	 * read is requested with code 2; on that return without publish permission, publish is
	 * requested with code 2; once both are held, a code 2 OK result posts the photo. If both are
	 * already held, the code 1 OK result posts right away.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled login or permission screen stops the chain here.
		switch(resultCode){
		case RESULT_CANCELED:
			return;
		}
		if (!FBActivity.hasPermission(readPermission)) {
		//ask for read permission first.
			askReadPermFB(null);
		} else if (!FBActivity.hasPermission(publishPermission)) {
		//then ask for publish permission.
			askPublishPermFB(null);
		} else if (requestCode == loginCode) {
			if (resultCode == RESULT_OK) {
				new Thread(new Runnable() {
					public void run() {
						postPhoto(null);
					}
				}).start();
			}
		} else if (requestCode == askCode && resultCode == RESULT_OK) {
		//when it has permission, execute the pending task
			if (pendingTask != null)
				pendingTask.execute();
			new Thread(new Runnable() {
				public void run() {
					postPhoto(null);
				}
			}).start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Removes the temporary PNG that a previous email share wrote.
		File tekaFile = new File(gRootPath + "TekaFile.PNG");
		tekaFile.delete();
		// setupUI re-reads the intent extras, where setContent keeps the item last shown.
		setupUI();
	}
	
	private void setupUI() {
		setLanguagePreferences();
		setLabelString();
		initialUI();
		initialParam();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets RESULT_OK with a "result" extra so NewsActivity's onActivityResult hides its
		// progress dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("result", 1);
			setResult(Activity.RESULT_OK, intent);
    		finish();
    		return false;
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void clickHeaderBack(View v) {
		if (bmpNews != null) {
			bmpNews.recycle();
		}
		Intent intent = new Intent();
		intent.putExtra("result", 1);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public void clickShare(View v) {
		isSharePopup = !isSharePopup;
		updatePopupShare();
	}

	private void initialParam() {
		Intent gIntent = getIntent();
		paramNews = (NewsElement) gIntent.getSerializableExtra("news");
		paramAllNews = (News) gIntent.getSerializableExtra("all_news");
		// The grid passes a 1-based position (header at 0), so grid cell 3 gives pos 2.
		pos = gIntent.getIntExtra("position", 0) - 1;

		setContent();
	}

	private void initialUI() {
		// Resets the share popup to hidden whenever the UI is set up, including each resume.
		isSharePopup = false;
		ivNews = (ImageView) findViewById(R.id.ivNews);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		layoutShare = (RelativeLayout) findViewById(R.id.layoutShare);
		btnFB = (ImageView) findViewById(R.id.btnFB);
		btnMail = (ImageView) findViewById(R.id.btnMail);
	}
	
	/**
	 * Down and move show the pressed image; up restores it and starts the share. Returning true
	 * consumes every event, so click listeners on these views never fire. setContent calls this
	 * each time, replacing the listeners.
	 */
	private void setButtonTouch() {
		btnFB.setOnTouchListener(new View.OnTouchListener() {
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
					shareFacebook(null);
					break;
				}
				return true;
			}
		});
		btnMail.setOnTouchListener(new View.OnTouchListener() {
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
					shareEmail(null);
					break;
				}
				return true;
			}
		});
	}
	
	public void updatePopupShare(){
		if(isSharePopup){
			layoutShare.setVisibility(View.VISIBLE);
		} else {
			layoutShare.setVisibility(View.GONE);
		}
	}
	
	public void prepareEmail() {
		File gRoot = new File(gRootPath);
		if (!gRoot.exists()) {
			gRoot.mkdirs();
		}
		File file = new File(gRootPath + "TekaFile.PNG");
		if(file.exists()){
			file.delete();
		}
		// Downloads the large image of the item now shown, on the calling thread.
		bmpNews = BitmapUtils.getBitmapFromURL(paramAllNews.newslist.get(pos).image_large);
		// imgPath is set only after a bitmap was downloaded and the file was opened. Otherwise it
		// stays null, so no deleted or earlier file is attached.
		imgPath = null;
		if (bmpNews != null) {

			try {
				FileOutputStream fOut = new FileOutputStream(file);
				// Writes the bitmap as PNG; imgPath is assigned only after the stream opened and
				// compress ran.
				bmpNews.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				imgPath = gRootPath + "TekaFile.PNG";
				fOut.flush();
				fOut.close();
			} catch (FileNotFoundException e) {
				 e.printStackTrace();
			} catch (IOException e) {
				 e.printStackTrace();
			}	 
		}			
	}
	
	public void shareEmail(View paramView) {
		prepareEmail();
		// The item on screen, which swipes may have moved away from the one first tapped.
		NewsElement shown = paramAllNews.newslist.get(pos);
		// imgPath is null when the download or file write failed, so no attachment path is passed.
		ShareUtils.shareEmailIntent(this, shown.title, shown.description, imgPath);
		Logger.Log("data", shown.description);
	}
	
	public void shareFacebook(View paramView) {
		loginFB();
	}
	
	private void loginFB() {
		Intent intent = new Intent(NewsDetailActivity.this, FBActivity.class);
		intent.putExtra("COMMAND", "OPEN");
		startActivityForResult(intent, loginCode);
	}
	
	/**
	 * The task is stored even when publish permission is already held; in that case no activity
	 * starts and onActivityResult is not reached.
	 */
	private void askPublishPermFB(AsyncTask<Void, Void, Void> task) {
		pendingTask = task;
		if (FBActivity.hasPermission(publishPermission))
			return;
		Intent intent = new Intent(NewsDetailActivity.this, FBActivity.class);
		intent.putExtra("COMMAND", "PERMW");
		startActivityForResult(intent, askCode);
	}
	
	private void askReadPermFB(AsyncTask<Void, Void, Void> task) {
		pendingTask = task;
		if(FBActivity.hasPermission(readPermission)) return;
		Intent intent = new Intent(NewsDetailActivity.this, FBActivity.class);
		intent.putExtra("COMMAND", "PERMR");
		startActivityForResult(intent, askCode);
	}
	
	/**
	 * Creates an album named after the app, only when publish permission is held.
	 */
	public void createAlbums(View paramView){
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				if (FBActivity.hasPermission(publishPermission)){
					FBActivity.createAlbum(getString(R.string.app_name));
				}
				return null;
			}
		};
		task.execute();
	}
	
	/**
	 * The background step posts the current item's large image to Const.FB_ALBUM_NAME only when
	 * both permissions are held. The completion dialog follows every run; its OK button restores
	 * the FB button image and toggles the share popup through clickShare.
	 */
	public void postPhoto(View paramView){
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				showProgressDialog(Const.LOADING);
				if (FBActivity.hasPermission(readPermission) && FBActivity.hasPermission(publishPermission)){
					FBActivity.postPhotoPic(Const.FB_ALBUM_NAME, paramAllNews.newslist.get(pos).image_large);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				hideProgressDialog();

				AlertDialog.Builder builder = new AlertDialog.Builder(NewsDetailActivity.this);
				builder.setTitle(getString(R.string.complete)).setMessage(getString(R.string.post_fb_complete)).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						btnFB.setImageDrawable(getResources().getDrawable(R.drawable.button_facebook_un));
						clickShare(null);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		};
		
		task.execute();
	}
	
	public void getAlbums(View paramView){
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				FBActivity.hasPermission(readPermission);
				return null;
			}
		};
		task.execute();
	}
	
	public void setNextContent() {
		// Example: with 5 items and pos 4, 5 < 5 is false, so nothing changes.
		if (pos + 1 < paramAllNews.newslist.size()) {
			pos = pos + 1;
			setContent();
		}
	}

	public void setPrevContent() {
		if (pos - 1 >= 0) {
			pos = pos - 1;
			setContent();
		}
	}
	
	/**
	 * Also hides the progress dialog that NewsActivity showed before launching this screen.
	 */
	public void setContent() {
		
		// A missing or empty image leaves the previous image showing. A missing or empty title or
		// description hides its view, and a later one shows it again. The intent keeps the position,
		// so a resume shows this item again.
		getIntent().putExtra("position", pos + 1);
		if (paramAllNews.newslist.get(pos).image_large != null && !paramAllNews.newslist.get(pos).image_large.equals("")) {
			imageLoader.displayImage(paramAllNews.newslist.get(pos).image_large, ivNews, options);
		}
		if (paramAllNews.newslist.get(pos).title != null && !paramAllNews.newslist.get(pos).title.equals("")) {
			tvTitle.setText(paramAllNews.newslist.get(pos).title);
			tvTitle.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setVisibility(View.GONE);
		}
		if (paramAllNews.newslist.get(pos).description != null && !paramAllNews.newslist.get(pos).description.equals("")) {
			
			tvDescription.setText(Html.fromHtml(paramAllNews.newslist.get(pos).description));
			tvDescription.setVisibility(View.VISIBLE);
		} else {
			tvDescription.setVisibility(View.GONE);
		}
		setButtonTouch();
		hideProgressDialog();
	}

	/**
	 * Views get the event first, then the detector; the detector's result is returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		super.dispatchTouchEvent(e);
		return gd.onTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gd.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A move of more than 50 px vertically is ignored before horizontal checks. Example: from
	 * (300,100) to (150,120) the vertical change is 20, the leftward change is 150, so the next
	 * item is shown; a rightward swipe shows the previous one.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if ((e1.getY() - e2.getY()) > 50) {
			return false;
		} else if ((e2.getY() - e1.getY()) > 50) {
			return false;
		} else if ((e1.getX() - e2.getX()) > 50) {
			setNextContent();
			return true;
		} else if ((e2.getX() - e1.getX()) > 50) {
			setPrevContent();
			return true;
		}
      
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
