/*
 * Builds LMBCommande orders from connector JSON, using the system seller by default. The update
 * reads the JSON into the command, keeps an 'ensaisie' status already in the database, and fills
 * delivery store, stock and cash-desk fields, falling back where the incoming values are not
 * positive. It then loads client, characteristics and payments. Parsing the lines, saving,
 * refreshing articles and posting a CREATED notification wait in the result's Runnable. A delete
 * only turns the uuid into a local id inside a DELETED result.
 */
package fr.zalritia.core.connecteurs.esb2.factory.vente;

import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.SystemRefreshManager;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.MSDataMessageWrapper;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.caracteristique.CommandeCarac;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBCommandeFactory implements LMBFactory<LMBCommande> {

    public LMBCommandeFactory() {
    }

    @Override
    public LMBMessageResult update(JSONObject object) {
        return updateCommande(object, new LMBCommande(VendeurHolder.VENDEUR_SYSTEM));
    }

    /**
     * Protected, so subclasses can pass in their own command instance. The order of steps matters:
     * data first, then the status override, then fallbacks, and onLoadedFromDatabase last.
     */
    protected LMBMessageResult updateCommande(final JSONObject object, final LMBCommande commande) {
        // A blank status is dropped so that it is not copied into the command's data.
        if(StringUtils.isBlank(GetterUtil.getString(object, "commande_statut"))){
            object.remove("commande_statut");
        }
        // The client comes from client_uuid_lm through initClientByUuid, not from the incoming
        // id_client.
        object.remove("id_client");
        commande.setDatas(FactoryUtils.jsonToMap(object));
        String selectStatut = QueryExecutor.rawSelectValue("SELECT commande_statut FROM commandes WHERE "+ commande.getUuidCol()+" = "+DatabaseUtils.sqlEscapeString(commande.getLmUuid()));
        if(StringUtils.isNotBlank(selectStatut)){
            // If the stored status is ensaisie, it wins over the incoming one. Any other stored
            // status leaves the incoming value as it is. A value that is not a CmdStatus name
            // makes valueOf throw; this is caught and logged, and nothing is changed.
            try {
                LMBCommande.CmdStatus statutEnBase = LMBCommande.CmdStatus.valueOf(selectStatut);
                if(statutEnBase == LMBCommande.CmdStatus.ensaisie){
                    commande.setCommandeStatus(LMBCommande.CmdStatus.ensaisie);
                }
            } catch (Exception e) {
                Log_Dev.commande.w(LMBCommandeFactory.class, "updateCommande", "Statut wrong ?? " + selectStatut);
            }
        }

        if(commande.getMagasinLivraisonID() <= 0){
            commande.retrieveData("livraison_id_magasin");
        }
        // The one id_stock value fills both the departure stock and the delivery stock. If it is
        // missing or not positive, each falls back through retrieveData.
        commande.setData("id_stock_depart", GetterUtil.getString(object, "id_stock"));
        if(commande.getIdStockDepart() <= 0){
            commande.retrieveData("id_stock_depart");
        }


        commande.setData("livraison_id_stock", GetterUtil.getString(object, "id_stock"));
        // This check reads id_stock from the raw JSON, not through the command's getter as for the
        // departure stock.
        if(GetterUtil.getInt(object, "id_stock") <= 0){
            commande.retrieveData("livraison_id_stock");
        }
        // These two fields always go through retrieveData, whatever the message holds.
        commande.retrieveData("id_caisse_livraison");
        commande.retrieveData("date_livraison");

        commande.initClientByUuid(GetterUtil.getString(object, "client_uuid_lm"));
        commande.setListCaracs(jsonCaracsToList(GetterUtil.getJsonArray(object, "caracs")));
        commande.setPayments(FactoryUtils.DocumentUtils.parsePaymentsFrom(commande, object));

        commande.onLoadedFromDatabase();

        LMBMessageResult messageResult = new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, commande);
        messageResult.setMessageTraited(new Runnable() {
            @Override
            public void run() {
                // Lines are parsed here, just before doSaveOrUpdate, not during the update itself.
                commande.setDocLines(FactoryUtils.DocumentUtils.parseDocLines(commande, object));
                commande.doSaveOrUpdate();
                SystemRefreshManager.getInstance().notifyArticles();
                addNotification(commande);
            }
        });
        return messageResult;
    }

    /**
     * Builds the Message with a handler on the main looper: the what field is MSMasks.DATA, arg1
     * is CREATED, arg2 is -1 and obj is the command. It then hands the Message to
     * RoverCashMessageService.
     */
    protected void addNotification(LMBCommande commande){
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.DATA, MSDataMessageWrapper.CREATED, -1, commande);
        RoverCashMessageService.getInstance().post(msg);
    }

    /**
     * Keeps the array order. An entry that is not a JSON object throws JSONException and is
     * skipped, so a list of three where one is bad gives two items.
     */
    protected List<CommandeCarac> jsonCaracsToList(JSONArray caracs) {
        List<CommandeCarac> res = new ArrayList<>();
        for (int i = 0; i < caracs.length(); i++) {
            try {
                JSONObject json = caracs.getJSONObject(i);
                int idCarac = GetterUtil.getInt(json, "id_carac");
                String libelle = GetterUtil.getString(json, "libelle");
                String valeur = GetterUtil.getString(json, "valeur");
                res.add(new CommandeCarac(idCarac, libelle, valeur));
            } catch (JSONException e) {
                //ignore
            }
        }
        return res;
    }

    @Override
    public LMBMessageResult delete(JSONObject object) {
        LMBCommande commande = new LMBCommande(VendeurHolder.VENDEUR_SYSTEM);
        // The id is looked up from the uuid column named by the command itself; this method
        // deletes nothing.
        commande.setKeyValue(UIFront.getIdByUuid(LMBCommande.class, GetterUtil.getString(object, commande.getUuidCol())));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, commande);
    }
}
