package fr.zalritia.core.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Pair;

import java.io.File;

/**
 * Bitmap helpers for the receipts (text rendered as images, logos scaled to the paper width,
 * black and white for thermal printers) and small drawings of the screens.
 */
public final class BitmapUtils {
    /** Width logos are scaled to when none is given. */
    public static final int DEFAULT_LOGO_WIDTH = 384;
    private static final int BLACK_THRESHOLD = 128;

    private BitmapUtils() {
    }

    /** Text in black on white, wrapped to the width. */
    public static Bitmap createBitmapFromText(String text, Typeface font, int textSize, int width) {
        return createBitmapFromText(text, font, textSize, width, Color.WHITE, Color.BLACK, 1, false);
    }

    /**
     * Text wrapped to the width, in textColor on backgroundColor (0: transparent), the line
     * spacing multiplied by spacingMult, underlined when asked. An empty text gives one blank line.
     */
    public static Bitmap createBitmapFromText(String text, Typeface font, int textSize, int width, int backgroundColor,
                                              int textColor, int spacingMult, boolean underline) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font == null ? Typeface.MONOSPACE : font);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setUnderlineText(underline);
        int w = Math.max(1, width);
        String content = text == null || text.isEmpty() ? " " : text;
        StaticLayout layout = new StaticLayout(content, paint, w, Layout.Alignment.ALIGN_NORMAL,
                Math.max(1, spacingMult), 0f, false);
        Bitmap bitmap = Bitmap.createBitmap(w, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        layout.draw(canvas);
        return bitmap;
    }

    /** Bitmaps drawn over each other at (0,0), on a canvas as large as the first. */
    public static Bitmap mergeBitmaps(Bitmap... bitmaps) {
        if (bitmaps == null || bitmaps.length == 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmaps[0].getWidth(), bitmaps[0].getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }
        return result;
    }

    /**
     * The first bitmap is the canvas (its position is ignored); each other one is drawn at its
     * {x, y} position (0,0 when none).
     */
    @SafeVarargs
    public static Bitmap mergeBitmaps(Pair<Bitmap, Integer[]>... bitmaps) {
        if (bitmaps == null || bitmaps.length == 0 || bitmaps[0].first == null) {
            return null;
        }
        Bitmap base = bitmaps[0].first;
        Bitmap result = base.isMutable() ? base : base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        for (int i = 1; i < bitmaps.length; i++) {
            Pair<Bitmap, Integer[]> info = bitmaps[i];
            if (info == null || info.first == null) {
                continue;
            }
            int x = info.second != null && info.second.length > 0 && info.second[0] != null ? info.second[0] : 0;
            int y = info.second != null && info.second.length > 1 && info.second[1] != null ? info.second[1] : 0;
            canvas.drawBitmap(info.first, x, y, null);
        }
        return result;
    }

    /** An arc of a circle of the given diameter and stroke, from startAngle over sweepAngle degrees. */
    public static Bitmap createHalfCircleStroke(int size, int strokeWidth, float startAngle, float sweepAngle, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        float half = strokeWidth / 2f;
        canvas.drawArc(new RectF(half, half, size - half, size - half), startAngle, sweepAngle, false, paint);
        return bitmap;
    }

    /** Pixels lighter than mid grey become white, the others black (transparent counts as white). */
    public static Bitmap blackAndWhite(Bitmap source) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int alpha = Color.alpha(p);
            int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            gray = 255 - (255 - gray) * alpha / 255;
            pixels[i] = gray < BLACK_THRESHOLD ? Color.BLACK : Color.WHITE;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /** Greyscale copy. */
    public static Bitmap toGrayscale(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    /** Scaled down to the width (ratio kept) when wider; unchanged otherwise. */
    public static Bitmap reduceBitmap(Bitmap bitmap, int maxWidth) {
        if (bitmap == null || maxWidth <= 0 || bitmap.getWidth() <= maxWidth) {
            return bitmap;
        }
        return resizeBitmap(bitmap, maxWidth);
    }

    /** Scaled to the width, ratio kept. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0 || bitmap.getWidth() == 0) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Scaled to fit in maxWidth x maxHeight, ratio kept. */
    public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        float ratio = Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** A picture file decoded with a sample size keeping it at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** A picture file scaled down to the default logo width; null when it cannot be read. */
    public static Bitmap loadAutoScaledBitmap(String path) {
        return loadAutoScaledBitmap(path, DEFAULT_LOGO_WIDTH);
    }

    /** A picture file scaled down to the width; null when it cannot be read. */
    public static Bitmap loadAutoScaledBitmap(String path, int maxWidth) {
        if (path == null || path.isEmpty() || !new File(path).exists()) {
            return null;
        }
        Bitmap bitmap = decodeSampledBitmapFromResource(path, maxWidth, 1);
        return reduceBitmap(bitmap, maxWidth);
    }
}
