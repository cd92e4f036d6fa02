package dranodor.taxiwifi.map;

import android.graphics.Bitmap;

import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.preferences.XConfiguration;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class CarsOverlay {

    private GoogleMap gmap;

    private final String TAG = "CarsOverlay";
    /**
     * Each value holds three markers in the order of the coordinate pairs they were built from.
     */
    private Hashtable<Integer, Marker[]> map = new Hashtable<Integer, Marker[]>();

    public CarsOverlay (GoogleMap gmap)
    {
        Log.i(TAG, "Creating CarsOverlay");
        this.gmap = gmap;
    }

    /**
     * latLon holds three latitude/longitude pairs in millionths of a degree at indices 0/1, 2/3
     * and 4/5; each marker is titled with the company name.
     */
    private synchronized void addCompany(int compId, int[] latLon, Bitmap bm)
    {
        Log.i(TAG, "Adding company: " + compId);
        String cmpName = CompanyManager.getById(compId).name;
        Marker marks[] = new Marker[3];
        marks[0] = gmap.addMarker(new MarkerOptions()
                .title(cmpName)
                .position(new LatLng(latLon[0] / 1E6, latLon[1] / 1E6))
                .icon(BitmapDescriptorFactory.fromBitmap(bm)));
        marks[1] = gmap.addMarker(new MarkerOptions()
                .title(cmpName)
                .position(new LatLng(latLon[2] / 1E6, latLon[3] / 1E6))
                .icon(BitmapDescriptorFactory.fromBitmap(bm)));
        marks[2] = gmap.addMarker(new MarkerOptions()
                .title(cmpName)
                .position(new LatLng(latLon[4] / 1E6, latLon[5] / 1E6))
                .icon(BitmapDescriptorFactory.fromBitmap(bm)));
        map.put(compId, marks);
    }

    private synchronized void removeCompany (int compId)
    {
        Log.i(TAG, "Removing company: " + compId);
        // Removing an unknown id does nothing.
        if (map.containsKey(compId)) {
            map.get(compId)[0].remove();
            map.get(compId)[1].remove();
            map.get(compId)[2].remove();
            map.remove(compId);
        }
    }

    public synchronized void clearAll () {
        Log.i(TAG, "Clear all");
        Enumeration<Integer> keys = map.keys();
        while (keys.hasMoreElements()) {
            int key = keys.nextElement();
            map.get(key)[0].remove();
            map.get(key)[1].remove();
            map.get(key)[2].remove();
        }
        // The markers are already off the map, so clearing the table only drops the entries.
        map.clear();
    }

    public synchronized void updateCompanyCars (int compId, int carsLatLon[], Bitmap bm)
    {
        Log.i(TAG, "Updating cars for company: " + compId);
        if (!map.containsKey(compId)) {
            // The bitmap is used only when markers are first made; on later updates it is ignored
            // and the icons stay as they were.
            addCompany(compId, carsLatLon, bm);
        }
        else {
            // Pair 0/1 moves marker 0, 2/3 moves marker 1 and 4/5 moves marker 2; for example
            // 50450000 becomes 50.45 degrees.
            map.get(compId)[0].setPosition( new LatLng (
                    carsLatLon[0]/1E6,
                    carsLatLon[1]/1E6
            ));
            map.get(compId)[1].setPosition(new LatLng(
                    carsLatLon[2] / 1E6,
                    carsLatLon[3] / 1E6
            ));
            map.get(compId)[2].setPosition(new LatLng(
                    carsLatLon[4] / 1E6,
                    carsLatLon[5] / 1E6
            ));
        }
    }

    public synchronized void refreshCompanies ()
    {
        Log.i (TAG, "Refreshing companies");
        // This only removes markers; a company that should appear again gets new markers on its
        // next updateCompanyCars call.
        if (XConfiguration.SHOW_ONE) {
            // Show only default company
            for (Iterator<Integer> itr = CompanyManager.getIterator(); itr.hasNext();) {
                Company comp = CompanyManager.getById(itr.next());
                if (!comp.isDefault()) this.removeCompany(comp.getId());
            }
        }
        else {
            // Show all selected companies
            for (Iterator<Integer> itr = CompanyManager.getIterator(); itr.hasNext();) {
                Company comp = CompanyManager.getById(itr.next());
                // Every company not selected loses its markers, while selected companies keep
                // theirs.
                if (!comp.isSelected()) this.removeCompany(comp.getId());
            }
        }
    }
}
