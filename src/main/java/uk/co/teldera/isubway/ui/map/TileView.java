/*
 * Draws a tiled map as an Android view and lets the user pan it by dragging and zoom it by
 * pinching. A TileDelegate supplies the tile names, tile size, per-level bounds and level changes.
 * Shared state is centre (x, y and zoom level z), scale (stretch within a level) and origin
 * (canvas clip offset). onTouch changes centre and scale and posts a redraw; onDraw scales the
 * canvas, sizes the viewport, draws bitmaps from the shared TileCache and passes its offsets to
 * the overlay. setup must run before drawing or touch, since it sets the delegate and the handler.
 */
package uk.co.teldera.isubway.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import app.map.overlay.Point2;
import app.map.overlay.Rectangle;
import app.map.overlay.Size;
import app.map.overlay.layer.TileCache;
import app.support.AppUtils;

import org.json.JSONObject;

public class TileView extends View implements View.OnTouchListener {

	/**
	 * Supplies all map geometry; the view itself knows only pixels, scale and zoom level numbers.
	 */
	public interface TileDelegate {
		ArrayList<String> getVisibleTileNames(TileView tileView, Rectangle visible, int zoomLevel, Point2 scrollOffset, Size tileGrid);
		Size getTileSize(TileView tileView);
		void onTap(TileView tileView, int xFull, int yFull, int zoomLevel);

		boolean canZoomIn(TileView tileView, int z);
		boolean canZoomOut(TileView tileView, int z);

		Point2 zoomIn(TileView tileView, Point2 centre);
		Point2 zoomOut(TileView tileView, Point2 centre);

		Rectangle getBoundsForZoom(TileView tileView, int z);
		Point2 getCurrentCentre();

		void onLongPress();
		void onDragStart();
	}

	public TileDelegate delegate;
	public JSONObject config;
	public Size tileSize;

	public Handler handler;
	public boolean ready, dragged, pinching;
	public final Runnable longPressTask = new Runnable() {
		@Override
		public void run() {
			delegate.onLongPress();
		}
	};

	public int touchSlop, lastAction = -1;
	public Point2 touchStart = new Point2();
	public Point2 savedCentre = new Point2();
	public Paint tilePaint, overlayPaint;

	/**
	 * centre.z is the zoom level, and centre.x and centre.y are checked against the delegate's
	 * bounds for that level.
	 */
	public Point2 dragOffset = new Point2(), centre = new Point2(0, 0, 1);
	/**
	 * origin is the top-left of the scaled canvas clip; it is added to viewport positions for
	 * clamping, zoom fitting and tap coordinates.
	 */
	public Point2 origin = new Point2(0, 0, 0);

	public Rectangle viewport = new Rectangle();
	public MapOverlayView overlay;

	public Point2 pinchCentre = new Point2();
	public float pinchStartDistance = 1;
	/**
	 * adjustZoom keeps scale between 0.5 and 4 by switching zoom levels.
	 */
	public float scale = 1;

	// reusable tracking objects to save allocs
	public Point2 scrollOffset = new Point2();
	public Size tileGrid = new Size();
	public Rect clipRect = new Rect();
	public Rectangle viewportRect = new Rectangle();

