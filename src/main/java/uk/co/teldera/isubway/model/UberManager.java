package uk.co.teldera.isubway.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import n.a.a.analytics.Analytics;
import app.favourites.ConfigManager;
import app.favourites.DescendingCountComparator;
import app.http.HttpRequest;
import app.support.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

public class UberManager implements HttpRequest.Listener {
    /**
     * Orders PriceItems by their whole-number lowEstimate, ascending. It overwrites a missing
     * value on the item itself, so sorting changes the items. For example, low estimates "12",
     * "null" and "8" sort as 8, 12, then the item that now holds "2147483647". A value that is not
     * an integer makes parseInt throw.
     */
    public final Comparator<PriceItem> priceComparator;
    /**
     * Set lazily by getInstance. The field is public and the constructor is public too, so other
     * UberManager objects can still be made.
     */
    public static UberManager instance;
    /**
     * Holds the most recent successful price response, sorted by priceComparator. A failed or
     * unparsable response leaves it unchanged.
     */
    public final ArrayList<PriceItem> prices;
    public final ArrayList<TimeEstimate> timeEstimates;

    {
        // Sorts by low estimate; missing estimates are replaced so they sort last
        priceComparator = new Comparator() {
            @Override
            public int compare(Object object, Object other) {
                PriceItem first = (PriceItem)object;
                PriceItem second = (PriceItem)other;
                if (first.lowEstimate == null || first.lowEstimate.equals("null") || first.lowEstimate.equals("")) {
                    first.lowEstimate = "2147483647";
                }
                if (second.lowEstimate == null || second.lowEstimate.equals("null") || second.lowEstimate.equals("")) {
                    second.lowEstimate = "2147483647";
                }
                int firstLow = Integer.parseInt(first.lowEstimate);
                int secondLow = Integer.parseInt(second.lowEstimate);
                if (secondLow > firstLow) {
                    return -1;
                } else {
                    return firstLow > secondLow ? 1 : 0;
                }
            }
        };
    }


    public UberManager() {
        this.prices = new ArrayList();
        this.timeEstimates = new ArrayList();
    }

    /**
     * The ConfigManager call's result is discarded. The client id comes from a string resource.
     */
    public static String getClientId() {
        ConfigManager.getInstance();
        return SubwayApplication.getContext().getString(R.string.uber_client);
    }

