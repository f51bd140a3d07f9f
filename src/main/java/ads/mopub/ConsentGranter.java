/*
 * Init callback shared as one INSTANCE. Once the MoPub SDK is ready, it grants personal-info
 * consent through the SDK's manager, and it does nothing if the SDK returns no manager.
 */
package ads.mopub;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

public final class ConsentGranter implements MopubInitializer.InitCallback {

    public static final ConsentGranter INSTANCE = new ConsentGranter();

    @Override
    public final void onReady() {
        String TAG = GdprConsentManager.TAG;
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if (manager != null) {
            manager.grantConsent();
        }
    }
}
