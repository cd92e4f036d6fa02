/*
 * Telephone-check reply: a boolean flag plus a DTMF string.
 */
package dranodor.taxiwifi.network.commands;

public class CheckTelephoneResponse extends CtMessage 
{
	private static final long serialVersionUID = 2116470881014330378L;
	public boolean IS_TEL;
	public String  DTMF;
}
