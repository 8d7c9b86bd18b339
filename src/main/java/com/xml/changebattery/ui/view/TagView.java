/*
 * Paints a text view's background as a GradientDrawable tag, either filled (solid or left-to-right
 * gradient) or outlined. init reads the XML attributes into fields and builds the first drawable.
 * setTagColor and setTagColors rebuild it from the stored fields. Tag type and corner settings
 * therefore persist across recolors, but the XML border and gradient choices do not.
 */
package com.xml.changebattery.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.xml.changebattery.R;

public class TagView extends AppCompatTextView {

    /**
     * Values of the tagType attribute. Any other value leaves the drawable with neither fill nor
     * stroke.
     */
    private static final int TAG_TYPE_FULL = 0;
    private static final int TAG_TYPE_LINE = 1;

    private int tagType = TAG_TYPE_FULL;
    private float radius;
    private int strokeWidth;
    /**
     * -1 marks a corner radius as unset. The per-corner radii are used only when all four are set.
     */
    private float topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius;

    /**
     * Skips init, so the four corner radii stay 0 rather than -1, and later recolors draw square
     * corners.
     */
    public TagView(Context context) {
        super(context);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TagView);
        tagType = ta.getInt(R.styleable.TagView_tagType, TAG_TYPE_FULL);
        int color = ta.getColor(R.styleable.TagView_tagColor, getResources().getColor(R.color.theme_color));
        int borderColor = ta.getColor(R.styleable.TagView_tagBorderColor, Color.WHITE);
        // Truncated to whole pixels; the default is 1 px.
        strokeWidth = (int) ta.getDimension(R.styleable.TagView_tagBorderWidth, 1);
        int colorLeft = ta.getColor(R.styleable.TagView_startColor, Color.WHITE);
        int colorRight = ta.getColor(R.styleable.TagView_endColor, Color.WHITE);
        // The default is given in raw pixels, a 10 px uniform radius.
        radius = ta.getDimension(R.styleable.TagView_radius, 10);
        topLeftRadius = ta.getDimension(R.styleable.TagView_topLeftRadius, -1);
        topRightRadius = ta.getDimension(R.styleable.TagView_topRightRadius, -1);
        bottomRightRadius = ta.getDimension(R.styleable.TagView_bottomRightRadius, -1);
        bottomLeftRadius = ta.getDimension(R.styleable.TagView_bottomLeftRadius, -1);
        ta.recycle();
        GradientDrawable gd = new GradientDrawable();

        switch (tagType) {
            case TAG_TYPE_LINE:
                gd.setStroke(strokeWidth, color);
                break;
            case TAG_TYPE_FULL:
                // White doubles as the unset value, so an explicit white startColor falls back to
                // a solid fill.
                if (colorLeft != Color.WHITE) {
                    int[] colors = new int[]{colorLeft, colorRight};
                    // Replaces gd entirely, so the border color is ignored when a gradient is
                    // drawn.
                    gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                } else {
                    gd.setColor(color);
                    // A white border color likewise counts as no border.
                    if (borderColor != Color.WHITE) {
                        gd.setStroke(strokeWidth, borderColor);
                    }
                }
                break;
        }
        if (topLeftRadius != -1 && topRightRadius != -1 && bottomRightRadius != -1 && bottomLeftRadius != -1) {
            // Each corner takes an x and y radius pair, in the order top-left, top-right,
            // bottom-right, bottom-left.
            gd.setCornerRadii(new float[]{
                    topLeftRadius, topLeftRadius,            //top left
                    topRightRadius, topRightRadius,          //top right
                    bottomRightRadius, bottomRightRadius,    //bottom right
                    bottomLeftRadius, bottomLeftRadius       //bottom left
            });
        } else {
            gd.setCornerRadius(radius);
        }
        setBackgroundDrawable(gd);
    }

    public void setTagColor(int color) {
        // A fresh drawable, so any gradient or border from XML is dropped. In line mode only the
        // outline color changes.
        GradientDrawable gd = new GradientDrawable();
        switch (tagType) {
            case TAG_TYPE_LINE:
                gd.setStroke(strokeWidth, color);
                break;
            case TAG_TYPE_FULL:
                gd.setColor(color);
                break;
        }
        if (topLeftRadius != -1 && topRightRadius != -1 && bottomRightRadius != -1 && bottomLeftRadius != -1) {
            gd.setCornerRadii(new float[]{
                    topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius
            });
        } else {
            gd.setCornerRadius(radius);
        }
        setBackgroundDrawable(gd);
    }

    public void setTagColors(int[] colors) {
        // Always a filled gradient, whatever tagType is.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        if (topLeftRadius != -1 && topRightRadius != -1 && bottomRightRadius != -1 && bottomLeftRadius != -1) {
            gd.setCornerRadii(new float[]{
                    topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius
            });
        } else {
            gd.setCornerRadius(radius);
        }
        setBackgroundDrawable(gd);
    }

    public void setRadius(float radius) {
        // Only stores the value. The background changes at the next setTagColor or setTagColors
        // call, and only if the per-corner radii are not all set.
        this.radius = radius;
    }
}
