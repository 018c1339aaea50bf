/*
 * Composes a stack of user-added bitmaps over a blank background and lets the user move, scale,
 * rotate and delete them by touch. addBitmap wraps each image in a PinBoardBitmap that carries its
 * own matrix. Each change re-renders through getBitmap, and redraw sets the result as the view's
 * image. prepare runs once, lazily on the first addBitmap or getBitmap, creating the view-sized
 * background and installing the inner touch listener, so gestures are handled only after that. The
 * listener hit-tests through setSelected, changes the selected PinBoardBitmap and calls redraw;
 * the view and listener share the list and the selected index, which is -1 when nothing is picked.
 */
package com.dalritor.teka.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalritor.teka.Loger.Logger;

import java.util.ArrayList;
import java.util.List;

public class PinBoardImageView extends ImageView {


    /**
     * Background drawn first by getBitmap; prepare sets it to a blank view-sized bitmap, and
     * embedBitmap replaces it with a snapshot of the current composition.
     */
    private Bitmap emptyBitmap;
    /**
     * Null until the first addBitmap; list order is draw order, so later entries are painted on
     * top and are hit-tested first.
     */
    private List<PinBoardBitmap> bitMapList;


    public PinBoardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinBoardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinBoardImageView(Context context) {
        super(context);
    }


    /**
     * Makes prepare run its setup only once per view.
     */
    private boolean isPrepare = false;


    private PinBoardBitmap drawBitmap = null;
    //被選到的bitmap的index
    private int selected = -1;

    /**
     * 當觸碰事件產生時,會用此函數判斷是否觸碰在圖上面
     *
     * @param canvasX
     * @param canvasY
     */
    public void setSelected(float canvasX, float canvasY) {
        // Walks from the last entry down so the topmost bitmap wins where several overlap the
        // point; if none contains it, selected keeps its previous value.
        for (int i = bitMapList.size() - 1; i >= 0; i--) {
            float[] dst = new float[2];
            float[] src = new float[2];
            src[0] = canvasX;
            src[1] = canvasY;
            // The inverse matrix maps the canvas point back into the bitmap's own pixel space, so
            // a plain bounds test works after rotation and scaling. For example, an unscaled
            // bitmap translated by (100,50) maps canvas (130,70) to (30,20), which is inside a
            // 64x64 image.
            Matrix inverse = bitMapList.get(i).getInverse();

            inverse.mapPoints(dst, src);
            Bitmap bitmap = bitMapList.get(i).getBitmap();

            // Both bounds are inclusive, so a touch exactly on the edge counts as a hit.
            if ((0 <= dst[0] && dst[0] <= bitmap.getWidth())
                    && (0 <= dst[1] && dst[1] <= bitmap.getHeight())) {
                selected = i;
                break;
            }
        }
    }

    public boolean hasSelected() {
        if (selected != -1)
            return true;
        return false;
    }

    public void resetSelected() {
        selected = -1;
    }

    public PinBoardBitmap getSelectedBitmap() {
        if (selected != -1)
            return bitMapList.get(selected);
        else
            return null;
    }

    /**
     * Calls prepare first so emptyBitmap exists, then renders into a new bitmap of the view's
     * current size. It draws the background at identity, then each entry with its own matrix in
     * list order, and outlines the selected one in white.
     */
    public Bitmap getBitmap() {
        prepare();
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        canvas.drawBitmap(emptyBitmap, new Matrix(), mPaint);
        // With no bitmap ever added, the result is only the background.
        if (bitMapList == null) {

            return b;
        }
        for (int i = 0; i < bitMapList.size(); i++) {

            canvas.drawBitmap(bitMapList.get(i).getBitmap(), bitMapList.get(i).getMatrix(), mPaint);
            if (i == selected) {
                // The loop reads indices up to p[9] when j is 3, so the border array holds five
                // x,y pairs, and each line joins point j to point j+1.
                float[] p = bitMapList.get(i).getBorderPoint();
                Paint paint = new Paint();
                paint.setStrokeWidth(1);
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                Paint cpaint = new Paint();
                cpaint.setAntiAlias(true);
                cpaint.setFilterBitmap(true);
                cpaint.setDither(true);
                cpaint.setColor(Color.WHITE);
                for (int j = 0; j < 4; j++) {

                    canvas.drawLine(p[j * 2], p[j * 2 + 1], p[j * 2 + 2], p[j * 2 + 3], paint);
                    // A dot of radius 2 marks the start of each of the four segments.
                    canvas.drawCircle(p[j * 2], p[j * 2 + 1], 2, cpaint);

                }


            }
        }
        return b;
    }

