/*
 * Date entry row whose input is a DateFormatter widget placed in a layout chosen by the subclass.
 * It replaces the base generateView, so initField and any line style go unused. It reads its value
 * back by parsing the widget's text rather than from the stored value field. Losing focus on the
 * widget moves on through callNextFocus.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.interfaces.DateFormatter;
import fr.zalritia.core.logger.Log_User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateFillFieldLine extends FillFieldLine<Date>{

    protected DateFormatter dateFormatter;

    public DateFillFieldLine(String lib, LINE_STYLE style, Date defaultDate, Log_User.Element element, Object... params) {
        super(lib, style, defaultDate, element, params);
    }

    @Override
    public View generateView(LayoutInflater inflater, ViewGroup container) {
        // Unlike the base generateView, nothing here wraps the view in a style, locks it for
        // permissions or applies defaultVisible.
        fieldView = inflater.inflate(getResLayoutId(), null, false);
        TextView title = fieldView.findViewById(getTitleResId());
        title.setSelected(true);
        title.setText(getLib());

        dateFormatter = new DateFormatter(container.getContext());
        dateFormatter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    callNextFocus();
                }
            }
        });

        ViewGroup valueContainer = fieldView.findViewById(getValueResId());
        // The value container is emptied first so that only the DateFormatter view sits in it.
        valueContainer.removeAllViews();
        valueContainer.addView(dateFormatter.getView());

        if (getDefaultValue() != null) {
            dateFormatter.setDate(getDefaultValue());
        }

        initOtherContent();
        return fieldView;
    }

    @Override
    public Date  getValue(){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
            return sdf.parse(dateFormatter.getValue());
        }catch (Exception e){
            return null;
        }
    }

    public void initOtherContent(){

    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void requestFocus() {
        if(dateFormatter != null) {
            dateFormatter.requestFocus();
            if (element != null && getValue() != null) {
                if(params != null && params.length > 0) {
                    Log_User.logSaisie(element, LMBDateFormatters.getFormatterForRequest().format(getValue()), params);
                } else{
                    Log_User.logSaisie(element, LMBDateFormatters.getFormatterForRequest().format(getValue()));
                }

            }
        }
    }

    @Override
    public boolean check() {
        return checkValue(getValue());
    }

    //<editor-fold desc="RES" defaultstate="collapsed">
    public abstract int getResLayoutId();
    public abstract int getTitleResId();
    public abstract int getValueResId();
    //</editor-fold>

    //<editor-fold desc="TYPES" defaultstate="collapsed">
    public static abstract class Separated extends DateFillFieldLine {
        public Separated(String lib, Date defaultDate, Log_User.Element element, Object... params){
            super(lib, null, defaultDate, element, params);
        }
        @Override
        public int getResLayoutId() {
            return CommonsCore.isTabMode() ? R.layout.fill_field_line_date : R.layout.fill_field_phone_date;
        }
        @Override
        public int getTitleResId() {
            return R.id.client_data_line_title;
        }
        @Override
        public int getValueResId() {
            return R.id.client_data_line_field_container;
        }
    }
    //</editor-fold>
}
