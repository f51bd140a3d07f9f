/*
 * Decides per feature key whether a feature is on, from a rollout percentage in remote config and
 * a random number from 0 to 99 kept per key in SharedPreferences. The number is made once and
 * reused, so the same install stays in or out while the percentage stays the same. A feature is on
 * when that number is below the percentage, e.g. 25 enables numbers 0 to 24, about a quarter of
 * installs.
 */
package app.favourites;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

import lib.shared.config.AppState;
import app.support.Logger;
import uk.co.teldera.isubway.SubwayApplication;

public class PercentageRollout {

    public static PercentageRollout instance;

    private static final String TAG = "PercentageRolloutManager";
    private static final String RANDOM_NUM_PREFS = "random_num_prefs";

    /**
     * Set again by each isFeatureEnabled call; 0 when the value is missing or not a number.
     */
    public int rolloutPercentage;

    public static PercentageRollout getInstance() {

        if (instance == null) {
            instance = new PercentageRollout();
        }

        return instance;

    }

    public int getOrCreateRandomNumber(String featureKey) {

        // Each feature key gets its own preferences file, so different features draw separate
        // numbers.
        SharedPreferences preferences = SubwayApplication.getContext().getSharedPreferences(featureKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        //If random num does not exist, create one
        int randomNum = preferences.getInt(RANDOM_NUM_PREFS, -1);

        if (randomNum == -1) {

            Logger.info(TAG, "Random number not generated. Generating one now.");

            Random random = new Random();
            // nextInt(100) gives 0 to 99, so the stored -1 default can only mean no number was
            // made yet.
            randomNum = random.nextInt(100 - 0) + 0;
            editor.putInt(RANDOM_NUM_PREFS, randomNum).apply();

            Logger.info(TAG, "New generated value is: " + randomNum);
        }

        Logger.info(TAG, "returning random generated value: " + randomNum);

        return randomNum;
    }


    public boolean isFeatureEnabled(String featureKey) {

        String rolloutPercentageValue = AppState.getInstance().remoteConfig.getString(featureKey);
        this.rolloutPercentage = 0;

        // The text "null" is treated like a missing value and leaves the percentage at 0.
        if (rolloutPercentageValue != null && !rolloutPercentageValue.equalsIgnoreCase("null")) {
            int rolloutPercentageInteger = 0;

            try {
                if(rolloutPercentageValue.contains(".")) {
                    // Decimals are cut at the point, e.g. "30.7" gives 30; text that still fails
                    // to parse keeps 0.
                    rolloutPercentageInteger = Integer.parseInt(rolloutPercentageValue.split("\\.")[0]);
                } else {
                    rolloutPercentageInteger = Integer.parseInt(rolloutPercentageValue);
                }
            } catch (NumberFormatException ex) {
                // Just use the default fall back of zero
            }

            this.rolloutPercentage = rolloutPercentageInteger;
            Logger.info(TAG, "RemoteConfig: rolloutPercentageValue for " + featureKey + " is - " + rolloutPercentageValue);
        }

        // Only enable the feature for a rollout percentage between 1 and 100
        if ((rolloutPercentage <= 0 || rolloutPercentage > 100)) {
            return false;
        } else {

            int randomNum = getOrCreateRandomNumber(featureKey);

            // With 100 every number 0 to 99 passes; with 1 only 0 does.
            if (randomNum < rolloutPercentage) {
                return true;
            }

        }

        return false;
    }
}
