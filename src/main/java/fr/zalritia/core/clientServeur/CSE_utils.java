/*
 * Stores documents received as JSON in the local database and rebuilds their links to local ids.
 * Both receive paths parse the document and get a local row id. They then reinsert its lines
 * through reworkIds so that parent and composition references follow the new line ids, reconcile
 * payments by uuid in manageReglements, and save the document. docReceiveFromMaster first empties
 * the document, line and payment tables completely, while docReceiveFromPAD keeps existing data
 * and reuses the row whose uuid matches.
 */
package fr.zalritia.core.clientServeur;

import android.database.DatabaseUtils;
import android.util.LongSparseArray;

import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.document.DocLineComposition;
import fr.zalritia.core.model.document.LMBAbstractDocument;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSE_utils {


    /**
     * docClass must have an accessible no-arg constructor, because an empty instance is created
     * here only to learn the table names.
     */
    public static LMDocument docReceiveFromMaster(Class docClass, JSONObject json) throws IllegalAccessException, InstantiationException {
        //On vide les tables du document, de ses lignes et des règlements avant de réinsérer le doc reçu
        LMDocument master = (LMDocument) docClass.newInstance();
        // Each delete has no WHERE clause, so every row of these tables is removed, not only this
        // document's.
        for (String table : Arrays.asList(master.getSQLTable(), master.getContentTableName(), "reglements")) {
            QueryExecutor.rawQuery("delete from " + table);
        }

        LMDocument doc = FactoryUtils.DocumentUtils.parseDoc(docClass, json);
        // The document row is inserted first so that its key exists before the lines, which take
        // it as idDocument.
        long keyDoc = DatabaseMaster.getInstance().insert(doc.getSQLTable(), null, doc.getContentValues());
        doc.setKeyValue(keyDoc);

        // A NullPointerException while rebuilding lines is logged and rethrown, and the tables
        // emptied above stay empty.
        try {
            // On reworks les ids de tous les docLines
            reworkIds(doc, keyDoc);
        } catch(NullPointerException npe){
            Log_Dev.general.e(CSE_utils.class, "docReceiveFromMaster", "Echec de la récupération du doc");
            throw npe;
        }

        // After the wipe the reglements table has no row for this document, so every received
        // payment counts as new.
        manageReglements(doc);

        doc.save(true);
        return doc;
    }

    /**
     * Reconciles payments by uuid. For example, with A and B stored and B and C received: B is
     * left alone, C is added through onAddedTo with id -1, and A is rebuilt from the stored
     * detail_reglements JSON and removed through onRemovedFrom.
     */
    private static void manageReglements(LMDocument doc) {
        // uuids starts as the payments already stored for this document and ends as those missing
        // from the received one.
        String query = "SELECT uuid_reglement FROM reglements WHERE id_doc = " + doc.getKeyValue() + " AND type_doc = '" + doc.getDocTypeString() + "'";
        List<String> uuids = QueryExecutor.rawSelectValues(query);
        for (Reglement reglement : (List<Reglement>) doc.getReglementList()) {
            String uuid = reglement.getLmUuidFromData();
            if(uuids.contains(uuid)){
                uuids.remove(uuid);
            } else {
                // Set to -1 before onAddedTo, since the received payment has no local row yet.
                reglement.setIdReglement(-1);
                reglement.onAddedTo(doc);
            }
        }
        if(!uuids.isEmpty()){
            // Removed payments are no longer in the received list, so their data is read from the
            // detail_reglements column stored on the document row.
            JSONArray jSonReglements = GetterUtil.getJsonArray(QueryExecutor.rawSelectValue("SELECT detail_reglements FROM "+doc.getSQLTable()+" WHERE "+doc.getKeyName()+" = "+doc.getKeyValue()));
            for (int i = 0; i < jSonReglements.length(); i++) {
                try {
                    JSONObject jsonObject = jSonReglements.getJSONObject(i);
                    String uuid =  GetterUtil.getString(jsonObject, "uuid_lm");
                    if(uuids.contains(uuid)){
                        Reglement reglement = Reglement.fromJSON(jsonObject);
                        // The local id is looked up by uuid so that onRemovedFrom works on the
                        // stored row.
                        reglement.setIdReglement(QueryExecutor.rawSelectLong("SELECT id_reglement FROM reglements WHERE uuid_reglement = '"+reglement.getLmUuid()+"'"));
                        reglement.onRemovedFrom(doc);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Lines are deleted and reinserted to get local keys, in two passes. The first pass inserts
     * every line and maps each old key to its new one. The second pass remaps references, because
     * a line can point to a line inserted after it.
     */
    public static void reworkIds(LMBAbstractDocument doc, Long idDoc){
        List<LMBDocLineWithCarac> docLineWithCaracs = doc.getContentList();
        // Removes every existing line of this document so that a repeated receive does not
        // duplicate them.
        QueryExecutor.rawQuery("DELETE FROM "+doc.getContentTableName()+" WHERE "+doc.getKeyName()+" = "+idDoc);

        List<LMBDocLineWithCarac> docLineWithComposition = new ArrayList<>();
        LongSparseArray<Long> newIdsIndexedByoldId = new LongSparseArray<>();
        for (LMBDocLineWithCarac line : docLineWithCaracs) {
            if(line instanceof LMBDocLineStandard) {
                ((LMBDocLineStandard) line).disableMajAttribut();
            }
            line.setIdDocument(idDoc);
            // The sender's key is read before insertion, because insertion replaces it with the
            // new local key.
            long tmpId = line.getKeyValue();
            line.insertRowInDatabase();

            // Only lines with a parent or a composition need the second pass.
            if(line.getIdParentLine() > 0 || !line.getComposition().isEmpty()){
                docLineWithComposition.add(line);
            }
            newIdsIndexedByoldId.append(tmpId, line.getKeyValue());
        }

        for (LMBDocLineWithCarac newComposition : docLineWithComposition) {
            rewordLineIds(newComposition, newIdsIndexedByoldId);
        }
        doc.setContentList(docLineWithCaracs);
    }

    /**
     * Translates ids through the old-to-new map. For example, a parent line sent as 12 and
     * inserted as 57 makes a child with idParentLine 12 point to 57.
     */
    private static void rewordLineIds(LMBDocLineWithCarac newLine, LongSparseArray<Long> newIdsIndexedByoldId) {
        //Correction des id de composition parent
        if(newLine.getIdParentLine()>0l){
            // An unmapped parent yields -1, and the old parent id is kept.
            long newParentId = newIdsIndexedByoldId.get(newLine.getIdParentLine(), -1l);
            if(newParentId>0) {
                newLine.setIdParentLine(newParentId);
            }
        }

        //Correction des ids des DocLineDetail
        for (DocLineComposition docLineComposition : newLine.getComposition()) {
            // Compositions with rule ComposantsSans keep their ids. For the others each id is
            // mapped, and an id missing from the map becomes null because LongSparseArray.get
            // returns null in that case.
            if(docLineComposition.getRegle() != ArticleComposition.Regle.ComposantsSans){
                List<Long> ids = new ArrayList<>();
                for (Long oldIdDocDetail : docLineComposition.getIds()) {
                    ids.add(newIdsIndexedByoldId.get(oldIdDocDetail));
                }
                docLineComposition.setIds(ids);
            }
        }
    }

    /**
     * Enregistre un document reçu du PAD, en réutilisant l'id local du document de même uuid s'il existe.
     */
    public static LMDocument docReceiveFromPAD(Class docClass, JSONObject doc) throws IllegalAccessException, InstantiationException {
        // Parsed before any lookup, since the uuid, table and key column all come from the
        // document itself.
        LMDocument docStub = FactoryUtils.DocumentUtils.parseDoc(docClass, doc);
        logEmptyCaracs(docStub, doc);
        String lmUuid = docStub.getLmUuid();
        // The uuid is escaped with sqlEscapeString. A negative result is treated as no local copy.
        long idFromBDD = QueryExecutor.rawSelectLong("SELECT "+ docStub.getKeyName() + " FROM "+ docStub.getSQLTable()+ " WHERE "+ docStub.getUuidCol() + " = "+ DatabaseUtils.sqlEscapeString(lmUuid));
        long keyDoc = -1;

        if(idFromBDD >= 0){
            keyDoc = idFromBDD;
        } else if (docStub instanceof LMBCommande){
            LMBCommande commande = (LMBCommande) docStub;
            commande.setCodeBarre("");
            commande.initCodeBarre();
        }
        keyDoc = Math.max(keyDoc, -1);
        // With no local match, the document row is inserted to obtain a key before its lines are
        // rebuilt.
        if(keyDoc < 0){
            keyDoc = DatabaseMaster.getInstance().insert(docStub.getSQLTable(), null, docStub.getContentValues());
        }
        docStub.setKeyValue(keyDoc);

        try {
            // On reworks les ids de tous les docLines
            reworkIds(docStub, keyDoc);
        } catch(NullPointerException npe){
            Log_Dev.general.e(CSE_utils.class, "docReceiveFromMaster", "Echec de la récupération du doc");
            throw npe;
        }

        manageReglements(docStub);

        // The event type returned by save is used only to send orders on; other document types are
        // only stored.
        LMBEvent.Type event = docStub.save(true);
        if(docStub instanceof LMBCommande){
            docStub.send(event);
        }
        return docStub;
    }

    /**
     * For an order with null or empty caracs, logs both the parsed data and the raw JSON at debug
     * level.
     */
    private static void logEmptyCaracs(LMDocument docStub, JSONObject doc) {
        if(docStub instanceof LMBCommande) {
            LMBCommande commandePax = (LMBCommande) docStub;
            if(commandePax.getListOfCaracs() == null || commandePax.getListOfCaracs().isEmpty()){
                Log_Dev.pad.d(CSE_utils.class, "docReceiveFromPAD", "doc: "+docStub.getAllDatas().toString());
                Log_Dev.pad.d(CSE_utils.class, "docReceiveFromPAD", "json: "+doc.toString());
            }
        }
    }

    /**
     * Used by CSE_Event.Doc to build its body from the document's params map.
     */
    public static JSONObject getDocJson(LMDocument doc) {
        Map<String, Object> paramsMaster = doc.getParams();
        return new JSONObject(paramsMaster);
    }
}
