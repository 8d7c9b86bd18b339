/*
 * Plain holder for one advertisement entry, whose public String fields mirror the keys in the
 * sample comment.
 */
package com.xml.changebattery.http.bean;

public class AdBean {

    /**
     * id : 01
     * displayNum : 50
     * touchNum : 100
     * touchType : 1
     * touchFlag : 1
     * imageUrl :
     * touchUrl :
     */

    public String id;
    public String displayNum;
    public String touchNum;
    public String touchType;
    public String touchFlag;
    public String imageUrl;
    public String touchUrl;
}
