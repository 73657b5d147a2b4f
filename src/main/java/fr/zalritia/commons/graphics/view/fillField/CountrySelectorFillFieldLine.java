/*
 * Builds a country picker row. Its read-only dropdown first offers the favourite countries, the
 * initial country and a trailing "other" entry, and picking that entry turns the field into a
 * free-text search over the full country list. initField inflates the layout and wires the
 * InstantAutoComplete to the flag image and to the CountryDropDownAdapter. Each pick then goes to
 * setValue and the onSelectedItem hook, while the flag view follows the current choice. The
 * constructor has to fill values and defaultSuggestions before initField runs, because the adapter
 * and the "other" branch read them.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPays;

import java.util.List;
import java.util.Objects;

public abstract class CountrySelectorFillFieldLine extends FillFieldLine<LMBPays> {

    /**
     * Full country list shown after "other" is picked. It is the caller's list itself, so the
     * constructor removes its null entries in place.
     */
    protected final List<LMBPays> values;
    protected CountryDropDownAdapter adapter;
    protected LinearLayout selectorView;
    protected ImageView flagSelectedCountry;
    /**
     * Initial dropdown contents: the favourite countries, then the default country if it is not
     * already among them, then the "other" entry last.
     */
    protected final List<LMBPays> defaultSuggestions;
    protected InstantAutoComplete autoCompleteTextView;
    protected final View.OnFocusChangeListener onFocusChangeListener;

    /**
     * Static, so it applies to every InstantAutoComplete of every instance; see
     * getWindowVisibleDisplayFrame.
     */
    protected static boolean mShowDropDownAlwaysAbove = true;

    public CountrySelectorFillFieldLine(String lib, LINE_STYLE style, List<LMBPays> defaultValues, LMBPays defaultSelected, Log_User.Element element, Object... params) {
        this(lib, style, defaultValues, defaultSelected, element, null, params);
    }

    public CountrySelectorFillFieldLine(String lib, LINE_STYLE style, List<LMBPays> values, LMBPays defaultValue, Log_User.Element element, View.OnFocusChangeListener onFocusChangeListener, Object... params) {
        super(lib, style, defaultValue, element, params);
        this.values = values;
        this.values.removeIf(Objects::isNull);
        // Loads the countries matched by favori = 1. The default value is appended only when
        // contains finds no equal entry, so it is never listed twice.
        defaultSuggestions = UIFront.getListOf(new LMBSimpleSelect(LMBPays.class, "favori = 1"));
        if(defaultValue != null && !defaultSuggestions.contains(defaultValue)){
            defaultSuggestions.add(defaultValue);
        }
        // Added after the default so "other" stays the last row. The null sweep then drops any
        // null row the query returned.
        defaultSuggestions.add(new OtherKeyOption());
        defaultSuggestions.removeIf(Objects::isNull);
        // May be null, in which case initField leaves the field's focus listener unset.
        this.onFocusChangeListener = onFocusChangeListener;
    }



    protected static int getResLayoutId() {
        return R.layout.selector_country;
    }

    protected static int getResAutocompleteViewId() {
        return R.id.search;
    }


    @Override
    protected final View initField(LayoutInflater inflater, ViewGroup container) {
        selectorView = (LinearLayout) inflater.inflate(getResLayoutId(), container, false);
        adapter = new CountryDropDownAdapter(inflater, defaultSuggestions);
        flagSelectedCountry = selectorView.findViewById(R.id.country_selected_flag);
        autoCompleteTextView = selectorView.findViewById(getResAutocompleteViewId());
        autoCompleteTextView.setFlagSelectedCountry(flagSelectedCountry);
        // With no input type and the view disabled, the text cannot be typed, so the field only
        // picks from the dropdown until "other" unlocks typing.
        autoCompleteTextView.setInputType(InputType.TYPE_NULL);
        autoCompleteTextView.setEnabled(false);

        if (onFocusChangeListener != null) {
            autoCompleteTextView.setOnFocusChangeListener(onFocusChangeListener);
        }
        autoCompleteTextView.setAdapter(adapter);
        // Two kinds of rows reach this listener. The "other" entry is tested first because it is
        // itself an LMBPays and would otherwise match the country branch.
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Object selectedItem = adapterView.getItemAtPosition(position);
                if (selectedItem instanceof OtherKeyOption) {
                    // Switch to free search over the full country list
                    adapter.clear();
                    adapter.addAll(values);
                    flagSelectedCountry.setImageBitmap(null);
                    // Passing true runs the empty text through filtering; since enoughToFilter
                    // always allows it, the refilled list is shown in full.
                    autoCompleteTextView.setText("", true);
                    autoCompleteTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    autoCompleteTextView.setEnabled(true);
                    // Both focus requests and showSoftInput bring up the keyboard at once, so a
                    // country name can be typed without another tap.
                    autoCompleteTextView.requestFocusFromTouch();
                    autoCompleteTextView.requestFocus();
                    InputMethodManager mgr = (InputMethodManager) autoCompleteTextView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(autoCompleteTextView, 32);
                } else if (selectedItem instanceof LMBPays) {
                    // The pick is logged under the fixed FICHE_CLIENT_PAYS element with the
                    // country's label for this context, not under the line's own element.
                    Log_User.logClick(Log_User.Element.FICHE_CLIENT_PAYS, ((LMBPays) selectedItem).getLib(inflater.getContext()));
                    setValue((LMBPays) selectedItem);
                    onSelectedItem((LMBPays) selectedItem);
                    flagSelectedCountry.setImageBitmap(((LMBPays) selectedItem).getFlag(inflater.getContext()));
                }
            }
        });
        // The initial country is shown with filter false so the dropdown does not open.
        // onSelectedItem fires once at build time, just as it does after a pick.
        if (getDefaultValue() != null) {
            flagSelectedCountry.setImageBitmap(getDefaultValue().getFlag(inflater.getContext()));
            autoCompleteTextView.setText(getDefaultValue().toString(), false);
            setValue(getDefaultValue());
            onSelectedItem(getDefaultValue());
        }
        return selectorView;
    }

    /**
     * Hook for subclasses. It is called after setValue on each country pick, and once from
     * initField when the default is non-null; it does nothing here.
     */
    public void onSelectedItem(LMBPays item){

    }

    /**
     * Marker row for the "other" choice; only its type and its upper-cased localized label are
     * used.
     */
    public static class OtherKeyOption extends LMBPays {
        public String toString() {
            return CommonsCore.getResourceString(R.string.other).toUpperCase();
        }
    }

    /**
     * Autocomplete view that filters and opens its dropdown on touch or focus even with empty
     * text, and clears the selected flag when the text is edited.
     */
    public static class InstantAutoComplete extends AppCompatAutoCompleteTextView {
        ImageView flagSelectedCountry = null;
        /**
         * Makes the first click wipe the text, such as the default country shown at build time, so
         * the whole list appears; later clicks keep the text.
         */
        Boolean isFirstTime = true;
        Boolean showDropDownOnTouch = true;

        public InstantAutoComplete(Context context) {
            super(context);
        }

        public InstantAutoComplete(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void setFlagSelectedCountry(ImageView flagSelectedCountry) {
            this.flagSelectedCountry = flagSelectedCountry;
        }

        /**
         * Returning true lets filtering run with zero typed characters, so an empty field lists
         * every adapter row.
         */
        public boolean enoughToFilter() {
            return true;
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            // On gaining focus, the list is refiltered against the current text so that it matches
            // what is displayed.
            if (focused && getAdapter() != null) {
                performFiltering(getText(), 0);
            }
        }


        public void onTextChanged(CharSequence text, int start,
                                  int lengthBefore, int lengthAfter) {
            // Edited text clears the flag because it no longer names the chosen country. Text set
            // by a dropdown pick happens during completion, so it keeps the flag that the click
            // listener then sets.
            if (!isPerformingCompletion() && flagSelectedCountry != null) {
                flagSelectedCountry.setImageBitmap(null);
            }
        }


        /**
         * When mShowDropDownAlwaysAbove is set, the frame's bottom is pushed far above the screen,
         * so any room below the field computed from this frame comes out negative.
         */
        public void getWindowVisibleDisplayFrame(Rect r) {
            super.getWindowVisibleDisplayFrame(r);
            if (mShowDropDownAlwaysAbove) {
                r.bottom = -3000;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // super runs for every event. ACTION_DOWN and ACTION_UP are reported as consumed and
            // only ACTION_UP triggers performClick, while any other action returns false.
            super.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    performClick();
                    break;
                default:
                    return false;
            }

            return true;
        }

        public boolean performClick() {
            super.performClick();

            if (isFirstTime) {
                setText("");
                isFirstTime = false;
            }

            if (showDropDownOnTouch) {
                showDropDown();
            }
            return true;
        }
    }

    /**
     * Inner adapter that draws each row as the country's flag next to its toString label. It works
     * on the list it is given, which the "other" branch clears and refills.
     */
    public class CountryDropDownAdapter extends ArrayAdapter<LMBPays> {

        private LayoutInflater inflater;
        private Context context;

        public CountryDropDownAdapter(LayoutInflater inflater, List<LMBPays> list) {
            super(inflater.getContext(), 0, list);
            this.context = inflater.getContext();
            this.inflater = (LayoutInflater) inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only their flag and label are rebound. A null item
            // leaves the row's existing content, or a freshly inflated empty row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.country_flag_item, parent, false);
            }

            LMBPays ref = getItem(position);

            if (ref != null) {
                ImageView flag = (ImageView) convertView.findViewById(R.id.flag_country);
                TextView nom = (TextView) convertView.findViewById(R.id.name_country);
                flag.setImageBitmap(ref.getFlag(context));
                nom.setText(ref.toString());
            }
            return convertView;
        }
    }
}
