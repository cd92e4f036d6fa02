/*
 * Request message whose constructor tags it with the auth command; callers fill the public fields
 * before sending.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

public class AuthRequest extends CtMessage
{
	private static final long serialVersionUID = 3176835266470293494L;
	public String MCC;
	public String SIMSN;
	public String PVER;
	public String CVER;
	public int    CMPID;
	public String IMSI;

	public AuthRequest()
	{
		CMD = Cmd.CMD_AUTH;
	}
}
