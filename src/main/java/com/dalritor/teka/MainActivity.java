/*
 * Activity that picks the back-end server and language and localizes its views from that server.
 * onCreate sets up the shared image loader, then setLanguagePreferences reads the selection from
 * the "param" preferences. When any value is stored, it posts language_code to the text endpoint;
 * otherwise loadServer fetches the server list, and ProcessJsonServer stores the first server and
 * language and calls setLanguagePreferences again. ProcessJsonText saves the returned labels, and
 * setLabelString writes them into whichever known views the current layout has. The class also
 * holds header and bottom-menu click handlers and one progress dialog, shown and hidden on the UI
 * thread.
 */
package com.dalritor.teka;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalritor.teka.Loger.Logger;
import com.dalritor.teka.activity.CategoryActivity;
import com.dalritor.teka.activity.FavActivity;
import com.dalritor.teka.activity.HomeActivity;
import com.dalritor.teka.activity.SettingActivity;
import com.dalritor.teka.activity.TubeActivity;
import com.dalritor.teka.activity.TutorialActivity;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.InputItem;
import com.dalritor.teka.model.Server;
import com.dalritor.teka.model.TextLabel;
import com.dalritor.teka.ui.CustomFontTextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The click handlers take a single View argument, the form a layout's onClick attribute binds to,
 * so any layout that names them reaches this code.
 */
public class MainActivity extends YouTubeBaseActivity {
	/**
	 * Selection state of the two bottom-menu buttons: initialData and each clickMenuProduct branch
	 * set exactly one of the pair to true, and updateMenuProduct copies them onto the buttons.
	 */
	public boolean isSelectProductMenu;
	public boolean isSelectTubeMenu;

	/**
	 * Kept so the nested runnables can pass this activity as the Context for
	 * CustomFontTextView.updateFont.
	 */
	public Activity mActivity;
	
	/**
	 * Result of the last server-list parse; it stays null until a response parses, and a parse
	 * failure keeps the previous value.
	 */
	public Server allServer;
	/**
	 * Server names in the same order as allServer.server_list; it is null until a server list has
	 * been processed.
	 */
	public String[] serverArray;
	/**
	 * Reassigned by setLanguagePreferences and getLabelString; ProcessJsonServer writes through
	 * it, which works because loadServer is only reached after setLanguagePreferences has assigned
	 * it.
	 */
	public SharedPreferences pref;
	/**
	 * These six values are static, so the last values read by any instance are visible to every
	 * class; each is "" when its preference key is missing.
	 */
	public static String server_id;
	public static String server_name;
	public static String server_url;
	public static String language_id;
	public static String language_name;
	public static String language_code;
	
	// Loading process
	public ProgressDialog progressdialog;
	/**
	 * Posted to the UI thread by showProgressDialog; a dialog is created only when none is
	 * showing, so repeated loads never stack dialogs.
	 */
	class RunShowLoader implements Runnable {

		private String strMsg;
		private boolean isCancalable;

		public RunShowLoader(String strMsg, boolean isCancalable) {
			this.strMsg = strMsg;
			this.isCancalable = isCancalable;
		}

