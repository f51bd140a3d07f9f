package app.linestatus.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import app.favourites.LineRepository;
import app.ui.screens.StationInfoFragment;

import route.mode.support.RouteUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

/**
 * One row per entry in lineCodes. Each row shows the line icon or colour, its name, and a status
 * text chosen by statusMode.
 */
public class DepartureLineAdapter extends BaseAdapter {
    public final Activity activity;
    public short[] lineCodes;
    public JSONArray statusArray;
    /**
     * Passed through RouteUtils.getStatusMode in getView to pick the status text.
     */
    public int statusMode = 3;

    public DepartureLineAdapter(Activity activity, short[] lineCodes, JSONArray statusRequest) {
        this.activity = activity;
        this.lineCodes = lineCodes;
        this.statusArray = statusRequest;
    }

    @Override
    public Line getItem(int position) {
        // The map index is read from StationInfoFragment.activeMap on every call, not fixed when
        // the adapter is built.
        return LineRepository.MapCache.getMap(StationInfoFragment.activeMap).getLineByCode(lineCodes[position]);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public int getCount() {
        return lineCodes.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If there is no view to reuse, inflate a new one.
        if (convertView == null) {
            // inflate UI from XML file
            convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.departure_selector_line_row,
                    null
            );


        }

        // set UI values to display on view
        Line line = getItem(position);

        /*
         * Get the assets file path for the line icon, with the line symbol as the filename.
         */
        String ASSETS_LINE_ICON_FOLDER = activity.getString(R.string.line_icons);
        String ASSETS_LINE_ICON_IDENTIFIER = "Line-Icon";
        String lineImagePath = ASSETS_LINE_ICON_FOLDER + ASSETS_LINE_ICON_IDENTIFIER + "_" + line.lineSymbol + "@2x.png";

        ImageView image = convertView.findViewById(R.id.line_icon);
        Bitmap bitmap;

        /*
         * Read and convert the image from assets to a bitmap, check if the bitmap has been
         * successfully converted and then show it in the line icon view
         */
        image.setVisibility(View.GONE);
        // The icon was hidden just above, so a recycled row never keeps the previous line's icon
        // when this asset is missing or fails to decode.
        try {
            InputStream stream = activity.getAssets().open(lineImagePath);
            bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        /*
         * If the icon is not shown then default to the forecolour of the line and apply
         * to the line icon container
         */
        if (image.getVisibility() == View.GONE) {
            // Used only when no icon is shown.
            LinearLayout lineColour = convertView.findViewById(R.id.lineColour);
            lineColour.setBackgroundColor(line.foreColor);
        }

        // Update the status row header
        TextView nameView = convertView.findViewById(R.id.lineStatusTitle);
        nameView.setText(line.name);

        // Update the status row info
        TextView statusView = convertView.findViewById(R.id.lineStatusContent);
        String statusText;
        // Mode 1 shows "updating", 3 shows "unavailable", and 2 looks up the live status. Any
        // other mode shows an empty but visible status line.
        switch (RouteUtils.getStatusMode(statusMode)) {
            default:
                statusText = "";
                break;
            case 1:
                statusText = SubwayApplication.getContext().getString(R.string.request_updating);
                break;
            case 3:
                statusText = SubwayApplication.getContext().getString(R.string.unavailable);
                break;
            case 2:
                String serverId = line.serverId;
                // Null here means statusArray has no entry for this line. The status line is then
                // hidden and the alert icon made invisible.
                statusText = null;
                if (statusArray != null) {
                    for (int i = 0; i < statusArray.length(); i++) {
                        JSONObject lineStatusObject;
                        try {
                            lineStatusObject = statusArray.getJSONObject(i);
                            // Ids are compared case-insensitively and the first match wins.
                            // Malformed entries are logged and skipped.
                            if (lineStatusObject.getString("id").equalsIgnoreCase(serverId)) {
                                statusText = lineStatusObject.getString("status");
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                ImageView problemIndicator = convertView.findViewById(R.id.alert_image);

                // show the alert icon unless the line has a good service
                if (statusText == null)
                    problemIndicator.setVisibility(View.INVISIBLE);
                else {
                    problemIndicator.setColorFilter(Color.argb(255, 220, 53, 34));
                    // The alert shows for any status text except "GOOD SERVICE", compared
                    // case-insensitively.
                    problemIndicator.setVisibility(statusText.toUpperCase(Locale.UK).equals("GOOD SERVICE") ? View.INVISIBLE : View.VISIBLE);
                }
                break;
        }

        // An empty string still counts as text and keeps the status line visible. Only null hides
        // it.
        if (statusText != null) {
            statusView.setText(statusText);
            statusView.setVisibility(View.VISIBLE);
        } else statusView.setVisibility(View.GONE);

        return convertView;
    }
}
