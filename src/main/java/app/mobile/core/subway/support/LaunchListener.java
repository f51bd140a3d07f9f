package app.mobile.core.subway.support;

import app.support.Logger;

/**
 * Runs once the remote configuration is ready after the app has started.
 */
public class LaunchListener implements Runnable {

    public static final LaunchListener instance = new LaunchListener();

    @Override
    public void run() {
        Logger.debug("LaunchListener", "app launched, configuration ready");
    }
}
