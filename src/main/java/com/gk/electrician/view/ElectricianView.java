/*
 * Draws a grid-based wire puzzle supplied by an adapter, lets the user pan and pinch-zoom it, and
 * reports tapped cells to a listener. Cell bitmaps are decoded once into a static array shared by
 * every instance and indexed by the element id the adapter returns. A single Matrix maps field
 * coordinates, squareSize pixels per cell, onto the view. It is rebuilt on the first draw after
 * init or updateView, then changed by scroll and scale gestures, each followed by
 * correctTranslation. setAdapter and updateView must run before the view draws, because onDraw
 * reads the adapter and fieldRect.
 */
package com.gk.electrician.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.gk.electrician.R;

public class ElectricianView extends View {

    /**
     * Square size (in dps) for default drawing density
     */
    private final static int BASE_SQUARE_SIZE = 60;

    /**
     * Gap (in dps) kept on each side of the view when the field is first fitted to it.
     */
    private final static int BASE_PADDING_SIZE = 12;

    /**
     * Static, so every ElectricianView shares one decoded set. Layout by drawable name: 0 to 14
     * plain wires and lamps, 15 to 29 accumulators, 30 to 44 the active forms of 0 to 14, then 45
     * frame, 46 hidden wire, 47 lock.
     */
    private static Bitmap[] pictures;

    /**
     * View bounds, filled in by setInitialMatrix; fieldRect is the unscaled field, columns times
     * squareSize wide and rows times squareSize high.
     */
    private RectF screenRect;
    private Rect fieldRect;
    private int squareSize;
    private int paddingSize;
    /**
     * False until setInitialMatrix has run for the current field; onDraw uses it to decide between
     * fitting and drawing.
     */
    private boolean fDraw;
    /**
     * Column (X) and row (Y) of the cell under the selection frame.
     */
    private int frameIndexX, frameIndexY;
    private Paint drawPaint;

    /**
     * Scale factor currently built into matrix, tracked here so gestures can clamp it between
     * minScale and maxScale.
     */
    private float currentScale;
    private float minScale, maxScale;
    /**
     * Maps field coordinates to view pixels; every draw and hit test goes through it.
     */
    private Matrix matrix = new Matrix();
    private PointF currentTranslation = new PointF();

    private GestureDetectorCompat mDetector;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Receives cell taps and the zoom hint request; setInitialMatrix checks it for null,
     * onSingleTapUp calls it directly.
     */
    private ElectricianViewListener listener = null;
    private ElectricianViewAdapter adapter = null;

    public ElectricianView(Context context) {
        super(context);
        init(context);
    }

