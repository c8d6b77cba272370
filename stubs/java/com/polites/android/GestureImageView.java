/*
 * Stand-in for the GestureImageView library (com.polites.android.GestureImageView), which no
 * registry serves: an ImageView whose picture pinch-zooms and pans, fitted and centred until then.
 * Written from the app's callers; not the library's code.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    private static final float MAX_SCALE = 5f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /** Zoom relative to the fitted picture; 1 is fitted. */
    private float scale = 1f;
    /** The picture's centre in view pixels. */
    private float centerX;
    private float centerY;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /** Whether the current touch pans or pinches, so that it is not a tap. */
    private boolean moved;
    private final int touchSlop;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                apply();
                return true;
            }
        });
    }

    /** Back to fitted and centred. */
    public void reset() {
        scale = 1f;
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;
        apply();
    }

    /** The picture's shown width in pixels at the current zoom. */
    public int getScaledWidth() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : Math.round(drawable.getIntrinsicWidth() * fitScale() * scale);
    }

    /** The picture's centre x in view pixels. */
    public float getImageX() {
        return centerX;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress() && scale > 1f) {
            centerX += event.getX() - lastX;
            centerY += event.getY() - lastY;
            apply();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            moved = false;
        }
        moved |= event.getPointerCount() > 1
                || Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
        lastX = event.getX();
        lastY = event.getY();
        // Only a tap reaches ImageView's click handling; a pan or pinch cancels it there.
        MotionEvent passed = MotionEvent.obtain(event);
        if (moved) {
            passed.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.onTouchEvent(passed);
        passed.recycle();
        return true;
    }

    private float fitScale() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return 1f;
        }
        return Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
    }

    /** Keeps the zoomed picture over the view's edges, then shows it. */
    private void apply() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        float shown = fitScale() * scale;
        // The reported, rounded width sets the x edges, so a picture panned to an edge rests
        // exactly where getScaledWidth() puts it.
        centerX = clamp(centerX, getScaledWidth(), getWidth());
        centerY = clamp(centerY, drawable.getIntrinsicHeight() * shown, getHeight());
        matrix.setScale(shown, shown);
        matrix.postTranslate(centerX - drawable.getIntrinsicWidth() * shown / 2f,
                centerY - drawable.getIntrinsicHeight() * shown / 2f);
        setImageMatrix(matrix);
    }

    private static float clamp(float center, float size, float viewSize) {
        if (size <= viewSize) {
            return viewSize / 2f;
        }
        return Math.max(viewSize - size / 2f, Math.min(size / 2f, center));
    }
}
