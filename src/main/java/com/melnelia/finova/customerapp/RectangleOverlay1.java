package com.melnelia.finova.customerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dims the area outside a centered guide rectangle and tints its border by liveness state.
 */
public class RectangleOverlay1 extends View {

    // Liveness state indicator — tints the guide-rectangle border live in
    // the camera overlay so the user sees scanning (amber) / pass (green) /
    // fail (red) without a separate text label.
    public static final int LIVENESS_OFF = 0;
    public static final int LIVENESS_SCANNING = 1;
    public static final int LIVENESS_PASS = 2;
    public static final int LIVENESS_FAIL = 3;

    private Paint paint;
    private Paint borderPaint;
    private RectF rectF;
    private String type; // Can be "id", "profile" or "page"
    private int livenessState = LIVENESS_OFF;

    public RectangleOverlay1(Context context) {
        super(context);
        init();
    }

    public RectangleOverlay1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(0xCC000000); // semi-transparent black
        paint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setColor(0xFF00FF00); // bright green
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5f);

        rectF = new RectF();
    }

    public void setType(String type) {
        this.type = type;
        invalidate(); // trigger redraw
    }

    /** Update the live border color to reflect the current liveness pipeline state.
     *  Only invalidates when state actually changed. */
    public void setLivenessState(int state) {
        // A repeated state returns early and skips the redraw.
        if (livenessState == state) return;
        livenessState = state;
        switch (state) {
            case LIVENESS_SCANNING:
                borderPaint.setColor(0xFFFFC107); // amber
                break;
            case LIVENESS_PASS:
                borderPaint.setColor(0xFF4CAF50); // green
                break;
            case LIVENESS_FAIL:
                borderPaint.setColor(0xFFF44336); // red
                break;
            // Unknown values are still stored, but they draw with the default green.
            case LIVENESS_OFF:
            default:
                borderPaint.setColor(0xFF00FF00); // original green
                break;
        }
        invalidate();
    }

    public int getLivenessState() {
        return livenessState;
    }

    /**
     * Returns the same normalized guide rectangle used when drawing the overlay.
     * Values are in [0..1] screen space (left, top, right, bottom).
     */
    public static RectF getNormalizedGuideRect(String type) {
        // Width/height ratios (rectW/W, rectH/H) — must match onDraw.
        float rw, rh;
        // These ratios must match onDraw, or the guide used by face checks will not line up with
        // the drawn box. A null or unknown type behaves like "page".
        if ("id".equals(type)) {
            rw = 0.90f;
            rh = 0.30f;
        } else if ("profile".equals(type)) {
            rw = 0.80f;
            rh = 0.60f;
        } else if ("page".equals(type)) {
            rw = 0.80f;
            rh = 0.80f;
        } else {
            rw = 0.80f;
            rh = 0.80f;
        }

        // Centers the rect. For "profile", left = 0.1 and top = 0.2, giving (0.1, 0.2, 0.9, 0.8).
        float left = (1f - rw) / 2f;
        float top = (1f - rh) / 2f;
        return new RectF(left, top, left + rw, top + rh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        int rectWidth, rectHeight;

        // Dynamic size based on type
        if ("id".equals(type)) {
            // Int truncation can make the drawn rect differ by a pixel from the normalized one.
            rectWidth = (int) (width * 0.90); // Wider
            rectHeight = (int) (height * 0.30); // Shorter
        } else if ("profile".equals(type)) {
            rectWidth  = (int) (width  * 0.80);
            rectHeight = (int) (height * 0.60);
        } else if ("page".equals(type)) {
            rectWidth = (int) (width * 0.80);
            rectHeight = (int) (height * 0.80);
        }else {
            rectWidth = (int) (width * 0.80);
            rectHeight = (int) (height * 0.80);
        }

        int left = (width - rectWidth) / 2;
        int top = (height - rectHeight) / 2;
        int right = left + rectWidth;
        int bottom = top + rectHeight;

        // The same RectF is reused on every draw. getRectF returns this instance, which reflects
        // the last draw and is empty before the first.
        rectF.set(left, top, right, bottom);

        // Draw 4 surrounding areas (top, bottom, left, right)
        canvas.drawRect(0, 0, width, rectF.top, paint); // top
        // The four bands tile everything outside the guide without overlapping, so the dim alpha
        // never stacks.
        canvas.drawRect(0, rectF.bottom, width, height, paint); // bottom
        canvas.drawRect(0, rectF.top, rectF.left, rectF.bottom, paint); // left
        canvas.drawRect(rectF.right, rectF.top, width, rectF.bottom, paint); // right

        // Draw border
        canvas.drawRect(rectF, borderPaint);
    }

    public RectF getRectF() {
        return rectF;
    }
}
