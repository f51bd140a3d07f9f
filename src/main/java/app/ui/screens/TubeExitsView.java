/*
 * Custom view that draws a promotional badge: a lock bitmap, an arrow bitmap and a promotional
 * string in blue, inside a grey outline with a pointed right end. getContentWidth adds the two
 * bitmap widths, the measured text width and two-thirds of baseWidth. onMeasure and onDraw both
 * use that width, so the measured size and the drawn outline agree. Every size is a fixed dp value
 * converted to pixels once, when the class loads.
 */
package app.ui.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import app.support.AppUtils;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

public class TubeExitsView extends View {
    static {
        float density = SubwayApplication.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * These are pixel values. baselineY serves both as the preferred height in onMeasure and as
     * the reference for the text baseline and outline in onDraw.
     */
    public static final float baseWidth = AppUtils.dpToPx(32.0f);
    public static final float strokeWidth = AppUtils.dpToPx(1.0f);
    public static final float rowHeight = AppUtils.dpToPx(22.0f);
    public static final float tipInset = AppUtils.dpToPx(8.0f);
    public static final float textSize = AppUtils.dpToPx(17.0f);
    public static final float baselineY = AppUtils.dpToPx(28.0f);
    public final Paint paint = new Paint();
    public final Path borderPath = new Path();
    /**
     * Both bitmaps are decoded from drawable resources once per view instance, when it is
     * constructed.
     */
    public final Bitmap arrowBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.tube_exits_arrow_small);
    public final Bitmap lockBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.tube_exits_lock_small);

    public TubeExitsView(Context context) {
        super(context);
        this.paint.setTextSize(textSize);
    }

    /**
     * The text is measured with the current paint, so the result depends on its text size. The
     * constructor and onDraw set textSize before any call.
     */
    public final Rect getPromotionalTextBounds() {
        String string = getResources().getString(R.string.tube_exits_promotional_text);
        Rect rect = new Rect();
        this.paint.getTextBounds(string, 0, string.length(), rect);
        return rect;
    }

    public final int getContentWidth() {
        Rect promotionalTextBounds = getPromotionalTextBounds();
        // For example, a 40 px lock, a 40 px arrow and 200 px of text with baseWidth at 96 px give
        // 40+40+200+64 = 344 px. The int cast drops any fraction.
        return (int) ((((double) ((this.lockBitmap.getWidth() + this.arrowBitmap.getWidth()) + promotionalTextBounds.width())) + (((double) baseWidth) / 1.5d)));
    }

    @Override
    public void onDraw(Canvas canvas) {
        setBackgroundColor(Color.TRANSPARENT);
        // Fill style and text size are set again on every pass, because the end of onDraw leaves
        // the paint in stroke mode with width 2 and anti-aliasing on.
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTextSize(textSize);
        this.paint.setColor(Color.rgb(59, 113, 255));
        Rect promotionalTextBounds = getPromotionalTextBounds();
        // The division applies to top alone, giving bottom - top/2 in integer maths. Text bounds
        // are relative to the baseline, so top is negative. With top -30, bottom 8 and baselineY
        // 84, this gives 84 - (8 + 15) + 2 = 63.
        int textBaseline = (int) (baselineY - (promotionalTextBounds.bottom - promotionalTextBounds.top / 2) + 2.0f);
        // Both bitmaps rest their bottoms on the text baseline. The lock starts two stroke widths
        // in and the arrow follows it; the text starts four stroke widths in plus both bitmap
        // widths.
        canvas.drawBitmap(this.lockBitmap, (strokeWidth * 2.0f), (float) (textBaseline - this.lockBitmap.getHeight()), this.paint);
        canvas.drawBitmap(this.arrowBitmap, ((strokeWidth * 2.0f) + ((float) this.lockBitmap.getWidth())), (float) (textBaseline - this.arrowBitmap.getHeight()), this.paint);
        canvas.drawText(getResources().getString(R.string.tube_exits_promotional_text), ((strokeWidth * 4.0f) + ((float) (this.arrowBitmap.getWidth() + this.lockBitmap.getWidth()))), (float) textBaseline, this.paint);
        this.paint.setColor(Color.GRAY);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2.0f);
        int contentWidth = getContentWidth();
        float height = rowHeight;
        // Outline with a pointed right end around the bitmaps and text
        this.borderPath.reset();
        Path path = this.borderPath;
        // The outline is centred within baselineY. For example, baselineY 84 and height 66 give
        // top (18 / 2) + 1 = 10 and bottom 76.
        float top = (int) ((baselineY - height) / 2.0f) + 1;
        path.moveTo(0.0f, top);
        // The path traces a pentagon. The top edge stops tipInset short of contentWidth, a point
        // sits at mid-height on the right edge, and the bottom edge runs back to x = 0.
        this.borderPath.lineTo(((float) contentWidth) - tipInset, top);
        path = this.borderPath;
        float right = (float) contentWidth;
        path.lineTo(right, top + (height / 2.0f));
        path = this.borderPath;
        float bottom = top + height;
        path.lineTo(right - tipInset, bottom);
        this.borderPath.lineTo(0.0f, bottom);
        this.borderPath.lineTo(0.0f, top);
        this.borderPath.close();
        canvas.drawPath(this.borderPath, this.paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = getContentWidth();
        int contentHeight = (int) baselineY;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST, which caps the content width at the available
        // size. EXACTLY takes the given size, and UNSPECIFIED keeps the content width.
        if (widthMode != Integer.MIN_VALUE) {
            if (widthMode == MeasureSpec.EXACTLY) {
                contentWidth = widthSize;
            }
        } else {
            contentWidth = Math.min(contentWidth, widthSize);
        }
        // Height follows the same rules, with baselineY as the preferred height.
        if (heightMode == MeasureSpec.EXACTLY) {
            contentHeight = heightSize;
        } else if (heightMode == Integer.MIN_VALUE) {
            contentHeight = Math.min(contentHeight, heightSize);
        }
        setMeasuredDimension(contentWidth, contentHeight);
    }
}
