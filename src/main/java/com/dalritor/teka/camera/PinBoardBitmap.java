/*
 * Holds one stamp bitmap with its accumulated move, scale and rotation, and turns them into a
 * drawing matrix and its inverse for a holder of the given size. The matrix is rebuilt only after
 * translate, multiplyScale or rotate sets isChange.
 */
package com.dalritor.teka.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.dalritor.teka.Loger.Logger;

public class PinBoardBitmap
{

	Bitmap bitmap;
	Matrix markUp;
	Matrix inverse;
	int dx = 0, dy = 0;
	float extraFactor = 1;
	float rotateDeg = 0;
	int holderWidth, holderHeight;
	boolean isChange = true;
	public PinBoardBitmap(Bitmap bitmap, int holderWidth, int holderHeight)
	{
		this.bitmap = bitmap;
		this.holderHeight = holderHeight;
		this.holderWidth = holderWidth;
		markUp = new Matrix();
		inverse = new Matrix();
		
	}
	
	public Matrix getInverse(){
		getMatrix();
		return inverse;
	}
	
	public Matrix getMatrix(){
		if(!isChange)return markUp;
		isChange = false;
		Matrix temp = new Matrix();
		
		// The base scale makes the bitmap 600 px wide: a 300-wide bitmap gets 2, and with
		// extraFactor 1, holderWidth 1000 and dx 0, tdx is 1000 - 600 = 400, halved to a 200 px
		// left offset that centres it; dx is halved too.
		float scaleFactor = 600f/bitmap.getWidth();
		
		
		Logger.Log("scale",String.valueOf(scaleFactor));
		
		temp.postScale(scaleFactor,scaleFactor);
		temp.postScale(extraFactor, extraFactor);
		temp.postTranslate(scaleFactor, scaleFactor);
		
		
		int tdx = dx + holderWidth -(int)(bitmap.getWidth()*scaleFactor*extraFactor);
		int tdy = dy + holderHeight -(int)(bitmap.getHeight()*scaleFactor*extraFactor);
		
		temp.postTranslate( tdx >> 1,  tdy >> 1);
		
		temp.postRotate(rotateDeg, (dx+holderWidth)>>1, (dy+holderHeight)>>1);
		
		
		
		
		markUp = temp;
		
		// The inverse is refreshed together with markUp, which is why getInverse calls getMatrix
		// first.
		markUp.invert(inverse);
		
		
		return markUp;
	}
	
	/**
	 * Maps the four corners, with the first one repeated to close the outline, into holder
	 * coordinates.
	 */
	public float[] getBorderPoint(){
		float arr[] = new float[10];
		arr[0] = 0;
		arr[1] = 0;
		arr[2] = 0;
		arr[3] = bitmap.getHeight();
		arr[4] = bitmap.getWidth();
		arr[5] = bitmap.getHeight();
		arr[6] = bitmap.getWidth();
		arr[7] = 0f;
		arr[8] = 0;
		arr[9] = 0;
		
		getMatrix().mapPoints(arr);
		return arr;
		
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	public void multiplyScale(float f)
	{
		isChange = true;
		extraFactor*=f;
	}
	public void translate(int x,int y)
	{
		isChange = true;
		dx+=x;
		dy+=y;
	}
	public void rotate(float deg)
	{
		isChange = true;
		rotateDeg+=deg;
		
	}
}
