package dranodor.taxiwifi.network.commands;

/**
 * Command code 14. TEL stays null until assigned.
 */
public class RegisterByCodeRequest extends CtMessage
{
	private static final long serialVersionUID = -5182378702797109061L;

	public RegisterByCodeRequest()
	{
		CMD = 14;
	}
	
	public String  TEL;
}
