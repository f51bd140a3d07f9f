/*
 * Shows the line status tooltip, anchored to a row's alert icon inside the adapter's root view
 * group and keyed "line_status". It creates a new LineStatusFormatter and stores it in the
 * adapter's toolTipManager before showing. TimePickerTooltipRunnable later shows through that same
 * field.
 */
package app.linestatus.ui;

import android.content.Context;

import shared.common.tooltip.LineStatusFormatter;
import shared.common.tooltip.LineStatusFormatter.ToolTip;

import java.util.Objects;

import uk.co.teldera.tokyometro.R;

public final class LineStatusTooltipRunnable implements Runnable {
    public final LineStatusAdapter owner;

    public LineStatusTooltipRunnable(LineStatusAdapter adapter, Context context, LineStatusAdapter.LineStatusViewHolder holder) {
        this.owner = adapter;
        this.context = context;
        this.holder = holder;
    }

    public final Context context;
    public final LineStatusAdapter.LineStatusViewHolder holder;

    @Override
    public final void run() {
        Objects.requireNonNull(owner);
        ToolTip.Builder toolTipBuilder = new ToolTip.Builder(context, holder.alertImage, owner.rootViewGroup, context.getString(R.string.line_status_tooltip), 1);
        toolTipBuilder.backgroundColor = holder.itemView.getContext().getResources().getColor(R.color.line_status_tooltip);
        toolTipBuilder.key = "line_status";
        toolTipBuilder.align = 2;
        (owner.toolTipManager = new LineStatusFormatter()).show(new ToolTip(toolTipBuilder));
    }
}
