/*
 * Builds a white title bar from XML attributes, with an optional back button that finishes the
 * hosting activity, a centered title and an optional right-hand text button. init reads the
 * attributes, creates the child views and stacks them in the FrameLayout, and views added later
 * are drawn above earlier ones. Right-button taps go through the titleBarCallback field. init
 * fills that field from a BaseActivity context, and setTitleBarCallback can replace it at any
 * time.
 */
package com.xml.changebattery.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xml.changebattery.R;
import com.xml.changebattery.util.Util;
import com.xml.changebattery.wrapper.BaseActivity;

/**
 * 通用标题
 */
public class BatteryTitleBar extends FrameLayout {

    /**
     * Null when needBack is false or when the context-only constructor was used.
     */
    private View btn_titleBar_back;
    private TextView txt_titleBar_title;
    private TextView btn_titleBar_right;
    private TitleBarCallback titleBarCallback;

    /**
     * Skips init, so no child views are created and the view getters return null.
     */
    public BatteryTitleBar(Context context) {
        super(context);
    }

    public BatteryTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BatteryTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Size defaults are converted from sp to pixels here.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BatteryTitleBar);
        String titleText = ta.getString(R.styleable.BatteryTitleBar_titleText);
        int titleColor = ta.getColor(R.styleable.BatteryTitleBar_titleColor, ContextCompat.getColor(context, R.color.main_font));
        float titleSize = ta.getDimension(R.styleable.BatteryTitleBar_titleSize, Util.spToPx(18, context));
        String rightText = ta.getString(R.styleable.BatteryTitleBar_rightText);
        int rightTextColor = ta.getColor(R.styleable.BatteryTitleBar_rightTextColor, ContextCompat.getColor(context, R.color.main_font));
        float rightTextSize = ta.getDimension(R.styleable.BatteryTitleBar_rightTextSize, Util.spToPx(15, context));
        // The back button is shown unless needBack is explicitly false.
        boolean isNeedBack = ta.getBoolean(R.styleable.BatteryTitleBar_needBack, true);
        ta.recycle();

        txt_titleBar_title = new TextView(context);
        txt_titleBar_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        txt_titleBar_title.setText(titleText);
        txt_titleBar_title.setGravity(Gravity.CENTER);
        txt_titleBar_title.setTextColor(titleColor);

        btn_titleBar_right = new TextView(context);
        btn_titleBar_right.setTextColor(rightTextColor);
        btn_titleBar_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize);
        btn_titleBar_right.setGravity(Gravity.CENTER);
        // A 15 dp right padding keeps the text off the bar's end edge.
        btn_titleBar_right.setPadding(0, 0, (int) Util.dipToPx(context, 15), 0);
        // The callback and click listener are wired only when rightText is non-empty. With no
        // text, the right view is still added but does nothing on tap.
        if (!TextUtils.isEmpty(rightText)) {
            btn_titleBar_right.setText(rightText);
            if (getContext() instanceof BaseActivity) {
                // The hosting activity becomes the default callback. A later setTitleBarCallback
                // call overrides it, because the listener reads the field on each click.
                setTitleBarCallback((BaseActivity) getContext());
            }
            btn_titleBar_right.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (titleBarCallback != null) {
                        titleBarCallback.onRightBtnClick();
                    }
                }
            });
        }

        if (isNeedBack) {
            // 返回按钮
            btn_titleBar_back = LayoutInflater.from(context).inflate(R.layout.item_title_bar_back, this, false);

            btn_titleBar_back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Casting a context that is not a BaseActivity throws, and the empty catch
                    // turns the tap into a no-op.
                    try {
                        ((BaseActivity) getContext()).finish();
                    } catch (Exception e) {

                    }
                }
            });

            addView(btn_titleBar_back);
        }

        // Added after the back button and before the title, so the title is drawn on top. Both
        // fill the bar's height, and the right button sits at the end edge.
        addView(btn_titleBar_right, createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
        addView(txt_titleBar_title, createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setBackgroundColor(ContextCompat.getColor(context, R.color.white));
    }

    private FrameLayout.LayoutParams createLayoutParams(int width, int gravity) {
        return createLayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
    }

    private FrameLayout.LayoutParams createLayoutParams(int width, int height, int gravity) {

        FrameLayout.LayoutParams layoutParams = new LayoutParams(width, height);
        // A gravity of -111 leaves the params' default gravity in place.
        if (gravity != -111) {
            layoutParams.gravity = gravity;
        }
        return layoutParams;
    }

    public void setTitleText(String titleText) {
        txt_titleBar_title.setText(titleText);
    }

    public void setBackgroundResource_white() {
        setBackgroundResource(R.color.white);
    }

    public View getBtn_titleBar_back() {
        return btn_titleBar_back;
    }

    public TextView getTxt_titleBar_title() {
        return txt_titleBar_title;
    }

    public void setTitleBarCallback(TitleBarCallback titleBarCallback) {
        this.titleBarCallback = titleBarCallback;
    }

    public interface TitleBarCallback {
        void onRightBtnClick();
    }

    /**
     * Replaces the click listener outright, so titleBarCallback is no longer invoked for this
     * button.
     */
    public void setRightBtnText(String text, OnClickListener listener) {
        btn_titleBar_right.setText(text);
        btn_titleBar_right.setOnClickListener(listener);
    }

    public void removeTitleIcon() {
        txt_titleBar_title.setCompoundDrawables(null, null, null, null);
    }
}
