/*
 * A ViewPager that reapplies its page transformer to every page after each layout, not only while
 * scrolling. It keeps a reference to the transformer for that purpose.
 */
package com.xml.changebattery.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class UpgradeViewPage extends ViewPager{
    public UpgradeViewPage(Context context) {
        super(context);
    }

    public UpgradeViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    PageTransformer transformer;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (transformer != null) {
            /* scroll, relative the parent ViewPager */
            final int scrollX = getScrollX();
            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Decor views are not pages and get no transform.
                if (lp.isDecor) continue;

                // The position is the page's offset from the scroll, measured in page widths.
                // Example: with a 1000 px client width, scrollX 1000 and a page at left 2000, it
                // is 1.0.
                final float transformPos = (float) (child.getLeft() - scrollX)
                        / getClientWidth();
                transformer.transformPage(child, transformPos);
            }
        }
    }

    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        // Stored before delegating so that onLayout can reach it.
        this.transformer = transformer;
        super.setPageTransformer(reverseDrawingOrder, transformer);
    }

    private int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }
}
