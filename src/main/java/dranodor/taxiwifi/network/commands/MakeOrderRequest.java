/*
 * Order request with positions, Addr entries, an ID, a CELL flag and notes;
 * MakePostponedOrderRequest extends it and replaces CMD.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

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
		CMD = Cmd.CMD_MKO;
	}
}