		@Override
		public void run() {
			try {
				// Reduces to progressdialog == null || !progressdialog.isShowing().
				if (progressdialog == null
						|| (progressdialog != null && !progressdialog
								.isShowing())) {
					progressdialog = ProgressDialog.show(
							MainActivity.this, "", strMsg);
					progressdialog.setCancelable(isCancalable);
				}
			} catch (Exception ex) {
				// Clearing the reference makes the next show attempt start over instead of holding
				// a dialog that failed to open.
				progressdialog = null;
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Memory and disk caching plus EXIF-based rotation; built in onCreate, so it is null until
	 * then.
	 */
	public DisplayImageOptions options;
	/**
	 * The field initializer runs before onCreate, but it holds the same singleton that onCreate
	 * later configures with init.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * The external storage root followed by "Teka/"; onActivityResult looks for the shared image
	 * file in this folder.
	 */
	private String gRootPath = Environment.getExternalStorageDirectory() + "/"
			+ AppSetting.ROOTPATH_APP;
	
	/**
	 * The image loader is initialized before anything can display images; setLanguagePreferences
	 * runs last because it may start network requests and dialogs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.mActivity = this;

		// Allow network calls on the main thread
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).build();
		ImageLoader.getInstance().init(config);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		// =======  Initial Data ==========
		initialData();

		setLanguagePreferences();
	}

	/**
	 * When a flow started with Const.SHARE_RQ returns, the temporary TekaFile.PNG is deleted
	 * whatever the resultCode; File.delete on a missing file just returns false.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Const.SHARE_RQ) {
			File mFile = new File(gRootPath + "TekaFile.PNG");
			mFile.delete();
		}
	}

	/**
	 * Back finishes this screen, and the event is still passed to the superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// when the BACK key was pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Header back button: closes only the current screen.
	 */
	public void clickHeaderBack(View view) {
		finish();
	}
	
	/**
	 * NO_HISTORY keeps the favorites screen out of the back stack once the user leaves it;
	 * CLEAR_TOP reuses an existing FavActivity by removing the activities above it.
	 */
	public void clickHeaderFav(View view) {
		Intent intent = new Intent(getApplicationContext(), FavActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void clickHeaderSetting(View view) {
		Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
		startActivity(intent);
	}

	public void clickHeaderTutorial(View view) {
		Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
		startActivity(intent);
	}

	/**
	 * Products is the menu that is selected by default.
	 */
	private void initialData() {
		isSelectProductMenu = true;
		isSelectTubeMenu = false;
	}

	/**
	 * Only the two bottom-menu ids are handled; any other view id falls through and does nothing.
	 */
	public void clickMenuProduct(View view) {

		switch (view.getId()) {
		case R.id.btnProducts:

			isSelectProductMenu = true;
			isSelectTubeMenu = false;
			updateMenuProduct();

			Intent i = new Intent(getApplicationContext(), CategoryActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			// Finishing means the new screen replaces this one instead of stacking on top of it.
			finish();

			break;

		case R.id.btnTekatube:

			isSelectProductMenu = false;
			isSelectTubeMenu = true;
			updateMenuProduct();

			Intent i2 = new Intent(getApplicationContext(), TubeActivity.class);
			i2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i2);
			finish();

			break;
		}
	}

	/**
	 * Marks the bottom menu button of isSelectProductMenu / isSelectTubeMenu as selected. Screens
	 * without the bottom menu are skipped.
	 */
	public void updateMenuProduct() {
		View btnProducts = findViewById(R.id.btnProducts);
		View btnTekatube = findViewById(R.id.btnTekatube);
		if (btnProducts != null) {
			btnProducts.setSelected(isSelectProductMenu);
		}
		if (btnTekatube != null) {
			btnTekatube.setSelected(isSelectTubeMenu);
		}
	}
	
	/**
	 * Called only when no server or language is stored; the loading dialog goes up first, then
	 * either the server-list GET starts or the offline dialog replaces the loader.
	 */
	private void loadServer() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showProgressDialog(Const.LOADING);
			}
		});

		// Connectivity is checked once here; there is no retry if it fails.
		if (isNetworkOnline() == true) {
			HttpCall.RQ_GET(Const.API_SERVER, new GetServerListener(), null);
		} else {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					hideProgressDialog();

					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setTitle(getString(R.string.network_error))
							.setMessage(getString(R.string.concect_internet))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// The button dismisses the dialog in every case, but
											// it closes the activity only if the network has come
											// back meanwhile; otherwise the user stays on this
											// screen with nothing stored.
											if (isNetworkOnline() == true) {
												finish();
											}
										}
									});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});

		}
	}

	/**
	 * Parses only HTTP 200 bodies; any other code leaves the preferences empty, so the next
	 * setLanguagePreferences call fetches the server list again.
	 */
	private class GetServerListener extends HttpRQListener {

		@Override
		public void onComplete(int respCode, String respBody, Object tag) {

			hideProgressDialog();

			if (respCode == HttpURLConnection.HTTP_OK) {

				ProcessJsonServer(respBody);

			} else {

				hideProgressDialog();

			}
		}
	}

	/**
	 * The first server and its first language become the stored selection. For example, servers
	 * [A, B] give serverArray {A.server_name, B.server_name}, and the preferences take A and A's
	 * first language. A response with no server, or whose first server has no language, stores
	 * nothing.
	 */
	private void ProcessJsonServer(String strEntity) {
		// A malformed body is only logged, and the null and empty checks below then stop the
		// method before anything is stored.
		try {
			JSONObject jobjAll;
			jobjAll = new JSONObject(strEntity);
			allServer = new Server(jobjAll);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (allServer != null && allServer.server_list != null) {
			serverArray = new String[allServer.server_list.size()];
			for (int i = 0; i < allServer.server_list.size(); i++) {
				serverArray[i] = allServer.server_list.get(i).server_name;
			}
		}
		// nothing to store when the response held no server or its first server no language
		if (allServer == null || allServer.server_list == null || allServer.server_list.isEmpty()
				|| allServer.server_list.get(0).language_list.isEmpty()) {
			return;
		}

		// commit writes synchronously, so the setLanguagePreferences call below already reads
		// these six values.
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString("server_id", allServer.server_list.get(0).server_id);
		prefEditor.putString("server_name", allServer.server_list.get(0).server_name);
		prefEditor.putString("server_url", allServer.server_list.get(0).server_url);
		prefEditor.putString("language_id", allServer.server_list.get(0).language_list.get(0).language_id);
		prefEditor.putString("language_name", allServer.server_list.get(0).language_list.get(0).language_name);
		prefEditor.putString("language_code", allServer.server_list.get(0).language_list.get(0).language_code);
		prefEditor.commit();
		
		// The second pass takes the text-loading branch as long as at least one of the stored
		// values is non-empty.
		setLanguagePreferences();
	}

	/**
	 * A single non-empty value among the six keys counts as a stored selection. For example, only
	 * language_code "en" stored still loads the text labels and skips the server list.
	 */
	public void setLanguagePreferences() {

		pref = this.getSharedPreferences("param", MODE_PRIVATE);
		server_id = pref.getString("server_id", "");
		server_name = pref.getString("server_name", "");
		server_url = pref.getString("server_url", "");
		language_id = pref.getString("language_id", "");
		language_name = pref.getString("language_name", "");
		language_code = pref.getString("language_code", "");

		if ((!"".equals(server_id)) || (!"".equals(server_name))
				|| (!"".equals(server_url)) || (!"".equals(language_id))
				|| (!"".equals(language_name)) || (!"".equals(language_code))) {

			pref = this.getSharedPreferences("param", MODE_PRIVATE);
			// This is the font saved by an earlier ProcessJsonText. On the very first launch it is
			// still "", because labels are fetched only after this line, so the new font appears
			// from the next call.
			CustomFontTextView.font_type = pref.getString("label_font", "");
			
			loadLocalizeText();

		} else {
			loadServer();
		}
	}
	
	/**
	 * The request goes to server_url + "/text_label.php" with one form field; for example,
	 * server_url "X" gives "X/text_label.php" and posts language_code.
	 */
	private void loadLocalizeText() {
		String url = server_url + Const.API_TEXT;

		ArrayList<InputItem> arrInput = new ArrayList<InputItem>();
		arrInput.add(new InputItem("language_code", language_code));

		HttpCall.RQ_POST(url, arrInput, new GetTextListener(), null);
	}

	/**
	 * The dialog is hidden whatever the result. On a non-200 code, the labels stored earlier are
	 * kept and setLabelString is not called.
	 */
	public class GetTextListener extends HttpRQListener {

		@Override
		public void onComplete(int respCode, String respBody, Object tag) {
			hideProgressDialog();
			if (respCode == HttpURLConnection.HTTP_OK) {
				ProcessJsonText(respBody);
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

	/**
	 * Each field of the "text_label" object is stored under "label_" plus its name; a missing
	 * "text_label" key throws before anything is written.
	 */
	private void ProcessJsonText(String strEntity) {

		JSONObject jobjAll;
		
		try {
			jobjAll = new JSONObject(strEntity);
			Logger.Log("allTextObject", jobjAll.toString());
			TextLabel allTextLabel = new TextLabel(jobjAll.getJSONObject("text_label"));
			Logger.Log("allTextLabel", allTextLabel.toString());
			
			SharedPreferences.Editor prefEditor = pref.edit();
			prefEditor.putString("label_catalog", allTextLabel.catalog);
			prefEditor.putString("label_tryme", allTextLabel.tryme);
			prefEditor.putString("label_store", allTextLabel.store);
			prefEditor.putString("label_news", allTextLabel.news);
			
			prefEditor.putString("label_back", allTextLabel.back);
			prefEditor.putString("label_product", allTextLabel.product);
			prefEditor.putString("label_teka_tube", allTextLabel.teka_tube);
			
			prefEditor.putString("label_dimension", allTextLabel.dimension);
			prefEditor.putString("label_manual", allTextLabel.manual);
			prefEditor.putString("label_favorite", allTextLabel.favorite);
			prefEditor.putString("label_share", allTextLabel.share);
			prefEditor.putString("label_myfavorite", allTextLabel.myfavorite);
			
			prefEditor.putString("label_select_products", allTextLabel.select_products);
			prefEditor.putString("label_hide_products", allTextLabel.hide_products);
			prefEditor.putString("label_select_texts", allTextLabel.select_texts);
			prefEditor.putString("label_hide_texts", allTextLabel.hide_texts);
			prefEditor.putString("label_select_stamps", allTextLabel.select_stamps);
			prefEditor.putString("label_hide_stamps", allTextLabel.hide_stamps);
			prefEditor.putString("label_get_direction", allTextLabel.get_direction);
			
			prefEditor.putString("label_settings", allTextLabel.settings);
			prefEditor.putString("label_location", allTextLabel.location);
			prefEditor.putString("label_language", allTextLabel.language);
			prefEditor.putString("label_ok", allTextLabel.ok);
			
			prefEditor.putString("label_font", allTextLabel.font);
			// Stored without the "label_" prefix, unlike the other keys.
			prefEditor.putString("contact_email", allTextLabel.contact_email);
			
			prefEditor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs even after a JSON failure, so the views then show earlier stored labels or the
		// resource defaults; runOnUiThread runs the task at once if the caller is already on the
		// UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				setLabelString();

			}
		});
	}
	
	/**
	 * Reads the preferences fresh on each call and returns "" when the key is absent; it also
	 * reassigns the shared pref field.
	 */
	public String getLabelString(String key) {
		
		pref = this.getSharedPreferences("param", MODE_PRIVATE);
		String value = pref.getString(key, "");
		
		return value;
	}

	/**
	 * Each view is looked up by id and skipped when the current layout lacks it, so one method
	 * serves every screen. A stored non-empty label wins, otherwise the string resource is used.
	 */
	public void setLabelString() {
		
		TextView tvBtnBack = (TextView) findViewById(R.id.tvBtnBack);
		if (tvBtnBack != null) {
			if (getLabelString("label_back") != null
					&& !getLabelString("label_back").equals("")) {

				tvBtnBack
						.setText(getLabelString("label_back"));

			} else {
				tvBtnBack
						.setText(getString(R.string.back));
			}
		}
		
		TextView tvMenuProduct = (TextView) findViewById(R.id.tvMenuProduct);
		TextView tvMenuTube = (TextView) findViewById(R.id.tvMenuTube);
		
		if (tvMenuProduct != null) {
			if (getLabelString("label_product") != null
					&& !getLabelString("label_product").equals("")) {

				tvMenuProduct
						.setText(getLabelString("label_product"));

			} else {
				tvMenuProduct
						.setText(getString(R.string.catalog));
			}
		}
		
		if (tvMenuTube != null) {
			if (getLabelString("label_teka_tube") != null
					&& !getLabelString("label_teka_tube").equals("")) {

				tvMenuTube
						.setText(getLabelString("label_teka_tube"));

			} else {
				tvMenuTube
						.setText(getString(R.string.teka_videos));
			}
		}
		
		CustomFontTextView tvCatalog = (CustomFontTextView) findViewById(R.id.tvCatalog);
		CustomFontTextView tvTryMe = (CustomFontTextView) findViewById(R.id.tvTryMe);
		CustomFontTextView tvStore = (CustomFontTextView) findViewById(R.id.tvStore);
		CustomFontTextView tvNews = (CustomFontTextView) findViewById(R.id.tvNews);
		
		if (tvCatalog != null) {
			if (getLabelString("label_catalog") != null
					&& !getLabelString("label_catalog").equals("")) {

				tvCatalog
						.setText(getLabelString("label_catalog"));

			} else {
				tvCatalog
						.setText(getString(R.string.catalog));
			}
			
			// updateFont applies the static CustomFontTextView.font_type set in
			// setLanguagePreferences, so text and font are set in that order.
			tvCatalog.updateFont(mActivity);
		}
		if (tvTryMe != null) {
			if (tvTryMe != null && getLabelString("label_tryme") != null
					&& !getLabelString("label_tryme").equals("")) {

				tvTryMe
						.setText(getLabelString("label_tryme"));

			} else {
				tvTryMe
						.setText(getString(R.string.try_me));
			}
			
			tvTryMe.updateFont(mActivity);
		}
		
		if (tvStore != null) {
			if (tvStore != null && getLabelString("label_store") != null
					&& !getLabelString("label_store").equals("")) {

				tvStore
						.setText(getLabelString("label_store"));

			} else {
				tvStore
						.setText(getString(R.string.stores));
			}
			
			tvStore.updateFont(mActivity);
		}
		
		if (tvNews != null) {
			// tvNews is filled from label_teka_tube, not label_news, and falls back to
			// R.string.teka_videos.
			if (tvNews != null && getLabelString("label_teka_tube") != null
					&& !getLabelString("label_teka_tube").equals("")) {

				tvNews
						.setText(getLabelString("label_teka_tube"));

			} else {
				tvNews
						.setText(getString(R.string.teka_videos));
			}
			
			tvNews.updateFont(mActivity);
		}
		
		TextView tvDimension = (TextView) findViewById(R.id.tvDimension);
		TextView tvManual = (TextView) findViewById(R.id.tvManual);
		TextView tvFavorite = (TextView) findViewById(R.id.tvFavorite);
		TextView tvShare = (TextView) findViewById(R.id.tvShare);
		
		if (tvDimension != null) {
			if (tvDimension != null && getLabelString("label_dimension") != null
					&& !getLabelString("label_dimension").equals("")) {

				tvDimension
						.setText(getLabelString("label_dimension"));

			} else {
				tvDimension
						.setText(getString(R.string.dimension));
			}
		}
		if (tvManual != null) {
			if (tvManual != null && getLabelString("label_manual") != null
					&& !getLabelString("label_manual").equals("")) {

				tvManual
						.setText(getLabelString("label_manual"));

			} else {
				tvManual
						.setText(getString(R.string.manual));
			}
		}
		
		if (tvFavorite != null) {
			if (tvFavorite != null && getLabelString("label_favorite") != null
					&& !getLabelString("label_favorite").equals("")) {

				tvFavorite
						.setText(getLabelString("label_favorite"));

			} else {
				tvFavorite
						.setText(getString(R.string.favorite));
			}
		}
		
		if (tvShare != null) {
			if (tvShare != null && getLabelString("label_share") != null
					&& !getLabelString("label_share").equals("")) {

				tvShare
						.setText(getLabelString("label_share"));

			} else {
				tvShare
						.setText(getString(R.string.share));
			}
		}
		
		TextView tvSetting = (TextView) findViewById(R.id.tvSetting);
		TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
		TextView tvLanguage = (TextView) findViewById(R.id.tvLanguage);
		TextView tvOK = (TextView) findViewById(R.id.tvOK);
		
		if (tvSetting != null) {
			if (getLabelString("label_settings") != null
					&& !getLabelString("label_settings").equals("")) {

				tvSetting
						.setText(getLabelString("label_settings"));

			} else {
				tvSetting
						.setText(getString(R.string.setting));
			}
		}
		if (tvLocation != null) {
			if (getLabelString("label_location") != null
					&& !getLabelString("label_location").equals("")) {

				tvLocation
						.setText(getLabelString("label_location"));

			} else {
				tvLocation
						.setText(getString(R.string.location));
			}
		}
		
		if (tvLanguage != null) {
			if (getLabelString("label_language") != null
					&& !getLabelString("label_language").equals("")) {

				tvLanguage
						.setText(getLabelString("label_language"));

			} else {
				tvLanguage
						.setText(getString(R.string.language));
			}
		}
		
		if (tvOK != null) {
			if (getLabelString("label_ok") != null
					&& !getLabelString("label_ok").equals("")) {

				tvOK
						.setText(getLabelString("label_ok"));

			} else {
				tvOK
						.setText(getString(R.string.ok));
			}
		}
		
		TextView tvHeaderFav = (TextView) findViewById(R.id.tvHeaderFav);
		if (tvHeaderFav != null) {
			if (getLabelString("label_myfavorite") != null
					&& !getLabelString("label_myfavorite").equals("")) {

				tvHeaderFav
						.setText(getLabelString("label_myfavorite"));

			} else {
				tvHeaderFav
						.setText(getString(R.string.my_favorite));
			}
		}
		
		TextView tvGetDirection = (TextView) findViewById(R.id.tvGetDirection);
		if (tvGetDirection != null) {
			if (getLabelString("label_get_direction") != null
					&& !getLabelString("label_get_direction").equals("")) {

				tvGetDirection
						.setText(getLabelString("label_get_direction"));

			} else {
				tvGetDirection
						.setText(getString(R.string.get_direction));
			}
		}
	}
	
	/**
	 * The dialog cannot be cancelled by the user; posting to the UI thread lets listener callbacks
	 * on other threads call this too.
	 */
	public void showProgressDialog(String strMsg) {
		runOnUiThread(new RunShowLoader(strMsg, false));
	}

	/**
	 * Dismissing and clearing the field makes the next RunShowLoader create a fresh dialog; with
	 * no dialog showing, this only sets the field to null.
	 */
	public void hideProgressDialog() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {

					if (progressdialog != null && progressdialog.isShowing()) {
						progressdialog.dismiss();
					}
					progressdialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The network error dialog of SettingActivity and TubeActivity; OK returns to HomeActivity.
	 */
	protected void showNetworkError() {
		// This activity is not finished here; CLEAR_TOP returns to an existing HomeActivity by
		// removing the screens above it, including this one.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(getString(R.string.network_error))
						.setMessage(getString(R.string.concect_internet))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent i = new Intent(MainActivity.this, HomeActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						});
				builder.create().show();
			}
		});
	}

	//  CHECK NETWORK IS ONLINE
	public boolean isNetworkOnline() {
		
		// Stays false unless one of the two network checks below finds CONNECTED.
		boolean status = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			// The device counts as online if the mobile or the Wi-Fi network is CONNECTED, and any
			// exception counts as offline.
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (netInfo != null
					&& netInfo.getState() == NetworkInfo.State.CONNECTED) {

				status = true;

			} else {

				// Wi-Fi is queried only when mobile is not CONNECTED; states such as CONNECTING or
				// SUSPENDED count as offline.
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if (netInfo != null
						&& netInfo.getState() == NetworkInfo.State.CONNECTED)

					status = true;

			}
		} catch (Exception e) {

			e.printStackTrace();

			return false;

		}

		return status;
	}
}
