/*
 * Draws a horizontal progress bar with a percentage label above it. The bar is a LayerDrawable
 * that stacks a translucent white rounded background under a blue left-to-right gradient fill.
 * onDraw recomputes both drawables' bounds lazily from dirtyFlags bits, which onSizeChanged and
 * the setters raise. It then draws the label, shifts the canvas down by the text height plus the
 * gap, and draws the layers. Setters that change the label or its metrics call updateTextPaint to
 * re-measure textBounds, because both measuring and drawing read those bounds.
 */
package rock.paper.scissors.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;

public final class ProgressBarView extends View {

    /** Paint for the progress text. */
    public final Paint textPaint = new Paint();

    /** Bounds for the progress text. */
    public final Rect textBounds = new Rect();

    /**
     * Bar thickness in pixels: 8dp, converted once in the constructor and never changed
     * afterwards.
     */
    public final float barHeight;

    public final GradientDrawable backgroundDrawable;

    public final GradientDrawable progressDrawable;

    public final LayerDrawable layerDrawable;

    /** Progress text color. */
    public int progressTextColor = Color.BLACK;

    /** Progress text size in pixels. */
    public float progressTextSize;

    /**
     * Bit values for dirtyFlags; a set bit means onDraw must recompute the matching drawable's
     * bounds before drawing.
     */
    private static final int DIRTY_FLAG_PROGRESS = 1 << 1;
    private static final int DIRTY_FLAG_PROGRESS_DRAWABLE = 1 << 2;

    /**
     * Flags that indicate which fields need to be updated when invalidating
     * the view.
     */
    public int dirtyFlags = 7;

    /**
     * When false, onDraw skips the label, but layout and the canvas shift still reserve its height
     * and gap above the bar.
     */
    public boolean drawProgressText = true;

    /** Progress percentage, capped at 100. */
    public int progress;

    /**
     * Vertical space in pixels between the label and the bar; it also counts toward the minimum
     * height.
     */
    public float progressTextGap;
    /**
     * Corner radius in pixels shared by both drawables; onDraw also uses twice this value as the
     * fill's minimum width, so 0% still shows a stub two radii wide.
     */
    public float cornerRadius;

    public ProgressBarView(Context context) {
        super(context, null, 0);

        // The default 4dp radius is cast to whole pixels, while the gap and bar height below keep
        // their fractional values.
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        // scaledDensity follows the user's font-size setting, so the default of 12 behaves like
        // 12sp.
        progressTextSize = getResources().getDisplayMetrics().scaledDensity * 12;
        progressTextGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadius(cornerRadius);
        // The background is white at 20% alpha, because Math.round(255 * 0.2) = 51.
        backgroundDrawable.setColor(Color.argb(
                Math.round(255 * 0.2f), 255, 255, 255));

        progressDrawable = new GradientDrawable();
        progressDrawable.setCornerRadius(cornerRadius);
        progressDrawable.setGradientCenter(0.2f, 0.5f);
        progressDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        progressDrawable.setColors(new int[] {
                Color.parseColor("#4BC7FF"),
                Color.parseColor("#2496FF")
        });

        // Order matters: the background is drawn first and the progress fill on top of it.
        layerDrawable = new LayerDrawable(new Drawable[] {
                backgroundDrawable, progressDrawable
        });

        // Measures the initial "0%" label so that textBounds is filled before the first measure
        // pass.
        updateTextPaint();
    }

    private String getProgressText() {
        return progress + "%";
    }

    public GradientDrawable getProgressBackgroundDrawable() {
        return backgroundDrawable;
    }

    public GradientDrawable getProgressBarDrawable() {
        return progressDrawable;
    }

    @Override
    public int getSuggestedMinimumHeight() {
        int suggestedMinHeight = getMinimumHeight();
        // The height must fit bar, gap and label; for example, an 8px bar, an 8px gap and
        // 16px-high text give 32px.
        int drawableMinHeight = (int) (barHeight + progressTextGap + textBounds.height());
        int finalMin = Math.max(suggestedMinHeight, drawableMinHeight);
        return finalMin;
    }

