/*
 * Displays the current order from the static fields of CurrentOrder: company name, optional motto,
 * pickup address, notes, car number and time. Views are looked up in onCreate and filled once by
 * init(), so the screen doesn't refresh if CurrentOrder changes while it is open. The cancel
 * button asks CommandHandler to cancel the order and then closes the screen.
 */
package dranodor.taxiwifi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import dranodor.taxiwifi.R;
import dranodor.taxiwifi.network.CommandHandler;
import dranodor.taxiwifi.utils.CurrentOrder;

public class OrderInfoActivity extends Activity {
	
	private TextView txtCompName;
	private TextView txtCompSlogan;
	
	private TextView txtFrom;
	private TextView txtNotes;
	private TextView txtTime;
	private TextView txtCar;	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_info);
       
        txtCompName = (TextView)findViewById(R.id.txt_name);
        txtCompSlogan = (TextView)findViewById(R.id.txt_slogan);
        
        txtFrom = (TextView)findViewById(R.id.txt_from);
        txtNotes = (TextView)findViewById(R.id.txt_notes);
        txtCar = (TextView)findViewById(R.id.txt_carnum);
        txtTime = (TextView)findViewById(R.id.txt_time);
        
        init();
    }
	
	private void init() {
		
		// company and motto are used without null checks, so CurrentOrder must have both set
		// before this screen starts; motto may be empty but not null.
		txtCompName.setText(CurrentOrder.company.toUpperCase());
		// The slogan is shown only for a non-empty motto; otherwise the view keeps its layout
		// visibility.
		if (!CurrentOrder.motto.equals("")) {
			txtCompSlogan.setVisibility(View.VISIBLE);
			txtCompSlogan.setText(CurrentOrder.motto);
		}
		// Without an address the from line keeps the layout's text.
		if (CurrentOrder.address != null) {
			txtFrom.setText(String.format(getString(R.string.txt_from_x), CurrentOrder.address.toString().toUpperCase()));
		}
		txtNotes.setText(String.format(getString(R.string.txt_notes_x), CurrentOrder.notes));
		txtCar.setText(String.format(getString(R.string.txt_cabnr_x), CurrentOrder.car));
		
		// A null or empty time means an immediate order, so txt_time_x is filled with the txt_now
		// string instead of a time.
		if (CurrentOrder.time == null || CurrentOrder.time.equals("")) {
			txtTime.setText(String.format(getString(R.string.txt_time_x), getString(R.string.txt_now)));
		} else {
			txtTime.setText(String.format(getString(R.string.txt_time_x), CurrentOrder.time));
		}
		
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}
	
	public void click_btnClose(View v) {
		finish();
	}
	
	
	public void click_btnCancelOrder(View v) {
		// The cancel request is issued first and the screen closes right away, without waiting for
		// any reply.
		CommandHandler.CANCEL_ORDER();
		finish();
	}
}
