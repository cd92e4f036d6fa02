/*
 * Holds the three parts of a street address and formats them as one line: street and house number,
 * then city.
 */
package dranodor.taxiwifi.utils;

/**
 * A street address as the server sends it (ACTY, ASTR, AHM).
 */
public class Address {
	private String city;
	private String street;
	private String home;

	public Address(String city, String street, String home) {
		this.city = city;
		this.street = street;
		this.home = home;
	}

	public String getCity() { return city; }
	public String getStreet() { return street; }
	public String getHome() { return home; }

	/**
	 * "street home, city", e.g. "Skanstes 2/4, Riga".
	 */
	@Override
	public String toString() {
		// A null part prints as the word null.
		return String.format("%s %s, %s", street, home, city);
	}
}
