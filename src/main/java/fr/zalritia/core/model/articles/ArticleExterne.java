/*
 * Builds an article from the field map of a third-party catalogue entry and turns its raw JSON
 * fields into typed data. The map constructor converts "liste_tarifs" into tariffs and
 * "promotions" into a cached promotion list. It also adds the "codebarres_supp" barcodes and
 * replaces "catalogue_categorie" with a parsed object. Promotion lookups reuse that cached list
 * and pick the newest promotion running now for a tariff id. Category data feeds a database check
 * for an activated category and a flat JSON of category keys built along the parent chain. The
 * Parcel constructor and CREATOR let instances be sent through Android Parcels.
 */
package fr.zalritia.core.model.articles;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBArticleFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe des articles provenant de catalogue tiers.
 */

public class ArticleExterne extends LMBArticle implements Parcelable {

    /**
     * Keys of the raw catalogue map that this class reads or rewrites.
     */
    private static final String LISTE_TARIFS = "liste_tarifs";
    private static final String CATALOGUE_CATEGORIE = "catalogue_categorie";
    private static final String LIB_CATALOGUE_CATEGORIE = "lib_catalogue_categorie";

    public ArticleExterne() {
    }

    @SuppressWarnings("WeakerAccess")
    public ArticleExterne(long id_objet_lmb) {
        super(id_objet_lmb);
    }

