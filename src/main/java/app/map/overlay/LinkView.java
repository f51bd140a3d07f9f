/*
 * Draws one route link as a black line between its two nodes, with a white dot ringed in black at
 * each end and the link's stop count as a label beside the segment. The constructor turns the two
 * node positions into coordinates relative to the link's bounding-box corner (xPos, yPos). onDraw
 * multiplies every coordinate, width and radius by zoomScale. That value starts at 1 and is
 * replaced by setZoomScale, which adjusts the caller's factor by the first map's scale type.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import app.favourites.ConfigManager;
import app.data.loader.RouteLink;
import app.support.AppUtils;

import uk.co.teldera.isubway.SubwayApplication;

public class LinkView extends View {


    /**
     * Base dot radius of one dp in pixels; end dots are drawn at twice this, then multiplied by
     * zoomScale.
     */
    public final static float dotRadiusUnit;
    /**
     * Line width of three dp in pixels, multiplied by zoomScale at draw time.
     */
    public final static float strokeWidth;

    static {
        // Runs once when the class loads, so the application context must already exist the first
        // time LinkView is touched.
        DisplayMetrics displayMetrics = SubwayApplication.getContext().getResources().getDisplayMetrics();
        dotRadiusUnit = AppUtils.dpToPx(1);
        strokeWidth = AppUtils.dpToPx(3);
    }

    /**
     * Both points are relative to (xPos, yPos); startPoint is always the node with the smaller y.
     */
    public Point2 startPoint, endPoint;
    public RouteLink link;
    public final Paint paint = new Paint();
    /**
     * Top-left corner of the link's bounding box in node coordinates, which WalkingRouteOverlay
     * reads through the getters to place the view.
     */
    public int xPos, yPos;
    public float zoomScale;
    public int getXPos(){
        return xPos;
    }
    public int getYPos(){ return yPos; }

    public LinkView(Context context, RouteLink link) {
        super(context);
        this.link = link;
        Point2 anchor;
        Point2 endAnchor;
        // the start point is the node with the smaller y
        if(link.fromNode.y > link.toNode.y) {
            anchor = link.toNode;
            endAnchor = link.fromNode;
        }
        else {
            anchor = link.fromNode;
            endAnchor = link.toNode;
        }
        // Example: fromNode (10, 50) and toNode (30, 20) give anchor toNode, xPos 10 and yPos 20,
        // so startPoint is (20, 0) and endPoint is (0, 30).
        xPos = Math.min(link.fromNode.x, link.toNode.x);
        yPos = Math.min(this.link.fromNode.y, this.link.toNode.y);
        startPoint = new Point2(anchor.x - xPos, anchor.y - yPos);
        this.endPoint = new Point2(endAnchor.x - xPos, endAnchor.y - yPos);
        zoomScale = 1.0f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        setBackgroundColor(Color.TRANSPARENT);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth * zoomScale);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(startPoint.x * zoomScale, startPoint.y * zoomScale, endPoint.x * zoomScale, endPoint.y * zoomScale, paint);
        // Black stroke circles are drawn first and white filled circles of the same radius over
        // them, so each end shows a white dot whose rim is the outer half of the black stroke.
        canvas.drawCircle(startPoint.x * zoomScale, startPoint.y * zoomScale, 2 * dotRadiusUnit * zoomScale, paint);
        canvas.drawCircle(endPoint.x * zoomScale, endPoint.y * zoomScale, 2 * dotRadiusUnit * zoomScale, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(startPoint.x * zoomScale, startPoint.y * zoomScale, 2 * dotRadiusUnit * zoomScale, paint);
        canvas.drawCircle(endPoint.x * zoomScale, endPoint.y * zoomScale, 2 * dotRadiusUnit * zoomScale, paint);
        String text = " " + link.stops;
        paint.setColor(Color.BLACK);

        paint.setTextSize(AppUtils.dpToPx(14 * zoomScale));

        paint.setTextAlign(Paint.Align.CENTER);

        // Rotating the start-to-end vector by 90 or 270 degrees gives a direction perpendicular to
        // the link, so the label sits beside the line rather than on it.
        double rotation = Math.toRadians(startPoint.y == endPoint.y ? 90 : 270);
        // These are the start-to-end differences, not midpoints; after dividing by hyp only their
        // direction is used.
        int midX = endPoint.x - startPoint.x;
        int midY = endPoint.y - startPoint.y;
        Rect bounds = new Rect();

        paint.getTextBounds(" " + link.stops, 0, (" " + link.stops).length(), bounds);

        double rotatedX = (midX * zoomScale) * Math.cos(rotation) - (midY * zoomScale) * Math.sin(rotation);
        double rotatedY = (midX * zoomScale) * Math.sin(rotation) + (midY * zoomScale) * Math.cos(rotation);
        double hyp = Math.hypot(rotatedX, rotatedY);
        // Example at zoom 1 with start (0, 0) and end (100, 0): the rotation is 90 degrees, the
        // rotated vector is about (0, 100), x is 50, and y is 1.5 times the text height, so the
        // label sits below the line's middle.
        int x = (int) ((((startPoint.x + endPoint.x) * zoomScale) / 2) + (rotatedX / hyp * bounds.width()));
        int y = (int) ((rotatedY / hyp * bounds.height()) + ((startPoint.y + endPoint.y) * zoomScale) / 2 + bounds.height() / 2);
        canvas.drawText(text, x, y, paint);

    }

    /**
     * Scale type 1 halves the factor, 3 multiplies it by 1.5 and 4 doubles it, while other types
     * keep it unchanged; for example, 2 with type 3 becomes 3.
     */
    public void setZoomScale(float scaleFactor) {
        int i = AppUtils.getMapScaleType(SubwayApplication.instance.getResources(), ConfigManager.getInstance().getMap(0));
        if (i == 1) {
            scaleFactor /= 2;
        } else if (i == 3) {
            scaleFactor *= 3;
            scaleFactor /= 2;
        } else if (i == 4) {
            scaleFactor *= 2;
        }
        zoomScale = scaleFactor;
    }
}
