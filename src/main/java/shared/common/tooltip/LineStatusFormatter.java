/*
 * Builds each tooltip as a padded TextView, places it beside its anchor in the root's coordinates
 * and adds it to the root, keeping it in a map under the tip's key. A new tip whose key is already
 * in use replaces the old one, and tapping a bubble or calling dismiss removes it. ToolTip is
 * filled from its Builder, where only colour, alignment and key have defaults.
 */
package shared.common.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows and dismisses the line-status screen's tooltips (a bubble of text next to an anchor view,
 * added to a root view group), one per key.
 */
public class LineStatusFormatter {
    /**
     * Maps each key to the bubble shown under it; tips built without a key all share the empty
     * key, so each one replaces the last.
     */
    private final Map<String, View> shown = new HashMap<>();

    /** Shows the tooltip, replacing one already shown under the same key. */
    public View show(ToolTip tip) {
        dismiss(tip.key);
        Context context = tip.context;
        TextView bubble = new TextView(context);
        bubble.setText(tip.message);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(tip.backgroundColor);
        // 8 dp in pixels: at density 2 the padding is 16 px on each side.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        bubble.setPadding(pad, pad, pad, pad);
        bubble.setOnClickListener(v -> dismiss(tip.key));

        int[] anchorPos = new int[2];
        int[] rootPos = new int[2];
        tip.anchor.getLocationInWindow(anchorPos);
        tip.root.getLocationInWindow(rootPos);
        // Both positions are window coordinates, so their difference is the anchor's offset inside
        // the root; for example, an anchor at 300 and a root at 20 give x 280.
        int x = anchorPos[0] - rootPos[0];
        int y = anchorPos[1] - rootPos[1];
        // Unspecified specs give the bubble's natural size before layout, which the right, centre
        // and above cases need.
        bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (tip.align == ToolTip.ALIGN_RIGHT) {
            x += tip.anchor.getWidth() - bubble.getMeasuredWidth();
        } else if (tip.align == ToolTip.ALIGN_CENTER) {
            // Continuing the example with a 100 px anchor and a 60 px bubble: centre gives 280 +
            // 20 = 300, right gives 280 + 40 = 320, and left keeps 280.
            x += (tip.anchor.getWidth() - bubble.getMeasuredWidth()) / 2;
        }
        // Any position other than POSITION_ABOVE places the bubble under the anchor.
        y += tip.position == ToolTip.POSITION_ABOVE ? -bubble.getMeasuredHeight() : tip.anchor.getHeight();
        // Only the left and top edges are clamped; a bubble can still reach past the root's right
        // or bottom edge.
        bubble.setX(Math.max(0, x));
        bubble.setY(Math.max(0, y));

        tip.root.addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shown.put(tip.key, bubble);
        return bubble;
    }

    /** Removes the tooltip shown under the key, if any, once its parent has done any layout it is in. */
    public boolean dismiss(String key) {
        // The key leaves the map first, so a second dismiss returns false; a bubble whose parent
        // is not a view group is only forgotten, and the call still returns true.
        View view = shown.remove(key);
        if (view == null) return false;
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // Posting lets a tap on the bubble itself remove it without changing the parent while
            // that tap is being dispatched.
            parent.post(() -> parent.removeView(view));
        }
        return true;
    }

    /** One tooltip: its text, where it points, its colour and its key. */
    public static class ToolTip {
        public static final int POSITION_ABOVE = 0;
        public static final int POSITION_BELOW = 1;
        public static final int ALIGN_CENTER = 0;
        public static final int ALIGN_LEFT = 1;
        public static final int ALIGN_RIGHT = 2;

        public final Context context;
        public final View anchor;
        public final ViewGroup root;
        public final String message;
        public final int position;
        public final int backgroundColor;
        public final int align;
        public final String key;

        public ToolTip(Builder builder) {
            this.context = builder.context;
            this.anchor = builder.anchor;
            this.root = builder.root;
            this.message = builder.message;
            this.position = builder.position;
            this.backgroundColor = builder.backgroundColor;
            this.align = builder.align;
            this.key = builder.key;
        }

        /**
         * Takes the five required values; backgroundColor, align and key are public fields to set
         * before the builder is passed to ToolTip.
         */
        public static class Builder {
            public final Context context;
            public final View anchor;
            public final ViewGroup root;
            public final String message;
            public final int position;
            public int backgroundColor = Color.DKGRAY;
            public int align = ALIGN_CENTER;
            public String key = "";

            public Builder(Context context, View anchor, ViewGroup root, String message, int position) {
                this.context = context;
                this.anchor = anchor;
                this.root = root;
                this.message = message;
                this.position = position;
            }
        }
    }
}
