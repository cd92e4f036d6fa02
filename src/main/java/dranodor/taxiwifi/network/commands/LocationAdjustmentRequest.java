package dranodor.taxiwifi.network.commands;

/**
 * Command code 7. It sends double positions, unlike the int-based Position class.
 */
public class LocationAdjustmentRequest extends CtMessage
{
	private static final long serialVersionUID = 5801658602029697216L;
	public PositionTrck[] POS;
	
	public LocationAdjustmentRequest()
	{
		CMD = 7;
	}
}
