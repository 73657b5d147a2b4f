/*
 * Builds one form line per characteristic (LMBCaracteristique), with the widget picked by the
 * characteristic's type: text or number, multi-line text, period picker, date picker, spinner or
 * multi-choice list. The generateField overloads funnel into the seven-argument version, which
 * works out a default value and hands off to the private builders. Every built line sends save to
 * listener.onValidate and checkValue to listener.check. With the two shortest overloads, the
 * listener writes accepted values back into the model. The two input filters veto keystrokes that
 * break a maximum length, a maximum value or a number of decimals, and show a Toast posted to the
 * main looper.
 */
package fr.zalritia.commons.graphics.view.input;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Pair;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillField.DatePickerFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.MultiInputFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.PeriodPickerFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.SpinnerFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TextAreaFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TextFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.caracteristique.HasCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class InputGenerator {

    /**
     * Selects the Big or Basic text line in the text builders; spinners are chosen by LINE_STYLE
     * instead.
     */
    public enum STYLE {
        BIG,
        BASIC
    }

    public static class InputFilterFactory {

        /**
         * Returns null for any other type, and for text types whose max length is null or not
         * positive. For INPUT_NUMBER a max value of zero or less means no upper bound
         * (Double.MAX_VALUE), and getMaxValue is dereferenced without a null check.
         */
        public static InputFilter getInstance(Context ctx, LMBCaracteristique carac){
            InputFilter inputFilter = null;
            switch (carac.getTypeCarac()) {
                case INPUT_SIMPLE:
                case INPUT_LONG:
                    if(carac.getMaxLength() != null && carac.getMaxLength() > 0) {
                        inputFilter = new InputLengthFilter(carac.getMaxLength(), ctx);
                    }
                    break;
                case INPUT_NUMBER:
                    inputFilter = new InputFilterDecimal(ctx, carac.getMaxValue().doubleValue() > 0 ? carac.getMaxValue().doubleValue() : Double.MAX_VALUE, carac.getNumDec());
                    break;
            }
            return inputFilter;
        }
    }

    public static FillFieldLine generateField(final Context ctx, LINE_STYLE lineType, LMBCaracteristique carac){
        return generateField(ctx, lineType, carac, null);
    }

    public static FillFieldLine generateField(final Context ctx, LINE_STYLE lineType, final LMBCaracteristique carac, final HasCarac model){
        // Default listener: a string is stored only when non-blank and a model exists, so clearing
        // a field leaves the model's previous value in place. check passes when the characteristic
        // is optional or the value is non-blank or non-empty.
        return generateField(ctx, lineType, carac, model, new onFieldValidated() {
            @Override
            public void onValidate(LMBCaracteristique lmbCaracteristique, String o) {
                if(StringUtils.isNotBlank(o) && model != null) {
                    model.setCaracValue(lmbCaracteristique, o);
                }
            }

            @Override
            public boolean check(LMBCaracteristique lmbCaracteristique, String o) {
                return !lmbCaracteristique.isObligatoire() || StringUtils.isNotBlank(o);
            }

            @Override
            public void onValidate(LMBCaracteristique lmbCaracteristique, List<String> o) {
                if(!o.isEmpty() && model != null) {
                    // The list is stored through its own toString; for the usual JDK lists, two
                    // choices "a" and "b" become "[a, b]".
                    model.setCaracValue(lmbCaracteristique, o.toString());
                }
            }

            @Override
            public boolean check(LMBCaracteristique lmbCaracteristique, List<String> o) {
                return (!lmbCaracteristique.isObligatoire() || !o.isEmpty());
            }
        });
    }

    public static FillFieldLine generateField(final Context ctx, LINE_STYLE lineType, final LMBCaracteristique carac, final HasCarac model, final onFieldValidated listener){
        // Uses STYLE.BASIC and no text listener.
        return generateField(ctx, lineType, STYLE.BASIC, carac, model, listener, null);
    }

    public static FillFieldLine generateField(final Context ctx, LINE_STYLE lineType, InputGenerator.STYLE style,
                        final LMBCaracteristique carac, final HasCarac model, final onFieldValidated listener, TextFillFieldLine.TextListener textListener){
        Object defaultValue = null;

        try {
            // With no model the default is null. Otherwise the stored value is read, and when the
            // characteristic has a value list the raw value is turned into its label with
            // getLibValue. A missing stored value makes getValueFor(...).getValue() throw
            // NullPointerException, which leads to the catch below.
            defaultValue = model != null ? carac.hasValues() ? carac.getLibValue(model.getValueFor(carac).getValue()) : model.getValueFor(carac).getValue() : null;
        }catch (NullPointerException e){
            // DATE keeps the default object as is, since the date builder accepts a Date. Every
            // other type casts the default object to String and turns it into its label.
            defaultValue = carac.getTypeCarac() == LMBCaracteristique.Type.DATE ? carac.getDefaultObject() : carac.getLibValue((String) carac.getDefaultObject());
        }
        switch(carac.getTypeCarac()){
            // INPUT_NUMBER falls through into the INPUT_SIMPLE code, and the type tests inside
            // tell the two apart.
            case INPUT_NUMBER://Attention, copie de INPUT_SIMPLE
            case INPUT_SIMPLE:

                InputFilter iF = InputFilterFactory.getInstance(ctx, carac);
                TextFillFieldLine textField = generateCaracTextFillLine(lineType, style, carac, listener, defaultValue);
                if(carac.getTypeCarac().equals(LMBCaracteristique.Type.INPUT_SIMPLE)) {
                    if (carac.getMaxLength() != null && carac.getMaxLength() > 0) {
                        textField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                }
                textField.setOnTextListener(textListener);
                // The filter may be null when no max length is set.
                textField.setInputFilter(iF);
                // Number fields accept digits, a decimal point and a sign. Text fields turn off
                // suggestions.
                if(carac.getTypeCarac() == LMBCaracteristique.Type.INPUT_NUMBER){
                    textField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }else{
                    textField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                return textField;
            case INPUT_LONG:
                TextAreaFillFieldLine txtArea = InputGenerator.generateTextAreaFillLine(lineType, style, carac, listener, defaultValue);
                txtArea.setOnTextListener(textListener);
                // Max characters, line count and the length filter all come from the
                // characteristic.
                txtArea.setMaxCharacters(carac.getMaxLength());
                txtArea.setMaxLines(carac.getNbRows());
                txtArea.setInputFilter(InputFilterFactory.getInstance(ctx, carac));
                txtArea.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                return txtArea;
            case PERIOD:
                PeriodPickerFillFieldLine periodPickerFillFieldLine = generatePeriodPickerFillFieldLine(ctx, lineType, style, carac, listener, defaultValue);
                // Start and end bounds are copied from the characteristic after the picker is
                // built.
                periodPickerFillFieldLine.setMinStart(carac.getMinStart());
                periodPickerFillFieldLine.setMaxStart(carac.getMaxStart());
                periodPickerFillFieldLine.setMinEnd(carac.getMinEnd());
                periodPickerFillFieldLine.setMaxEnd(carac.getMaxEnd());
                return periodPickerFillFieldLine;
            case DATE:
                DatePickerFillFieldLine datePickerFillFieldLine = generateDatePickerFillFieldLine(ctx, lineType, style, carac, listener, defaultValue);
                datePickerFillFieldLine.setMinDate(carac.getMinDate());
                datePickerFillFieldLine.setMaxDate(carac.getMaxDate());
                return datePickerFillFieldLine;
            case CHOIX_SIMPLE:
                LMBCaracteristique.MarqueurVisuel marqueurVisuel = carac.getMarqueurVisuel();
                // Any visual marker other than AUCUN selects the Carac spinner, which is given the
                // characteristic itself. A null marker or AUCUN selects a spinner by line style.
                if(marqueurVisuel != null && !marqueurVisuel.equals(LMBCaracteristique.MarqueurVisuel.AUCUN)){
                    return InputGenerator.generateCaracSpinnerField(lineType, carac, listener, defaultValue);
                }else {
                    return InputGenerator.generateSpinnerField(lineType, carac, listener, defaultValue);
                }
            case CHOIX_MULTIPLE:
                // Mandatory fields get a "*" before the label. The options are the
                // characteristic's labels, and listener is called without a null check.
                return new MultiInputFillFieldLine<String>((carac.isObligatoire() ? "*" : "")+ carac.getLib(), lineType, carac.getLibValues(), null) {

                    @Override
                    public void save(List<String> value) {
                        listener.onValidate(carac, value);
                    }

                    @Override
                    public boolean checkValue(List<String> un) {
                        return listener.check(carac, un);
                    }
                };
        }
        // Any other characteristic type yields null, so callers must handle a missing line.
        return null;
    }

    private static DatePickerFillFieldLine generateDatePickerFillFieldLine(final Context ctx, LINE_STYLE lineType, InputGenerator.STYLE style, final LMBCaracteristique carac, final onFieldValidated listener, Object defaultValue) {

        // Date resolution order: a Date is used directly. Otherwise the value's string form is
        // parsed by the request formatter (false variant), then by dd/MM/yyyy. After that the
        // characteristic's min date is tried, and last the current date. A value such as
        // 25/12/2020 that the request formatter rejects is read by the second pattern.
        Date newDefaultValue;
        if(defaultValue instanceof Date){
            newDefaultValue = (Date) defaultValue;
        }else{
            String strDate = GetterUtil.getString(defaultValue);

            SimpleDateFormat sdfOrigin = LMBDateFormatters.getFormatterForRequest(false);
            try{
                newDefaultValue = sdfOrigin.parse(strDate);
            } catch (ParseException e) {
                try{
                    sdfOrigin = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
                    newDefaultValue = sdfOrigin.parse(strDate);
                }catch (ParseException e2){
                    try {
                        // At this point sdfOrigin is the dd/MM/yyyy formatter, so the min date is
                        // read with that pattern.
                        newDefaultValue = sdfOrigin.parse(carac.getMinDate());
                    }catch (ParseException e1){
                        newDefaultValue = new Date();
                    }
                }
            }
        }
        final Date finalNewDefaultValue = newDefaultValue;
        // The Log_User element is the same for every characteristic.
        return new DatePickerFillFieldLine((carac.isObligatoire() ? "*" : "") + carac.getLib(), lineType, newDefaultValue, Log_User.Element.FICHE_CLIENT_DATE_BIRTHDAY) {
            @Override
            public void save(Date value) {
                // A null pick falls back to the resolved default, and then to now.
                if(value == null) {
                    value = finalNewDefaultValue;
                }
                if(value == null) {
                    value = new Date();
                }
                // The value is saved with the request formatter's true variant, while the default
                // was parsed with the false variant.
                SimpleDateFormat sdfOrigin = LMBDateFormatters.getFormatterForRequest(true);
                listener.onValidate(carac, sdfOrigin.format(value));
            }

            @Override
            public boolean checkValue(Date value) {

                if(value == null) {
                    value = finalNewDefaultValue;
                }
                // check gets Date.toString(), not the saved format. The default listener only
                // tests that this is non-blank, so it passes for any non-null date.
                return listener.check(carac, value.toString());
            }
        };
    }

    private static PeriodPickerFillFieldLine generatePeriodPickerFillFieldLine(final Context ctx, LINE_STYLE lineType, InputGenerator.STYLE style, final LMBCaracteristique carac, final onFieldValidated listener, Object defaultValue){
        // Only a Pair<Date, Date> is used as is. Any other value falls back to the
        // characteristic's default bounds.
        Pair<Date, Date> newDefaultValue = defaultValue instanceof Pair ? (Pair<Date, Date>) defaultValue : null;
        if(newDefaultValue == null){
            // Default bounds are parsed with the same request formatter variant that save uses for
            // single dates.
            SimpleDateFormat sdf = LMBDateFormatters.getFormatterForRequest(true);
            try {
                // When either bound fails to parse, both bounds default to the current date.
                newDefaultValue = new Pair<>(sdf.parse(carac.getDefaultStart()), sdf.parse(carac.getDefaultEnd()));
            } catch (ParseException e) {
                newDefaultValue = new Pair<>(new Date(), new Date());
            }
        }
        final Pair<Date, Date> finalNewDefaultValue = newDefaultValue;
        return new PeriodPickerFillFieldLine((carac.isObligatoire() ? "*" : "") + carac.getLib(), lineType, newDefaultValue, Log_User.Element.FICHE_CLIENT_DATE_BIRTHDAY) {
            @Override
            public void save(Pair<Date, Date> value) {
                if(value == null){
                    value = finalNewDefaultValue;
                }
                // The saved value is a display sentence built from the date_from_to resource with
                // both formatted dates, not two raw dates.
                SimpleDateFormat sdf = LMBDateFormatters.getDateFormatter();
                String from = sdf.format(value.first);
                String to = sdf.format(value.second);
                listener.onValidate(carac, ctx.getString(R.string.date_from_to, from, to));
            }

            @Override
            public boolean checkValue(Pair<Date, Date> value) {
                if(value == null){
                    value = finalNewDefaultValue;
                }
                // check gets Pair.toString(). A failed check also switches the line's warning on,
                // and a passed one switches it off.
                boolean res = listener.check(carac, value.toString());
                activeWarning(!res);
                return res;
            }
        };
    }

    /**
     * Always builds the Simple text area, whatever the style. Its label carries no "*", and
     * optionality is passed as !isObligatoire.
     */
    private static TextAreaFillFieldLine generateTextAreaFillLine(LINE_STYLE lineType, InputGenerator.STYLE style, final LMBCaracteristique carac, final onFieldValidated listener, Object defaultValue){
        return new TextAreaFillFieldLine.Simple(carac.getLib(), lineType, (String) defaultValue, !carac.isObligatoire(), null) {
            @Override
            public void save(String result) {
                if(listener != null){
                    listener.onValidate(carac, result);
                }
            }

            @Override
            public boolean checkValue(String un) {
                // save guards against a null listener but checkValue does not.
                boolean onCheck = listener.check(carac, un);
                activeWarning(!onCheck);
                return onCheck;
            }
        };
    }

    /**
     * Matches generateCaracTextFillLine except that neither variant toggles the warning.
     */
    private static TextFillFieldLine generateTextFillLine(LINE_STYLE lineType, InputGenerator.STYLE style, final LMBCaracteristique carac, final onFieldValidated listener, Object defaultValue){
        TextFillFieldLine textLine;
        switch (style) {
            case BIG:
                textLine = new TextFillFieldLine.Big(carac.getLib(), lineType, (String) defaultValue, !carac.isObligatoire(), null) {
                    @Override
                    public void save(String result) {
                        if(listener != null){
                            listener.onValidate(carac, result);
                        }
                    }

                    @Override
                    public boolean checkValue(String un) {
                        return listener.check(carac, un);
                    }
                };
                break;
            default:
                textLine = new TextFillFieldLine.Basic(carac.getLib(), lineType, (String) defaultValue, !carac.isObligatoire(), null) {
                    @Override
                    public void save(String result) {
                        if(listener != null){
                            listener.onValidate(carac, result);
                        }
                    }

                    @Override
                    public boolean checkValue(String un) {
                        // Basic asks the characteristic first. Because of short-circuit
                        // evaluation, the listener is not consulted when carac.check rejects the
                        // text.
                        return carac.check(un, true) && listener.check(carac, un);
                    }
                };
                break;
        }
        return textLine;
    }

    /**
     * Builds the INPUT_SIMPLE and INPUT_NUMBER lines. Both variants show a warning whenever
     * validation fails, and Basic also runs carac.check before the listener.
     */
    private static TextFillFieldLine generateCaracTextFillLine(LINE_STYLE lineType, InputGenerator.STYLE style, final LMBCaracteristique carac, final onFieldValidated listener, Object defaultValue){
        TextFillFieldLine textLine;
        switch (style) {
            case BIG:
                textLine = new TextFillFieldLine.Big(carac.getLib(), lineType, (String) defaultValue, !carac.isObligatoire(), null) {
                    @Override
                    public void save(String result) {
                        if(listener != null){
                            listener.onValidate(carac, result);
                        }
                    }

                    @Override
                    public boolean checkValue(String un) {
                        boolean onCheck = listener.check(carac, un);
                        activeWarning(!onCheck);
                        return onCheck;
                    }
                };
                break;
            default:
                textLine = new TextFillFieldLine.Basic(carac.getLib(), lineType, (String) defaultValue, !carac.isObligatoire(), null) {
                    @Override
                    public void save(String result) {
                        if(listener != null){
                            listener.onValidate(carac, result);
                        }
                    }

                    @Override
                    public boolean checkValue(String un) {
                        boolean onCheck = carac.check(un, true) && listener.check(carac, un);
                        activeWarning(!onCheck);
                        return onCheck;
                    }
                };
                break;
        }
        return textLine;
    }

    private static SpinnerFillFieldLine generateCaracSpinnerField(LINE_STYLE lineType, final LMBCaracteristique carac, final onFieldValidated listener, Object defaultValue){
        SpinnerFillFieldLine spinnerField;
        // The Carac spinner lists labels and takes the default as a String.
        spinnerField = new SpinnerFillFieldLine.Carac<String>(carac, (carac.isObligatoire() ? "*" : "")+ carac.getLib(), lineType, null, carac.getLibValues(), (String) defaultValue, null){
            @Override
            public void save(String result) {
                if(listener != null) {
                    listener.onValidate(carac, result);
                }
            }

            @Override
            public boolean checkValue(String un) {
                boolean onCheck = listener.check(carac, un);
                activeWarning(!onCheck);
                return onCheck;
            }
        };
        return spinnerField;
    }

    private static SpinnerFillFieldLine generateSpinnerField(LINE_STYLE lineType, final LMBCaracteristique carac, final onFieldValidated listener, Object defaultValue){
        SpinnerFillFieldLine spinnerField;

        // Switches on LINE_STYLE, not STYLE. CLIENT_DATA lists raw values from getValues, while
        // the other branches list labels from getLibValues.
        switch (lineType) {
            case BIG:
                spinnerField = new SpinnerFillFieldLine.Big<String>((!carac.isObligatoire() ? "" : "*")+carac.getLib(), lineType, carac.getLib(), carac.getLibValues(), (String) defaultValue, null){
                    @Override
                    public void save(String result) {
                        if(listener != null) {
                            listener.onValidate(carac, result);
                        }
                    }

                    @Override
                    public boolean checkValue(String un) {
                        boolean onCheck = listener.check(carac, un);
                        activeWarning(!onCheck);
                        return onCheck;
                    }
                };
                break;
            case CLIENT_DATA:
                spinnerField = new SpinnerFillFieldLine.ClientData<String>((!carac.isObligatoire() ? "" : "*")+carac.getLib(), lineType, carac.getLib(), carac.getValues(), (String) defaultValue, null){
                    @Override
                    public void save(String result) {
                        if(listener != null) {
                            listener.onValidate(carac, result);
                        }
                    }

                    @Override
                    public boolean checkValue(String un) {
                        boolean onCheck = listener.check(carac, un);
                        activeWarning(!onCheck);
                        return onCheck;
                    }
                };
                break;
            default:
                spinnerField = new SpinnerFillFieldLine.Basic<String>((!carac.isObligatoire() ? "" : "*")+carac.getLib(), lineType, carac.getLib(), carac.getLibValues(), (String) defaultValue, null){
                    @Override
                    public void save(String result) {
                        if(listener != null) {
                            listener.onValidate(carac, result);
                        }
                    }

                    @Override
                    public boolean checkValue(String un) {
                        boolean onCheck = listener.check(carac, un);
                        activeWarning(!onCheck);
                        return onCheck;
                    }
                };
                break;
        }
        return spinnerField;
    }

    /**
     * Callback pair for saving and validating. The String methods serve single-value lines and the
     * List methods serve the multi-choice line. check decides whether a value is acceptable, and
     * onValidate receives the value to keep.
     */
    public interface onFieldValidated{
        void onValidate(LMBCaracteristique lmbCaracteristique, String o);
        boolean check(LMBCaracteristique lmbCaracteristique, String o);
        void onValidate(LMBCaracteristique lmbCaracteristique, List<String> o);
        boolean check(LMBCaracteristique lmbCaracteristique, List<String> o);
    }

    /**
     * Accepts an edit only when the resulting text parses as a decimal with at most _numDecimals
     * fraction digits and is no greater than _max.
     */
    private static class InputFilterDecimal implements InputFilter {
        private Double _max;
        private Integer _numDecimals;
        private Context context;

        public InputFilterDecimal(Context ctx, Double max, Integer numDecimals) {
            this.context = ctx;
            _max = max;
            this._numDecimals = numDecimals;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // All four indices are non-negative, so the sum is zero only for an empty edit at
            // offset 0 that replaces nothing, which is answered with empty text.
            if(start + end + dstart + dend == 0){
                return "";
            }
            try {
                // Remove the string out of destination that is to be replaced
                String newVal = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);

                // Text that is not a number, such as an empty string or a lone "-", throws here
                // and ends in rejection.
                BigDecimal bigDec = new BigDecimal(newVal);
                // Rounding up to the allowed scale leaves the value unchanged only when no extra
                // digits exist. With 2 decimals, 12.3 stays 12.30 and passes, while 12.345 becomes
                // 12.35 and fails. With max 100, 150 fails.
                if(bigDec.compareTo(bigDec.setScale(_numDecimals, RoundingMode.CEILING)) == 0 && bigDec.doubleValue() <= (_max)){
                    return null;
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            // Every rejection shows the same message. Returning empty text drops the typed
            // characters, but for a deletion the source is already empty, so the deletion still
            // happens.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.valeur_maximum_option_prepa_depasse, Toast.LENGTH_SHORT).show());
            return "";
        }
    }

    /**
     * Length filter that also shows a Toast whenever input is cut.
     */
    private static class InputLengthFilter extends InputFilter.LengthFilter {

        private Context context;
        public InputLengthFilter(int max, Context ctx) {
            super(max);
            this.context = ctx;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence txt;
            if(start + end + dstart + dend == 0){
                return "";
            }
            // The parent returns null when the edit fits, and otherwise returns the part that
            // fits, possibly empty; only that second case shows the Toast.
            if ((txt = super.filter(source, start, end, dest, dstart, dend)) != null) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.qte_maximum_carac_atteinte, Toast.LENGTH_SHORT).show());
            }
            return txt;
        }
    }
}
