/*
 * Binds a list of companies to rows of a list screen, one inflated row per company, with views
 * reused through a holder stored in the row's tag. Each row's click handlers are made once when
 * the row is first inflated and find their company at click time from the checkbox's tag, so a
 * recycled row always acts on the company it currently shows. Tapping a row makes that company
 * selected and the default and then notifies the optional exit listener; the info icon opens the
 * company's detail screen.
 */
package dranodor.taxiwifi.companies;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dranodor.taxiwifi.CompanyInfoActivity;
import dranodor.taxiwifi.R;

import java.util.Collections;
import java.util.List;

public class InteractiveArrayAdapter extends ArrayAdapter<Company>
{

    private final List<Company> list;
    private final Activity context;
    private AdapterChangeListener exitListener;

    public InteractiveArrayAdapter(Activity context, List<Company> list)
    {
        super(context, R.layout.company_item, list);
        this.context = context;
        // Sorts the caller's list in place; the superclass holds the same list reference, so its
        // positions match the sorted order.
        Collections.sort(list);
        this.list = list;
    }

    static class ViewHolder
    {
        protected TextView text;
        protected CheckBox checkbox;
        protected ImageView ic_car;
        protected ImageView btn_info;
        protected RelativeLayout layoutCompany;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        if (convertView == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            // Inflated with no parent, so the layout is not attached here; the list attaches the
            // returned view itself.
            view = inflator.inflate(R.layout.company_item, null);
            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.layoutCompany = (RelativeLayout) view.findViewById(R.id.layout_company);
            viewHolder.text = (TextView) view.findViewById(R.id.label_comp_item);
            viewHolder.checkbox = (CheckBox) view.findViewById(R.id.check_comp_item);
            viewHolder.ic_car = (ImageView) view.findViewById(R.id.img_car);
            viewHolder.btn_info = (ImageView) view.findViewById(R.id.btn_info);

            // Tapping anywhere on the row both selects the company and makes it the default, then
            // fires onExit if a listener was set.
            viewHolder.layoutCompany.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Company element = (Company) viewHolder.checkbox.getTag();
                    element.setSelected(true);
                    CompanyManager.setDefault(element.id);
                    if (exitListener!=null) exitListener.onExit();
                }
            } );

            // Keeps the company's selected flag in step with the checkbox; it reads the company
            // from the tag, so the tag must be set before any setChecked call on this row.
            viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Company element = (Company) viewHolder.checkbox.getTag();
                    element.setSelected(buttonView.isChecked());
                }
            });

            viewHolder.btn_info.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context,
                            CompanyInfoActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("$compid", ((Company) viewHolder.checkbox.getTag()).getId());
                    i.putExtras(b);
                    // Request code 666 comes back to this activity's onActivityResult when the
                    // info screen finishes.
                    context.startActivityForResult(i, 666);
                }
            } );

            view.setTag(viewHolder);
            // Binding the company to the checkbox tag here and at the recycled branch happens
            // before setChecked below, so the change listener it fires updates the row's new
            // company and not the one it showed before.
            viewHolder.checkbox.setTag(list.get(position));
        } else {
            view = convertView;
            ((ViewHolder) view.getTag()).checkbox.setTag(list.get(position));
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.text.setText(list.get(position).getName().toUpperCase());
        holder.checkbox.setChecked(list.get(position).isSelected());
        holder.ic_car.setImageDrawable(list.get(position).getCarMarker(context));
        return view;
    }

    public void setOnExitListener(AdapterChangeListener exitListener) {
        this.exitListener = exitListener;
    }
}
