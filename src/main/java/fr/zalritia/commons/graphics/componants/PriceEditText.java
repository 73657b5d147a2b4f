/*
 * Numeric text field for entering a price. While it has focus it holds the bare number, and on
 * losing focus it rewrites the text into the LMBPriceDisplay format, with or without the currency.
 * A nested NumberKeyListener subclass is set as the last InputFilter of the Editable. It limits
 * typed or pasted text to digits and at most one decimal separator, '.' or ','. That filter is set
 * again after every format and focus change, and reading the value parses the current text against
 * a LMBDevise.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import fr.zalritia.commons.R;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;

import java.math.BigDecimal;

/**
 * EditText avec fonctionnalités pour la saissie d'un prix
 */
public class PriceEditText extends AppCompatEditText {

    /**
     * Read from the ShowDevise attribute, default true; used by formatTheText when rebuilding the
     * text.
     */
    protected boolean showDevise;
    /**
     * Set only through setClearedOnFocus; gaining focus then empties the field instead of
     * unformatting it.
     */
    private boolean clearOnFocus = false;
    /**
     * Starts as the current devise and is used only for formatting; setDevise does not reformat
     * existing text.
     */
    private LMBDevise devise;
    private Runnable onLoseFocusListener;

    /**
     * Doubles as an InputFilter. Its filter keeps one decimal separator, and a '-' only as the
     * first character of an insertion at position 0, with no '-' already present.
     */
    public static class MyDigitsKeyListener extends NumberKeyListener {
        private char[] mAccepted;

        @Override
        protected char[] getAcceptedChars() {
            return mAccepted;
        }

        @Override
        protected int lookup(KeyEvent event, Spannable content) {
            return super.lookup(event, content);
        }

        public static MyDigitsKeyListener getInstance(String accepted) {
            MyDigitsKeyListener digits = new MyDigitsKeyListener();
            // Copies the string's characters into the array returned by getAcceptedChars.
            digits.mAccepted = new char[accepted.length()];
            accepted.getChars(0, accepted.length(), digits.mAccepted, 0);
            return digits;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // When the parent filter returns a replacement, the checks below run on that text over
            // its full range 0..length.
            CharSequence out = super.filter(source, start, end, dest, dstart,
                    dend);
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            int sign = -1;
            int decimal = -1;
            int dlen = dest.length();

            /*
             * Find out if the existing text has '-' or '.' characters.
			 */

            for (int i = 0; i < dstart; i++) {
                char c = dest.charAt(i);

                if (c == '-') {
                    sign = i;
                } else if (c == '.' || c == ',') {
                    decimal = i;
                }
            }
            // Scans the text after the replaced range: any '-' there rejects the whole insertion,
            // and a separator there counts as existing.
            for (int i = dend; i < dlen; i++) {
                char c = dest.charAt(i);

                if (c == '-')
                    return ""; // Nothing can be inserted in front of a '-'.
                else if (c == '.' || c == ',')
                    decimal = i;
            }

			/*
             * If it does, we must strip them out from the source. In addition,
			 * '-' must be the very first character, and nothing can be inserted
			 * before an existing '-'. Go in reverse order so the offsets are
			 * stable.
			 */

            SpannableStringBuilder stripped = null;

            for (int i = end - 1; i >= start; i--) {
                char c = source.charAt(i);
                boolean strip = false;

                // A '-' survives only as the first inserted character, at destination offset 0,
                // with no sign already seen.
                if (c == '-') {
                    if (i != start || dstart != 0)
                        strip = true;
                    else if (sign >= 0)
                        strip = true;
                    else
                        sign = i;
                } else if (c == '.' || c == ',') {
                    // A separator is stripped if one exists in the kept text or was already
                    // accepted later in the source. Since the scan runs backwards, pasting "1.2.3"
                    // keeps the last '.' and yields "12.3".
                    if (decimal >= 0)
                        strip = true;
                    else
                        decimal = i;
                }

                if (strip) {
                    // A single stripped character rejects the insertion outright, so typing '.'
                    // into "12,5" leaves "12,5".
                    if (end == start + 1) {
                        return ""; // Only one character, and it was stripped.
                    }

                    if (stripped == null)
                        stripped = new SpannableStringBuilder(source, start, end);

                    // Offsets are shifted by start because the builder holds only source[start,
                    // end).
                    stripped.delete(i - start, i + 1 - start);
                }
            }

            // Returning null tells the framework to accept the source unchanged.
            if (stripped != null)
                return stripped;
            else if (out != null)
                return out;
            else
                return null;
        }
    }

