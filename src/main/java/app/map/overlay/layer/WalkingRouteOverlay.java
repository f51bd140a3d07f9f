/*
 * Draws a walking route as a chain of LinkView segments on the overlay canvas. Each segment's grid
 * position is rescaled for the current map and placed on screen.
 */
package app.map.overlay.layer;

import android.graphics.Canvas;

import java.util.ArrayList;

import app.favourites.ConfigManager;
import app.map.overlay.LinkView;
import app.map.overlay.Point2;
import app.support.AppUtils;

import uk.co.teldera.isubway.SubwayApplication;

public class WalkingRouteOverlay extends Layer {
    public float scale;
    public ArrayList<LinkView> links;

    public Point2 startAnchor;
    public Point2 endAnchor;
    public int routeIndex = 0;

    public WalkingRouteOverlay() {
        super();
    }

    @Override
    public void update() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void draw(Canvas canvas) {
        // Holds the overlay's monitor for the whole pass over links.
        synchronized (this) {
            float prevX = 0;
            float prevY = 0;

            for (LinkView lv : links) {
                if (startAnchor == null && endAnchor == null)
                    continue;

                // Grid position after map rescaling, minus the summed anchor coordinates,
                // multiplied by the overlay scale.
                float xpos = (scaleCoordinate(lv.getXPos()) - (startAnchor.x + endAnchor.x)) * scale;
                float ypos = (scaleCoordinate(lv.getYPos()) - (startAnchor.y + endAnchor.y)) * scale;

                // Moving by the difference from the previous link keeps the total translation
                // equal to the current link's position; the last translation stays on the canvas
                // afterwards.
                canvas.translate(xpos - prevX, ypos - prevY);

                // LinkView applies the map scale type again on top of this factor.
                lv.setZoomScale(scale);
                lv.layout((int) (xpos), (int) (ypos), (int) (xpos), (int) (ypos));
                lv.draw(canvas);
                prevX = xpos;
                prevY = ypos;
            }
        }
    }

    /**
     * Uses integer arithmetic, multiplying before dividing for type 3 so that 5 becomes 15 and
     * then 7, not 3; type 1 turns 5 into 2.
     */
    public final int scaleCoordinate(int x) {
        int scale = AppUtils.getMapScaleType(SubwayApplication.instance.getResources(),
                ConfigManager.getInstance().getMap(routeIndex));

        switch (scale) {
            case 1:
                x /= 2;
                break;
            case 3:
                x *= 3;
                x /= 2;
                break;
            case 4:
                x *= 2;
                break;
        }

        return x;
    }

}
