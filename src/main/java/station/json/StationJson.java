/*
 * Wraps a station JSON document and reads sections from it without throwing when a part is missing
 * or badly formed. The constructor falls back to an empty object when the text can't be parsed,
 * and getStationJson finds the station under response. The section getters start from
 * getStationJson, catch JSONException and return an empty object or array instead. Nothing is
 * cached, so each getter call walks the tree again from json.
 */
package station.json;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationJson {

    public class PlatformEntry {

        /**
         * May be null when getPlatform was given an index that holds no JSON object.
         */
        public final JSONObject json;

        public PlatformEntry(JSONObject json) {
            this.json = json;
        }

    }

    public JSONObject json;

    public StationJson(String jsonString) {
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (Exception e) {
            json = new JSONObject();
            e.printStackTrace();
        }
        this.json = json;
    }

    public static boolean isEmptyValue(String value) {
        // A literal "--" counts as empty, along with null and the empty string.
        return value == null || value.length() == 0 || value.equalsIgnoreCase("--");
    }

    public static String capitalize(String original) {
        String capitalized = original;
        if (capitalized != null && capitalized.length() > 0) {
            // Lowercases with the UK locale and then uppercases the first character, so "TICKET
            // OFFICE" becomes "Ticket office". Null or empty input is returned unchanged.
            StringBuilder builder = new StringBuilder(capitalized.toLowerCase(Locale.UK));
            builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
            capitalized = builder.toString();
        }
        return capitalized;
    }

    /** Capitalises a facility value for display, as capitalize does. */
    public static String brandedCapitalize(String original) {
        return capitalize(original);
    }

    public final JSONObject getBuildingJson() {
        JSONObject buildingJson;
        try {
            buildingJson = getStationJson().getJSONObject("building-array").getJSONObject("building");
        } catch (JSONException e) {
            buildingJson = new JSONObject();
            e.printStackTrace();
        }
        return buildingJson;
    }

    public final JSONObject getMapsJson() {
        JSONObject mapsJson;
        try {
            mapsJson = getStationJson().getJSONObject("maps");
        } catch (JSONException e) {
            mapsJson = new JSONObject();
            e.printStackTrace();
        }
        return mapsJson;
    }

    public PlatformEntry getPlatform(int index) {
        JSONArray linePlatforms = getLinePlatformArray();
        // optJSONObject returns null instead of throwing when the index is out of range or the
        // element is not an object.
        JSONObject platform = linePlatforms.optJSONObject(index);
        return new PlatformEntry(platform);
    }

    public final JSONArray getLinePlatformArray() {
        JSONArray platforms;
        try {
            JSONObject linePlatformArray = getStationJson().getJSONObject("line-platform-array");
            // The platform key can hold one object or an array of them. Both become an array, and
            // any other value gives an empty array.
            if (!linePlatformArray.has("line-platform")) {
                platforms = new JSONArray();
            } else {
                Object object = linePlatformArray.get("line-platform");
                if (object instanceof JSONArray) {
                    platforms = (JSONArray) object;
                } else if (object instanceof JSONObject) {
                    platforms = new JSONArray();
                    platforms.put(object);
                } else {
                    platforms = new JSONArray();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            platforms = new JSONArray();
        }
        return platforms;
    }

    public final JSONObject getStationJson() {
        JSONObject stationJson;
        try {
            JSONObject responseJson = json.getJSONObject("response");
            // The station value may be a single object or an array. For an array only the first
            // element is used, and an absent or empty one gives an empty object.
            Object station = responseJson.opt("station");
            if (station instanceof JSONObject) {
                stationJson = (JSONObject) station;
            } else {
                JSONArray stations = (JSONArray) station;
                if (stations != null && stations.length() > 0) {
                    stationJson = stations.getJSONObject(0);
                } else {
                    stationJson = new JSONObject();
                }
            }
        } catch (JSONException e) {
            stationJson = new JSONObject();
            e.printStackTrace();
        }
        return stationJson;
    }

    public final JSONArray getTicketingArray() {
        JSONArray ticketing;
        try {
            Object tickets = getStationJson().getJSONObject("ticketing-array").opt("ticketing");
            // A single ticketing object is wrapped in a one-element array so it matches the array
            // case.
            if (tickets instanceof JSONObject) {
                ticketing = new JSONArray();
                ticketing.put(tickets);
            } else {
                ticketing = (JSONArray) tickets;
            }
        } catch (JSONException e) {
            ticketing = new JSONArray();
            e.printStackTrace();
        }
        return ticketing;
    }

}
