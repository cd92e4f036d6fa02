/*
 * Holds one company's data (id, name, motto, phones, tariffs, feature flags, and selected/default
 * state) and manages its car marker image. loadResources first looks for a PNG cached on external
 * storage. If none is there, it asks CommandHandler.GET_GUI_ELEMENTS for the missing key by
 * company id. updateResources later turns a Base64 value for that key into a Drawable and writes
 * it back to the same cache file. Cache paths come from the company name plus the key, and
 * resourceFile confines them to the resource directory. Companies order by name.
 */
package dranodor.taxiwifi.companies;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import dranodor.taxiwifi.R;
import dranodor.taxiwifi.network.CommandHandler;
import dranodor.taxiwifi.network.commands.Tariff;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class Company implements Comparable<Company>
{
	/**
	 * These defaults stay whenever a JSON record lacks the key; -1 is not among the ids
	 * CompanyId.isValidId accepts.
	 */
	public int id = -1;
	public String name = "Unknown Company";
	public String moto = "Please update DranoDor!";
	/**
	 * Stored as 0/1 ints and exposed only as booleans through the accessors below.
	 */
	private int selected = 0;
	private int isdefault = 0;
	public ArrayList<String> telephones;
	public ArrayList<Tariff> tariffs;
	
	public boolean isAvailable;
	public boolean hasWiFi;
	public boolean hasPayTerminal;
	public boolean hasClientCards;
	
	/**
	 * Filled from and written back to the per-company "VER" key by ConfigManager; empty when
	 * absent.
	 */
	public String VER = "";
	
	/**
	 * Null until loaded from the disk cache or decoded in updateResources.
	 */
	private Drawable carMarker;
	private final int logo			= R.drawable.logo_dst;
	private final int markerCar = R.drawable.car_orange;
	
	/**
	 * Serves both as the key looked up in server-supplied element maps and as the suffix of the
	 * cached file name.
	 */
	public final String KEY_CAR_MARKER = "android_comp_car";
	
	public int getId(){ return id; }
	public String getName(){ return name; }
	public void setName(String name){ this.name = name; }
	public boolean isSelected(){ return this.selected == 1; }
	public void setSelected(boolean sel){ this.selected = (sel ? 1 : 0); }
	public boolean isDefault(){ return this.isdefault == 1; }
	public void setDefault(boolean defa){ this.isdefault = (defa ? 1 : 0); }
	
	public void setCarMarker(Drawable dr){ this.carMarker = dr; }
	public Drawable getCarMarker(){ return this.carMarker; }
	/**
	 * Falls back to the built-in car_orange drawable on every call while no marker is loaded,
	 * without storing that fallback in carMarker.
	 */
	public Drawable getCarMarker(Context ctx)
	{ return (carMarker != null) ? carMarker : ctx.getResources().getDrawable(R.drawable.car_orange); }
	public int getMarkerCar() { return markerCar; }
	public int getLogo(){ return logo; }
	public String getMotto(){ return moto; }
	
	private final int carMarkerDef = R.drawable.car_orange;
	
	public Company(){}
	
	public Company(int id, String name)
	{
		super();
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Only the first tariff counts; null when the list is null or empty.
	 */
	public Tariff getTariff()
	{ return (tariffs != null && tariffs.size() > 0 ? tariffs.get(0) : null); }
	
	public String getPhone1()
	{ return (telephones != null && telephones.size() > 0 ? telephones.get(0) : null); }
	
	/**
	 * Needs at least two entries, so a company with one phone gets null here.
	 */
	public String getPhone2(){
		return (telephones != null && telephones.size() >= 2 ? telephones.get(1) : null);
	}
	
	/**
	 * Orders by name alone, using String.compareTo by character values, so "Zeta" sorts before
	 * "alpha", and two companies with equal names compare as 0 whatever their ids.
	 */
	@Override
	public int compareTo(Company another) {
		int lastCmp = name.compareTo(another.name);
		Log.d("CMP", name+" vs "+another.name + " = "+lastCmp);
		return lastCmp;
	}
	
	/**
	 * Keys other than KEY_CAR_MARKER are ignored, and an absent key leaves the current marker
	 * unchanged. A decoded marker replaces the in-memory one before it is cached to disk.
	 */
	public void updateResources(Hashtable<String, String> elements)
	{
		String strCar = elements.get(KEY_CAR_MARKER);
		if(strCar != null){
			carMarker = Drawable.createFromStream(new ByteArrayInputStream(Base64.decode(strCar, Base64.DEFAULT)), "car.png");
			storeDrawable(KEY_CAR_MARKER, carMarker);
		}
	}
	
	private void storeDrawable(String key, Drawable dr)
	{
		try {
			// A drawable that is not a BitmapDrawable, or a null one, throws here; the catch below
			// logs it and nothing is written.
			Bitmap bm = ((BitmapDrawable)dr).getBitmap();
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/clicktaxix/res/";
			File dir = new File(path);
			dir.mkdirs();
			// The name is "<company name>_<key>.png", for example "Smile_android_comp_car.png";
			// loadDrawable builds the same name, so a cached file is found again only under the
			// same company name.
			File file = resourceFile(dir, String.format("%s_%s.png", name, key));
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch(Exception e){
			Log.e("CMP", "Cannot store file", e);
		}
	}
	
	/**
	 * Requests from the server only the keys whose cached file could not be loaded; when the
	 * marker is on disk, no request is sent.
	 */
	public void loadResources()
	{
		Log.d("CMP", "load resources for company " + id);
		ArrayList<String> elements = new ArrayList<String>();
		carMarker = loadDrawable(KEY_CAR_MARKER);
		if(carMarker == null){
			elements.add(KEY_CAR_MARKER);
		}
		if(elements.size() > 0){
			CommandHandler.GET_GUI_ELEMENTS(id, elements);
		}
	}
	
	/**
	 * Unlike loadResources it does not touch the disk and checks only whether a marker is already
	 * held in memory.
	 */
	public void refreshResources()
	{
		Log.d("CMP", "refresh resources for company " + id);
		ArrayList<String> elements = new ArrayList<String>();
		if(carMarker == null){
			elements.add(KEY_CAR_MARKER);
		}
		if(elements.size() > 0){
			CommandHandler.GET_GUI_ELEMENTS(id, elements);
		}
	}
	
	/**
	 * Returns null when the path is rejected, the file is missing, or createFromPath cannot decode
	 * it.
	 */
	private Drawable loadDrawable(String key)
	{
		Log.d("CMP", "loadind drawable " + key);
		Drawable ret = null;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/clicktaxix/res/";
		File fileDr;
		try {
			fileDr = resourceFile(new File(path), String.format("%s_%s.png", name, key));
		} catch(IOException e){
			Log.e("CMP", "Cannot load file", e);
			return null;
		}
		if(fileDr.exists()){
			ret = Drawable.createFromPath(fileDr.getPath());
		}
		return ret;
	}
	
	/**
	 * Resolves both paths canonically and rejects a name that leaves dir. For dir
	 * /sdcard/clicktaxix/res, the name "../x_android_comp_car.png" resolves to
	 * /sdcard/clicktaxix/x_android_comp_car.png and throws. The trailing separator in base stops a
	 * sibling such as res2 from passing the prefix test.
	 */
	private static File resourceFile(File dir, String fileName) throws IOException
	{
		File file = new File(dir, fileName);
		String base = dir.getCanonicalPath() + File.separator;
		if(!file.getCanonicalPath().startsWith(base)){
			throw new IOException("Invalid resource file name: " + fileName);
		}
		return file;
	}
	/**
	 * Multi-line dump of every field, written to the log by CompanyManager.addCompany.
	 */
	@Override
	public String toString()
	{
		String ret = "";
		ret += String.format("ID = %d\n", id);
		ret += String.format("Name = %s\n", name);
		ret += String.format("Moto = %s\n", moto);
		ret += String.format("Ver = %s\n", VER);
		ret += String.format("SEL = %b\n", isSelected());
		ret += String.format("DEF = %b\n", isDefault());
		ret += String.format("TELS = %s\n", telephones != null ? Arrays.toString(telephones.toArray()) : "null");
		ret += String.format("TARIFFS = %s\n", tariffs != null ? Arrays.toString(tariffs.toArray()) : "null");
		ret += String.format("AVAILABLE = %b\n", isAvailable);
		ret += String.format("WIFI = %b\n", hasWiFi);
		ret += String.format("TERMINAL = %b\n", hasPayTerminal);
		ret += String.format("CARD = %b\n", hasClientCards);
		return ret;
	}
	
}
