/*
 * Tests the subscription screen and ad removal. The upsell dialog is opened from the drawer, and
 * store product details are passed to it by hand to check the tier labels and which tier is
 * selected. A purchase is tried with no store available, and signed purchases are delivered
 * through the billing manager using a key pair generated by the test. The visible texts of the
 * drawer are collected to see whether it offers upgrading or managing the subscription. The
 * billing singleton and the static adsRemoved flag are reset before each test, since both outlive
 * a single test.
 */
package app.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import app.billing2.BillingHandler;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

/** Subscription and remove ads: the tiers screen, buying without a store, an owned subscription and its signature. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Before
    public void freshProcess() {
        BillingHandler.instance = null;
        AdvertManager.adsRemoved = false;
    }

    /**
     * Collects texts depth first; a view that is GONE is skipped along with all its children,
     * while an INVISIBLE view's texts are still collected.
     */
    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.GONE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static HomeActivity start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    static List<String> drawer(HomeActivity home) {
        return texts(home.drawerMenu, new ArrayList<String>());
    }

    static UpsellChoicesScreen openSubscriptions(HomeActivity home) {
        // Opening the billing entry must show the subscription fragment as a dialog, whose model
        // is the tier-choice screen.
        home.navigateTo(R.id.drawer_in_app_billing, new android.os.Bundle());
        ShadowLooper.idleMainLooper();
        SubscriptionFragment fragment = (SubscriptionFragment) home.getSupportFragmentManager().findFragmentByTag(SubscriptionFragment.TAG);
        assertTrue(fragment instanceof UpsellDialogFragment);
        assertTrue(fragment.getDialog().isShowing());
        return (UpsellChoicesScreen) fragment.model;
    }

    /**
     * Builds product details from JSON of the kind the store returns. The period is left out when
     * it is null, as for the one-off product. The price in micros is the price times 1,000,000, so
     * £0.99 gives 990000.
     */
    static SkuDetails sku(String id, String type, String period, String price, long micros) throws JSONException {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"GBP\",\"title\":\"" + id
                + "\",\"description\":\"Premium\"" + (period == null ? "" : ",\"subscriptionPeriod\":\"" + period + "\"") + "}");
    }

    /** What the store would answer for the tiers of the remote subscription_screen_format. */
    static void productDetailsArrive(UpsellChoicesScreen screen) throws JSONException {
        // Passes the monthly, annual and one-off products straight to the screen's loaded
        // callback, as the store would.
        screen.onSkusLoaded(new ArrayList<>(Arrays.asList(
                sku("v2_monthly", "subs", "P1M", "£0.99", 990000L),
                sku("v2_annual", "subs", "P1Y", "£9.99", 9990000L),
                sku("lifetime_subscription", "inapp", null, "£19.99", 19990000L))));
        ShadowLooper.idleMainLooper();
    }

    static String text(View tier, int id) {
        return ((TextView) tier.findViewById(id)).getText().toString();
    }

    @Test
    public void subscriptionScreenOpensWithItsTiers() throws JSONException {
        HomeActivity home = start();
        UpsellChoicesScreen screen = openSubscriptions(home);
        // no Play Store here: no product details arrive and the screen offers to try again
        assertEquals(home.getString(R.string.try_again), screen.upgradeButton.getText().toString());

        productDetailsArrive(screen);

        assertEquals("£0.99", text(screen.leftButton, R.id.tier_title_text));
        assertEquals("£9.99", text(screen.centerButton, R.id.tier_title_text));
        assertEquals(home.getString(R.string.time_yearly), text(screen.centerButton, R.id.tier_subtitle_text));
        assertEquals("£19.99", text(screen.rightButton, R.id.tier_title_text));
        assertEquals(home.getString(R.string.time_one_off), text(screen.rightButton, R.id.tier_subtitle_text));
        // the annual tier is the selected one: its monthly price shows
        assertEquals(View.VISIBLE, screen.centerButton.findViewById(R.id.tier_monthly_price_text).getVisibility());
        // Only the selected tier shows its monthly price, so the monthly tier's monthly-price text
        // is GONE.
        assertEquals(View.GONE, screen.leftButton.findViewById(R.id.tier_monthly_price_text).getVisibility());
        assertEquals(home.getString(R.string.upgrade_now), screen.upgradeButton.getText().toString());
    }

    @Test
    public void buyingWithoutTheStoreFailsAndTheUserStaysUnpaid() throws JSONException {
        HomeActivity home = start();
        assertTrue(drawer(home).toString(), drawer(home).contains(home.getString(R.string.upgrade_now)));
        UpsellChoicesScreen screen = openSubscriptions(home);
        productDetailsArrive(screen);

        // With no store connected, the purchase attempt fails and the error is passed back to the
        // screen.
        screen.upgradeButton.performClick();
        ShadowLooper.idleMainLooper();

        // the billing error comes back to the screen: the purchase overlay goes, "try again" shows
        assertEquals(View.VISIBLE, screen.upgradeButton.getVisibility());
        assertEquals(home.getString(R.string.try_again), screen.upgradeButton.getText().toString());
        assertFalse(BillingHandler.getInstance().hasPurchases());
        assertFalse(BillingHandler.getInstance().hasPurchase("v2_annual"));
        assertFalse(AdvertManager.adsRemoved);
    }

    @Test
    public void ownedSubscriptionTurnsAdsOffAndSwitchesTheDrawerLabel() throws Exception {
        HomeActivity home = start();
        assertTrue(drawer(home).toString(), drawer(home).contains(home.getString(R.string.upgrade_now)));

        // the store signs the purchase: here with the test's own key, handed to the billing set-up
        KeyPair store = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The handler is given the Base64 of the test key's encoded public key in X.509 form, so
        // signatures made with the matching private key verify.
        BillingHandler.initialize(home, Base64.getEncoder().encodeToString(store.getPublic().getEncoded()));
        ShadowLooper.idleMainLooper();
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"uk.co.teldera.tokyometro\",\"productId\":\"v2_annual\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":true}";
        // Signs the purchase JSON bytes with SHA1withRSA, the same signature the handler is
        // expected to check.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(store.getPrivate());
        signer.update(json.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        // a purchase whose signature is not the store's leaves the user unpaid
        BillingHandler.getInstance().billingManager.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json.replace("v2_annual", "lifetime_subscription"), signature)));
        ShadowLooper.idleMainLooper();
        assertFalse(BillingHandler.getInstance().hasPurchases());
        assertFalse(AdvertManager.adsRemoved);

        // The same JSON and signature as signed above, so verification passes and the annual
        // purchase counts.
        BillingHandler.getInstance().billingManager.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, signature)));
        ShadowLooper.idleMainLooper();

        assertTrue(BillingHandler.getInstance().hasPurchase("v2_annual"));
        assertTrue(AdvertManager.adsRemoved);
        // An owned subscription also sets the home activity's interstitialRestricted flag, and the
        // drawer's upgrade label changes to manage.
        assertTrue(home.interstitialRestricted);
        List<String> labels = drawer(home);
        assertTrue(labels.toString(), labels.contains(home.getString(R.string.manage_sub)));
        assertFalse(labels.contains(home.getString(R.string.upgrade_now)));
    }
}
