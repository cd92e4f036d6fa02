/*
 * Holds a latitude and longitude scaled down from integer millionths, e.g. 55750000 becomes 55.75.
 */
package dranodor.taxiwifi.utils;

public class CellAddress {
	public double lon=0;
	public double lat=0;
	
	public CellAddress(int lat, int lon) {
		this.lat=lat/1000000.0;
		this.lon=lon/1000000.0;
	}

}
