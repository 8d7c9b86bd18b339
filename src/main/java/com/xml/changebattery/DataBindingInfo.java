/*
 * Empty class holding no state; its only member is a public no-argument constructor.
 */
package com.xml.changebattery;

public class DataBindingInfo {
    public DataBindingInfo(){

    }
}
