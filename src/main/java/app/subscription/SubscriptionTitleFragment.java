/*
 * Builds the title page of the subscription pager from title and text string ids in its arguments,
 * dropping the text views' padding on low-density screens.
 */
package app.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.support.Logger;

import uk.co.teldera.tokyometro.R;

public class SubscriptionTitleFragment extends Fragment {
    public static final String TAG = SubscriptionTitleFragment.class.getSimpleName();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.subscription_info_title, container, false);

        Logger.debug(TAG, "onCreateView");
        // Arguments must be set; a missing key reads as 0, which getString rejects with an
        // exception.
        final int titleId = getArguments().getInt("title");
        final int textId = getArguments().getInt("text");
        final String title = getString(titleId);
        final String text = getString(textId);
        final TextView titleView = v.findViewById(R.id.subscription_info_title);
        final TextView textView = v.findViewById(R.id.subscription_info_text);

        titleView.setText(title);
        textView.setText(text);

        final float density = getResources().getDisplayMetrics().density;
        // Density 1 is the 160 dpi baseline, so a 160 dpi screen loses the padding while a 240 dpi
        // one (density 1.5) keeps it.
        final boolean lowDensity = density <= 1;
        if (lowDensity) {
            titleView.setPadding(0, 0, 0, 0);
            textView.setPadding(0, 0, 0, 0);
        }

        return v;
    }
}
