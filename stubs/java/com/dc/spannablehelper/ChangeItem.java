/*
 * Stand-in for SpannableHelper's ChangeItem (com.dc.spannablehelper). Why: the library is not
 * served. Written from LoginActivity's calls: ChangeItem(text, ChangeItem.Type.COLOR, color,
 * clickable).
 */
package com.dc.spannablehelper;

/** A piece of text to restyle wherever it occurs, and whether tapping it is reported. */
public class ChangeItem {
    /** How the item's occurrences are restyled. */
    public enum Type {
        /** Drawn in the item's colour. */
        COLOR
    }

    private final String text;
    private final int color;
    private final boolean clickable;

    public ChangeItem(String text, Type type, int color, boolean clickable) {
        this.text = text;
        this.color = color;
        this.clickable = clickable;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }

    public boolean isClickable() {
        return clickable;
    }
}
