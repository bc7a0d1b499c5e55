// Stands in for the Baidu search SDK's address parts of a reverse-geocode result.
package com.baidu.mapapi.search;

public class MKGeocoderAddressComponent {
	public String city;
	public String district;
}
