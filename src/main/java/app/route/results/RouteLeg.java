/*
 * Holds one leg of a planned journey and builds its one-line display text. getDescription has two
 * paths. Simple legs show the line name and destination. Other legs pick a localized label by type
 * and append the instruction, except wait legs, which show only a duration.
 */
package app.route.results;

import java.util.Date;
import java.util.Locale;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

public class RouteLeg {

    public String direction;
    public Line line;
    public SearchableLocation fromLocation;
    public SearchableLocation toLocation;
    public Date departure;
    public boolean simple;
    public String lineBackgroundColor;
    public String towards;
    public String busNumber;
    public String lineContentColor;
    public Date arrival;
    public String platform;
    public int durationMinutes;
    public String notes;
    public String instruction;
    public int type;

    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        // A simple leg with no line gives an empty string.
        if (this.simple) {
            if (this.line != null) {
                // For Korean and Hindi the destination comes before the line name. For example,
                // towards "X" on line "Y" gives "X Y" rather than "Y X".
                if (!Locale.getDefault().getLanguage().equals("ko") && !Locale.getDefault().getLanguage().equals("hi")) {
                    sb.append(this.line.name);
                    if (this.towards != null && !this.towards.equals("")) {
                        sb.append(" ");
                        sb.append(this.towards);
                    }
                } else {
                    if (this.towards != null && !this.towards.equals("")) {
                        sb.append(this.towards);
                        sb.append(" ");
                    }
                    sb.append(this.line.name);
                }
            }
        } else {
            // The type picks the label: 9 wait, 4 bicycle, 8 drive, 2 walk, 6 tram, 5 bus and 3
            // train. Any other value falls back to the line name and destination.
            int i = this.type;
            if (i == 9) {
                // The minute count is turned into a string and placed in the wait template. No
                // instruction is added for waits.
                sb.append(SubwayApplication.getContext().getString(R.string.map_route_wait, new StringBuilder().append("").append(this.durationMinutes).toString()));
            } else {
                if (i == 4) {
                    sb.append(SubwayApplication.getContext().getString(R.string.route_result_bicycle));
                } else if (i == 8) {
                    sb.append(SubwayApplication.getContext().getString(R.string.route_result_drive));
                } else if (i == 2) {
                    sb.append(SubwayApplication.getContext().getString(R.string.route_result_walk));
                } else if (i == 6) {
                    sb.append(SubwayApplication.getContext().getString(R.string.route_result_tram));
                } else if (i == 5) {
                    // For bus legs, the bus-number string is nested as the first argument of the
                    // towards template.
                    sb.append(SubwayApplication.getContext().getString(R.string.route_result_towards, SubwayApplication.getContext().getString(R.string.route_result_bus, this.busNumber), this.towards));
                } else if (i == 3) {
                    sb.append(SubwayApplication.getContext().getString(R.string.route_result_train));
                } else if (this.towards != null && !this.towards.equals("")) {
                    sb.append(SubwayApplication.getContext().getString(R.string.route_result_towards, this.line.name, this.towards));
                }
                // Every non-wait leg ends with a space and the instruction, so when no label was
                // added the text starts with a space.
                sb.append(" ");
                sb.append(this.instruction);
            }
        }
        return sb.toString();
    }
}
