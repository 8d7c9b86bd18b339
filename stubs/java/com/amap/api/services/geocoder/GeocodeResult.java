// Stand-in for com.amap.api.services.geocoder.GeocodeResult of the AMap search SDK (a client of
// AMap's servers, not served here). The app only names it in OnGeocodeSearchListener and never
// starts a forward geocode, so it carries nothing.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
