/*
 * Request sending a DTMF string for code-based registration acceptance; the constructor sets CMD.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

public class RegisterByCodeAcceptRequest extends CtMessage
{
	private static final long serialVersionUID = 5405593842990350492L;

	public RegisterByCodeAcceptRequest()
	{
		CMD = Cmd.CMD_ACCEPT_REGISTER_BY_CODE;
	}
	
	public String  DTMF;
}
