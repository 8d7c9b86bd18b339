/*
 * Stand-in for FlycoTabLayout's SegmentTabLayout (com.flyco.tablayout). Why: the library is not
 * served in a build for the support library. Written from activity_mymonth_card's
 * <com.flyco.tablayout.SegmentTabLayout> and MyMonthCardActivity's calls: setTabData(String[])
 * and setOnTabSelectListener(listener).
 *
 * A segmented control built in code (a library has no resources of its own here): a bordered row
 * of TextView tabs, the current one filled. Tapping another tab selects it and calls
 * onTabSelect(position); tapping the current one calls onTabReselect(position).
 */
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

public class SegmentTabLayout extends LinearLayout {
    private static final int ACCENT = Color.parseColor("#FF844A");
    private static final int IDLE_TEXT = Color.parseColor("#666666");

    private OnTabSelectListener listener;
    private int currentTab;

    public SegmentTabLayout(Context context) {
        this(context, null);
    }

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(dp(1), ACCENT);
        border.setCornerRadius(dp(4));
        setBackground(border);
        int pad = dp(1);
        setPadding(pad, pad, pad, pad);
    }

    /** Replaces the tabs with one per title; the first is selected. */
    public void setTabData(String[] titles) {
        if (titles == null || titles.length == 0) {
            throw new IllegalStateException("Titles can not be empty");
        }
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(dp(16), 0, dp(16), 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabTapped(position);
                }
            });
            addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        currentTab = 0;
        showSelection();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    private void onTabTapped(int position) {
        if (position == currentTab) {
            if (listener != null) {
                listener.onTabReselect(position);
            }
            return;
        }
        currentTab = position;
        showSelection();
        if (listener != null) {
            listener.onTabSelect(position);
        }
    }

    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == currentTab;
            tab.setSelected(selected);
            tab.setTextColor(selected ? Color.WHITE : IDLE_TEXT);
            tab.setBackgroundColor(selected ? ACCENT : Color.TRANSPARENT);
        }
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
