/*
 * Keeps a String value and builds an EditText view that shows it, updating the value and notifying
 * an OnValueChange listener as the user types. The value may be set before the view exists and is
 * copied into the EditText in generateView. The input filter is read only in generateView, so it
 * must be set first. The input type is stored and is also applied right away when the view exists.
 */
package fr.zalritia.commons.graphics.view.input;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.DisplayUtils;

public class SimpleInputTextField extends AbstractInputField<String> {

    private Context context;
    private EditText edt;
    private int inputType;
    private InputFilter inputFilter;
    private String value;
    /**
     * The no-op default lets the text watcher call the listener without a null check.
     */
    private OnValueChange listener = new OnValueChange() {
        @Override
        public void newValue(String value) {

        }
    };


    public SimpleInputTextField(Log_User.Element element, Object... params) {
        super(element, params);
    }

    @Override
    public String getSelectedValue() {
        return value;
    }

    @Override
    public void setSelectedValue(String val) {
        this.value = val;
    }

    public void setOnValueChange(OnValueChange listener){
        this.listener = listener;
    }

    @Override
    public View generateView(LayoutInflater inflater, ViewGroup parent) {
        this.context = parent.getContext();
        // The context is stored because customizeView needs it for dp conversion.
        View view = View.inflate(context, R.layout.edit_and_check, null);

        edt = view.findViewById(R.id.edt);
        edt.setText(value);
        // An input type of 0 counts as unset and is not applied.
        if(inputType > 0){
            edt.setInputType(inputType);
        }
        if(inputFilter != null){
            // Replaces the EditText's whole filter array with this single filter.
            edt.setFilters(new InputFilter[]{inputFilter});
        }
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The listener runs twice per edit, here and in afterTextChanged. Here it runs
                // before value is updated, so getSelectedValue inside the callback still returns
                // the old text.
                listener.newValue(edt.getText().toString());
                value = edt.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                listener.newValue(edt.getText().toString());
            }
        });
        customizeView(edt);
        return view;
    }

    protected void customizeView(View view) {
        if(padding != null){
            // Padding is applied as raw pixels, while margins below are converted from dp.
            view.setPadding(padding.left, padding.top, padding.right, padding.bot);
        }
        if(margin != null){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(DisplayUtils.convertDpToPixelInt(margin.left, context), DisplayUtils.convertDpToPixelInt(margin.top, context),
                    DisplayUtils.convertDpToPixelInt(margin.right, context), DisplayUtils.convertDpToPixelInt(margin.bot, context));
            view.setLayoutParams(params);
        }

    }

    public void setInputType(int inputType) {
        if(edt != null){
            edt.setInputType(inputType);
        }
        // Stored so a later generateView applies it too.
        this.inputType = inputType;
    }

    public void setInputFilter(InputFilter inputFilter) {
        this.inputFilter = inputFilter;
    }

    public interface OnValueChange{
        void newValue(String value);
    }
}
