/*
 * Shared static fields for the order in progress, which clear resets to a null address and empty
 * strings.
 */
package dranodor.taxiwifi.utils;

public class CurrentOrder {
	public static Address address = null;
	public static String state = "";
	public static String car = "";
	public static String company = "";
	public static String motto="";
	public static String notes = "";
	public static String time = "";


	public static void clear() {
		address = null;
		state = "";
		car="";
		company="";
		motto="";
		notes = "";
		time = "";
	}
}
