/*
 * Builds LMBVente and other LMDocument objects from connector JSON. createFromJson fills the data,
 * client, default seller, global discount, validated status and characteristics. update wraps a
 * sale in a result whose Runnable adds lines, resolves the client's display name and purchases,
 * then saves. createAndFillFromJSON adds lines, parameters and prices at once, and reuses an
 * existing sale's id and uuid when the barcode matches.
 */
package fr.zalritia.core.connecteurs.esb2.factory.vente;

import android.database.DatabaseUtils;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.remises.RemisesInstanceObject;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBVenteFactory implements LMBFactory<LMBVente> {

    public LMBVenteFactory() {

    }

    @Override
    public LMBMessageResult update(final JSONObject object) {
        final LMBVente vente = createFromJson(object);
        LMBMessageResult result = new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, vente);
        result.setMessageTraited(new Runnable() {
            @Override
            public void run() {
                vente.setDocLines(FactoryUtils.DocumentUtils.parseDocLines(vente, object));
                // isNull is true both for an explicit null and for a missing id_client; either way
                // the client that initClientByUuid set is cleared.
                if(object.isNull("id_client")){
                    vente.setClient(null);
                }

                if(vente.getIdClient() > 0){
                    // Reads only the four columns that LMBClient needs for getDisplayableName. The
                    // name is kept in nom_client before createClientAchats runs.
                    HashMap<String, Object> client = QueryExecutor.rawSelectById("SELECT "+ StringUtils.join(new String[]{"type_client", "id_forme_juridique", "nom_complet", "organisation_complet"}, ", ") + " FROM clients WHERE id_client = " + vente.getIdClient());
                    if(client != null) {
                        LMBClient lmbClient = new LMBClient();
                        lmbClient.setDatas(client);
                        lmbClient.setKeyValue(vente.getIdClient());
                        vente.setData("nom_client", lmbClient.getDisplayableName());
                        lmbClient.createClientAchats(vente);
                    }
                }
                vente.doSaveOrUpdate();
            }
        });
        return result;
    }

    public static LMBVente createFromJson(final JSONObject object) {
        return createFromJson(LMBVente.class, object);
    }

    /**
     * Creates the object by reflection, so clazz needs a no-arg constructor it can reach.
     * onLoadedFromDatabase runs after the data and client are set.
     */
    private static <T extends LMDocument> T createFromJson(Class<T> clazz, final JSONObject object){
        LMDocument vente = null;
        try {
            vente = clazz.newInstance();
        } catch (IllegalAccessException| InstantiationException e) {
            Log_Dev.vente.w(LMBVenteFactory.class, "createFromJson", e);
        }

        vente.setDatas(FactoryUtils.jsonToMap(object));
        vente.initClientByUuid(GetterUtil.getString(object, "client_uuid_lm"));
        vente.onLoadedFromDatabase();
        // When the message has no seller or a null one, the system seller is used.
        if(object.isNull("id_vendeur")){
            vente.setVendeur(VendeurHolder.VENDEUR_SYSTEM);
        }

        RemisesInstanceObject riDoc = RemisesInstanceObject.Doc.fromJSON(vente, GetterUtil.getJson(object, "codec_remise_globale"));
        vente.setRemisesInstanceObject(riDoc);

        // matches needs the whole status string to be exactly 'valide'. Such a sale becomes
        // 'validee', with date_validation copied from date_saisie.
        if(vente.getDataAsString("vente_statut").matches("valide")){
            vente.setData("date_validation", vente.getDataAsString("date_saisie"));
            vente.setData("vente_statut", LMBVente.VenteStatus.validee);
        }
        JSONArray caracs = GetterUtil.getJsonArray(object, "caracs");
        for (int i = 0; i < caracs.length(); i++) {
            try {
                JSONObject caracObject = caracs.getJSONObject(i);
                // Characteristics are looked up by id_carac. Unknown ids, and documents that are
                // not LMDocumentWithCarac, are skipped without any error.
                LMBCaracteristique carac = (LMBCaracteristique) UIFront.getById(LMBCaracteristique.class, GetterUtil.getLong(caracObject, "id_carac"));
                if(carac != null && vente instanceof LMDocumentWithCarac){
                    ((LMDocumentWithCarac)vente).setCaracValue(carac, GetterUtil.getString(caracObject, "valeur"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return (T) vente;
    }

    /**
     * Unlike update, lines are parsed here right away. They must exist before
     * refreshDocumentWithParams and updatePrices run, so that prices are worked out from them.
     */
    public static <T extends LMDocument> T createAndFillFromJSON(Class<T> clazz, final JSONObject object){
        LMDocument vente = createFromJson(clazz, object);
        vente.setDocLines(FactoryUtils.DocumentUtils.parseDocLines(vente, object));
        DocumentUtils.refreshDocumentWithParams(vente);
        vente.updatePrices();

        vente.setMagasin(GetterUtil.getString(object, "lib_magasin"));


        if(vente.getKeyValue() <= 0 && StringUtils.isNotBlank(vente.getCodeBarre()) && vente.isVente()){
            //S'il n'y a pas l'id mais qu'il y a le code barre, c'est probablement un doublon de NOS ventes.
            HashMap<String, Object> exist = QueryExecutor.rawSelectOne("SELECT id_vente, uuid_lm FROM ventes WHERE code_barre = "+DatabaseUtils.sqlEscapeString(vente.getCodeBarre()));
            Long id = GetterUtil.getLong(exist, "id_vente");
            String uuid = GetterUtil.getString(exist, "uuid_lm");
            // The id and uuid are taken only when a positive id_vente is found. Otherwise the
            // document keeps no key.
            if(id > 0){
                vente.setKeyValue(id);
                vente.setData(vente.getUuidCol(), uuid);
            }
        }

        return (T) vente;
    }
}
