/*
 * Code-based registration request carrying a TEL string; the constructor sets CMD.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

public class RegisterByCodeRequest extends CtMessage
{
	private static final long serialVersionUID = -5182378702797109061L;

	public RegisterByCodeRequest()
	{
		CMD = Cmd.CMD_REGISTER_BY_CODE;
	}
	
	public String  TEL;
}
