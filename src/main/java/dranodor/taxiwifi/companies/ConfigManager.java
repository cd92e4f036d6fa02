/*
 * Persists the CompanyManager registry to a per-region file and rebuilds it from that file, in a
 * line format (loadx/savex) and a JSON format (load/save). The JSON form is one object holding
 * MCC, VER, ONE and a COMPS array. Inside each company object, TELS and TARIFFS are themselves
 * JSON text stored as strings. load clears the registry, builds each Company with readCompany,
 * starts its resource load and registers it. Both save paths build the file name from
 * CompanyManager.pkgName and region, so those must be set first. Both also skip writing and report
 * success when XConfiguration.STARTED_FROM_LAUNCHER is set.
 */
package dranodor.taxiwifi.companies;

import android.os.Environment;

import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.network.commands.Tariff;
import dranodor.taxiwifi.preferences.XConfiguration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Per-region config at <external>/clicktaxix/<pkgName>.<mcc>.cmp, for example
 * dranodor.taxiwifi.246.cmp. The line format (loadx/savex) and the JSON format (load/save) share
 * this path, so a file written by one cannot be read by the other.
 */
public class ConfigManager 
{
	private static final String TAG = "Config";
	/**
	 * Resolved once, when the class is first loaded.
	 */
	private static final File rootDir = Environment.getExternalStorageDirectory();
	private static final String appDir = "/clicktaxix/";
	private static final String ext = ".cmp";
	
