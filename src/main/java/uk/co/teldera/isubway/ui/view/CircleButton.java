package uk.co.teldera.isubway.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import app.ui.screens.CustomNotificationSettingsFragment;
import app.support.AppUtils;
import app.support.Logger;

import uk.co.teldera.tokyometro.R;

/**
 * A circular button with an animated ring highlight and optional text.
 */
public class CircleButton extends AppCompatImageView {

    public interface OnPressListener {
    }

    /**
     * The colour of this button when not selected.
     */
    public int color = Color.BLACK;

    /**
     * The colour of this button when selected.
     */
    public int selectedColor;

    /**
     * The ring stroke width, in px.
     */
    public int strokeWidth;

    /**
     * The inner radius of the ring, in px.
     */
    public int ringRadius;

    /**
     * The outer radius, in px.
     */
    public int outerRadius;

    /**
     * The x coordinate of the center of the view.
     */
    public int centerX;

    /**
     * The y coordinate of the center of the view.
     */
    public int centerY;

    /**
     * The animation progress.
     */
    public float progress;

    /**
     * If this button is selected.
     */
    public boolean selected = false;

    /**
     * The animator for this view.
     */
    public ObjectAnimator animator;

    /**
     * The paint for drawing the default color.
     */
    public Paint fillPaint;

    /**
     * The paint for drawing the ring.
     */
    public Paint ringPaint;

    /**
     * The paint for drawing the text.
     */
    public Paint textPaint;

    /**
     * The item id of this button.
     */
    public String itemId;

    /**
     * If available, the text to display.
     */
    public String text;

    /**
     * The bounds of the text when drawn.
     */
    public final Rect textBounds = new Rect();

    /**
     * Listens for button presses.
     */
    public OnPressListener pressListener;

    public CircleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setClickable(true);

        // Set up paints.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(context.getColor(R.color.white));

        selectedColor = context.getColor(R.color.circle_button_selected_colour);
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setColor(context.getColor(R.color.circle_button_normal_colour));
        ringPaint.setStrokeWidth(strokeWidth);

        // Set up animation.
        int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // ObjectAnimator looks up get/setAnimationProgress by this property name, so renaming
        // those methods breaks the animation. The 0, 0 values are replaced before every start.
        animator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 0);
        animator.setDuration(animTime);
    }

    /**
     * Sets the colour of this button.
     *
     * @param newColor the new colour.
     */
    private void setColor(final int newColor) {
        this.color = newColor;
        fillPaint.setColor(this.color);
        ringPaint.setColor(this.color);
        // The alpha must follow setColor, because setColor also sets the alpha from the colour.
        ringPaint.setAlpha(75);
        invalidate();
    }

    public float getAnimationProgress() {
        return progress;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Draw fill.
        if (selected) {
            fillPaint.setColor(selectedColor);
        } else {
            fillPaint.setColor(color);
        }

        // The ring is drawn before the fill so the fill hides it while progress is 0.
        canvas.drawCircle(centerX, centerY, ringRadius + progress, ringPaint);
        canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, fillPaint);

        // Draw the text.
        if (text != null) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // The y value is the baseline, so adding half the text height centres the text
            // vertically.
            canvas.drawText(text, centerX - textBounds.width() / 2, centerY + textBounds.height() / 2, textPaint);
        }
        // The image is drawn over the circle and the text.
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        outerRadius = Math.min(w, h) / 2;
        // Example: a 100x80 px view at 2x density gives strokeWidth 8, outerRadius 40, ringRadius
        // 28 and fill radius 32. At rest the ring covers 24..32, under the fill. At full progress
        // it covers 32..40, just outside it.
        ringRadius = outerRadius - strokeWidth - strokeWidth / 2;
    }

    /**
     * Kept because it is only reached by reflection from the animator.
     */
    @Keep
    public void setAnimationProgress(final float animationProgress) {
        this.progress = animationProgress;
        invalidate();
    }

    /**
     * Sets the ID of this button.
     *
     * @param value the id.
     */
    public void setId(final String value) {
        this.itemId = value;
    }

    /**
     * Sets the press listener.
     *
     * @param theListener the listener.
     */
    public void setOnPressListener(final OnPressListener theListener) {
        this.pressListener = theListener;
    }

    @Override
    public void setPressed(final boolean pressed) {
        super.setPressed(pressed);
        // fillPaint is null until the constructor body creates it, so this guards earlier calls.
        if (fillPaint != null) {
            fillPaint.setColor(pressed ? selectedColor : color);
        }

        if (pressed) {
            // The selection toggles on press-down, not on release.
            setSelected(!selected);

            if (pressListener != null) {
                // Add or remove this button's id from the listener's selection.
                CustomNotificationSettingsFragment fragment = (CustomNotificationSettingsFragment) pressListener;
                Logger.debug("NotificationCustomSettingsFragment", "onPressed " + itemId + ", " + selected);
                // The contains checks keep selectedDays free of duplicates and in step with the
                // selected state.
                if (fragment.selectedDays.contains(itemId) && !selected) {
                    fragment.selectedDays.remove(itemId);
                    Logger.debug("NotificationCustomSettingsFragment", "onPressed remove");
                } else if (!fragment.selectedDays.contains(itemId) && selected) {
                    fragment.selectedDays.add(itemId);
                    Logger.debug("NotificationCustomSettingsFragment", "onPressed add");
                }
                fragment.updateDoneButton();
            }

            // This starts from the current progress so an interrupted shrink grows smoothly.
            animator.setFloatValues(progress, strokeWidth);
            animator.start();
        } else {
            // Release always shrinks from the full stroke width, even if the grow had not
            // finished.
            animator.setFloatValues(strokeWidth, 0);
            animator.start();
        }
    }

    /**
     * Selects this button.
     *
     * @param value true to select it.
     */
    @Override
    public void setSelected(final boolean value) {
        // This does not call super, so View's own selected state and redraw are untouched.
        this.selected = value;
    }

    /**
     * Sets the text for this button.
     *
     * @param value the new text.
     */
    public void setText(final String value) {
        this.text = value;
    }

    /**
     * Sets the text size.
     *
     * @param value the text size.
     */
    public void setTextSize(final float value) {
        textPaint.setTextSize(AppUtils.toPixelSize(value));
    }
}
