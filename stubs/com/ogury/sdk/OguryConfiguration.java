// Stand-in for the Ogury SDK (not served on Maven Central here): the start configuration.
package com.ogury.sdk;

import android.content.Context;

public class OguryConfiguration {

    OguryConfiguration() {
    }

    public static class Builder {

        public Builder(Context context, String assetKey) {
        }

        public OguryConfiguration build() {
            return new OguryConfiguration();
        }
    }
}