    /**
     * getPackageInfo throws when the package is absent, and that is caught here as "not
     * installed".
     */
    public static boolean isUberInstalled() {
        try {
            SubwayApplication.getContext().getPackageManager().getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized UberManager getInstance() {
        if (instance == null) {
            instance = new UberManager();
        }
        return instance;
    }

    /**
     * Returns true when the preference has never been written.
     */
    public static boolean isUberSupported() {
        return SubwayApplication.getContext().getSharedPreferences("AboutPreferences", Context.MODE_PRIVATE).getBoolean("UberPreferenceSupported", true);
    }

    /**
     * Always returns false, whatever the config holds.
     */
    public static boolean isUberUnavailable() {
        ConfigManager.getInstance();
        return false;
    }

    /**
     * Adds drop-off fields and product_id only when uberItem is a PriceItem. Any other object
     * gives a pickup-only link. Uri.encode leaves the listed punctuation as is and escapes
     * everything else, so "Shinjuku Station" becomes "Shinjuku%20Station".
     */
    public final String buildDeepLink(Object uberItem, LatLng startCoord, String startName, LatLng endCoord, String endName) {
        try {
            String deepLink = "uber://?client_id=" + getClientId() + "&action=setPickup&pickup[latitude]=" + startCoord.latitude + "&pickup[longitude]=" + startCoord.longitude + "&pickup[nickname]=" + Uri.encode(startName, "@#&=*+-_.,:!?()/~\'%");
            PriceItem priceItem;
            String dropoffLink;
            if (uberItem instanceof PriceItem) {
                dropoffLink = deepLink + "&dropoff[latitude]=" + endCoord.latitude + "&dropoff[longitude]=" + endCoord.longitude;
                // A null end name simply drops the dropoff[nickname] parameter.
                if (endName != null) {
                    deepLink = dropoffLink + "&dropoff[nickname]=" + Uri.encode(endName, "@#&=*+-_.,:!?()/~\'%");
                } else {
                    deepLink = dropoffLink;
                }

                priceItem = (PriceItem)uberItem;
                deepLink = deepLink + "&product_id=" + priceItem.productId;
            }

            Logger.debug("Uber", "Uber deep link " + deepLink);
            return deepLink;
        } catch (Exception e) {
            e.printStackTrace();
            return "uber://?client_id=" + getClientId();
        }
    }

    public final void openUberApp(String url) {
        Intent launchIntent = SubwayApplication.getContext().getPackageManager().getLaunchIntentForPackage("com.ubercab");
        if (launchIntent != null) {
            launchIntent.setData(Uri.parse(url));
            Logger.debug("Uber", "open Uber Intent " + url);
            SubwayApplication.instance.getApplicationContext().startActivity(launchIntent);

        } else {
            openInBrowser(url);
        }
    }

    public final void openInBrowser(String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            // NEW_TASK is needed because the activity is started from the application object
            // rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Logger.debug("Uber", "open Uber Web Intent " + url);
            SubwayApplication.instance.startActivity(intent);

        } catch (Exception ex) {
            Logger.error("BROWSER INTENT", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Checks installation twice: once for the analytics parameter and once to choose between the
     * deep link and the web link.
     */
    public void requestRide(UberManager.PriceItem price, LatLng startCoord, String startName, LatLng endCoord, String endName) {
        Analytics.logFlurryEventWithParams("Route Result - Uber - Uber clicked", new HashMap<String, String>() {{
            put("Deep-Link Destination", isUberInstalled() ? "App" : "Website");
        }});
        if (isUberInstalled()) {
            this.openUberApp(this.buildDeepLink(price, startCoord, startName, endCoord, endName));
        } else {
            this.openInBrowser(this.buildWebLink(price, startCoord, startName, endCoord, endName));
        }
    }

    /**
     * Like buildDeepLink, but the web link never carries a product_id. Drop-off fields are added
     * only for a PriceItem.
     */
    public final String buildWebLink(Object uberItem, LatLng startCoord, final String startName, LatLng endCoord, final String endName) {
        try {
            String webLink = "https://m.uber.com/sign-up?client_id=" + getClientId() + "&pickup_latitude=" + startCoord.latitude + "&pickup_longitude=" + startCoord.longitude + "&pickup_nickname=" + Uri.encode(startName, "@#&=*+-_.,:!?()/~\'%");
            if (uberItem instanceof PriceItem) {
                webLink = webLink + "&dropoff_latitude=" + endCoord.latitude + "&dropoff_longitude=" + endCoord.longitude;
                if (endName != null) {
                    webLink += "&dropoff_nickname=" + Uri.encode(endName, "@#&=*+-_.,:!?()/~'%");
                }
            }

            Logger.debug("Uber", "Uber web link " + webLink);
            return webLink;
        } catch (Exception e) {
            e.printStackTrace();
            return "https://m.uber.com";
        }
    }

    @Override
    public void onRequestFailed(HttpRequest httpRequest, Exception e) {
        switch (httpRequest.type) {
            case "promotion":
            case "time":
            case "price":
            default:
                return;
        }
    }

    @Override
    public void onResponseReceived(HttpRequest httpRequest, String response) {
        // Dispatches on the request type string. Types other than the three handled here are
        // ignored.
        switch (httpRequest.type) {
            case "promotion":
                try {
                    // The promotion fields are read but not stored. A missing field throws
                    // JSONException, which is caught and logged.
                    JSONObject promotion = new JSONObject(response);
                    promotion.getString("display_text");
                    promotion.getString("localized_value");
                    promotion.getString("type");
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case "time":
                try {
                    // A missing "times" key throws here. An empty array leaves an empty result, so
                    // the list is cleared.
                    JSONArray times = new JSONObject(response).getJSONArray("times");
                    TimeEstimate[] timeEstimates = new TimeEstimate[0];
                    if (times != null && times.length() > 0) {
                        timeEstimates = new TimeEstimate[times.length()];
                        for (int i = 0; i < times.length(); i++) {
                            // Any entry missing one of these keys aborts the whole batch, and
                            // timeEstimates is not touched.
                            JSONObject timeObject = times.getJSONObject(i);
                            TimeEstimate timeEstimate = new TimeEstimate();
                            timeObject.getString("localized_display_name");
                            timeEstimate.estimate = timeObject.getInt("estimate");
                            timeObject.getString("display_name");
                            timeObject.getString("product_id");
                            timeEstimates[i] = timeEstimate;
                        }
                    }

                    Arrays.sort(timeEstimates, new DescendingCountComparator(this));
                    // The list is cleared and refilled only after every entry has parsed, so
                    // readers never see a half-filled batch from this path.
                    this.timeEstimates.clear();
                    this.timeEstimates.addAll(Arrays.asList(timeEstimates));
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case "price":
                try {
                    // Parsing follows the same all-or-nothing rule as the time case: any missing
                    // key leaves prices as it was.
                    JSONArray priceArray = new JSONObject(response).getJSONArray("prices");
                    PriceItem[] priceItems = new PriceItem[0];
                    if (priceArray != null && priceArray.length() > 0) {
                        priceItems = new PriceItem[priceArray.length()];
                        for (int i = 0; i < priceArray.length(); i++) {
                            JSONObject priceObject = priceArray.getJSONObject(i);
                            PriceItem priceItem = new PriceItem();
                            priceObject.getString("localized_display_name");
                            priceItem.duration = priceObject.getInt("duration");
                            // org.json's getString turns a JSON null into the text "null", which
                            // priceComparator treats as missing.
                            priceItem.lowEstimate = priceObject.getString("low_estimate");
                            priceItem.highEstimate = priceObject.getString("high_estimate");
                            priceItem.displayName = priceObject.getString("display_name");
                            priceItem.productId = priceObject.getString("product_id");
                            priceObject.getDouble("distance");
                            // The JSON double is narrowed to float.
                            priceItem.surgeMultiplier = (float) priceObject.getDouble("surge_multiplier");
                            priceItem.estimate = priceObject.getString("estimate");
                            priceItem.currencyCode = priceObject.getString("currency_code");
                            priceItems[i] = priceItem;
                        }
                    }

                    // The comparator can throw NumberFormatException for a non-integer low
                    // estimate. That lands in the catch below, and prices stays unchanged.
                    Arrays.sort(priceItems, priceComparator);
                    prices.clear();
                    prices.addAll(Arrays.asList(priceItems));
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * One product's fare estimate as received. lowEstimate may be rewritten by priceComparator
     * during sorting.
     */
    public static class PriceItem {
        public int duration;
        public String lowEstimate;
        public String highEstimate;
        public String displayName;
        public String productId;
        public float surgeMultiplier;
        public String estimate;
        public String currencyCode;
    }

    /**
     * A non-static inner class, so each instance is tied to an UberManager. Only the estimate
     * number is kept.
     */
    public class TimeEstimate {
        public int estimate;
    }

    public static class PromotionInfo {
        public String displayText;
    }
}