    public ElectricianView(Context context, @SuppressWarnings("NullableProblems") AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Converts the dp sizes to pixels with truncation, e.g. density 2.0 gives squareSize 120 and
     * paddingSize 24. setWillNotDraw(false) makes sure onDraw is called.
     */
    private void init(Context context) {
        float screenDensity = context.getResources().getDisplayMetrics().density;
        squareSize = (int) (BASE_SQUARE_SIZE * screenDensity);
        paddingSize = (int) (BASE_PADDING_SIZE * screenDensity);

        screenRect = new RectF();

        loadPictures();
        fDraw = false;

        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setFilterBitmap(true);

        mDetector = new GestureDetectorCompat(context, new MyGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ElectricianScaleGestureListener());
        setWillNotDraw(false);
    }

    public void setListener(ElectricianViewListener listener) {
        this.listener = listener;
    }

    public void setAdapter(ElectricianViewAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Resets the frame to the top-left cell and rebuilds fieldRect from the adapter, e.g. 8
     * columns by 6 rows at 120 px gives 960 by 720. Clearing fDraw makes the next onDraw refit the
     * field, dropping any zoom or pan.
     */
    public void updateView() {
        frameIndexX = 0;
        frameIndexY = 0;
        fieldRect = new Rect(0, 0, adapter.getColCount() * squareSize, adapter.getRowCount() * squareSize);
        fDraw = false;
        invalidate();
    }

    /**
     * Loads pictures from res directory.
     */
    @SuppressWarnings("ConstantConditions")
    void loadPictures() {
        // Only the first view to be constructed decodes; later ones reuse the static array.
        if (ElectricianView.pictures == null) {
            Resources res = getContext().getResources();
            ElectricianView.pictures = new Bitmap[48];

            // Only the calls that pass these options (indices 0 to 14) turn off density scaling;
            // the rest decode with the default options. Drawing stretches each bitmap into its
            // cell rect either way.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            ElectricianView.pictures[0] = BitmapFactory.decodeResource(res, R.drawable.horizontal_wire, options);
            ElectricianView.pictures[1] = BitmapFactory.decodeResource(res, R.drawable.vertical_wire, options);
            ElectricianView.pictures[2] = BitmapFactory.decodeResource(res, R.drawable.north_east_wire, options);
            ElectricianView.pictures[3] = BitmapFactory.decodeResource(res, R.drawable.south_east_wire, options);
            ElectricianView.pictures[4] = BitmapFactory.decodeResource(res, R.drawable.south_west_wire, options);
            ElectricianView.pictures[5] = BitmapFactory.decodeResource(res, R.drawable.north_west_wire, options);
            ElectricianView.pictures[6] = BitmapFactory.decodeResource(res, R.drawable.north_t_wire, options);
            ElectricianView.pictures[7] = BitmapFactory.decodeResource(res, R.drawable.east_t_wire, options);
            ElectricianView.pictures[8] = BitmapFactory.decodeResource(res, R.drawable.south_t_wire, options);
            ElectricianView.pictures[9] = BitmapFactory.decodeResource(res, R.drawable.west_t_wire, options);
            ElectricianView.pictures[10] = BitmapFactory.decodeResource(res, R.drawable.cross_wire, options);
            ElectricianView.pictures[11] = BitmapFactory.decodeResource(res, R.drawable.north_lamp, options);
            ElectricianView.pictures[12] = BitmapFactory.decodeResource(res, R.drawable.east_lamp, options);
            ElectricianView.pictures[13] = BitmapFactory.decodeResource(res, R.drawable.south_lamp, options);
            ElectricianView.pictures[14] = BitmapFactory.decodeResource(res, R.drawable.west_lamp, options);
            ElectricianView.pictures[15] = BitmapFactory.decodeResource(res, R.drawable.north_accumulator);
            ElectricianView.pictures[16] = BitmapFactory.decodeResource(res, R.drawable.east_accumulator);
            ElectricianView.pictures[17] = BitmapFactory.decodeResource(res, R.drawable.south_accumulator);
            ElectricianView.pictures[18] = BitmapFactory.decodeResource(res, R.drawable.west_accumulator);
            ElectricianView.pictures[19] = BitmapFactory.decodeResource(res, R.drawable.north_east_accumulator);
            ElectricianView.pictures[20] = BitmapFactory.decodeResource(res, R.drawable.south_east_accumulator);
            ElectricianView.pictures[21] = BitmapFactory.decodeResource(res, R.drawable.south_west_accumulator);
            ElectricianView.pictures[22] = BitmapFactory.decodeResource(res, R.drawable.north_west_accumulator);
            ElectricianView.pictures[23] = BitmapFactory.decodeResource(res, R.drawable.north_t_accumulator);
            ElectricianView.pictures[24] = BitmapFactory.decodeResource(res, R.drawable.east_t_accumulator);
            ElectricianView.pictures[25] = BitmapFactory.decodeResource(res, R.drawable.south_t_accumulator);
            ElectricianView.pictures[26] = BitmapFactory.decodeResource(res, R.drawable.west_t_accumulator);
            ElectricianView.pictures[27] = BitmapFactory.decodeResource(res, R.drawable.cross_accumulator);
            ElectricianView.pictures[28] = BitmapFactory.decodeResource(res, R.drawable.north_south_accumulator);
            ElectricianView.pictures[29] = BitmapFactory.decodeResource(res, R.drawable.east_west_accumulator);
            ElectricianView.pictures[30] = BitmapFactory.decodeResource(res, R.drawable.active_horizontal_wire);
            ElectricianView.pictures[31] = BitmapFactory.decodeResource(res, R.drawable.active_vertical_wire);
            ElectricianView.pictures[32] = BitmapFactory.decodeResource(res, R.drawable.active_north_east_wire);
            ElectricianView.pictures[33] = BitmapFactory.decodeResource(res, R.drawable.active_south_east_wire);
            ElectricianView.pictures[34] = BitmapFactory.decodeResource(res, R.drawable.active_south_west_wire);
            ElectricianView.pictures[35] = BitmapFactory.decodeResource(res, R.drawable.active_north_west_wire);
            ElectricianView.pictures[36] = BitmapFactory.decodeResource(res, R.drawable.active_north_t_wire);
            ElectricianView.pictures[37] = BitmapFactory.decodeResource(res, R.drawable.active_east_t_wire);
            ElectricianView.pictures[38] = BitmapFactory.decodeResource(res, R.drawable.active_south_t_wire);
            ElectricianView.pictures[39] = BitmapFactory.decodeResource(res, R.drawable.active_west_t_wire);
            ElectricianView.pictures[40] = BitmapFactory.decodeResource(res, R.drawable.active_cross_wire);
            ElectricianView.pictures[41] = BitmapFactory.decodeResource(res, R.drawable.active_north_lamp);
            ElectricianView.pictures[42] = BitmapFactory.decodeResource(res, R.drawable.active_east_lamp);
            ElectricianView.pictures[43] = BitmapFactory.decodeResource(res, R.drawable.active_south_lamp);
            ElectricianView.pictures[44] = BitmapFactory.decodeResource(res, R.drawable.active_west_lamp);
            ElectricianView.pictures[45] = BitmapFactory.decodeResource(res, R.drawable.frame);
            ElectricianView.pictures[46] = BitmapFactory.decodeResource(res, R.drawable.hidden_wire);
            ElectricianView.pictures[47] = BitmapFactory.decodeResource(res, R.drawable.lock_image);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The scale detector runs first. The gesture detector call sits to the left of the OR, so
        // it still sees every event even when scaling has already consumed it.
        boolean retVal = scaleGestureDetector.onTouchEvent(event);
        retVal = mDetector.onTouchEvent(event) || retVal;
        return retVal || super.onTouchEvent(event);
    }

    public void scaleFieldToInitialZoom() {
        // Scale relative to the current one, e.g. current 1.0 and minimum 0.5 gives 0.5. It is
        // applied around the origin, and correctTranslation then puts the field back in place.
        float scale = minScale / currentScale;
        currentScale = minScale;
        matrix.postScale(scale, scale);
        correctTranslation();
        // postInvalidate lets this be called from outside the UI thread.
        postInvalidate();
    }

    /**
     * Scrolls and puts field in screen center if it width or height less then
     * screen if it is too large to place it entire in screen move it so no bounds
     * will become closer to border then screen width or height
     */
    void correctTranslation() {
        // Works on the field's on-screen bounds. An axis the field overflows is shifted only to
        // close a gap at an edge. An axis where it fits is centred, e.g. screen width 1080, mapped
        // width 800, left 50 gives x = 140 - 50 = 90, so the left edge moves to 140. Centring uses
        // the full screenRect, not the padded one. screenRect is set only by setInitialMatrix, so
        // this assumes the first draw has happened.
        RectF fR = new RectF(fieldRect);
        matrix.mapRect(fR);
        // Zeroed so an axis needing no correction adds no shift.
        currentTranslation.set(0f, 0f);
        // When the field is wider than the view, at most one of the two checks can be true, so the
        // x value is never overwritten.
        if (fR.width() > screenRect.width()) {
            if (fR.left > screenRect.left) {
                currentTranslation.x = screenRect.left - fR.left;
            }
            if (fR.right < screenRect.right) {
                currentTranslation.x = screenRect.right - fR.right;
            }
        } else {
            currentTranslation.x = (screenRect.width() - fR.width()) / 2;
            currentTranslation.x -= fR.left;
        }
        if (fR.height() > screenRect.height()) {
            if (fR.top > screenRect.top) {
                currentTranslation.y = screenRect.top - fR.top;
            }
            if (fR.bottom < screenRect.bottom) {
                currentTranslation.y = screenRect.bottom - fR.bottom;
            }
        } else {
            currentTranslation.y = (screenRect.height() - fR.height()) / 2;
            currentTranslation.y -= fR.top;
        }
        // Added after the existing transform, so the shift is in view pixels.
        matrix.postTranslate(currentTranslation.x, currentTranslation.y);
    }

    /**
     * Fits the whole field inside the padded view. E.g. a view of 1080 by 1500 with padding 24
     * leaves 1032 by 1452. A field of 960 by 720 gives scaleX 1.075 and scaleY about 2.02, so
     * minScale is 1.075, and maxScale is also 1.075 because maxScale is never below 1 or minScale.
     * Any other zoom is therefore capped at natural size.
     */
    void setInitialMatrix() {
        Rect rect = new Rect();
        getDrawingRect(rect);
        screenRect.set(rect);
        RectF screenRectWithPadding = new RectF(screenRect);
        screenRectWithPadding.inset(paddingSize, paddingSize);
        float scaleX = screenRectWithPadding.width() / fieldRect.width();
        float scaleY = screenRectWithPadding.height() / fieldRect.height();
        minScale = Math.min(scaleX, scaleY);
        maxScale = Math.max(1, minScale);

        // A minScale under 1 means cells start smaller than their natural size, so the listener is
        // asked to show the zoom hint.
        if (minScale < 1) {
            if (listener != null) {
                listener.onZoomHelpNeeded();
            }
        }

        currentScale = minScale;
        // Centres the scaled field in the padded area, floored at 0, then offsets by the padding.
        // In the example, x = (1032 - 1032) / 2 = 0 and y = (1452 - 774) / 2 = 339, giving (24,
        // 363).
        currentTranslation.set(
                Math.max(0, (screenRectWithPadding.width() - minScale * fieldRect.width()) / 2),
                Math.max(0, (screenRectWithPadding.height() - minScale * fieldRect.height()) / 2));
        currentTranslation.x += paddingSize;
        currentTranslation.y += paddingSize;

        // Reset discards whatever zoom and pan were applied to the previous field.
        matrix.reset();
        matrix.postScale(currentScale, currentScale);
        matrix.postTranslate(currentTranslation.x, currentTranslation.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skipped in the layout editor preview, where no adapter is set.
        if (isInEditMode()) {
            return;
        }

        // The first pass only builds the matrix, once the view has a size, and schedules another
        // draw; nothing is painted in that frame.
        if (!fDraw) {
            setInitialMatrix();
            fDraw = true;
            postInvalidate();
        } else {
            RectF rect = new RectF();
            Rect outerRect = new Rect();

            for (int i = 0; i < adapter.getRowCount(); i++) {
                for (int j = 0; j < adapter.getColCount(); j++) {
                    // Cell rect in field coordinates: row i sets top and bottom, column j sets
                    // left and right.
                    rect.set(squareSize * j, squareSize * i, squareSize * (j + 1), squareSize * (i + 1));

                    matrix.mapRect(rect);

                    int wireId = adapter.getGameElement(i, j);

                    // At difficulty 4, any element whose id reports multi-connected is drawn with
                    // the hidden-wire image, whatever its active state. The check takes the
                    // element id, not its position.
                    if (adapter.getDifficultyLevel() == 4 && adapter.isElementMultiConnected(wireId)) {
                        rect.round(outerRect);
                        canvas.drawBitmap(ElectricianView.pictures[46], null, outerRect, drawPaint);
                    } else if (adapter.isElementActive(i, j) && !adapter.isAccumulator(wireId)) {
                        rect.round(outerRect);
                        canvas.drawBitmap(ElectricianView.pictures[wireId + 30], null, outerRect, drawPaint);
                    } else {
                        rect.round(outerRect);
                        canvas.drawBitmap(ElectricianView.pictures[wireId], null, outerRect, drawPaint);
                    }
                }
            }

            // Drawn after all cells so the selection frame sits on top; frameIndexX gives the
            // horizontal offset and frameIndexY the vertical one.
            rect.set(frameIndexX * squareSize, frameIndexY * squareSize, (frameIndexX + 1) * squareSize,
                    (frameIndexY + 1) * squareSize);
            matrix.mapRect(rect);
            canvas.drawBitmap(pictures[45], null, rect, drawPaint);
        }
    }

    /**
     * Callbacks to the host: the row and column of a tapped cell, and a request for the zoom hint
     * when the field starts below natural size.
     */
    public interface ElectricianViewListener {
        void onGameFieldCellTapped(int row, int col);

        void onZoomHelpNeeded();
    }

    private class ElectricianScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Returning true accepts the pinch so onScale calls follow.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Clamps the step so the total stays in range. E.g. current 0.8, max 1.0 and factor
            // 1.5 would give 1.2, so the factor becomes 1.25 and the total lands on 1.0. Since
            // maxScale is never below minScale, the two clamps cannot conflict.
            float scale = scaleGestureDetector.getScaleFactor();

            if (currentScale * scale > maxScale) {
                scale = maxScale / currentScale;
            }

            if (currentScale * scale < minScale) {
                scale = minScale / currentScale;
            }

            currentScale *= scale;

            // Scaling about the pinch focus keeps the point between the fingers still;
            // correctTranslation then pulls the field back within bounds.
            matrix.postScale(scale, scale, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());

            correctTranslation();
            invalidate();

            return true;
        }
    }

    /**
     * Gestures detection class
     */
    class MyGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Must return true, or GestureDetector ignores the rest of the gesture and no scroll
            // or tap is reported.
            return true;
        }

        // Moving detection
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The distances are the previous position minus the current one, so they are negated
            // to move the field with the finger.
            matrix.postTranslate(-distanceX, -distanceY);
            correctTranslation();
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are not consumed, so panning stops when the finger lifts.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Hit test in view pixels. E.g. a mapped field at left 24 and top 363, 1032 wide over
            // 8 columns, gives 129 px per cell. A tap at (300, 500) then gives j = 276 / 129 = 2
            // and i = 137 / 129 = 1. The width is used for both axes because cells are square.
            RectF fR = new RectF(fieldRect);
            matrix.mapRect(fR);
            float x = event.getX();
            float y = event.getY();

            // RectF.contains excludes the right and bottom edges, so the computed indices stay
            // below the column and row counts.
            if (fR.contains(x, y)) {
                float currSquareSize = fR.width() / adapter.getColCount();

                int i = (int) ((y - fR.top) / currSquareSize);
                int j = (int) ((x - fR.left) / currSquareSize);

                // The listener must be set before taps arrive, since it is called here without a
                // check. The frame then moves to the tapped cell.
                listener.onGameFieldCellTapped(i, j);
                frameIndexX = j;
                frameIndexY = i;
                invalidate();
            }

            // The tap counts as handled even when it lands outside the field.
            return true;
        }
    }

    /**
     * Interface for acting as source of information about logic part of
     * electrician game
     */
    public interface ElectricianViewAdapter {

        /**
         * The view compares this only with 4, the level at which multi-connected elements are
         * hidden.
         */
        int getDifficultyLevel();

        /**
         * The returned id is used directly as an index into pictures.
         */
        int getGameElement(int row, int col);

        boolean isElementActive(int row, int col);

        /**
         * Takes an element id, as returned by getGameElement, rather than a cell position.
         */
        boolean isElementMultiConnected(int gameElement);

        int getRowCount();

        int getColCount();

        boolean isSolved();

        boolean isAccumulator(int elementId);
    }
}
