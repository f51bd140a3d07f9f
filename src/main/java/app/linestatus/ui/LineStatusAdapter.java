/*
 * Feeds a RecyclerView with a line-status screen built from two caller-filled lists, issues and
 * okStatuses. refreshItems flattens them into items. In the live view it adds a
 * notification-settings row and section headers; when LineStatusManager is showing planned or
 * weekend works, it adds the issues alone. getItemViewType and onCreateViewHolder pick one of
 * three row layouts from each item's class. onBindViewHolder then fills each row, reading
 * subscription state from LineNotificationManager and tooltip counters from SharedPreferences, and
 * schedules two one-time tooltips through Handler posts. dayNameResource and localiseDay turn day
 * and time tokens into display strings for the notification summary row.
 */
package app.linestatus.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.ixtevo.IxteVoHelper;
import app.favourites.LineRepository;
import app.status.sync.LineNotificationManager;
import app.status.sync.LineStatusManager;
import app.support.AppUtils;
import lib.shared.config.AppState;
import shared.common.tooltip.LineStatusFormatter;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.LineStatus;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

public class LineStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;

    public final StatusListener listener;

    /**
     * Caller-filled source lists; neither is shown until refreshItems copies it into items, which
     * is the only list the RecyclerView reads.
     */
    public final ArrayList<LineStatus> issues = new ArrayList<>();
    public final ArrayList<LineStatus> okStatuses = new ArrayList<>();
    /**
     * Holds LineStatus, HeaderItem and NotificationItem objects mixed together; every position
     * lookup and cast in this class goes through it.
     */
    public final ArrayList<Object> items = new ArrayList<>();

    public static final ArrayList<String> unusedLabels = new ArrayList<>();

    /**
     * Re-read from the "TabPreferences" store on every bind, defaulting to "live".
     */
    public String selectedTab;
    /**
     * Dismissed by hideToolTips and replaced with a new instance when the time-picker tooltip is
     * scheduled; it may be null, which hideToolTips checks.
     */
    public LineStatusFormatter toolTipManager;
    public final ViewGroup rootViewGroup;
    /**
     * Runs the delayed line-status tooltip; the notification row posts through its own Handler
     * instead.
     */
    public final Handler handler;
    /**
     * Each flag starts true and is cleared once its tooltip runnable has been posted, so each
     * tooltip is scheduled at most once while its flag stays false.
     */
    public boolean firstTooltipPending = true;
    public boolean secondTooltipPending = true;

    /**
     * Copy of the text last written into the notification row, set about 100 ms after that row
     * binds, so it is null before then.
     */
    public String notificationSummary;

    public LineStatusAdapter(Context context, StatusListener listener, LineStatusFormatter toolTipManager, ViewGroup rootViewGroup, Handler handler) {
        this.context = context;
        this.listener = listener;
        this.toolTipManager = toolTipManager;
        this.rootViewGroup = rootViewGroup;
        this.handler = handler;
    }

    /**
     * Rebuilds the flat list from scratch. In the live view with one subscribed line, two issues
     * and three OK lines it gives [NotificationItem, issues header, i1, i2, OK header, o1, o2,
     * o3], eight items. In the planned or weekend view only the two issues are listed, with no
     * headers.
     */
    public void refreshItems() {
        items.clear();

        if (LineStatusManager.getInstance().showingPlanned || LineStatusManager.getInstance().showingWeekend) {
            items.addAll(issues);
        } else {
            // The settings row appears only when at least one line is subscribed for
            // notifications.
            if (LineNotificationManager.getInstance().getLines().length != 0) {
                items.add(new NotificationItem());
            }

            items.add(new HeaderItem(context.getString(R.string.line_status_issues)));
            items.addAll(issues);

            items.add(new HeaderItem(context.getString(R.string.line_status_ok)));
            items.addAll(okStatuses);
        }
        // A full refresh, since positions shift when the notification row or headers come and go.
        notifyDataSetChanged();
    }

    /**
     * Dismisses both tooltips by their keys; called when the notification row binds.
     */
    public void hideToolTips() {
        if (toolTipManager != null) {
            toolTipManager.dismiss("time_picker");
            toolTipManager.dismiss("line_status");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 25, 26 and 27 must match the checks in onCreateViewHolder; anything that is neither a
     * NotificationItem nor a LineStatus, here a HeaderItem, gets 27.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof NotificationItem)
            return 25;

        if (items.get(position) instanceof LineStatus)
            return 26;

        else return 27;
    }

    /**
     * Ids are the positions, so an item's id changes whenever earlier rows are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Skips binding when the position is past the end of items, leaving the holder as it was.
        if (items.size() <= position) {
            return;
        }

        selectedTab = context.getSharedPreferences("TabPreferences", Context.MODE_PRIVATE)
                .getString("TabSelected", "live");

        // Uses the same manager flags as refreshItems, so in this mode items holds only LineStatus
        // objects and only LineStatusViewHolder rows are bound.
        if (LineStatusManager.getInstance().showingPlanned || LineStatusManager.getInstance().showingWeekend) {
            if (holder instanceof LineStatusViewHolder) {
                LineStatusViewHolder lineStatusHolder = (LineStatusViewHolder) holder;

                LineStatus lineStatus = (LineStatus) items.get(position);

                // Visibility is reset on every bind because holders are recycled between rows of
                // either mode.
                lineStatusHolder.itemView.setVisibility(View.VISIBLE);
                lineStatusHolder.emptySection.setVisibility(View.GONE);
                lineStatusHolder.colourBlock.setVisibility(View.VISIBLE);
                lineStatusHolder.nameText.setVisibility(View.VISIBLE);
                lineStatusHolder.iconsLayout.setVisibility(View.GONE);

                // A row with no Line is hidden entirely rather than drawn without a colour.
                if (lineStatus.getLine() == null) {
                    lineStatusHolder.itemView.setVisibility(View.GONE);
                    return;
                }

                lineStatusHolder.colourBlock.setBackgroundColor(lineStatus.getLine().backColor);
                // A name of "tram" in any case is shown as "London Trams"; other names are shown
                // as they are.
                if (lineStatus.getName().equalsIgnoreCase("tram")) {
                    lineStatusHolder.nameText.setText("London Trams");
                } else {
                    lineStatusHolder.nameText.setText(lineStatus.getName());
                }

                lineStatusHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getDrawable(R.drawable.arrow_down_small), null);
                lineStatusHolder.nameText.setCompoundDrawablePadding((int) AppUtils.dpToPx(4.0F));
                lineStatusHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getDrawable(R.drawable.arrow_up_small), null);

                lineStatusHolder.separator.setVisibility(View.VISIBLE);

                lineStatusHolder.alertImage.setVisibility(View.GONE);
                lineStatusHolder.issuesHeader.setVisibility(View.GONE);
                lineStatusHolder.issuesDescription.setVisibility(View.VISIBLE);

                // Weekend is tested first, so if both flags are set the weekend text wins. Each
                // array entry is followed by a space, so {"A","B"} gives "A B ", which is then
                // rendered through Html.fromHtml.
                if (LineStatusManager.getInstance().showingWeekend) {
                    if (lineStatus.weekendIssues != null) {
                        StringBuilder lineDescription = new StringBuilder();
                        for (int j = 0; j < lineStatus.weekendIssues.length; j++) {
                            lineDescription.append(lineStatus.weekendIssues[j]).append(" ");
                        }

                        lineStatusHolder.issuesDescription.setText(Html.fromHtml(lineDescription.toString()));
                    }
                } else if (LineStatusManager.getInstance().showingPlanned) {
                    if (lineStatus.plannedIssues != null) {
                        StringBuilder planneIssuesDescription = new StringBuilder();
                        for (int j = 0; j < lineStatus.plannedIssues.length; j++) {
                            planneIssuesDescription.append(lineStatus.plannedIssues[j]).append(" ");
                        }

                        lineStatusHolder.issuesDescription.setText(Html.fromHtml(planneIssuesDescription.toString()));
                    }
                }
                // Planned and weekend rows get a LineStatusExpandListener holding this adapter and
                // the holder.
                lineStatusHolder.itemView.setOnClickListener(new LineStatusExpandListener(this, lineStatusHolder));
            }
        } else {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

                HeaderItem headerItem = (HeaderItem) items.get(position);

                viewHolder.headerText.setText(headerItem.headerText);
                viewHolder.headerText.setTextColor(context.getColor(R.color.text_on_background_colour));

                // The OK icon is picked only when the header text equals the OK title ignoring
                // case; every other header gets the issues icon.
                if (headerItem.headerText.equalsIgnoreCase(context.getString(R.string.line_status_ok))) {
                    viewHolder.headerImage.setImageDrawable(context.getDrawable(R.drawable.ok));
                } else {
                    viewHolder.headerImage.setImageDrawable(context.getDrawable(R.drawable.issues));
                }
            } else if (holder instanceof LineStatusViewHolder) {
                LineStatusViewHolder lineStatusHolder = (LineStatusViewHolder) holder;

                LineStatus lineStatus = (LineStatus) items.get(position);

                lineStatusHolder.itemView.setVisibility(View.VISIBLE);

                // 'Is everything OK?' handling.
                if (lineStatus.getName().equals(context.getString(R.string.line_status_ok_empty))
                        || lineStatus.getName().equals(context.getString(R.string.line_status_no_issues))) {
                    // A placeholder row whose name matches either empty-state string shows only
                    // that text and returns before the alert, listener and tooltip setup below.
                    lineStatusHolder.emptySection.setVisibility(View.VISIBLE);
                    lineStatusHolder.emptySection.setText(lineStatus.getName());

                    lineStatusHolder.colourBlock.setVisibility(View.GONE);
                    lineStatusHolder.nameText.setVisibility(View.GONE);
                    lineStatusHolder.iconsLayout.setVisibility(View.GONE);
                    lineStatusHolder.alertImage.setVisibility(View.GONE);
                    lineStatusHolder.issuesHeader.setVisibility(View.GONE);
                    lineStatusHolder.issuesDescription.setVisibility(View.GONE);
                    return;
                }

                // The full row starts from a known visibility state before the status and codes
                // checks below hide parts again.
                lineStatusHolder.emptySection.setVisibility(View.GONE);
                lineStatusHolder.colourBlock.setVisibility(View.VISIBLE);
                lineStatusHolder.nameText.setVisibility(View.VISIBLE);
                lineStatusHolder.iconsLayout.setVisibility(View.GONE);
                lineStatusHolder.alertImage.setVisibility(View.VISIBLE);
                lineStatusHolder.issuesHeader.setVisibility(View.VISIBLE);
                lineStatusHolder.issuesDescription.setVisibility(View.VISIBLE);

                // The alert icon starts as off and switches to on when any subscribed line matches
                // this row's slug ignoring case; a subscribed "tram" also matches the slug
                // "london-trams".
                String[] lines = LineNotificationManager.getInstance().getLines();
                ArrayList<String> linesList = new ArrayList<>(Arrays.asList(lines));
                lineStatusHolder.alertImage.setVisibility(View.VISIBLE);
                lineStatusHolder.alertImage.setImageDrawable(context.getDrawable(R.drawable.line_status_off));

                for (String string : linesList) {
                    if (linesList.size() != 0 && (string.equalsIgnoreCase(lineStatus.getSlug()) || (string.equals("tram") && lineStatus.getSlug().equals("london-trams")))) {
                        lineStatusHolder.alertImage.setImageDrawable(context.getDrawable(R.drawable.line_status_on));
                    }
                }

                // "Docklands Light Railway" is shortened to "DLR". The trailing drawable is
                // cleared because the planned and weekend branch sets arrows on nameText and
                // holders are reused.
                if (lineStatus.getName().equalsIgnoreCase("Docklands Light Railway")) {
                    lineStatusHolder.nameText.setText("DLR");
                } else {
                    lineStatusHolder.nameText.setText(lineStatus.getName());
                }
                lineStatusHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                // Any status whose lower-cased text lacks "good" counts as an issue: the status
                // becomes the header and the detail is prepared but left hidden (GONE).
                if (!lineStatus.status.toLowerCase(Locale.UK).contains("good")) {
                    lineStatusHolder.issuesHeader.setVisibility(View.VISIBLE);
                    lineStatusHolder.issuesHeader.setText(lineStatus.status);

                    lineStatusHolder.issuesDescription.setVisibility(View.GONE);

                    String modifiedString = lineStatus.detail;

                    // A detail equal to the text "null" in any case leaves the description
                    // untouched. Otherwise a leading "Service Change " and then "Delays " are
                    // removed, so "Service Change Delays Trains slow" becomes "Trains slow" before
                    // formatting.
                    if (!modifiedString.equalsIgnoreCase("null")) {
                        if (modifiedString.startsWith("Service Change ")) {
                            modifiedString = modifiedString.replace("Service Change ", "");
                        }

                        if (modifiedString.startsWith("Delays ")) {
                            modifiedString = modifiedString.replace("Delays ", "");
                        }

                        lineStatusHolder.issuesDescription.setText(AppUtils.formatText(modifiedString));
                    }

                    lineStatusHolder.issuesHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getDrawable(R.drawable.arrow_down_small), null);

                    // Only issue rows get a click listener, a LineStatusFavouriteListener for this
                    // holder.
                    lineStatusHolder.itemView.setOnClickListener(new LineStatusFavouriteListener(this, lineStatusHolder));
                } else {
                    lineStatusHolder.issuesHeader.setVisibility(View.GONE);
                    lineStatusHolder.issuesDescription.setVisibility(View.GONE);

                    // Good-service rows clear the listener so a recycled holder does not keep the
                    // one from an issue row.
                    lineStatusHolder.itemView.setOnClickListener(null);
                }

                // Lines with codes are shown as icons instead of the colour block.
                if (lineStatus.codes != null) {
                    // If the ViewHolder happens to be being reused..
                    if (lineStatusHolder.iconsLayout.getChildCount() > 0) {
                        // A reused holder may already hold icons from an earlier bind; clearing
                        // first keeps exactly one icon per code.
                        lineStatusHolder.iconsLayout.removeAllViews();
                    }

                    // One ImageView per code, in the order of codes, each with 10 px right padding
                    // and the icon AppUtils.getLineIcon gives for the repository's Line.
                    for (String code : lineStatus.codes) {
                        Line line = LineRepository.getInstance().getLine(code);
                        ImageView imageView = new ImageView(SubwayApplication.getContext());
                        imageView.setPadding(0, 0, 10, 0);
                        imageView.setImageDrawable(AppUtils.getLineIcon(line));
                        lineStatusHolder.iconsLayout.addView(imageView);
                    }

                    // When icons are shown, the name and the colour block are both hidden.
                    lineStatusHolder.iconsLayout.setVisibility(View.VISIBLE);
                    lineStatusHolder.nameText.setVisibility(View.GONE);
                    lineStatusHolder.colourBlock.setVisibility(View.GONE);
                } else {
                    lineStatusHolder.iconsLayout.setVisibility(View.GONE);
                    lineStatusHolder.nameText.setVisibility(View.VISIBLE);

                    if (lineStatus.getLine() == null) {
                        // Without a Line, the block uses the generic row colour.
                        lineStatusHolder.colourBlock.setBackgroundColor(context.getColor(R.color.generic_table_row_colour));
                    } else {
                        lineStatusHolder.colourBlock.setBackgroundColor(lineStatus.getLine().backColor);
                    }
                    lineStatusHolder.colourBlock.setVisibility(View.VISIBLE);
                }

                // Set on every full row, good-service rows included, with a
                // LineStatusNotificationToggleListener for this lineStatus.
                lineStatusHolder.alertImage.setOnClickListener(new LineStatusNotificationToggleListener(this, lineStatus, lineStatusHolder));

                // Shadows the adapter's context with the root view's for the preference reads
                // below.
                Context context = rootViewGroup.getContext();

                boolean hasUserSetNotifications = context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE)
                        .getBoolean("HasUserSetLineStatusNotifications", false);

                int userHasNotSetNotificationsCount = context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE)
                        .getInt("UserHasNotSetNotifications", 0);

                // The pattern is a comma-separated list of integers. The tooltip is due when the
                // user has not set notifications and the stored UserHasNotSetNotifications count
                // equals any entry; for example, "1,4" with a count of 4 shows it.
                String lineStatusEditPattern = AppState.getInstance().preferences.getString("user_tooltips_line_status_edit_display_pattern");

                boolean showTooltips = false;

                if (!hasUserSetNotifications && lineStatusEditPattern != null && lineStatusEditPattern.length() > 0) {
                    String[] punctuatedLetterCounts = lineStatusEditPattern.split(",");

                    for (String s : punctuatedLetterCounts) {
                        if (userHasNotSetNotificationsCount == Integer.parseInt(s)) {
                            showTooltips = true;
                        }
                    }
                }

                // secondTooltipPending makes this run once: the runnable is posted for 2 s later,
                // and the flag is cleared only if posting did not throw.
                if (showTooltips && secondTooltipPending) {
                    // When that stored count is exactly 1, IxteVoHelper.incrementNotificationCount
                    // is called before scheduling.
                    boolean userHasSetNotifications = context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE)
                            .getInt("UserHasNotSetNotifications", 0) == 1;

                    if (userHasSetNotifications) {
                        IxteVoHelper.incrementNotificationCount(context);
                    }

                    try {
                        handler.postDelayed(new LineStatusTooltipRunnable(this, context, lineStatusHolder), 2 * 1000L);
                        secondTooltipPending = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (holder instanceof NotificationViewHolder) {
                NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;
                // A new Handler is made on each bind, tied to the current thread's Looper. The
                // summary is filled 100 ms later, and the same handler posts the time-picker
                // tooltip.
                final Handler notificationHandler = new Handler();
                notificationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String notificationDays[];
                        String days[] = LineNotificationManager.getInstance().getDays();
                        ArrayList<String> notificationDaysList;

                        ArrayList<String> daysList = new ArrayList<>(Arrays.asList(days));

                        // Seven entries collapse to "everyday". Otherwise Monday to Friday
                        // together collapse to "weekdays" and Saturday with Sunday to "weekend",
                        // with single days kept in week order; {friday, monday, tuesday,
                        // wednesday, thursday, sunday} gives ["weekdays", "sunday"].
                        if (days.length == 7) {
                            notificationDays = new String[]{"everyday"};
                        } else {
                            notificationDaysList = new ArrayList<>();

                            if (daysList.contains("monday") && daysList.contains("tuesday") && daysList.contains("wednesday")
                                    && daysList.contains("thursday") && daysList.contains("friday")) {
                                notificationDaysList.add("weekdays");
                            } else {
                                if (daysList.contains("monday")) {
                                    notificationDaysList.add("monday");
                                }

                                if (daysList.contains("tuesday")) {
                                    notificationDaysList.add("tuesday");
                                }

                                if (daysList.contains("wednesday")) {
                                    notificationDaysList.add("wednesday");
                                }

                                if (daysList.contains("thursday")) {
                                    notificationDaysList.add("thursday");
                                }

                                if (daysList.contains("friday")) {
                                    notificationDaysList.add("friday");
                                }
                            }

                            if (daysList.contains("saturday") && daysList.contains("sunday")) {
                                notificationDaysList.add("weekend");
                            } else {
                                if (daysList.contains("saturday")) {
                                    notificationDaysList.add("saturday");
                                }

                                if (daysList.contains("sunday")) {
                                    notificationDaysList.add("sunday");
                                }
                            }

                            notificationDays = new String[notificationDaysList.size()];
                            notificationDaysList.toArray(notificationDays);
                        }

                        // Days and then times are joined with ", " through localiseDay, skipping
                        // "All+Day" times; ["weekdays"] with ["Morning+Rush", "All+Day"] gives the
                        // weekdays and morning-rush strings joined by ", ".
                        String times[] = LineNotificationManager.getInstance().getTimes();
                        StringBuilder daysBuilder = new StringBuilder();
                        for (String day : notificationDays) {
                            daysBuilder.append(localiseDay(LineStatusAdapter.this, day)).append(", ");
                        }

                        times[0].equalsIgnoreCase("All+Day");

                        for (String time : times) {
                            if (!time.equalsIgnoreCase("All+Day")) {
                                daysBuilder.append(localiseDay(LineStatusAdapter.this, time)).append(", ");
                            }
                        }

                        // Drops the separator after the last entry; an empty builder is left as it
                        // is.
                        if (daysBuilder.toString().endsWith(", ")) {
                            daysBuilder = new StringBuilder(daysBuilder.substring(0, daysBuilder.length() - 2));
                        }

                        // "everyday" paired with any "All+Day" time replaces the whole summary
                        // with the all-day alerts string.
                        for (String day : notificationDays) {
                            for (String time : times) {
                                if (day.equals("everyday") && time.equalsIgnoreCase("All+Day")) {
                                    daysBuilder = new StringBuilder(context.getString(R.string.all_day_alerts));
                                    break;
                                }
                            }
                        }

                        notificationViewHolder.timeText.setText(daysBuilder.toString());
                        notificationSummary = notificationViewHolder.timeText.getText().toString();
                    }
                }, 100L);
                // The whole row gets a NotificationSettingsClickListener.
                notificationViewHolder.itemView.setOnClickListener(new NotificationSettingsClickListener(this));

                // Dismisses any visible tooltip before deciding whether to schedule a new one.
                hideToolTips();

                SharedPreferences ixteVoSharedPreferences = context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);

                boolean hasUserViewedNotificationSettings = ixteVoSharedPreferences.getBoolean("HasUserViewedNotificationSettings", false);

                int userSetNotificationsCount = ixteVoSharedPreferences.getInt("UserSetNotifications", 0);

                String lineStatusEditPattern = AppState.getInstance().preferences.getString("user_tooltips_line_status_edit_display_pattern");

                boolean showTooltips = false;

                // Same pattern rule as the line rows, but keyed on
                // HasUserViewedNotificationSettings and the UserSetNotifications count.
                if (!hasUserViewedNotificationSettings && lineStatusEditPattern != null && lineStatusEditPattern.length() > 0) {
                    String[] punctuatedLetterCounts = lineStatusEditPattern.split(",");

                    for (String s : punctuatedLetterCounts) {
                        if (userSetNotificationsCount == Integer.parseInt(s)) {
                            showTooltips = true;
                        }
                    }
                }

                if (showTooltips && firstTooltipPending) {
                    try {
                        // A fresh toolTipManager replaces any earlier one, so later hideToolTips
                        // calls dismiss through it. The runnable goes on this row's handler, and
                        // firstTooltipPending is cleared after a successful post.
                        toolTipManager = new LineStatusFormatter();
                        notificationHandler.postDelayed(new TimePickerTooltipRunnable(this, notificationViewHolder), 2 * 1000L);
                        firstTooltipPending = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Chooses the layout by the type from getItemViewType; any type other than 25 or 26 builds
        // a header row.
        if (viewType == 26) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_status_row, parent, false);
            return new LineStatusViewHolder(view);
        } else if (viewType == 25) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_status_notification_row, parent, false);
            return new NotificationViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_status_header_row, parent, false);
            return new HeaderViewHolder(view);
        }
    }

    /**
     * Holds the views of one line row; emptySection is the placeholder shown alone for empty-state
     * rows.
     */
    public class LineStatusViewHolder extends RecyclerView.ViewHolder {
        public final View colourBlock;
        public final TextView nameText;
        public final LinearLayout iconsLayout;
        public final ImageView alertImage;
        public final TextView issuesHeader;
        public final TextView issuesDescription;
        public final View separator;
        public final TextView emptySection;

        public LineStatusViewHolder(View itemView) {
            super(itemView);
            colourBlock = itemView.findViewById(R.id.line_status_colour_block);
            LinearLayout statusLayout = itemView.findViewById(R.id.line_status_row_layout);
            nameText = itemView.findViewById(R.id.line_status_name);
            iconsLayout = itemView.findViewById(R.id.line_status_row_icons_layout);
            alertImage = itemView.findViewById(R.id.line_status_alert_image);
            issuesHeader = itemView.findViewById(R.id.line_status_issues_header);
            issuesDescription = itemView.findViewById(R.id.line_status_issues_description);
            separator = itemView.findViewById(R.id.line_status_separator);
            emptySection = itemView.findViewById(R.id.line_status_empty_section);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView headerText;
        public final ImageView headerImage;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.line_status_header_text);
            headerImage = itemView.findViewById(R.id.line_status_header_image);
        }
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        /**
         * Shows the day and time summary built in the delayed runnable of onBindViewHolder.
         */
        public final TextView timeText;
        public final RelativeLayout timeLayout;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            timeText = itemView.findViewById(R.id.notification_time_text);
            timeLayout = itemView.findViewById(R.id.notification_time_layout);
        }
    }

    public interface StatusListener {
    }

    /**
     * Maps a day or time-band token, matched ignoring case, to a string resource id, or to 0 when
     * none matches. Time tokens use '+' for spaces; "Morning+Rush" and "Rush+Hour+AM" share one
     * string, as do "Afternoon+Rush" and "Rush+Hour+PM".
     */
    public final int dayNameResource(String day) {
        if (day.equalsIgnoreCase("monday")) {
            return R.string.mon_short;
        }

        if (day.equalsIgnoreCase("tuesday")) {
            return R.string.tue_short;
        }

        if (day.equalsIgnoreCase("wednesday")) {
            return R.string.wed_short;
        }

        if (day.equalsIgnoreCase("thursday")) {
            return R.string.thu_short;
        }

        if (day.equalsIgnoreCase("friday")) {
            return R.string.fri_short;
        }

        if (day.equalsIgnoreCase("saturday")) {
            return R.string.sat_short;
        }

        if (day.equalsIgnoreCase("sunday")) {
            return R.string.sun_short;
        }

        if (day.equalsIgnoreCase("weekend")) {
            return R.string.weekends;
        }

        if (day.equalsIgnoreCase("weekdays")) {
            return R.string.weekdays;
        }

        if (day.equalsIgnoreCase("everyday")) {
            return R.string.everyday;
        }

        if (day.equalsIgnoreCase("Morning+Rush")) {
            return R.string.rusham;
        }

        if (day.equalsIgnoreCase("Midday")) {
            return R.string.midday;
        }

        if (day.equalsIgnoreCase("Afternoon+Rush")) {
            return R.string.rushpm;
        }

        if (day.equalsIgnoreCase("Early+Morning")) {
            return R.string.early_morning;
        }

        if (day.equalsIgnoreCase("Rush+Hour+AM")) {
            return R.string.rusham;
        }

        if (day.equalsIgnoreCase("Midday")) {
            return R.string.midday;
        }

        if (day.equalsIgnoreCase("Rush+Hour+PM")) {
            return R.string.rushpm;
        }

        if (day.equalsIgnoreCase("Late+Evening")) {
            return R.string.late_evening;
        }

        if (day.equalsIgnoreCase("All+Day")) {
            return R.string.allday;
        }

        return 0;
    }

    /**
     * Returns the token unchanged when it has no resource, so "Night" stays "Night"; otherwise it
     * returns the string from the application context's resources.
     */
    public static String localiseDay(LineStatusAdapter lineStatusAdapter, String day) {
        if (lineStatusAdapter.dayNameResource(day) == 0) {
            return day;
        }
        return SubwayApplication.getContext().getResources().getString(lineStatusAdapter.dayNameResource(day));
    }

    /**
     * Section title row; its text also picks the header icon in onBindViewHolder.
     */
    public static class HeaderItem {
        public final String headerText;

        public HeaderItem(String lineText) {
            this.headerText = lineText;
        }
    }

    /**
     * Marker for the single notification-settings row; it carries no data.
     */
    public static class NotificationItem {
    }
}
