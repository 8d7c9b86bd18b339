// Stand-in for com.amap.api.location.AMapLocation of the AMap location SDK (it locates a device,
// not served here). An android.location.Location with the error code and the address fields the
// app reads; AMapLocationClient fills them. Parcelable with its own fields (LocationService
// sends it as an intent extra).
package com.amap.api.location;

import android.location.Location;
import android.os.Parcel;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** Stand-in code: the app holds neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION. */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    /** Stand-in code: no provider has a position. */
    public static final int ERROR_CODE_FAILURE_NO_FIX = 13;

    /** Location types of the stand-in: the Android provider the fix came from. */
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_NETWORK = 5;

    private int errorCode = LOCATION_SUCCESS;
    private int locationType;
    private String province = "";
    private String city = "";
    private String cityCode = "";
    private String district = "";
    private String address = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "AMapLocation{errorCode=" + errorCode + ", lat=" + getLatitude()
                + ", lon=" + getLongitude() + ", cityCode=" + cityCode + ", address=" + address + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(errorCode);
        dest.writeInt(locationType);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(cityCode);
        dest.writeString(district);
        dest.writeString(address);
    }

    public static final Creator<AMapLocation> CREATOR = new Creator<AMapLocation>() {
        @Override
        public AMapLocation createFromParcel(Parcel in) {
            AMapLocation l = new AMapLocation(Location.CREATOR.createFromParcel(in));
            l.errorCode = in.readInt();
            l.locationType = in.readInt();
            l.province = in.readString();
            l.city = in.readString();
            l.cityCode = in.readString();
            l.district = in.readString();
            l.address = in.readString();
            return l;
        }

        @Override
        public AMapLocation[] newArray(int size) {
            return new AMapLocation[size];
        }
    };
}
