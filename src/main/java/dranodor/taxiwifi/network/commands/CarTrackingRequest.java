/*
 * Car-tracking request with no fields of its own; its constructor sets CMD, and IMEI is left to
 * callers.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

public class CarTrackingRequest extends CtMessage
{
	private static final long serialVersionUID = -2711791067174221397L;
	
	public CarTrackingRequest()
	{
		CMD = Cmd.CMD_CAR_TRACK;
	}
	//only cmd and imei
}
