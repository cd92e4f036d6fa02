/*
 * Order-state reply carrying two integers, OS and TTW.
 */
package dranodor.taxiwifi.network.commands;

public class OrderStateResponse extends CtMessage
{
	private static final long serialVersionUID = 8752256343272655370L;
	public int OS;
	public int TTW;
}
