/*
 * Inflates the subclass's layout, finds its spinner and fills it from data, keeping the chosen
 * item in selected. A value set before generateView is shown when the view is built; one set
 * afterwards moves the spinner if data holds it. Each later user pick of a different item is
 * logged and passed to onSelected.
 */
package fr.zalritia.commons.graphics.view.input;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.List;

import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.logger.Log_User;

/**
 * A value chosen in a spinner, in the layout the subclass gives (with its spinner id); a choice is
 * logged and handed to onSelected.
 */
public abstract class SpinnerInputField<T> extends AbstractInputField<T> {

    protected final String lib;
    protected final List<T> data;
    protected View spinnerView;
    protected Spinner spinner;
    private T selected;

    public SpinnerInputField(String lib, List<T> data, Log_User.Element element, Object... params) {
        super(element, params);
        this.lib = lib;
        this.data = data;
    }

    protected abstract int getResLayoutId();

    protected abstract int getSpinnerResId();

    @Override
    public T getSelectedValue() {
        return selected;
    }

    @Override
    public void setSelectedValue(T value) {
        selected = value;
        // selected is set first, so any onItemSelected this causes finds the same object and does
        // nothing. A value not in data changes selected but leaves the spinner where it is.
        if (spinner != null && data.contains(value)) {
            spinner.setSelection(data.indexOf(value));
        }
    }

    @Override
    public View generateView(LayoutInflater inflater, ViewGroup parent) {
        spinnerView = inflater.inflate(getResLayoutId(), parent, false);
        spinner = spinnerView.findViewById(getSpinnerResId());
        spinner.setAdapter(new LMBAdvancedSpinnerAdapter<>(data));
        if (selected != null && data.contains(selected)) {
            spinner.setSelection(data.indexOf(selected), false);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // With data [A, B] and no valid preselection, the spinner still reports position 0 on
            // layout; skipping that call keeps selected null instead of A. With a valid
            // preselection, the first call lands on selected itself and is filtered below.
            private boolean initialLayout = !data.isEmpty() && (selected == null || !data.contains(selected));

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (initialLayout) {
                    initialLayout = false;
                    return;
                }
                T value = data.get(position);
                // Compared by identity, so picking the current object again does nothing.
                if (value != selected) {
                    selected = value;
                    logChoice(value, true);
                    onSelected(value);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        initOtherSettings();
        return spinnerView;
    }

    /** Run once the view is built. */
    protected void initOtherSettings() {
    }

    /** Called when the user picks a value. */
    protected void onSelected(T value) {
    }
}
