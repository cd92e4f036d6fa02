/*
 * Wraps one int ID so TrackingRequest can send IDs as objects.
 */
package dranodor.taxiwifi.network.commands;

public class Ids
{
	public int ID;

	public Ids(int ID)
	{
		this.ID = ID;
	}
}
