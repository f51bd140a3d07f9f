/*
 * Fills a route summary row with leg icons joined by arrows, up to the count the adapter last
 * measured, adds an ellipsis when legs overflow, and sets the row title. The title is either
 * precomputed summary text or a departure-to-arrival time range. The whole build only runs while
 * the icons container is empty.
 */
package app.route.results;

import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.teldera.tokyometro.R;

public class RouteLegsRunnable implements Runnable {

    public final RouteSummaryAdapter.RouteViewHolder route;
    public final RouteRowHolder routeRowHolder;
    public final RouteSummaryAdapter owner;

    public RouteLegsRunnable(RouteSummaryAdapter routeSummaryAdapter, RouteSummaryAdapter.RouteViewHolder routeViewHolder, RouteRowHolder routeRowHolder) {
        this.owner = routeSummaryAdapter;
        this.route = routeViewHolder;
        this.routeRowHolder = routeRowHolder;
    }

    @Override
    public void run() {
        String pattern;
        // Skipping a container that already has children stops repeated pre-draw calls from adding
        // the icons twice.
        if (route.lineIcons.getChildCount() == 0) {

            // Rows with hasMore use their stored summaryText as the title. All other rows get a
            // time range built from their legs.
            if (routeRowHolder.hasMore) {
                pattern = routeRowHolder.summaryText;

                // Legs at or past lastOffset are skipped, and an arrow follows each shown leg
                // except the route's final leg. For example, with 5 legs and lastOffset 3, legs 0
                // to 2 are shown, each with an arrow, and then the ellipsis.
                for (int i = 0; i < routeRowHolder.legs.size(); i++) {
                    if (i < this.owner.lastOffset) {
                        RouteSummaryAdapter.addLegView(this.owner, routeRowHolder.legs.get(i), this.route);
                        if (i < routeRowHolder.legs.size() - 1) {
                            RouteSummaryAdapter.addArrowView(this.owner, this.route);
                        }
                    }
                }

                if (routeRowHolder.legs.size() > this.owner.lastOffset) {
                    RouteSummaryAdapter.addEllipsisView(this.owner, this.route);
                }
            } else {
                // At least one leg is required. The first leg's departure and the last leg's
                // arrival bound the trip, and get(0) throws on an empty list.
                Date first = routeRowHolder.legs.get(0).departure;
                Date last = routeRowHolder.legs.get(routeRowHolder.legs.size() - 1).arrival;
                // Times use 24-hour HH:mm, for example 09:05 and 10:40 in bold around the
                // localized "to" word.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.UK);
                pattern = new StringBuilder().append("<strong>").append(formatter.format(first)).append("</strong> ").append(this.owner.context.getString(R.string.to)).append(" <strong>").append(formatter.format(last)).append("</strong>").toString();

                for (int i = 0; i < routeRowHolder.legs.size(); i++) {
                    if (i < this.owner.lastOffset) {
                        RouteSummaryAdapter.addLegView(this.owner, routeRowHolder.legs.get(i), this.route);
                        if (i < routeRowHolder.legs.size() - 1) {
                            RouteSummaryAdapter.addArrowView(this.owner, this.route);
                        }
                    }
                }

                if (routeRowHolder.legs.size() > this.owner.lastOffset) {
                    RouteSummaryAdapter.addEllipsisView(this.owner, this.route);
                }
            }

            // The title is parsed as HTML so the strong tags render as bold.
            this.route.title.setText(Html.fromHtml(pattern));
        }
    }
}
