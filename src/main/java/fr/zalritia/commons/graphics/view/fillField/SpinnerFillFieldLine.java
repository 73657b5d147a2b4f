/*
 * Shows a list in a spinner and keeps the selected item as the line's value. initField builds the
 * spinner from the prompt and a copy of the values, applies the default value, then any selection
 * asked for before the view existed. Selections come back through onItemSelected, which updates
 * value, skips logging and onSelectedItem on the first call, and always forwards to an outside
 * listener. setValue, setValues and setSelection work both before and after the spinner is built.
 * The nested subclasses only preset constructor arguments; Carac also holds a characteristic.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;

/**
 * A line where one value of a list is chosen in a spinner; a prompt (when given) is the first
 * row and means "no value". A user's choice is logged and handed to onSelectedItem.
 */
public abstract class SpinnerFillFieldLine<T> extends FillFieldLine<T> implements AdapterView.OnItemSelectedListener, HasWarning {

    protected final String prompt;
    protected final List<T> values;
    protected Spinner spinner;
    /**
     * Android reports the spinner's starting selection through onItemSelected; this flag keeps
     * that call from counting as a user choice.
     */
    private boolean firstTime = true;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;
    /**
     * A spinner row asked for through setSelection before initField, applied at the end of
     * initField.
     */
    private Integer pendingSelection;
    private Appium.AppiumId appiumId;

    public SpinnerFillFieldLine(String lib, LINE_STYLE lineStyle, String prompt, List<T> values, T defaultValue, Log_User.Element element, Object... params) {
        super(lib, lineStyle, defaultValue, element, params);
        this.prompt = prompt;
        // Copied so setValues can clear and refill it without touching the caller's list; null
        // gives an empty list.
        this.values = values == null ? new ArrayList<T>() : new ArrayList<>(values);
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        spinner = new Spinner(inflater.getContext());
        spinner.setAdapter(new LMBAdvancedSpinnerAdapter<>(prompt, values));
        // Rows are shifted by the prompt row: with a prompt and values [a, b], value b is row 2. A
        // default not in the list leaves the spinner on its first row.
        int index = value == null ? -1 : values.indexOf(value);
        if (index >= 0) {
            spinner.setSelection(index + offset(), false);
        }
        spinner.setOnItemSelectedListener(this);
        if (appiumId != null) {
            Appium.setId(spinner, appiumId);
        }
        initOtherContent();
        // Applied after the default, so an earlier setSelection wins over it.
        if (pendingSelection != null) {
            spinner.setSelection(pendingSelection);
        }
        return spinner;
    }

    private int offset() {
        // A null or blank prompt adds no row, so ClientData and ArticleEdition, which pass null,
        // start their values at row 0.
        return StringUtils.isNotBlank(prompt) ? 1 : 0;
    }

