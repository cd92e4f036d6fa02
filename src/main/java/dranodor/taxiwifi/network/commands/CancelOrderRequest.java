/*
 * Cancel-order request that carries only the inherited CMD and IMEI; the constructor sets CMD.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

public class CancelOrderRequest extends CtMessage
{
	private static final long serialVersionUID = 2200034311327197884L;
	
	public CancelOrderRequest()
	{
		CMD = Cmd.CMD_CANCEL_ORDER;
	}
	//only cmd and imei
}
