/*
 * Stand-in for SpannableHelper (com.dc.spannablehelper). Why: the library is not served. Written
 * from LoginActivity's calls: SpannableHelper.with(textView, text).addChangeItem(..)
 * .addChangeItem(..).setTextClickListener(..).build().
 *
 * build() sets {@code text} on the TextView with every occurrence of each item coloured; for a
 * clickable item each occurrence is a ClickableSpan (the TextView gets LinkMovementMethod) whose
 * tap calls TextClickListener.onTextClick(item text).
 */
package com.dc.spannablehelper;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SpannableHelper {
    private final TextView textView;
    private final String text;
    private final List<ChangeItem> items = new ArrayList<>();
    private TextClickListener clickListener;

    private SpannableHelper(TextView textView, String text) {
        this.textView = textView;
        this.text = text == null ? "" : text;
    }

    public static SpannableHelper with(TextView textView, String text) {
        return new SpannableHelper(textView, text);
    }

    public SpannableHelper addChangeItem(ChangeItem item) {
        items.add(item);
        return this;
    }

    public SpannableHelper setTextClickListener(TextClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    /** Applies the items to the text and shows it in the TextView. */
    public void build() {
        SpannableString spannable = new SpannableString(text);
        boolean anyClickable = false;
        for (final ChangeItem item : items) {
            String part = item.getText();
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            for (int start = text.indexOf(part); start >= 0; start = text.indexOf(part, start + part.length())) {
                int end = start + part.length();
                if (item.isClickable()) {
                    anyClickable = true;
                    spannable.setSpan(new ItemSpan(item), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.setSpan(new ForegroundColorSpan(item.getColor()), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (anyClickable) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
        }
        textView.setText(spannable);
    }

    /** A clickable occurrence: drawn in the item's colour, reports the item's text when tapped. */
    private final class ItemSpan extends ClickableSpan {
        private final ChangeItem item;

        ItemSpan(ChangeItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View widget) {
            if (clickListener != null) {
                clickListener.onTextClick(item.getText());
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(item.getColor());
            ds.setUnderlineText(false);
        }
    }
}
