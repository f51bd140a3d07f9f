/*
 * Builds one page of the subscription info pager from its arguments: title and text string ids, a
 * drawable id, and a page height in pixels that selects the normal or compact layout.
 */
package app.subscription;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.support.Logger;

import uk.co.teldera.tokyometro.R;

/**
 * Fragment to show the images in the subscription management interface
 */

public class SubscriptionInfoFragment extends Fragment {
    public static final String TAG = SubscriptionInfoFragment.class.getSimpleName();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Short pages (in dp) get the compact layout
        int height = getArguments().getInt("height");
        // Pixels become dp as height divided by dpi/160: 300 px at 480 dpi gives 100 dp, which is
        // under 160 and takes the compact layout; a missing height gives 0 and keeps the normal
        // one.
        float density = (float) Resources.getSystem().getDisplayMetrics().densityDpi;
        int heightDp = (int) ((float) height / (density / 160f));

        // The normal layout is always inflated first and simply replaced when the compact one is
        // chosen.
        View v = inflater.inflate(R.layout.subscription_info, container, false);
        if (heightDp < 160 && heightDp > 0) {
            v = inflater.inflate(R.layout.subscription_info_compact, container, false);
        }
        // A freshly inflated view has not been measured, so the logged height is 0.
        Logger.debug(TAG, "onCreateView height [" + v.getHeight() + "] dp[" + heightDp + "]");

        // Arguments must be set and hold valid resource ids; a missing title or text key reads as
        // 0 and getString then throws.
        final int titleId = getArguments().getInt("title");
        final int textId = getArguments().getInt("text");
        final int imageId = getArguments().getInt("drawable");

        final String title = getString(titleId);
        final String text = getString(textId);
        final TextView titleView = v.findViewById(R.id.subscription_info_title);
        final TextView textView = v.findViewById(R.id.subscription_info_text);
        final ImageView imageView = v.findViewById(R.id.subscription_info_image);

        titleView.setText(title);
        textView.setText(text);
        imageView.setImageResource(imageId);
        imageView.setContentDescription(title);
        return v;
    }
}
