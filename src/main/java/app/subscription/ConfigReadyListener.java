/*
 * Holds the upsell screen so SkuLoadTask can reach it when it queries subscription details from
 * billing.
 */
package app.subscription;

public final class ConfigReadyListener implements RemoteConfig.ConfigCallback {
    public final UpsellChoicesScreen presenter;

    public ConfigReadyListener(UpsellChoicesScreen presenter) {
        this.presenter = presenter;
    }

}
