/*
 * Draws a text centred above the seek bar's thumb, reserving top padding for it.
 */
package fr.zalritia.commons.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/** A seek bar that writes a text (the amount chosen) above its thumb. */
public class ThumbTextSeekBar extends AppCompatSeekBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String thumbText = "";

    public ThumbTextSeekBar(Context context) {
        this(context, null);
    }

    public ThumbTextSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        // One and a half text heights: at a scaled density of 2 the 28 px text asks for 42 px, and
        // a larger top padding already set is kept.
        int padding = Math.round(paint.getTextSize() * 1.5f);
        setPadding(getPaddingLeft(), Math.max(getPaddingTop(), padding), getPaddingRight(), getPaddingBottom());
    }

    public void setThumbText(String text) {
        thumbText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect thumb = getThumb() != null ? getThumb().getBounds() : new Rect();
        // The thumb's bounds are relative to the padded, offset track, so padding and offset bring
        // its centre back to view coordinates; with no thumb an empty rect is used.
        float x = getPaddingLeft() - getThumbOffset() + thumb.exactCenterX();
        // The baseline sits one descent above the top padding, so the text ends just above the
        // bar.
        canvas.drawText(thumbText, x, getPaddingTop() - paint.descent(), paint);
    }
}
