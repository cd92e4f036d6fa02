/*
 * Location-adjustment request carrying an array of double-precision PositionTrck points; the
 * constructor sets CMD.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

public class LocationAdjustmentRequest extends CtMessage
{
	private static final long serialVersionUID = 5801658602029697216L;
	public PositionTrck[] POS;
	
	public LocationAdjustmentRequest()
	{
		CMD = Cmd.CMD_LA;
	}
}
