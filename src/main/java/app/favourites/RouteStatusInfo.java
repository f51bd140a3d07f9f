/*
 * Holds a route or line entry: names, codes, display text and counts. It also maps a rating or an
 * accessibility type to a drawable or string resource. In each mapping 1 means caution and 2 means
 * good or accessible. Every other value, including 0 and negatives, gives the bad or
 * not-accessible resource.
 */
package app.favourites;

import uk.co.teldera.tokyometro.R;

public class RouteStatusInfo {

    public String name;
    public String code;
    public String colour;
    public String line;
    public String label;
    public String description;
    public boolean isActive;
    public String note;
    public String type;
    public String url;
    public int count       = 0;
    public int minCount    = 0;
    public int maxCount    = 0;
    public int index       = 0;
    public String nameJa, nameEn;

    public int getLargeRatingDrawable(int rating) {
        switch (rating) {
            case 1:
                return R.drawable.caution_large;
            case 2:
                return R.drawable.good_large;
            default:
                return R.drawable.bad_large;
        }
    }

    public int getSmallRatingDrawable(int rating) {
        switch (rating) {
            case 1:
                return R.drawable.caution_small;
            case 2:
                return R.drawable.good_small;
            default:
                return R.drawable.bad_small;
        }
    }

    public final int getAccessibilityStringRes(int type) {
        switch (type) {
            case 1 : return R.string.acc_caution_access;
            case 2 : return R.string.acc_accessible;
            default : return R.string.acc_not_accessible;
        }
    }
}
