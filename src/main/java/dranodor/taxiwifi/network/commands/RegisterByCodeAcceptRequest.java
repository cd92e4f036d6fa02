package dranodor.taxiwifi.network.commands;

/**
 * Command code 15. DTMF stays null until assigned.
 */
public class RegisterByCodeAcceptRequest extends CtMessage
{
	private static final long serialVersionUID = 5405593842990350492L;

	public RegisterByCodeAcceptRequest()
	{
		CMD = 15;
	}
	
	public String  DTMF;
}
