/*
 * Shows the photo saved under the app folder and lets the user stamp images from a horizontal
 * strip over it, then saves the merged result. onCreate runs setupUI, which loads labels, decodes
 * the photo into the preview, parses the JSON from the "response" extra into a TryMe and fills the
 * strip. Tapping a strip item loads its cover image and adds it to the PinBoardImageView overlay.
 * The save button composites the photo with the overlay's bitmap into a new file, and the undo
 * button clears the overlay and closes the screen.
 */
package com.dalritor.teka.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dalritor.teka.AppSetting;
import com.dalritor.teka.Const;
import com.dalritor.teka.Loger.Logger;
import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.model.TryMe;
import com.dalritor.teka.model.TryMeTextElement;
import com.dalritor.teka.ui.HorizontalListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraDecorActivity extends MainActivity {

	/**
	 * Full-size photo read from tempfile.jpg; it is both the preview content and the base layer
	 * when saving.
	 */
	Bitmap rotatebitmapImage;
	PinBoardImageView overlayView;
	private Canvas canvas;
	private Path drawPath;
	ImageView view;
	public List<PinBoardBitmap>		bitMapList;
	PinBoardBitmap ss;
	
	View vChooseItem, menuTextList;
	/**
	 * Flipped only when a slide animation ends; true means the strip has just been removed and the
	 * next toggle will open it.
	 */
	boolean menuTextOut = false;
	Animation animTextView;
	String paramResponse;
	private TextView tvShowItem;
	private ImageView ivIconShowItem;

	Bitmap ret;

	private int selected = -1;

	private boolean isLongClick = false;
	private boolean isMove = false;
	private TryMe allClipart;
	HorizontalListView textListview;
	TryMeTextListAdapter gAdapter;
	private ImageView btnSave;
	private ImageView btnUndo;

	public interface OnTouchImageViewListener {
		public void onMove();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_decor);
		setupUI();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void setupUI()
	{
		setLanguagePreferences();
		setLabelString();

		initialParam();
		initialUI();
	}

	private void initialParam()
	{

		Intent i = getIntent();

		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Decodes at full colour with ARGB_8888; decodeFile returns null if the file is missing or
		// unreadable.
		rotatebitmapImage = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/" + AppSetting.ROOTPATH_APP + "/tempfile" + ".jpg", option);
		// Raw JSON for the stamp list; null makes loadTryMeText hide the chooser bar.
		paramResponse 	  = i.getStringExtra("response");
		view = ((ImageView) findViewById(R.id.cameraPreview));
		view.setImageBitmap(rotatebitmapImage);
		
		
		overlayView = (PinBoardImageView) findViewById(R.id.overlay);
		overlayView.setMinimumHeight(view.getHeight());
		overlayView.setMaxHeight(view.getHeight());

	}

	private void initialUI()
	{
		tvShowItem 	   = (TextView)findViewById(R.id.tvShowItem);
		ivIconShowItem = (ImageView)findViewById(R.id.ivIconShowItem);
		textListview 	 = (HorizontalListView) findViewById(R.id.menuTextList);
		btnSave   = (ImageView) findViewById(R.id.btnSave);
		btnUndo   = (ImageView) findViewById(R.id.btnUndo);
		
		menuTextList = findViewById(R.id.menuTextList);
		vChooseItem = findViewById(R.id.vChooseItem);
		// A server label replaces the bundled string only when it is non-null and non-empty; every
		// label on this screen uses the same fallback.
		if(getLabelString("label_select_texts") != null && !getLabelString("label_select_texts").equals("")){
			tvShowItem.setText(getLabelString("label_select_texts"));
		} else {
			tvShowItem.setText(getString(R.string.select_stamp));
		}

		// Must run after initialParam has set paramResponse, and this first startChooseAnimation
		// call takes the closed branch because menuTextOut starts false.
		loadTryMeText();
		startChooseAnimation();

		setButtonTouch();

	}
	
	private void setButtonTouch() {
		btnSave.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returning true below consumes the whole gesture, which keeps ACTION_UP coming to
				// this listener; DOWN and MOVE show the pressed image, UP restores it and saves.
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:{
					ImageView imageView  = (ImageView)v;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.button_download_se));
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					ImageView imageView  = (ImageView)v;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.button_download_se));
					break;
				}
				case MotionEvent.ACTION_UP:{
					ImageView imageView  = (ImageView)v;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.button_download_un));
					clickSave(null);
					break;
				}

				}
				
				return true;
			}
		});
		
		btnUndo.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Same pressed/released pattern as the save button, with UP running clickUndo.
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:{
					ImageView imageView  = (ImageView)v;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.button_back_se));
					Logger.Log("Back1", "Back1");
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					ImageView imageView  = (ImageView)v;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.button_back_se));
					Logger.Log("Back2", "Back2");
					break;
				}
				case MotionEvent.ACTION_UP:{
					ImageView imageView  = (ImageView)v;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.button_back_un));
					Logger.Log("Back3", "Back3");
					clickUndo(null);
					break;
				}

				}
				
				return true;
			}
		});
	}

	/**
	 * Draws bmp2 unscaled at the origin over a copy of bmp1, so the result has bmp1's size and any
	 * part of bmp2 beyond it is cut off; a 3000x4000 photo with a 1080x1920 overlay gives a
	 * 3000x4000 image with the overlay in its top-left corner.
	 */
	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2)
	{
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);

		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmp2, new Matrix(), null);

		return bmOverlay;
	}
	
	/**
	 * Writes the composite under the app folder as the current time in milliseconds plus .jpg,
	 * broadcasts a media scan so the gallery lists it, then shows a confirmation dialog; on
	 * IOException only the stack trace is printed and no dialog appears.
	 */
	public void clickSave(View view){
		
		try {
			String path = Environment.getExternalStorageDirectory() + "/" + AppSetting.ROOTPATH_APP + "/";
			FileOutputStream fos   = null;
			File outputDir  = new File(path);
			// mkdirs returns false when the folder already exists; the result is ignored and
			// opening the stream fails instead if the folder cannot be made.
			outputDir.mkdirs();
			File outputFile = new File(path, System.currentTimeMillis() + ".jpg");
			fos = new FileOutputStream(outputFile);
			ret = overlay(rotatebitmapImage, overlayView.getBitmap());
			ByteArrayOutputStream streamimage = new ByteArrayOutputStream();
			// Encodes to memory first and writes the bytes in one call; PNG is lossless, so the
			// quality value has no effect.
			ret.compress(Bitmap.CompressFormat.PNG, 100, streamimage);

			byte[] byteArray = streamimage.toByteArray();
			fos.write(byteArray);
			fos.close();
			

			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(outputFile);
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);

			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.complete))
	        .setMessage(getString(R.string.save_image_complete))
	        .setCancelable(false)
	        .setPositiveButton(getString(R.string.ok),
	                new DialogInterface.OnClickListener() {
	                    // Empty handler: OK only dismisses the dialog.
	                    public void onClick(DialogInterface dialog, int id) {
	                    	
	                    }
	                });
			builder.create().show();
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void resetSelected()
	{
		selected = -1;
	}

	/**
	 * Clears every stamp from the overlay and then closes the activity, returning to the previous
	 * screen.
	 */
	public void clickUndo(View view)
	{
		Logger.Log("Clear", "Clear");
		overlayView.deleteSelectedAll();
		finish();
	}

	public void deleteSelected()
	{
		bitMapList.remove(0);
	}

	/*****************************************************
	 * 
	 *   Show-Hide Effect State Animation Code
	 * 
	 *****************************************************/
	
	public void playChooseAnim(View view){
		startChooseAnimation();
	}
	
	/**
	 * Slides vChooseItem by the strip's measured height: with menuTextOut true it shows the hide
	 * label and moves from hViewHeight up to 0, otherwise it shows the select label and moves from
	 * 0 down to hViewHeight. The flag changes only when the 500 ms slide ends, so a tap during a
	 * slide repeats the same direction.
	 */
	private void startChooseAnimation() {
		
		int hViewHeight = menuTextList.getMeasuredHeight();
		if (menuTextOut) {

			if(getLabelString("label_hide_texts") != null && !getLabelString("label_hide_texts").equals("")){
				tvShowItem.setText(getLabelString("label_hide_texts"));
			} else {
				tvShowItem.setText(getString(R.string.hide_stamp));
			}
            ivIconShowItem.setImageDrawable(getResources().getDrawable(R.drawable.button_choose_item_icon_hide));
            	
			animTextView = new TranslateAnimation(0, 0, hViewHeight, 0);
			menuTextList.setVisibility(View.VISIBLE);
			
		} else {
			if(getLabelString("label_select_texts") != null && !getLabelString("label_select_texts").equals("")){
				tvShowItem.setText(getLabelString("label_select_texts"));
			} else {
				tvShowItem.setText(getString(R.string.select_stamp));
			}
            ivIconShowItem.setImageDrawable(getResources().getDrawable(R.drawable.button_choose_item_icon_show));
			
			animTextView = new TranslateAnimation(0, 0, 0, hViewHeight);
		}

		animTextView.setAnimationListener(new Animation.AnimationListener() {
			
			@SuppressWarnings("deprecation")
			public void onAnimationEnd(Animation animation) {
				
				// When the flag becomes true the strip is removed from layout and loses focus;
				// when false it is shown again.
				menuTextOut = !menuTextOut;
				if (menuTextOut) {
					menuTextList.setVisibility(View.GONE);
					menuTextList.setFocusable(false);
				} else {
					menuTextList.setVisibility(View.VISIBLE);
				}
				// Clearing the animation drops the offset kept by setFillAfter, so vChooseItem
				// returns to its layout position after the strip's visibility is set.
				vChooseItem.clearAnimation();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		animTextView.setDuration(500);
		animTextView.setFillAfter(true);
		vChooseItem.startAnimation(animTextView);
	}

	/****** Load Text from the intent response ********/
	private void loadTryMeText() {

		// setClipartList, the JSON catch and the null branch each hide this dialog again.
		showProgressDialog(Const.LOADING);
		if (paramResponse != null) {

			// Called from onCreate on the main thread, so runOnUiThread runs the parse at once
			// instead of queueing it.
			runOnUiThread(new Runnable() {
				public void run() {
					// Stuff that updates the UI
					ProcessJsonTryMeText(paramResponse);
				}
			});

		} else {
			hideProgressDialog();
			// Without a response there is nothing to choose, so the whole chooser bar is removed.
			vChooseItem.setVisibility(View.GONE);
		}

	}

	public void ProcessJsonTryMeText(String response) {

		try {
			JSONObject jsonResponse = new JSONObject(response);
			// allClipart holds the parsed list that setClipartList and the item click handler both
			// read.
			allClipart = new TryMe(jsonResponse);

			setClipartList();
		}
		catch (JSONException e) {
			e.printStackTrace();
			hideProgressDialog();
		}

	}

	private void setClipartList() {

		hideProgressDialog();
		gAdapter = new TryMeTextListAdapter(allClipart.textList);
		// A null or empty list clears the adapter, and no click listener is installed.
		if (allClipart.textList == null || allClipart.textList.size() <= 0) {
			textListview.setAdapter(null);
		} else {

			textListview.setAdapter(gAdapter);
			textListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// The position indexes textList directly, since the adapter wraps that same
					// list.
					String strTextUrl = allClipart.textList.get(position).image_cover;
					
					// imageLoader and options come from MainActivity; loading is asynchronous, so
					// the stamp reaches the overlay only when onLoadingComplete fires, and a
					// failed load adds nothing.
					imageLoader.loadImage(strTextUrl, options, new SimpleImageLoadingListener() {
	                    @Override
	                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	                    	overlayView.addBitmap(loadedImage);                    	
	                    }
					});
				}
			});
		}
	}

	/**
	 * Backs the stamp strip; getItem returns the position itself, and each row shows one element's
	 * cover image.
	 */
	class TryMeTextListAdapter extends BaseAdapter
	{

		private ArrayList<TryMeTextElement> data;

		public TryMeTextListAdapter(ArrayList<TryMeTextElement> data) {

			this.data = data;
		}

		public void add(TryMeTextElement element) {
			data.add(element);

		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TryMeTextElement element = data.get(position);
			ViewHolderTextRow tag = null;
			// A recycled view without a ViewHolderTextRow tag is inflated fresh, so the cast in
			// the else branch only sees tagged rows.
			if (convertView == null || convertView.getTag() == null) {
				convertView = getLayoutInflater().inflate(R.layout.row_tryme_text, parent, false);
				tag 			   = new ViewHolderTextRow();
				tag.imgProduct 	   = (ImageView) convertView.findViewById(R.id.imgText);
				tag.progressBar    = (ProgressBar) convertView.findViewById(R.id.progressBar);
				
				convertView.setTag(tag);
			} else {
				tag = (ViewHolderTextRow) convertView.getTag();
			}
			
			// The progress bar stays hidden, and displayImage replaces whatever image a recycled
			// row showed before.
			tag.progressBar.setVisibility(View.GONE);
			imageLoader.displayImage(element.image_cover, tag.imgProduct, options);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolderTextRow
		{
			public ImageView	imgProduct;
			public ProgressBar	progressBar;
		}
	}

}
