/*
 * Reply holding a company ID and elements in a string-to-string Hashtable, which rejects null keys
 * and values.
 */
package dranodor.taxiwifi.network.commands;

import java.util.Hashtable;

public class GetGuiElementsResponse extends CtMessage
{
	private static final long serialVersionUID = -1185925338607510840L;
	public int COMPANY_ID;
	public Hashtable<String,String> ELEMENTS;
}
