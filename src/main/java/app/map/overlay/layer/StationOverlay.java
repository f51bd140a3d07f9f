/*
 * Marks one selected map position with a pulsing ring. select records a position and step in an
 * Insets. update advances that record's pulse counter, invalidates the overlay view and reposts
 * itself every 50 ms, while draw turns the stored map position into screen coordinates and draws a
 * ring that grows and fades with the counter. attach must be called first because draw and update
 * use overlayView.
 */
package app.map.overlay.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import app.map.overlay.Insets;
import app.map.overlay.Point2;
import app.support.AppUtils;

import uk.co.teldera.isubway.ui.map.MapOverlayView;
import uk.co.teldera.tokyometro.R;

public class StationOverlay extends Layer {


    /**
     * The selection record: min holds x, max holds y, step chooses the colour, and offset is the
     * pulse counter.
     */
    public Insets selected;

    public Paint highlightPaint;

    public StationOverlay() {
    }


    @Override
    public void start() {

    }

    @Override
    public void stop() {
        selected = null;
    }


    @Override
    public void draw(Canvas canvas) {
        if (getSelected() != null) {
            // A step of -1 keeps the selection but draws nothing.
            if (getSelected() != null && getSelected().step == -1) {
                return;
            }

            // screen rectangle of the selected point, widened by one density unit
            RectF rect = new RectF();
            Insets point = getSelected();
            if (point != null) {
                Point2 origin = overlayView.canvasOffset;
                if (origin != null) {
                    Point2 panOffset = overlayView.offset;
                    if (panOffset != null) {
                        // Map position minus the canvas origin and pan offset, times the pinch
                        // zoom, gives screen pixels; if either offset is null the rectangle stays
                        // at zero.
                        float left = point.min - (origin.x + panOffset.x);
                        float top = point.max - (origin.y + panOffset.y);
                        rect.left = left * overlayView.pinchZoomScale;
                        rect.top = top * overlayView.pinchZoomScale;
                        rect.right = rect.left;
                        rect.bottom = rect.top;
                        float margin = 1 * overlayView.getDensityScale();
                        rect.left -= margin;
                        rect.top -= margin;
                        rect.right += margin;
                        rect.bottom += margin;
                    }
                }
            }
            // The tiny rectangle around the point lets the canvas skip drawing when the point is
            // off screen.
            if (!canvas.quickReject(rect.left, rect.top, rect.right, rect.bottom, Canvas.EdgeType.AA)) {

                if (getSelected() != null) {
                    if (this.highlightPaint == null) {
                        this.highlightPaint = new Paint();
                        this.highlightPaint.setStyle(Paint.Style.STROKE);
                        this.highlightPaint.setStrokeWidth(AppUtils.dpToPx(5));
                        this.highlightPaint.setAntiAlias(true);
                    }
                    Context context = overlayView.getContext();
                    // Multiplying by black clears the paint's own colour and then adds the
                    // resource colour, so the ring takes exactly that colour.
                    this.highlightPaint.setColorFilter(new LightingColorFilter(Color.BLACK, context.getColor(getColorRes())));
                    // Pulse 10 gives alpha 135 and radius 30 dp; pulse 20 gives alpha 15 and
                    // radius 60 dp before wrapping to 0.
                    this.highlightPaint.setAlpha(255 - (getSelected().offset * 12));
                    canvas.drawCircle(rect.centerX(), rect.centerY(), AppUtils.dpToPx(getSelected().offset * 3), this.highlightPaint);
                }

            }
        }
    }

    public int getColorRes() {
        return R.color.selected_station_start;
    }

    @Override
    public void update() {


        if (getSelected() != null) {
            if (getSelected() != null) {
                // The counter cycles 0 to 20 and back to 0, which keeps the alpha in draw
                // positive.
                if (getSelected().offset == 20) {
                    getSelected().offset = 0;
                } else {
                    getSelected().offset++;
                }
            }
        }

        overlayView.invalidate();
        // Reposting here keeps the animation running every 50 ms, and the overlay is invalidated
        // even when nothing is selected.
        handler.postDelayed(refreshTask, 50);
    }

    /**
     * Replaces any earlier selection with a new record rather than changing the current one.
     */
    synchronized public void select(int step, int x, int y) {
        Insets offset = new Insets();
        offset.min = x;
        offset.max = y;
        offset.step = step;
        selected = offset;
    }

    public Insets getSelected() {
        return selected;
    }

    public void attach(MapOverlayView overlayView) {
        this.overlayView = overlayView;
        this.selected = null;
    }
}
