/*
 * Highlights one marker at a time from a route's marker list and builds the text for each stage of
 * a route. getSelected and getColorRes both read the marker at currentIndex, so the inherited
 * StationOverlay drawing pulses that marker in a colour chosen by its step. attach must run before
 * use because it creates the empty marker list. stop clears both lists and rewinds the index.
 */
package app.map.overlay.layer;

import android.content.Context;

import java.util.ArrayList;

import app.route.results.RouteLeg;
import app.route.results.RouteRowHolder;
import app.map.overlay.Insets;
import app.map.overlay.Point2;

import uk.co.teldera.isubway.ui.map.MapOverlayView;
import uk.co.teldera.tokyometro.R;

public class RouteTextFormatter extends StationOverlay {

    /**
     * Index into markers of the highlighted marker; getColorRes and getCurrentPoint need it to be
     * within the list.
     */
    public int currentIndex = 0;
    public ArrayList<MarkerPoint> markers;
    public ArrayList<String> labels;

    /**
     * Stage runs from 0 up to legs.size(): stage 0 starts at the first leg, middle stages change
     * onto leg stage, and stage legs.size() arrives at the last leg's destination. Example with
     * three legs: stage 0 reads "1 of 4" with a start text and the first leg's take or travel
     * hint, while stage 3 reads "4 of 4" with an end text.
     */
    static public String buildStageText(Context context, int stage, RouteRowHolder routeRowHolder) {
        String string = "";
        String str = "";
        int resId;
        if (stage == routeRowHolder.legs.size()) {
            RouteLeg leg = routeRowHolder.legs.get(stage-1);
            string = leg.toLocation.getTitle();

            // Walk, cycle and drive legs end with the walking arrival string; every other leg type
            // uses the plain arrival string.
            if(leg.type == 2 || leg.type == 4 || leg.type == 8) {
                resId = R.string.map_route_end_at_walk;
            }
            else {
                resId = R.string.map_route_end_at;
            }
        }
        else {
            String lineName;
            if (stage == 0) {
                resId = R.string.map_route_start_at;
            } else {
                resId = R.string.map_route_change_at;
            }
            // Any stage other than the last describes boarding the leg at index stage, and a null
            // leg leaves both texts empty.
            RouteLeg leftLeg = routeRowHolder.legs.get(stage);
            if (leftLeg != null) {
                if(leftLeg.type == 2) {
                    lineName = "Walking";
                }
                else if(leftLeg.type == 3) {
                    lineName = "Train";
                }
                else {
                    lineName = leftLeg.line != null ? leftLeg.line.name : "";
                }
                if(stage < routeRowHolder.legs.size()) {
                    if(leftLeg.type == 2) {//type == 2, walk type == 4, cycle type == 8, car
                        str = context.getString(R.string.map_route_walk_towards, leftLeg.toLocation.getTitle());
                    }
                    else if(leftLeg.type == 4) {//type == 2, walk type == 4, cycle type == 8, car
                        str = context.getString(R.string.map_route_cycle_towards, leftLeg.toLocation.getTitle());
                    }
                    else if(leftLeg.type == 8) {//type == 2, walk type == 4, cycle type == 8, car
                        str = context.getString(R.string.map_route_drive_towards, leftLeg.toLocation.getTitle());
                    }
                    else {
                        // An empty or missing towards value falls back to the leg's destination
                        // title.
                        if (leftLeg.towards != null && !leftLeg.towards.equals("")) {
                            str = context.getString(R.string.map_route_take_towards, lineName, leftLeg.towards);
                        } else if (leftLeg.toLocation != null) {
                            str = context.getString(R.string.map_route_take_towards, lineName, leftLeg.toLocation.getTitle());
                        }
                    }
                }
                // A failure reading the departure title is printed, and the place text stays
                // empty.
                try {
                    string = leftLeg.fromLocation.getTitle();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The total count is legs plus one because arrival is its own stage.
        return context.getString(R.string.map_route_stage_number, stage+1, routeRowHolder.legs.size()+1) + " " + context.getString(resId, string)+ " " + str;
    }

    @Override
    public void stop() {
        selected = null;
        if (this.markers != null) {
            this.markers.clear();
        }
        if (labels != null) {
            this.labels.clear();
        }
        this.currentIndex = 0;
    }

    @Override
    public int getColorRes() {
        // Steps 0, 2 and 3 map to start, middle and end colours, and any other step, including 1,
        // uses the start colour. Step -1 returns -1, but StationOverlay.draw returns before it
        // asks for a colour in that case.
        switch (markers.get(currentIndex).step) {
            case 0:
                return R.color.selected_station_start;
            case 2:
                return R.color.selected_station_middle;
            case 3:
                return R.color.selected_station_end;
            case -1:
                return -1;
            default:
                return R.color.selected_station_start;
        }
    }

    @Override
    public Insets getSelected() {
        // Returning null once currentIndex passes the end makes draw and update skip the
        // highlight.
        if (this.markers.size() > this.currentIndex) {
            return this.markers.get(this.currentIndex);
        }
        return null;
    }

    @Override
    public void attach(MapOverlayView mapOverlayView) {
        this.overlayView = mapOverlayView;
        this.selected = null;
        // Only markers is recreated here; labels is left as it is.
        this.markers = new ArrayList<MarkerPoint>();
    }


    public Point2 getCurrentPoint() {
        return markers.get(currentIndex).point;
    }
}
