/*
 * A message text paired with a type, both kept as strings.
 */
package com.xml.changebattery.http.bean;

public class HomeMessgae {

    /**
     * message : 示例
     * type : 4
     */

    public String message;
    public String type;
}
