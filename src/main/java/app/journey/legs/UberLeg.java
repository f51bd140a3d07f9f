/*
 * Uber leg type that maps a currency code to its symbol: GBP, USD and EUR only, and any other code
 * gives an empty string.
 */
package app.journey.legs;

import java.util.ArrayList;

public class UberLeg extends Leg {

    public UberLeg()
    {
        new ArrayList<>();
    }

    public final String currencySymbol(String currency)
    {
        if (currency.equals("GBP"))
            return "£";
        else if (currency.equals("USD"))
            return "$";
        else if (currency.equals("EUR"))
            return "€";
        return "";
    }
}
