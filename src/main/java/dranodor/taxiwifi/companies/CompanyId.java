/*
 * Holds two parallel tables: package-name strings and numeric company ids. isValidId checks an id
 * against the fixed numeric set. getAppCompPkgId maps a package name to its id and returns 0 when
 * nothing matches. Supporting another company means adding its string, its id, an isValidId term
 * and a branch in the mapping chain.
 */
package dranodor.taxiwifi.companies;

public class CompanyId {
	
	public static final String avoiss 		= "avoiss.xtaxer";
	public static final String rtp 			= "redcab.dranodor";
	public static final String dst 			= "dst.xtaxer";
	public static final String smile 		= "smile.xtaxer";
	public static final String alviksa 		= "alviksa.xtaxer";
	public static final String optum 		= "optumplus.xtaxer";
	public static final String bt 			= "baltictaxi.xtaxer";
	public static final String taxiwell 	= "taxiwell.xtaxer";
	public static final String vilniusveza 	= "vv.xtaxer";
	public static final String triopluss 	= "triopluss.xtaxer";
	public static final String taxiasocijacija = "ta.xtaxer";
	public static final String freetaxi		= "ft.xtaxer";
	public static final String asianexpress	= "aex.dranodor";
	public static final String citytaxi		= "citytaxi.dranodor";
	public static final String taxiwifi		= "dranodor.taxiwifi";
	
	public static final int DST 			= 999;
	public static final int BT 				= 1;
	public static final int SMILE 			= 2;
	public static final int TAXIWELL 		= 55;
	public static final int VILNIUS_VEZA 	= 56;
	public static final int TRIOPLUSS 		= 57;
	public static final int TAXI_ASOCIACIJA = 58;
	public static final int RTP 			= 5;
	public static final int AVOISS 			= 11;
	public static final int ALVIKSA 		= 21;
	public static final int FREE_TAXI		= 64;
	public static final int ASIAN_EXPRESS	= 65;
	public static final int CITY_TAXI		= 104;
	public static final int TAXIWIFI		= 105;
	
	/**
	 * Accepts exactly the 14 listed ids; any other value, including 0 from getAppCompPkgId and
	 * Company's default of -1, gives false.
	 */
	public static boolean isValidId(int comp)
	{
		return (comp == DST 		||	comp == BT				|| 	comp == SMILE 		||
				comp == RTP 		||	comp == AVOISS 			||	comp == ALVIKSA		||
				comp == TAXIWELL 	||	comp == VILNIUS_VEZA	||	comp == TRIOPLUSS	||
				comp == TAXI_ASOCIACIJA || comp == FREE_TAXI	|| 	comp == ASIAN_EXPRESS || 
				comp == CITY_TAXI   || comp == TAXIWIFI);
	}
	
	/**
	 * Uses exact, case-sensitive matching, so "vv.xtaxer" yields 56 while "VV.xtaxer" yields 0. A
	 * null argument throws NullPointerException from equals.
	 */
	public static int getAppCompPkgId(String actualPkgName){
		int ret = 0;
		if(actualPkgName.equals(bt)){
			ret = BT;
		} else if(actualPkgName.equals(smile)){
			ret = SMILE;
		} else if(actualPkgName.equals(avoiss)){
			ret = AVOISS;
		} else if(actualPkgName.equals(alviksa)){
			ret = ALVIKSA;
		} else if(actualPkgName.equals(rtp)){
			ret = RTP;
		} else if(actualPkgName.equals(dst)){
			ret = DST;
		} else if(actualPkgName.equals(taxiwell)){
			ret = TAXIWELL;
		} else if(actualPkgName.equals(vilniusveza)){
			ret = VILNIUS_VEZA;
		} else if(actualPkgName.equals(triopluss)){
			ret = TRIOPLUSS;
		} else if(actualPkgName.equals(taxiasocijacija)){
			ret = TAXI_ASOCIACIJA;
		} else if(actualPkgName.equals(freetaxi)){
			ret = FREE_TAXI;
		} else if(actualPkgName.equals(asianexpress)){
			ret = ASIAN_EXPRESS;
		} else if(actualPkgName.equals(citytaxi)){
			ret = CITY_TAXI;
		} else if(actualPkgName.equals(taxiwifi)){
			ret = TAXIWIFI;
		}
		
		return ret;
	}
}
