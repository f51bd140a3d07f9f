/*
 * Shows one FavouriteRecord per list row as a service alert card across seven text fields. The
 * title is built from a localized issue label, the 1-based row number and the record's id with its
 * first letter upper-cased. The other fields are copied straight from the record, and the isTagged
 * flag becomes a localized yes or no. Views are recycled through a tag-held AlertViewHolder.
 */
package app.linestatus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.favourites.FavouriteRecord;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

public class ServiceAlertsAdapter extends ArrayAdapter<FavouriteRecord> {
    
    /**
     * Field initialisers run after the superclass constructor, so getContext() already returns the
     * context passed in.
     */
    public final LayoutInflater inflater= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    public ServiceAlertsAdapter(Context context, int resource, ArrayList<FavouriteRecord> items) {
        super(context, resource, items);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        
        AlertViewHolder holder;
        
        // A recycled view without a holder tag is treated like a missing one and replaced by a
        // fresh inflation.
        if (convertView == null || convertView.getTag() == null) {
            // With no parent passed, the layout's root layout parameters are not applied by the
            // inflater.
            v = inflater.inflate(R.layout.ee_alerts_item_layout, null);
            holder = new AlertViewHolder();
            holder.title = (TextView) v.findViewById(R.id.ee_alert_title);
            holder.affects = (TextView) v.findViewById(R.id.ee_alert_affects);
            holder.affectedLines = (TextView) v.findViewById(R.id.ee_alert_affected_lines);
            holder.starts = (TextView) v.findViewById(R.id.ee_alert_starts);
            holder.finish = (TextView) v.findViewById(R.id.ee_alert_finish);
            holder.type = (TextView) v.findViewById(R.id.ee_alert_type);
            holder.planned = (TextView) v.findViewById(R.id.ee_alert_planned);
            v.setTag(holder);
        }
        else {
            v = convertView;
            holder = (AlertViewHolder) convertView.getTag();
        }
        
        FavouriteRecord disruption = getItem(position);
        if (disruption != null) {
            String desc = disruption.id;
            if(desc != null){
                if(desc.length() > 1){
                    // Example: id "signal fault" at position 0 gives "<issue label> 1: Signal
                    // fault"; upper-casing uses Locale.US, so the result does not change with the
                    // device language.
                    desc = SubwayApplication.instance.getResources().getString(R.string.ee_alert_issue) + " " + (position+1) + ": " + desc.substring(0,1).toUpperCase(Locale.US)+desc.substring(1);
                    holder.title.setText(desc);
                }
                else{
                    // Ids of length 0 or 1 land here; an empty id gives "<issue label> N: ". A
                    // null id leaves the title not set.
                    desc = SubwayApplication.instance.getResources().getString(R.string.ee_alert_issue) + " " + (position+1) + ": " + desc.toUpperCase(Locale.US);
                    holder.title.setText(desc);
                }
            } //title
            holder.affects.setText(disruption.lineCode); //affects
            holder.affectedLines.setText(disruption.url); //affected lines
            holder.starts.setText(disruption.name); //starts
            holder.finish.setText(disruption.type); //finishes
            holder.type.setText(disruption.stopCode); //type
            // Planned shows the localized yes string when isTagged is true and the no string
            // otherwise.
            holder.planned.setText(disruption.isTagged ? SubwayApplication.instance.getResources().getString(R.string.yes) : SubwayApplication.instance.getResources().getString(R.string.no));
        }
        return v;
    }
    
    /**
     * Static because it only holds view references and needs nothing from the adapter.
     */
    public static class AlertViewHolder {
        public TextView title;
        public TextView affects;
        public TextView affectedLines;
        public TextView starts;
        public TextView finish;
        public TextView type;
        public TextView planned;
    }
}
