/*
 * Draws one dashed line, vertical or horizontal, through the middle of the view. The paint
 * settings come from either the programmatic constructor or the XML attributes. onDraw builds the
 * path lazily from the measured size and caches it. layout clears it so the next draw rebuilds it
 * for the new bounds.
 */
package com.xml.changebattery.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.xml.changebattery.R;

public class ImaginaryLine extends View {

    private Paint linePaint;
    /**
     * 1 draws vertically; any other value draws horizontally.
     */
    private int orientation;
    private Path path;

    public ImaginaryLine(Context context, int orientation, int lineWidth, int color, float length, float spaceWidth) {
        super(context);
        this.orientation = orientation;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        // The intervals are {dash length, gap}, both in pixels, starting at phase 0.
        DashPathEffect pathEffect = new DashPathEffect(new float[]{length, spaceWidth}, 0);
        linePaint.setPathEffect(pathEffect);
    }

    public ImaginaryLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ImaginaryLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);

    }

    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ImaginaryLine);
        int lineColor = typedArray.getColor(R.styleable.ImaginaryLine_lineColor, Color.parseColor("#CACACA"));
        // Without attributes the stroke is 10 px wide, with 5 px dashes and 5 px gaps.
        float strokeWidth = typedArray.getDimension(R.styleable.ImaginaryLine_lineWidth, 10f);
        float eraseWidth = typedArray.getDimension(R.styleable.ImaginaryLine_eraseWidth, 5f);
        float writeWidth = typedArray.getDimension(R.styleable.ImaginaryLine_writeWidth, 5f);
        // Defaults to 2, which takes the horizontal branch in onDraw.
        orientation = typedArray.getInteger(R.styleable.ImaginaryLine_lineOrientation, 2);
        typedArray.recycle();
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        // eraseWidth becomes the drawn dash length and writeWidth the gap.
        DashPathEffect pathEffect = new DashPathEffect(new float[]{eraseWidth, writeWidth}, 0);
        linePaint.setPathEffect(pathEffect);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        if (path != null) {
            // Emptying the path makes onDraw recompute the endpoints, since the size may have
            // changed.
            path.reset();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (path == null) {
            path = new Path();
        }
        if (path.isEmpty()) {
            // Example: in a 200 x 11 px view a horizontal line runs from (0, 5) to (200, 5),
            // because integer division rounds the midpoint down.
            if (orientation == 1) {
                path.moveTo(getMeasuredWidth() / 2, 0);
                path.lineTo(getMeasuredWidth() / 2, getMeasuredHeight());
            } else {
                path.moveTo(0, getMeasuredHeight() / 2);
                path.lineTo(getMeasuredWidth(), getMeasuredHeight() / 2);
            }
        }
        canvas.drawPath(path, linePaint);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        // Only the paint changes; the cached path is reused on redraw.
        invalidate();
    }
}
