package app.linestatus.ui;

import f.h.g.e_2;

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
        e_2.a toolTipBuilder = new e_2.a(owner.context, holder.timeLayout, owner.rootViewGroup, owner.context.getString(R.string.time_picker_tooltip), 1);
        toolTipBuilder.f = holder.itemView.getContext().getResources().getColor(R.color.line_status_tooltip);
        toolTipBuilder.i = "time_picker";
        toolTipBuilder.e = 1;
        owner.toolTipManager.c(new e_2(toolTipBuilder));
    }
}
