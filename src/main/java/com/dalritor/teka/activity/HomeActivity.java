/*
 * Home screen that sends menu taps to the catalog, store locator, camera and tube screens while
 * its background loops between two images. The loop is a chain of three alpha animations, each
 * started from the previous one's end listener: fadein (700 ms), pause (3500 ms at full opacity)
 * and fadeout (700 ms). fadeout swaps the picture before calling fadein again, and the first flag
 * records which picture is showing.
 */
package com.dalritor.teka.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.camera.CameraActivity;

public class HomeActivity extends MainActivity {

	private ImageView bg;
	/**
	 * True while home_bg1 is showing. fadeout reads it to pick the next picture, then flips it.
	 */
	private boolean first;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initialUI();
		setLabelString();
	}

	private void initialUI() {
		first = true;
		// The background starts on home_bg1 and cycles from here on.
		bg = (ImageView) findViewById(R.id.bg);
		// Starts the loop once; each stage's end listener starts the next stage.
		fadein(bg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setLabelString();
	}

	/*****************************************************
	 * Menu Home item.
	 *
	 * @param v
	 *********************************************************/
	public void clickMenuHome(View v) {
		// Dispatches on the tapped view's id; an id not listed does nothing.
		switch (v.getId()) {
			// Go to TEKA PRODUCTS.
			case R.id.catalog:
				startActivity(new Intent(getApplicationContext(), CategoryActivity.class));
				break;
			case R.id.stores:
				startActivity(new Intent(getBaseContext(), StoreLocationActivity.class));
				break;
			case R.id.tryme:
				startActivity(new Intent(getBaseContext(), CameraActivity.class));
				break;
			case R.id.teka_tube:
				startActivity(new Intent(getApplicationContext(), TubeActivity.class));
				break;
			default:
				break;
		}
	}


	public void fadein(final ImageView image) {
		// Alpha goes from 0 to 1 over 700 ms.
		Animation animFadein = new AlphaAnimation(0, 1);
		animFadein.setDuration(700);
		image.startAnimation(animFadein);
		animFadein.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation completed) {
				// Clears the finished animation before pause starts the next one on the same view.
				image.clearAnimation();
				image.invalidate();
				pause(image);
			}
		});
	}

	public void pause(final ImageView image) {
		// Alpha 1 to 1 changes nothing visible. It only holds the picture fully shown for 3500 ms
		// before fadeout.
		Animation animPause = new AlphaAnimation(1, 1);
		animPause.setDuration(3500);
		image.startAnimation(animPause);
		animPause.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation completed) {
				image.clearAnimation();
				image.invalidate();
				fadeout(image);
			}
		});
	}

	public void fadeout(final ImageView image) {
		Animation animFadeout = new AlphaAnimation(1, 0);
		animFadeout.setDuration(700);
		image.startAnimation(animFadeout);
		animFadeout.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation completed) {
				image.clearAnimation();
				image.invalidate();
				// The swap happens while the image is fully transparent. On the first pass first
				// is true, so home_bg2 is set and first becomes false; the next pass sets home_bg1
				// again. Each picture stays up for 700 + 3500 + 700 = 4900 ms per cycle.
				if (first) {
					image.setImageDrawable(getResources().getDrawable(R.drawable.home_bg2));
				} else {
					image.setImageDrawable(getResources().getDrawable(R.drawable.home_bg1));
				}
				first = !first;
				fadein(image);
			}
		});
	}
}
