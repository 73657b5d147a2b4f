/*
 * Records finger strokes into a single Path drawn in black over a white background: touch-down
 * starts a new sub-path, moves extend it, and ClearCanvas resets it. getBitmap paints the same
 * path on a fresh white bitmap the size of the view and can crop it to the bounds of the strokes
 * plus a margin. The listener variant posts that work to the view's message queue, so it runs
 * after the layout and drawing already pending.
 */
package fr.zalritia.commons.graphics.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A pad the customer signs with a finger; the strokes are kept and given back as a bitmap. */
public class SignatureView extends View {

    public interface OnBitmapCreatedListener {
        void onBitmapCreated(Bitmap bitmap);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Set on the first touch-down and reset by ClearCanvas; isEmpty and the crop depend on it.
     */
    private boolean empty = true;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A 3 dp stroke, converted to pixels for this screen.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                // A line to the same point makes a single tap leave a dot, drawn round by the
                // round cap.
                path.lineTo(x, y);
                empty = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the last event are added so that fast strokes keep their
                // shape.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            default:
                // Lift and other actions change nothing, but return true so the gesture stays with
                // this view.
                return true;
        }
        invalidate();
        return true;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void ClearCanvas() {
        path.reset();
        empty = true;
        invalidate();
    }

    /** The signature on white, the whole pad or (cropped) just around the strokes. */
    public Bitmap getBitmap(boolean cropped) {
        // At least 1 by 1, because createBitmap refuses a zero size, as happens before layout.
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        if (!cropped || empty) {
            return bitmap;
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // A margin of one stroke width keeps the round ends inside the crop; for example, bounds
        // from 40 to 200 with a 6 px stroke crop from 34 to 206, clamped to the view.
        int margin = Math.round(paint.getStrokeWidth());
        int left = Math.max(0, (int) bounds.left - margin);
        int top = Math.max(0, (int) bounds.top - margin);
        int right = Math.min(width, (int) bounds.right + margin);
        int bottom = Math.min(height, (int) bounds.bottom + margin);
        // A crop with no area falls back to the whole bitmap.
        if (right <= left || bottom <= top) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    /** getBitmap, handed to the listener once the view is drawn. */
    public void getBitmap(final boolean cropped, final OnBitmapCreatedListener listener) {
        post(() -> listener.onBitmapCreated(getBitmap(cropped)));
    }
}
