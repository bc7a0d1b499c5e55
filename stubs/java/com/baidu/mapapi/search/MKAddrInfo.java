// Stands in for the Baidu search SDK's reverse-geocode result.
package com.baidu.mapapi.search;

public class MKAddrInfo {
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
}
