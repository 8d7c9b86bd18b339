/*
 * Stand-in for FlycoTabLayout's OnTabSelectListener (com.flyco.tablayout). Why: the library is
 * not served in a build for the support library. Written from MyMonthCardActivity, which
 * implements both methods.
 */
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    /** A tab other than the current one was tapped and is now selected. */
    void onTabSelect(int position);

    /** The current tab was tapped again. */
    void onTabReselect(int position);
}
