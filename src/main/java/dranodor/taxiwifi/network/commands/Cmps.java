/*
 * Per-company record listed in AuthResponse.CMPS, with four boolean flags, Tariff entries and a
 * list of TELEPHONES strings.
 */
package dranodor.taxiwifi.network.commands;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class Cmps
{
	public String NAME;
	public String SLOGAN;
	public String VER;
	public int    ID;
	public boolean IS_CARD;
	public boolean IS_PAYT;
	public boolean IS_WIFI;
	public boolean AVAILABLE;
	public ArrayList<Tariff> TARIFF;
	public ArrayList<String> TELEPHONES;	
}
