/*
 * Converts JSON payloads into maps, line lists and whole document objects. The top-level helpers
 * move data between JSONObject and HashMap, with mapToJSON re-parsing any value whose text is
 * itself JSON. The nested classes read the contenu array of an inventory, a stock exit or a
 * document into line objects. DocumentUtils.parseDoc builds a whole document: it creates the
 * requested class, fills its data map through jsonToMap, then sets client, characteristics,
 * payments, lines, the ref_lmb reference and the global discount in that order, with parseDocLines
 * sending article lines to LMDocument.fromJson. Errors are mostly logged or swallowed per element,
 * so one bad line does not stop the others.
 */
package fr.zalritia.core.connecteurs.esb2.factory;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.ArticleTarif;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.caracteristique.CommandeCarac;
import fr.zalritia.core.model.caracteristique.HasCarac;
import fr.zalritia.core.model.caracteristique.ModelCarac;
import fr.zalritia.core.model.caracteristique.VenteCarac;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.DetailPuObject;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.DocLineComposition;
import fr.zalritia.core.model.document.LMBAbstractDocument;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineInfo;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.inventaire.LMBInventaire;
import fr.zalritia.core.model.inventaire.LMBInventaireLine;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.sortieStock.LMBSortieStock;
import fr.zalritia.core.model.sortieStock.LMBSortieStockLine;
import fr.zalritia.core.remises.RemisesInstanceObject;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and static nested classes with no fields, so calls made for different
 * documents share nothing here.
 */
public class FactoryUtils {

    /**
     * Copies each top-level key into a new map sized to the key count. Values keep their org.json
     * types: a nested object stays a JSONObject and a JSON null stays JSONObject.NULL, not a map
     * or Java null. A null json fails with NullPointerException on the first line.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject json) {
        HashMap<String, Object> retMap = new HashMap<>(json.length());

        Iterator keyIt = json.keys();
        String key;
        while (keyIt.hasNext()) {
            key = keyIt.next().toString();
            Object o = null;
            // An entry is left out only if get throws, and the key it reads always comes from
            // keys().
            try {
                o = json.get(key);
                retMap.put(key, o);
            } catch (JSONException e) {
            }
        }
        return retMap;
    }

    /**
     * Re-parses a value's text as JSON, recursively. It first tries o.toString() as an array and
     * converts each element in place, then tries the current o's text as an object and converts
     * each value. An array's text starts with a bracket, so the object parse fails and the array
     * is kept. Example: a String holding {"a":"[1,2]"} becomes a JSONObject whose a is a JSONArray
     * [1,2]. The String abc or the Integer 5 fails both parses and comes back unchanged. A null o
     * comes back as null because the NullPointerException is caught.
     */
    public static Object convertAllValuesToJSON(Object o) {
        JSONObject jsonObject;

        try {
            JSONArray jsonArray = new JSONArray(o.toString());
            o = jsonArray;
            for (int i = 0; i < jsonArray.length(); i++) {
                // put at the same index replaces the element, so the array keeps its length and
                // order while its elements are converted.
                jsonArray.put(i, convertAllValuesToJSON(jsonArray.get(i)));
            }
        } catch (Exception e) {
            // not a JSON array, or partially converted: keep what we have
        }

        try {
            jsonObject = new JSONObject(o.toString());
            o = jsonObject;
            Iterator keyIt = jsonObject.keys();
            String key;
            while (keyIt.hasNext()) {
                key = keyIt.next().toString();
                // Replacing the value of an existing key adds no key, so iteration over the same
                // key set carries on.
                jsonObject.put(key, convertAllValuesToJSON(jsonObject.get(key)));
            }
        } catch (Exception e) {
            // not a JSON object, or partially converted: keep what we have
        }

        return o;
    }

    /**
     * Passes each map value through convertAllValuesToJSON before storing it. A String whose text
     * is JSON therefore returns as a nested structure, so jsonToMap followed by this method need
     * not reproduce the original object. A null value leaves no key, because org.json's put with
     * null removes the key.
     */
    public static JSONObject mapToJSON(HashMap<String, Object> retMap) {
        JSONObject json = new JSONObject();

        String key;
        Object value;

        for (Map.Entry<String, Object> entry : retMap.entrySet()) {
            key = entry.getKey();
            value = convertAllValuesToJSON(entry.getValue());
            try {
                // An entry whose put throws is dropped without notice, and the other entries are
                // still written.
                json.put(key, value);
            } catch (JSONException e) {
            }
        }

        return json;
    }

    public static class InventaireUtils {

