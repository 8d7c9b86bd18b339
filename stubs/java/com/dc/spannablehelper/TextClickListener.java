/*
 * Stand-in for SpannableHelper's TextClickListener (com.dc.spannablehelper). Why: the library is
 * not served. Written from LoginActivity, which implements onTextClick(clickContent).
 */
package com.dc.spannablehelper;

public interface TextClickListener {
    /** A clickable item was tapped; {@code clickContent} is that item's text. */
    void onTextClick(String clickContent);
}
