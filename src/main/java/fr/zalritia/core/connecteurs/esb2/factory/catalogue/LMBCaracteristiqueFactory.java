/*
 * Turns characteristic messages into stored LMBCaracteristique rows, and removes those rows
 * together with their article and client links. create and update both go through
 * getCaracteristiqueFromJson, which copies the message fields and parses the parametre object into
 * a value list, display flags and type-specific limits, then save the result. create first looks
 * for rows sharing the incoming ref_carac; when it finds any, it routes each one through update
 * under its stored id instead of saving a new row. delete removes the characteristic by id_carac,
 * then its rows in articles_caracs and clients_caracs. All three return null.
 */
package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import android.database.DatabaseUtils;

import com.google.gson.Gson;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBCaracteristiqueFactory implements LMBFactory<LMBMetaModel> {

    @Override
    public LMBMessageResult create(JSONObject data) {
        String refCarac = GetterUtil.getString(data, "ref_carac");
        if(StringUtils.isNotBlank(refCarac)) {
            // sqlEscapeString quotes the ref and doubles inner quotes before it goes into the
            // where clause, so l'or becomes 'l''or'.
            String refEscape = DatabaseUtils.sqlEscapeString(refCarac);
            List<LMBCaracteristique> carac = UIFront.getListOf(new LMBSimpleSelect<>(LMBCaracteristique.class,
                    "ref_carac = " +refEscape));
            // If rows already carry this ref, each one is saved again with the incoming data under
            // its own stored id_carac, and the method returns.
            if(!carac.isEmpty()){
                for (LMBCaracteristique caracteristique : carac) {
                    JSONObject caracJSON = Utils.JSONUtils.mapToJSON(caracteristique.getParams());
                    try {
                        // Copying through toString gives each existing row its own JSON object, so
                        // adding id_carac alters neither the caller's data nor the copy used for
                        // the next row.
                        JSONObject merged = new JSONObject(data.toString());
                        // putOpt does nothing when the stored id is null, which leaves whatever
                        // id_carac the incoming data already had.
                        merged.putOpt("id_carac", caracJSON.opt("id_carac"));
                        update(merged);
                    } catch (JSONException e) {
                        Log_Dev.general.w(getClass(), "create", "Error while handling existing carac");
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }
        // Reached when ref_carac is blank or matches no stored row, so a fresh characteristic is
        // built from the message and saved.
        getCaracteristiqueFromJson(data).save();
        return null;
    }

    @Override
    public LMBMessageResult update(JSONObject data) {
        getCaracteristiqueFromJson(data).save();
        return null;
    }

    @Override
    public LMBMessageResult delete(JSONObject data) {
        LMBCaracteristique toDelete = new LMBCaracteristique();
        // The same id drives the model delete and both link-table deletes, so all three remove
        // rows belonging to one characteristic.
        long id = GetterUtil.getLong(data, "id_carac");
        toDelete.setKeyValue(id);
        QueryExecutor.delete(toDelete);
        String sql = "DELETE FROM articles_caracs WHERE id_carac="+id;
        QueryExecutor.rawQuery(sql);
        sql = "DELETE FROM clients_caracs WHERE id_carac="+id;
        QueryExecutor.rawQuery(sql);
        return null;
    }

    private LMBCaracteristique getCaracteristiqueFromJson(JSONObject data){
        LMBCaracteristique carac = new LMBCaracteristique();
        // The model's data map is filled from the message fields first; the typed setters below
        // add the parsed content of parametre on top of it.
        HashMap<String, Object> caracDatas = FactoryUtils.jsonToMap(data);
        carac.setDatas(caracDatas);

        JSONObject parametre = GetterUtil.getJson(data, "parametre");
        List<LMBCaracteristique.Valeur> valeurs = new ArrayList<>();
        JSONArray datas = GetterUtil.getJsonArray(parametre, "valeurs");
        // Each valeurs entry is read by Gson into a Valeur; an entry that is not a JSON object is
        // logged and skipped, and the remaining entries are still kept.
        for (int i = 0; i < datas.length(); i++) {
            try {
                JSONObject tmpJson = datas.getJSONObject(i);
                LMBCaracteristique.Valeur valeur = new Gson().fromJson(tmpJson.toString(), LMBCaracteristique.Valeur.class);
                valeurs.add(valeur);
            } catch (JSONException e) {
                Log_Dev.general.w(getClass(), "getCaracteristiqueFromJson", "Error while handling new set of carac");
                e.printStackTrace();
            }
        }
        carac.setValues(valeurs);

        carac.setMarqueurVisuel(LMBCaracteristique.MarqueurVisuel.from(GetterUtil.getString(parametre, "marqueur_visuel")));

        carac.setAfficherLibelle(GetterUtil.getBoolean(parametre, "afficher_libelle", false));
        carac.setDefaultValue(GetterUtil.getString(parametre, "default_value"));

        // The type string decides which type-specific reader fills the extra limits; types with no
        // case below keep only the common settings set above.
        carac.setTypeCarac(LMBCaracteristique.Type.findType(GetterUtil.getString(data, "type")));
        switch (carac.getTypeCarac()) {
            case INPUT_NUMBER:
                getInputNumberFromJson(parametre, carac);
                break;
            case INPUT_SIMPLE:
                getInputSimpleFromJson(parametre, carac);
                break;
            case INPUT_LONG:
                getInputLongFromJson(parametre, carac);
                break;
            case DATE:
                getInputDateFromJson(parametre, carac);
                break;
            case PERIOD:
                getInputPeriodFromJson(parametre, carac);
                break;
            default:
                break;
        }
        return carac;
    }

    public void getInputSimpleFromJson(JSONObject data, LMBCaracteristique carac){
        // When the keys are missing, minlength falls back to 0 and maxlength falls back to -1.
        carac.setMinLength(GetterUtil.getInt(data, "minlength", 0));
        carac.setMaxLength(GetterUtil.getInt(data, "maxlength", -1));
    }

    public void getInputLongFromJson(JSONObject data, LMBCaracteristique carac){
        // maxlength uses the same -1 fallback as simple input, while nb_rows uses GetterUtil's own
        // default.
        carac.setMaxLength(GetterUtil.getInt(data, "maxlength", -1));
        carac.setNbRows(GetterUtil.getInt(data, "nb_rows"));
    }

    public void getInputNumberFromJson(JSONObject data, LMBCaracteristique carac){
        // min_value falls back to 0.0 and max_value to -1.0 when absent; dec uses GetterUtil's own
        // default.
        carac.setDec(GetterUtil.getInt(data, "dec"));
        carac.setMinValue(GetterUtil.getDouble(data, "min_value", 0.0));
        carac.setMaxValue(GetterUtil.getDouble(data, "max_value", -1.0));
    }

    public void getInputDateFromJson(JSONObject data, LMBCaracteristique carac){
        // Date bounds are kept as the strings received, with no parsing or validation here.
        carac.setMinDate(GetterUtil.getString(data, "min_date"));
        carac.setMaxDate(GetterUtil.getString(data, "max_date"));
    }

    public void getInputPeriodFromJson(JSONObject data, LMBCaracteristique carac){
        // Start and end bounds come from min_debut/max_debut and min_fin/max_fin, while the
        // default start and end come from date_min and date_max; all of them stay raw strings.
        carac.setMinStart(GetterUtil.getString(data, "min_debut"));
        carac.setMaxStart(GetterUtil.getString(data, "max_debut"));
        carac.setMinEnd(GetterUtil.getString(data, "min_fin"));
        carac.setMaxEnd(GetterUtil.getString(data, "max_fin"));
        carac.setDefaultStart(GetterUtil.getString(data, "date_min"));
        carac.setDefaultEnd(GetterUtil.getString(data, "date_max"));
    }

}
