package com.xml.changebattery.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

public class SpannableUtil {

    /**
     * The text with the first occurrence of part drawn in color; an empty or absent part leaves the
     * text plain.
     */
    public static SpannableString changePartTextColor(String text, int color, String part) {
        SpannableString spannable = new SpannableString(text);
        if (TextUtils.isEmpty(part)) {
            return spannable;
        }
        int start = text.indexOf(part);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