	/**
	 * The registry is cleared before the existence check, so a missing file leaves it empty and
	 * returns false. An existing file returns true even if reading stopped at an error.
	 */
	public static boolean loadx(String mcc, String pkgName)
	{
		CompanyManager.clear();
		Log.i(TAG, "Loading config for region: " + mcc);
		File config = new File(rootDir + appDir + pkgName + "." + mcc + ext);
		if(config.exists())
		{
			try (RandomAccessFile raf = new RandomAccessFile(config, "rw")) {
				// Reads until the pointer reaches the end; readLine widens each byte to one char
				// without charset decoding.
				while(raf.getFilePointer() != raf.length())
				{
					String line = raf.readLine();
					
					if(line.startsWith("MCC=")){
						CompanyManager.region = line.substring(4);
						Log.d(TAG, "region = " + CompanyManager.region);
					} else if(line.startsWith("VER=")){
						CompanyManager.ver = line.substring(4);
						Log.d(TAG, "version = " + CompanyManager.ver);
					} else if(line.startsWith("ONE=")){
						// Whatever value follows ONE=, the flag ends up false.
						XConfiguration.SHOW_ONE = false;
						Log.d(TAG, "show one = " + (XConfiguration.SHOW_ONE ? 1 : 0));
					} else if(line.startsWith("COMP=")){
						// Only validates the id; companies are not added from this format
						String strComp = line.substring(5);
						String[]parts = strComp.split(",");
						// A non-numeric id throws NumberFormatException, caught below, and every
						// later line goes unread.
						Integer.parseInt(parts[0]);
					}
				}
			} catch (FileNotFoundException ex) {
				Log.e(TAG, "Exception: ", ex);
			} catch (IOException ex) {
				Log.e(TAG, "Exception: ", ex);
			} catch(NumberFormatException ex){
				Log.e(TAG, "Cannot add company: ", ex);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Writes MCC, VER and ONE lines, then one line per company as "COMP=<id>,<name>,<sel>,<def>",
	 * for example "COMP=2,Smile,1,0".
	 */
	public static boolean savex()
	{
		Log.i(TAG, "Saving config");
		if(XConfiguration.STARTED_FROM_LAUNCHER){
			Log.w(TAG, "Config not saved, because app is started from launcher");
			return true;
		}
		
		Log.i(TAG, "Companies = " + CompanyManager.getSize());
		File dir = new File(rootDir+appDir);
		dir.mkdirs();
		File config = new File(rootDir + appDir + CompanyManager.pkgName + "." + CompanyManager.region + ext);
		
		try {
			// The old file is deleted before writing, so an IOException partway leaves only what
			// was written so far.
			if(config.exists()) config.delete();
			config.createNewFile();
			
			RandomAccessFile raf = new RandomAccessFile(config, "rw");
			
			String mcc = String.format("MCC=%s\n", CompanyManager.region);
			raf.write(mcc.getBytes());
			
			String ver = String.format("VER=%s\n", CompanyManager.ver);
			raf.write(ver.getBytes());
			
			String one = String.format("ONE=%d\n", (XConfiguration.SHOW_ONE ? 1 : 0));
			raf.write(one.getBytes());
			
			Iterator<Integer> itr = CompanyManager.getIterator();
			while(itr.hasNext())
			{
				Company comp = CompanyManager.getById(itr.next());
				String strComp = String.format("COMP=%d,%s,%d,%d\n", 
											   comp.getId(), comp.getName(), 
											   (comp.isSelected() ? 1 : 0), 
											   (comp.isDefault() ? 1 : 0));
				
				raf.write(strComp.getBytes());
			}
			
			raf.close();
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: ", e);
		}

		return false;
	}
	
	/**
	 * Returns true whenever the file exists, even after a caught exception, and companies parsed
	 * before the error stay registered.
	 */
	public static boolean load(String mcc, String pkgName){
		boolean ret = false;
		CompanyManager.clear();
		
		Log.i(TAG, "Loading config for region: " + mcc);
		File config = new File(rootDir+appDir+pkgName+"."+mcc+ext);
		if(config.exists())
		{
			try (JsonReader jr = new JsonReader(new FileReader(config))) {
				jr.beginObject();
				while(jr.hasNext()){
					String name = jr.nextName();
					if(name.equals("MCC")){
						CompanyManager.region = jr.nextString();
					} else if(name.equals("VER")){
						CompanyManager.ver = jr.nextString();
					} else if(name.equals("ONE")){
						// The stored boolean must be consumed to keep the reader aligned, but it
						// is overridden to false right after.
						XConfiguration.SHOW_ONE = jr.nextBoolean();
						XConfiguration.SHOW_ONE = false;
					} else if(name.equals("COMPS")){
						jr.beginArray();
						while(jr.hasNext()){
							jr.beginObject();
							Company cmp = readCompany(jr);
							// Resources are requested before registration, so a missing marker may
							// trigger a server request keyed by the new company's id.
							cmp.loadResources();
							CompanyManager.addCompany(cmp);
							// readCompany consumes only the fields, so the caller opens and closes
							// each company object.
							jr.endObject();
						}
						jr.endArray();
					} else {
						// Skipping unknown keys keeps the reader positioned on the next name.
						jr.skipValue();
					}
				}
				
			} catch (FileNotFoundException ex) {
				Log.e(TAG, "Exception: ", ex);
			} catch (IOException ex) {
				Log.e(TAG, "Exception: ", ex);
			} catch(NumberFormatException ex){
				Log.e(TAG, "Cannot add company: ", ex);
			}
			ret = true;
		}
		
		return ret;
	}
	

	/**
	 * With pkgName "dranodor.taxiwifi" and an empty region, the target becomes
	 * "dranodor.taxiwifi..cmp".
	 */
	public static boolean save(){
		Log.i(TAG, "Saving config");
		if(XConfiguration.STARTED_FROM_LAUNCHER){
			Log.w(TAG, "Config not saved, because app is started from launcher");
			return true;
		}
		
		Log.i(TAG, "Companies = " + CompanyManager.getSize());
		File dir = new File(rootDir+appDir);
		dir.mkdirs();
		File config = new File(rootDir + appDir + CompanyManager.pkgName + "." + CompanyManager.region + ext);
		
		try {
			if(config.exists()){ 
				config.delete();
			}
			config.createNewFile();
			
			JsonWriter jw = new JsonWriter(new FileWriter(config));
			jw.beginObject();
			jw.name("MCC").value(CompanyManager.region);
			jw.name("VER").value(CompanyManager.ver);
			// load reads this value back but always replaces it with false.
			jw.name("ONE").value(XConfiguration.SHOW_ONE);
			
			jw.name("COMPS");
			jw.beginArray();
			
			Iterator<Integer> itr = CompanyManager.getIterator();
			while(itr.hasNext()){
				Company comp = CompanyManager.getById(itr.next());
				writeCompany(jw, comp);
			}
			
			jw.endArray();
			jw.endObject();
			jw.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Save config exception: ", e);
		}

		return false;
	}
	
	private static void writeCompany(JsonWriter writer, Company company) throws IOException{
		writer.beginObject();
		
		writer.name("ID").value(company.getId());
		writer.name("NAME").value(company.getName());
		writer.name("MOTO").value(company.getMotto());
		writer.name("SEL").value(company.isSelected());
		writer.name("DEF").value(company.isDefault());
		writer.name("VER").value(company.VER);
		Gson gson = new Gson();
		// Each list is stored as a JSON string: ["123","456"] becomes the text
		// "[\"123\",\"456\"]", and a null list becomes the text "null", which fromJson turns back
		// into null.
		writer.name("TELS").value(gson.toJson(company.telephones));
		writer.name("TARIFFS").value(gson.toJson(company.tariffs));
		writer.name("AVAILABLE").value(company.isAvailable);
		writer.name("WIFI").value(company.hasWiFi);
		writer.name("PAYT").value(company.hasPayTerminal);
		writer.name("CARD").value(company.hasClientCards);
		
		writer.endObject();
	}
	
	/**
	 * Expects the reader just inside a company object and reads until no names remain. Missing
	 * keys keep Company's defaults, such as id -1 and "Unknown Company". The ID is read as a long
	 * and cast, so values outside the int range wrap.
	 */
	private static Company readCompany(JsonReader reader) throws IOException{
		Company comp = new Company();
		
		Gson gson = new Gson();
		
		while(reader.hasNext()){
			String name = reader.nextName();
			if(name.equals("ID")){
				comp.id = (int)reader.nextLong();
			} else if(name.equals("NAME")){
				comp.name = reader.nextString();
			} else if(name.equals("MOTO")){
				comp.moto = reader.nextString();
			} else if(name.equals("SEL")){
				comp.setSelected(reader.nextBoolean());
			} else if(name.equals("DEF")){
				comp.setDefault(reader.nextBoolean());
			} else if(name.equals("VER")){
				comp.VER = reader.nextString();
			} else if(name.equals("TELS")){
				comp.telephones = gson.fromJson(reader.nextString(),
						new TypeToken<ArrayList<String>>(){}.getType());
			} else if(name.equals("TARIFFS")){
				// The anonymous TypeToken subclass carries the generic element type, so Gson
				// builds Tariff objects rather than maps.
				comp.tariffs = gson.fromJson(reader.nextString(),
						new TypeToken<ArrayList<Tariff>>(){}.getType());
			} else if(name.equals("AVAILABLE")){
				comp.isAvailable = reader.nextBoolean();
			} else if(name.equals("WIFI")){
				comp.hasWiFi = reader.nextBoolean();
			} else if(name.equals("PAYT")){
				comp.hasPayTerminal = reader.nextBoolean();
			} else if(name.equals("CARD")){
				comp.hasClientCards = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		return comp;
	}
}
