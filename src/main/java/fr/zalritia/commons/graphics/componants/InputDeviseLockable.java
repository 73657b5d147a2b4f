/*
 * Provides lockable price inputs that share one inflated frame holding a lock icon, a currency
 * label and a container slot, into which each subclass places its own input view. The abstract
 * base keeps the lock icon, currency label and lock color, formats values through LMBPriceDisplay,
 * and offers hook methods that do nothing unless a subclass overrides them. The spinner variant
 * offers a fixed list of formatted prices and needs init before its spinner appears. The number
 * variant wraps a text field that clears on focus and reformats on blur. DecimalDigitsInputFilter
 * limits typed text to a signed number with bounded integer and decimal digits.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class InputDeviseLockable extends LinearLayout {

    protected ImageViewColored lockView;
    protected TypefaceTextView devise;
    protected ViewGroup container;
    /**
     * Holds a resolved color value, not a resource id: the constructor resolves it with
     * ContextCompat.getColor and lock passes it straight to setColor, so setLockColorId must also
     * receive a resolved color.
     */
    protected int lockColorId;
    protected boolean isFirstTimeItemSelected = true;

    public InputDeviseLockable(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this layout itself (attachToRoot true), so the lookups below find the
        // shared icon, label and container slot.
        LayoutInflater.from(context).inflate(R.layout.input_devise_lockable, this, true);
        lockView = (ImageViewColored) findViewById(R.id.img_lock);
        devise = (TypefaceTextView) findViewById(R.id.devise);
        container = (ViewGroup) findViewById(R.id.container_input);
        lockColorId = ContextCompat.getColor(context, RCCommons.getColor());
    }

    /**
     * Only shows and tints the icon; subclasses extend this to also stop input, and each unlock
     * hides the icon again.
     */
    public void lock() {
        lockView.setVisibility(View.VISIBLE);
        lockView.setColor(lockColorId);
    }

    public void setLockColorId(int color) {
        lockColorId = color;
    }

    public abstract void unlock(boolean askFocus);

    public boolean isFirstTimeItemSelected() {
        return isFirstTimeItemSelected;
    }

    public void setFirstTimeItemSelected(boolean firstTimeItemSelected) {
        this.isFirstTimeItemSelected = firstTimeItemSelected;
    }

    public void setDevise(String devise){
        this.devise.setText(devise);
    }

    public abstract void setValue(String value);

    public abstract String getValue();

    /**
     * Returns null unless a subclass exposes the unformatted text; here only the number variant
     * does.
     */
    public String getRawValue() {
        return null;
    }

    /**
     * Parses the text to a BigDecimal with GetterUtil and renders it through LMBPriceDisplay, so
     * setValue and the spinner entries share one display form that equals comparisons can rely on.
     */
    protected String formatStringToDeviseString(String value) {
        return LMBPriceDisplay.getDisplayablePrice(GetterUtil.getBigDecimal(value));
    }

    protected String formatBigDecimalToDeviseString(BigDecimal value) {
        return LMBPriceDisplay.getDisplayablePrice(value);
    }

    /**
     * This and the other empty hooks below do nothing here; each subclass overrides only those its
     * input supports, so calling one on the other variant has no effect.
     */
    public void setHint(String hint) {
    }

    public abstract View getInput();

    public void init(List<BigDecimal> bigDecimals) {
    }

    public void setInputType(int inputType) {
    }

    public void setImeOption(int imeOption) {

    }

    public void setFilters(InputFilter[] filters) {

    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {

    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {

    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener focusChangeListener) {

    }

    public abstract void setEnabled(boolean b);

    /**
     * The spinner is created in code and enters the container slot only when init runs, so init
     * must come before setValue, getValue or display.
     */
    public static class SpinnerInputDeviseLockable extends InputDeviseLockable {
        private final Spinner spinner;
        private final ArrayList<String> values = new ArrayList<>();
        /**
         * Kept so that setValue can reattach it after a programmatic selection.
         */
        private AdapterView.OnItemSelectedListener onItemSelectedListener;

        public SpinnerInputDeviseLockable(Context context, AttributeSet attrs) {
            super(context, attrs);
            spinner = new Spinner(context, null, 0, Spinner.MODE_DROPDOWN);
        }

        /**
         * Replaces the option list with formatted prices in input order, e.g. a list of 5 and 10
         * becomes two display strings, then wires a fresh adapter and swaps the spinner into the
         * container slot.
         */
        public void init(List<BigDecimal> values) {
            this.values.clear();
            for (BigDecimal value : values) {
                this.values.add(formatBigDecimalToDeviseString(value));
            }
            LMBAdvancedSpinnerAdapter<String> spinnerAdapter = new LMBAdvancedSpinnerAdapter(null, this.values);
            spinnerAdapter.setBaseLayoutID(R.layout.spinner_remise_base);
            spinnerAdapter.setDropDownLayoutID(R.layout.spinner_remise_dropdown);
            spinner.setAdapter(spinnerAdapter);

            if (!CommonsCore.isTabMode()) {
                spinner.setPadding(0, 0, 20, 0);
            }

            container.removeAllViews();
            container.addView(spinner);
        }

        @Override
        public void setValue(String value) {
            // Formats the incoming text the same way init formatted the entries, so a raw value
            // such as "10" can equal its entry; if no entry matches, the current selection is
            // kept.
            value = formatStringToDeviseString(value);

            for (int i = 0; i < values.size(); i++) {
                String o = values.get(i);
                if (o.equals(value)) {
                    // Detaching the listener around setSelection keeps the programmatic change
                    // from reaching the callback; the stored listener is then restored.
                    spinner.setOnItemSelectedListener(null);
                    spinner.setSelection(i);
                    spinner.setOnItemSelectedListener(onItemSelectedListener);
                    return;
                }
            }
        }

        @Override
        public String getValue() {
            String value = (String) spinner.getSelectedItem();
            // Turns a decimal comma in the display string back into a dot, e.g. "12,50" becomes
            // "12.50", so callers get parseable text.
            return value.replaceAll(",", ".");
        }

        /**
         * Enables the spinner, makes it focusable and requests focus whatever askFocus says, then
         * hides the lock icon.
         */
        @Override
        public void unlock(boolean askFocus) {
            this.spinner.setEnabled(true);
            this.spinner.setFocusable(true);
            this.spinner.setFocusableInTouchMode(true);
            this.spinner.requestFocus();
            this.lockView.setVisibility(INVISIBLE);
        }

        @Override
        public void lock() {
            super.lock();
            this.spinner.setFocusable(false);
            this.spinner.setEnabled(false);
            this.spinner.setFocusableInTouchMode(false);
        }

        /**
         * A hint here means preselecting the matching entry rather than showing placeholder text.
         */
        @Override
        public void setHint(String hint) {
            setValue(hint);
        }

        @Override
        public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
            this.onItemSelectedListener = onItemSelectedListener;
            this.spinner.setOnItemSelectedListener(onItemSelectedListener);
        }

        @Override
        public View getInput() {
            return spinner;
        }

        @Override
        public void setEnabled(boolean b) {

        }
    }

    public static class NumberInputDeviseLockable extends InputDeviseLockable {

        private final EditText editText;
        private boolean firstTime = true;
        /**
         * External listener chained from the internal focus listener; setOnFocusChangeListener
         * stores it here instead of replacing the internal one.
         */
        private View.OnFocusChangeListener focusChangeListener;

        public NumberInputDeviseLockable(Context context, AttributeSet attrs) {
            super(context, attrs);
            editText = (EditText) LayoutInflater.from(context).inflate(R.layout.edit_text_devise_lockable, null);
            // Gaining focus clears the field so the user types a fresh amount; losing focus
            // rewrites the typed text in display form.
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        editText.getText().clear();
                    } else {
                        // Text set in code also passes through input filters, which could reject
                        // characters of the display form, so the filters are removed while it is
                        // set and restored afterwards for typing.
                        InputFilter[] oldFilters = editText.getFilters();
                        editText.setFilters(new InputFilter[]{});
                        String value = formatStringToDeviseString(editText.getText().toString());
                        editText.setText(value);
                        editText.setFilters(oldFilters);
                    }

                    if (focusChangeListener != null) {
                        focusChangeListener.onFocusChange(view, hasFocus);
                    }
                }
            });
            container.removeAllViews();
            container.addView(editText);
        }

        /**
         * Restores full opacity and drops any click listener; with askFocus the field is enabled
         * and focused, without it the field stays disabled though focusable, and in both cases the
         * lock icon is hidden.
         */
        @Override
        public void unlock(boolean askFocus) {
            editText.setAlpha(1.0f);
            editText.setOnClickListener(null);
            if (askFocus) {
                editText.setEnabled(true);
                editText.requestFocus();
            } else {
                this.editText.setEnabled(false);
            }
            this.editText.setFocusable(true);
            this.editText.setFocusableInTouchMode(true);

            this.lockView.setVisibility(INVISIBLE);
        }

        /**
         * Dims the field and blocks focus but leaves its enabled state as it was.
         */
        @Override
        public void lock() {
            super.lock();
            editText.setAlpha(0.45f);
            this.editText.setFocusable(false);
        }

        @Override
        public void setHint(String hint) {
            setValue(hint);
        }

        @Override
        public void setValue(String value) {
            value = formatStringToDeviseString(value);
            editText.setText(value);
        }

        @Override
        public String getValue() {
            // Swaps decimal commas for dots, e.g. "3,5" gives "3.5"; getRawValue returns the text
            // unchanged.
            return this.editText.getText().toString().replaceAll(",", ".");
        }

        @Override
        public View getInput() {
            return editText;
        }

        @Override
        public void setFilters(InputFilter[] filters) {
            editText.setFilters(filters);
        }

        @Override
        public String getRawValue() {
            return editText.getText().toString();
        }

        @Override
        public void setInputType(int inputType) {
            editText.setInputType(inputType);
        }

        @Override
        public void setImeOption(int imeOption) {
            editText.setImeOptions(imeOption);
        }

        @Override
        public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
            editText.setOnEditorActionListener(onEditorActionListener);
        }

        @Override
        public void setOnFocusChangeListener(OnFocusChangeListener focusChangeListener) {
            this.focusChangeListener = focusChangeListener;
        }

        @Override
        public void setEnabled(boolean b) {
            editText.setEnabled(b);
        }

    }


    /**
     * Keeps the field matching a signed decimal with up to digitsBeforeZero integer digits (10
     * when null) and up to LMBPriceDisplay's scale of decimals after a dot; the empty text and a
     * lone dot also match.
     */
    public static class DecimalDigitsInputFilter implements InputFilter {

        private final static int DIGITS_BEFORE_ZERO_DEFAULT = 10;
        private Pattern mPattern;

        public DecimalDigitsInputFilter(Integer digitsBeforeZero) {
            int digitsBefore = digitsBeforeZero != null ? digitsBeforeZero : DIGITS_BEFORE_ZERO_DEFAULT;
            mPattern = Pattern.compile("-?[0-9]{0," + (digitsBefore) + "}+((\\.[0-9]{0," + LMBPriceDisplay.getScaleIntValue() + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String source_str = source.subSequence(start, end).toString();
            // Builds the text as it would read after the edit: the part before the change, the
            // inserted slice, then the part after it. With a scale of 2, typing "5" after "12.3"
            // gives "12.35", which matches, while one more digit gives "12.355", which does not.
            String dest_str = dest.subSequence(0, dstart).toString() + source_str + dest.subSequence(dend, dest.length()).toString();

            Matcher matcher = mPattern.matcher(dest_str);

            // Returning null accepts the edit as typed.
            if (matcher.matches()) {
                return null;
            }

            // A rejected edit with empty source is a deletion, and returning the replaced slice of
            // dest puts the deleted text back; a rejected insertion is replaced by nothing.
            if (TextUtils.isEmpty(source)) {
                return dest.subSequence(dstart, dend);
            } else {
                return "";// don't allow input which doesn't match our pattern
            }
        }

    }

}
