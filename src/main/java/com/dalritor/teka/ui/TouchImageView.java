package com.dalritor.teka.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers, up to four times, and pans with one finger while
 * zoomed. A tap still reaches its OnClickListener. The layout's scale type shows the image until a
 * zoom starts, and again once the zoom is back at 1 or a new image is set.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private ScaleType baseType;
    private float scale = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getDrawable() == null) {
                    return false;
                }
                if (baseType == null) {
                    // Zooming starts from the image as the layout's scale type placed it.
                    baseType = getScaleType();
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(matrix);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                pan(0, 0);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (scale <= 1f) {
                    reset();
                }
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Runs from ImageView's constructor too, before the fields are set.
        if (scaleDetector != null) {
            reset();
        }
    }

    private void reset() {
        if (baseType != null) {
            setScaleType(baseType);
            baseType = null;
        }
        scale = 1f;
    }

    /**
     * Moves the zoomed image, keeping it over the whole view where it is larger than the view and
     * centred where it is smaller.
     */
    private void pan(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        RectF r = new RectF(getDrawable().getBounds());
        matrix.mapRect(r);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float fx = r.width() <= w ? (w - r.width()) / 2 - r.left : Math.max(w - r.right, Math.min(0, -r.left));
        float fy = r.height() <= h ? (h - r.height()) / 2 - r.top : Math.max(h - r.bottom, Math.min(0, -r.top));
        matrix.postTranslate(fx, fy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && baseType != null) {
            pan(event.getX() - lastX, event.getY() - lastY);
        }
        // When a finger lifts, the one still down is followed from here on.
        int i = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(i);
        lastY = event.getY(i);
        return true;
    }
}
