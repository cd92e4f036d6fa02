/*
 * Telephone-check request with only inherited fields; the constructor sets CMD and leaves IMEI to
 * the caller.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

public class CheckTelephoneRequest extends CtMessage
{
	private static final long serialVersionUID = -5204925663160036401L;
	
	public CheckTelephoneRequest()
	{
		CMD = Cmd.CMD_CHECK_TELEPHONE;
	}
	//only cmd and imei
}
