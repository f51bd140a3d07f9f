package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.data.loader.MapCache;
import app.ui.screens.StationInfoHoldFragment;
import uk.co.teldera.isubway.model.datamanager.Line;

/**
 * The strip under the station name in the station popup: one band in each line's colour for the
 * lines that serve the station.
 */
public class LineCoverageView extends View {

    /**
     * Never null, because setLines turns null into an empty array.
     */
    public short[] lines = new short[0];
    public final Paint paint = new Paint();

    public LineCoverageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The ids of the lines serving the station, as DataManager.getStationLines gives them. */
    public void setLines(short[] lines) {
        this.lines = lines != null ? lines : new short[0];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without lines, or when the popup's active map is not loaded.
        if (lines.length == 0 || MapCache.getMap(StationInfoHoldFragment.activeMap) == null) {
            return;
        }
        // The bands are equal. At 300 px wide with 3 lines they run 0–100, 100–200 and 200–300.
        float width = (float) getWidth() / lines.length;
        for (int i = 0; i < lines.length; i++) {
            Line line = MapCache.getMap(StationInfoHoldFragment.activeMap).getLine(lines[i]);
            // A line the map does not know leaves its band empty, and the others keep their
            // places.
            if (line != null) {
                paint.setColor(line.backColor);
                canvas.drawRect(i * width, 0, (i + 1) * width, getHeight(), paint);
            }
        }
    }
}
