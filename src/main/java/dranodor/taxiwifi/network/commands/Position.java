/*
 * Coordinate pair stored as ints, unlike the double-based PositionTrck.
 */
package dranodor.taxiwifi.network.commands;

@SuppressWarnings("unused")
public class Position
{
	public int LAT;
	public int LON;

	public Position(int LAT, int LON)
	{
		this.LAT = LAT;
		this.LON = LON;
	}
}
