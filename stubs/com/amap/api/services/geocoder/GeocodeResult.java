// Stand-in for the AMap services SDK's GeocodeResult: an address-to-position answer.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
