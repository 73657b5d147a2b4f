/*
 * Pairs a ticket model with a number of copies to print. It also converts lists of these pairs to
 * and from a JSON object in which each key is the model's key value and each value is the
 * quantity.
 */
package fr.zalritia.core.printer.utils;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocModeleQty {
    private LMBImpressionTicketModele modele;
    private int quantite;

    public DocModeleQty(LMBImpressionTicketModele modele, int qty) {
        this.modele = modele;
        this.quantite = qty;
    }

    public LMBImpressionTicketModele getModele() {
        return modele;
    }

    public int getQuantite() {
        return quantite;
    }

    public void addQuantite(int toAdd) {
        this.quantite += toAdd;
    }

    public void decrementQuantite() {
        // Floors at zero, so repeated decrements on a quantity of 1 give 0, then stay at 0.
        this.quantite = Math.max(0, this.quantite - 1);
    }

    /**
     * A null list gives an empty object, and null entries are skipped. When two entries share a
     * model key, JSONObject.put keeps the later quantity, so duplicates are not summed.
     */
    public static JSONObject getJsonFromList(List<DocModeleQty> lst) {
        JSONObject json = new JSONObject();

        if (lst != null) {
            for (DocModeleQty qty : lst) {
                if (qty != null) {
                    try {
                        json.put(GetterUtil.getString(qty.getModele().getKeyValue()), qty.getQuantite());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return json;
    }

    /**
     * json must not be null because keys() is called on it directly. Each key is parsed to an int
     * id and the model is looked up by that id. A key whose value is not an int throws
     * JSONException, which is logged, and that key is left out of the result.
     */
    public static List<DocModeleQty> initFromJson(JSONObject json) {
        List<DocModeleQty> lst = new ArrayList<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                lst.add(new DocModeleQty(UIFront.getById(LMBImpressionTicketModele.class, GetterUtil.getInt(key)), json.getInt(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lst;
    }
}
