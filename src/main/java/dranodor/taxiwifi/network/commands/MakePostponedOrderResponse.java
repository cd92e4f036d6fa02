/*
 * Postponed-order reply with an ID, a DT string, Addr entries and notes, but no result code field.
 */
package dranodor.taxiwifi.network.commands;

public class MakePostponedOrderResponse extends CtMessage
{
	private static final long serialVersionUID = -6523424738480151234L;
	public int    ID;
	public String DT;
	public Addr[] ADDR;
	public String NOTES;
}
