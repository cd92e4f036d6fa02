/*
 * Request for GUI elements by company ID and a list of string element IDs; the constructor sets
 * CMD.
 */
package dranodor.taxiwifi.network.commands;

import dranodor.taxiwifi.network.Cmd;

import java.util.ArrayList;

public class GetGuiElementsRequest extends CtMessage
{
	private static final long serialVersionUID = 1124265971768554080L;
	public int COMPANY_ID;
	public ArrayList<String>  ELEMENT_IDS;	
	
	public GetGuiElementsRequest()
	{
		CMD = Cmd.CMD_GET_GUI_ELEMENTS;
	}
}
