/*
 * Runs a live camera preview on a SurfaceView with the android.hardware.Camera API. The surface
 * callbacks own the camera: surfaceCreated opens it and picks picture and preview sizes,
 * surfaceChanged rotates and starts the preview, and surfaceDestroyed stops and releases it, so
 * takePicture and clickFocus work only between creation and destruction.
 */
package com.dalritor.teka.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

@SuppressWarnings("deprecation")
class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	Camera camera;
	@SuppressWarnings("deprecation")
	CameraSurfaceView(Context context)
	{
		super(context);
		getHolder().addCallback(this);

	}

	/**
	 * Empty override: this view lays out no children.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Turns the preview 90 degrees for portrait display.
		camera.setDisplayOrientation(90);
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			Camera.Parameters parameters = camera.getParameters();
			int width = parameters.getPictureSize().width;
			int height = parameters.getPictureSize().height;
			// pick the size whose aspect ratio is closest to 720x1280
			for (int i = 0; i < parameters.getSupportedPictureSizes().size(); i++)
			{
				// Takes a size only when its height/width ratio is strictly closer to 720/1280
				// than the best so far, starting from the current size; 1920x1080 gives
				// 1080*1280/(1920*720) = 1, an exact match, while 640x480 gives about 1.33, and
				// ties keep the earlier size.
				if (Math.abs((parameters.getSupportedPictureSizes().get(i).height * 1280.0) / (parameters.getSupportedPictureSizes().get(i).width * 720.0) - 1) < Math.abs(((height * 1280.0) / (width * 720.0) - 1)))
				{
					width = parameters.getSupportedPictureSizes().get(i).width;
					height = parameters.getSupportedPictureSizes().get(i).height;
				}
			}
			parameters.setPictureSize(width, height);
			width = parameters.getPreviewSize().width;
			height = parameters.getPreviewSize().height;
			// Same ratio search for the preview, so preview and picture share one shape.
			for (int i = 0; i < parameters.getSupportedPreviewSizes().size(); i++)
			{
				if (Math.abs((parameters.getSupportedPreviewSizes().get(i).height * 1280.0) / (parameters.getSupportedPreviewSizes().get(i).width * 720.0) - 1) < Math.abs(((height * 1280.0) / (width * 720.0) - 1)))
				{
					width = parameters.getSupportedPreviewSizes().get(i).width;
					height = parameters.getSupportedPreviewSizes().get(i).height;
				}
			}
			parameters.setPreviewSize(width, height);
			// Continuous video focus is set only when the device lists it.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			camera.setParameters(parameters);
		}
		catch (IOException exception)
		{
			exception.printStackTrace(System.out);
		}
	
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void takePicture(Camera.PictureCallback jpegHandler)
	{
		camera.takePicture(null, null, jpegHandler);
	}

	public void clickFocus(View view)
	{
		camera.autoFocus(null);
	}
}
