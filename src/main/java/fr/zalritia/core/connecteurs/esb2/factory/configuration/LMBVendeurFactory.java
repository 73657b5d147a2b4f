/*
 * Turns seller (vendeur) JSON messages into LMBVendeur records and keeps the related local tables
 * in step. get builds a vendeur from the JSON map, rewrites its permission rows, records a
 * legislation trace and refreshes the current vendeur when the ids match, then replaces its login
 * rows. Because update and bulk_update both go through get, these side effects happen while
 * parsing, before the record itself is stored. update hands the record back in an INSERT_OR_UPDATE
 * result for the caller to persist, while bulk_update writes each record itself. delete removes
 * only login rows and returns a DELETED result that holds just the key.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.RCCore;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBCrud;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.LMBVendeurLogin;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBVendeurFactory implements LMBFactory<LMBVendeur> {

    /**
     * Reads the "users" array and builds every record before writing any of them. An entry that is
     * not a JSON object prints its stack trace and is skipped, and the others still go ahead.
     * Returns null because the records are saved here rather than by the caller.
     */
    public LMBMessageResult bulk_update(JSONObject data) {
        JSONArray users = GetterUtil.getJsonArray(data, "users");
        List<LMBVendeur> vendeurs = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            try {
                vendeurs.add(get(users.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DatabaseMaster master = DatabaseMaster.getInstance();
        for(LMBVendeur vendeur : vendeurs){
            try{
                // A return of 0 is treated as an update of an existing row. Any other value is
                // passed to onSaved as the new row id. Rows are matched on the record's key column
                // and key value.
                long vendeur_inserted = master.insertOrUpdate(vendeur.getSQLTable(), vendeur.getContentValues(), vendeur.getKeyName()+" = "+vendeur.getKeyValue());
                if(vendeur_inserted == 0){
                    vendeur.onUpdated(true);
                }else{
                    vendeur.onSaved(vendeur_inserted);
                }
            }catch (SQLiteException e){
                // If insertOrUpdate throws SQLiteException, the record falls back to a plain
                // update on the same key and is still reported as updated.
                master.update(vendeur.getSQLTable(), vendeur.getContentValues(),vendeur.getKeyName()+" = "+vendeur.getKeyValue());
                vendeur.onUpdated(true);
            }
        }

        return null;
    }


    @Override
    public LMBMessageResult update(JSONObject data) {
        LMBVendeur vendeur = get(data);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, vendeur);
    }

    protected LMBVendeur get(JSONObject data){
        LMBVendeur vendeur = new LMBVendeur();
        vendeur.setDatas(FactoryUtils.jsonToMap(data));

        // Permissions are optional. Any exception while rewriting them is logged and does not stop
        // the trace or the login update that follow.
        if(data.has("permissions")){
            try {
                updatePermissionsVendeur(vendeur, data.getJSONObject("permissions"));
            } catch(Exception e) {
                e.printStackTrace();
                Log_Dev.vendeur.w(getClass(), "get", "1. JSON Exception pendant le parsing du JSON vendeur.");
            }
        }

        // Runs before the record is saved, so the lookup inside still finds the old row and can
        // tell a modification from a creation.
        tracageNf525(vendeur);
        updateLogins(vendeur.getKeyValue(), data);
        return vendeur;
    }

    /**
     * With legislation active, an existing row yields a modification trace; otherwise a creation
     * trace is written only when a current vendeur is set. No trace is written while legislation
     * is inactive. Separately, if the id matches the current vendeur, the holder gets this freshly
     * parsed object and RCCore is notified.
     */
    private void tracageNf525(LMBVendeur vendeur) {
        long id_vendeur = vendeur.getDataAsLong("id_vendeur");

        LMBVendeur vendeurInBase = UIFront.getById( new LMBSimpleSelectById(LMBVendeur.class, id_vendeur) );
        if(Legislation.isActive() && vendeurInBase != null){
            JetNF.tracer(NFEvenement.HABILITATION_UTILISATEUR, CommonsCore.getResourceString(R.string.nf_modif_utilisateur, vendeur.getNomComplet()) );
        }else
        if(Legislation.isActive() && VendeurHolder.getInstance().getCurrent() != null){
            JetNF.tracer(NFEvenement.HABILITATION_UTILISATEUR, CommonsCore.getResourceString(R.string.nf_creation_utilisateur, vendeur.getNomComplet()) );
        }

        if(VendeurHolder.getCurrentId() == id_vendeur){
            VendeurHolder.getInstance().setCurrentVendeur(vendeur);
            RCCore.onUpdateVendeur();
        }
    }

    /**
     * Replaces the vendeur's permissions: one DELETE, then one INSERT…SELECT per key, mapping the
     * key to id_permission through ref_permission. A key with no matching permission inserts
     * nothing. For example, {"caisse":"1"} yields the delete plus one insert with value '1'. An
     * empty object still runs the delete, so the vendeur ends up with no permissions.
     */
    private void updatePermissionsVendeur(LMBVendeur vendeur, JSONObject data) {
        // names() returns null for an empty JSONObject, so an empty array stands in to keep the
        // loop valid.
        JSONArray dataArray = data.names() != null ? data.names() : new JSONArray();
        List<String> list = new ArrayList<>();
        list.add("DELETE FROM users_permissions WHERE id_vendeur = " + vendeur.getKeyValue());
        for (int i = 0; i < dataArray.length(); i++) {
            try {
                String key = dataArray.getString(i);
                list.add("INSERT INTO users_permissions (id_vendeur, id_permission, value) SELECT "
                        + vendeur.getKeyValue() + ", id_permission, " + DatabaseUtils.sqlEscapeString(String.valueOf(GetterUtil.getString(data, key)))
                        + " FROM permissions WHERE ref_permission = " + DatabaseUtils.sqlEscapeString(key) + ";");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        QueryExecutor.bulkSQL(list);
    }

    /**
     * Existing logins are deleted first, so the logins in the message replace them entirely. Each
     * entry is tagged with id_vendeur before it is built. Malformed entries are logged and
     * skipped.
     */
    private void updateLogins(long id_vendeur, JSONObject data) {
        QueryExecutor.rawQuery("DELETE FROM vendeurs_logins WHERE id_vendeur = " + id_vendeur);
        JSONArray logins = GetterUtil.getJsonArray(data, "logins");
        if(logins.length() > 0){
            List<LMBCrud> lmbCruds = new ArrayList<>();
            for(int i = 0; i < logins.length(); i++){
                try {
                    JSONObject jsonLogin = logins.getJSONObject(i);
                    jsonLogin.put("id_vendeur", id_vendeur);
                    lmbCruds.add(new LMBVendeurLogin(jsonLogin));
                }catch (JSONException e){
                    Log_Dev.vendeur.w(LMBVendeurFactory.class, "updateLogins", "Impossible d'ajouter le login : " + e.getMessage());
                    e.printStackTrace();
                }
            }

            QueryExecutor.insertList(lmbCruds);
        }
    }

    @Override
    public LMBMessageResult delete(JSONObject data) {
        // The returned vendeur carries only its key. The deletion trace is written only when
        // legislation is active and nom_complet is not blank. Here, only login rows are removed.
        long id_vendeur = GetterUtil.getLong(data, "id_vendeur");
        String vendeurName = GetterUtil.getString(data, "nom_complet");
        LMBVendeur vendeur = new LMBVendeur();
        vendeur.setKeyValue(id_vendeur);
        if(Legislation.isActive() && StringUtils.isNotBlank(vendeurName)) {
            JetNF.tracer(NFEvenement.HABILITATION_UTILISATEUR, CommonsCore.getResourceString(R.string.nf_supp_utilisateur, vendeurName) );
        }
        QueryExecutor.rawQuery("DELETE FROM vendeurs_logins WHERE id_vendeur = " + id_vendeur);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, vendeur);
    }
}
