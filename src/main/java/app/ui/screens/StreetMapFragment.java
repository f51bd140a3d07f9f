/*
 * Shows the current planned route on a Google map and lets the user step through it leg by leg.
 * onCreateView reads the route from RouteState and starts the MapView. Once the map is ready,
 * drawRoute decodes each leg's encoded polyline into a coloured line with marker circles and
 * records per-leg bounds, and moveCameraToLeg frames the current leg. The previous and next
 * buttons change currentLeg, re-frame the camera and refresh the caption and buttons through
 * updateRouteControls. A missing route, or one flagged hasMore, is not drawn: a fade overlay
 * covers the map and gestures are disabled.
 */
package app.ui.screens;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import app.data.loader.RouteState;
import app.map.overlay.layer.RouteTextFormatter;
import app.route.results.RouteLeg;
import app.route.results.RouteRowHolder;
import n.a.a.analytics.Analytics;
import app.support.Logger;
import uk.co.teldera.tokyometro.R;

public class StreetMapFragment extends BaseFragment implements OnMapReadyCallback {

    public MapView mapView;
    public TextView routeText;
    public RouteRowHolder route;
    public ImageButton nextButton, previousButton;
    public View snackBarLayout, fadeOverlay;
    /**
     * Set by onMapReady and cleared in onPause, so code running while paused sees null.
     */
    public GoogleMap map;
    /**
     * Holds one entry per leg in leg order, with null for a leg that has no direction data, so its
     * indexes line up with route.legs.
     */
    public ArrayList<LatLngBounds> legBounds;
    /**
     * Indexed like legBounds; the entry for a leg without direction data stays null.
     */
    public Polyline[] legPolylines;
    /**
     * Ranges from 0 to route.legs.size(); the value equal to the leg count is an extra stage after
     * the last leg.
     */
    public int currentLeg = 0;
    /**
     * Holds every circle drawn by addLegCircles; a circle's z-index (997, 998 or 999) tells the
     * camera listener which radius to apply.
     */
    public final ArrayList<Circle> legCircles = new ArrayList<>();

    public final GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Radii are in metres, so they are divided by a factor that grows with zoom to stop
            // the circles swelling on screen. At zoom 10 the factor is 100/12 ≈ 8.33, giving radii
            // of 120, about 119.8 and about 119.5; at zoom 16 it is 256/6 ≈ 42.7, giving about
            // 23.4 for the outer circle.
            float z = cameraPosition.zoom;
            float sF = (z * z) / (22 - z);

            float radStart = 1000 / sF;
            float radMid = 998 / sF;
            float radEnd = 996 / sF;

