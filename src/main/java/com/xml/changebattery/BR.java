/*
 * Data-binding property ids; only _all is declared, with value 0.
 */
package com.xml.changebattery;

public class BR {
    public final static int _all = 0;
}
