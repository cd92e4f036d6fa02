/*
 * A process-wide static registry of Company objects keyed by id, plus the region, ver and pkgName
 * values ConfigManager uses to name and fill the config file. Every method locks both the class
 * and the table. Selection and default flags live on each Company, and these methods set them one
 * at a time or in bulk. getIterator, getCompanies and getAllCompanies hand out the live table and
 * its views, not copies. A structural change while a caller iterates makes the Hashtable iterator
 * throw ConcurrentModificationException.
 */
package dranodor.taxiwifi.companies;

import dranodor.taxiwifi.log.Log;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class CompanyManager 
{
	public static String region = "";
	public static String ver = "0";
	public static String pkgName = "";
	/**
	 * Keyed by Company.getId(), so a second company with an existing id replaces the first.
	 */
	private static Hashtable<Integer, Company> companies = new Hashtable<Integer, Company>();
	
	public static synchronized void addCompany(Company cmp){
		Log.i("CFG", "Add company: " + cmp.toString());
		companies.put(cmp.getId(), cmp);
	}
	
	private static synchronized boolean isValidId(int id){ return CompanyId.isValidId(id); }
	
	/**
	 * Resets region and ver but keeps pkgName; ConfigManager's loaders call this before reading a
	 * file.
	 */
	public static synchronized void clear(){
		region = "";
		ver = "0";
		synchronized (companies) {
			companies.clear();
		}
	}
	
	public static synchronized void clearSelections()
	{
		synchronized (companies) {
			Iterator<Integer> itr = companies.keySet().iterator();
			while(itr.hasNext())
			{
				Company comp = companies.get(itr.next());
				comp.setSelected(false);
			}
		}
	}
	
	public static synchronized void selectAll()
	{
		synchronized (companies) {
			Iterator<Integer> itr = companies.keySet().iterator();
			while(itr.hasNext())
			{
				Company comp = companies.get(itr.next());
				comp.setSelected(true);
			}
		}
	}
	
	/**
	 * Unknown ids are ignored silently, here and in deselect.
	 */
	public static synchronized void setSelected(int compId)
	{
		synchronized (companies) {
			if(companies.containsKey(compId)){
				companies.get(compId).setSelected(true);
			}
		}
	}
	
	public static synchronized void deselect(int compId)
	{
		synchronized (companies) {
			if(companies.containsKey(compId)){
				companies.get(compId).setSelected(false);
			}
		}
	}
	
	/**
	 * Keeps the default exclusive by marking the match and clearing every other company. An id not
	 * in the table therefore leaves no default at all.
	 */
	public static synchronized void setDefault(int compId)
	{
		synchronized (companies) {
			Iterator<Integer> itr = companies.keySet().iterator();
			while(itr.hasNext())
			{
				Company comp = companies.get(itr.next());
				if(comp.getId() == compId){
					comp.setDefault(true);
					continue;
				}
				comp.setDefault(false);
			}
		}
	}
	
	public static synchronized Company getById(int id){
		synchronized (companies) {
			return (companies.containsKey(id) ? 
					companies.get(id) : null);
		}
	}
	
	/**
	 * Linear, case-sensitive match over an unordered table, so with duplicate names which company
	 * is returned is unspecified.
	 */
	public static synchronized Company getCompanyByName(String name){
		synchronized (companies) {
			Iterator<Integer> itr = companies.keySet().iterator();
			while(itr.hasNext())
			{
				Company comp = companies.get(itr.next());
				if(comp.getName().equals(name)){
					return comp;
				}
			}
		}
		return null;
	}
	
	public static synchronized int getSelectedCompaniesCount()
	{
		int count = 0;
		synchronized (companies) {
			Iterator<Integer> itr = companies.keySet().iterator();
			while(itr.hasNext())
			{
				Company comp = companies.get(itr.next());
				if(comp.isSelected()){
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Returns the first default found in table order. setDefault leaves at most one, but companies
	 * loaded from JSON may carry several DEF flags.
	 */
	public static synchronized Company getDefaultCompany()
	{
		synchronized (companies) {
			Iterator<Integer> itr = companies.keySet().iterator();
			while(itr.hasNext())
			{
				Company comp = companies.get(itr.next());
				if(comp.isDefault()){
					return comp;
				}
			}
		}
		return null;
	}
	
	public static synchronized int getSize(){
		synchronized (companies) {
			return companies.size();
		}
	}
	
	/**
	 * ConfigManager's save paths walk this key iterator and fetch each company with getById.
	 */
	public static synchronized Iterator<Integer> getIterator(){
		synchronized (companies) {
			return companies.keySet().iterator();
		}
	}
	
	public static synchronized Collection<Company> getCompanies(){
		synchronized (companies) {
			return companies.values();
		}
	}

	public static synchronized Hashtable<Integer, Company> getAllCompanies(){
		synchronized (companies) {
			return companies;
		}
	}
	
	public static synchronized boolean isEmpty(){
		synchronized (companies) {
			return (companies.size() == 0);
		}
	}
	
}
