package lib.shared.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    @Test
    public void valuesComeFromTheDefaultsXml() throws Exception {
        AppState.Values config = AppState.getInstance().remoteConfig;
        assertEquals(300, config.getLong("ad_interstitial_backoff_seconds"));
        assertFalse(config.getBoolean("ad_interstitial_refresh_enabled"));
        assertEquals("", config.getString("no_such_key"));
        String[] promos = config.getString("apps_promotion_menu").split(",");
        assertEquals("com.teldera.buslondon", new JSONObject(AppState.getInstance().getPromoJson(promos[0])).getString("packageName"));
    }
}
