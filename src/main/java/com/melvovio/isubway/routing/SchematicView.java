/*
 * Draws one segment of a vertical route diagram as a column in a narrow view: a colored line bar,
 * stop dots, transfer rings, or dotted and pill-shaped markers for walking legs. Each instance
 * holds a stage number, set from a styled attribute in the constructor or by setLineInfo, and
 * onDraw switches on it to pick the shape, so rows stacked one above another can form one
 * continuous diagram. Colors flow from RouteLineInfo or attributes into fields, then through
 * updatePaints into Paint objects that onDraw reads. The walking color and its paint are static,
 * so every instance shares them, and the last updatePaints call on any instance decides how
 * walking markers look everywhere.
 */
package com.melvovio.isubway.routing;

import util.DensityUtils;

import logging.AppLog;

import model.RouteLineInfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import attrs.StyleableAttrs;

import com.melvovio.isubway.R;

public class SchematicView extends View {

    /**
     * Shared by all instances; any instance's updatePaints rewrites its color.
     */
    public static final Paint walkingPaint = new Paint();

    /**
     * Every shape is centered on x = diameter / 2, 19dp, so content stays laid out for a 38dp
     * column even when the parent gives a wider view.
     */
    public final float diameter = DensityUtils.dpToPx(38);
    public final float lineWidth = DensityUtils.dpToPx(20);
    public final float dotRadius = DensityUtils.dpToPx(8);
    public final float intermediateRadius  = DensityUtils.dpToPx(4);
    public final float outerRingRadius = DensityUtils.dpToPx(16);
    public final float innerRingRadius = DensityUtils.dpToPx(12);
    /**
     * markerSize is 85 percent of the 20dp line width, 17dp, and innerMarkerSize is 6dp less,
     * 11dp; walking dots use the first as diameter, the white center of a walking ring the second.
     */
    public final float markerSize  = lineWidth * .85f;
    public final float innerMarkerSize =  markerSize - DensityUtils.dpToPx(6);
    public final float padding  = DensityUtils.dpToPx(1);

    /**
     * White is read by updatePaints as unset and replaced with the soft_blue resource;
     * setWalkingLineInfo and the constructor's attribute overwrite it for all instances.
     */
    public static int walkingLineColor = Color.WHITE;

    public int lineColor;
    public final Paint linePaint = new Paint();
    public final Paint dotPaint = new Paint();
    public final Paint ringPaint = new Paint();
    public final Paint inactivePaint = new Paint();
    /**
     * Stages 1 to 11 each select a shape in onDraw; any other value, such as 0 left by an
     * attribute outside 0..10, draws nothing.
     */
    public int stage;

    /**
     * 구간표시
     */
    public static void setWalkingLineInfo(RouteLineInfo info) {
        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so the entry
        // must be a color string such as #RRGGBB. walkingPaint keeps its old color until some
        // instance next calls updatePaints.
        walkingLineColor = Color.parseColor(info.json.optString("line_background_color"));
    }

