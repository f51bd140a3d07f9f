/*
 * Builds each row of an accessibility list from one RouteStatusInfo: a platform heading,
 * colour-coded line names, four rated categories shown as text plus small and large icons, and an
 * expandable detail panel. Row views are inflated once and their children cached in a holder
 * stored as the view's tag, so recycled rows skip the lookups. Line names come from splitting the
 * item's comma-separated description and matching each piece against the lines of map 0 by a
 * three-character, case-insensitive prefix. The item's isActive flag chooses between the expanded
 * details and the compact icon strip, and a final measuring pass decides whether that icon strip
 * is centred vertically or offset downward.
 */
package app.linestatus.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Locale;

import app.favourites.LineRepository;
import app.favourites.RouteStatusInfo;
import station.json.StationJson;
import app.support.Logger;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

/**
 * Rows read accessibility data from RouteStatusInfo fields: name, type and description feed the
 * heading; minCount, count, maxCount and index hold the on-foot, luggage, buggy and wheelchair
 * ratings; the remaining string fields fill the detail rows.
 */
public class AccessibilityStatusAdapter extends ArrayAdapter<RouteStatusInfo> {
    /**
     * The resource id goes to ArrayAdapter, but getView below inflates accessibility_list_item
     * itself rather than using it.
     */
    public AccessibilityStatusAdapter(Context context, int textViewResourceId, ArrayList<RouteStatusInfo> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        AccessibilityViewHolder holder;
        if (v == null) {
            // The context must be an Activity; any other Context fails this cast with a
            // ClassCastException when the first row is inflated.
            LayoutInflater vi = ((Activity) getContext()).getLayoutInflater();
            // Passing parent with attachToRoot false applies the parent's layout params without
            // adding the row, since the list adds it itself.
            v = vi.inflate(R.layout.accessibility_list_item, parent, false);

            holder = new AccessibilityViewHolder();

            holder.platformNumber = v.findViewById(R.id.platformNumber);
            holder.platformDirection = v.findViewById(R.id.platformDirection);
            holder.lineName = v.findViewById(R.id.lineName);

            holder.onFootStatus = v.findViewById(R.id.on_foot_status);
            holder.luggageStatus = v.findViewById(R.id.luggage_status);
            holder.buggyStatus = v.findViewById(R.id.buggie_status);
            holder.wheelchairStatus = v.findViewById(R.id.wheelchair_status);

            holder.onFootSmallIcon = v.findViewById(R.id.on_foot_small_status);
            holder.luggageSmallIcon = v.findViewById(R.id.luggage_small_status);
            holder.buggySmallIcon = v.findViewById(R.id.buggy_small_status);
            holder.wheelchairSmallIcon = v.findViewById(R.id.wheelchair_small_status);

            holder.onFootLargeIcon = v.findViewById(R.id.on_foot_status_icon_large);
            holder.luggageLargeIcon = v.findViewById(R.id.luggage_status_icon_large);
            holder.buggyLargeIcon = v.findViewById(R.id.buggy_status_icon_large);
            holder.wheelchairLargeIcon = v.findViewById(R.id.wheelchair_status_icon_large);

            holder.disclosureArrow = v.findViewById(R.id.acc_right_arrow);
            holder.accessException = v.findViewById(R.id.access_exception);
            holder.stairsInfo = v.findViewById(R.id.stairs_info_text);
            holder.escalatorResult = v.findViewById(R.id.escalator_result);
            holder.stepInfoResult = v.findViewById(R.id.step_info_result);
            holder.gapInfoResult = v.findViewById(R.id.gap_info_result);
            holder.groundLevelResult = v.findViewById(R.id.ground_level_result);
            holder.emergencyResult = v.findViewById(R.id.emergency_result);
            holder.timeToPlatformResult = v.findViewById(R.id.time_to_platform_result);
            holder.gapBetweenRow = v.findViewById(R.id.gap_between_row);
            holder.stepUpRow = v.findViewById(R.id.step_up_row);
            holder.gapInfoCard = v.findViewById(R.id.gap_info_card);
            holder.emergencyRow = v.findViewById(R.id.emergency_row);
            holder.stepsRow = v.findViewById(R.id.steps_row);
            holder.iconList = v.findViewById(R.id.icon_list);

            // Storing the holder as the tag lets recycled views skip every findViewById call,
            // taking the else branch instead.
            v.setTag(holder);
        } else {
            holder = (AccessibilityViewHolder) v.getTag();
        }

        RouteStatusInfo item = getItem(position);
        if (item != null) {
            holder.platformNumber.setText(getContext().getString(R.string.acc_platform) + " " + item.name);
            holder.platformDirection.setText(item.type);
        }


        // Clearing is needed because the loop below appends, so a recycled row would otherwise
        // keep the previous item's line names.
        holder.lineName.setText(""); //erase existing text
        // Lines always come from map 0, whatever map is active elsewhere.
        ArrayList<Line> lineList = LineRepository.MapCache.getMap(0).getLines();
        // Example: description "Ginza, Marunouchi" gives the pieces "Ginza" and " Marunouchi", and
        // each piece gets its own bullet.
        String[] lineArray = item.description.split(",");
        for (String singleLine : lineArray) {
            // The description and the line data do not always match, so compare only the first
            // three characters of the line symbol or the line name.
            Line matchedLine = null;
            // The first line wins whose symbol or name shares the piece's first three letters
            // after trimming and lowercasing; " Marunouchi" gives "mar", which matches a line
            // named "Marunouchi Line".
            for (Line singleDbLine : lineList) {
                try {
                    if (firstThree(singleDbLine.lineSymbol).equals(firstThree(singleLine)) ||
                            (firstThree(singleDbLine.name).equals(firstThree(singleLine)))) {
                        matchedLine = singleDbLine;
                        break;
                    }
                } catch (Exception e) {
                    // An exception, for example a null symbol or name reaching firstThree, only
                    // skips this candidate and the search goes on.
                    e.printStackTrace();
                }
            }
            // For "Ginza" the text is "● Ginza "; the trailing space separates the appended
            // pieces.
            SpannableString coloredText = new SpannableString("● " + singleLine.trim() + " ");
            if (matchedLine != null) {
                // The span covers only index 0, so only the bullet takes the line colour and the
                // name keeps the view's text colour.
                coloredText.setSpan(new ForegroundColorSpan(matchedLine.foreColor), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // An unmatched piece is still shown with an uncoloured bullet, and the log lists
                // every known line name for comparison.
                Logger.error("Accessibility Adapter", "No line match for " + singleLine + ". Possible matches:");
                for (Line singleDbLine : lineList) {
                    Logger.error("Accessibility Adapter", singleDbLine.name);
                }
            }

            holder.lineName.append(coloredText);
        }


        // Each rating value is used three times, for this text and for the small and large icons
        // below, so all three reflect the same value.
        holder.onFootStatus.setText(item.getAccessibilityStringRes(item.minCount));
        holder.luggageStatus.setText(item.getAccessibilityStringRes(item.count));
        holder.buggyStatus.setText(item.getAccessibilityStringRes(item.maxCount));
        holder.wheelchairStatus.setText(item.getAccessibilityStringRes(item.index));


        holder.onFootSmallIcon.setImageResource(item.getSmallRatingDrawable(item.minCount));
        holder.onFootLargeIcon.setImageResource(item.getLargeRatingDrawable(item.minCount));
        holder.luggageSmallIcon.setImageResource(item.getSmallRatingDrawable(item.count));
        holder.luggageLargeIcon.setImageResource(item.getLargeRatingDrawable(item.count));
        holder.buggySmallIcon.setImageResource(item.getSmallRatingDrawable(item.maxCount));
        holder.buggyLargeIcon.setImageResource(item.getLargeRatingDrawable(item.maxCount));
        holder.wheelchairSmallIcon.setImageResource(item.getSmallRatingDrawable(item.index));
        holder.wheelchairLargeIcon.setImageResource(item.getLargeRatingDrawable(item.index));

        holder.accessException.setText(item.nameEn);
        holder.stairsInfo.setText(item.nameJa);
        holder.escalatorResult.setText(item.code);
        // The step-up and gap values get the millimetres string appended directly with no space,
        // while the time to platform gets a space before the minutes string.
        holder.stepInfoResult.setText(item.line + getContext().getString(R.string.millimetres));
        holder.gapInfoResult.setText(item.colour + getContext().getString(R.string.millimetres));
        holder.groundLevelResult.setText(item.note);
        holder.emergencyResult.setText(item.url);
        holder.timeToPlatformResult.setText(item.label + " " + getContext().getResources().getString(R.string.mins));


        View accessibilityDetailLayout = v.findViewById(R.id.accessibility_detail_container);
        holder.disclosureArrow.setColorFilter(getContext().getColor(R.color.line_status_cell_disclosure));

        // isActive marks the expanded state: details shown, compact icon strip hidden and the
        // arrow drawable switched.
        if (item.isActive) {
            accessibilityDetailLayout.setVisibility(View.VISIBLE);
            holder.iconList.setVisibility(View.GONE);
            holder.disclosureArrow.setImageResource(R.drawable.ic_find_previous_holo_light);
            // Each detail row is hidden when its source string counts as empty to
            // StationJson.isEmptyValue.
            holder.accessException.setVisibility(StationJson.isEmptyValue(item.nameEn) ? View.GONE : View.VISIBLE);
            holder.gapBetweenRow.setVisibility(StationJson.isEmptyValue(item.colour) ? View.GONE : View.VISIBLE);
            holder.stepUpRow.setVisibility(StationJson.isEmptyValue(item.line) ? View.GONE : View.VISIBLE);
            // Must come after the two lines above because it reads their visibilities: the gap
            // card disappears only when both the gap and step rows are hidden.
            holder.gapInfoCard.setVisibility(holder.gapBetweenRow.getVisibility() == View.GONE && holder.stepUpRow.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
            holder.emergencyRow.setVisibility(StationJson.isEmptyValue(item.url) ? View.GONE : View.VISIBLE);
            holder.stepsRow.setVisibility(StationJson.isEmptyValue(item.nameJa) ? View.GONE : View.VISIBLE);
        } else {
            accessibilityDetailLayout.setVisibility(View.GONE);
            holder.iconList.setVisibility(View.VISIBLE);
            holder.disclosureArrow.setImageResource(R.drawable.ic_find_next_holo_light);
            // When collapsed, the exception text is made visible whether or not it is empty.
            holder.accessException.setVisibility(View.VISIBLE);

        }

        // Move the icon status rows if there is no room
        holder.lineName.measure(0, 0); // must call measure!
        holder.platformDirection.measure(0, 0); // must call measure!
        holder.platformNumber.measure(0, 0); // must call measure!
        // measure(0, 0) passes an UNSPECIFIED spec, so the measured widths are the views' natural
        // widths even before layout has run.
        int lineNameWidth = holder.lineName.getMeasuredWidth();
        int titleWidth = holder.platformDirection.getMeasuredWidth() + holder.platformNumber.getMeasuredWidth();
        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) holder.iconList.getLayoutParams();
        // When the line names are wider than the number and direction together, the icon strip
        // loses vertical centring and gets a 10 pixel top margin; otherwise it is centred
        // vertically.
        if (lineNameWidth > titleWidth) {
            // addRule with 0 as the subject removes the CENTER_VERTICAL rule.
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            iconParams.topMargin = 10;
        } else {
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        }
        // Setting the params again requests a new layout so the changed rule and margin take
        // effect.
        holder.iconList.setLayoutParams(iconParams);
        return v;
    }

    /**
     * Returns at most the first three characters after trimming, lowercased with the UK locale;
     * shorter strings come back whole, so "  Ginza " gives "gin" and "G" gives "g", while a null
     * argument throws NullPointerException.
     */
    private static String firstThree(String s) {
        String t = s.trim();
        return t.substring(0, Math.min(3, t.length())).toLowerCase(Locale.UK);
    }

    /**
     * Caches the child views of one row; each instance lives in its row view's tag and is filled
     * once at inflation.
     */
    public class AccessibilityViewHolder {
        public TextView platformNumber;
        public TextView platformDirection;
        public TextView lineName;
        public TextView onFootStatus;
        public TextView luggageStatus;
        public TextView buggyStatus;
        public TextView wheelchairStatus;
        public ImageView onFootSmallIcon;
        public ImageView luggageSmallIcon;
        public ImageView buggySmallIcon;
        public ImageView wheelchairSmallIcon;
        public ImageView onFootLargeIcon;
        public ImageView luggageLargeIcon;
        public ImageView buggyLargeIcon;
        public ImageView wheelchairLargeIcon;
        public ImageView disclosureArrow;
        public TextView accessException;
        public TextView stairsInfo;
        public TextView escalatorResult;
        public TextView stepInfoResult;
        public TextView gapInfoResult;
        public TextView groundLevelResult;
        public TextView emergencyResult;
        public TextView timeToPlatformResult;
        public RelativeLayout gapBetweenRow;
        public RelativeLayout stepUpRow;
        public CardView gapInfoCard;
        public RelativeLayout emergencyRow;
        public RelativeLayout stepsRow;
        public LinearLayout iconList;
    }
}
