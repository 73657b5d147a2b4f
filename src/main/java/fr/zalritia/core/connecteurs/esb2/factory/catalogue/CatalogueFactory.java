/*
 * Handles catalogue messages. A delete requests a catalogue purge by setting the catalogue-reset
 * variable and posting a message to the app's message service. A static helper exports the
 * catalogue and stock tables as one JSON object. The purge mode travels as the message's first
 * integer argument: the payload's full_delete value when present, otherwise the simple-delete
 * mask.
 */
package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogueFactory implements LMBFactory<LMBArticle> {

    /**
     * Purge mode sent as the message's first argument when the payload yields no full_delete
     * value.
     */
    public final static int MASK_SIMPLE_DELETE = 51;

    @Override
    public LMBMessageResult delete(JSONObject params) {
        Log_Dev.general.i(CatalogueFactory.class, "delete", "Catalogue purge order received");
        try {
            // JSONObject.get throws JSONException for a missing key, which sends control to the
            // default branch below; the value must also be an Integer for this cast to succeed.
            int full = (Integer) params.get("full_delete");
            // The reset variable is set only on this path, before the message is posted; the
            // default branch leaves it untouched.
            MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.CATALOGUE_AS_BEEN_RESTED, true);
            // Binds the message to a handler on the main looper, with the EDI mask as what, the
            // purge mode as arg1 and -1 as arg2.
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.EDI, full, -1, null);
            RoverCashMessageService.getInstance().post(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            //Par défaut, suppression simple
            Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.EDI, MASK_SIMPLE_DELETE, -1, null);
            RoverCashMessageService.getInstance().post(msg);
        }
        return null;
    }

    /**
     * Builds one object keyed by table name, each value the export of that table with an empty
     * second argument. If any export throws, filling stops, so the result holds only the tables
     * already added.
     */
    public static JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        try {
            // The articles export adds a join to catalogue_marques on id_marque, exposed under
            // marque.
            ret.put("articles", LMBDatabase.exportTableToJSON("articles", "", new LMBDatabase.Jointure("marque", "catalogue_marques", "id_marque", "id_marque")));
            ret.put("articles_caracs", LMBDatabase.exportTableToJSON("articles_caracs", ""));
            ret.put("articles_categories", LMBDatabase.exportTableToJSON("articles_categories", ""));
            ret.put("articles_compositions", LMBDatabase.exportTableToJSON("articles_compositions", ""));
            ret.put("articles_compositions_blocs", LMBDatabase.exportTableToJSON("articles_compositions_blocs", ""));
            ret.put("articles_compositions_regles", LMBDatabase.exportTableToJSON("articles_compositions_regles", ""));
            ret.put("articles_favoris", LMBDatabase.exportTableToJSON("articles_favoris",""));
            ret.put("articles_fidelite", LMBDatabase.exportTableToJSON("articles_fidelite", ""));
            ret.put("articles_liaisons", LMBDatabase.exportTableToJSON("articles_liaisons", ""));
            ret.put("articles_tarifs", LMBDatabase.exportTableToJSON("articles_tarifs", ""));
            ret.put("caracs", LMBDatabase.exportTableToJSON("caracs", ""));
            ret.put("catalogue_categories", LMBDatabase.exportTableToJSON("catalogue_categories", ""));
            ret.put("catalogue_marques", LMBDatabase.exportTableToJSON("catalogue_marques", ""));
            ret.put("stocks_articles", LMBDatabase.exportTableToJSON("stocks_articles", ""));
            ret.put("stocks_articles_sn", LMBDatabase.exportTableToJSON("stocks_articles_sn", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


}