    /**
     * 這邊是直接從new bitmap 來畫位置
     */

    private void redraw() {
        // Each call allocates a fresh ARGB_8888 bitmap of the view's size and replaces the
        // displayed image with it.
        setImageBitmap(getBitmap());
    }

    private void prepare() {
        if (isPrepare)
            return;
        isPrepare = true;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // Height and width are swapped here; the 90-degree rotation below turns the result back
        // into a getWidth() by getHeight() bitmap. The view must already have a non-zero size,
        // since Bitmap.createBitmap rejects zero dimensions.
        Bitmap bmp = Bitmap.createBitmap(getHeight(), getWidth(), conf); // this creates
        // a MUTABLE bitmap


        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                matrix, true);


        // Installed here, so touches are ignored until the first addBitmap or getBitmap call.
        setOnTouchListener(new PinBoardTouchListener(this));
        this.emptyBitmap = rotatedBitmap;
    }

    private void embedBitmap() {
        // The selection is cleared first so the white outline is not drawn into the snapshot.
        this.resetSelected();
        this.emptyBitmap = getBitmap();
    }

    /**
     * 新增Bitmap to imageView
     *
     * @param build
     */
    public void addBitmap(Bitmap build) {
        if (bitMapList == null) {

            bitMapList = new ArrayList<PinBoardBitmap>();
        }
        // prepare must run before the wrapper is built so the background exists for the redraw
        // below.
        prepare();
        bitMapList.add(new PinBoardBitmap(build, getWidth(), getHeight()));
        redraw();

    }

    /**
     * Removing shifts later indices down, so the selection is reset; no redraw happens here, and
     * the touch listener redraws after calling this.
     */
    public void deleteSelected() {
        if (selected != -1) {
            bitMapList.remove(selected);
            resetSelected();
        }
    }

    /**
     * Empties the list and redraws, leaving only the background; if no bitmap was ever added, it
     * only logs.
     */
    public void deleteSelectedAll() {

        if (bitMapList != null) {
            Logger.Log("bitMapList_not null ", String.valueOf(bitMapList.size()));
            bitMapList.clear();
            resetSelected();
            redraw();
        } else {
            Logger.Log("imgclear null", String.valueOf(bitMapList));
        }
    }


    /**
     * touch 處理內部class來處理ontouch事件
     */
    class PinBoardTouchListener implements OnTouchListener {
        /**
         * Last seen positions of the first and second pointer; -1 means no previous sample, and
         * the next event hit-tests again.
         */
        float pX = -1;
        float pY = -1;
        float pX2 = -1;
        float pY2 = -1;


        /**
         * Where the current one-finger press began, used to detect movement beyond 5 pixels for
         * the long-press rule.
         */
        float startX = -1;
        float startY = -1;

        float stopX = -1;
        float stopY = -1;
        private boolean isLongClick = false;
        private boolean isMove = false;
        /**
         * Delay in milliseconds before a held press counts as a long click.
         */
        private int longTime = 1000;


        PinBoardImageView callBack;

        /**
         * Handler() binds to the looper of the thread that builds the listener, so mLongPressed
         * runs on that thread.
         */
        final Handler handler = new Handler();

        public PinBoardTouchListener(PinBoardImageView callBack) {
            this.callBack = callBack;
        }

        Runnable mLongPressed = new Runnable() {
            public void run() {
                isLongClick = true;
            }
        };


        public boolean onTouch(View v, MotionEvent event) {
            if (event.getPointerCount() == 1) {
                // Coming from a two-finger gesture, all stored positions are dropped so the
                // one-finger gesture starts fresh.
                if (pX2 != -1 || pY2 != -1) {
                    pX = -1;
                    pY = -1;
                    pX2 = -1;
                    pY2 = -1;
                }

                // The first one-finger event after a reset selects whatever bitmap lies under the
                // finger.
                if (pX == -1 || pY == -1) {

                    pX = event.getX();
                    pY = event.getY();
                    callBack.setSelected(pX, pY);

                }
                float x = event.getX();
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:

                        // 放開在右上角區域時刪除被選到的圖
                        if (x >= 280 && y <= 60) {
                            callBack.deleteSelected();
                        }
                        // A press held past longTime that never moved more than 5 pixels deletes
                        // the selected bitmap on release.
                        if (isLongClick && !isMove) {
                            callBack.deleteSelected();
                            isLongClick = false;
                            isMove = false;
                        }
                        // Every release drops the selection and redraws, so the outline disappears
                        // and the next touch must hit-test again.
                        callBack.resetSelected();
                        callBack.redraw();
                        // Because pX and pY are set from x and y at the end, the -1 here makes the
                        // next single-finger event run setSelected.
                        x = -1;
                        y = -1;
                        break;


                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 1) {
                            // Delta from the previous event, not from the start of the press.
                            float dx = x - pX;
                            float dy = y - pY;

                            //-----------------long click
                            if (Math.abs(startX - x) > 5 || Math.abs(startY - y) > 5) {
                                isMove = true;
                            }
                            if (callBack.hasSelected()) {
                                // Finger motion is doubled and truncated toward zero: a move of
                                // (3,1) translates by (6,2), while a move of 0.4 pixels gives 0.
                                callBack.getSelectedBitmap().translate((int) (dx * 2),
                                        (int) (dy * 2));
                                callBack.redraw();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_DOWN:
                        pX = event.getX();
                        pY = event.getY();

                        startX = event.getX();
                        startY = event.getY();
                        isLongClick = false;
                        isMove = false;
                        // After 1000 ms held, isLongClick becomes true. Release without movement
                        // then deletes the selection. An earlier touch's timer is dropped first.
                        handler.removeCallbacks(mLongPressed);
                        handler.postDelayed(mLongPressed, longTime);
                        break;
                }
                // Stored after every action so the next MOVE measures from this event.
                pX = x;
                pY = y;
            } else if (event.getPointerCount() == 2) {
                isLongClick = false;
                isMove = false;
                //for Multi-Touch, disable long click
                int pi0, pi1, pf0, pf1;
                // Pointer ids are turned into indices so each finger's coordinates are read
                // consistently.
                pi0 = event.getPointerId(0);
                pi1 = event.getPointerId(1);

                pf0 = event.findPointerIndex(pi0);
                pf1 = event.findPointerIndex(pi1);

                // On the first two-finger event, both start positions equal the current ones, so
                // that event gives zero translation, a scale of 1 and no rotation.
                if (pX2 == -1 || pY2 == -1) {
                    pX = event.getX(pf0);
                    pY = event.getY(pf0);

                    pX2 = event.getX(pf1);
                    pY2 = event.getY(pf1);
                    // Without a selection, the bitmap under the fingers' midpoint is taken.
                    if (!callBack.hasSelected())
                        callBack.setSelected((pX + pX2) / 2, (pY + pY2) / 2);
                }


                float x1 = event.getX(pf0), y1 = event.getY(pf0);
                float x2 = event.getX(pf1), y2 = event.getY(pf1);
                // Translation is the shift of the midpoint between the two fingers since the
                // previous event.
                float tdx = (x1 + x2) / 2 - (pX + pX2) / 2;
                float tdy = (y1 + y2) / 2 - (pY + pY2) / 2;
                // Scale factor is the ratio of the finger distances: fingers 100 pixels apart that
                // move to 120 give 1.2.
                float f1 = (float) Math.sqrt((pX2 - pX) * (pX2 - pX) + (pY2 - pY) * (pY2 - pY));
                float f2 = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
                // Rotation is the change in angle of the line between the fingers, in radians,
                // converted to degrees below; turning that line from horizontal to 45 degrees
                // gives da of about 0.785, which becomes 45.
                float angle1 = (float) Math.atan2((pY2 - pY), (pX2 - pX));
                float angle2 = (float) Math.atan2((y2 - y1), (x2 - x1));
                float da = angle2 - angle1;
                if (callBack.hasSelected()) {
                    // Each two-finger event applies translation, scale and rotation to the
                    // selected bitmap in that order, then re-renders.
                    callBack.getSelectedBitmap().translate((int) (tdx * 2), (int) (tdy * 2));
                    callBack.getSelectedBitmap().multiplyScale(f2 / f1);
                    callBack.getSelectedBitmap().rotate((float) (da * 180.0f / Math.PI));
                    callBack.redraw();
                }
                pX = x1;
                pY = y1;
                pX2 = x2;
                pY2 = y2;
            } else {
                // With three or more pointers, the selection and all stored positions are dropped,
                // and nothing is redrawn.
                callBack.resetSelected();
                pX = -1;
                pY = -1;
                pX2 = -1;
                pY2 = -1;
            }
            // Returning true consumes every event, so the view keeps receiving the later events of
            // each gesture.
            return true;
        }

    }

}
