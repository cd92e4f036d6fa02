package dranodor.taxiwifi.network.commands;

/**
 * Command code 6, fixed by the constructor.
 */
public class CarTrackingRequest extends CtMessage
{
	private static final long serialVersionUID = -2711791067174221397L;
	
	public CarTrackingRequest()
	{
		CMD = 6;
	}
	//only cmd and imei
}
