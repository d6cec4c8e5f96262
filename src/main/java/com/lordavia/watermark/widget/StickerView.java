/*
 * Draws one bitmap as a sticker through a Matrix built from StickerOptions. Users move it by
 * dragging its body, rotate and scale it together by dragging the resize handle, and tap handles
 * to delete or flip it. setBitmap must run before any drawing or touch, because it builds the
 * matrix and the corner points that onDraw, the hit tests and the gestures read.
 * dispatchTouchEvent updates the matrix and the options together, so the options can later rebuild
 * the same transform. It reports select, delete and flip through StickerListener.
 */
package com.lordavia.watermark.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.gifmaker.R;
import com.lordavia.watermark.geometry.Geometry;

/**
 * 图片（水印，贴纸）
 * <p/>
 * 可操作，移动，缩放，旋转
 * 提供水印参数
 */

public class StickerView extends View {

    /**
     * Keys into the icons SparseArray, one per handle.
     */
    private final int resize = 1;
    private final int delete = 2;
    private final int flip = 3;
    private final int rotate = 4;

    private Paint bitmapPaint;
    private Paint borderPaint;

    /**
     * Cleared only while getBitmap draws, so the snapshot has no border or handles.
     */
    private boolean drawControls = true;

    private Bitmap bitmap;

    /**
     * Gesture state set on ACTION_DOWN and cleared by resetTouch on up or cancel. Exactly one of
     * these flags is set per gesture.
     */
    private boolean isScaling;
    private boolean isFlipping;
    private boolean isTouchingDelete;
    private boolean isMoving;
    /**
     * Holds the transform that the matrix reflects, plus the last touch position used to compute
     * gesture deltas.
     */
    private StickerOptions options = new StickerOptions();

    private StickerListener listener;
    private SparseArray<StickerIcon> icons = null;
    /**
     * Mapped positions of originalPoints: indices 0-7 hold the corners top-left, top-right,
     * bottom-right and bottom-left as x,y pairs, and 8-9 hold the centre. onDraw refreshes them on
     * every draw.
     */
    private float points[];
    private float[] originalPoints;
    /**
     * Created lazily from the measured size at the first touch and never recomputed. Drags that
     * would move the centre outside it are dropped.
     */
    private RectF bounds;

    private boolean flipPending;
    private boolean allowEdit = true;

    private Matrix matrix;
    private Path borderPath;

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public interface StickerListener {
        void onDelete(View view);
        void onFlip(View view);
        void onSelect(View view);
    }

    /**
     * lastX and lastY store the previous touch point. rotation is in degrees and scale is a
     * uniform factor. flipped is toggled by the flip handle, and mirrored makes setBitmap turn the
     * incoming bitmap over.
     */
    public static final class StickerOptions {
        float lastX = 0;
        float lastY = 0;
        float rotation = 0;
        float translateX = 0;
        float translateY = 0;
        float scale = 1.0f;
        boolean flipped;
        boolean mirrored = false;
    }

    public StickerView(Context context) {
        super(context);
        init();
    }

    /**
     * The view must already have a non-zero size, because Bitmap.createBitmap rejects a zero width
     * or height.
     */
    public Bitmap getBitmap(){
        Bitmap snapshot = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(snapshot);
        drawControls = false;
        draw(canvas);
        drawControls=true;
        canvas.save();
        return snapshot;
    }

    public Bitmap getInnerBitmap() {
        return getBitmapOrCopy(false);
    }

    /**
     * With copy true the caller gets an independent bitmap; otherwise it gets the one the view
     * draws and may recycle.
     */
    public Bitmap getBitmapOrCopy(boolean copy) {
        return copy ? Bitmap.createBitmap(bitmap) : bitmap;
    }

    /**
     * Difference in degrees between the previous and current touch angles around the centre. For
     * example, a touch moving from 0° to 30° gives 30.
     */
    private float rotationDelta(MotionEvent event) {
        final float origin = angleFromCenter(options.lastX, options.lastY);
        final float now = angleFromCenter(event.getX(), event.getY());
        return now - origin;
    }
    private float distanceFromCenter(float x, float y) {
        float dstx = x - points[8];
        float dsty = y - points[9];

        return (float) Math.sqrt(dstx * dstx + dsty * dsty);
    }