    @Override
    public int getSuggestedMinimumWidth() {
        int suggestedMinWidth = getMinimumWidth();
        // The view is at least 208dp wide, unless its own minimum width is larger.
        int drawableMinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 208,
                getResources().getDisplayMetrics());
        int finalMin = Math.max(suggestedMinWidth, drawableMinWidth);
        return finalMin;
    }

    public Rect getTextBounds() {
        return textBounds;
    }

    public float getTextGap() {
        return progressTextGap;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The layers span the full width and only the bar's height; the later translate places
        // them under the label.
        if ((dirtyFlags & DIRTY_FLAG_PROGRESS_DRAWABLE) != 0) {
            int height = (int) barHeight;
            layerDrawable.setBounds(0, 0, getWidth(), height);
            dirtyFlags &= ~DIRTY_FLAG_PROGRESS_DRAWABLE;
        }

        if ((dirtyFlags & DIRTY_FLAG_PROGRESS) != 0) {
            // The fill starts two radii wide and grows across the remaining width. For example,
            // radius 4, width 208 and progress 50 give 8 + (200 * 50 / 100) = 108. Multiplying
            // before dividing keeps the integer steps from collapsing to zero.
            int minimumWidth = (int) cornerRadius * 2;
            int rightBound = minimumWidth +
                    ((getWidth() - minimumWidth) * progress / 100);
            progressDrawable.setBounds(0, 0, rightBound, (int) barHeight);
            dirtyFlags &= ~DIRTY_FLAG_PROGRESS;
        }

        if (drawProgressText) {
            // Centres the label horizontally on the fill's right end. drawText takes a baseline,
            // so a y of the text height keeps the glyphs inside the top strip.
            int textX = progressDrawable.getBounds().width() - textBounds.width() / 2;
            int textY = textBounds.height();
            canvas.drawText(getProgressText(), textX, textY, textPaint);
        }

        // save and restore confine the downward shift to the bar, so nothing drawn on the canvas
        // afterwards is offset.
        canvas.save();
        canvas.translate(0, textBounds.height() + progressTextGap);
        layerDrawable.draw(canvas);
        canvas.restore();
    }

    /** A new width makes both bounds stale, so onDraw recomputes them. */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dirtyFlags |= DIRTY_FLAG_PROGRESS | DIRTY_FLAG_PROGRESS_DRAWABLE;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = getSuggestedMinimumWidth();
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        // Only an EXACTLY spec is honoured; AT_MOST and UNSPECIFIED both fall back to the minimum
        // size, even when that minimum exceeds an AT_MOST limit.
        int width = widthSpecMode == MeasureSpec.EXACTLY ? widthSpecSize : minWidth;

        int minHeight = getSuggestedMinimumHeight();
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = heightSpecMode == MeasureSpec.EXACTLY ? heightSpecSize : minHeight;

        setMeasuredDimension(width, height);
    }

    /**
     * Applies the text size and colour to textPaint and re-measures the current label into
     * textBounds. Run it after changing progress, text size or colour, and before the next measure
     * or draw.
     */
    public final void updateTextPaint() {
        final float textSize = progressTextSize;
        Paint textPaint = this.textPaint;
        textPaint.setTextSize(textSize);
        textPaint.setColor(progressTextColor);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);

        final String progressText = getProgressText();
        textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
    }

    /**
     * Gives both drawables the radius and marks both bounds dirty. It invalidates only when at
     * least one flag was newly set.
     */
    public void setCornerRadius(float cornerRadius) {
        if (this.cornerRadius == cornerRadius) {
            return;
        }

        this.cornerRadius = cornerRadius;
        backgroundDrawable.setCornerRadius(cornerRadius);
        progressDrawable.setCornerRadius(cornerRadius);

        boolean dirty = false;
        if ((dirtyFlags & DIRTY_FLAG_PROGRESS) == 0) {
            dirtyFlags |= DIRTY_FLAG_PROGRESS;
            dirty = true;
        }

        if ((dirtyFlags & DIRTY_FLAG_PROGRESS_DRAWABLE) == 0) {
            dirtyFlags |= DIRTY_FLAG_PROGRESS_DRAWABLE;
            dirty = true;
        }

        if (!dirty) {
            return;
        }

        invalidate();
    }

    public void setDrawProgressText(boolean drawText) {
        drawProgressText = drawText;
        invalidate();
    }

    public void setProgress(int progress) {
        // Only the upper bound is clamped, so 150 becomes 100 while lower values pass through
        // unchanged.
        progress = Math.min(progress, 100);

        if (this.progress == progress) {
            return;
        }

        this.progress = progress;
        // The label text changed, so its bounds are re-measured even when the bar's flag is
        // already set.
        updateTextPaint();

        // invalidate is issued only when this call newly sets the flag; if the flag was already
        // set, no new invalidate is issued.
        if ((dirtyFlags & DIRTY_FLAG_PROGRESS) == 0) {
            dirtyFlags |= DIRTY_FLAG_PROGRESS;
            invalidate();
        }
    }

    public void setProgressTextColor(int color) {
        if (this.progressTextColor == color) {
            return;
        }

        this.progressTextColor = color;
        updateTextPaint();
        invalidate();
    }

    /**
     * gap is given in dp and converted to pixels. It changes the minimum height, so layout is
     * requested rather than just a redraw.
     */
    public void setProgressTextGap(float gap) {
        float gapPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gap,
                getResources().getDisplayMetrics());
        if (this.progressTextGap == gapPx) {
            return;
        }

        this.progressTextGap = gapPx;
        requestLayout();
    }

    public void setProgressTextSize(float textSize) {
        // textSize is scaled by scaledDensity; for example, 14 at a scaledDensity of 2 becomes
        // 28px. A new size changes textBounds and therefore the minimum height, which is why it
        // requests layout.
        float textSizePx = textSize * getResources().getDisplayMetrics().scaledDensity;
        if (this.progressTextSize != textSizePx) {
            this.progressTextSize = textSizePx;
            updateTextPaint();
            requestLayout();
        }
    }
}
