/*
 * Three-string data holder, sent in arrays by order and tracking messages.
 */
package dranodor.taxiwifi.network.commands;

@SuppressWarnings("unused")
public class Addr
{
	public String ACTY;
	public String AHM;
	public String ASTR;
}
