/*
 * Keeps the "maps" array from the bundled configuration/views.json asset. It is read once, when
 * the instance is first requested. The class also gives a primary scheme string and stores a
 * boolean preference.
 */
package app.favourites;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.AppUtils;
import app.support.Logger;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

/**
 * Loads a configuration from a json file in the app assets.
 */

public class ConfigManager {

    public static ConfigManager instance;

    public JSONArray maps = null;

    /**
     * Synchronized, so only one instance is built and loaded. If loading fails, the instance is
     * still kept with maps null and the load is not tried again.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
            try {
                instance.loadViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public ConfigManager() {
        Logger.info("ConfigManager", "Creating ConfigManager.");
    }

    public String getPrimaryScheme() {
        return SubwayApplication.instance.getString(R.string.primary_scheme);
    }

    /**
     * id is an array index; an index out of range returns null. This needs a successful load,
     * because maps is used directly.
     */
    public JSONObject getMap(int id){
        try {
            return maps.getJSONObject(id);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Throws when the asset is missing or has no "maps" array. maps changes only after both parse
     * steps succeed.
     */
    public final void loadViews()
            throws JSONException, IOException {
        String viewJson = AppUtils.readStream(SubwayApplication.getContext().getAssets().open("configuration/views.json"));
        JSONObject jsonObject = new JSONObject(viewJson);
        maps = jsonObject.getJSONArray("maps");
    }

    /**
     * The flag is stored with apply in the "AboutPreferences" file, so the write finishes in the
     * background.
     */
    public void setUberPreferenceSupported(boolean setSupported) {
        SharedPreferences billingPreferences = SubwayApplication.getContext().getSharedPreferences("AboutPreferences", Context.MODE_PRIVATE);
        billingPreferences.edit().putBoolean("UberPreferenceSupported", setSupported).apply();
    }
}
