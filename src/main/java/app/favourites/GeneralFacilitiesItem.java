/*
 * A list row that shows general station facilities such as wifi, lifts, toilets and shops as text.
 * createHolder looks up the text views, two cards and two layouts once, stores them in a
 * GeneralViewHolder and tags the row view with it. bindView copies every string field into its
 * TextView, then hides the shops or click parts when StationJson.isEmptyValue reports them blank,
 * hides the whole shops card when both are blank, and hides the toilet card when toilet is blank.
 */
package app.favourites;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import station.json.StationJson;
import uk.co.teldera.tokyometro.R;

public class GeneralFacilitiesItem implements ListRow {
    public String wifi;
    public String mobile;
    public String waitingRoom;
    public String bikeStand;
    public String taxi;
    public String carPark;
    public String lift;
    public String escalator;
    public String toilet;
    public String shops;
    public String click;

    @Override
    public int getLayoutId() {
        return R.layout.station_facilities_general_item;
    }

    @Override
    public int getViewType() {
        // Row kind 3, distinct from the 4 that EntranceFacilitiesItem returns.
        return 0x3;
    }

    @Override
    public void bindView(ListRowHolder holder) {
        // The cast needs a holder made by this class's createHolder, otherwise it throws
        // ClassCastException.
        GeneralViewHolder view = (GeneralViewHolder) holder;

        view.wifiText.setText(wifi);
        view.mobileText.setText(mobile);
        view.waitingRoomText.setText(waitingRoom);
        view.bikeStandText.setText(bikeStand);
        view.taxiText.setText(taxi);
        view.carParkText.setText(carPark);
        view.liftText.setText(lift);
        view.escalatorText.setText(escalator);
        view.toiletText.setText(toilet);
        view.shopsText.setText(shops);
        view.clickText.setText(click);


        // Hide section if information is blank
        if (StationJson.isEmptyValue(shops)) {
            // Each check sets visibility in both branches, so binding the same holder again with
            // new values shows a part that an earlier bind hid.
            view.shopsLayout.setVisibility(View.GONE);
        } else {
            view.shopsLayout.setVisibility(View.VISIBLE);
        }

        if (StationJson.isEmptyValue(click)) {
            view.clickLayout.setVisibility(View.GONE);
        } else {
            view.clickLayout.setVisibility(View.VISIBLE);
        }

        // The card hides only when both parts are blank; e.g. blank shops with a click value hide
        // shopsLayout but keep the card visible.
        if (StationJson.isEmptyValue(shops)
                && StationJson.isEmptyValue(click)) {
            view.generalShopsCard.setVisibility(View.GONE);
        } else {
            view.generalShopsCard.setVisibility(View.VISIBLE);
        }

        // Hide card if information is blank
        if (StationJson.isEmptyValue(toilet)) {
            view.generalToiletCard.setVisibility(View.GONE);
        } else {
            view.generalToiletCard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ListRowHolder createHolder(View view) {
        final GeneralFacilitiesItem.GeneralViewHolder holder = new GeneralFacilitiesItem.GeneralViewHolder(null);

        holder.wifiText = (TextView) view.findViewById(R.id.wifi_text);
        holder.mobileText = (TextView) view.findViewById(R.id.mobile_text);
        holder.waitingRoomText = (TextView) view.findViewById(R.id.waitingroom_text);
        holder.bikeStandText = (TextView) view.findViewById(R.id.bikestand_text);
        holder.taxiText = (TextView) view.findViewById(R.id.taxi_text);
        holder.carParkText = (TextView) view.findViewById(R.id.carpark_text);
        holder.liftText = (TextView) view.findViewById(R.id.lift_text);
        holder.escalatorText = (TextView) view.findViewById(R.id.escalator_text);
        holder.toiletText = (TextView) view.findViewById(R.id.toilet_text);
        holder.shopsText = (TextView) view.findViewById(R.id.shops_text);
        holder.clickText = (TextView) view.findViewById(R.id.click_text);
        // The cards and layouts are cast to their exact types, so the layout must use CardView and
        // RelativeLayout for these ids.
        holder.generalToiletCard = (CardView) view.findViewById(R.id.general_toilet_card);
        holder.generalShopsCard = (CardView) view.findViewById(R.id.general_shops_card);
        holder.shopsLayout = (RelativeLayout) view.findViewById(R.id.shops_layout);
        holder.clickLayout = (RelativeLayout) view.findViewById(R.id.click_layout);

        // Stored as the view's tag so it can be read back with getTag without repeating the
        // lookups.
        view.setTag(holder);

        return holder;
    }

    public static class GeneralViewHolder extends ListRowHolder {


        public TextView wifiText;
        public TextView mobileText;
        public TextView waitingRoomText;
        public TextView bikeStandText;
        public TextView taxiText;
        public TextView carParkText;
        public TextView liftText;
        public TextView escalatorText;
        public TextView toiletText;
        public TextView shopsText;
        public TextView clickText;
        public CardView generalToiletCard;
        public CardView generalShopsCard;
        public RelativeLayout shopsLayout;
        public RelativeLayout clickLayout;

        public GeneralViewHolder() {
        }

        public GeneralViewHolder(PlaceholderTag tag) {
        }
    }
}
