/*
 * Coordinate pair stored as doubles, carried by the order, tracking and location-adjustment
 * requests.
 */
package dranodor.taxiwifi.network.commands;

@SuppressWarnings("unused")
public class PositionTrck
{
	public double LAT;
	public double LON;

	public PositionTrck(double LAT, double LON)
	{
		this.LAT = LAT;
		this.LON = LON;
	}
}
