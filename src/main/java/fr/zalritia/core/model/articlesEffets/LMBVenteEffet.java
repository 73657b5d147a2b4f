/*
 * Tracks, per sale document line, each article effect to apply, stored in vente_effets. When a
 * line is added, one row is created for each active effect linked to the article and for each
 * whole unit of quantity, and each row carries the effect type's check result. Removing a line
 * deletes its rows, and updating a line deletes and recreates them. declencher hands the pending
 * rows for one trigger moment and document to an ArticlesEffetsProcess.
 */
package fr.zalritia.core.model.articlesEffets;

import android.database.DatabaseUtils;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.ArticlesEffetsProcess;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LMBVenteEffet extends LMBMetaModel {
    public static final String PRIMARY = "id_vente_effet";
    public static final String SQL_TABLE = "vente_effets";
    public static final String ID_VENTE = "id_vente";
    public static final String ID_VENTE_CONTENU = "id_vente_contenu";
    public static final String TYPE_DOC = "type_doc";
    public static final String ID_ARTICLE_EFFET = "id_article_effet";
    public static final String DECLENCHEMENT = "declenchement";
    public static final String UUID_LM = "uuid_lm";

    /**
     * New rows start as not_applied, the status that declencher later selects through getEffects.
     */
    public LMBVenteEffet() {
        super();
        setData("statut", ArticlesEffetsProcess.Statut.not_applied.name());
    }

    public LMBVenteEffet(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        // The column list used by LMBMetaModel for this table.
        return new String[]{PRIMARY, ID_VENTE, ID_ARTICLE_EFFET, ID_VENTE_CONTENU, DECLENCHEMENT, "params", "statut", "details_statut", DECLENCHEMENT, UUID_LM, TYPE_DOC};
    }

    /**
     * An article without a positive id yields an empty list. The query returns each active effect
     * linked to the article, with its link id. Rows are created per effect and per unit: a
     * quantity of 3 with 2 effects gives 6 rows. intValue truncates the quantity, so 2.5 gives 2
     * rows per effect and 0 gives none. A failure on one effect is logged, and the other effects
     * still proceed.
     */
    private static List<LMBVenteEffet> getEffetsFromDocLine(LMBDocLineStandard lineDoc) {
        List<LMBVenteEffet> result = new ArrayList<>();
        long idArticle = lineDoc.getArticle().getKeyValue();
        long idVente = lineDoc.getIdDocument();
        if (idArticle <= 0) {
            return new ArrayList<>();
        }

        String completeQuery = "SELECT AE.*, AEA." + LMBArticleEffetAssocie.PRIMARY + " FROM " + LMBArticleEffet.SQL_TABLE + " as AE "
                + "INNER JOIN " + LMBArticleEffetAssocie.SQL_TABLE + " as AEA "
                + "ON AEA." + LMBArticleEffetAssocie.ID_ARTICLE_EFFET + " = AE." + LMBArticleEffet.PRIMARY
                + " AND AEA." + LMBArticleEffetAssocie.ID_ARTICLE + " = " + idArticle + " ";
        completeQuery += "WHERE AE." + LMBArticleEffet.ACTIF + " = 1";
        List<HashMap<String, Object>> rawRes = QueryExecutor.rawSelect(completeQuery);
        // Found rows are appended to the query text only when info logging is enabled, so the log
        // shows the query and its results together.
        if(Log_Dev.effetArticle.i()) {
            for (HashMap<String, Object> value : rawRes) {
                completeQuery += "\n" + value.get(LMBArticleEffet.PRIMARY) + " - " + value.get(LMBArticleEffetAssocie.PRIMARY) + " - " + value.get(LMBArticleEffet.EFFET_TYPE) + " - " + value.get(LMBArticleEffet.LIB) + " - " + value.get(LMBArticleEffet.PARAMS);
            }
            Log_Dev.effetArticle.i(LMBVenteEffet.class, "getEffetsFromDocLine", completeQuery);
        }
        for (HashMap<String, Object> value : rawRes) {
            try {
                for (int i = 0; i < lineDoc.getQuantity().intValue(); i++) {
                    addVenteEffet(lineDoc, result, idVente, GetterUtil.getLong(value, LMBArticleEffet.PRIMARY), GetterUtil.getString(value, LMBArticleEffet.PARAMS));
                }
            } catch (Exception e) {
                Log_Dev.vente.w(LMBVenteEffet.class, "getEffetsFromDocLine", e);
            }
        }
        return result;
    }

    /**
     * Each row is tagged with the vente_solde trigger, and the column for the line's uuid is named
     * by the line itself. The check result is computed before the row is added.
     */
    private static void addVenteEffet(LMBDocLineStandard lineDoc, List<LMBVenteEffet> result, long idVente, long idArticleEffet, String params) {
        LMBVenteEffet venteEffet = new LMBVenteEffet();
        venteEffet.setData(LMBVenteEffet.ID_VENTE, idVente);
        venteEffet.setData(LMBVenteEffet.ID_VENTE_CONTENU, lineDoc.getKeyValue());
        venteEffet.setData(LMBVenteEffet.TYPE_DOC, lineDoc.getSqlTableDocument());
        venteEffet.setData(lineDoc.getUuidCol(), lineDoc.getLmUuid());
        venteEffet.setData(LMBVenteEffet.ID_ARTICLE_EFFET, idArticleEffet);
        venteEffet.setData("params", params);
        venteEffet.setData(LMBVenteEffet.DECLENCHEMENT, LMBArticleEffetAssocie.Declenchement.vente_solde.name());
        verifier(lineDoc, venteEffet, idArticleEffet, params);
        result.add(venteEffet);
    }

    /**
     * An effect id that resolves to no Type gives a check of {"errors": ["..."]}. Otherwise the
     * handler's ResultCheck is serialized. In both cases the JSON text is stored under "check".
     */
    private static void verifier(LMBDocLine lineDoc, LMBVenteEffet venteEffet, long idArticleEffet, String params) {
        LMBArticleEffet.Type typeEffet = LMBArticleEffet.Type.get(idArticleEffet);
        JSONObject json;
        if (typeEffet == null) {
            json = new JSONObject();
            JSONArray errors = new JSONArray();
            errors.put("L'identifiant du type effet est incorrect");
            Utils.JSONUtils.put(json, "errors", errors);
        } else {
            ArticlesEffetsProcess.ResultCheck resultCheck = typeEffet.verifier(Utils.JSONUtils.getJSONObject(params), lineDoc);
            json = resultCheck.toJSON();
        }
        venteEffet.setData("check", json.toString());
    }

    /**
     * Lines of a sale that has a commande get no effect rows. Each created row is inserted on its
     * own.
     */
    public static void onArticleAdded(LMBDocLineStandard lineDoc) {
        if (lineDoc.getDocument() != null && lineDoc.getDocument() instanceof LMBVente) {
            if (((LMBVente) lineDoc.getDocument()).getCommande() != null) {
                return;
            }
        }
        List<LMBVenteEffet> effets = LMBVenteEffet.getEffetsFromDocLine(lineDoc);
        for (LMBVenteEffet effet : effets) {
            QueryExecutor.insert(effet);
        }
    }

    /**
     * Removal must come first: delete matches every row of this line, so adding before removing
     * would wipe the new rows too.
     */
    public static void onArticleUpdated(LMBDocLineStandard lineDoc) {
        onArticleRemoved(lineDoc);
        onArticleAdded(lineDoc);
    }

    /**
     * Deletes every row of this line within the same document table, whatever its status.
     */
    public static void onArticleRemoved(LMBDocLineStandard lineDoc) {
        String remove = "DELETE FROM " + SQL_TABLE
                + " WHERE " + LMBVenteEffet.ID_VENTE_CONTENU + " = " + lineDoc.getKeyValue()
                + " AND " + LMBVenteEffet.TYPE_DOC + " = " + DatabaseUtils.sqlEscapeString(lineDoc.getSqlTableDocument());

        QueryExecutor.rawQuery(remove);
    }

    /**
     * Builds an anonymous ArticlesEffetsProcess, which is not kept, supplying it with the
     * not_applied rows for this trigger and document, plus the table and key names.
     */
    public static void declencher(LMBArticleEffetAssocie.Declenchement declenchement, LMDocument doc, ArticlesEffetsProcess.ListenerArticlesEffets listener) {
        new ArticlesEffetsProcess(doc, listener) {
            @Override
            protected List<HashMap<String, Object>> getEffects() {
                return LMBVenteEffet.getEffects(declenchement, doc, ArticlesEffetsProcess.Statut.not_applied);
            }

            @Override
            protected String getSqlTable() {
                return LMBVenteEffet.SQL_TABLE;
            }

            @Override
            protected String getPrimaryKey() {
                return LMBVenteEffet.PRIMARY;
            }
        };
    }

    /**
     * Selects only rows whose effect type is chargement_carte, matching the trigger, document id,
     * status and document table name.
     */
    public static List<HashMap<String, Object>> getEffects(LMBArticleEffetAssocie.Declenchement declenchement, LMDocument doc, ArticlesEffetsProcess.Statut statut) {
        String request = "SELECT ve.* FROM " + SQL_TABLE + " ve "
                + "JOIN articles_effets ae ON ve.id_article_effet = ae.id_article_effet " + "AND ae.effet_type = 'chargement_carte' "
                + "WHERE " + DECLENCHEMENT + " = " + DatabaseUtils.sqlEscapeString(declenchement.name()) + " "
                + "AND ve." + ID_VENTE + " = " + doc.getKeyValue() + " "
                + "AND statut = " + DatabaseUtils.sqlEscapeString(statut.name()) + " "
                + "AND " + TYPE_DOC + " = " + DatabaseUtils.sqlEscapeString(doc.getSQLTable());
        return QueryExecutor.rawSelect(request);
    }
}
