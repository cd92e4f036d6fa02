/*
 * One tracked entry: an int ID and an array of int-based Position points.
 */
package dranodor.taxiwifi.network.commands;

public class Trck
{
	public int      ID;
	public Position[] POS;
}
