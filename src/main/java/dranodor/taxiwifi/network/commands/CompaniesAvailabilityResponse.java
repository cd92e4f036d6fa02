/*
 * Availability reply: one overall flag plus a list of company IDs as integers.
 */
package dranodor.taxiwifi.network.commands;

import java.util.ArrayList;

public class CompaniesAvailabilityResponse extends CtMessage
{
	private static final long serialVersionUID = 7789880699525691403L;
	public boolean AVAILABLE;
	public ArrayList<Integer> CMP_IDS;
}
