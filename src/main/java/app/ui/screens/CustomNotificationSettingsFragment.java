/*
 * Lets the user choose notification days and time periods, keeping them as string keys in two
 * mutable lists seeded from LineNotificationManager in onCreate. onCreateView sizes the seven day
 * buttons and selects them from selectedDays, sets the time check boxes and the all-day switch
 * from selectedTimes, and only then attaches the listener objects. Check-box changes flow through
 * toggleTime, which edits selectedTimes and then re-evaluates the Done button. updateDoneButton
 * keeps Done disabled while either list is empty. The back arrow and Cancel both send a "check"
 * flag of true onward.
 */
package app.ui.screens;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import n.a.a.analytics.Analytics;
import app.status.sync.LineNotificationManager;
import app.support.Logger;
import uk.co.teldera.isubway.ui.view.CircleButton;
import uk.co.teldera.tokyometro.R;

/**
 * Lets users pick the days and times for custom notifications
 */
public class CustomNotificationSettingsFragment extends BaseFragment implements CircleButton.OnPressListener {

    private static final String TAG = "NotificationCustomSettingsFragment";

    /**
     * Bound in onCreateView and used by the listener classes and disableTimeOptions, so these are
     * null until the view has been created.
     */
    public CheckBox earlyMorningBox;
    public CheckBox rushAmBox;
    public CheckBox middayBox;
    public CheckBox rushPmBox;
    public CheckBox lateEveningBox;

    /**
     * Assigned in onCreateView; updateDoneButton dereferences it, so toggleTime must not run
     * before the view exists.
     */
    public Button doneButton;

    /**
     * Mutable copies of the stored keys, such as "monday" or "Rush+Hour+AM"; toggleTime keeps
     * selectedTimes free of duplicates.
     */
    public List<String> selectedDays;
    public List<String> selectedTimes;

    public CustomNotificationSettingsFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param args passed in arguments
     * @return A new instance of this fragment.
     */
    public static CustomNotificationSettingsFragment newInstance(Bundle args) {
        // Arguments are attached only when non-null, so for a null input getArguments() later
        // returns null.
        CustomNotificationSettingsFragment fragment = new CustomNotificationSettingsFragment();

        // if arguments have been passed in, add them to the correct properties
        if (args != null)
            fragment.setArguments(args);

        return fragment;
    }

    /**
     * Static helper for the check-box listeners. It removes the key only when it is present and
     * now unchecked, and adds it only when it is absent and now checked, so repeated events with
     * the same state change nothing. Example: with selectedTimes ["Midday"], a call with
     * ("Midday", false) empties the list and updateDoneButton disables Done.
     */
    public static void toggleTime(CustomNotificationSettingsFragment fragment, String timePeriod, boolean isChecked) {
        Logger.info(TAG, "toggleTime " + timePeriod + ", " + isChecked);
        if (fragment.selectedTimes.contains(timePeriod) && !isChecked) {
            fragment.selectedTimes.remove(timePeriod);
            Logger.info(TAG, "toggleTime remove");
        } else if (!fragment.selectedTimes.contains(timePeriod) && isChecked) {
            fragment.selectedTimes.add(timePeriod);
            Logger.info(TAG, "toggleTime add");
        }
        fragment.updateDoneButton();
    }

    /**
     * Done is usable only when at least one day and one time are selected. While disabled, an
     * alpha of 125 out of 255 dims the background to about half opacity.
     */
    public final void updateDoneButton() {
        if (selectedTimes.size() == 0 || selectedDays.size() == 0) {
            // Disable done button
            doneButton.getBackground().setAlpha(125);
            doneButton.setEnabled(false);
        } else {
            // Enable done button
            doneButton.getBackground().setAlpha(255);
            doneButton.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show toolbar options
        setHasOptionsMenu(true);

        // Arrays.asList returns a fixed-size list, so it is wrapped in an ArrayList to allow the
        // add and remove calls made by toggleTime.
        selectedDays = new ArrayList<>(Arrays.asList(LineNotificationManager.getInstance().getDays()));
        selectedTimes = new ArrayList<>(Arrays.asList(LineNotificationManager.getInstance().getTimes()));

    }

    /**
     * A day button shows as selected when its key (the side argument, e.g. "monday") is in
     * selectedDays. That key is also set as the button's id, each button becomes a square of size
     * pixels, and this fragment becomes its press listener.
     */
    public final void setupDayButton(View root, int buttonId, String side, String dayText, int size) {
        CircleButton dayButton = (CircleButton) root.findViewById(buttonId);
        if (selectedDays.contains(side)) {
            dayButton.setSelected(true);
        } else {
            dayButton.setSelected(false);
        }
        dayButton.setTextSize(18);
        dayButton.setText(dayText);
        dayButton.setId(side);
        dayButton.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        dayButton.setOnPressListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =
            inflater.inflate(R.layout.fragment_notification_custom_settings, container, false);
        // Top padding equals the toolbar's current height, so the content starts below the
        // toolbar.
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity()
            .toolbar.getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());

        // set title
        if (getActivity() != null)
            getActivity().setTitle(getString(R.string.notification_options));

        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            // Each day button gets one eighth of the shorter screen side. Example: a 1080x1920
            // portrait display gives 1080/8 = 135, and a 1920x1080 landscape display takes the
            // height branch and also gives 135.
            int buttonSize = width / 8;

            if (height < width) {
                buttonSize = height / 8;
            }
            setupDayButton(rootView, R.id.circle_monday, "monday", getString(R.string.monday_abv), buttonSize);
            setupDayButton(rootView, R.id.circle_tuesday, "tuesday", getString(R.string.tuesday_abv), buttonSize);
            setupDayButton(rootView, R.id.circle_wednesday, "wednesday", getString(R.string.wednesday_abv), buttonSize);
            setupDayButton(rootView, R.id.circle_thursday, "thursday", getString(R.string.thursday_abv), buttonSize);
            setupDayButton(rootView, R.id.circle_friday, "friday", getString(R.string.friday_abv), buttonSize);
            setupDayButton(rootView, R.id.circle_saturday, "saturday", getString(R.string.saturday_abv), buttonSize);
            setupDayButton(rootView, R.id.circle_sunday, "sunday", getString(R.string.sunday_abv), buttonSize);
        }

