/*
 * Android view and text helpers as static methods and small nested classes. Sizes convert dp
 * through the display density; press effects set ripple backgrounds or touch listeners that return
 * false, so clicks still reach the view. Text methods wrap, center and squeeze strings for
 * fixed-width printer lines and customer displays, and createBitmapFromText draws text into a
 * bitmap with printer styles. Callback posts itself on the main looper when it is built, so
 * creating one schedules it.
 */
package fr.zalritia.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.core.content.ContextCompat;

import fr.zalritia.core.printer.wrappers.JsonWrapper;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Screen helpers: dp conversions, press effects on buttons, texts laid out for printers and
 * customer displays, and delayed calls on the main thread.
 */
public class DisplayUtils {

    /*
     *  Sizes
     */

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // density is pixels per dp, 1.5 at 240 dpi, so 10 dp gives 15 px.
        return dp * metrics.density;
    }

    public static int convertDpToPixelInt(float dp, Context context) {
        // Rounded to the nearest pixel: 10.5 px gives 11.
        return Math.round(convertDpToPixel(dp, context));
    }

    /**
     * Width in pixels of the widest row of the adapter.
     */
    public static int getWidestView(Context context, ListAdapter adapter) {
        int maxWidth = 0;
        View view = null;
        // A parent that is never shown, given to getView so rows can build their layout params.
        FrameLayout parent = new FrameLayout(context);
        // UNSPECIFIED with size 0 lets each row take its natural width.
        int measure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // The previous row goes back as the view to recycle, so an adapter that reuses it
            // builds only one view; an empty adapter gives 0.
            view = adapter.getView(i, view, parent);
            view.measure(measure, measure);
            maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
        }
        return maxWidth;
    }

    public static class Screen {
        public static int getWidth(Context context) {
            // Read from the current metrics, so the values follow the orientation.
            return context.getResources().getDisplayMetrics().widthPixels;
        }

        public static int getHeight(Context context) {
            return context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    /*
     *  Press effects
     */

    public static void addRippleEffect(View... views) {
        addRippleEffect(android.R.color.darker_gray, views);
    }

    /**
     * A ripple of the color over each view's own background when it is pressed.
     */
    public static void addRippleEffect(int colorRes, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view == null) {
                continue;
            }
            // Resolved through each view's own context, so that view's theme applies.
            int color = ContextCompat.getColor(view.getContext(), colorRes);
            Drawable background = view.getBackground();
            if (!(background instanceof RippleDrawable)) { // a view bound again keeps its one ripple
                view.setBackground(new RippleDrawable(ColorStateList.valueOf(color), background, background == null ? null : background));
            }
            // A ripple answers the pressed state, which a view only takes when it is clickable.
            view.setClickable(true);
        }
    }

    /**
     * The view shrinks a little while it is pressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void clickEffect(View view) {
        clickEffect(view, 0.95f);
    }

    /** The view takes that scale while it is pressed. */
    public static void clickEffect(View view, float scale) {
        if (view == null) {
            return;
        }
        // Replaces any earlier touch listener on the view; returning false lets its own click
        // handling run as well.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setScaleX(scale);
                    v.setScaleY(scale);
                    break;
                // CANCEL restores the scale too, so a press taken by a parent or slid off does not
                // leave the view shrunk.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    break;
            }
            return false;
        });
    }

    /**
     * The button (found in root) is dimmed while it is pressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void alphaEffect(View button, View root) {
        // button wins over root; with button null, the whole root gets the effect.
        View target = button != null ? button : root;
        if (target == null) {
            return;
        }
        target.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    break;
            }
            return false;
        });
    }

    public static void startFadeIn(View view, long duration) {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(duration);
        // Made visible before the animation, so the fade runs from transparent to opaque.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(fadeIn);
    }

    /*
     *  Texts
     */

    public static String firstNotBlank(String... values) {
        for (String value : values) {
            // Null, empty and whitespace-only values are skipped; none left gives an empty string.
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /** Two digits: 9 gives "09". */
    public static String getStringHeureDeuxChiffres(int value) {
        // -5 keeps its sign and gives "-5".
        return String.format(Locale.FRANCE, "%02d", value);
    }

    public static String addSpaces(int nb) {
        // Zero or negative gives an empty string.
        return nb <= 0 ? "" : StringUtils.repeat(' ', nb);
    }

    /**
     * Lower case, accents removed and anything but letters and digits turned to "_", for an
     * accessibility id.
     */
    public static String formatStrToContentDescription(String str) {
        if (str == null) {
            return "";
        }
        // Accents are stripped before the filter, so "é" becomes "e"; each run of other characters
        // becomes one "_": "Prix TTC (€)" gives "prix_ttc_".
        String s = StringUtils.stripAccents(str).toLowerCase(Locale.ROOT);
        return s.replaceAll("[^a-z0-9]+", "_");
    }

    /** The string of the resource in the given language, whatever the device's language. */
    public static String getStringByLocal(Context context, int resId, Locale locale) {
        // Copy of the current configuration with only the locale changed, used for this one
        // lookup.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }

    public static String getTextFromAmountCurrentLocale(BigDecimal amount) {
        // Exactly two decimals in the device's locale, with NumberFormat's half-even rounding:
        // 1234.5 gives "1,234.50" in English; null prints zero.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(amount == null ? BigDecimal.ZERO : amount);
    }

    /**
     * A printer line that overflows the width (lineLength / ratio characters for enlarged styles)
     * loses spaces from its runs of several spaces until it fits.
     */
    public static String recalculateSpaceIfNeeded(String str, int lineLength, int ratio) {
        return recalculateSpaceIfNeeded(str, lineLength, ratio, 1);
    }

    /** Spaces are taken out of runs longer than minSpaces, from the end, until the line fits. */
    public static String recalculateSpaceIfNeeded(String str, int lineLength, int ratio, int minSpaces) {
        if (str == null || ratio <= 0) {
            return str;
        }
        // Width in characters for the style: 48 with a ratio of 2 gives 24.
        int max = lineLength / ratio;
        // A run is minSpaces + 1 spaces, at least 2, so with the default single spaces between
        // words are never removed.
        String run = StringUtils.repeat(' ', Math.max(1, minSpaces) + 1);
        String result = str;
        // One space per pass, from the last run, until the line fits or no run is left, so the
        // result may stay too long: "A    B" (4 spaces) with a width of 4 loses 2 spaces and gives
        // "A  B".
        while (result.length() > max && result.contains(run)) {
            int index = result.lastIndexOf(run);
            result = result.substring(0, index) + result.substring(index + 1);
        }
        return result;
    }

    /**
     * Words laid out on lines of at most lineLength characters (a longer word is cut).
     */
    public static List<String> writeOnMultipleLines(String text, int lineLength) {
        List<String> lines = new ArrayList<>();
        // Null text or a width of 0 or less gives an empty list.
        if (text == null || lineLength <= 0) {
            return lines;
        }
        StringBuilder line = new StringBuilder();
        // Splits on any whitespace, so runs of spaces and line breaks collapse; blank text leaves
        // one empty word that never gets added, giving an empty list.
        for (String word : text.trim().split("\\s+")) {
            // A word longer than the line flushes the current line, then is cut into full-width
            // pieces, and its rest joins the normal flow: "abcdefgh" at width 3 gives "abc",
            // "def", then "gh" starts a line.
            while (word.length() > lineLength) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                lines.add(word.substring(0, lineLength));
                word = word.substring(lineLength);
            }
            if (line.length() == 0) {
                line.append(word);
            } else if (line.length() + 1 + word.length() <= lineLength) {
                line.append(' ').append(word);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * The text on lines of the customer display, each centered on lineLength characters.
     */
    public static String formatForDisplayer(String text, int lineLength) {
        List<String> lines = writeOnMultipleLines(text, lineLength);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                sb.append("\n");
            }
            // center pads both sides with the extra space on the right: "ab" on 5 gives " ab  ".
            sb.append(StringUtils.center(lines.get(i), lineLength));
        }
        return sb.toString();
    }

    public static Bitmap createBitmapFromText(String text, int textSize, int width, int textColor, int backgroundColor, float density, Layout.Alignment alignment, List<JsonWrapper.TextStyle> styles) {
        return createBitmapFromText(text, textSize, width, textColor, backgroundColor, density, alignment, styles, false);
    }

    /**
     * The text drawn on a bitmap of the given width (monospace, wrapped), with the sizes, bold and
     * underline of the printer styles; strike draws it struck through.
     */
    public static Bitmap createBitmapFromText(String text, int textSize, int width, int textColor, int backgroundColor, float density, Layout.Alignment alignment, List<JsonWrapper.TextStyle> styles, boolean strike) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Sizes scale with density; when several size styles are given, the last one wins.
        float size = textSize * density;
        boolean bold = false;
        if (styles != null) {
            for (JsonWrapper.TextStyle style : styles) {
                switch (style) {
                    case BOLD:
                        bold = true;
                        break;
                    case UNDERSCORE:
                        paint.setUnderlineText(true);
                        break;
                    case TAILLE2:
                    case LARGE:
                        size = textSize * density * 2;
                        break;
                    case TAILLE3:
                        size = textSize * density * 3;
                        break;
                    case TAILLE4:
                        size = textSize * density * 4;
                        break;
                    default:
                        break;
                }
            }
        }
        // Monospace keeps columns aligned as on the printer.
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size);
        paint.setColor(textColor);
        paint.setStrikeThruText(strike);
        String str = text == null ? "" : text;
        // A width of at least 1, so a zero or negative width still builds a layout and a bitmap.
        StaticLayout layout = StaticLayout.Builder.obtain(str, 0, str.length(), paint, Math.max(1, width))
                .setAlignment(alignment == null ? Layout.Alignment.ALIGN_NORMAL : alignment)
                .build();
        // Height follows the wrapped layout, at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is filled before the text is drawn over it.
        canvas.drawColor(backgroundColor);
        layout.draw(canvas);
        return bitmap;
    }

    /*
     *  Views
     */

    /**
     * A check box found in a view by its id.
     */
    public static class Checkbox {
        private final CompoundButton checkBox;

        public Checkbox(View parent, int id) {
            // Null when the id is absent; the methods below then do nothing and isChecked gives
            // false.
            this.checkBox = parent.findViewById(id);
        }

        public void setChecked(boolean checked) {
            if (checkBox != null) {
                checkBox.setChecked(checked);
            }
        }

        public boolean isChecked() {
            return checkBox != null && checkBox.isChecked();
        }

        public CompoundButton getView() {
            return checkBox;
        }
    }

    /**
     * call() runs on the main thread after the delay (ms), unless cancel() comes first.
     */
    public abstract static class Callback implements Runnable {
        /**
         * Bound to the main looper, so call() runs on the UI thread whichever thread builds the
         * callback.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public Callback(long delay) {
            // Posting from the constructor starts the delay at creation; there is no separate
            // start call.
            handler.postDelayed(this, delay);
        }

        public abstract void call();

        @Override
        public final void run() {
            call();
        }

        public void cancel() {
            // Removes the pending post; once call() has run, this changes nothing.
            handler.removeCallbacks(this);
        }

        public void stop() {
            // Same effect as cancel.
            cancel();
        }
    }
}
