/*
 * Offers four notification choices as radio buttons and preselects one from the static
 * alertSetting, falling back to Custom for any value that matches none of the three fixed strings.
 * Both statics are filled by newInstance and outlive individual instances. customChecked forces
 * Custom on at the next onResume and is cleared again in onPause. Creating the view also records
 * in shared preferences that the screen has been seen.
 */
package app.ui.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import n.a.a.analytics.Analytics;
import uk.co.teldera.tokyometro.R;

/**
 * Lets users choose when line status notifications are sent
 */
public class RadioNotificationSettingsFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance and keeps its previous value when newInstance
     * receives null arguments.
     */
    public static boolean customChecked;
    public static String alertSetting;
    public RadioButton customRadio;
    public String lastSetting;

    public RadioNotificationSettingsFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param args passed in arguments
     * @return A new instance of this fragment.
     */
    public static RadioNotificationSettingsFragment newInstance(Bundle args) {
        RadioNotificationSettingsFragment fragment = new RadioNotificationSettingsFragment();

        // if arguments have been passed in, add them to the correct properties
        if (args != null) {
            fragment.setArguments(args);
            // A missing "set_alerts" yields "", which matches no fixed option, so onCreateView
            // selects the Custom radio.
            customChecked = args.getBoolean("check", false);
            alertSetting = args.getString("set_alerts", "");
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =
            inflater.inflate(R.layout.fragment_notification_settings, container, false);
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity()
            .toolbar.getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());

        // set title
        if (getActivity() != null)
            getActivity().setTitle(getString(R.string.notification_options));

        // disable the navigation drawer
        getHomeActivity().setDrawerEnabled(false);

        RadioGroup group = (RadioGroup) rootView.findViewById(R.id.radio_group);
        RadioButton all247Button = (RadioButton) rootView.findViewById(R.id.radio_button_247);
        RadioButton weekdayButton = (RadioButton) rootView.findViewById(R.id.radio_button_weekdays);
        RadioButton weekendButton = (RadioButton) rootView.findViewById(R.id.radio_button_weekends);
        customRadio = (RadioButton) rootView.findViewById(R.id.radio_button_custom);

        // check which (if any) alerts have been selected
        if (alertSetting != null) {
            if (alertSetting.equalsIgnoreCase(getString(R.string.all_day_alerts))) {
                all247Button.setChecked(true);
            } else if (alertSetting.equalsIgnoreCase(getString(R.string.weekdays))) {
                weekdayButton.setChecked(true);
            } else if (alertSetting.equalsIgnoreCase(getString(R.string.weekends))) {
                weekendButton.setChecked(true);
            } else {
                customRadio.setChecked(true);
            }
        }

        // Custom handles clicks directly, while the other radios are read only when Done is
        // pressed.
        customRadio.setOnClickListener(new NotificationCustomClickListener(this));

        Button doneButton = (Button) rootView.findViewById(R.id.done_button);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);

        // The Done listener is given the RadioGroup so it can read the checked option from it.
        doneButton.setOnClickListener(new NotificationDaysClickListener(this, group));

        cancelButton.setOnClickListener(new LineStatusCancelListener(this));

        if (getContext() != null) {
            SharedPreferences sharedPref =
                getContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);

            // commit changes
            SharedPreferences.Editor editor = sharedPref.edit();

            // user has now seen the notification settings screen
            editor.putBoolean("HasUserViewedNotificationSettings", true);
            // apply writes the flag asynchronously, so creating the view does not wait for disk.
            editor.apply();

        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting here makes a "check" request apply to one resume only; later resumes keep
        // whatever radio state the view already has.
        customChecked = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // set portrait mode
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Analytics.logFlurryTimedEvent("Menu - Service Status - Notification Options", true);

        // add parameters regarding forceopen status
        Bundle analyticsParams = new Bundle();
        analyticsParams.putString("is_forced", "false");

        // log firebase event
        Analytics.logFirebaseEventIfEnabled("LineStatus_Notifications_Options", analyticsParams);
        Analytics.logScreenView(this, "Menu - Service Status - Notification Options");

        // Runs after onCreateView's preselection, so a true flag overrides the stored setting with
        // Custom.
        if (customChecked) {
            customRadio.setChecked(true);
        }

    }

    @Override
    public boolean allowsIndexing() {

        // Always treated as handled: it navigates to the line status screen and returns true.
        showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment() {
        getHomeActivity().navigate("LineStatusFragment", null, null);
    }
}
