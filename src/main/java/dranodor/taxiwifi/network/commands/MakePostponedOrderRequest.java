/*
 * Postponed variant of MakeOrderRequest adding a DT string.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

public class MakePostponedOrderRequest extends MakeOrderRequest
{
	private static final long serialVersionUID = 1970189913105696854L;
	public String DT;
		
	public MakePostponedOrderRequest()
	{
		// Overwrites the CMD_MKO value set by the superclass constructor, which runs first.
		CMD = Cmd.CMD_MKPO;
	}
}
