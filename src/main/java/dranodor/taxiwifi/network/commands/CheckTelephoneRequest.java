package dranodor.taxiwifi.network.commands;

/**
 * Command code 9, fixed by the constructor.
 */
public class CheckTelephoneRequest extends CtMessage
{
	private static final long serialVersionUID = -5204925663160036401L;
	
	public CheckTelephoneRequest()
	{
		CMD = 9;
	}
	//only cmd and imei
}
