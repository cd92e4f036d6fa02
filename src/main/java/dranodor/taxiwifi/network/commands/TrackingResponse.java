/*
 * Tracking reply with Addr entries and Trck records of positions.
 */
package dranodor.taxiwifi.network.commands;

public class TrackingResponse extends CtMessage
{
	private static final long serialVersionUID = -6314952451382106665L;
	public Addr[] ADDR;
	public Trck[] TRCK;
}