    public PriceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        devise = LMBDevise.getCurrentDevise();

		/*récuperation des paramètres spécifiques, à complèter si necessaire*/
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.PriceEditText,
                0, 0);

        try {
            // Recycling in finally frees the TypedArray even if reading the attribute throws.
            showDevise = a.getBoolean(R.styleable.PriceEditText_ShowDevise, true);
        } finally {
            a.recycle();
        }
        // init formats the text from the layout, so showDevise must be read first.
        init();
        // Sets the digit filter again once the queued message runs, after the constructor has
        // returned.
        post(new Runnable() {
            @Override
            public void run() {
                refreshEditableFilters();
            }
        });
    }

    public void setDevise(LMBDevise devise) {
        this.devise = devise;
    }

    public void setShowDevise(boolean showDevise) {
        this.showDevise = showDevise;
    }

    protected void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        formatTheText();
        // Focusing the field selects its whole text.
        setSelectAllOnFocus(true);

        if (!AndroidUtils.isEmulator()) {
            // The focus listener is attached only on a real device; resetFocusChangeListener can
            // attach it anyway.
            setOnFocusChangeListener(onFocusChangeListener);
        }
    }

    private void refreshEditableFilters() {
        Editable editable = getEditableText();
        if (editable != null) {
            InputFilter[] filters = editable.getFilters();
            try {
                // With no filters a one-slot array is made. Otherwise the digit filter replaces
                // whatever filter held the last slot.
                if (filters == null || filters.length == 0) {
                    filters = new InputFilter[1];
                }
                filters[filters.length - 1] = PriceEditText.MyDigitsKeyListener.getInstance("0123456789.,");
            } catch (Exception e) {
                Log_Dev.general.w(PriceEditText.class, "refreshEditableFilters", e.getMessage(), e);
            }
            // Filters are set on the Editable itself, not through this view's setFilters.
            editable.setFilters(filters);
        }
    }

    public BigDecimal getPrice() {
        // Parses with the DeviseHolder's current devise, not the devise field used for formatting.
        return getPrice(DeviseHolder.getInstance().getCurrentDevise());
    }

    /**
     * Renvoie le prix récupéré depuis le texte
     */
    public BigDecimal getPrice(LMBDevise devise) {
        return LMBPriceDisplay.getPriceValueFrom(getText().toString(), devise);
    }

    public BigDecimal getPriceWithLMBDisplay() {
        // Formats the text without devise, then parses that display string back into a number.
        return LMBPriceDisplay.getPriceValueFrom(LMBPriceDisplay.getDisplayablePriceFrom(getText().toString(), false));
    }

    /**
     * Reformate le texte entré dans un affichage défini par LMB
     */
    public void formatTheText() {
        // A zero price with a non-empty hint clears the text so the hint shows instead of a
        // formatted zero.
        if (getHint() != null && getHint().length() > 0 && getPrice().compareTo(BigDecimal.ZERO) == 0) {
            setText("");
        } else {
            setText(LMBPriceDisplay.getDisplayablePriceFrom(getText().toString(), showDevise, devise));
        }
        refreshEditableFilters();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setFilters(InputFilter[] filters) {
        super.setFilters(filters);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Listener sur le déplacemment du focus hors du PriceEditText, utile pour forcer
     * la mise en forme du prix selon le formatage LMB
     */
    public View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // On focus the text becomes either empty or the unformatted number, ready for editing.
            if (b) {
                if (clearOnFocus) {
                    setText("");
                } else {
                    setText(LMBPriceDisplay.unformat(getText().toString()));
                    selectAll();
                }
            } else {
                // Empty text is left as is on focus loss, and onLoseFocusListener is not run for
                // it.
                if (!getText().toString().equals("")) {
                    formatTheText();
                    if (onLoseFocusListener != null) {
                        onLoseFocusListener.run();
                    }
                }
            }
            // Runs after every setText above so the digit filter stays in the last slot.
            refreshEditableFilters();
        }
    };

    public void setClearedOnFocus() {
        clearOnFocus = true;
    }

    public void resetFocusChangeListener() {
        setOnFocusChangeListener(onFocusChangeListener);
    }

    public void removeFocusChangeListener() {
        setOnFocusChangeListener(null);
    }

    public void setOnLoseFocusListener(Runnable onLoseFocusListener) {
        this.onLoseFocusListener = onLoseFocusListener;
    }
}
