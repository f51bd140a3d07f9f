/*
 * Shows the time picker tooltip, anchored to a notification row's time layout and keyed
 * "time_picker". It shows through the adapter's existing toolTipManager, which
 * LineStatusTooltipRunnable assigns, so that field must be non-null when this runs.
 */
package app.linestatus.ui;

import shared.common.tooltip.LineStatusFormatter.ToolTip;

import uk.co.teldera.tokyometro.R;

public final class TimePickerTooltipRunnable implements Runnable {
    public final LineStatusAdapter owner;
    public final LineStatusAdapter.NotificationViewHolder holder;

    public TimePickerTooltipRunnable(LineStatusAdapter adapter, LineStatusAdapter.NotificationViewHolder notificationViewHolder) {
        this.owner = adapter;
        this.holder = notificationViewHolder;
    }

    @Override
    public final void run() {
        ToolTip.Builder toolTipBuilder = new ToolTip.Builder(owner.context, holder.timeLayout, owner.rootViewGroup, owner.context.getString(R.string.time_picker_tooltip), 1);
        toolTipBuilder.backgroundColor = holder.itemView.getContext().getResources().getColor(R.color.line_status_tooltip);
        toolTipBuilder.key = "time_picker";
        toolTipBuilder.align = 1;
        owner.toolTipManager.show(new ToolTip(toolTipBuilder));
    }
}
