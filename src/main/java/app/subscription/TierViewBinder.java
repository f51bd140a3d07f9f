/*
 * Fills one subscription tier card from its SkuDetails: period label, store price, an optional
 * per-month price, a description with fallbacks, and selection styling. bind compares the card's
 * own skuDetails with the given details, so skuDetails and rootView must be set first. formatPrice
 * turns a micro amount into a localized currency string for the per-month figure.
 * monthlyPriceEnabled carries over between calls: once a bind turns it off, nothing here turns it
 * back on.
 */
package app.subscription;

import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.SkuDetails;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;

import app.billing2.BillingHandler;
import app.support.Logger;

import uk.co.teldera.tokyometro.R;

public class TierViewBinder {
  public static final String TAG = "v";

  public String sku;
  public String tierName;
  public boolean selected;
  public boolean popular;
  public SkuDetails skuDetails;
  public View rootView;
  public LottieAnimationView animationView;
  /**
   * Cleared when the period has no month count or the per-month price cannot be computed. The card
   * then hides the per-month views and shows the description instead.
   */
  public boolean monthlyPriceEnabled = true;

  /**
   * Returns an empty string for a null currency code. Currency.getInstance throws
   * IllegalArgumentException for an unknown code.
   */
  public static String formatPrice(String currencyCode, long amountMicros) {
    if (currencyCode == null) {
      return "";
    } else {
      Logger.debug(TAG, "currency code[" + currencyCode + "] price[" + amountMicros + "]");
      Currency curr2 = Currency.getInstance(currencyCode);
      Logger.debug(TAG, "currency matched[" + curr2.getDisplayName() + "] symbol["
          + curr2.getSymbol() + "]");
      // The currency's fraction digits set the rounding scale, for example 2 for USD and 0 for
      // JPY.
      int decimals = curr2.getDefaultFractionDigits();
      Logger.debug(TAG, "currency decimals[" + curr2.getDefaultFractionDigits() + "]");
      // Amounts are given in micros of the currency unit.
      BigDecimal microsToCurrencyRate = new BigDecimal(1000000);
      DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
      formatter.setCurrency(curr2);
      BigDecimal priceValue = new BigDecimal(amountMicros);
      // For example, USD 4990000 micros gives 4.99, and 4999166 micros rounds HALF_UP to 5.00. The
      // formatter uses the default locale with the given currency.
      priceValue = priceValue.divide(microsToCurrencyRate, decimals, RoundingMode.HALF_UP);
      Logger.debug(TAG, "currency result[" + formatter.format(priceValue) + "]");
      return formatter.format(priceValue);
    }
  }