    /** Run once the spinner exists. */
    protected void initOtherContent() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        T selected = (T) spinner.getItemAtPosition(position);
        value = selected;
        // The first report still sets value and reaches the outside listener, but is neither
        // logged nor passed to onSelectedItem; later, a null item is not logged but is still
        // passed on.
        if (firstTime) {
            firstTime = false;
        } else {
            if (element != null && selected != null) {
                Log_User.logSaisie(element, selected.toString());
            }
            onSelectedItem(selected);
        }
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onNothingSelected(parent);
        }
    }

    /** Called when the user picks a value (null: the prompt). */
    protected void onSelectedItem(T item) {
    }

    /** The next selection (the one made when the spinner is set up) is taken as the first one: not logged, onSelectedItem not called. */
    public void setFirstTime(boolean firstTime) {
        this.firstTime = firstTime;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    /** Names the spinner for the UI tests. */
    public void setAppiumId(Appium.AppiumId appiumId) {
        // Stored for a spinner built later, and applied at once to one that already exists.
        this.appiumId = appiumId;
        if (spinner != null) {
            Appium.setId(spinner, appiumId);
        }
    }

    /** Offers other values. */
    public void setValues(List<T> newValues) {
        // Clears and refills the same list so the adapter's list and values stay one object; value
        // itself is not changed here.
        values.clear();
        if (newValues != null) {
            values.addAll(newValues);
        }
        if (spinner != null) {
            spinner.setAdapter(new LMBAdvancedSpinnerAdapter<>(prompt, values));
        }
    }

    /** Selects the row at that position of the spinner. */
    public void setSelection(int position) {
        // position counts the prompt row, if any, unlike indexes into values.
        if (spinner != null) {
            spinner.setSelection(position);
        } else {
            pendingSelection = position;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValue(T value) {
        // A value missing from the list, null included, selects row 0, which is the prompt when
        // there is one. A changed row is then reported through onItemSelected, which sets value to
        // that row's item.
        super.setValue(value);
        if (spinner != null) {
            int index = values.indexOf(value);
            spinner.setSelection(index < 0 ? 0 : index + offset());
        }
    }

    @Override
    public void activeWarning(boolean active) {
        if (spinner != null) {
            spinner.setBackgroundResource(active ? R.drawable.border_rounded_red : 0);
        }
    }

    @Override
    protected void lockView(boolean lock) {
        // Does nothing before initField; a locked spinner is disabled and drawn at half opacity.
        if (spinner != null) {
            spinner.setEnabled(!lock);
            spinner.setAlpha(lock ? 0.5f : 1f);
        }
    }

    /**
     * Preset with an empty title; the shorter constructors also pass no extra params.
     */
    public static abstract class Basic<T> extends SpinnerFillFieldLine<T> {
        public Basic(LINE_STYLE lineStyle, String prompt, List<T> values, Log_User.Element element) {
            super("", lineStyle, prompt, values, null, element);
        }

        public Basic(LINE_STYLE lineStyle, String prompt, List<T> values, T defaultValue, Log_User.Element element) {
            super("", lineStyle, prompt, values, defaultValue, element);
        }

        public Basic(String lib, LINE_STYLE lineStyle, String prompt, List<T> values, T defaultValue, Log_User.Element element, Object... params) {
            super(lib, lineStyle, prompt, values, defaultValue, element, params);
        }
    }

    public static abstract class Big<T> extends SpinnerFillFieldLine<T> {
        public Big(String lib, LINE_STYLE lineStyle, String prompt, List<T> values, T defaultValue, Log_User.Element element, Object... params) {
            super(lib, lineStyle, prompt, values, defaultValue, element, params);
        }
    }

    public static abstract class ClientData<T> extends SpinnerFillFieldLine<T> {
        public ClientData(String lib, LINE_STYLE lineStyle, List<T> values, T defaultValue, Log_User.Element element) {
            super(lib, lineStyle, null, values, defaultValue, element);
        }

        public ClientData(String lib, LINE_STYLE lineStyle, String prompt, List<T> values, T defaultValue, Log_User.Element element, Object... params) {
            super(lib, lineStyle, prompt, values, defaultValue, element, params);
        }
    }

    public static abstract class ArticleEdition<T> extends SpinnerFillFieldLine<T> {
        public ArticleEdition(String lib, LINE_STYLE lineStyle, List<T> values, T defaultValue, Log_User.Element element) {
            super(lib, lineStyle, null, values, defaultValue, element);
        }
    }

    /** The spinner of a characteristic's values. */
    public static abstract class Carac<T> extends SpinnerFillFieldLine<T> {
        /**
         * Kept only to be read back through getCarac.
         */
        private final LMBCaracteristique carac;

        public Carac(LMBCaracteristique carac, String lib, LINE_STYLE lineStyle, String prompt, List<T> values, T defaultValue, Log_User.Element element) {
            super(lib, lineStyle, prompt, values, defaultValue, element);
            this.carac = carac;
        }

        public LMBCaracteristique getCarac() {
            return carac;
        }
    }
}
