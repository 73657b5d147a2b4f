/*
 * Keeps the returns made of one sale line, each named by the uuid of the return line, with the
 * quantity returned and its date as text. Returns are added and removed one at a time, and the
 * whole list is written to and read from JSON under the key instances.
 */
package fr.zalritia.core.model.document.details;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The returns made of a sale line: each return line (uuid), its quantity and date. Kept with the
 * line as JSON (details_qte_retour).
 */
public class DetailsQteRetour {

    private static final String INSTANCES = "instances";

    /**
     * getListInstancesRetour hands out this list itself, so callers that change it change this
     * object.
     */
    private final List<InstancesRetour> instances = new ArrayList<>();

    public DetailsQteRetour() {
    }

    public DetailsQteRetour(JSONObject json) {
        JSONArray array = GetterUtil.getJsonArray(json, INSTANCES);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (o != null) {
                instances.add(new InstancesRetour(GetterUtil.getString(o, "uuid_lm"), GetterUtil.getBigDecimal(o, "qte"), GetterUtil.getString(o, "date")));
            }
        }
    }

    public List<InstancesRetour> getListInstancesRetour() {
        return instances;
    }

    public void addInstance(InstancesRetour instance) {
        instances.add(instance);
    }

    /** Forgets the return made by the line of the uuid. */
    public void removeInstance(String uuid) {
        Iterator<InstancesRetour> it = instances.iterator();
        while (it.hasNext()) {
            // Every instance with that uuid is removed, not only the first.
            if (it.next().getUuidLm().equals(uuid)) {
                it.remove();
            }
        }
    }

    public List<String> getListUuid() {
        List<String> uuids = new ArrayList<>();
        for (InstancesRetour instance : instances) {
            uuids.add(instance.getUuidLm());
        }
        return uuids;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (InstancesRetour instance : instances) {
            array.put(instance.toJson());
        }
        try {
            json.put(INSTANCES, array);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /** One return: the return line's uuid, the quantity returned and when. */
    public static class InstancesRetour {
        private final String uuidLm;
        private final BigDecimal qte;
        private final String date;

        public InstancesRetour(LMBDocLineVente ligneRetour, Date dateRetour) {
            // The quantity is made positive, so a return line of -2 records 2, and the date is
            // turned into text with the request formatter.
            this(ligneRetour.getLmUuid(), ligneRetour.getQuantity().abs(), LMBDateFormatters.getFormatterForRequest().format(dateRetour));
        }

        /**
         * Used when reading from JSON, where the date is already text.
         */
        InstancesRetour(String uuidLm, BigDecimal qte, String date) {
            this.uuidLm = uuidLm;
            this.qte = qte;
            this.date = date;
        }

        public String getUuidLm() {
            return uuidLm;
        }

        public BigDecimal getQte() {
            return qte;
        }

        public String getDate() {
            return date;
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("uuid_lm", uuidLm);
                // A plain string keeps exponent notation out of the stored quantity.
                json.put("qte", qte.toPlainString());
                json.put("date", date);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }
}
