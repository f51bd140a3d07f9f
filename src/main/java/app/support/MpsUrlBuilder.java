/*
 * Builds a request URL from the base address resource, a client id resource, the given id and an
 * optional personalisation token. A system property can override the base, and the "mps." host
 * prefix is rewritten for each environment.
 */
package app.support;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

public class MpsUrlBuilder {

    // 1 for development, 2 for staging, 3 for production
    public static int environment = 3;

    public static String buildUrl(String mpsURLId, String personalisationToken) {

        StringBuilder constructedUrl = new StringBuilder();

        String mpsBase = SubwayApplication.instance
                .getApplicationContext()
                .getString(R.string.mps_base);
        mpsBase = System.getProperty("mps_base", mpsBase); // tests: the local replacement server's port

        // String.replace changes every occurrence, so a base of "mps.host/path" with environment 2
        // becomes "mps-stg.host/path"; any value other than 1 or 2 leaves the base unchanged.
        if (environment == 2) {
            mpsBase = mpsBase.replace("mps.", "mps-stg.");
        }

        if (environment == 1) {
            mpsBase = mpsBase.replace("mps.", "mps-dev.");
        }

        constructedUrl.append(mpsBase)
                .append("?cid=")
                .append(SubwayApplication.instance.getApplicationContext().getString(R.string.proxy_cid))
                .append("&rid=")
                .append(mpsURLId);

        // The result has the shape base?cid=<cid>&rid=<id>, with &p=<token> added only when the
        // token is non-null and non-empty.
        if (personalisationToken != null && personalisationToken.length() > 0) {
            constructedUrl.append("&p=").append(personalisationToken);
        }

        return constructedUrl.toString();

    }
}