        /**
         * Reads contenu into LMBInventaireLine objects, keeping array order. If there is no
         * contenu array, the stack trace is printed and the list is empty. An element that is not
         * an object, or whose constructor throws JSONException, is printed and skipped, and the
         * rest are kept.
         */
        public static List<LMBInventaireLine> parseInvLines(LMBInventaire inventaire, JSONObject json) {
            List<LMBInventaireLine> invLines = new ArrayList<>();
            try {
                JSONArray lines = json.getJSONArray("contenu");
                for (int i = 0; i < lines.length() ; i++) {
                    try{
                        JSONObject lineData = lines.getJSONObject(i);
                        LMBInventaireLine line = new LMBInventaireLine(lineData);
                        invLines.add(line);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return invLines;
        }
    }

    public static class SortieStockUtils {
        /**
         * Reads the contenu array in the same way for stock exits. A missing or non-array contenu
         * returns a new empty list without printing, while a failing line is printed and skipped.
         */
        public static List<LMBSortieStockLine> parseSortieStockLines(LMBSortieStock ss, JSONObject json) {
            List<LMBSortieStockLine> ssLines = new ArrayList<>();

            JSONArray lines;
            try {
                lines = json.getJSONArray("contenu");
            }catch (JSONException e){
                return new ArrayList<>(0);
            }

            for (int i = 0, m = lines.length(); i < m; i++) {
                try{
                    JSONObject jsonLigne = (JSONObject) lines.get(i);
                    LMBSortieStockLine ssl = new LMBSortieStockLine(jsonLigne);
                    ssLines.add(ssl);
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            return ssLines;
        }
    }

    public static class DocumentUtils{
        /**
         * docType must name an LMDocument class with an accessible no-argument constructor.
         * Otherwise newInstance throws one of the declared exceptions, or the cast fails for a
         * class that is not an LMDocument. The new document is given the system seller as its
         * vendeur.
         */
        public static LMDocument parseDoc(Class docType, JSONObject json) throws InstantiationException, IllegalAccessException {
            LMDocument doc = (LMDocument) docType.newInstance();
            doc.setVendeur(VendeurHolder.VENDEUR_SYSTEM);
            // Every top-level key, including contenu and detail_reglements, goes into the data map
            // as its raw org.json value. The typed fields below are parsed again from the same
            // json.
            doc.setDatas(jsonToMap(json));
            // The ref_lmb data entry is copied from ref_commande, while setRefLmb further down
            // reads the json's own ref_lmb key, so the two can hold different values.
            doc.setData("ref_lmb", doc.getDataAsString("ref_commande"));

            // Without id_client data the client is set explicitly to null; otherwise it is looked
            // up by that id through UIFront.
            if(doc.getData("id_client") == null){
                doc.setClient(null);
            }else{
                doc.setClient((Client)UIFront.getById(LMBClient.class, doc.getDataAsLong("id_client")));
            }

            // Only HasCarac documents get characteristics. jsonCaracsToList keeps entries for
            // LMBVente and LMBCommande only, so any other HasCarac document ends up with an empty
            // list.
            if(doc instanceof HasCarac){
                List<ModelCarac> caracs = jsonCaracsToList(doc, GetterUtil.getJsonArray(json, "caracs"));
                ((HasCarac) doc).setListCaracs(caracs);
            }

            // A missing or malformed detail_reglements falls back to an empty Reglements built for
            // doc, not to an exception.
            Reglements reglements = parsePaymentsFrom(doc, json);
            doc.setPayments(reglements);

            List<LMBDocLine> docLines = parseDocLines(doc, json);
            doc.setDocLines(docLines);

            doc.setRefLmb(GetterUtil.getString(json, "ref_lmb"));

            // The global discount is read from codec_remise_globale and attached last, once
            // payments, lines and the reference are in place.
            JSONObject codec = GetterUtil.getJson(json, "codec_remise_globale");
            RemisesInstanceObject remiseGlobale = RemisesInstanceObject.Doc.fromJSON(doc, codec);
            doc.setRemisesInstanceObject(remiseGlobale);
            return doc;
        }

        /**
         * Each element supplies id_carac, libelle and valeur. The carac class follows the document
         * class: VenteCarac for LMBVente, CommandeCarac for LMBCommande. Elements for any other
         * document, and elements that are not JSON objects, are dropped silently, so the list can
         * be shorter than the array.
         */
        public static List<ModelCarac> jsonCaracsToList(LMDocument document, JSONArray jsonArray){
            List<ModelCarac> list = new ArrayList<>();
            for(int i=0; i<jsonArray.length(); i++){
                try {
                    JSONObject jsonCarac = jsonArray.getJSONObject(i);
                    int id_carac = GetterUtil.getInt(jsonCarac, "id_carac");
                    String lib = GetterUtil.getString(jsonCarac, "libelle");
                    String valeur = GetterUtil.getString(jsonCarac, "valeur");
                    if(document instanceof LMBVente) {
                        VenteCarac carac = new VenteCarac(id_carac, lib, valeur);
                        list.add(carac);
                    }else if(document instanceof LMBCommande) {
                        CommandeCarac carac = new CommandeCarac(id_carac, lib, valeur);
                        list.add(carac);
                    }
                } catch (JSONException e) {
                }
            }
            return list;
        }

        /**
         * Takes detail_reglements as an array and hands its text to Reglements.fromJSON. Any
         * JSONException in the try, whether from a missing key or raised by fromJSON, is logged as
         * a warning and replaced by an empty Reglements for doc.
         */
        public static Reglements parsePaymentsFrom(LMDocument doc, JSONObject object) {
            try {
                JSONArray jsonPayments = object.getJSONArray("detail_reglements");
                return Reglements.fromJSON(doc, jsonPayments.toString());
            } catch (JSONException e) {
                Log_Dev.general.w(DocumentUtils.class, "parsePaymentsFrom", e);
            }
            return new Reglements(doc);
        }

        /**
         * Builds document lines from contenu in array order. A missing contenu leaves the empty
         * array and so gives an empty list with no log. A contenu that is not an array logs a
         * warning and also gives an empty list.
         */
        public static List<LMBDocLine> parseDocLines(LMBAbstractDocument doc, JSONObject json){

            List<LMBDocLine> list = new ArrayList<>(0);

            JSONArray lines = new JSONArray();
            try {
                if(json.has("contenu")){
                    lines = json.getJSONArray("contenu");
                }
            } catch (JSONException e) {
                Log_Dev.general.w(DocumentUtils.class, "parseDocLines", e);
                return new ArrayList<>(0);
            }

            // Each element must be an object with a type_of_line string; otherwise it is logged
            // and skipped.
            for (int i = 0, m = lines.length(); i < m; i++) {
                String typoLine;
                JSONObject jsonLigne;
                try{
                    jsonLigne = lines.getJSONObject(i);
                    typoLine = jsonLigne.getString("type_of_line");
                }catch (JSONException e){
                    Log_Dev.general.w(DocumentUtils.class, "parseDocLines", e);
                    continue;
                }

                // type_of_line is compared ignoring case. information builds an info line; article
                // goes through LMDocument.fromJson, and a null result is dropped; any other value
                // is ignored. Example: types Article, INFORMATION and remise give at most two
                // lines.
                if(StringUtils.equalsIgnoreCase(typoLine, "information")){
                    LMBDocLineInfo lineInfo = new LMBDocLineInfo(doc, jsonLigne);
                    list.add(lineInfo);
                }else if(StringUtils.equalsIgnoreCase(typoLine, "article")){
                    LMBDocLine docLine = LMDocument.fromJson(doc, jsonLigne);
                    if(docLine != null){
                        list.add(docLine);
                    }
                }
            }

            return list;
        }

        /**
         * Builds a sale line from one JSON line without loading the article: a standalone
         * LMBArticle is filled from the line's own label, prices and taxes. The keys lib,
         * commentaire, montant_achat_ht, montant_achat_ttc, pu_ht, pu_ttc and detail_taxes must
         * all be present. A missing one raises JSONException, which is logged, and null is
         * returned. The amounts must be numeric text, since only JSONException is caught.
         */
        public static LMBDocLineVente parseDocLineVente(long id, JSONObject jsonLigne, long id_article, LMDocument.SourceAddArticle sourceAdd){

            try{
                JSONObject codec = GetterUtil.getJson(jsonLigne, "detail_remises");
                String libelle = jsonLigne.getString("lib");
                BigDecimal quantite = GetterUtil.getBigDecimal(jsonLigne, "qte");
                // A JSON null commentaire becomes Java null; any other value is read with
                // getString.
                String commentaire = jsonLigne.get("commentaire") == JSONObject.NULL ? null : jsonLigne.getString("commentaire");

                BigDecimal prixAchatHT = new BigDecimal(jsonLigne.getString("montant_achat_ht"));
                BigDecimal prixAchatTTC = new BigDecimal(jsonLigne.getString("montant_achat_ttc"));
                BigDecimal pvHT = new BigDecimal(jsonLigne.getString("pu_ht"));
                BigDecimal pvTTC = new BigDecimal(jsonLigne.getString("pu_ttc"));
                String JsonTaxe = jsonLigne.getJSONArray("detail_taxes").toString();

                long id_tarif = GetterUtil.getLong(jsonLigne, "id_tarif");
                long id_zone_vente = GetterUtil.getLong(jsonLigne, "id_zone_vente");
                JSONObject objInfoSupp = GetterUtil.getJson(jsonLigne, "infos_supp");

                // The line number defaults to 1. String.valueOf makes both 3 and "3" parse to 3,
                // while a missing key or text such as 3.5 keeps 1.
                int numero_ligne = 1;
                try{
                    numero_ligne = Integer.parseInt(String.valueOf(jsonLigne.get("numero_ligne")));
                }catch (JSONException | NumberFormatException e){
                    // no usable line number given: keep the default
                }

                LMDocument.MODE_CALCUL mode;
                // A mode name that MODE_CALCUL does not know falls back to TTC.
                try{
                    mode = LMDocument.MODE_CALCUL.valueOf(GetterUtil.getString(jsonLigne, "mode"));
                }catch (IllegalArgumentException e){
                    mode = LMDocument.MODE_CALCUL.TTC;
                }

                // The purchase amounts are line totals and are divided by the quantity to get unit
                // costs. A zero quantity gives zero costs, not the ArithmeticException that
                // dividing by zero would throw.
                boolean qteIsZero = quantite.compareTo(BigDecimal.ZERO)==0;
                // The HT division keeps the amount's own scale, while the TTC division is fixed at
                // 2 places, both rounding half up. With qte 3, an HT amount of 10 gives 3 and
                // 10.00 gives 3.33, while a TTC amount of 10 gives 3.33.
                BigDecimal prixAchatUnitaireHT = qteIsZero?BigDecimal.ZERO:prixAchatHT.divide(quantite, RoundingMode.HALF_UP);
                BigDecimal prixAchatUnitaireTTC = qteIsZero?BigDecimal.ZERO:prixAchatTTC.divide(quantite, 2, RoundingMode.HALF_UP);


                LMBArticle refArticle = new LMBArticle();
                refArticle.setKeyValue(id_article);
                refArticle.setLibelle(libelle);
                refArticle.setData("pa_fournisseur_ht", prixAchatUnitaireHT);
                refArticle.setData("pa_fournisseur_ttc", prixAchatUnitaireTTC);

                // The sale prices become a single tariff under the default tariff id, with taxes
                // parsed from the detail_taxes text. The line below then takes its taxes from
                // refArticle.
                ArticleTarif articleTarif = new ArticleTarif(LMBTarifs.getDefautId(), pvTTC, pvHT, LMBTaxe.fromString(JsonTaxe));
                refArticle.putArticleTarif(articleTarif);
                refArticle.setPriceNbDecimales(GetterUtil.getInt(jsonLigne, "price_nb_decimales", 0));
                refArticle.setQteNbDecimales(GetterUtil.getInt(jsonLigne, "qte_nb_decimales", 0));
                DetailPuObject det_pu = DetailPuObject.fromJSON(GetterUtil.getJson(jsonLigne, "details_pu"));

                LMBDocLineVente docLineVente = new LMBDocLineVente(id, mode, sourceAdd, refArticle, pvTTC,
                        det_pu, quantite, commentaire, refArticle.getTaxes(), numero_ligne, id_tarif, id_zone_vente);
                docLineVente.setLibelle(libelle);

                // The line discount is built after the line exists, because
                // RemisesInstanceObject.Ligne.fromJSON takes the line itself as its argument.
                RemisesInstanceObject.Ligne remiseLigne = RemisesInstanceObject.Ligne.fromJSON(docLineVente, codec);
                docLineVente.setRemisesInstanceObject(remiseLigne);

                docLineVente.setDocLineCaracs(DocLineCarac.fromStr(GetterUtil.getString(jsonLigne, "codec_personnalisation")));
                docLineVente.setDocLineCompositions(DocLineComposition.fromString(GetterUtil.getString(jsonLigne, "composition")));

                // The quantity decimal count is set on the line as well as on refArticle, both
                // from qte_nb_decimales with a default of 0.
                docLineVente.setQteNbDecimales(GetterUtil.getInt(jsonLigne, "qte_nb_decimales", 0));

                docLineVente.setInfos_supp(objInfoSupp);

                return docLineVente;

            }catch (JSONException e) {
                Log_Dev.general.w(DocumentUtils.class, "parseDocLineVente", e);
            }

            return null;
        }

    }
}