  public void bind(SkuDetails details) {
    // selected is true when this card's SKU matches the given details.
    selected = this.skuDetails.getSku().equals(details.getSku());
    Logger.debug(TAG, "price = " + this.skuDetails.getPrice());
    Logger.debug(TAG, "priceMicros = " + this.skuDetails.getPriceAmountMicros());

    String period = this.skuDetails.getSubscriptionPeriod();
    TextView titleView;
    // months stays 0 for weekly and unrecognised periods, which later disables the per-month
    // price.
    int months = 0;
    TextView periodView = rootView.findViewById(R.id.tier_subtitle_text);
    if ("P1M".equals(period)) {
      months = 1;
      periodView.setText(rootView.getContext().getString(R.string.time_monthly));
    } else if ("P3M".equals(period)) {
      months = 3;
      periodView.setText(rootView.getContext().getString(R.string.time_quarterly));
    } else if ("P6M".equals(period)) {
      months = 6;
      periodView.setText(rootView.getContext().getString(R.string.time_twice_yearly));
    } else if ("P1Y".equals(period)) {
      months = 12;
      periodView.setText(rootView.getContext().getString(R.string.time_yearly));
    } else if ("P1W".equals(period)) {
      periodView.setText(rootView.getContext().getString(R.string.time_weekly));
    }
    // Any SKU whose type is not "subs" gets the one-off label, replacing a period label set above.
    if (!"subs".equals(this.skuDetails.getType())) {
      periodView.setText(rootView.getContext().getString(R.string.time_one_off));
    }

    titleView = rootView.findViewById(R.id.tier_title_text);
    try {
      // The title shows the price string exactly as SkuDetails supplies it.
      if (this.skuDetails.getPriceCurrencyCode() != null) {
        String priceString = this.skuDetails.getPrice();
        titleView.setText(priceString);

        Logger.debug(TAG, "priceString = " + priceString);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    if (monthlyPriceEnabled && BillingHandler.isSubscription(this.skuDetails)) {
      if (months == 0) {
        monthlyPriceEnabled = false;
      } else {
        try {
          // Integer division: a yearly price of 59990000 micros gives 4999166 micros per month,
          // shown as 5.00 in USD.
          long monthlyPriceMicros = this.skuDetails.getPriceAmountMicros() / months;

          if (this.skuDetails.getPriceCurrencyCode() != null) {
            String monthlyPriceString =
                formatPrice(this.skuDetails.getPriceCurrencyCode(), monthlyPriceMicros);
            TextView monthlyPriceView = rootView.findViewById(R.id.tier_monthly_price_text);
            monthlyPriceView.setText(monthlyPriceString);

            Logger.debug(TAG, "monthlyPriceString = " + monthlyPriceString);
          }
        } catch (Exception ex) {
          monthlyPriceEnabled = false;
          ex.printStackTrace();
        }
      }
    }

    Logger.debug(TAG, "sku title [" + this.skuDetails.getTitle() + "] desc ["
        + this.skuDetails.getDescription() + "]");

    TextView descView = rootView.findViewById(R.id.tier_info_description);
    descView.setVisibility(View.VISIBLE);
    // The default text replaces a description that is null, empty, equal to the title, or
    // contained in the title. Which default is used depends on whether the SKU is a subscription.
    if (skuDetails.getDescription() == null
        || skuDetails.getDescription().length() == 0
        || skuDetails.getDescription().equals(skuDetails.getTitle())
        || (skuDetails.getTitle() != null && skuDetails.getTitle().contains(skuDetails.getDescription()))) {
      if (BillingHandler.isSubscription(skuDetails)) {
        descView.setText(R.string.subscription_default_text);
      } else {
        descView.setText(R.string.one_off_default_text_android);
      }
    } else {
      descView.setText(this.skuDetails.getDescription());
    }

    if (selected) {
      rootView.findViewById(R.id.tier_popular_text)
          .setVisibility(popular ? View.VISIBLE : View.GONE);
    } else {
      rootView.findViewById(R.id.tier_popular_text).setVisibility(View.GONE);
    }

    if (selected) {
      rootView.findViewById(R.id.tier_info_bottom).setVisibility(View.VISIBLE);
      // A selected subscription with a per-month price shows that price in place of the
      // description; otherwise the description shows and the per-month views are hidden.
      if (monthlyPriceEnabled && "subs".equals(skuDetails.getType())) {
        descView.setVisibility(View.GONE);
        rootView.findViewById(R.id.tier_monthly_just).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tier_monthly_price_text).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tier_per_month).setVisibility(View.VISIBLE);
      } else {
        descView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tier_monthly_just).setVisibility(View.GONE);
        rootView.findViewById(R.id.tier_monthly_price_text).setVisibility(View.GONE);
        rootView.findViewById(R.id.tier_per_month).setVisibility(View.GONE);
      }
    } else {
      rootView.findViewById(R.id.tier_info_bottom).setVisibility(View.GONE);
      rootView.findViewById(R.id.tier_monthly_just).setVisibility(View.GONE);
      rootView.findViewById(R.id.tier_monthly_price_text).setVisibility(View.GONE);
      rootView.findViewById(R.id.tier_per_month).setVisibility(View.GONE);
      descView.setVisibility(View.GONE);
    }

    // Screens whose smallest width is above 360 dp scale cards to 1.05 when selected and 0.95 when
    // not; smaller screens use 1.0 and 0.8.
    boolean largeScreen = rootView.getResources().getConfiguration().smallestScreenWidthDp > 360;
    float unselectedScale = largeScreen ? 0.95f : 0.8f;
    float selectedScale = largeScreen ? 1.05f : 1f;

    if (selected) {
      rootView.setBackgroundResource(R.drawable.sub_tier_background_selected);
      rootView.setScaleX(selectedScale);
      rootView.setScaleY(selectedScale);
      // bringToFront draws the enlarged selected card above its siblings.
      rootView.bringToFront();

      if (animationView != null) {
        animationView.playAnimation();
        animationView.setVisibility(View.VISIBLE);
      }
    } else {
      rootView.setBackgroundResource(R.drawable.sub_tier_background);
      rootView.setScaleX(unselectedScale);
      rootView.setScaleY(unselectedScale);
      if (animationView != null) {
        animationView.cancelAnimation();
        animationView.setVisibility(View.GONE);
      }
    }

    // The root becomes visible only after every field is filled.
    rootView.setVisibility(View.VISIBLE);
  }
}
