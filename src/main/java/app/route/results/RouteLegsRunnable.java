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
        if (route.lineIcons.getChildCount() == 0) {
            RouteRowHolder holder = this.routeRowHolder;

            if (holder.hasMore) {
                pattern = holder.summaryText;

                for (int i = 0; i < holder.legs.size(); i++) {
                    if (i < this.owner.lastOffset) {
                        RouteSummaryAdapter.addLegView(this.owner, holder.legs.get(i), this.route);
                        if (i < holder.legs.size() - 1) {
                            RouteSummaryAdapter.addArrowView(this.owner, this.route);
                        }
                    }
                }

                if (holder.legs.size() > this.owner.lastOffset) {
                    RouteSummaryAdapter.addEllipsisView(this.owner, this.route);
                }
            } else {
                Date first = holder.legs.get(0).departure;
                Date last = holder.legs.get(holder.legs.size() - 1).arrival;
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.UK);
                pattern = new StringBuilder().append("<strong>").append(formatter.format(first)).append("</strong> ").append(this.owner.context.getString(R.string.to)).append(" <strong>").append(formatter.format(last)).append("</strong>").toString();

                for (int i = 0; i < holder.legs.size(); i++) {
                    if (i < this.owner.lastOffset) {
                        RouteSummaryAdapter.addLegView(this.owner, holder.legs.get(i), this.route);
                        if (i < holder.legs.size() - 1) {
                            RouteSummaryAdapter.addArrowView(this.owner, this.route);
                        }
                    }
                }

                if (holder.legs.size() > this.owner.lastOffset) {
                    RouteSummaryAdapter.addEllipsisView(this.owner, this.route);
                }
            }

            this.route.title.setText(Html.fromHtml(pattern));
        }
    }
}
