package fr.zalritia.core.model.caracteristique;

import java.util.List;

import org.json.JSONArray;

/**
 * Model carrying characteristic values (CARAC), kept in its caracs table.
 */
public interface HasCarac<CARAC extends ModelCarac> {

    List<CARAC> getListOfCaracs();

    void setListCaracs(List<CARAC> caracs);

    void setCaracValue(CARAC carac);

    void setCaracValue(LMBCaracteristique carac, String value);

    CARAC getValueFor(LMBCaracteristique carac);

    String getCaracTableName();

    void saveCaracs(long id);

    void loadCaracs();

    /** The characteristic values as sent to the back office (each value's JSON). */
    default JSONArray getCaracsArrayForEDI() {
        JSONArray array = new JSONArray();
        List<CARAC> caracs = getListOfCaracs();
        if (caracs != null) {
            for (CARAC carac : caracs) {
                array.put(carac.toJsonObject());
            }
        }
        return array;
    }
}