    public ArticleExterne(HashMap<String, Object> entry) {
        super(entry);
        // Tariffs and promotions are read from the raw entry before the raw tariff list is removed
        // from the stored data below.
        manageTarifs(entry);
        loadPromos(entry);
        LMBArticleFactory.loadArticleDeclinaisonsAndCaracsFromParams(this);

        // The raw tariff list and "caracs" are dropped from the stored data once the conversions
        // above have run.
        getAllDatas().remove(LISTE_TARIFS);
        getAllDatas().remove("caracs");

        try {// Gestion des codebarres_supp
            // A blank or non-array value throws JSONException, which is printed, and no barcode is
            // added. Blank items are skipped, so ["A", ""] adds only "A".
            JSONArray codebarres_supp = new JSONArray(getDataAsString("codebarres_supp"));
            for (int i = 0; i < codebarres_supp.length(); i++) {
                String codcab = GetterUtil.getString(codebarres_supp.get(i));
                if (StringUtils.isNotBlank(codcab)) {
                    addCodeBarreSupp(codcab);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {// gestion des categories
            // The raw string is replaced by the parsed object so later readers get structured
            // data. If parsing fails, the original value stays in place.
            JSONObjectParcelable catalogue_categorie = new JSONObjectParcelable(GetterUtil.getString(getAllDatas().get(CATALOGUE_CATEGORIE)));
            getAllDatas().put(CATALOGUE_CATEGORIE, catalogue_categorie);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forms a ref_erp from depth plus one followed by ref_interne, so depth 2 and ref_interne "X"
     * give "3X". Returns true when at least one catalogue_categories row has that ref_erp, and
     * false if the stored category cannot be parsed.
     */
    public boolean hasCategActivated() {
        boolean res = false;
        try {
            JSONObjectParcelable catalogue_categorie = new JSONObjectParcelable(getDataAsString(CATALOGUE_CATEGORIE));
            Long profondeur = GetterUtil.getLong(catalogue_categorie, "profondeur");
            String ref_interne = GetterUtil.getString(catalogue_categorie, "ref_interne");

            res = QueryExecutor.getCountOf("catalogue_categories", "ref_erp = " + SQLUtils.sqlEscapeString((profondeur + 1) + ref_interne)) > 0;
        } catch (JSONException e) {
            Log_Dev.general.w(ArticleExterne.class, "hasCategActivated", e.getMessage());
        }

        return res;
    }

    /**
     * Stays null until the first loadPromos call and is never rebuilt after that, even if the
     * stored data changes.
     */
    private List<LMBPromo> promoList = null;

    @Override
    public LMBPromo getPromo() {
        // Uses the tariff id currently selected in DocHolder.
        return getPromo(DocHolder.getInstance().getCurrentIdTarif());
    }

    @Override
    public LMBPromo getPromo(long id_tarif) {
        // Fills the cache from stored data when the constructor did not, as after restoring from a
        // Parcel.
        loadPromos(getAllDatas());
        return getPromo(promoList, id_tarif);
    }

    /**
     * Keeps promotions whose tariff id matches, whose start is strictly before now, and whose end
     * is null or strictly after now. Among these, the latest creation date wins, and on a tie the
     * earlier list entry stays. For two running promotions created at 10:00 and 11:00, the 11:00
     * one is returned. Returns null when none match, and the list must not be null.
     */
    public static LMBPromo getPromo(List<LMBPromo> promoList, long id_tarif) {
        LMBPromo promo = null;

        Date now = new Date();
        for (LMBPromo scNewPromo : promoList) {
            if (scNewPromo.getIdTarif() == id_tarif
                    && scNewPromo.getDateDebut().before(now)) {
                Date date_fin = scNewPromo.getDateFin();
                if (date_fin == null || date_fin.after(now)) {
                    if (promo == null || promo.getDateCreation().before(scNewPromo.getDateCreation())) {
                        promo = scNewPromo;
                    }
                }
            }
        }
        return promo;
    }

    @Override
    public boolean hasPromo(long id_tarif) {
        return getPromo(id_tarif) != null;
    }

    private void loadPromos(Map<String, Object> entry) {
        // Only the first call parses; later calls ignore their argument.
        if (promoList == null) {
            promoList = getPromos(entry);
        }
    }

    private List<LMBPromo> getPromos(Map<String, Object> entry) {
        List<LMBPromo> promoList = new ArrayList<>();
        JSONArray promoArray = GetterUtil.getJsonArray(entry.get("promotions"));
        for (int i = 0; i < promoArray.length(); i++) {
            try {
                // A malformed element is printed and skipped, and the other elements are still
                // added.
                promoList.add(LMBPromo.fromJson(promoArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return promoList;
    }

    @Override
    public void setDatas(HashMap<String, Object> liste_donnees) {
        Iterator<Map.Entry<String, Object>> iter = liste_donnees.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();

            String chaine = GetterUtil.getString(entry.getValue());
            if (StringUtils.isBlank(chaine) || chaine.equals("null") || chaine.equals("[]")) {
                iter.remove();
            }
        }

        // Suppression de id_catalogue_categories
        liste_donnees.remove("id_catalogue_categories");
        super.setDatas(liste_donnees);
    }

    /**
     * Each tariff object becomes an ArticleTarif registered through putArticleTarif. An element
     * that cannot be read as a JSON object is printed and skipped.
     */
    private void manageTarifs(Map<String, Object> donnees) {
        JSONArray tarifs = GetterUtil.getJsonArray(donnees.get(LISTE_TARIFS));
        for (int i = 0; i < tarifs.length(); i++) {
            try {
                putArticleTarif(new ArticleTarif(tarifs.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public JSONObject getCategJson() {
        // The result starts empty and is filled by walking from the stored category up through its
        // parents.
        JSONObject json = GetterUtil.getJson(getData(CATALOGUE_CATEGORIE));
        JSONObject result = new JSONObject();
        getJson(json, result);
        return result;
    }

    @Override
    public String getLibCateg() {
        return getDataAsString(LIB_CATALOGUE_CATEGORIE);
    }

    @Override
    public String getStrCategorie() {
        return getLibCateg();
    }

    /**
     * Writes the key for depth plus one mapped to ref_interne, then recurses into "parent". A node
     * with depth 1 and ref "B" whose parent has depth 0 and ref "A" yields level 2 → "B" and level
     * 1 → "A". At a node without a parent, the lookup throws and the catch ends the walk, keeping
     * the keys already written. An out-of-range depth from getGLCategKey is caught the same way.
     */
    private void getJson(JSONObject node, JSONObject json) {
        try {
            json.put(LMBCategArticle.getGLCategKey(GetterUtil.getInt(node, "profondeur") + 1), GetterUtil.getString(node, "ref_interne"));
            JSONObject parent = node.getJSONObject("parent");
            if (parent != null) {
                getJson(parent, json);
            }
        } catch (JSONException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public ArticleExterne(Parcel parcel) {
        // Only the parent's parcel state is restored; promoList stays null until a promotion
        // lookup rebuilds it.
        super(parcel);
    }

    public static final Parcelable.Creator<ArticleExterne> CREATOR = new Parcelable.Creator<ArticleExterne>() {

        @Override
        public ArticleExterne createFromParcel(Parcel parcel) {
            return new ArticleExterne(parcel);
        }

        @Override
        public ArticleExterne[] newArray(int size) {
            return new ArticleExterne[size];
        }
    };

    /**
     * Returns a fixed sample article in the raw catalogue shape, or an empty JSONObject if the
     * literal fails to parse.
     */
    public static JSONObject mock() {
        try {
            return new JSONObject("{\"id_article\":\"10047629\",\"id_objet_lmb\":\"10047629\",\"uuid_lm\":null,\"ref_erp\":\"10047629\",\"reference1\":\"10047629\",\"reference2\":null,\"code_barre1\":\"2006610047624\",\"code_barre2\":null,\"code_barre_lmb\":null,\"id_catalogue_categorie\":null,\"lib\":\"PULL\",\"description\":\"\",\"note_interne\":\"\",\"note_article\":\"\",\"id_marque\":\"\",\"uuid_marque\":null,\"price_nb_decimales\":\"2\",\"liste_taxes_vente\":[],\"pa_fournisseur_ht\":0,\"pa_fournisseur_ttc\":0,\"pa_pmp_ht\":null,\"liste_taxes_achat\":\"[]\",\"qte_nb_decimales\":\"0\",\"id_valorisation\":\"12\",\"gestion_stock\":1,\"liste_reappro\":[],\"liste_composants\":null,\"statut_declinaison\":null,\"id_declinaison_groupe\":-1,\"statut_dispo\":1,\"ve_edit_lib\":\"0\",\"ve_edit_description\":\"0\",\"ve_edit_prix\":\"0\",\"ve_edit_qte\":\"1\",\"ve_edit_tva\":\"0\",\"ve_article_inconnu\":\"0\",\"ve_allow_retours\":\"1\",\"date_debut_dispo\":\"2020-08-18 00:00:00\",\"date_fin_dispo\":\"2099-01-20 00:00:00\",\"champs_externes\":\"\",\"systeme\":0,\"poids\":\"\",\"id_fournisseur\":null,\"valeur_ht\":null,\"lib_ascii\":\"PULL\",\"id_article_composition\":null,\"composition\":null,\"gestion_sn\":\"0\",\"gestion_sn_obligatoire\":\"0\",\"gestion_sn_format\":null,\"ordre_preparation\":-1,\"nomenclatures\":null,\"liste_tarifs\":[{\"id_article_tarif\":\"444077\",\"id_tarif\":\"1\",\"qte\":\"1\",\"id_article\":\"10047629\",\"pu_ht\":\"140.83333333333334\",\"pu_ttc\":169,\"liste_taxes_vente\":\"[{\\\"ref_taxe\\\":\\\"TVA20\\\",\\\"mt_taxe\\\":28.166666666667}]\"},{\"id_article_tarif\":\"555418\",\"id_tarif\":\"2\",\"qte\":\"1\",\"id_article\":\"10047629\",\"pu_ht\":\"0\",\"pu_ttc\":0,\"liste_taxes_vente\":\"[{\\\"ref_taxe\\\":\\\"TVA20\\\",\\\"mt_taxe\\\":0}]\"}],\"caracs\":null,\"effets\":null,\"criteres_declinaison\":null,\"liaisons\":null,\"pieces\":null,\"id_preparation_zone\":null,\"codebarres_supp\":[\"7613233617070\"],\"id_art_categ_general\":\"405492\",\"promotions\":[{\"id_article_promo\":\"198367\",\"id_article_tarif_promo\":\"198367\",\"id_article\":\"10047629\",\"id_tarif\":\"1\",\"indice_qte\":\"1\",\"id_tarif_promotion\":\"378\",\"pu_ht\":\"70.416666666667\",\"pu_ttc\":84.5,\"detail_remises\":[{\"codec_calcul\":\"TTC_%_50\",\"montant_ht\":70.42,\"montant_ttc\":84.5}],\"formule_tarif\":\"PU_TTC=84.5-REM_50%\",\"lib_etiquette\":\"PROMO 2 12\\/02\",\"date_creation\":\"2021-02-12 15:42:05\",\"date_debut\":\"2021-02-12 14:41:32\",\"date_fin\":\"2021-02-19 00:00:00\",\"code_remise\":null,\"changed\":true}],\"code_barre3\":null}");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    @Override
    public boolean isExterne() {
        // Marks every instance of this class as coming from an external catalogue.
        return true;
    }
}