        earlyMorningBox = (CheckBox) rootView.findViewById(R.id.early_morning_checkbox);
        rushAmBox = (CheckBox) rootView.findViewById(R.id.rush_am_checkbox);
        middayBox = (CheckBox) rootView.findViewById(R.id.midday_checkbox);
        rushPmBox = (CheckBox) rootView.findViewById(R.id.rush_pm_checkbox);
        lateEveningBox = (CheckBox) rootView.findViewById(R.id.late_evening_checkbox);
        Switch allDayBox = (Switch) rootView.findViewById(R.id.all_day_checkbox);

        // With "All+Day" stored, the switch is turned on and the rush-hour and midday boxes are
        // cleared and disabled; in that branch the individual boxes are not set from the list.
        if (selectedTimes.contains("All+Day")) {
            allDayBox.setChecked(true);
            disableTimeOptions();
        } else {
            allDayBox.setChecked(false);
            if (selectedTimes.contains("Early+Morning")) {
                earlyMorningBox.setChecked(true);
            } else {
                earlyMorningBox.setChecked(false);
            }
            if (selectedTimes.contains("Rush+Hour+AM")) {
                rushAmBox.setChecked(true);
            } else {
                rushAmBox.setChecked(false);
            }
            if (selectedTimes.contains("Midday")) {
                middayBox.setChecked(true);
            } else {
                middayBox.setChecked(false);
            }
            if (selectedTimes.contains("Rush+Hour+PM")) {
                rushPmBox.setChecked(true);
            } else {
                rushPmBox.setChecked(false);
            }
            if (selectedTimes.contains("Late+Evening")) {
                lateEveningBox.setChecked(true);
            } else {
                lateEveningBox.setChecked(false);
            }
        }

        // Listeners are attached after the initial states are set, so the setChecked calls above
        // do not reach toggleTime.
        earlyMorningBox.setOnCheckedChangeListener(new EarlyMorningListener(this));
        rushAmBox.setOnCheckedChangeListener(new RushHourListener(this));
        middayBox.setOnCheckedChangeListener(new MiddayCheckedListener(this));
        rushPmBox.setOnCheckedChangeListener(new RushHourPmCheckedListener(this));
        lateEveningBox.setOnCheckedChangeListener(
            new LateEveningCheckedListener(this));

        allDayBox.setOnCheckedChangeListener(new AllDayCheckedListener(this));

        doneButton = (Button) rootView.findViewById(R.id.done_button);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);

        // Cancel receives "check" = true, the same key that
        // RadioNotificationSettingsFragment.newInstance reads into customChecked.
        Bundle radioArguments = new Bundle();
        radioArguments.putBoolean("check", true);

        doneButton.setOnClickListener(new NotificationSettingsCommitListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this, radioArguments));

        return rootView;
    }

    /**
     * Clears and disables only the rush-hour AM, midday and rush-hour PM boxes; the early-morning
     * and late-evening boxes keep their state.
     */
    public final void disableTimeOptions() {
        // make unchecked & inactive
        rushAmBox.setChecked(false);
        middayBox.setChecked(false);
        rushPmBox.setChecked(false);

        rushAmBox.setEnabled(false);
        middayBox.setEnabled(false);
        rushPmBox.setEnabled(false);
    }

    /**
     * Used to detect navigation up / back press using the toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned unchanged; the home-button navigation is an extra side
        // effect.
        boolean result = super.onOptionsItemSelected(item);

        Bundle arguments = new Bundle();
        arguments.putBoolean("check", true);

        // if home (back) button was pressed, navigate to notification settings
        if (item.getItemId() == android.R.id.home)
            getHomeActivity().navigate("NotificationSettings", arguments, null);

        return result;
    }

    @Override
    public void onPause() {
        // Ends the timed event that onResume starts, before the fragment pauses.
        Analytics.endTimedEvent("Notification Settings Screen");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logFlurryTimedEvent("Notification Settings Screen", true);
        Analytics.logScreenView(this, "Menu - Service Status - Notification Options");

        // reset to portrait
        if (getActivity() != null)
            getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void showMapFragment() {
        // Navigates without arguments, unlike the home-button path, which passes "check".
        getHomeActivity().navigate("NotificationSettings", null, null);
    }
}
