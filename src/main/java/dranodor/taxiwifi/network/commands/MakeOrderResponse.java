/*
 * Order reply with a MOEC code, a car string, an ID, Addr entries and notes.
 */
package dranodor.taxiwifi.network.commands;

public class MakeOrderResponse extends CtMessage
{
	private static final long serialVersionUID = 5028435506772907802L;
	
	public int    MOEC;
	/**
	 * Named result codes; the values jump from 2 to 200 and then to 666, so they cannot be used as
	 * contiguous indexes.
	 */
	public static final int EC_OK                 = 0;
	public static final int EC_CAR                = 1;
	public static final int EC_NO_CAR             = 2;
	public static final int EC_EXISTS             = 200;
	public static final int EC_WRONG_TIME         = 201;
	public static final int EC_COMPANY_UNAVAILABLE = 666;
	
	public String CAR;
	public int    ID;
	public Addr[] ADDR;
	public String NOTES;
}
