/*
 * Checks ProgressBarView's measuring, drawing and setters through its package-visible fields.
 * measure must fall back to a minimum size unless given an exact size, draw must size the progress
 * fill from the width, corner radius and clamped progress and place the percent label over the
 * fill's end, and the setters must convert dp and sp into pixels and push colour and size into the
 * text paint. A Canvas subclass records every label drawn and its x position so the text can be
 * checked without reading pixels.
 */
package rock.paper.scissors.download;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View.MeasureSpec;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Runs at hdpi (density 1.5) so that dp and sp conversions are visible. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class ProgressBarViewTest {

    private ProgressBarView view;
    private DisplayMetrics metrics;

    @Before
    public void setUp() {
        view = new ProgressBarView(RuntimeEnvironment.getApplication());
        metrics = view.getResources().getDisplayMetrics();
    }

    @Test
    public void measureUsesMinimumUnlessExact() {
        // The minimum width is 208 dp, 312 pixels here; the minimum height stacks the bar, the gap
        // and the label's height.
        int minWidth = (int) (208 * metrics.density);
        int minHeight = (int) (view.barHeight + view.progressTextGap + view.textBounds.height());
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(minWidth, view.getMeasuredWidth());
        assertEquals(minHeight, view.getMeasuredHeight());
        // Exact specs win over the minimums, and a minimum width set on the view wins when it is
        // larger.
        view.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(40, view.getMeasuredHeight());
        view.setMinimumWidth(minWidth + 10);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(minWidth + 10, view.getMeasuredWidth());
    }

    @Test
    public void drawSizesFillCapsProgressAndCentresLabelOnItsEnd() {
        int width = 400;
        int radius = (int) view.cornerRadius;
        // 4 dp at density 1.5 gives a radius of 6 pixels.
        assertEquals((int) (4 * metrics.density), radius);
        view.layout(0, 0, width, 60);
        List<String> labels = new ArrayList<>();
        List<Float> xs = new ArrayList<>();
        // Records each label and its x before drawing it normally.
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
                xs.add(x);
                super.drawText(text, x, y, paint);
            }
        };
        view.draw(canvas);
        // At zero progress the fill is still two radii wide, 12 pixels, so its rounded ends show.
        assertEquals(2 * radius, view.progressDrawable.getBounds().right);
        assertEquals((int) view.barHeight, view.progressDrawable.getBounds().bottom);

        view.setProgress(50);
        view.draw(canvas);
        // At 50% the fill reaches 12 + (400 - 12) * 50 / 100 = 206, and the label is centred on
        // that end.
        int right = 2 * radius + (width - 2 * radius) * 50 / 100;
        assertEquals(right, view.progressDrawable.getBounds().right);
        assertEquals(List.of("0%", "50%"), labels);
        assertEquals(right - view.textBounds.width() / 2, xs.get(1), 0f);

        // Progress above 100 is clamped, so the fill spans the whole width and the label reads
        // 100%.
        view.setProgress(150);
        view.draw(canvas);
        assertEquals(100, view.progress);
        assertEquals(width, view.progressDrawable.getBounds().right);
        assertEquals("100%", labels.get(2));

        view.setDrawProgressText(false);
        view.draw(canvas);
        // With text turned off, drawing adds no label and the count stays at three.
        assertEquals(3, labels.size());
    }

    @Test
    public void aNewWidthOrRadiusReachesTheDrawables() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 60, Bitmap.Config.ARGB_8888));
        int radius = (int) view.cornerRadius;
        view.setProgress(50);
        view.layout(0, 0, 400, 60);
        view.draw(canvas);
        view.layout(0, 0, 600, 60);
        view.draw(canvas);
        assertEquals(600, view.layerDrawable.getBounds().right);
        // After growing to 600 pixels, the fill becomes 12 + 588 * 50 / 100 = 306.
        assertEquals(2 * radius + (600 - 2 * radius) * 50 / 100, view.progressDrawable.getBounds().right);

        // The radius given here is taken as pixels and reaches both drawables at once; the fill
        // becomes 40 + 560 * 50 / 100 = 320.
        view.setCornerRadius(20);
        assertEquals(20, view.backgroundDrawable.getCornerRadius(), 0f);
        assertEquals(20, view.progressDrawable.getCornerRadius(), 0f);
        view.draw(canvas);
        assertEquals(40 + (600 - 40) * 50 / 100, view.progressDrawable.getBounds().right);
    }

    @Test
    public void settersConvertUnitsAndUpdatePaint() {
        view.setProgressTextColor(Color.RED);
        assertEquals(Color.RED, view.progressTextColor);
        assertEquals(Color.RED, view.textPaint.getColor());

        view.setProgressTextGap(10);
        // The gap is given in dp, so 10 becomes 15 pixels at this density.
        assertEquals(10 * metrics.density, view.progressTextGap, 0.001f);

        view.setProgressTextSize(24);
        // The text size is given in sp, so 24 is multiplied by scaledDensity and copied into the
        // paint.
        assertEquals(24 * metrics.scaledDensity, view.progressTextSize, 0.001f);
        assertEquals(view.progressTextSize, view.textPaint.getTextSize(), 0.001f);
    }
}
