/*
 * Three tariff strings defaulting to empty, so toString on a fresh instance prints "KM=, HR=,
 * BD=".
 */
package dranodor.taxiwifi.network.commands;

@SuppressWarnings("unused")
public class Tariff
{
	public String KM = "";
	public String HR = "";
	public String BD = "";

	@Override
	public String toString()
	{
		return String.format("KM=%s, HR=%s, BD=%s", KM, HR, BD);
	}
}
