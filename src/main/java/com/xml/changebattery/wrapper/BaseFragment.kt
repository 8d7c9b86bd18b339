/*
 * An open Fragment subclass with no members of its own.
 */
package com.xml.changebattery.wrapper

import android.support.v4.app.Fragment

open class BaseFragment:Fragment() {
}
