/*
 * A view that holds an ordered list of Layer objects and draws each one onto its canvas in list
 * order. It also drives their refresh by posting or cancelling each layer's refreshTask on that
 * layer's handler. start and stop flip the running flag, so repeated calls neither post twice nor
 * cancel twice. clearOverlays stops the layers, cancels pending refreshes and empties the list.
 * updateOffsets copies pan and zoom values into the walking-route layers. Methods that change the
 * list are synchronized on the view, while onDraw, updateOffsets and the lookups iterate without
 * that lock.
 */
package uk.co.teldera.isubway.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import app.map.overlay.Point2;
import app.map.overlay.layer.Layer;
import app.map.overlay.layer.StationOverlay;
import app.map.overlay.layer.RouteTextFormatter;
import app.map.overlay.layer.WalkingRouteOverlay;

import uk.co.teldera.tokyometro.R;

public class MapOverlayView extends View {

	public ArrayList<Layer> overlays;
	public Paint paint;
	public Point2 offset;
	public float pinchZoomScale;
	public Point2 canvasOffset;
	public boolean running;

	public MapOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		synchronized(this) {
			// In the layout editor's preview, overlays and paint stay null; onDraw checks the same
			// flag, so it never touches them there.
			if (!this.isInEditMode()) {
				this.overlays = new ArrayList<Layer>();
				paint = new Paint();
				paint.setFilterBitmap(true);
				paint.setAntiAlias(true);
			}
		}
	}

	public synchronized void addOverlay(Layer overlay) {
		overlays.add(overlay);
	}

	public synchronized void clearOverlays() {
		pauseOverlays();
		setBackgroundColor(getContext().getColor(R.color.transparent));
		Iterator<Layer> iterator = overlays.iterator();
		while (iterator.hasNext()) {
			Layer overlay = iterator.next();
			overlay.handler.removeCallbacks(overlay.refreshTask);
		}
		overlays.clear();
	}  

	public synchronized void pauseOverlays() {
		Iterator<Layer> iterator = overlays.iterator();
		while (iterator.hasNext()) {
			Layer overlay = iterator.next();
			overlay.stop();
		}
	}

	/**
	 * Only WalkingRouteOverlay layers receive these values: offset becomes startAnchor, scale
	 * becomes scale, and canvasOffset becomes endAnchor. The same Point2 objects are assigned, not
	 * copies.
	 */
	public void updateOffsets(Point2 offset, float scale, Point2 canvasOffset) {
		this.offset = offset;
		this.pinchZoomScale = scale;
		this.canvasOffset = canvasOffset;

		Iterator<Layer> iterator = overlays.iterator();
		while (iterator.hasNext()) {
			Layer overlay = iterator.next();
			if (overlay instanceof WalkingRouteOverlay) {
				WalkingRouteOverlay walkingOverlay = (WalkingRouteOverlay) overlay;
				walkingOverlay.startAnchor = this.offset;
				walkingOverlay.scale = this.pinchZoomScale;
				walkingOverlay.endAnchor = this.canvasOffset;
			}
		}
	}

	public synchronized void start() {
		// Posts each layer's refreshTask once. A layer added after start is not posted until a
		// later stop and start.
		if (!running) {
			Iterator<Layer> iterator = overlays.iterator();
			while (iterator.hasNext()) {
				Layer overlay = iterator.next();
				overlay.handler.post(overlay.refreshTask);
			}
			running = true;
		}
	}

	public synchronized void stop() {
		if (running) {
			// The flag is cleared before the callbacks are removed, which lets a later start post
			// again.
			running = false;

			Iterator<Layer> iterator = overlays.iterator();
			while (iterator.hasNext()) {
				Layer overlay = iterator.next();
				overlay.handler.removeCallbacks(overlay.refreshTask);
			}
		}
	}
	
	public float getDensityScale() {
		return getResources().getDisplayMetrics().density;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * Returns the first matching layer in insertion order, or null if there is none;
	 * getSelectedStationOverlay works the same way for StationOverlay.
	 */
	public RouteTextFormatter getRouteOverlay() {
		Iterator<Layer> iterator = overlays.iterator();
		while (iterator.hasNext()) {
			Layer overlay = iterator.next();
			if (overlay instanceof RouteTextFormatter)
				return (RouteTextFormatter) overlay;
		}
		return null;
	}
	
	public StationOverlay getSelectedStationOverlay() {
		Iterator<Layer> iterator = overlays.iterator();
		while (iterator.hasNext()) {
			Layer overlay = iterator.next();
			if (overlay instanceof StationOverlay)
				return (StationOverlay) overlay;
		}
		return null;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!this.isInEditMode()) {
			// Layers are drawn in list order, so a later layer paints over earlier ones.
			Iterator<Layer> iterator = overlays.iterator();
			while (iterator.hasNext()) {
				Layer overlay = iterator.next();
				overlay.draw(canvas);
			}
		}
	}

	@Override
	public void setBackground(Drawable drawable) {
		super.setBackground(drawable);
	}
}
