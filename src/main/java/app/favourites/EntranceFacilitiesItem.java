/*
 * A list row that shows the ticket machines, gate types, ATM and phone details of one station
 * entrance as text. createHolder looks up the ten TextViews of the inflated layout once, stores
 * them in an EntranceViewHolder and tags the row view with that holder. bindView later takes such
 * a holder and copies each string field into its matching TextView. getLayoutId and getViewType
 * return the layout resource to inflate and the number 4 for this kind of row.
 */
package app.favourites;

import android.view.View;
import android.widget.TextView;

import uk.co.teldera.tokyometro.R;

public class EntranceFacilitiesItem implements ListRow {

    /**
     * Plain display strings, set by whoever builds the row; any left unset are null when bound.
     */
    public String standardTicket;
    public String miniTicket;
    public String quickTicket;
    public String paperTicket;
    public String standardGate;
    public String wideGate;
    public String luggageGate;
    public String flapGate;
    public String atm;
    public String phone;

    @Override
    public int getLayoutId() {
        return R.layout.station_facilities_entrance_item;
    }

    @Override
    public int getViewType() {
        // Row kind 4, distinct from the 3 that GeneralFacilitiesItem returns.
        return 0x4;
    }

    @Override
    public void bindView(ListRowHolder holder) {
        // The cast needs a holder made by this class's createHolder; a holder from another row
        // kind throws ClassCastException here.
        EntranceViewHolder view = (EntranceViewHolder) holder;


        // Each field goes to the TextView of the same name, so adding a facility means a field
        // here, a holder field and a lookup in createHolder.
        view.standardTicketText.setText(standardTicket);
        view.miniTicketText.setText(miniTicket);
        view.quickTicketText.setText(quickTicket);
        view.paperTicketText.setText(paperTicket);
        view.standardGateText.setText(standardGate);
        view.wideGateText.setText(wideGate);
        view.luggageGateText.setText(luggageGate);
        view.flapGateText.setText(flapGate);
        view.atmText.setText(atm);
        view.phoneText.setText(phone);
    }

    @Override
    public ListRowHolder createHolder(View view) {
        final EntranceFacilitiesItem.EntranceViewHolder holder = new EntranceFacilitiesItem.EntranceViewHolder(null);

        // findViewById runs once per row view here, so bindView can reuse the cached references;
        // an id missing from the layout leaves that holder field null.
        holder.standardTicketText = (TextView) view.findViewById(R.id.standard_ticket_text);
        holder.miniTicketText = (TextView) view.findViewById(R.id.mini_ticket_text);
        holder.quickTicketText = (TextView) view.findViewById(R.id.quick_ticket_text);
        holder.paperTicketText = (TextView) view.findViewById(R.id.paper_ticket_text);
        holder.standardGateText = (TextView) view.findViewById(R.id.standard_gate_text);
        holder.wideGateText = (TextView) view.findViewById(R.id.wide_gate_text);
        holder.luggageGateText = (TextView) view.findViewById(R.id.luggage_gate_text);
        holder.flapGateText = (TextView) view.findViewById(R.id.flap_gate_text);
        holder.atmText = (TextView) view.findViewById(R.id.atm_text);
        holder.phoneText = (TextView) view.findViewById(R.id.phone_text);


        // Storing the holder as the view's tag lets it be read back with getTag without repeating
        // the lookups.
        view.setTag(holder);

        return holder;
    }

    // Holds the views of one entrance row
    public static class EntranceViewHolder extends ListRowHolder {


        /**
         * Filled only by createHolder and read by bindView.
         */
        public TextView standardTicketText;
        public TextView miniTicketText;
        public TextView quickTicketText;
        public TextView paperTicketText;
        public TextView standardGateText;
        public TextView wideGateText;
        public TextView luggageGateText;
        public TextView flapGateText;
        public TextView atmText;
        public TextView phoneText;

        public EntranceViewHolder() {
        }

        public EntranceViewHolder(PlaceholderTag tag) {
        }
    }
}
