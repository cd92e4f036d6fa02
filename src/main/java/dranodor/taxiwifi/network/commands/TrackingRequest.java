/*
 * Tracking request pairing an Ids array with PositionTrck points; the constructor sets CMD.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

public class TrackingRequest extends CtMessage
{
	private static final long serialVersionUID = -8034691588450131987L;
	public Ids[] IDS;
	public PositionTrck[] POS;

	public TrackingRequest()
	{
		CMD = Cmd.CMD_TRACK;
	}
}
