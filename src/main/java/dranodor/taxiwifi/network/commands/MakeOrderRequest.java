package dranodor.taxiwifi.network.commands;

/**
 * Command code 3. The MakePostponedOrderRequest constructor overwrites it after this one runs.
 */
public class MakeOrderRequest extends CtMessage
{
	private static final long serialVersionUID = -999400385384895379L;
	public PositionTrck[] POS;
	public Addr[] ADDR;
	public int    ID;
	public boolean CELL;
	public String NOTES;

	public MakeOrderRequest()
	{
		CMD = 3;
	}
}
