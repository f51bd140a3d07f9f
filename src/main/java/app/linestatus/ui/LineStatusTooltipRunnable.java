package app.linestatus.ui;

import android.content.Context;

import f.h.g.e_2;
import f.h.g.h_2;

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
        e_2.a toolTipBuilder = new e_2.a(context, holder.alertImage, owner.rootViewGroup, context.getString(R.string.line_status_tooltip), 1);
        toolTipBuilder.f = holder.itemView.getContext().getResources().getColor(R.color.line_status_tooltip);
        toolTipBuilder.i = "line_status";
        toolTipBuilder.e = 2;
        (owner.toolTipManager = new h_2()).c(new e_2(toolTipBuilder));
    }
}
