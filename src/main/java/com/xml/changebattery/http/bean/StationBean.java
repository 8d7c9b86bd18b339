package com.xml.changebattery.http.bean;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * storeType, powerNum, lon and lat bind as numbers; lon and lat may also come as strings, an empty
 * one (as in the sample below) binding as 0. distance and roamCost stay strings.
 */
public class StationBean {

    /**
     * storeId : 0510000013
     * storeName : 动力谷门店17
     * address :
     * storeType : 1
     * powerNum : 1
     * serviceTel :
     * openStartTime : 01:00
     * openEndTime : 23:59
     * roamCost : 10
     * lon :
     * lat :
     * distance : 10000
     * companyFlag : 10000
     */

    public String storeId;
    public String storeName;
    public String address;
    public int storeType;
    public int powerNum;
    public String serviceTel;
    public String openStartTime;
    public String openEndTime;
    public String roamCost;
    @JsonAdapter(Coordinate.class)
    public double lon;
    @JsonAdapter(Coordinate.class)
    public double lat;
    public String distance;
    public String companyFlag;

    /** Reads a coordinate given as a number or a string; an empty string reads as no value. */
    static class Coordinate extends TypeAdapter<Double> {
        @Override
        public void write(JsonWriter out, Double value) throws IOException {
            out.value(value);
        }

        @Override
        public Double read(JsonReader in) throws IOException {
            String value = in.nextString();
            return value.isEmpty() ? null : Double.valueOf(value);
        }
    }
}