    public SchematicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // result is not used
        DensityUtils.dpToPx(15);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.attributes, 0, 0);
        try {
            int transfer_style = 0;
            // Index 1 is this view's line color, defaulting to opaque black; index 0 overwrites
            // the shared walking color, keeping the current one when absent, so inflating any view
            // that sets it changes walking markers in all views.
            this.lineColor = a.getColor(1, 0xFF000000);
            walkingLineColor = a.getColor(0, walkingLineColor);
            // attribute values 0..10 select stages 1..11; any other value leaves the stage unchanged
            switch (a.getInt(2, transfer_style)) {
                case 0:  stage = 1; break;
                case 1:  stage = 2; break;
                case 2:  stage = 3; break;
                case 3:  stage = 4; break;
                case 4:  stage = 5; break;
                case 5:  stage = 6; break;
                case 6:  stage = 7; break;
                case 7:  stage = 8; break;
                case 8:  stage = 9; break;
                case 9:  stage = 10; break;
                case 10: stage = 11; break;
            }

            // Runs after both colors are read, since it copies the fields into the paints.
            updatePaints();
        } finally {
            a.recycle();
        }
    }

    /**
     * The same color parsing rule as setWalkingLineInfo applies; stage is stored as given, with no
     * 0..10 to 1..11 mapping as on the attribute path.
     */
    public final void setLineInfo(RouteLineInfo info , int stage) {
        lineColor = Color.parseColor(info.json.optString("line_background_color"));
        this.stage = stage;
        updatePaints();
    }

    /**
     * Sets every paint to full alpha after its color, so a color with transparency such as
     * #80FF0000 still draws opaque. Dots are white, rings black, inactive grey.
     */
    public final void updatePaints() {
        linePaint.setColor(lineColor);
        linePaint.setAlpha(0xff);
        linePaint.setAntiAlias(true);

        // A walking color that really is white is drawn soft blue, since white doubles as the
        // unset value.
        if(walkingLineColor!= Color.WHITE) {
            walkingPaint.setColor(walkingLineColor);
        } else {
            int color = getResources().getColor(R.color.soft_blue, null);
            walkingPaint.setColor(color);
        }

        walkingPaint.setAlpha(0xff);
        walkingPaint.setAntiAlias(true);

        dotPaint.setColor(0xffffffff);
        dotPaint.setAlpha(0xff);
        dotPaint.setAntiAlias(true);

        ringPaint.setColor(0xff000000);
        ringPaint.setAlpha(0xff);
        ringPaint.setAntiAlias(true);

        inactivePaint.setColor(0xff444444);
        inactivePaint.setAlpha(0xff);
        inactivePaint.setAntiAlias(true);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // In the layout editor preview, paints are refreshed on each draw.
        if (this.isInEditMode()) {
            updatePaints();
        }

        int desired = this.stage;
        Paint circle = dotPaint;
        Paint line = linePaint;

        // Stage 1: the bar starts at a rounded cap whose center is padding plus half the line
        // width, about 11dp, below the top, runs to the bottom, and has an 8dp-radius white dot on
        // the cap.
        if (desired == 1) {
            // With diameter 38dp and line width 20dp, left is 9dp and right 29dp; most branches
            // reuse these bounds.
            float left = (diameter / 2) - (lineWidth / 2);
            float right = (diameter / 2) + (lineWidth / 2);
            float top = padding + (lineWidth / 2);
            float bottom = getHeight();

            AppLog.info("SchematicView","start left["+left +"] right ["+right +"] " +
                    "top["+top +"] " +
                    "bottom["+bottom +"]"  );

            canvas.drawRect(left, top, right, bottom, line);
            canvas.drawCircle((diameter / 2), top, lineWidth / 2, line);
            canvas.drawCircle((diameter / 2), top, dotRadius, circle);
            return;
        }

        // A transfer ring is a black disk of radius 16dp under a white disk of radius 12dp,
        // leaving a 4dp black band that sticks out past the 10dp half-width of the bar.
        Paint ring = ringPaint;
        Paint ring2 = dotPaint;
        float r2 = innerRingRadius;
        float r1 = outerRingRadius;


        // Stage 2: bar from mid-height down to the bottom, with a round cap and a ring at
        // mid-height.
        if (desired == 2) {
            float left = (diameter / 2) - (lineWidth / 2);
            float right = (diameter / 2) + (lineWidth / 2);
            float top = getHeight() / 2;
            float bottom = getHeight();
            AppLog.info("SchematicView", "start from change left["+left +"] right ["+right +"] " +
                    "top["+top +"] " +
                    "bottom["+bottom +"]"  );

            canvas.drawRect(left, top, right, bottom, line);
            canvas.drawCircle((diameter / 2), top, lineWidth / 2, line);
            getResources();
            canvas.drawCircle((diameter / 2), top, r1, ring);
            canvas.drawCircle((diameter / 2), top, r2, ring2);

        } else if (desired == 3) {
            // Stage 3: plain bar over the full height.
            float left = (diameter / 2) - (lineWidth / 2);
            float right = (diameter / 2) + (lineWidth / 2);
            float top = 0;
            float bottom = getHeight();

            AppLog.info("SchematicView", "line left["+left +"] right ["+right +"] " +
                    "top["+top +"] " +
                    "bottom["+bottom +"]"  );

            canvas.drawRect(left, top, right, bottom, line);
        } else if (desired == 4) {
            // Stage 4: full-height bar with a 4dp-radius white dot at mid-height.
            float left = (diameter / 2) - (lineWidth / 2);
            float right = (diameter / 2) + (lineWidth / 2);
            float top = 0;
            float bottom = getHeight();

            AppLog.info("SchematicView", "intermediate left["+left +"] right ["+right +"] " +
                    "top["+top +"] " +
                    "bottom["+bottom +"]"  );

            canvas.drawRect(left, top, right, bottom, line);
            canvas.drawCircle((diameter / 2), bottom / 2, intermediateRadius, circle);
        } else if (desired == 5) {
            // Stage 5: mirror of stage 2, bar from the top to mid-height with the ring there; the
            // names top and bottom are swapped here and in the log.
            float left = (diameter / 2) - (lineWidth / 2);
            float right = (diameter / 2) + (lineWidth / 2);
            float top = getHeight() / 2;
            float bottom = 0;

            AppLog.info("SchematicView", "end to change left["+left +"] right ["+right +"] " +
                    "top["+bottom +"] " +
                    "bottom["+top +"]"  );

            canvas.drawRect(left, bottom, right, top, line);
            canvas.drawCircle((diameter / 2), top, lineWidth / 2, line);
            getResources();
            canvas.drawCircle((diameter / 2), top, r1, ring);
            canvas.drawCircle((diameter / 2), top, r2, ring2);

        } else if (desired == 6) {
            // Stage 6: mirror of stage 1; the bar ends at a cap whose center is about 11dp above
            // the bottom, carrying the 8dp white dot.
            float left = (diameter / 2) - (lineWidth / 2);
            float right = (diameter / 2) + (lineWidth / 2);
            float top = 0;
            float bottom = getHeight() - (padding + (lineWidth / 2));

            AppLog.info("SchematicView", "end left["+left +"] right ["+right +"] " +
                    "top["+top +"] " +
                    "bottom["+bottom +"]"  );

            canvas.drawRect(left, top, right, bottom, line);
            canvas.drawCircle((diameter / 2), bottom, lineWidth / 2, line);
            canvas.drawCircle((diameter / 2), bottom, dotRadius, circle);
        }

        //WALKING
        else {
            // Stages 7 to 11 draw in the shared walkingPaint; any other unmatched stage reaches
            // here and draws nothing.
            Paint marker = walkingPaint;
            float size = markerSize;

            if (desired == 7) {
                float left = (diameter / 2) - (lineWidth / 2);
                float right = (diameter / 2) + (lineWidth / 2);
                float top = 0;
                float bottom = getHeight();

                AppLog.info("SchematicView","walking left["+left +"] right ["+right +"] " +
                        "top["+top +"] " +
                        "bottom["+bottom +"]"  );


                // Dots are one markerSize plus two paddings apart, 19dp; at density 1 a 95 px
                // height gives 95 / 19 = 5 dots.
                int dotCount = (int) ((bottom - top) / (size + padding*2.0f));

                int y;
                int count = 0;
                // y is an int, so the start and each step truncate: for that example centers land
                // at 9, 28, 47, 66 and 85, the last dot ending at 93.5 inside the height.
                for (y = (int) (top + (padding + (size / 2))); count < dotCount; y += (size + padding*2.0f)) {
                    canvas.drawCircle((diameter / 2), y, size / 2, marker);
                    ++count;

                }

            } else if (desired == 8) {
                // Stage 8: a 17dp-wide pill whose rect runs from one marker radius plus padding
                // below the top to one radius above the bottom, with round ends.
                float left = (diameter / 2) - (size / 2);
                float right = (diameter / 2) + (size / 2);
                float top = (size / 2) + padding;
                float bottom = getHeight() - (size / 2);

                AppLog.info("SchematicView", "wait left["+left +"] right ["+right +"] " +
                        "top["+top +"] " +
                        "bottom["+bottom +"]"  );

                canvas.drawRect(left, top, right, bottom, marker);
                canvas.drawCircle((diameter / 2), top, size / 2, marker);
                canvas.drawCircle((diameter / 2), bottom, size / 2, marker);
            }
            else if (desired == 9 ||
                    desired == 10 ||
                    desired == 11)
            {
                // Exactly two walking dots from the top, 19dp apart, whatever the height; these
                // bounds are only logged.
                float left = (diameter / 2) - (lineWidth / 2);
                float right = (diameter / 2) + (lineWidth / 2);
                float top = 0;
                float bottom = getHeight();

                AppLog.info("SchematicView", "walking left["+left +"] right ["+right +"] " +
                        "top["+top +"] " +
                        "bottom["+bottom +"]"  );

                float center = size / 2;
                int y = (int) (center + padding);

                // index of the dot drawn as a ring: the first for stage 11, the second otherwise
                int step = 0;
                if( desired != 11 ) {
                    step = 1;
                }

                // For stages 9 and 10 the first dot is plain and the second a black 8.5dp disk
                // with an 11dp white center; stage 11 swaps them.
                int count = 0;
                while( count < 2 ) {
                    if( step == count) {
                        canvas.drawCircle((diameter / 2), y, center, ring);
                        canvas.drawCircle((diameter / 2), y, innerMarkerSize / 2, circle);
                    } else {
                        canvas.drawCircle((diameter / 2), y, center, marker);
                    }
                    y += padding*2.0f + size;
                    ++count;
                }
            }


        }
    }

    /**
     * Asks for a 38dp square: EXACTLY takes the parent's size, AT_MOST caps 38dp by the limit,
     * UNSPECIFIED takes 38dp. At density 1 an AT_MOST height of 20 px gives 20, so rows taller
     * than 38dp need an exact height from the parent.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float desiredWidth = diameter;
        float desiredHeight = diameter;
        int widthMode = android.view.View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = android.view.View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min((int) desiredWidth, widthSize);
        } else {
            width = (int)desiredWidth;
        }

        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min((int) desiredHeight, heightSize);
        } else {
            height = (int)desiredHeight;
        }

        StringBuilder b = new StringBuilder();
        b.append("diameter [").append(diameter).append("] ").append("widthMode[").append(widthMode).append("] ")
                .append("widthSize[").append(widthSize).append("] ").append("heightMode[").append(heightMode).append("] ")
                .append("heightSize[").append(heightSize).append("]");

        AppLog.info("SchematicView", b.toString() );
        setMeasuredDimension(width, height);
    }
}
