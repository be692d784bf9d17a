// Stand-in for the Baidu Map SDK's GeoCodeOption: the address to find.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
    String address;

    public GeoCodeOption address(String address) {
        this.address = address;
        return this;
    }
}