            for (Circle circle : legCircles) {
                if (circle.getZIndex() == 997) {
                    circle.setRadius(radStart);
                } else if (circle.getZIndex() == 998) {
                    circle.setRadius(radMid);
                } else if (circle.getZIndex() == 999) {
                    circle.setRadius(radEnd);
                }
            }
        }
    };

    /**
     * Draws the stacked marker at one point: two white circles with slightly decreasing radii and,
     * when color is non-zero, a coloured top circle with a white 5 px stroke. It uses the same
     * zoom-based radii as the camera listener and needs map to be non-null.
     */
    public final void addLegCircles(LatLng latLng, int color) {
        if (latLng == null) {
            return;
        }

        float z = map.getCameraPosition().zoom;
        float sF = (z * z) / (22 - z);

        float radStart = 1000 / sF;
        float radMid = 998 / sF;
        float radEnd = 996 / sF;

        // Draw leg start / end circles
        // Draw a white-filled background circle
        legCircles.add(map.addCircle(new CircleOptions()
                .center(latLng)
                .fillColor(Color.WHITE)
                .radius(radStart)
                .zIndex(997)));

        legCircles.add(map.addCircle(new CircleOptions()
                .center(latLng)
                .fillColor(Color.WHITE)
                .radius(radMid)
                .zIndex(998)));

        // Draw a coloured, white-stroke line on top
        // depending on leg action
        if (color != 0) {
            legCircles.add(map.addCircle(new CircleOptions()
                    .center(latLng)
                    .fillColor(color)
                    .radius(radEnd)
                    .strokeColor(Color.WHITE)
                    .strokeWidth(5)
                    .zIndex(999)));
        }
    }

    public final View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignored until drawRoute has built legBounds; the index is clamped so it never drops
            // below 0.
            if (legBounds == null ) return;
            if (legBounds.size() <= 0 ) return;

            currentLeg --;
            if (currentLeg < 0) {
                currentLeg = 0;
            }

            moveCameraToLeg();
            updateRouteControls();
        }
    };

    public final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (legBounds == null ) return;
            if (legBounds.size() <= 0 ) return;
            if (route == null) return;
            if (route.legs == null) return;

            // Steps up to one past the last leg, then wraps to 0: with 3 legs the sequence is 0,
            // 1, 2, 3, 0.
            currentLeg ++;
            if (currentLeg > route.legs.size()) {
                currentLeg = 0;
            }

            moveCameraToLeg();
            updateRouteControls();
        }
    };

    public final void moveCameraToLeg() {
        try {
            // At the stage after the last leg, zooms to level 18 on the final point of the last
            // leg's polyline, or frames the last leg's bounds if that polyline decodes to no
            // points.
            if (currentLeg == route.legs.size() && map != null) {
                List<LatLng> ptList = PolyUtil.decode(route.legs.get(route.legs.size() - 1).direction);

                if (ptList.size() > 0) {
                    LatLng point = ptList.get(ptList.size() - 1);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 18));
                } else {
                    // Use prev leg bounds
                    LatLngBounds bounds = legBounds.get(currentLeg - 1);
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 88));
                }

            } else {
                // A leg with null bounds skips the camera move but still updates polyline
                // ordering; 88 is the padding in pixels around the bounds.
                LatLngBounds bounds = legBounds.get(currentLeg);
                if (map != null && bounds != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 88));
                }

                // Move all legLines not in current active leg to back
                for (int legCount = 0;  legCount < legPolylines.length; legCount ++ ) {
                    Polyline line = legPolylines[legCount];
                    if (line == null) continue;
                    // Giving the current leg z-index 101, above the others at 100, draws it on top
                    // where legs overlap.
                    if (legCount == currentLeg) {
                        line.setZIndex(101);
                    } else {
                        line.setZIndex(100);
                    }
                }
            }
        } catch (Exception exc) {
            // Any exception is printed and swallowed, so a failed camera move or lookup leaves the
            // view as it was.
            exc.printStackTrace();
        }
    }

    public final void drawRoute(ArrayList<RouteLeg> legs){
        legBounds = new ArrayList<>();

        legPolylines = new Polyline[legs.size()];

        int legCounter = 0;
        for(RouteLeg leg : legs) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // A leg without direction data still gets a null bounds slot, so the later indexes
            // stay aligned with legs.
            if(leg.direction==null){
                legBounds.add(null);
                legCounter++;
                continue;
            }
            int legColor = leg.line.backColor;
            List<LatLng> ptList = PolyUtil.decode(leg.direction);
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.width(15);
            polyOptions.color(legColor);
            int ptCount = 0;
            for(LatLng ll : ptList){
                polyOptions.add(ll);
                builder.include(ll);
                // The first point of the first leg gets an opaque green marker, the last point of
                // the last leg an opaque red one, and the first point of every other leg a
                // white-only marker.
                if(legCounter == 0 && ptCount == 0){
                    addLegCircles(ll, 0xFF00FF00);
                } else if (legCounter == legs.size() - 1 && ptCount == ptList.size() - 1) {
                    addLegCircles(ll, 0xFFFF0000);
                } else if (ptCount == 0) {
                    addLegCircles(ll, 0);
                }

                // For every leg but the last, the next leg's first point is appended after this
                // leg's last point so adjacent lines meet without a gap; that extra point is not
                // added to this leg's bounds.
                if(legCounter != legs.size() - 1){
                    if (ptCount == ptList.size() - 1 && legs.get(legCounter + 1).direction != null) {
                        List<LatLng> nextLeg = PolyUtil.decode(legs.get(legCounter + 1).direction);
                        if (!nextLeg.isEmpty()) {
                            polyOptions.add(nextLeg.get(0));
                        }
                    }
                }
                ptCount++;
            }
            Polyline legPolyline = map.addPolyline(polyOptions);
            legPolyline.setZIndex(100);

            legPolylines[legCounter] = legPolyline;

            // LatLngBounds.Builder.build throws when no point was included, so a leg whose
            // direction decodes to nothing ends drawing here and the exception reaches
            // onMapReady's handler.
            LatLngBounds bounds = builder.build();
            legBounds.add(bounds);
            legCounter++;
        }

        moveCameraToLeg();
    }

    public final void updateRouteControls(){
        // The controls are left as they are when there is nothing to step through; otherwise the
        // caption comes from RouteTextFormatter for the current stage.
        if(!route.hasMore && route.legs.size()==0){
            // Do nothing. Keep controls hidden
        } else {
            routeText.setText(RouteTextFormatter.buildStageText(getActivity(), currentLeg, route));
            // At the stage after the last leg, next wraps to 0, so it shows a refresh icon instead
            // of the next arrow. Previous is made invisible rather than gone at stage 0, so the
            // layout does not shift.
            if (currentLeg == route.legs.size()) {
                nextButton.setImageResource(R.drawable.ic_route_guide_refresh);
            } else {
                nextButton.setImageResource(R.drawable.ic_route_guide_next);
            }

            if (currentLeg == 0) {
                previousButton.setVisibility(View.INVISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /*inflate layout*/
        View layout = inflater.inflate(R.layout.fragment_street_map, container, false);

        route = RouteState.line;

        mapView = (MapView) layout.findViewById(R.id.map_view);
        // MapView needs the host lifecycle forwarded, starting with onCreate here and continuing
        // in onResume, onPause and onDestroy; getMapAsync later calls onMapReady on this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Add snack bar
        snackBarLayout = layout.findViewById(R.id.snack_bar_layout);
        fadeOverlay = layout.findViewById(R.id.street_map_fade_overlay);

        // With no route the controls are hidden under the fade overlay, a hasMore route does the
        // same and also shows a not-available snackbar, and any other route shows the step
        // controls starting at leg 0.
        if (route == null) {
            ((RelativeLayout) layout.findViewById(R.id.street_map_route_layout)).setVisibility(View.GONE);
            fadeOverlay.setVisibility(View.VISIBLE);
        } else if (route.hasMore) {
            ((RelativeLayout) layout.findViewById(R.id.street_map_route_layout)).setVisibility(View.GONE);
            fadeOverlay.setVisibility(View.VISIBLE);
            Snackbar sb = Snackbar.make(snackBarLayout, R.string.street_map_not_available, Snackbar.LENGTH_LONG);
            sb.show();
        } else {
            fadeOverlay.setVisibility(View.GONE);
            ((RelativeLayout) layout.findViewById(R.id.street_map_route_layout)).setVisibility(View.VISIBLE);

            routeText = (TextView) layout.findViewById(R.id.street_map_route_layout_text);
            nextButton = (ImageButton) layout.findViewById(R.id.street_map_route_layout_button_right);
            previousButton = (ImageButton) layout.findViewById(R.id.street_map_route_layout_button_left);

            nextButton.setOnClickListener(nextClickListener);
            previousButton.setOnClickListener(previousClickListener);

            currentLeg = 0;

            updateRouteControls();
        }

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) mapView.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 10));

        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);

        // The listener is registered before drawing, so the circles rescale when the camera moves
        // to the route.
        map.setOnCameraChangeListener(cameraChangeListener);
        // A route that will not be drawn leaves a static map under the overlay.
        if (route == null || route.hasMore)
            map.getUiSettings().setAllGesturesEnabled(false);

        // Draw routes
        if (route != null) {
            if (!route.hasMore) {
                if(map != null) {
                    try {
                        drawRoute(route.legs);
                    } catch (Exception exception) {
                        Logger.error("StreetMapFragment", "Exception drawing route");
                        exception.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        map = null;
        Analytics.endTimedEvent("Route Planner Street Map Fragment");
    }

    @Override
    public void onResume() {
        resumeWithParent(true);
        mapView.onResume();
        // Only the map reference is restored here; drawRoute is not run again and no listeners are
        // registered again.
        if (map == null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                }
            });
        }
        Analytics.logFlurryTimedEvent("Route Planner Street Map Fragment", true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (route != null) {
                if (route.hasMore) {
                    try {
                        // fadeOverlay is null before onCreateView has run, and snackBarLayout is
                        // then null too, so a Toast is shown instead of a Snackbar.
                        if (fadeOverlay == null) {
                            Toast.makeText(getActivity(), R.string.street_map_not_available, Toast.LENGTH_SHORT).show();
                        } else {
                            Snackbar sb = Snackbar.make(snackBarLayout, R.string.street_map_not_available, Snackbar.LENGTH_LONG);
                            sb.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void showMapFragment(){
        // Do nothing
    }
}