    /**
     * The screen y axis points down, so increasing angles turn clockwise on screen, the same
     * direction Matrix.postRotate uses.
     */
    private float angleFromCenter(float x, float y) {
        float dx = x - points[8];
        float dy = y - points[9];
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Centres the icon on its corner; pointIndex selects the x value and the entry after it is y.
     */
    private void drawHandle(Canvas canvas, int which) {
        StickerIcon icon = icons.get(which);
        canvas.drawBitmap(icon.icon, points[icon.pointIndex] - icon.width / 2,
                points[icon.pointIndex + 1] - icon.height / 2, borderPaint);
    }

    private boolean isInResizeHandle(float x, float y) {
        return isInHandle(x, y, resize);
    }
    private boolean isInDeleteHandle(float x, float y) {
        return isInHandle(x, y, delete);
    }
    private boolean isInFlipHandle(float x, float y) {
        return isInHandle(x, y, flip);
    }
    /**
     * topLeft, topRight, bottomRight, bottomLeft are corners 0-3 in order. A point counts as
     * inside when its distances to two opposite edges, and their sum, are each within that edge
     * spacing plus twice the stroke width. E.g. a 100 px tall sticker with stroke 10 allows 120,
     * so a point 5 px above the top edge (5+105=110) still counts as inside.
     */
    private boolean isInsideSticker(float x, float y) {
        PointF topLeft = new PointF(points[0], points[1]);
        PointF topRight = new PointF(points[2], points[3]);
        PointF bottomRight = new PointF(points[4], points[5]);
        PointF bottomLeft = new PointF(points[6], points[7]);

        PointF touch = new PointF(x, y);
        double toTop = Geometry.distanceToLine(topLeft, topRight, touch);
        double toBottom = Geometry.distanceToLine(bottomRight, bottomLeft, touch);
        double heightLimit = Geometry.distance(topLeft, bottomLeft);
        heightLimit = heightLimit + borderPaint.getStrokeWidth() * 2;
        if (toTop > heightLimit || toBottom > heightLimit || toTop+toBottom > heightLimit) {
            return false;
        }
        double toLeft = Geometry.distanceToLine(topLeft, bottomLeft, touch);
        double toRight = Geometry.distanceToLine(topRight, bottomRight, touch);
        double widthLimit = Geometry.distance(topLeft, topRight);
        widthLimit = widthLimit + borderPaint.getStrokeWidth() * 2;
        if (toLeft > widthLimit || toRight > widthLimit || toRight + toLeft > widthLimit) {
            return false;
        }
        return true;
    }

    /**
     * Handles respond only while the view is selected. The hit area is the icon's own size,
     * centred on its corner.
     */
    private boolean isInHandle(float x, float y, int which) {
        if (!isSelected()) {
            return false;
        }
        StickerIcon icon = icons.get(which);
        float hx = points[icon.pointIndex];
        float hy = points[icon.pointIndex + 1];

        RectF handle = new RectF(
                hx - icon.width / 2, hy - icon.height / 2, hx + icon.width / 2, hy + icon.height / 2);
        return handle.contains(x, y);
    }
    /**
     * Tests where the centre would land after moving by dx, dy, not where the touch point is.
     */
    private boolean isInBounds(float dx, float dy) {
        float x = points[8] + dx;
        float y = points[9] + dy;
        return bounds.contains(x, y);
    }
    /**
     * pointIndex is an index into points, not a corner number. Delete sits at 0 (top-left), flip
     * at 2 (top-right), resize at 4 (bottom-right), and the rotate icon at 6 (bottom-left).
     */
    private void init() {
        icons = new SparseArray<StickerIcon>();
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);

        borderPaint = new Paint(bitmapPaint);
        borderPaint.setStrokeWidth(10);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.DKGRAY);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{20, 5}, 0));

        StickerIcon icon = new StickerIcon(R.drawable.sticker_delete, 0);
        icons.put(delete, icon);

        icon = new StickerIcon(R.drawable.sticker_resize, 4);
        icons.put(resize, icon);

        icon = new StickerIcon(R.drawable.sticker_flip, 2);
        icons.put(flip, icon);

        // rotate handle icon ...same flip icon
        StickerIcon rotateIcon = icon.copy();
        rotateIcon.pointIndex = 6;
        Matrix m = new Matrix();
        m.postRotate(90);
        rotateIcon.icon = Bitmap.createBitmap(icon.icon, 0, 0, icon.width, icon.height, m, true);
        icons.put(rotate, rotateIcon);
        borderPath = new Path();
        setFocusable(true);
    }

    private void setTextColor(int color) {
        if (bitmapPaint != null)
            bitmapPaint.setColor(color);
    }

    /**
     * After this onDraw returns early because bitmap is null, and getInnerBitmap returns null.
     */
    public void release() {
        bitmap.recycle();
        bitmap = null;
    }

    /**
     * The bitmap is recycled before the listener hears of the deletion.
     */
    private void delete() {
        release();
        if (listener != null)
            listener.onDelete(this);
    }

    public void setStickerListener(StickerListener listener) {
        this.listener = listener;
    }

    private void notifyFlip(boolean relinquish) {
        if (listener != null) {
            listener.onFlip(this);
        }
    }

    private void resetTouch() {
        isScaling = false;
        isMoving = false;
        isTouchingDelete = false;
        isFlipping = false;

        flipPending = false;
    }

    /**
     * The matrix negates y, so the new bitmap is the old one turned upside down at the same size.
     * It replaces the field, but the old bitmap is not recycled here.
     */
    private void flipBitmap(boolean postInvalidate) {
        Matrix flip = new Matrix();
        flip.setValues(new float[]{1, 0, 0, 0, -1, 0, 0, 0, 1});
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, true);

        flipPending = false;
        if (postInvalidate) {
            invalidate();
        }
    }

    /**
     * 设置了选项时：若之前已翻转则通知监听器，若为镜像则先将图片翻转，然后按选项平移、缩放、旋转
     * */
    public void setBitmap(@NonNull Bitmap bitmap, StickerOptions options) {

        this.bitmap = bitmap;

        // With null options the view keeps its current options object; setBitmapScaled relies on
        // this after editing the fields in place.
        boolean newOptions = options != null;
        StickerOptions used = newOptions ? options : this.options;

        if (newOptions) {
            // view was flipped before: notify the listener
            if (used.flipped) {
                // A flipped sticker only notifies the listener here. The bitmap is turned over
                // only for mirrored options that are not also flipped.
                notifyFlip(false);
            } else if (used.mirrored) { // mirrored from before ...
                flipBitmap(false);
            }

            this.options = options;
        }

        setFocusable(true);

        float width = this.bitmap.getWidth();
        float height = this.bitmap.getHeight();

        // Corners in bitmap pixels, in the same order as points, with the centre last.
        originalPoints = new float[]{
                0, 0,
                width, 0,
                width, height,
                0, height,
                width /2,
                height/2
        };
        points = new float[10];
        // Reset on reuse so the old transform does not stack under the new one.
        if (matrix != null) {
            matrix.reset();
        } else {
            matrix = new Matrix();
        }
        // The matrix is rebuilt as scale about the origin, then translate, so mapped x = x * scale
        // + translateX. Rotation must come last because its pivot is the center after both.
        if (used.scale != 1) {
            matrix.postScale(used.scale, used.scale);
        }
        matrix.postTranslate(used.translateX, used.translateY);
        // Maps the points here to find the post-scale, post-translate centre for the rotation
        // pivot. For example, a 200×100 bitmap with scale 2 and translate (10, 20) puts the centre
        // at (210, 120).
        matrix.mapPoints(points, originalPoints);
        float cx = points[8];
        float cy = points[9];
        matrix.postRotate(used.rotation, cx, cy);
        invalidate();
    }

    /**
     * Centres the scaled bitmap in a width×height area. For example, a width of 1080 with a 400 px
     * bitmap at scale 2 gives dx = (1080 − 800) / 2 = 140. Rotation and flip state in the current
     * options are kept.
     */
    public void setBitmapScaled(@NonNull Bitmap bitmap, int width, int height, float scale) {
        options.scale = scale;

        float dx = (width - bitmap.getWidth() * scale) / 2;
        float dy = (height - bitmap.getHeight() * scale) / 2;
        options.translateX = dx;
        options.translateY = dy;
        setBitmap(bitmap, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || matrix == null) {
            return;
        }
        matrix.mapPoints(points, originalPoints);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);

        // draw border
        if (drawControls && isSelected()) {

            // The border follows the four mapped corners, so it stays tight to the sticker when it
            // is rotated.
            borderPath.reset();
            borderPath.moveTo(points[0],points[1]);
            borderPath.lineTo(points[2],points[3]);
            borderPath.lineTo(points[4],points[5]);
            borderPath.lineTo(points[6],points[7]);
            borderPath.close();
            canvas.drawPath(borderPath,borderPaint);

            // draw icons 删除 翻转 旋转调整大小
            drawHandle(canvas, delete);
            drawHandle(canvas, flip);
            drawHandle(canvas, resize);
        }
    }

    public int getStickerAlpha() {
        return bitmapPaint == null ? 255 : bitmapPaint.getAlpha();
    }

    public void setStickerAlpha(int alpha) {
        // Skips the redraw when the alpha is unchanged.
        if (alpha == bitmapPaint.getAlpha()) {
            return;
        }
        bitmapPaint.setAlpha(alpha);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Runs the sticker gestures before normal dispatch. While one is active, the event is consumed
     * and the superclass never sees it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (bounds == null) {
            bounds = new RectF(
                    0,
                    0,
                    getMeasuredWidth(),
                    getMeasuredHeight());
        }

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The checks run in order resize, delete, flip, then the body, so a touch on an
                // overlapping handle wins. allowEdit is consulted only in the body branch.
                if (isInResizeHandle(x, y)) {
                    isScaling = true;
                    options.lastX = x;
                    options.lastY = y;
                } else if (isInDeleteHandle(x, y)) {
                    isTouchingDelete = true;
                } else if (isInFlipHandle(x, y)) {
                    isFlipping = true;
                } else {
                    if (isInsideSticker(x, y) && allowEdit) {
                        if (listener != null) {
                            listener.onSelect(this);
                        }
                        options.lastX = x;
                        options.lastY = y;
                        isMoving = true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // One drag on the resize handle both rotates and scales around the centre, using
                // the distances and angles from the centre.
                if (isScaling) {
                    float rotation = rotationDelta(event);

                    matrix.postRotate(rotation, points[8], points[9]);
                    options.rotation += rotation;
                    // Only the upper side wraps, so counter-clockwise drags can leave the rotation
                    // negative.
                    if (options.rotation >= 360) {
                        options.rotation = options.rotation % 360;
                    }

                    // The ratio of the finger's distance from the centre to the top-left corner's
                    // distance becomes the scale step. For example, a corner at 100 px and a
                    // finger at 150 px give a step of 1.5.
                    float startRadius = distanceFromCenter(points[0], points[1]);
                    float endRadius = distanceFromCenter(event.getX(), event.getY());

                    if (Math.sqrt(
                            (startRadius - endRadius) * (startRadius - endRadius)) > 0) {
                        float scale = endRadius / startRadius;
                        float next = options.scale * scale;
                        // A step that would take the total scale below 0.4 or above 3.2 is dropped
                        // whole, not clamped. For example, 2.5 × 1.5 = 3.75 is refused.
                        if (next < 0.4f || next > 3.2f) {
                            // too small to see or too big to control ...
                        } else {
                            matrix.postScale(scale, scale, points[8], points[9]);
                            options.scale = next;
                        }
                    }

                    invalidate();
                    options.lastX = x;
                    options.lastY = y;
                } else if (isMoving) {
                    float dx = x - options.lastX;
                    float dy = y - options.lastY;

                    isScaling = false;

                    // Moves of 2 px or less are ignored without updating lastX and lastY, so small
                    // moves add up until they exceed 2 px.
                    if (Math.sqrt(dx*dx+dy*dy) > 2) {
                        // An out-of-bounds move also leaves lastX and lastY unchanged, so the next
                        // event measures from the last accepted position.
                        if (isInBounds(dx, dy)) {
                            matrix.postTranslate(dx, dy);
                            options.translateX += dx;
                            options.translateY += dy;
                            postInvalidate();
                            options.lastX = x;
                            options.lastY = y;
                        }

                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                // Delete and flip fire only if the finger lifts inside the same handle it went
                // down on.
                if (isTouchingDelete && isInDeleteHandle(x, y)) {
                    delete();
                } else if (isFlipping && isInFlipHandle(x, y)) {
                    // The listener is told first, then options.flipped toggles. The bitmap itself
                    // is not changed here.
                    notifyFlip(true);
                    options.flipped = !options.flipped;
                }

                resetTouch();
                break;

            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;
        }

        final boolean processed;
        // Reports the event as handled whenever any sticker gesture is active after this event.
        if (isMoving || isScaling || isTouchingDelete || isFlipping) {
            processed = true;
        } else {
            processed = super.dispatchTouchEvent(event);
        }

        return processed;
    }

    /**
     * Returns the sticker's own transform instead of the View's. It is null until setBitmap runs.
     */
    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    public StickerOptions getOptions() {
        return options;
    }

    /**
     * 控制点图标
     * */
    private final class StickerIcon {
        int resId;
        int width;
        int height;
        Bitmap icon;
        int pointIndex = 0;

        StickerIcon() {}

        StickerIcon(int res, int pointIndex) {
            this.pointIndex = pointIndex;
            if (res != -1) {
                resId = res;
                icon = BitmapFactory.decodeResource(getResources(), res);
                width = icon.getWidth();
                height = icon.getHeight();
            }
        }

        StickerIcon copy() {
            StickerIcon copy = new StickerIcon();
            copy.width = this.width;
            copy.height = this.height;
            return copy;
        }
    }
}
