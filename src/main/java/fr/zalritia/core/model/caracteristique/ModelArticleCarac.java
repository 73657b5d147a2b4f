/*
 * Extends the single-valued carac model with an ordered list of values and keeps the inherited
 * value field as the primary entry. The list is what gets persisted: getContentValuesOfCarac
 * overwrites the value column with getValuesToInsert, which packs several values into one
 * bracketed string that getValuesFromString splits back. getDisplayableValues turns the list into
 * user-facing text by carac type. The list is parcelled after the parent's fields.
 */
package fr.zalritia.core.model.caracteristique;

import android.content.ContentValues;
import android.os.Parcel;

import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ModelArticleCarac extends ModelCarac {

    public static final String ID_ARTICLE = "id_article";

    protected List<String> values;

    /**
     * The values list is not assigned here and stays null, which getValuesToDisplay and
     * getValuesToInsert test for.
     */
    public ModelArticleCarac() {
        super(null);
    }

    public ModelArticleCarac(LMBCaracteristique carac, String value) {
        super(carac, value);
        values = new ArrayList<>();
        values.add(value);
    }

    public ModelArticleCarac(LMBCaracteristique carac, String[] values) {
        // Arrays.asList is copied into an ArrayList so that addValue can grow the list, because a
        // bare asList view is fixed-size.
        this(carac, new ArrayList<>(Arrays.asList(values)));
    }

    public ModelArticleCarac(LMBCaracteristique carac, List<String> values) {
        // An empty list gives a null primary value. The caller's list is kept by reference, not
        // copied, so later changes on either side are shared.
        super(carac, values.isEmpty() ? null : values.get(0));
        this.values = values;
    }

    @Override
    public void setValue(String value) {
        // Every entry equal to the old primary value (null-safe comparison) is swapped for the new
        // one: with values [a, b] and value a, setValue(c) leaves [c, b] and value c.
        for(int i = 0; i < values.size(); i++){
            if(StringUtils.equals(this.value, values.get(i))){
                values.set(i, value);
            }
        }
        this.value = value;
    }

    public void addValue(String value){
        this.values.add(value);
    }

    public void addValue(java.util.List<String> values) {
        if (values != null) {
            this.values.addAll(values);
        }
    }

    @Override
    protected ContentValues getContentValuesOfCarac(long idArticle) {
        ContentValues values = super.getContentValuesOfCarac(idArticle);
        // Replaces the single value the parent put in this column with the packed list form.
        values.put(VALUE, getValuesToInsert());
        return values;
    }

    @Override
    public String getValue() {
        return super.getValue();
    }

    /**
     * With one value or none, this returns the primary value rather than the list element.
     */
    public String getValuesToDisplay(){
        if(values != null && values.size() > 1){
            return StringUtils.join(values, ", ");
        } else {
            return value;
        }
    }

    public String getDisplayableValues(){

        LMBCaracteristique.Type type = carac.getTypeCarac();

        switch (type){
            case DATE:
                String value = getValues().get(0);
                return LMBDateDisplay.getDisplayableDate(value);
            case PERIOD:
                try {
                    List<String> dates = getValues();
                    if(dates.size() == 1){
                        // A period may be stored as one entry "start;end", and splitting it yields
                        // the two dates. A missing second date or a parse failure lands in the
                        // catch and falls back to the joined raw values.
                        dates = Arrays.asList(dates.get(0).split(";"));
                    }
                    String date1 = dates.get(0);
                    String date2 = dates.get(1);
                    Date d1 = LMBDateFormatters.getFormatterForRequest().parse(date1);
                    Date d2 = LMBDateFormatters.getFormatterForRequest().parse(date2);
                    date1 = LMBDateFormatters.getSimpleDateRequestFormatter().format(d1);
                    date2 = LMBDateFormatters.getSimpleDateRequestFormatter().format(d2);
                    return (date1+" - "+date2);
                } catch (Exception e){
                    e.printStackTrace();
                    return StringUtils.join(values, ", ") ;
                }
            case INPUT_NUMBER:
                // The unit comes from the carac's parameters: with unit "kg", values [2, 5]
                // display as "2 kg, 5 kg".
                String unite = GetterUtil.getString(carac.getParametres(), "unite");
                if(StringUtils.isNotBlank(unite)){
                    List<String> withUnites = new ArrayList<>();
                    for (String val : values) {
                        withUnites.add(val + " " + unite);
                    }
                    return StringUtils.join(withUnites, ", ") ;
                } else {
                    return StringUtils.join(values, ", ") ;
                }

            case CHOIX_MULTIPLE:
            case CHOIX_SIMPLE:
                try {
                    List<String> toReturn = new ArrayList<>();
                    JSONArray params = Utils.JSONUtils.getJSONArray(carac.getParametres(), "valeurs");
                    HashMap<String, String> correspondances = new HashMap<>();
                    // Builds a code-to-label table from the "valeurs" parameter. Each stored value
                    // may hold several codes separated by ';', and a code without a label is shown
                    // as is.
                    for (int i = 0; i < params.length(); i++) {
                        JSONObject param = Utils.JSONUtils.getJSONObject(params, i);
                        correspondances.put(Utils.JSONUtils.getString(param, "value") , Utils.JSONUtils.getString(param, "lib_value"));
                    }
                    for (String value1 : values) {
                        for (String s : value1.split(";")) {
                            if(correspondances.containsKey(s)){
                                toReturn.add(correspondances.get(s));
                            } else {
                                toReturn.add(s);
                            }
                        }
                    }
                    return StringUtils.join(toReturn, ", ") ;
                } catch (Exception e){
                    // Breaking out of the switch sends parameter errors to the plain join below,
                    // the same path that types without a case take.
                    break;
                }
        }

        return StringUtils.join(values, ", ") ;
    }

    @Override
    public String getValuesToInsert(){
        if(values != null && values.size() > 1){
            // Arrays.toString gives "[a, b]" for two values. getValuesFromString reverses this,
            // and the round trip holds only while no element itself contains ", ".
            return Arrays.toString(values.toArray());
        } else {
            return value;
        }
    }

    public static List<String> getValuesFromString(String string){
        if(string.startsWith("[") && string.endsWith("]")){
            string = string.substring(1, string.length() - 1);
            return new ArrayList<>(Arrays.asList(string.split(", ")));
        } else {
            return new ArrayList<>(Arrays.asList(string));
        }
    }

    public List<String> getValues() {
        return values;
    }


    /** -----------------------
     * 				PARCELABLE
     *  ------------------------ **/
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after the parent's fields, so the Parcel constructor below must read it last.
        out.writeStringList(values);
    }
    protected ModelArticleCarac(Parcel in) {
        super(in);
        values = in.createStringArrayList();
    }
    @Override
    public int describeContents() {
        return 0;
    }
}