	public boolean longPressed = false;

	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tilePaint = new Paint();
		tilePaint.setAntiAlias(true);
		tilePaint.setFilterBitmap(true);
		overlayPaint = new Paint();
	}

	/**
	 * Trades scale for zoom levels. Above 4 it asks the delegate to zoom in and resets scale to
	 * 0.5, or clamps scale to 4 if the delegate refuses. Below 0.5 it zooms out and sets scale to
	 * 4, or clamps to 0.5. Between 0.5 and 1, a viewport larger than the level bounds is refitted
	 * and the method returns true. That refit is the only path that returns true.
	 */
	public final boolean adjustZoom() {
		boolean b = false;

		if (scale > 1) {
			if (scale > 4) {
				if (delegate.canZoomIn(this, centre.z)) {
					if (delegate.canZoomIn(this, centre.z)) {
						centre = delegate.zoomIn(this, centre);
						scale = 0.5f;
						refreshCentre();
					}
					// Keeps the drag snapshot on the new level so the next move restores the right
					// z.
					savedCentre.z = centre.z;
				} else {
					scale = 4f;
				}
			}
		} else if (scale < 1) {
			if (scale < 0.5f) {
				if (delegate.canZoomOut(this, centre.z)) {
					if (delegate.canZoomOut(this, centre.z)) {
						centre = delegate.zoomOut(this, centre);
						scale = 4f;
						refreshCentre();
					}
					savedCentre.z = centre.z;
				} else {
					scale = 0.5f;
				}
			} else {
				Rectangle bounds = getZoomBounds(centre.z);
				Rectangle visible = getViewportAtCentre();
				visible.position.x += origin.x;
				visible.position.y += origin.y;

				// The axis that fits stays at 1, so min() picks 1. For example, with a viewport
				// 1000 wide, bounds 800 wide and scale 0.9, sx is 1.25 and the new scale is 1.
				float sx = 1, sy = 1;
				boolean scaled = false;
				if (visible.size.height > bounds.size.height) {
					sy = viewport.size.height / (float) bounds.size.height;
					scaled = true;
				}
				if (visible.size.width > bounds.size.width) {
					sx = viewport.size.width / (float) bounds.size.width;
					scaled = true;
				}
				if (scaled) {
					scale = Math.min(sx, sy);
					b = true;
				}
			}
		}

		// The visible size depends on scale, so the centre is clamped again after any change.
		refreshCentre();
		return b;
	}

	/**
	 * The delegate fills scrollOffset and tileGrid and returns tile names row by row. A tile's
	 * left edge is column * tile width - scrollOffset.x. With 256-pixel tiles and an offset of
	 * 100, column 2 sits at 412.
	 */
	public final void drawTiles(Rectangle visible, Canvas canvas) {
		if (tileSize == null) tileSize = delegate.getTileSize(this);
		ArrayList<String> tileMatrix = delegate.getVisibleTileNames(this, visible, centre.z, scrollOffset, tileGrid);

		if (tileMatrix != null) {
			visible.position.x += origin.x;
			visible.position.y += origin.y;

			for (int r = 0; r < tileGrid.height; r++) {
				for (int c = 0; c < tileGrid.width; c++) {
					int l = (c * tileSize.width - scrollOffset.x),
							t = r * tileSize.height - scrollOffset.y,
							rt = l + tileSize.width,
							b = t + tileSize.height;

						String tile = tileMatrix.get(r * tileGrid.width + c);

						// Null names and tiles outside the clip are skipped.
						if (tile != null && !canvas.quickReject(Float.valueOf(l), Float.valueOf(t), Integer.valueOf(rt), Integer.valueOf(b), Canvas.EdgeType.BW)) {
							try {
								// During a drag, the plain paint without bitmap filtering is used.
								if (!dragged) canvas.drawBitmap(getTile(tile), Float.valueOf(l), Float.valueOf(t), tilePaint);
								else canvas.drawBitmap(getTile(tile), Float.valueOf(l), Float.valueOf(t), overlayPaint);
							} catch (Exception ex) {
							}
						}
				}
			}
		}
	}

	/**
	 * Looks in the shared TileCache, loads on a miss, then checks the cache again. The loaded
	 * bitmap is stored only if it is non-null and no entry appeared meanwhile. Either way the
	 * freshly loaded bitmap is returned.
	 */
	public final Bitmap getTile(String filename) {
		TileCache c = TileCache.getInstance();
		Bitmap b = c.bitmaps.get(filename);

		if (b == null) {
			b = AppUtils.loadBitmap(filename);
			Bitmap b2 = c.bitmaps.get(filename);
			if (b2 == null) if (b != null) c.bitmaps.put(filename, b);
		}

		return b;
	}

	/**
	 * Shifts centre in place so the viewport stays inside the level bounds, or centres the bounds
	 * when the viewport is wider. With bounds at x 0 and width 800, and a visible area at x -50
	 * and width 1000, ox = 50 + (-100) = -50.
	 */
	public Point2 clampCentre(Point2 centre) {
		Rectangle bounds = getZoomBounds(centre.z);
		Rectangle visible = getViewportAt(centre);
		visible.position.x += origin.x;
		visible.position.y += origin.y;

		int ox = 0, oy = 0;

		if (bounds.size.width < visible.size.width) {
			ox = (bounds.position.x - visible.position.x) + (bounds.size.width - visible.size.width) / 2;
		} else if (visible.position.x < bounds.position.x) {
			// For example, a visible area starting at x -30 over bounds starting at 0 gives ox =
			// 30.
			ox = bounds.position.x - visible.position.x;
		} else if (visible.getRight() > bounds.getRight()) {
			ox = bounds.getRight() - visible.getRight();
		}

		if (bounds.size.height < visible.size.height) {
			oy = (bounds.position.y - visible.position.y) + (bounds.size.height - visible.size.height) / 2;
		} else if (visible.position.y < bounds.position.y) {
			oy = bounds.position.y - visible.position.y;
		} else if (visible.getBottom() > bounds.getBottom()) {
			oy = bounds.getBottom() - visible.getBottom();
		}

		centre.x += ox;
		centre.y += oy;

		return centre;
	}

	public final void refreshCentre() {
		centre = clampCentre(centre);
	}
	
	/* Public methods */

	public void setup(TileDelegate delegate, JSONObject config) {
		this.delegate = delegate;
		this.config = config;

		// The view handles its own touches through onTouch.
		setOnTouchListener(this);
		setClickable(true);
		setFocusableInTouchMode(true);

        // drag threshold of 5dp
        touchSlop = (int)(5f * getContext().getResources().getDisplayMetrics().density);
		
		setDrawingCacheEnabled(false);
		setWillNotCacheDrawing(false);
		setWillNotDraw(false);
		
		// onDraw returns early until this flag is set. The handler is used by onTouch to cancel
		// longPressTask.
		ready = true;
		handler = new Handler();
	}

	public Rectangle getZoomBounds(int z) {
		return delegate.getBoundsForZoom(this, z);
	}

	public Point2 getCentre() {
		return this.centre;
	}

	public JSONObject getConfig() {
		return this.config;
	}

	public Rectangle getVisibleRectangle() {
		return getViewportAtCentre();
	}

	public int getZoomLevel() {
		return centre.z;
	}

	public final Rectangle getViewportAtCentre() { return getViewportAt(centre); }

	/**
	 * Moves the shared viewport to the given centre, then returns a copy shrunk by scale. A view
	 * 1000 pixels wide at scale 2 covers 500 map units.
	 */
	public final Rectangle getViewportAt(Point2 centre) {
		viewport.setCentre(centre);
		Rectangle sized = new Rectangle();
		sized.set(viewport);
		sized.size.width /= scale;
		sized.size.height /= scale;
		return sized;
	}
	
	/**
	 * Needs at least two pointers and measures the first two in unscaled units.
	 */
	public final float getPinchDistance(MotionEvent event) {
		float x = (event.getX(0) - event.getX(1)) / scale;
		float y = (event.getY(0) - event.getY(1)) / scale;
		return (float) Math.sqrt(x * x + y * y);
	}

	/* Overridden methods */

	@Override
	synchronized public void onDraw(Canvas canvas) {
		if (!ready || isInEditMode()) return;
		// longPressed is set when a pinch starts, so level switches also happen while drawing.
		if (longPressed) adjustZoom();

		// Scaling about the view centre makes the clip bounds read below give the scaled top-left,
		// which becomes origin.
		canvas.scale(scale, scale, viewport.size.width / 2, viewport.size.height / 2);

		boolean shouldDraw = canvas.getClipBounds(clipRect);

		// Pass values back to views drawn on top
		origin.x = clipRect.left;
		origin.y = clipRect.top;

		viewport.setCentre(centre);
		viewportRect.set(viewport);
		viewportRect.size.width /= scale;
		viewportRect.size.height /= scale;

		if (shouldDraw) {
			drawTiles(viewportRect, canvas);
		}

        if (overlay != null) {
            overlay.updateOffsets(getViewportAtCentre().position, scale, origin);
            overlay.invalidate();
        }
	}

	@Override
	public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		// A zero size is ignored, so the viewport keeps its last real size.
		if (xNew != 0 && yNew != 0) {
			viewport.size.width = xNew;
			viewport.size.height = yNew;
		}
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
		v.performClick();
		// Touch points are divided by scale to convert them into map units.
		int x = (int) (event.getX() / scale);
		int y = (int) (event.getY() / scale);
		int np = event.getPointerCount();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchStart.x = x;
				touchStart.y = y;
				touchStart.z = 0;
				// Drags are measured from this snapshot, so offsets don't pile up between move
				// events.
				savedCentre.copyFrom(centre);
				break;
			case MotionEvent.ACTION_MOVE:
				// Pinch zoom
				if (np > 1) {
					float ds = getPinchDistance(event);
					// The reference distance doubles or halves as the fingers part or close. For
					// example, with a reference of 100 and ds of 250, the reference becomes 200
					// and scale is multiplied by sqrt(1.25), about 1.118.
					if (ds / 2 > pinchStartDistance) pinchStartDistance *= 2;
					else if (ds * 2 < pinchStartDistance) pinchStartDistance /= 2;
					if (ds > 10) {
						scale *= Math.sqrt(ds / pinchStartDistance);
						// After a refit the reference becomes the current distance, so the next
						// step starts from there.
						if (adjustZoom()) pinchStartDistance = ds;
					}
				} else if (!pinching) {
					// Move
					dragOffset.z = centre.z;
					dragOffset.x = x;
					dragOffset.y = y;
					dragOffset.x -= touchStart.x;
					dragOffset.y -= touchStart.y;
					// Movement counts only past touchSlop. Moving the finger 20 units right then
					// moves the centre 20 units left of the snapshot.
					if (Math.abs(dragOffset.x) > touchSlop || Math.abs(dragOffset.y) > touchSlop) {
						dragged = true;
						centre.copyFrom(savedCentre);
						centre.x -= dragOffset.x;
						centre.y -= dragOffset.y;
						refreshCentre();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Notify the delegate unless the touch ended right after going down
				if (lastAction != MotionEvent.ACTION_DOWN) delegate.onLongPress();
				// A tap is reported only without a drag or pinch, converted to full-level
				// coordinates by adding the viewport position and origin.
				if (!dragged && !longPressed) {
					Rectangle visible = getViewportAtCentre();
					delegate.onTap(this, visible.position.x + x + origin.x, visible.position.y + y + origin.y, centre.z);
				}
				dragged = false;
				longPressed = false;
				pinching = false;
				delegate.getCurrentCentre();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A pinch starts only if the two fingers are more than 10 pixels apart.
				pinchStartDistance = getPinchDistance(event);
				if (pinchStartDistance > 10) {
					pinching = true;
					longPressed = true;
					pinchCentre.set((int)((event.getX(0) + event.getX(1)) / scale/ 2), (int)((event.getY(0) + event.getY(1)) / scale/2), centre.z);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				delegate.onLongPress();
				break;
			default:
		}

		// The first non-up event after a down counts as the start of a drag and removes any
		// pending longPressTask.
		if (lastAction == MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP) {
			delegate.onDragStart();
			handler.removeCallbacks(longPressTask);
		}

		// The raw action is stored, including pointer index bits.
		lastAction = event.getAction();
		postInvalidate();

		// Returning false lets the view's normal touch handling run as well.
		return false;
    }
	
	/* Initialisers */

	public void setCentre(Point2 centre) {
		this.centre.x = centre.x;
		this.centre.y = centre.y;
		this.centre.z = centre.z;
		refreshCentre();
	}

	public void setOverlay(MapOverlayView overlay) {
		this.overlay = overlay;
	}

	/**
	 * The value is not checked here; the next adjustZoom or draw brings it back into range.
	 */
	public void setPinchZoom(float zoom) {
		this.scale = zoom;
	}
}
