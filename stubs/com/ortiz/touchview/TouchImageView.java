// Stand-in for com.ortiz.touchview.TouchImageView (MikeOrtiz/TouchImageView), which no registry here
// serves: an AppCompatImageView that zooms its image on a pinch. While zoomed it draws through an
// image matrix (ScaleType.MATRIX); zooming back out to the original size restores the scale type the
// view had before.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 5f;

    private ScaleGestureDetector scaleDetector;
    private final Matrix zoomMatrix = new Matrix();
    private ScaleType unzoomedScaleType;
    private float zoom = 1f;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (getDrawable() == null) {
                return false;
            }
            if (unzoomedScaleType == null) {
                // Start from the matrix the current scale type draws with, so the image does not jump.
                unzoomedScaleType = getScaleType();
                zoomMatrix.set(getImageMatrix());
                zoom = 1f;
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(zoomMatrix);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
            factor = newZoom / zoom;
            zoom = newZoom;
            zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            keepImageInView();
            setImageMatrix(zoomMatrix);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (zoom <= 1.001f && unzoomedScaleType != null) {
                setScaleType(unzoomedScaleType);
                unzoomedScaleType = null;
                zoom = 1f;
            }
        }
    }

    private void keepImageInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        zoomMatrix.mapRect(bounds);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        zoomMatrix.postTranslate(offset(bounds.left, bounds.right, viewWidth),
                offset(bounds.top, bounds.bottom, viewHeight));
    }

    /** Centres an image side smaller than the view; otherwise closes any gap at its edges. */
    private static float offset(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0f;
    }
}
