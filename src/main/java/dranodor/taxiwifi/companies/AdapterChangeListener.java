/*
 * A one-method callback contract: implementers supply onExit, which takes and returns nothing.
 */
package dranodor.taxiwifi.companies;

public interface AdapterChangeListener {
	public void onExit();
}
