/*
 * Car-tracking reply holding an array of integer Position coordinates.
 */
package dranodor.taxiwifi.network.commands;

public class CarTrackingResponse extends CtMessage 
{
	private static final long serialVersionUID = 214180713476070624L;
	public Position[] POS;
}
