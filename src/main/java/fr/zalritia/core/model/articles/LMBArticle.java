/*
 * Models one row of the articles table on top of the key/value data map of LMBMetaModel, and adds
 * pricing, stock, characteristics, variants, categories and barcode lookup around it. Prices come
 * from an ArticleTarifsManager looked up by article key, tariff id and quantity; the current
 * tariff and calculation mode come from DocHolder. Stock quantities go through StocksHolder for
 * its current stock id. Characteristics, sale options, déclinaisons and extra barcodes are caches
 * that stay null until their getter first loads them from the database. Overridden persistence
 * hooks build the side-table rows, create or extend the variant group after a save, and reload
 * tariffs, promotion and categories after a load.
 */
package fr.zalritia.core.model.articles;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.view.View;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.images.LMBImageSaver;
import fr.zalritia.core.images.SimpleImageLoadingListener;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBFournisseur;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.Limitable;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.articlePiecesJointes.LMBPieces;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.articlesDeclinaisons.ArticleDeclinaison;
import fr.zalritia.core.model.articlesDeclinaisons.Declinaison;
import fr.zalritia.core.model.articlesDeclinaisons.LMBDeclinaisonGroupe;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.caracteristique.HasCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.ModelArticleCarac;
import fr.zalritia.core.model.caracteristique.ModelCarac;
import fr.zalritia.core.model.caracteristique.ModelCaracManager;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.document.DetailPuObject;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.extras.LMBExtraDelete;
import fr.zalritia.core.model.extras.LMBExtraInsert;
import fr.zalritia.core.model.extras.LMBExtraSelect;
import fr.zalritia.core.model.extras.LMBExtraUpdate;
import fr.zalritia.core.model.inventaire.LMBInventaire;
import fr.zalritia.core.model.inventaire.LMBInventaireLine;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.utils.ArticleUtils;
import fr.zalritia.core.model.utils.SerialNumberUtils;
import fr.zalritia.core.process.effetArticle.effects.EffetArticleCheck;
import fr.zalritia.core.process.effetArticle.effects.SaisieOption;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the barcode, characteristic, UUID and database-limit contracts, each through methods
 * further down in this class.
 */
public class LMBArticle extends LMBMetaModel implements Parcelable, WithBarCode, HasCarac, WithLmUuid, Limitable {

    /**
     * Log tag, table name and key column; SQL_TABLE and PRIMARY are concatenated directly into the
     * raw queries throughout this class.
     */
    public static final String TAG = "LMBArticle";
    public static final String SQL_TABLE = "articles";
    public static final String PRIMARY = "id_article";

    public static final String LIBELLE = "lib";
    public static final String LIBELLE_ASCII = "lib_ascii";
    public static final String REFERENCE1 = "reference1";
    public static final String REFERENCE2 = "reference2";
    public static final String CODE_BARRE1 = "code_barre1";
    public static final String CODE_BARRE2 = "code_barre2";
    public static final String CODE_BARRE3 = "code_barre3";
    public static final String CODE_BARRE_LMB = "code_barre_lmb";
    public static final String DESCRIPTION = "description";
    public static final String NOTE_INTERNE = "note_interne";
    public static final String ID_MARQUE = "id_marque";
    public static final String PA_FOURNISSEUR_HT = "pa_fournisseur_ht";
    public static final String PA_FOURNISSEUR_TTC = "pa_fournisseur_ttc";
    /**
     * The constant name ends in TTC but the column it names, and that getPaPMP/setPaPMP read and
     * write, is pa_pmp_ht.
     */
    public static final String PA_PMP_TTC = "pa_pmp_ht";
    public static final String LISTE_TAXES_ACHAT = "liste_taxes_achat";
    public static final String ID_VALORISATION = "id_valorisation";
    public static final String QTE_NB_DECIMALES = "qte_nb_decimales";
    public static final String PRICE_NB_DECIMALES = "price_nb_decimales";
    public static final String GESTION_STOCK = "gestion_stock";
    public static final String LISTE_REAPPRO = "liste_reappro";
    public static final String LISTE_COMPOSANTS = "liste_composants";
    /**
     * Holds 1 for a child, 2 for a parent, or an empty string for a simple article; see
     * STATUT_CHILD, STATUT_PARENT and STATUT_SIMPLE below.
     */
    public static final String STATUT_DECLINAISON = "statut_declinaison";
    /**
     * 0 means archived (isArchived), 1 active, and -1 not yet set, which checkParams turns into 1
     * before each save.
     */
    public static final String STATUT_DISPO = "statut_dispo";
    public static final String DATE_DEBUT_DISPO = "date_debut_dispo";
    public static final String DATE_FIN_DISPO = "date_fin_dispo";
    public static final String CHAMPS_EXTERNES = "champs_externes";
    public static final String ORDRE_PREPARATION = "ordre_preparation";
    public static final String ID_CATALOGUE_CATEGORIE = "id_catalogue_categorie";
    /**
     * Not part of getDBModel; onLoadedFromDatabase fills it with every category id joined by
     * commas, and parseNonMainCategs reads it back when the category rows are rebuilt.
     */
    public final static String ID_CATALOGUE_CATEGORIES = "id_catalogue_categories";

    public static final String VE_NO_LOAD = "ve_no_load";
    /**
     * Read through getDataVolatile in isVeConsultable and absent from getDBModel, so it only lives
     * in memory.
     */
    public static final String VE_CONSULTABLE = "ve_consultable";
    public static final String VE_EDIT_LIB = "ve_edit_lib";
    public static final String VE_EDIT_QTE = "ve_edit_qte";
    public static final String VE_EDIT_DESCRIPTION = "ve_edit_description";
    public static final String VE_EDIT_PRIX = "ve_edit_prix";
    public static final String VE_EDIT_TVA = "ve_edit_tva";
    public static final String VE_ARTICLE_INCONNU = "ve_article_inconnu";
    public static final String VE_ALLOW_RETOURS = "ve_allow_retours";
    public static final String REF_ERP = "ref_erp";
    public static final String SYSTEME = "systeme";
    public static final String NOTE_ARTICLE = "note_article";
    public static final String ID_FOURNISSEUR = "id_fournisseur";
    /**
     * Holds either a single zone id or a JSON array of ids; setIdZones always writes an array and
     * getIdZones accepts both forms.
     */
    private static final String ID_PREPARATION_ZONE = "id_preparation_zone";
    public static final String ARTICLE_COMPOSITION = "article_composition";
    /**
     * Holds GESTION_SN_SERIAL_NONE, GESTION_SN_SERIAL_NUMBER or GESTION_SN_LOT_NUMBER;
     * getGestionSN reads it lazily.
     */
    public static final String GESTION_SN = "gestion_sn";
    public final static String GESTION_SN_OBLIGATOIRE = "gestion_sn_obligatoire";
    public final static String GESTION_SN_FORMAT = "gestion_sn_format";
    public final static String GESTION_SN_AUTOMATIQUE = "gestion_sn_automatique";
    public static final String ID_ARTICLE_COMPOSITION = "id_article_composition";
    public static final String ID_ART_CATEG_GENERAL = "id_art_categ_general";
    public static final String ID_DECLINAISON_GROUPE = "id_declinaison_groupe";
    public static final String DETAILS_TAXES = "details_taxes";
    public static final String VALEUR_HT = "valeur_ht";
    public static final String POIDS = "poids";
    /**
     * isChiffreAffaires reads this with a default of 1, so an article whose data lacks the key
     * counts as true.
     */
    public static final String IS_CHIFFRE_AFFAIRES = "is_chiffre_affaires";

    /**
     * Key under which getParams puts the JSON array built by getCaracsArrayForEDI.
     */
    public static final String CARAC = "caracs";
    public static final String PRINCIPALS = "principals";
    /**
     * Data-map key holding a JSON array of piece objects identified by their UUID column; read by
     * getExtraValuesPieces.
     */
    public static final String PIECES = "pieces";
    /**
     * haveGestionSNSerie compares the stored value with 1 and haveGestionSNLot with 2, the same
     * numbers as these constants.
     */
    public static final int GESTION_SN_SERIAL_NONE = 0;
    public static final int GESTION_SN_SERIAL_NUMBER = 1;
    public static final int GESTION_SN_LOT_NUMBER = 2;
    /**
     * Values of STATUT_DECLINAISON. STATUT_CHILD's value 1 is also written into STATUT_DISPO by
     * setActif, desarchiveArticle and checkParams to mark an article as active.
     */
    public static final int STATUT_CHILD = 1;
    public static final int STATUT_PARENT = 2;
    /**
     * isSimple tests for exactly this empty string, so a simple article must keep
     * STATUT_DECLINAISON empty rather than 0.
     */
    public static final String STATUT_SIMPLE = "";
    /**
     * Set by every constructor, replaced wholesale by forceTarif and setTarifsManager, and read by
     * every price, tax and tariff method; loadTarifs and onSaved still guard against null.
     */
    private ArticleTarifsManager tarifsManager;
    /**
     * The three lists below and declinaisons stay null until their getter loads them for the
     * current key; assigning an empty list (initCaracs) stops that load from ever happening.
     */
    private List<OptionPersonnalisationVente> lstOptions;
    private List<ArticleCarac> lstCaracs;
    private Declinaison declinaisons;
    /**
     * Filled by loadPromo for the current tariff or by forcePromo; getPromo(long) and
     * hasPromo(long) use it only when its tariff id matches the one asked for.
     */
    private LMBPromo promo;

    /**
     * Only stored and returned here; getCurrentPrice decides between TTC and HT through
     * LMDocument.MODE_CALCUL.getCurrent() instead.
     */
    private LMDocument.MODE_CALCUL mode_calcul;

    /**
     * Extra barcodes from articles_codebarres_supp, loaded on the first getCodeBarresSupp call or
     * started by addCodeBarreSupp.
     */
    private List<String> codeBarresSupp;

    /**
     * isExterne can be overridden, and the override is already in effect here, so a subclass
     * decides the mode the tariff manager is built with.
     */
    public LMBArticle(){
        tarifsManager = new ArticleTarifsManager(isExterne());
    }

    public ArticleTarifsManager getTarifsManager() {
        return tarifsManager;
    }

    public void setTarifsManager(ArticleTarifsManager tarifsManager) {
        this.tarifsManager = tarifsManager;
    }

    /**
     * Takes a copy through ArticleTarifsManager.copyOf, so later tariff edits on either article do
     * not go through the same manager object.
     */
    public void setTarifsManagerFrom(LMBArticle article){
        tarifsManager = ArticleTarifsManager.copyOf(article.tarifsManager);
    }

    /**
     * Builds an article that points at an existing key; its data map is otherwise empty until
     * something loads it.
     */
    public LMBArticle(long key) {
        super();
        setKeyValue(key);
        tarifsManager = new ArticleTarifsManager(isExterne());
    }

    /**
     * Builds the article from a ready data map, as addVariante does when it clones the parent into
     * a child.
     */
    public LMBArticle(HashMap<String, Object> params){
        super(params);
        tarifsManager = new ArticleTarifsManager(isExterne());
    }

    /**
     * The tariff is stored under this article's current key, so calling this before the article
     * has a real key files it under that provisional key.
     */
    public void putArticleTarif(ArticleTarif articleTarif) {
        tarifsManager.put(getKeyValue(),articleTarif);
    }

    public List<ArticleTarif> getArticleTarifs() {
        return tarifsManager.getArticleTarifs();
    }

    @Override
    public String[] getDBModel() {
        // Lists the article columns this model maps; the key column is not among them, and data
        // keys outside the list, such as liaisons and the category ids, are turned into side-table
        // rows by getExtraInserts and getExtraUpdates.
        return new String[]{
                LIBELLE,
                LIBELLE_ASCII,
                REFERENCE1,
                REFERENCE2,
                CODE_BARRE1,
                CODE_BARRE2,
                CODE_BARRE3,
                DESCRIPTION,
                NOTE_INTERNE,
                ID_MARQUE,
                PA_FOURNISSEUR_HT,
                PA_FOURNISSEUR_TTC,
                PA_PMP_TTC,
                LISTE_TAXES_ACHAT,
                QTE_NB_DECIMALES,
                ID_VALORISATION,
                PRICE_NB_DECIMALES,
                GESTION_STOCK,
                LISTE_REAPPRO,
                LISTE_COMPOSANTS,
                STATUT_DECLINAISON,
                ID_DECLINAISON_GROUPE,
                STATUT_DISPO,
                DATE_DEBUT_DISPO,
                DATE_FIN_DISPO,
                VE_EDIT_LIB,
                VE_EDIT_QTE,
                VE_EDIT_DESCRIPTION,
                VE_EDIT_PRIX,
                VE_EDIT_TVA,
                VE_ARTICLE_INCONNU,
                CHAMPS_EXTERNES,
                REF_ERP,
                SYSTEME,
                POIDS,
                NOTE_ARTICLE,
                ID_FOURNISSEUR,
                VALEUR_HT,
                CODE_BARRE_LMB,
                ID_ARTICLE_COMPOSITION,
                GESTION_SN,
                ORDRE_PREPARATION,
                getUuidCol(),
                ID_PREPARATION_ZONE,
                VE_ALLOW_RETOURS,
                ID_ART_CATEG_GENERAL,
                GESTION_SN_OBLIGATOIRE,
                GESTION_SN_FORMAT,
                GESTION_SN_AUTOMATIQUE,
                DETAILS_TAXES,
                IS_CHIFFRE_AFFAIRES
        };
    }

    /**
     * Returns false here; a true override skips saving, serial stock decrement and the category
     * walk of getLibCategGL.
     */
    public boolean isExterne(){
        return false;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getBarCodeColName() {
        return CODE_BARRE_LMB;
    }

    @Override
    public String getBarCodeType() {
        return LMBCodeBarreIndex.CodeBarreTypes.article.type;
    }

    @Override
    public String getIdBarCode() {
        return LMBCodeBarreIndex.CodeBarreTypes.article.id;
    }

    @Override
    public void setCodeBarre(String codeBarre) {
        // JAMAIS
    }

    @Override
    public String getCodeBarre() {
        // Returns code_barre1, although getBarCodeColName names code_barre_lmb as the barcode
        // column.
        return getCodeBarre1();
    }

    public String getCodeBarreLmb() {
        return getDataAsString(CODE_BARRE_LMB);
    }

    /**
     * Resets the key to -1 and creates a new UUID, so the object no longer refers to the stored
     * row or shares its UUID.
     */
    public void duplicate(){
        setKeyValue(-1L);
        recreateUuidLm();
    }
    /**
     * Chiffre d'affaire seulement ?
     * @return
     */
    public final boolean isChiffreAffaires(){
        // A missing value defaults to 1, so only an explicit non-1 value makes this false.
        return GetterUtil.getInt(getData(IS_CHIFFRE_AFFAIRES, 1)) == 1;
    }

    /**
     * Queries once and caches the result; a failed query is logged and cached as an empty list, so
     * later calls do not retry.
     */
    public List<String> getCodeBarresSupp(){
        if(codeBarresSupp == null){
            String sql = "SELECT code_barre FROM articles_codebarres_supp WHERE id_article = "+getKeyValue();
            try {
                codeBarresSupp = QueryExecutor.rawSelectValues(sql);
            } catch (Exception e) {
                Log_Dev.article.e(LMBArticle.class, "getCodeBarresSupp", e.getMessage(), e);
                codeBarresSupp = new ArrayList<>();
            }
        }
        return codeBarresSupp;
    }
    /**
     * Changes only the in-memory list. If the cache is still null it is started with just this
     * code, and getCodeBarresSupp will then return that list without reading the table.
     */
    public void addCodeBarreSupp(String codeBarre){
        if(codeBarresSupp == null) {
            codeBarresSupp = new ArrayList<>(Arrays.asList(codeBarre));
        }else{
            codeBarresSupp.add(codeBarre);
        }
    }

    /**
     * Delegates to the permission_edit_perso_option check, which receives the whole article.
     */
    public HashMap<Long, List<LMBPermission>> getPermToEditCaracs(){
        return EffetArticleCheck.permission_edit_perso_option.getCaracAndPerms(this);
    }

    /**
     * Delegates to the permission_change_condition_vente check, keyed only by this article's id.
     */
    public HashMap<Long, EffetArticleCheck.PermForCaracAndValue> getPermToSetCaracValue(){
        return EffetArticleCheck.permission_change_condition_vente.getPermForCaracValue(getKeyValue());
    }

    /**
     * Recreates the manager if a parcel or setter left it null, then loads the tariffs for the
     * current key.
     */
    public void loadTarifs() {
        if(tarifsManager == null){
            tarifsManager = new ArticleTarifsManager(isExterne());
        }
        tarifsManager.loadArticleTarifs(getKeyValue());
    }

    /**
     * Overrides the cached promotion without checking its tariff; getPromo() returns it as is,
     * while the tariff-aware methods compare its tariff id first.
     */
    public void forcePromo(LMBPromo promo) {
        this.promo = promo;
    }

    /**
     * For a parent the OR clause also matches the photos of its children in the same group;
     * ordering by STATUT_DECLINAISON descending puts the parent (2) before its children (1), so
     * the parent's own photo wins and a child's is used only when the parent has none.
     */
    public String getPhotoURL() {
        String sql = "SELECT ap.url FROM " + SQL_TABLE + " a JOIN articles_photos ap ON a." + PRIMARY + " = ap.id_article WHERE a." + PRIMARY + " = " + getKeyValue();
        if(isParent()) {
            // Si parent, on regarde s'il a une photo (sinon dans les enfants)
            sql += " OR ( a." + ID_DECLINAISON_GROUPE + " = " + getIdDeclinaisonGroupe() + " AND a." + STATUT_DECLINAISON + " = " + STATUT_CHILD + ")";
        }
        sql += " ORDER BY a." + STATUT_DECLINAISON + " DESC";
        sql += " limit 1";
        return QueryExecutor.rawSelectValue(sql);
    }


    /**
     * Discards every loaded tariff and starts a new manager holding only the forced one.
     */
    public void forceTarif(ArticleTarif hTarifReplace) {
        tarifsManager = new ArticleTarifsManager(isExterne());
        tarifsManager.forceTarif(hTarifReplace);
    }

    /**
     * Starts from a copy of all data and adds, for each stock of this article, "stock<id>" and
     * "stock<id>min" entries; with stock id 3 holding 5 units and a minimum of 2, that gives
     * stock3 = 5 and stock3min = 2.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>(getAllDatas());
        Iterator<Map.Entry<Long, StocksHolder.LMBStockArticle>> it = StocksHolder.getStocksArticle(getKeyValue()).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, StocksHolder.LMBStockArticle> pair = it.next();
            StocksHolder.LMBStockArticle lmbStockArticle = pair.getValue();
            params.put("stock" + lmbStockArticle.idStock, lmbStockArticle.qte);
            params.put("stock" + lmbStockArticle.idStock + "min", lmbStockArticle.qteMin);
        }
        // Serial quantities are grouped by stock id then serial, so the JSON has the shape
        // {stockId: {serial: qte}}; a serial seen twice in one stock keeps its last quantity.
        HashMap<Long, HashMap<String, BigDecimal>> serials = new HashMap<>();
        List<StocksHolder.LMBStockArticleSN> stockArticleSN = StocksHolder.getStocksArticleSN(this);
        for (StocksHolder.LMBStockArticleSN lmbStockArticleSN : stockArticleSN) {
            if(!serials.containsKey(lmbStockArticleSN.idStock)){
                serials.put(lmbStockArticleSN.idStock, new HashMap<String, BigDecimal>());
            }
            serials.get(lmbStockArticleSN.idStock).put(lmbStockArticleSN.serial, lmbStockArticleSN.qte);
        }

        params.put("serials", JsonUtils.mapToJSON(serials));

        // Tariffs and characteristics are exported from the in-memory manager and caches, not
        // re-read from the database.
        params.put("liste_tarifs", tarifsManager.toJSONArray());

        params.put(CARAC, getCaracsArrayForEDI());

        return params;
    }

    /**
     * Maps a child to 8, a parent to 11 and anything else, simple articles included, to 1.
     */
    @Override
    public int getIdRefType() {
        switch (getDataAsInt(STATUT_DECLINAISON)){
            case STATUT_CHILD:{
                return 8;
            }
            case STATUT_PARENT:{
                return 11;
            }
            default:{
                return 1;
            }
        }
    }

    /**
     * Only runs when the promotions feature is enabled and only for the current tariff; when the
     * feature is off the cached promotion is left unchanged.
     */
    private void loadPromo() {
        if(Fonctionnalites.tarifs.tarifsPromotions.get()) {
            promo = LMBPromo.selectPromoFor(getKeyValue(), DocHolder.getInstance().getCurrentIdTarif());
        }
    }

    public LMBPromo getPromo(){
        return promo;
    }

    /**
     * A cached promotion for another tariff is ignored and a fresh one is selected; that result is
     * returned without being cached, so each call queries again.
     */
    public LMBPromo getPromo(long idTarif){
        return promo != null && promo.getIdTarif() == idTarif ? promo : LMBPromo.selectPromoFor(getKeyValue(), idTarif);
    }

    public boolean hasPromo() {
        return hasPromo(DocHolder.getInstance().getCurrentIdTarif());
    }

    /**
     * The feature flag is checked first; when it is off the answer is false even for a forced
     * promotion. Otherwise a matching cached promotion answers without a query.
     */
    public boolean hasPromo(long idTarif) {
        return Fonctionnalites.tarifs.tarifsPromotions.get() &&
                (
                        promo != null && promo.getIdTarif() == idTarif ||
                        LMBPromo.hasPromoFor(getKeyValue(), idTarif)
                );
    }

    /**
     * Loads the promotion lazily on first use. When one exists the detail points at its
     * id_article_promo; otherwise it points at the current standard tariff.
     */
    public DetailPuObject getInitialDetailPu() {
        if(promo == null){
            loadPromo();
        }
        if(promo != null){
            return new DetailPuObject.TarifPromo(promo.getDataAsLong("id_article_promo"));
        }else{
            return new DetailPuObject.TarifStandart(DocHolder.getInstance().getCurrentIdTarif());
        }
    }

    /**
     * A negative count means unknown. For a saved article the column is read once and cached in
     * the data map; if it is still negative, as for an unsaved article holding -1, the method
     * falls back to 2.
     */
    public int getQteNbDecimales(){
        int nbDecimales = getDataAsInt(QTE_NB_DECIMALES);
        if(nbDecimales < 0 && getKeyValue() > 0) {
            nbDecimales = QueryExecutor.rawSelectInt("SELECT qte_nb_decimales FROM articles WHERE id_article = "+getKeyValue());
            setData(QTE_NB_DECIMALES, nbDecimales);
        }
        if(nbDecimales < 0){
            return 2;
        }
        return nbDecimales;
    }
    public void setQteNbDecimales(int nbDecimales){
        setData(QTE_NB_DECIMALES, nbDecimales);
    }

    /**
     * Same fallback rule as getQteNbDecimales, for the price column: negative and saved means read
     * once and cache, and anything still negative gives 2.
     */
    public int getPriceNbDecimales(){
        int nbDecimales = getDataAsInt(PRICE_NB_DECIMALES);
        if(nbDecimales < 0 && getKeyValue() > 0) {
            nbDecimales = QueryExecutor.rawSelectInt("SELECT price_nb_decimales FROM articles WHERE id_article = "+getKeyValue());
            setData(PRICE_NB_DECIMALES, nbDecimales);
        }
        if(nbDecimales < 0){
            return 2;
        }
        return nbDecimales;
    }
    public void setPriceNbDecimales(int nbDecimales){
        setData(PRICE_NB_DECIMALES, nbDecimales);
    }

    /**
     * Follows the document's calculation mode from DocHolder and reads the current tariff, never
     * the promotion.
     */
    public BigDecimal getPriceWithoutPromo(){
        if(DocHolder.getInstance().getCurrentModeCalcul().equals(LMDocument.MODE_CALCUL.TTC)){
            return getPuTTC();
        }else{
            return getPuHT();
        }
    }

    /**
     * The overloads below fill in the current tariff, the promotion for that tariff and a quantity
     * of one, and all end in the four-argument version.
     */
    public BigDecimal getCurrentPrice() {
        return getCurrentPrice(DocHolder.getInstance().getCurrentIdTarif());
    }

    public BigDecimal getCurrentPrice(LMBPromo promoForCaller) {
        return getCurrentPrice(DocHolder.getInstance().getCurrentIdTarif(), promoForCaller);
    }

    public BigDecimal getCurrentPrice(long idTarif) {
        return getCurrentPrice(idTarif, getPromo(idTarif));
    }

    public BigDecimal getCurrentPrice(long idTarif, LMBPromo promoForCaller) {
        return getCurrentPrice(idTarif, promoForCaller, BigDecimal.ONE);
    }

    public BigDecimal getCurrentPrice(long idTarif, BigDecimal qte) {
        return getCurrentPrice(idTarif, getPromo(idTarif), qte);
    }

    /**
     * A promotion amount wins over the tariff. Otherwise the tariff for this key, tariff id and
     * qte.intValue() is read, so 2.7 units use the tier for 2. The value is rounded HALF_UP to the
     * price decimals, e.g. 9.995 becomes 10.00 with 2 decimals, then converted for display by
     * DeviseHolder.
     */
    public BigDecimal getCurrentPrice(long idTarif, LMBPromo promoForCaller, BigDecimal qte) {
        BigDecimal price = promoForCaller != null ?
                promoForCaller.getAmt().setScale(getPriceNbDecimales(), RoundingMode.HALF_UP) : (
                        LMDocument.MODE_CALCUL.getCurrent() == LMDocument.MODE_CALCUL.TTC ? tarifsManager.get(getKeyValue(), idTarif, qte.intValue()).getPuTTC().setScale(getPriceNbDecimales(), RoundingMode.HALF_UP) : tarifsManager.get(getKeyValue(), idTarif, qte.intValue()).getPuHT().setScale(getPriceNbDecimales(), RoundingMode.HALF_UP)
                );
        return DeviseHolder.convertAmtForShowing(price, getPriceNbDecimales());
    }

    /**
     * Always returns the rounded TTC of the standard tariff; no promotion is consulted here.
     */
    public BigDecimal getNativePuProm(){
        return tarifsManager.get(getKeyValue(), DocHolder.getInstance().getCurrentIdTarif()).getPuTTC().setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
    }
    public BigDecimal getNativePuProm(long idTarif){
        return tarifsManager.get(getKeyValue(), idTarif).getPuTTC().setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
    }

    /**
     * Uses the TVA set on the current tariff first, then the first entry of getTaxes flagged as
     * TVA, and returns LMBTaxe.NO_TVA instead of null when neither exists.
     */
    public LMBTaxe getTVA() {
        LMBTaxe tva = tarifsManager.get(getKeyValue(), DocHolder.getInstance().getCurrentIdTarif()).getTva();
        if(tva != null){
            return tva;
        }
        for (LMBTaxe taxe: getTaxes()) {
            if(taxe.isTva()){
                return taxe;
            }
        }
        return LMBTaxe.NO_TVA;
    }

    /**
     * The current tariff's own tax list replaces the one parsed from DETAILS_TAXES whenever it is
     * non-empty; the two lists are never merged.
     */
    public List<LMBTaxe> getTaxes(){
        List<LMBTaxe> taxes = LMBTaxe.fromString(getDataAsString(DETAILS_TAXES));
        List<LMBTaxe> customTaxes = tarifsManager.get(getKeyValue(), DocHolder.getInstance().getCurrentIdTarif()).getTaxes();
        return customTaxes.isEmpty() ? taxes : customTaxes;
    }

    @Override
    public String getEvtModelName() {
        return "article";
    }

    public boolean isParent(){
        return STATUT_PARENT == getDataAsInt(STATUT_DECLINAISON);
    }

    public boolean isChild(){
        return STATUT_CHILD == getDataAsInt(STATUT_DECLINAISON);
    }

    /**
     * True only when STATUT_DECLINAISON holds the empty string that checkParams writes by default.
     */
    public boolean isSimple(){
        return getDataAsString(STATUT_DECLINAISON).isEmpty();
    }

    /**
     * The VE_EDIT flags use 0 for not editable, 1 for editable and 2 for must be edited; any
     * single 2 makes the whole line require editing.
     */
    public boolean isMustBeEdited(){

        return getDataAsInt(VE_EDIT_LIB) == 2 ||
                getDataAsInt(VE_EDIT_DESCRIPTION) == 2 ||
                getDataAsInt(VE_EDIT_PRIX) == 2 ||
                getDataAsInt(VE_EDIT_TVA) == 2 ||
                getDataAsInt(VE_EDIT_QTE) == 2;
    }

    /**
     * Writes 2 or 1 to all five flags, so clearing the requirement leaves every field editable
     * rather than locked.
     */
    public void setDatasMustBeEdited(boolean mustBeEdited){
        setVeEditLib(mustBeEdited ? 2 : 1);
        setVeEditQte(mustBeEdited ? 2 : 1);
        setVeEditPrix(mustBeEdited ? 2 : 1);
        setVeEditTVA(mustBeEdited ? 2 : 1);
        setVeEditDescription(mustBeEdited ? 2 : 1);
    }

    /**
     * Each sold serial's quantity is negated and added to the current stock, then the article is
     * saved once; nothing happens for an empty list or an external article.
     */
    public void decrementStockSN1ThenUpdate(List<LMBDocLineVente.VentesContenuSN> ventesContenuSNArrayList){
        if(!ventesContenuSNArrayList.isEmpty() && !isExterne()) {
            for (LMBDocLineVente.VentesContenuSN ventesContenuSN : ventesContenuSNArrayList) {
                addStockSerial(ventesContenuSN.serial, ventesContenuSN.qte.negate());
            }
            save(true);
        }
    }

    public void decrementStock1IfAllowedThenUpdate(BigDecimal qte){
        decrementStock1IfAllowedThenUpdate(qte, true);
    }

    /**
     * The article's own stock is lowered only when it manages stock, but its components are always
     * walked. Each component is decremented by its per-unit quantity times qte, so selling 3 of an
     * article made of 2 of a component removes 6, and nested components recurse the same way.
     * Nothing is saved here.
     */
    public void decrementStock1IfAllowedThenUpdate(BigDecimal qte, boolean update){
        if(haveGestionStock()) {
            addStock(qte.negate());
            Log_Dev.vente.d(LMBArticle.class, "decrementStock1IfAllowedThenUpdate", "Décrémentation du stock de l'article simple : " + this.getLibelle() + " valeur : " + qte.negate());
        }
        LongSparseArray<BigDecimal> listComposant = getListComposants();
        if(listComposant.size() > 0){
            Log_Dev.vente.d(LMBArticle.class, "decrementStock1IfAllowedThenUpdate", "Décrémentation du stock de l'article simple composé : " + this.getLibelle() + " valeur : " + qte.negate());
            for (int i = 0; i < listComposant.size() ; i++) {
                long idCompo = listComposant.keyAt(i);
                LMBArticle composant = UIFront.getById(LMBArticle.class, idCompo);
                // A component id with no matching article is skipped silently, and the other
                // components are still decremented.
                if(composant != null) {
                    composant.decrementStock1IfAllowedThenUpdate(listComposant.valueAt(i).multiply(qte));
                }
            }
        }
    }

    /**
     * Reads a flag that getDBModel does not list; an absent value counts as false.
     */
    public boolean isEncaissementLibre(){
        return GetterUtil.getBoolean(getDataAsBoolean("encaissement_libre"), false);
    }

    /**
     * After the base deletion, favourite rows and characteristic rows for this key are removed
     * too; the number of carac rows deleted is logged.
     */
    @Override
    public void onDeleted() {
        super.onDeleted();
        DatabaseMaster.getInstance().execSQL("delete from articles_favoris where " + LMBArticle.PRIMARY + " = " + getKeyValue());
        String whereClause = "id_article = " + getKeyValue();
        int nbDeleted = DatabaseMaster.getInstance().delete("articles_caracs", whereClause);
        Log_Dev.article.d(getClass(), "onDeleted", "On article deleted : " + nbDeleted + " article caracs has been deleted");
    }

    /**
     * Fonction utilisé pour versionner les articles parents ou enfants
     */
    public void updateArticleAndChilds() {
        // The article itself is saved and sent first, then for a parent every child receives its
        // prices, category, supplier, description, brand and characteristics. Each child's label
        // is rebuilt as the parent label followed by that child's declinaison values, and each
        // child is saved and sent separately.
        saveAndSend();
        if(isParent()){
            List<LMBArticle> children = getChildren();
            BigDecimal puTTC = getPuTTC();
            BigDecimal puHT = getPuHT();
            LMBCategArticle categ = getCateg();
            long idFournisseur = getIdFournisseur();
            String description = getDescription();
            for (LMBArticle child : children) {
                child.setPuHT(puHT);
                child.setPuTTC(puTTC);
                child.setCategCategorie(categ);
                child.setIdFournisseur(idFournisseur);
                child.setDescription(description);
                String libChild = generateLib(getLibelle(), child);
                child.setLibelle(libChild);
                child.setIdMarque(getIdMarque());
                child.setListCaracs(new ArrayList<>(getArticleCaracs())); // Ici on défini les caractéristiques sur la liste de l'article père.
                child.saveAndSend();
            }
        }
    }

    /**
     * Concatenates without a separator; any spacing must come from the values string produced by
     * the child's declinaisons.
     */
    private static String generateLib(String libelle, LMBArticle child) {
        return libelle + child.getDeclinaisons().getValuesAsString();
    }

    /**
     * Looks the group up by the stored ID_DECLINAISON_GROUPE value on every call; nothing is
     * cached.
     */
    public LMBDeclinaisonGroupe getDeclinaisonGroupe(){
        return UIFront.getById(new LMBSimpleSelectById<>(LMBDeclinaisonGroupe.class, getDataAsLong(ID_DECLINAISON_GROUPE)));
    }


    public void addPhoto(String url) {
        SimpleImageLoadingListener listeners = null;
        addPhoto(url, listeners);
    }

    public void addPhoto(String url, SimpleImageLoadingListener listeners) {
        String tmpUrl = url;
        if(!url.startsWith("file://")){
            tmpUrl = "file://" + tmpUrl;
        }
        LMBImageLoader.getInstance().loadImage(tmpUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                LMBArticlePhoto articlePhoto = new LMBArticlePhoto();
                articlePhoto.setData("url", "");
                articlePhoto.setData("id_article", LMBArticle.this.getKeyValue());
                articlePhoto.setData("type_mime", "image/png");
                LMBImageSaver lmbImageSaver = new LMBImageSaver(articlePhoto, loadedImage, true);
                lmbImageSaver.executeSync();
                LMBArticle.this.refreshFicheArticlePhoto();
                articlePhoto.save();
                if(listeners != null){
                    listeners.onPhotoSaved(articlePhoto);
                }
            }
        });

    }

    /**
     * A parent returns itself; any other article returns the parent of its group, or null when no
     * group row is found.
     */
    public LMBArticle getArticleParent(){
        // Case Article Parent
        if(isParent()){
            return this;
        }

        // Case Article enfant
        LMBDeclinaisonGroupe parent = getDeclinaisonGroupe();

        return parent != null ? parent.getArticleParent() : null;
    }

    /**
     * Returns -1 for a parent and for an article whose group cannot be found; only a child with a
     * group yields a real id.
     */
    public long getIdParent(){
        // Case Article Parent
        if(isParent()){
            return -1L;
        }

        // Cas article enfant
        LMBDeclinaisonGroupe parent = getDeclinaisonGroupe();
        return parent != null ? parent.getArticleParent().getKeyValue() : -1L;
    }

    /**
     * Returns a new empty list for a simple article, a child or a parent whose group row is
     * missing.
     */
    public List<LMBArticle> getChildren() {
        if(isParent()){
            LMBDeclinaisonGroupe parent = getDeclinaisonGroupe();
            if(parent != null){
                return parent.getAllChildsOfThisGroupe();
            }
        }
        return new ArrayList<>();
    }

    public List<LMBArticlePhoto> getArticlePhotos(){
        return getArticlePhotos(false);
    }
    /**
     * Unsaved articles get an empty list. A parent with no photo of its own falls back to at most
     * one child photo unless forceChild is set. The id list is turned into SQL by its toString
     * form, so [4, 9] becomes (4, 9).
     */
    public List<LMBArticlePhoto> getArticlePhotos(boolean forceChild){
        if(getKeyValue() > 0) {
            long idArticle = getKeyValue();
            List<LMBArticlePhoto> articlePhotos = UIFront.getListOf(LMBArticlePhoto.class, "SELECT * FROM articles_photos WHERE id_article = " + idArticle);
            // Récupération des photos de l'enfant si le parent n'a pas de photo
            if(!forceChild && articlePhotos.isEmpty() && isParent()){
                String whereIn = LMBDeclinaisonGroupe.getChildrenIds(getIdDeclinaisonGroupe()).toString().replace("]", ")").replace("[", "(");
                articlePhotos = UIFront.getListOf(LMBArticlePhoto.class, "SELECT * FROM articles_photos WHERE id_article IN " + whereIn + " limit 1");
            }
            return articlePhotos;
        }else{
            return new ArrayList<>();
        }
    }

    /**
     * Same query and ordering as getPhotoURL, but returns the whole photo row, or null when there
     * is none.
     */
    public LMBArticlePhoto getPhoto(){
        String sql = "SELECT ap.* FROM " + SQL_TABLE + " a JOIN articles_photos ap ON a." + PRIMARY + " = ap.id_article WHERE a." + PRIMARY + " = " + getKeyValue();
        if(isParent()) {
            sql += " OR ( a." + ID_DECLINAISON_GROUPE + " = " + getIdDeclinaisonGroupe() + " AND a." + STATUT_DECLINAISON + " = " + STATUT_CHILD + ")";
        }
        sql += " ORDER BY a." + STATUT_DECLINAISON + " DESC";
        sql += " limit 1";
        List<LMBArticlePhoto> photos = UIFront.getListOf(LMBArticlePhoto.class, sql);
        return photos.isEmpty() ? null : photos.get(0);
    }

    public List<LMBAvisArticle> getAvis() {
        long idArticle = getKeyValue();
        return UIFront.getListOf(LMBAvisArticle.class, "SELECT * FROM avis_articles WHERE avis_articles.id_article=" + idArticle);
    }

    /**
     * Installs empty lists and an empty Declinaison, which stops the lazy getters from loading the
     * stored values; used when building characteristics from scratch.
     */
    public void initCaracs() {
        lstCaracs = new ArrayList<>();
        lstOptions = new ArrayList<>();
        declinaisons = new Declinaison();
    }

    /**
     * Goes through getLstCaracs, so the stored characteristics are loaded first and the new one is
     * appended after them.
     */
    public void addCarac(LMBCaracteristique caracteristique, String value) {
        ArticleCarac caracValue = new ArticleCarac(caracteristique, value);
        getLstCaracs().add(caracValue);
    }

    // transfert des valeurs des declinaisons ou simple changement sur la liste
    public void updateCaracValue(ArticleCarac caracValue, String value) {
        caracValue.setValue(value);
        // mise à jour de la liste
        for (ArticleCarac carac : getListOfCaracs()) {
            if(carac.getCarac().equals(caracValue.getCarac())){
                carac.setValue(value);
                break;
            }
        }
    }

    public void removeAllCaracs() {
        getLstCaracs().clear();
    }

    /**
     * Removes the first entry whose carac id matches; the break is needed because removing inside
     * the for-each loop would make the next iteration throw ConcurrentModificationException.
     */
    public void removeCarac(LMBCaracteristique carac) {
        for (ArticleCarac caracValue : getListOfCaracs()) {
            if (caracValue.getIdCarac() == carac.getKeyValue()) {
                lstCaracs.remove(caracValue);
                break;
            }
        }
    }

    /**
     * Ajoute une déclinaison a un article.
     * Transformer un article en parent.
     * @param carac
     */
    public void addVariante(LMBCaracteristique carac, String value) {
        addVariante(new ArticleCarac(carac, value));
    }

    /**
     * Ignored for an article that is already a parent or child. The group is saved before
     * setParent and setChildOf because both copy its key. The child is a clone of this article's
     * data with key -1; this article becomes the parent with stock management off, the child gets
     * stock management on and a derived label, and the child is saved before the parent.
     */
    public void addVariante(ArticleCarac articleCarac) {
        if(isParent() || isChild()){
            return;
        }
        // Création du Groupe de déclinaison
        LMBDeclinaisonGroupe declinaisonGroupe = new LMBDeclinaisonGroupe(this);
        ArticleDeclinaison articleDeclinaison = new ArticleDeclinaison(articleCarac.getCarac());
        articleDeclinaison.addValue(articleCarac.getValue());
        List<ArticleDeclinaison> listeDeclinaison = new ArrayList<>();
        listeDeclinaison.add(articleDeclinaison);
        declinaisonGroupe.setArticleDeclinaisons(listeDeclinaison);
        Declinaison declinaison = new Declinaison();
        declinaison.addSingleValue(articleCarac);

        // Création de l'article enfant.
        declinaisonGroupe.save();
        LMBArticle child = new LMBArticle(this.getAllDatas());
        child.setKeyValue(-1L);

        // Ajout du parent.
        setParent(declinaisonGroupe);
        child.setChildOf(declinaisonGroupe, this, declinaison);

        // Sauvegarde des articles
        child.saveAndSend();
        this.saveAndSend();
    }

    /**
     * A parent never manages stock itself; stock is kept on its children.
     */
    public void setParent(LMBDeclinaisonGroupe declinaisonGroupe) {
        setData(ID_DECLINAISON_GROUPE, declinaisonGroupe.getKeyValue());
        setData(STATUT_DECLINAISON, STATUT_PARENT);
        setGestionStock(false);
    }

    /**
     * The child label is the parent label followed by the declinaison's values string, and the
     * declinaison object becomes the child's cached declinaisons.
     */
    public void setChildOf(LMBDeclinaisonGroupe declinaisonGroupe, LMBArticle articleParent, Declinaison declinaison) {
        setData(ID_DECLINAISON_GROUPE, declinaisonGroupe.getKeyValue());
        setData(STATUT_DECLINAISON, STATUT_CHILD);
        // Nom de l'enfant
        String nom = articleParent.getLibelle() + declinaison.getValuesAsString();
        setLibelle(nom);
        setGestionStock(true);
        setDeclinaisons(declinaison);
    }

    /**
     * Only a child is turned back into a simple article; the group id and status are cleared but
     * the cached declinaisons are kept.
     */
    public void setSimple() {
        if(isChild()){
            setData(ID_DECLINAISON_GROUPE, "");
            setData(STATUT_DECLINAISON, STATUT_SIMPLE);
        }
    }


    public String getCaracValue(LMBCaracteristique caracteristique) {
        return getDeclinaisons().getValueFor(caracteristique);
    }

    /**
     * Returns null when no row exists. A stored list form such as "[rouge, bleu]" is split on ", "
     * into rouge and bleu; any other text becomes a one-element list.
     */
    public List<String> getCaracValues(long idCarac) {
        String query = "SELECT valeur FROM articles_caracs WHERE id_article = "+getKeyValue()+" AND id_carac = "+idCarac;
        String strCarac = QueryExecutor.rawSelectValue(query);
        if(strCarac == null){
            return null;
        }
        if(strCarac.startsWith("[") && strCarac.endsWith("]")){
            strCarac = strCarac.substring(1, strCarac.length()-1);
            return new ArrayList<>(Arrays.asList(strCarac.split(", ")));
        }else{
            List<String> customList = new ArrayList<>();
            customList.add(strCarac);
            return customList;
        }
    }

    /**
     * Returns null when no row exists. A JSON array is read element by element; when parsing fails
     * the text is split on ";" instead, so "rouge;bleu" gives two values.
     */
    public List<String> getOptionValues(long idCarac) {
        String query = "SELECT valeur FROM articles_option_personnalisation_vente_caracs WHERE id_article = "+getKeyValue()+" AND id_carac = "+idCarac;
        String optionValue = QueryExecutor.rawSelectValue(query);
        if(optionValue == null){
            return null;
        }

        try {
            JSONArray optionValueJA = new JSONArray(optionValue);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < optionValueJA.length(); i++) {
                values.add(optionValueJA.getString(i));
            }
            return values;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new ArrayList<>(Arrays.asList(optionValue.split(";")));
    }

    /**
     * On met à jour sur toutes les listes de tarifs
     * @param newTVA
     */
    public void upsertTVA(LMBTaxe newTVA) {
        if(newTVA == null){
            return;
        }
        for (ArticleTarif tarif : getArticleTarifs()) {
            tarif.upsertTVA(newTVA);
        }
    }

    /**
     * Only the current tariff loses its TVA; other loaded tariffs keep theirs.
     */
    public void removeTVA() {
        tarifsManager.get(getKeyValue(), DocHolder.getInstance().getCurrentIdTarif()).removeTva();
    }

    /**
     * Upper-cases the search and each field with the default locale and checks substrings, so
     * "abc" matches a label "Tabcd". Label, both references, code_barre1 to 3 and description are
     * checked in that order; code_barre_lmb is not.
     */
    public boolean isMatching(String tmpSearch) {

        tmpSearch = tmpSearch.toUpperCase();

        String lib = getDataAsString(LIBELLE).toUpperCase();
        if (lib.contains(tmpSearch)) {
            return true;
        }

        String ref1 = getDataAsString(REFERENCE1).toUpperCase();
        if (ref1.contains(tmpSearch)) {
            return true;
        }

        String ref2 = getDataAsString(REFERENCE2).toUpperCase();
        if (ref2.contains(tmpSearch)) {
            return true;
        }

        String cb1 = getDataAsString(CODE_BARRE1).toUpperCase();
        if (cb1.contains(tmpSearch)) {
            return true;
        }

        String cb2 = getDataAsString(CODE_BARRE2).toUpperCase();
        if (cb2.contains(tmpSearch)) {
            return true;
        }

        String cb3 = getDataAsString(CODE_BARRE3).toUpperCase();
        if (cb3.contains(tmpSearch)) {
            return true;
        }

        String descr = getDataAsString(DESCRIPTION).toUpperCase();
        if (descr.contains(tmpSearch)) {
            return true;
        }

        return false;
    }

    public boolean isArchived() {
        return getStatutDispo() == 0;
    }

    /**
     * Replaces the cached list outright, so the stored characteristics are not loaded afterwards;
     * updateArticleAndChilds passes each child a copy of the parent's list.
     */
    @Override
    public void setListCaracs(List lstCaracs) {
        this.lstCaracs = lstCaracs;
    }

    public void setListOption(List<OptionPersonnalisationVente> lstOptions) {
        this.lstOptions = lstOptions;
    }

    public void addListOfCaracs(List<ArticleCarac> lstCaracs) {
        getListOfCaracs().addAll(lstCaracs);
    }

    public void addListOfOption(List<OptionPersonnalisationVente> lstOptions) {
        getLstOptions().addAll(lstOptions);
    }

    @Override
    public List<ArticleCarac> getListOfCaracs() {
        return getLstCaracs();
    }

    public List<OptionPersonnalisationVente> getListOfOption() {
        return getLstOptions();
    }

    /**
     * @return JSONArray des éléments editable depuis l'EDI
     */
    @Override
    public JSONArray getCaracsArrayForEDI() {
        return caracAndDecliToArray();
    }


    /// Implementation de HasCarac
    @Override
    public void setCaracValue(ModelCarac caracValue) {
        LMBCaracteristique carac = caracValue.getCarac();
        List<? extends ModelCarac> caracs = carac.isPersonnalisable() ? getLstOptions() : getLstCaracs();

        for (ModelCarac curCaracValue : caracs) {
            if(curCaracValue.getIdCarac() == caracValue.getIdCarac()){
                curCaracValue.setValue(caracValue.getValue());
                return;
            }
        }
        if(carac.isPersonnalisable()){
            getLstOptions().add((OptionPersonnalisationVente) caracValue);
        }else {
            getLstCaracs().add((ArticleCarac) caracValue);
        }

    }

    @Override
    public void setCaracValue(LMBCaracteristique carac, String val) {
        ArticleCarac caracValue = new ArticleCarac(carac, val);
        setCaracValue(caracValue);
    }


    @Override
    public void saveCaracs(long idArticle) {
        // A copy of the cached list is used, so the declinaison caracs are not appended to
        // lstCaracs. Caracs and declinaisons go to articles_caracs, options to the option
        // table.
        List<ArticleCarac> lstCaracsTotales = new ArrayList<>(getLstCaracs());
        if(getDeclinaisons() != null) {
            lstCaracsTotales.addAll(getDeclinaisons().getCaracs());
        }
        ModelCaracManager.saveCaracs(idArticle, getKeyName(), getCaracTableName(), lstCaracsTotales);
        ModelCaracManager.saveCaracs(idArticle, getKeyName(), getOptionTableName(), getLstOptions());
    }

    /**
     * Searches the list matching the carac's kind by key and returns null when no entry is found.
     */
    @Override
    public ModelCarac getValueFor(LMBCaracteristique carac) {
        List<? extends ModelCarac> caracs = carac.isPersonnalisable() ? getLstOptions() : getLstCaracs();
        for (ModelCarac caracRes : caracs) {
            if(caracRes.getCarac().getKeyValue() == carac.getKeyValue()){
                return caracRes;
            }
        }
        return null;
    }

    @Override
    public String getCaracTableName() {
        return "articles_caracs";
    }

    public String getOptionTableName() {
        return "articles_option_personnalisation_vente_caracs";
    }

    /**
     * Loading happens lazily in getLstCaracs, getLstOptions and getDeclinaisons, so this hook has
     * nothing to do.
     */
    @Override
    public void loadCaracs() {
    }

    ///  fin Implementation HasCarac

    /**
     *  tente de donner la reference parmis reference1 / ref erp
     *  Si elle ne trouve pas de ref -> on retourne l'id formaté
     */
    public String getRefDependingOnInfos(){
        if(getReference1() != null && !getReference1().isEmpty()){
            return getReference1();
        }else if(getRefErp() != null && !getRefErp().isEmpty()){
            return getRefErp();
        }else{
            return generateNiceId();
        }
    }

    /**
     * Pads the key on the left with zeros up to five characters, e.g. 42 gives 00042; a key of six
     * or more digits such as 123456 is returned unpadded.
     */
    public String generateNiceId() {
        String id = "";
        // Complète l'id avec des zéros sur 5 caractères
        for (int i = 0; i < 5 - String.valueOf(getKeyValue()).length() ; i++) {
            id += "0";
        }
        id += getKeyValue();
        return id;
    }

    /**
     * A blank clause from ArticleUtils means there is nothing to look for, and the count query is
     * skipped.
     */
    public boolean hasAssociatedArticles(){
        String associatedArticleClause = ArticleUtils.getAssociatedArticleWhereClauseFor(this);
        return StringUtils.isNotBlank(associatedArticleClause) && QueryExecutor.getCountOf(SQL_TABLE, associatedArticleClause) > 0;
    }

    /// Implementation de WithLmUuid

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_ARTICLE;
    }

    /**
     * Column names for articles_liaisons. LIAISONS is a data-map key holding the JSON array of
     * links, whose objects carry the linked article under id_article.
     */
    public static class LiaisonsArticles {
        public static final String LIAISONS_TABLE = "articles_liaisons";

        public static final String ID_ARTICLE = "id_article";
        public static final String ID_ARTICLE2 = "id_article2";
        public static final String ID_ARTICLE_LIAISON_TYPE = "id_article_liaison_type";
        public static final String LIAISONS = "liaisons";
        public static final String PARAMS = "params";
    }

    /**
     * Column names for the table linking articles to pieces.
     */
    public static class LMBArticlePiece {
        public static final String TAG = "LMBArticlePiece";

        public static final String SQL_TABLE = "articles_pieces";

        public static final String ID_ARTICLE = "id_article";
        public static final String ID_PIECE = "id_piece";
        public static final String PRIMARY = "id_article_piece";
    }

    /**
     * Column names for articles_categories; PRINCIPAL is written as "1" for the main category and
     * "0" for the others.
     */
    public static class CategoriesArticles {
        public static final String CATEGORIES_TABLE = "articles_categories";
        public static final String ID_ARTICLE = "id_article";
        public static final String ID_CATALOGUE_CATEGORIE = "id_catalogue_categorie";
        public static final String ID_CATALOGUE_MAIN_CATEGORIE = "id_catalogue_categorie";
        public static final String ID_CATALOGUE_CATEGORIES = "id_catalogue_categories";
        public final static String PRINCIPAL = "principal";
    }

    /**
     * An unsaved article answers false without querying.
     */
    public boolean hasCaracOptionPersonnalisation() {
        if(getKeyValue() > 0) {
            return QueryExecutor.getCountOf("articles_option_personnalisation_vente_caracs", "id_article = " + getKeyValue()) > 0;
        }
        return false;
    }

    @Override
    public String getModeleName(Context context) {
        return context.getString(R.string.limit_articles);
    }

    @Override
    public Fonctionnalites.IntegerFonctionnalite getRefLimitationBDD() {
        return Fonctionnalites.limit.nbArticle;
    }
    @Override
    public List<LMBExtraInsert> getExtraInserts() {
        List<LMBExtraInsert> extra = new ArrayList<>();

        List<ContentValues> contentValueListLiaisons = getExtraValuesLiaisons();
        for (int i = 0; i < contentValueListLiaisons.size(); i++) {
            extra.add(new LMBExtraInsert(LiaisonsArticles.LIAISONS_TABLE, contentValueListLiaisons.get(i)));
        }

        List<ContentValues> contentValueListCategories = getExtraValuesCategories();
        for (int i = 0; i < contentValueListCategories.size(); i++) {
            extra.add(new LMBExtraInsert(CategoriesArticles.CATEGORIES_TABLE, contentValueListCategories.get(i)));
        }


        // Existing category and link rows of this article are removed here, as soon as the list is
        // built, so the inserts returned do not add duplicates.
        QueryExecutor.rawQuery("DELETE FROM "+CategoriesArticles.CATEGORIES_TABLE+" WHERE "+CategoriesArticles.ID_ARTICLE+" = "+getKeyValue());
        // Pour etre sûr de ne pas avoir de doublon
        QueryExecutor.rawQuery("DELETE FROM "+LiaisonsArticles.LIAISONS_TABLE+" WHERE "+LiaisonsArticles.ID_ARTICLE+" = "+getKeyValue());

        return extra;
    }

    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        List<LMBExtraUpdate> extra = new ArrayList<>();

        List<ContentValues> contentValueListLiaisons = getExtraValuesLiaisons();
        for (int i = 0; i < contentValueListLiaisons.size(); i++) {
            extra.add(new LMBExtraUpdate(LiaisonsArticles.LIAISONS_TABLE, contentValueListLiaisons.get(i), LiaisonsArticles.ID_ARTICLE, getKeyValue()));
        }

        List<ContentValues> contentValueListCategories = getExtraValuesCategories();
        for (int i = 0; i < contentValueListCategories.size(); i++) {
            // LMBArticlePiece.ID_ARTICLE is the same column name, id_article, as
            // CategoriesArticles.ID_ARTICLE.
            extra.add(new LMBExtraUpdate(CategoriesArticles.CATEGORIES_TABLE, contentValueListCategories.get(i), LMBArticle.LMBArticlePiece.ID_ARTICLE, getKeyValue()));
        }
        Iterator<Map.Entry<Long, StocksHolder.LMBStockArticle>> it = StocksHolder.getStocksArticle(getKeyValue()).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, StocksHolder.LMBStockArticle> pair = it.next();
            ContentValues values = StocksHolder.LMBStockArticle.getContentValues(pair.getValue());
            extra.add(new LMBExtraUpdate("stocks_articles", values, "id_article", getKeyValue(), pair.getValue()));
        }

        List<StocksHolder.LMBStockArticleSN> stockArticleSNs = StocksHolder.getStocksArticleSN(this);
        for (StocksHolder.LMBStockArticleSN stockArticleSN : stockArticleSNs) {
            ContentValues values = StocksHolder.LMBStockArticleSN.getContentValues(stockArticleSN);
            extra.add(new LMBExtraUpdate("stocks_articles_sn", values, "id_article", getKeyValue(), stockArticleSN));
        }

        // As in getExtraInserts, the old category and link rows are deleted after the values have
        // been computed from them.
        QueryExecutor.rawQuery("DELETE FROM "+CategoriesArticles.CATEGORIES_TABLE+" WHERE "+CategoriesArticles.ID_ARTICLE+" = "+getKeyValue());
        // Pour etre sûr de ne pas avoir de doublon
        QueryExecutor.rawQuery("DELETE FROM "+LiaisonsArticles.LIAISONS_TABLE+" WHERE "+LiaisonsArticles.ID_ARTICLE+" = "+getKeyValue());
        return extra;
    }

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        List<LMBExtraDelete> extra = new ArrayList<>();
        extra.add(new LMBExtraDelete(LiaisonsArticles.LIAISONS_TABLE, LMBArticle.LiaisonsArticles.ID_ARTICLE, getKeyValue()));
        extra.add(new LMBExtraDelete(LMBArticlePiece.SQL_TABLE, LMBArticle.LMBArticlePiece.ID_ARTICLE, getKeyValue()));
        extra.add(new LMBExtraDelete(CategoriesArticles.CATEGORIES_TABLE, CategoriesArticles.ID_ARTICLE, getKeyValue()));
        extra.add(new LMBExtraDelete("articles_tarifs", "id_article", getKeyValue()));
        extra.add(new LMBExtraDelete("stocks_articles", "id_article", getKeyValue()));
        extra.add(new LMBExtraDelete("stocks_articles_sn", "id_article", getKeyValue()));
        return extra;
    }

    @Override
    public List<LMBExtraSelect> getExtraSelects() {
        List<LMBExtraSelect> extra = new ArrayList<>();
        extra.add(new LMBExtraSelect(LiaisonsArticles.LIAISONS_TABLE, new String[]{
                LiaisonsArticles.ID_ARTICLE,
                LiaisonsArticles.ID_ARTICLE2,
                LiaisonsArticles.ID_ARTICLE_LIAISON_TYPE,
                LiaisonsArticles.PARAMS
        }, getKeyName(), LiaisonsArticles.ID_ARTICLE));
        extra.add(new LMBExtraSelect(LMBArticlePiece.SQL_TABLE, new String[]{
                LMBArticlePiece.ID_ARTICLE,
                LMBArticlePiece.ID_PIECE
        }, getKeyName(), LMBArticlePiece.ID_ARTICLE));
        extra.add(new LMBExtraSelect(CategoriesArticles.CATEGORIES_TABLE, new String[]{
                CategoriesArticles.ID_ARTICLE,
                CategoriesArticles.ID_CATALOGUE_CATEGORIE,
                CategoriesArticles.PRINCIPAL,
        }, getKeyName(), CategoriesArticles.ID_ARTICLE));
        extra.add(new LMBExtraSelect("catalogue_categories", new String[]{
                "ordre_general",
                "profondeur",
                "arbre_gauche",
                "arbre_droit",
        }, CategoriesArticles.CATEGORIES_TABLE+"."+CategoriesArticles.ID_CATALOGUE_CATEGORIE, CategoriesArticles.ID_CATALOGUE_CATEGORIE, false));
        extra.add(new LMBExtraSelect("avis_articles", new String[]{
                "note",
        }, getKeyName(), LMBArticle.PRIMARY));
        return extra;
    }

    @Override
    public void onLoadedFromDatabase() {
        // Tariffs are reloaded and the promotion for the current tariff is selected each time the
        // article is read from the database.
        tarifsManager.loadArticleTarifs(getKeyValue());
        loadPromo();
        // Takes the first articles_categories row, with no principal filter or ordering, or -1
        // when there is none. All the article's category ids are stored under id_catalogue_categories.
        long idCateg = loadIdCateg();
        setData(ID_CATALOGUE_CATEGORIE, idCateg);
        setData(ID_CATALOGUE_CATEGORIES, StringUtils.join(QueryExecutor.rawSelectValues("SELECT "+CategoriesArticles.ID_CATALOGUE_CATEGORIE+" FROM "+CategoriesArticles.CATEGORIES_TABLE+" WHERE "+CategoriesArticles.ID_ARTICLE+" = "+getKeyValue()), ","));
    }

    public void setModeCalcul(LMDocument.MODE_CALCUL mode_calcul) {
        this.mode_calcul = mode_calcul;
    }

    public LMDocument.MODE_CALCUL getMode_calcul() {
        return mode_calcul;
    }

    /**
     * Loaded on first call for the current key; setDeclinaisons and initCaracs replace it.
     */
    public Declinaison getDeclinaisons() {
        if(declinaisons == null){
            declinaisons = Declinaison.loadForArticle(getKeyValue());
        }
        return declinaisons;
    }

    /**
     * Loaded on first call; an article whose list was set by initCaracs or setListCaracs never
     * reads the stored rows.
     */
    public List<ArticleCarac> getLstCaracs() {
        if(lstCaracs == null){
            lstCaracs = ArticleCarac.loadForArticle(getKeyValue());
        }
        return lstCaracs;
    }

    /**
     * Same lazy rule as getLstCaracs, for personalisable sale options.
     */
    public List<OptionPersonnalisationVente> getLstOptions() {
        if(lstOptions == null){
            lstOptions = OptionPersonnalisationVente.loadForArticle(getKeyValue());
        }
        return lstOptions;
    }

    /**
     * Utilisé pour l'edi : le array composé ne doit pas être stocké.
     * @return
     */
    private JSONArray caracAndDecliToArray() {
        // Declinaison entries come first, followed by one JSON object per plain characteristic.
        JSONArray caracsArray = getDeclinaisons().toJsonArray();
        for (ArticleCarac articleCarac : getArticleCaracs()) {
            caracsArray.put(articleCarac.toJsonObject());
        }
        return caracsArray;
    }

    /**
     * Takes the first category row with no principal filter, or -1 when the article has none.
     */
    public long loadIdCateg(){
        String requete = "SELECT "+CategoriesArticles.ID_CATALOGUE_CATEGORIE+" FROM "+CategoriesArticles.CATEGORIES_TABLE+" WHERE "+CategoriesArticles.ID_ARTICLE+" = "+getKeyValue();
        List<HashMap<String, Object>> categs = QueryExecutor.rawSelect(requete);
        if(categs.isEmpty()){
            return -1;
        }else{
            return GetterUtil.getLong(categs.get(0).get(CategoriesArticles.ID_CATALOGUE_CATEGORIE));
        }
    }

    /**
     * Returns -1 without touching the data when the row is missing; otherwise the value is cached
     * in the data map before being returned.
     */
    public int loadOrdrePreparation(){
        String requete = "SELECT "+LMBArticle.ORDRE_PREPARATION+" FROM "+LMBArticle.SQL_TABLE+" WHERE "+LMBArticle.PRIMARY+" = "+getKeyValue();
        List<HashMap<String, Object>> result = QueryExecutor.rawSelect(requete);
        if(result.isEmpty()){
            return -1;
        }else{
            setOrdrePreparation(GetterUtil.getInt(result.get(0).get(ORDRE_PREPARATION)));
            return getOrdrePreparation();
        }
    }

    /**
     * Envoyer depuis des contentValues
     * avec l'ID_ARTICLE2 et l'ID_ARTICLE_LIAISON_TYPE
     * @return
     */
    private List<ContentValues> getExtraValuesLiaisons(){
        List<ContentValues> contentValuesList = new ArrayList<>();
        String liaisonsJSONArray = getDataAsString(LiaisonsArticles.LIAISONS);
        if(!StringUtils.isNotBlank(liaisonsJSONArray) || liaisonsJSONArray.matches("\\[\\]")){
            return contentValuesList;
        }

        try {
            JSONArray liaisons = new JSONArrayParcelable(liaisonsJSONArray);
            for (int i = 0; i < liaisons.length(); i++) {
                JSONObject liaison = liaisons.getJSONObject(i);
                ContentValues liaisonCV = new ContentValues(4);
                long idArticle2Liaison = liaison.getLong(LiaisonsArticles.ID_ARTICLE);
                long idLinaisonType = liaison.getLong(LiaisonsArticles.ID_ARTICLE_LIAISON_TYPE);
                liaisonCV.put(LiaisonsArticles.ID_ARTICLE, getKeyValue());
                liaisonCV.put(LiaisonsArticles.ID_ARTICLE2, idArticle2Liaison);
                liaisonCV.put(LiaisonsArticles.ID_ARTICLE_LIAISON_TYPE, idLinaisonType);
                liaisonCV.put(LiaisonsArticles.PARAMS, GetterUtil.getJson(liaison, LiaisonsArticles.PARAMS).toString());
                contentValuesList.add(liaisonCV);
            }
        } catch (JSONException e) {
        }

        return contentValuesList;
    }

    /**
     * A parent with no group, negative or null, gets a new group. A child with a group adds its
     * own criteria to that group, and a child without one gets a new group whose id_article_parent
     * is this child's own id. Tariffs are then saved under the new id, and the generated barcode
     * is written straight into code_barre_lmb.
     */
    @Override
    public void onSaved(long id) {
        super.onSaved(id);
        // Creation du groupe de declinaison
        int statut = getDataAsInt(STATUT_DECLINAISON);
        if(statut == STATUT_PARENT){
            if(getDataAsLong(ID_DECLINAISON_GROUPE) < 0 || getData(ID_DECLINAISON_GROUPE) == null){
                generateDeclinaisonGroup(id);
            }
        }else if(statut == STATUT_CHILD){
            // Mise à jour du parent
            if(getDataAsLong(ID_DECLINAISON_GROUPE) >= 0 && getData(ID_DECLINAISON_GROUPE) != null){
                upgradeParentDeclinaisonGroup();
            }else {
                generateDeclinaisonGroup(id);
            }
        }

        if(tarifsManager != null) {
            tarifsManager.save(id);
        }
        String cbLmB = CodeBarreManager.generateBarCode(this);
        DatabaseMaster.getInstance().execSQL("UPDATE "+SQL_TABLE+" SET "+CODE_BARRE_LMB+" = "+cbLmB+" WHERE "+PRIMARY+" = "+id);
    }


    /**
     * A parent still without a group gets one, then the tariffs are saved.
     */
    @Override
    public void onUpdated(boolean allowSetNull) {
        super.onUpdated(allowSetNull);
        // Update du groupe si besoin
        int statut = getDataAsInt(STATUT_DECLINAISON);
        if(statut == STATUT_PARENT && (getDataAsLong(ID_DECLINAISON_GROUPE) < 0 || getData(ID_DECLINAISON_GROUPE) == null)){
            generateDeclinaisonGroup(getKeyValue());
        }
        tarifsManager.save(getKeyValue());
        // When allowSetNull is set, every zero-quantity serial row of the whole table is deleted,
        // not only this article's; failures are only printed.
        if(allowSetNull) {
            try {
                QueryExecutor.rawQuery("DELETE FROM stocks_articles_sn WHERE qte = 0");
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        StocksHolder.purgeStocksSN(this);
    }

    public List<OptionPersonnalisationVente> getArticleCaracsPersonnalisables() {
       return getListOfOption();
    }
    /**
     * A value of 0 or less triggers a read of the column, which is then cached in the data map.
     */
    public long loadIdArticleComposition() {
        if(getIdArticleComposition() <= 0){
            setData(ID_ARTICLE_COMPOSITION, GetterUtil.getLong(QueryExecutor.rawSelectValue("SELECT "+ID_ARTICLE_COMPOSITION+" FROM "+SQL_TABLE+" WHERE "+PRIMARY+" = "+getKeyValue())));
        }
        return getIdArticleComposition();
    }

    public List<ArticleCarac> getArticleCaracs() {
        return getArticleCaracs(true);
    }

    public ArticleComposition getArticleComposition(){
        return UIFront.getById(ArticleComposition.class, loadIdArticleComposition());
    }

    /**
     * true returns the whole cached list as is; false copies it without the personalisable
     * characteristics, going through getArticleCaracs() and thus the true branch.
     */
    public List<ArticleCarac> getArticleCaracs(boolean avoidPerso) {
        if(avoidPerso) {
            return getLstCaracs();
        }
        List<ArticleCarac> caracs = new ArrayList<>();
        List<ArticleCarac> globalCarac = getArticleCaracs();
        for (ArticleCarac ac : globalCarac) {
            if(!ac.getCarac().isPersonnalisable()){
                caracs.add(ac);
            }
        }
        return caracs;
    }

    public List<OptionPersonnalisationVente> selectArticleCaracsPersonnalisation() throws Exception{
        return getAllCaracsPersonnalisation(getKeyValue());
    }

    /**
     * Each row is turned into a JSON object and parsed; rows that give null are dropped.
     */
    public static List<ArticleCarac> getAllCaracs(long id_article) {
        List<ArticleCarac> caracs = new ArrayList<>();
        String sql = "SELECT * FROM articles_caracs WHERE id_article = "+id_article;
        List<HashMap<String, Object>> lines = QueryExecutor.rawSelect(sql);
        for (HashMap<String, Object> values : lines) {
            ArticleCarac ac = ArticleCarac.fromJson(new JSONObject(values));
            if(ac != null)
                caracs.add(ac);
        }
        return caracs;
    }

    /**
     * Options first, then plain characteristics, both from the lazily loaded caches.
     */
    public List<ModelArticleCarac> getAllCaracsOptionsDeclinaisons(){
        List<ModelArticleCarac> caracs = new ArrayList<>();
        caracs.addAll(getLstOptions());
        caracs.addAll(getListOfCaracs());
        return caracs;
    }

    /**
     * A non-positive id gives an empty list; otherwise rows are returned in their ordre column
     * order.
     */
    public static List<OptionPersonnalisationVente> getAllCaracsPersonnalisation(long id_article) {
        if(id_article <= 0){
            return new ArrayList<>();
        }
        List<OptionPersonnalisationVente> caracs = new ArrayList<>();
        String sql = "SELECT * FROM articles_option_personnalisation_vente_caracs WHERE id_article = "+id_article+" ORDER BY ordre";
        List<HashMap<String, Object>> lines = QueryExecutor.rawSelect(sql);
        for (HashMap<String, Object> values : lines) {
            OptionPersonnalisationVente ac = OptionPersonnalisationVente.fromMap(values);
            caracs.add(ac);
        }
        return caracs;
    }

    /**
     * Checks are ordered from in-memory to database: the cached options, then SaisieOption, then
     * global options, and only for a saved article the stored option rows.
     */
    public static boolean anyOptionRequired(LMBArticle article) {
        if(article.liveArticleHasOptionsRequired()){
            return true;
        }
        if(SaisieOption.needEdition(article.getKeyValue())){
            return true;
        }
        if (OptionPersonnalisationVente.anyOptionPersonnalisationGlobaleRequired()){
            return true;
        }

        if(article.getKeyValue() > 0) {
            boolean res = anyArticleOptionRequired(article.getKeyValue());
            return res;
        }

        return false;
    }

    /**
     * May load the options from the database on the first call, through getLstOptions.
     */
    private boolean liveArticleHasOptionsRequired() {
        for (OptionPersonnalisationVente optionPerso : getLstOptions()) {
            if(optionPerso.getCarac().isObligatoire()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for an active characteristic linked to this article's options that is either mandatory
     * or forced.
     */
    public static boolean anyArticleOptionRequired(long idArticle) {
        String sql = "SELECT 1 FROM caracs c JOIN articles_option_personnalisation_vente_caracs o ON c.id_carac = o.id_carac " +
                "WHERE o.id_article = "+idArticle+" AND " +
                "actif = 1 AND " +
                "(saisie_obligatoire = 1 OR force_saisie = 1);";

        List<HashMap<String, Object>> res = QueryExecutor.rawSelect(sql);

        return !res.isEmpty();
    }

    /**
     * The argument must not be null, because it is logged through toJsonArray right after being
     * stored.
     */
    public void setDeclinaisons(Declinaison declinaisons) {
        this.declinaisons = declinaisons;
        Log_Dev.article.d(getClass(), "setDeclinaisons", declinaisons.toJsonArray().toString());
    }

    /**
     * Compares by reference, not by key, and changes every matching entry of the declinaisons; the
     * plain characteristics list is left as it is.
     */
    public void updateCaracValue(LMBCaracteristique modelCarac, String value) {
        for (ArticleCarac articleCarac : getDeclinaisons().getCaracs()) {
            if(articleCarac.getCarac() == modelCarac){
                articleCarac.setValue(value);
            }
        }
    }

    /**
     * Because && binds tighter than ||, the global options are looked up only when andGlobal is
     * true and neither a composition nor an article option was found.
     */
    public boolean hasPreparations(boolean andGlobal) {
        return getIdArticleComposition() > 0 ||
                !getListOfOption().isEmpty() ||
                andGlobal && !OptionPersonnalisationVente.getOptionPersonnalisationGlobale(getKeyValue()).isEmpty();
    }

    /**
     * Options sharing a carac id are merged into one line whose values accumulate. A single-choice
     * option holding several values starts with only its first. Global options whose carac is not
     * already present are then added with that carac's default value.
     */
    public List<DocLineCarac> getDefaultVenteCaracs() {
        List<DocLineCarac> defaultVenteCaracList = new ArrayList<>();
        for (OptionPersonnalisationVente option : getLstOptions()) {
            boolean addedValue = false;
            for (DocLineCarac docLineCarac : defaultVenteCaracList) {
                if(docLineCarac.getIdCarac() == option.getIdCarac()){
                    docLineCarac.addValue(option.getValues());
                    addedValue = true;
                    break;
                }
            }
            if(!addedValue){
                // Si carac choix simple on prend que la 1ère valeur
                if(option.getCarac().isChoixSimple() && option.getValues().size() > 1){
                    defaultVenteCaracList.add(new DocLineCarac(option.getCarac(), option.getValues().get(0)));
                }else {
                    defaultVenteCaracList.add(new DocLineCarac(option.getCarac(), option.getValues()));
                }
            }
        }
        List<OptionPersonnalisationVente> optionsGlobales = OptionPersonnalisationVente.getOptionPersonnalisationGlobale(getKeyValue());
        for (OptionPersonnalisationVente ogc : optionsGlobales) {
            boolean addedOption = false;
            for (DocLineCarac docLineCarac : defaultVenteCaracList) {
                if(docLineCarac.getIdCarac() == ogc.getIdCarac()){
                    addedOption = true;
                    break;
                }
            }
            if(!addedOption){
                defaultVenteCaracList.add(new DocLineCarac(ogc.getCarac(), ogc.getCarac().getDefaultValue()));
            }
        }
        return defaultVenteCaracList;
    }

    /**
     * Inserts a group with an empty criteria array and this id as parent. On success the id is
     * stored and the article row is updated at once; an insert result of -1 leaves the data
     * unchanged.
     */
    private void generateDeclinaisonGroup(long id) {
        ContentValues contentValues = new ContentValues(2);
        contentValues.put("id_article_parent", id);
        contentValues.put("criteres_declinaison", new JSONArrayParcelable().toString());
        long idGroupe = DatabaseMaster.getInstance().insert("articles_declinaisons_groupes", null, contentValues);
        if(idGroupe != -1){
            setData(ID_DECLINAISON_GROUPE, idGroupe);
            // mise à jour dans la base.
            QueryExecutor.update(this, false);
        }
    }

    /**
     * Reads the criteria from this child's data; a blank value does nothing. Bad JSON or a missing
     * group is caught and printed, so the save that called this carries on.
     */
    private void upgradeParentDeclinaisonGroup() {
        LMBDeclinaisonGroupe parent = getDeclinaisonGroupe();
        try {
            if(StringUtils.isNotBlank(getDataAsString("criteres_declinaison"))) {
                Log_Dev.article.i(getClass(), "upgradeParentDeclinaisonGroup", "Call upgradeParentDeclinaisonGroup on group " + parent.getKeyValue());
                JSONArrayParcelable groupeCarac = new JSONArrayParcelable(getDataAsString("criteres_declinaison"));
                final Declinaison declinaisonA = Declinaison.fromArray(groupeCarac);
                parent.addDeclinaison(declinaisonA);
                parent.save();
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * The main category comes from the data, or when that is -1 from the row already flagged
     * principal; the code treats a -1 result from rawSelectLong as no such row. The other
     * categories follow, flagged "0".
     */
    private List<ContentValues> getExtraValuesCategories() {
        List<ContentValues> cvList = new ArrayList<>();

        long idCateg = getDataAsLong(CategoriesArticles.ID_CATALOGUE_CATEGORIE);
        if(idCateg != -1) {
            putMainCateg(cvList, idCateg);
        }else {
            // Pas de nouvelle catégorie : on reprend la catégorie principale déjà en base
            idCateg = QueryExecutor.rawSelectLong("SELECT "+CategoriesArticles.ID_CATALOGUE_CATEGORIE+" FROM "+CategoriesArticles.CATEGORIES_TABLE+" WHERE "+CategoriesArticles.ID_ARTICLE+" = "+getKeyValue() + " AND "+CategoriesArticles.PRINCIPAL+" = 1 ");
            if(idCateg != -1) {
                putMainCateg(cvList, idCateg);
            }
        }
        JSONArray nonMainCategs = parseNonMainCategs();
        if(nonMainCategs != null) {
            try {
                for (int i = 0; i < nonMainCategs.length(); i++) {
                    long otherNonMainCateg = nonMainCategs.getLong(i);
                    ContentValues otherCV = new ContentValues(3);
                    otherCV.put(CategoriesArticles.ID_CATALOGUE_CATEGORIE, otherNonMainCateg);
                    otherCV.put(CategoriesArticles.ID_ARTICLE, getKeyValue());
                    otherCV.put(CategoriesArticles.PRINCIPAL, "0");
                    cvList.add(otherCV);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cvList;
    }

    private void putMainCateg(List<ContentValues> cvList, long idCateg){
        ContentValues cv = new ContentValues(3);
        cv.put(CategoriesArticles.ID_CATALOGUE_CATEGORIE, idCateg);
        cv.put(CategoriesArticles.ID_ARTICLE, getKeyValue());
        cv.put(CategoriesArticles.PRINCIPAL, "1");
        cvList.add(cv);
    }

    /**
     * Accepts a JSON array such as "[4,9]" or a bare list such as "4,9", which is wrapped in
     * brackets. Malformed input gives an empty list. ID_CATALOGUE_MAIN_CATEGORIE is the same
     * column name as ID_CATALOGUE_CATEGORIE. After onLoadedFromDatabase the list holds every
     * category id of the article, and the main one is removed here.
     */
    private JSONArray parseNonMainCategs() {
        String nonMainCateg = getDataAsString(CategoriesArticles.ID_CATALOGUE_CATEGORIES);
        long idCategPrincipal = getDataAsLong(CategoriesArticles.ID_CATALOGUE_MAIN_CATEGORIE);
        JSONArray jsonList = new JSONArrayParcelable();
        if(StringUtils.isNotBlank(nonMainCateg)) {
            try {
                if(nonMainCateg.startsWith("[") && nonMainCateg.endsWith("]")) {
                    jsonList = new JSONArrayParcelable(nonMainCateg);
                }else{
                    jsonList = new JSONArrayParcelable("["+nonMainCateg+"]");
                }
            } catch (JSONException e) {
                Log_Dev.article.w(getClass(), "parseNonMainCategs", e);
                jsonList = new JSONArrayParcelable();
            }
        }

        // Retire la catégorie principale de la liste
        for (int i = 0; i < jsonList.length(); i++) {
            try {
                long curIdCateg = jsonList.getLong(i);
                if(curIdCateg == idCategPrincipal){
                    jsonList.remove(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonList;
    }

    /**
     * Used wherever the article is shown as text, such as list adapters; it is the bare label.
     */
    @Override
    public String toString() {
        return getDataAsString(LIBELLE);
    }

    /**
     * Ids are read under the key column name; an entry without it throws and ends the loop,
     * leaving the ids read so far.
     */
    public List<Long> getComposantIds() {
        List<Long> result = new ArrayList<>(0);
        try {
            JSONArray composants = GetterUtil.getJsonArray(getDataAsString(LISTE_COMPOSANTS));
            for (int i = 0; i < composants.length(); i++) {
                JSONObject data = composants.getJSONObject(i);
                Long idArticle = data.getLong(getKeyName());
                result.add(idArticle);
            }
        } catch (JSONException e) {
            Log_Dev.article.w(LMBArticle.class, "getComposantIds", e);
        }

        return result;
    }

    /**
     * A blank list gives an empty result. LongSparseArray keeps its keys sorted, and a component
     * listed twice keeps the quantity of its last entry.
     */
    public LongSparseArray<BigDecimal> getListComposants(){
        LongSparseArray<BigDecimal> result = new LongSparseArray<>();
        if(StringUtils.isBlank(getDataAsString(LISTE_COMPOSANTS))){
            return result;
        }
        try {
            JSONArray composants = new JSONArrayParcelable(getDataAsString(LISTE_COMPOSANTS));
            for (int i = 0; i < composants.length(); i++) {
                JSONObject data = composants.getJSONObject(i);
                Long idArticle = GetterUtil.getLong(data, getKeyName());
                BigDecimal qteArticle = GetterUtil.getBigDecimal(data, "qte");
                result.put(idArticle, qteArticle);
            }
        } catch (JSONException e) {
            Log_Dev.general.d(LMBArticle.class, "getListComposants", "Impossible de récupérer la liste des composants de l'article : "+e.getMessage());
        }
        return result;
    }

    /**
     * Starts from Integer.MAX_VALUE so the first component always sets the minimum; with no
     * components that value is returned. With component A at 10 in stock needing 3 and B at 7
     * needing 2, A allows 3 and B allows 3, so the result is 3.
     */
    public BigDecimal getStockArticleComposition() {
        BigDecimal resultat = new BigDecimal(Integer.MAX_VALUE);
        JSONArray composants = GetterUtil.getJsonArray(getDataAsString(LISTE_COMPOSANTS));
        try {
            for (int i = 0; i < composants.length(); i++) {
                JSONObject data = composants.getJSONObject(i);
                Long idArticle = GetterUtil.getLong(data, "id_article");
                BigDecimal qte = GetterUtil.getBigDecimal(data, "qte");
                BigDecimal stock_article = StocksHolder.getStockArticle(idArticle).getQte();
                // Only the integer part of the quotient is kept (10 / 3 gives 3). A zero quantity
                // throws ArithmeticException; the outer catch then ends the loop, and the minimum
                // over the components read so far is returned.
                stock_article = stock_article.divideToIntegralValue(qte);
                if(stock_article.compareTo(resultat) < 0){
                    resultat = stock_article;
                }
            }
        } catch (Exception e) {
            Log_Dev.general.w(LMBArticle.class, "stockArticleComposition", "Impossible de récupérer la liste des composants de l'article : "+e.getMessage());
        }

        // Truncated to whole units: 3.75 gives 3, 4.5 gives 4.
        return resultat.setScale(0, RoundingMode.DOWN);
    }

    /**
     * null, "[]" and "0" all mean no components; equals only matches those two strings when the
     * stored value is itself a String.
     */
    public boolean haveListeComposant(){
        Object liste_composant = getData(LISTE_COMPOSANTS);
        return liste_composant != null && !liste_composant.equals("[]") && !liste_composant.equals("0");
    }

    /**
     * Builds the same id to quantity map as getListComposants, but as a HashMap and parsing
     * through GetterUtil.getJsonArray.
     */
    private static HashMap<Long, BigDecimal> getReelListComposant(final LMBArticle article) {

        HashMap<Long, BigDecimal> stock = new HashMap<>();

        try {
            String strComposantJSON = article.getDataAsString(LISTE_COMPOSANTS);
            JSONArray articleComposesArray = GetterUtil.getJsonArray(strComposantJSON);
            for (int i = 0; i < articleComposesArray.length(); i++) {
                JSONObject compose = articleComposesArray.getJSONObject(i);
                Long idArticle = GetterUtil.getLong(compose, "id_article");
                BigDecimal qte = GetterUtil.getBigDecimal(compose, "qte");
                stock.put(idArticle, qte);
            }
        } catch (JSONException e) {
            Log_Dev.general.d(LMBArticle.class, "getReelListComposant", "Impossible de récupérer la liste des composants de l'article : "+e.getMessage());
        }

        return stock;
    }

    /**
     * An article managing stock or GESTION_SN goes through a new inventory: insert, add and save
     * the line, apply serial changes, then validate, which updates stock. Any other article gets
     * its stock set directly, is saved and sent, and an update-stock event carrying the quantity
     * as float is sent.
     */
    public static void generateInventaireAndUpdateStock(LMBArticle article, BigDecimal stock, List<SerialNumberUtils.EditSerialHolder> newSerial, boolean forceNew){
        if(article.haveGestionStock() || article.haveGestionSN()) {
            LMBInventaire inventory = LMBInventaire.createFromArticle(forceNew);
            QueryExecutor.insert(inventory);
            LMBInventaireLine inventoryLine = inventory.addInventaireLine(article, stock);
            inventoryLine.doSaveOrUpdate();
            if(newSerial != null) {
                inventoryLine.changeSerialsQuantity(newSerial);
            }
            inventory.validateAndUpdateStock();
        }else{
            LMBUpdateStock updateStock = new LMBUpdateStock(StocksHolder.getIdStock(), article, stock.floatValue());
            article.setStock(stock);
            article.saveAndSend();
            updateStock.send(LMBEvent.Type.CUSTOM);
        }

    }

    public void setFournisseur(LMBFournisseur fournisseurArticle) {
        setIdFournisseur(fournisseurArticle.getKeyValue());
    }

    public LMBFournisseur getFournisseur() {
        final LMBSimpleSelectById<LMBFournisseur> query = new LMBSimpleSelectById<>(LMBFournisseur.class, getIdFournisseur());
        return UIFront.getById(query);
    }

    public String getRefDependingOnConfig() {
        String referenceMode = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_AFFICHAGE_REFERENCE_MODE);
        return getRefDependingOnConfig(referenceMode);
    }

    /**
     * Under the LMB or demo profile the mode picks reference1, reference2 or ref_erp, the first
     * two falling back to ref_erp, and an unknown mode gives "". Under any other profile
     * reference1 is shown unless the mode is the none mode.
     */
    public String getRefDependingOnConfig(String referenceMode) {
        if(ProfileHolder.isActiveProfileLMB() || ProfileHolder.isActiveProfileDemo()){
            if(StringUtils.equals(referenceMode, "rovercash_reference_interne")){
                return DisplayUtils.firstNotBlank(getReference1(), getRefErp());
            } else if(StringUtils.equals(referenceMode, "rovercash_reference_fabricant")){
                return DisplayUtils.firstNotBlank(getReference2(), getRefErp());
            } else if(StringUtils.equals(referenceMode, "rovercash_reference_lmb")){
                return getRefErp();
            } else {
                return "";
            }
        }else {
            if (!StringUtils.equals(referenceMode, "rovercash_affichage_reference_none")) {
                return getReference1();
            }
        }
        return "";
    }

    /**
     * Nothing is deleted from the database; the article is archived, and a parent archives its
     * children first.
     */
    public void deleteArticle() {
        if(isParent()){
            //Si parent, il faut archiver ses enfants
            archiveEnfants(true);
        }
        archiveArticle();
    }

    /**
     * The children's STATUT_DISPO is updated with one SQL statement, then each child loaded from
     * the group has its stock set to zero and, only under the LMB profile, gets a DELETE or UPDATE
     * event; the child objects are not saved here.
     */
    private void archiveEnfants(Boolean archiver) {
        String archive = "0";
        if (archiver) {//On met les enfants en archivés
            archive = "0";
        } else {//On met les enfants en non archivés
            //On supprime la date de fin de dispo
            setData(DATE_FIN_DISPO, "");
            archive = "1";
        }

        String whereClause = ID_DECLINAISON_GROUPE + " = " + getIdDeclinaisonGroupe() + " and " + STATUT_DECLINAISON + " = " + STATUT_CHILD;
        QueryExecutor.rawQuery("UPDATE " + SQL_TABLE + " SET " + STATUT_DISPO + "=" + archive + " where " + whereClause);

        List<LMBArticle> articlesEnfants = getChildren();
        RoverCashProfile profile = ProfileHolder.getInstance().getActiveProfile();
        for (LMBArticle enfant : articlesEnfants) {
            enfant.setStock(BigDecimal.ZERO);
            if (profile.isLMBProfile())
                if (archiver) {
                    enfant.send(LMBEvent.Type.DELETE);
                } else {
                    enfant.send(LMBEvent.Type.UPDATE);
                }
        }
    }

    /**
     * Sets the status to archived and the stock to zero, drops the favourites entry, saves, and
     * sends a DELETE event only under the LMB profile.
     */
    private void archiveArticle() {
        //Archivage de l'article un 0 s'archive, 1 est un article actif et -1 n'est pas initialisé
        setStatutDispo(0);
        setStock(BigDecimal.ZERO);
        RoverCashConfig.deleteFavoris(this);
        // La date de fin de dispo n'est pas setté ici
        save();
        if(ProfileHolder.isActiveProfileLMB()) {
            send(LMBEvent.Type.DELETE);
        }
    }

    /**
     * Writes STATUT_CHILD, whose value 1 means active in STATUT_DISPO, and clears the end date;
     * nothing is saved.
     */
    public void setActif() { //Pour remettre en actif un article archivé
        setStatutDispo(LMBArticle.STATUT_CHILD);
        setData(DATE_FIN_DISPO, "");
    }

    /**
     * A parent reactivates its children. A child whose parent is archived first reactivates and
     * saves that parent, with an extra UPDATE event under the LMB profile. The article itself is
     * then reactivated and saved.
     */
    public void desarchiveArticle() {
        //Remettre en dispo l'article courrant
        if (this.isParent()) {
            archiveEnfants(false);
        } else if (this.isChild() && this.getArticleParent().isArchived()) {
            //Mise a jour de son parent
            LMBArticle articleParent = this.getArticleParent();
            articleParent.setStatutDispo(LMBArticle.STATUT_CHILD);
            articleParent.setData(LMBArticle.DATE_FIN_DISPO, "");
            articleParent.saveAndSend();
            if (ProfileHolder.isActiveProfileLMB()) {
                articleParent.send(LMBEvent.Type.UPDATE);
            }
        }
        setStatutDispo(LMBArticle.STATUT_CHILD);
        setData(DATE_FIN_DISPO, "");
        saveAndSend();
    }

    /**
     * Takes the first joined category row with no principal filter; when the article has no row it
     * looks the stored id up directly, which can give null.
     */
    public LMBCategArticle getCateg() {
        String query = "SELECT catalogue_categories.* FROM catalogue_categories JOIN " + LMBArticle.CategoriesArticles.CATEGORIES_TABLE+" ON catalogue_categories.id_catalogue_categorie = "+LMBArticle.CategoriesArticles.CATEGORIES_TABLE+"."+LMBArticle.CategoriesArticles.ID_CATALOGUE_CATEGORIE + " " +
                "WHERE "+ LMBArticle.CategoriesArticles.CATEGORIES_TABLE+"."+ LMBArticle.CategoriesArticles.ID_ARTICLE+" = "+getKeyValue();
        List<LMBCategArticle> categs = UIFront.getListOf(ModelBridge.getInstance().getCategArticle(), query);
        if(categs.isEmpty()){
            long idCateg = getDataAsLong(ID_CATALOGUE_CATEGORIE);
            return UIFront.getById(new LMBSimpleSelectById<>(ModelBridge.getInstance().getCategArticle(), idCateg));
        }else{
            return categs.get(0);
        }
    }

    public String getLibCateg() {
        final String requete = "SELECT catalogue_categories.lib FROM catalogue_categories JOIN " + LMBArticle.CategoriesArticles.CATEGORIES_TABLE+" ON catalogue_categories.id_catalogue_categorie = "+LMBArticle.CategoriesArticles.CATEGORIES_TABLE+"."+LMBArticle.CategoriesArticles.ID_CATALOGUE_CATEGORIE + " " +
                "WHERE "+ LMBArticle.CategoriesArticles.CATEGORIES_TABLE+"."+ LMBArticle.CategoriesArticles.ID_ARTICLE+" = "+getKeyValue();
        return QueryExecutor.rawSelectValue(requete);
    }

    /**
     * Climbs parents while the depth is above 2, so a depth-4 category returns its grandparent and
     * a category at depth 2 or less returns itself. External articles and articles without a
     * category only get the joined label.
     */
    public String getLibCategGL() {

        if (isExterne()) {
            return getLibCateg();
        } else {
            final LMBCategArticle currentCateg = getCateg();

            if (currentCateg == null) {
                return getLibCateg();
            } else {
                LMBCategArticle catGL = currentCateg;
                while (catGL.getProfondeur() > 2) {
                    catGL = catGL.getDirectParent();
                }
                return catGL.getLibelle();
            }

        }
    }

    /**
     * Builds the path root first by inserting at the front while walking up, giving e.g. "Maison >
     * Cuisine > Couteaux".
     */
    public String getArboCategs() {
        final LMBCategArticle currentCateg = getCateg();

        if (currentCateg == null) {
            return getLibCateg();
        } else {
            String res = "";
            LMBCategArticle catGL = currentCateg;
            List<String> categList = new ArrayList<>();
            while (catGL != null) {
                categList.add(0, catGL.getLibelle());
                catGL = catGL.getDirectParent();
            }
            res = StringUtils.join(categList, " > ");
            return res;
        }
    }



    public LMBConstructeur getMarque() {
        return UIFront.getById(new LMBSimpleSelectById<>(LMBConstructeur.class, getIdMarque()));
    }

    /**
     * External articles are never saved and get CUSTOM back; the others have their defaults filled
     * by checkParams before the base save.
     */
    @Override
    public LMBEvent.Type save(boolean isPopup) {
        if (!isExterne()) {
            checkParams();
            return super.save(isPopup);
        }else{
            Log_Dev.article.w(getClass(), "save", "Pas de save pour les articles externes");
        }
        return LMBEvent.Type.CUSTOM;
    }


    /**
     * For a saved article with a category, every category row of the article is rewritten to that
     * category id, then blank columns get their defaults.
     */
    public void checkParams() {


        if(getKeyValue() > 0 && getIdCateg() > 0){
            DatabaseMaster.getInstance().execSQL("update " + LMBArticle.CategoriesArticles.CATEGORIES_TABLE+" set "+ LMBArticle.CategoriesArticles.ID_CATALOGUE_CATEGORIE+" = "+getIdCateg()+" where "+ LMBArticle.CategoriesArticles.ID_ARTICLE+" = "+getKeyValue());
        }
        // -1 means not yet set and becomes STATUT_CHILD's value 1, the active status.
        if (getStatutDispo() == -1) {
            setStatutDispo(LMBArticle.STATUT_CHILD);
        }
        if(StringUtils.isBlank(getDataAsString(REF_ERP))) {
            setData(REF_ERP, "");
        }
        if(StringUtils.isBlank(getDataAsString(DESCRIPTION))) {
            setData(DESCRIPTION, "");
        }
        // Field editing defaults to off (0) except quantity, which defaults to editable (1);
        // returns also default to allowed.
        if(StringUtils.isBlank(getDataAsString(VE_EDIT_LIB))) {
            setData(VE_EDIT_LIB, 0);
        }
        if(StringUtils.isBlank(getDataAsString(VE_EDIT_QTE))) {
            setData(VE_EDIT_QTE, 1);
        }

        if(StringUtils.isBlank(getDataAsString(VE_EDIT_DESCRIPTION))) {
            setData(VE_EDIT_DESCRIPTION, 0);
        }
        if(StringUtils.isBlank(getDataAsString(VE_EDIT_PRIX))) {
            setData(VE_EDIT_PRIX, 0);
        }
        if(StringUtils.isBlank(getDataAsString(VE_EDIT_TVA))) {
            setData(VE_EDIT_TVA, 0);
        }
        if(StringUtils.isBlank(getDataAsString(VE_ARTICLE_INCONNU))) {
            setData(VE_ARTICLE_INCONNU, 0);
        }

        if(StringUtils.isBlank(getDataAsString(VE_ALLOW_RETOURS))) {
            setData(VE_ALLOW_RETOURS, 1);
        }

        // New articles manage stock by default, with a zero supplier price, today as start date,
        // valorisation -1, a simple status and system flag 0.
        if(StringUtils.isBlank(getDataAsString(LMBArticle.GESTION_STOCK))) {
             setData(LMBArticle.GESTION_STOCK, 1);
        }
        if(StringUtils.isBlank(getDataAsString(LMBArticle.PA_FOURNISSEUR_HT))) {
             setData(LMBArticle.PA_FOURNISSEUR_HT, new BigDecimal(0));
        }
        if(StringUtils.isBlank(getDataAsString(LMBArticle.DATE_DEBUT_DISPO))) {
             setData(LMBArticle.DATE_DEBUT_DISPO, LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        }
        if(StringUtils.isBlank(getDataAsString(LMBArticle.ID_VALORISATION))) {
             setData(LMBArticle.ID_VALORISATION, -1);
        }
        if(StringUtils.isBlank(getDataAsString(LMBArticle.STATUT_DECLINAISON))) {
             setData(LMBArticle.STATUT_DECLINAISON, "");
        }
        if(StringUtils.isBlank(getDataAsString(LMBArticle.SYSTEME))) {
             setData(LMBArticle.SYSTEME, 0);
        }
    }

    /**
     * Libelle de l'article
     * @param lib
     */
    public void setLibelle(String lib) {
        setData(LIBELLE, lib);
        setData(LIBELLE_ASCII, StringUtils.stripAccents(lib));
    }

    /**
     * Le libelle sans accents
     */
    public String getLibelleAscii(){
        return getDataAsString(LIBELLE_ASCII);
    }

    /**
     * Libelle de l'article
     * @return
     */
    public String getLibelle() {
        return getDataAsString(LIBELLE);
    }

    /**
     * @return REF_ERP
     */
    public String getRefErp() {
        return getDataAsString(REF_ERP);
    }

    public void setReference1(String ref) {
        setData(REFERENCE1, ref);
    }

    /**
     * Reference Interne a l'article.
     * @return
     */
    public String getReference1() {
        return getDataAsString(REFERENCE1);
    }

    public void setReference2(String ref) {
        setData(REFERENCE2, ref);
    }

    /**
     * Reference fabricant
     * @return
     */
    public String getReference2() {
        return getDataAsString(REFERENCE2);
    }

    public long getIdCateg(){
        return getDataAsLong(ID_CATALOGUE_CATEGORIE);
    }

    public long getIdCategGeneral() {
        return getDataAsLong(ID_ART_CATEG_GENERAL);
    }

    public void setIdCatalogueCateg(long aLong) {
        setData(ID_CATALOGUE_CATEGORIE, aLong);
    }

    public void setCategCategorie(final LMBCategArticle categ) {
        setIdCatalogueCateg(categ.getKeyValue());
    }


    public void setCodeBarre1(String codeBarre1) {
        setData(CODE_BARRE1, codeBarre1);
    }

    /**
     * Code barre officiel de l'article
     * @return
     */
    public String getCodeBarre1() {
        return this.getDataAsString(CODE_BARRE1);
    }

    public void setCodeBarre2(String codeBarre2) {
        setData(CODE_BARRE2, codeBarre2);
    }

    public String getCodeBarre2() {
        return this.getDataAsString(CODE_BARRE2);
    }

    public void setCodeBarre3(String codeBarre3) {
        setData(CODE_BARRE3, codeBarre3);
    }

    public String getCodeBarre3() {
        return this.getDataAsString(CODE_BARRE3);
    }


    /**
     * Adds code_barre1 and code_barre2 only when non-empty, followed by the extra barcodes;
     * code_barre3 and code_barre_lmb are not included.
     */
    public List<String> getCodeBarreList() {
        List<String> cbList = new ArrayList<>();
        if(!getCodeBarre1().isEmpty()){
            cbList.add(getCodeBarre1());
        }
        if(!getCodeBarre2().isEmpty()){
            cbList.add(getCodeBarre2());
        }
        cbList.addAll(getCodeBarresSupp());
        return cbList;
    }


    public void setDescription(String description) {
        setData(DESCRIPTION, description);
    }

    public String getDescription() {
        return getDataAsString(DESCRIPTION);
    }

    /**
     * Note interne a l'article
     * @param noteInterne
     */
    public void setNoteInterne(final String noteInterne) {
        setData(NOTE_INTERNE, noteInterne);
    }

    public String getNoteInterne() {
        return getDataAsString(NOTE_INTERNE);
    }

    /**
     * Id de la 'marque' (constructeur)
     * @param idMarque
     */
    public void setIdMarque(long idMarque) {
        setData(ID_MARQUE, idMarque);
    }

    /**
     * id de la Marque de l'article
     * @return
     */
    public long getIdMarque() {
        return getDataAsLong(ID_MARQUE);
    }


    public void setPuTTC(BigDecimal puTTC) {
        setPuTTC(puTTC, 1);
    }

    /**
     * Writes into the tier of the current tariff for that quantity, rounding HALF_UP to the price
     * decimals (12.345 becomes 12.35 with 2), and puts the tariff back into the manager under this
     * key.
     */
    public void setPuTTC(BigDecimal puTTC, int qte) {
        ArticleTarif articleTarif = tarifsManager.get(getKeyValue(), DocHolder.getInstance().getCurrentIdTarif(), qte);
        articleTarif.setQte(qte);
        articleTarif.setPuTTC(puTTC.setScale(getPriceNbDecimales(), RoundingMode.HALF_UP));
        tarifsManager.put(getKeyValue(),articleTarif);
    }



    public BigDecimal getPuTTC() {
        return getPuTTC(DocHolder.getInstance().getCurrentIdTarif());
    }
    public BigDecimal getPuTTC(Long idTarif){
        return getPuTTC(idTarif, BigDecimal.ONE);
    }
    /**
     * The quantity is taken as an absolute whole number, so -3 and 3 both read the tier for 3.
     */
    public BigDecimal getPuTTC(Long idTarif, BigDecimal qte) {
        return tarifsManager.get(getKeyValue(), idTarif, GetterUtil.getInt(qte.abs()))
                .getPuTTC().setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
    }

    /**
     * Rounds like setPuTTC but changes the current tariff for the default quantity without passing
     * it back through put.
     */
    public void setPuHT(BigDecimal puHT) {
        ArticleTarif articleTarif = tarifsManager.get(getKeyValue(), DocHolder.getInstance().getCurrentIdTarif());
        articleTarif.setPuHT(puHT.setScale(getPriceNbDecimales(), RoundingMode.HALF_UP));
    }

    public BigDecimal getPuHT() {
        return getPuHT(DocHolder.getInstance().getCurrentIdTarif());
    }


    public BigDecimal getPuHT(Long idTarif) {
        return tarifsManager.get(getKeyValue(), idTarif)
                .getPuHT().setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
    }

    public BigDecimal getPriceDisplay(Long idTarif) {
        if(DocHolder.getInstance().getCurrentModeCalcul() == LMDocument.MODE_CALCUL.TTC) {
            return getPuTTC(idTarif);
        }else{
            return getPuHT(idTarif);
        }
    }

    /**
     * Pu d'achat TTC
     * @param paTtc
     */
    public void setPaTtc(BigDecimal paTtc) {
        setData(PA_FOURNISSEUR_TTC, paTtc);
    }

    public BigDecimal getPaTTC() {
        return this.getDataAsBigDecimal(PA_FOURNISSEUR_TTC);
    }

    /**
     * Pu d'achat HT
     * @param paHt
     */
    public void setPaHt(BigDecimal paHt) {
        setData(PA_FOURNISSEUR_HT, paHt);
    }

    public BigDecimal getPaHT() {
        return this.getDataAsBigDecimal(PA_FOURNISSEUR_HT);
    }

    public BigDecimal getPaPMP() {
        return this.getDataAsBigDecimal(PA_PMP_TTC);
    }

    public void setPaPMP(BigDecimal paPMP) {
        setData(PA_PMP_TTC, paPMP);
    }

    /**
     * Stored both in DETAILS_TAXES and on the current tariff, so getTaxes returns this list for
     * that tariff whenever it is non-empty.
     */
    public void setListeTaxesVente(List<LMBTaxe> listeTaxesVente) {
        setData(DETAILS_TAXES, LMBTaxe.toString(listeTaxesVente));
        tarifsManager.get(getKeyValue(), DocHolder.getInstance().getCurrentIdTarif()).setTaxes(listeTaxesVente);
    }

    public void setIdFournisseur(Long idFournisseur) {
        setData(ID_FOURNISSEUR,idFournisseur);
    }

    /**
     * @see #setIdFournisseur(Long)
     * @return
     */
    public long getIdFournisseur() {
        return this.getDataAsLong(ID_FOURNISSEUR);
    }

    /**
     *  Valorisation (vitres teintées, carrelages ... )
     * @return
     */
    public long getIdValorisation() {
        return getDataAsLong(ID_VALORISATION);
    }

    /**
     * A value of 0 or less on a saved article is re-read from the table and cached, so a stored 0
     * or -1 is queried again on every call.
     */
    public long getIdValorisationRefresh() {
        long valorisationID = getIdValorisation();
        if(valorisationID <= 0 && getKeyValue() > 0){
            valorisationID = QueryExecutor.rawSelectLong("SELECT "+LMBArticle.ID_VALORISATION+" FROM "+LMBArticle.SQL_TABLE+" WHERE "+LMBArticle.PRIMARY+" = "+getKeyValue());
            setData(ID_VALORISATION, valorisationID);
        }

        return valorisationID;
    }

    public LMBArticlesValorisations getValorisation() {
        return LMBArticlesValorisations.Liste.getByID(getIdValorisationRefresh());
    }
    /**
     * True only for a valorisation of the Poids group, and then unless the flag was explicitly set
     * to false.
     */
    public boolean getValorisationMustBeEdited() {
        return getValorisation().getGroupe() == LMBArticlesValorisations.Groupe.Poids && getDataAsBoolean("valorisation_must_be_edited", true);
    }
    public void setValorisationMustBeEdited(boolean val) {
        setData("valorisation_must_be_edited", val);
    }

    /**
     * Also copies the valorisation's quantity decimals, so stock and quantity rounding follow it.
     */
    public void setValorisation(long idValorisation) {
        setData(ID_VALORISATION, idValorisation);
        setData(QTE_NB_DECIMALES, LMBArticlesValorisations.Liste.getByID(idValorisation).getQteNbDecimales());
    }

    public long getIdDeclinaisonGroupe(){
        return getDataAsLong(ID_DECLINAISON_GROUPE);
    }

    public void setGestionStock(boolean gestion) {
        setData(GESTION_STOCK, gestion ? 1 : 0);
    }

    public void setGestionStockSN(int gestionStockSN){
        setData(GESTION_SN, gestionStockSN);
    }

    /**
     * Needs both the article's column at 1 and the global stock feature enabled.
     */
    public boolean haveGestionStock(){
        return getDataAsInt(GESTION_STOCK) == 1 && Fonctionnalites.stock.gestionStock.get();
    }

    /**
     * An unsaved article is forced to 0. A saved one reads the column once when the key is absent
     * from its data, and any failure stores 0.
     */
    public int getGestionSN(){
        if(getKeyValue() <= 0){
            setData(GESTION_SN, 0);
        }else {
            try {
                if (!getAllDatas().containsKey(GESTION_SN)) {
                    setData(GESTION_SN, QueryExecutor.rawSelectValue("SELECT " + GESTION_SN + " FROM " + SQL_TABLE + " WHERE " + PRIMARY + " = " + getKeyValue()));
                }
            }catch (Exception e){
                setData(GESTION_SN, 0);
            }
        }
        return getDataAsInt(GESTION_SN);
    }

    public boolean haveGestionSN() {
        return haveGestionSNLot() || haveGestionSNSerie();
    }

    public boolean haveGestionSNLot(){
        return getGestionSN() == 2;
    }

    public boolean haveGestionSNSerie(){
        return getGestionSN() == 1;
    }

    //SN

    public boolean getGestionSNObligatoire(){
        return getDataAsInt(GESTION_SN_OBLIGATOIRE) == 1;
    }
    public Integer getGestionSNFormat(){
        return getDataAsInt(GESTION_SN_FORMAT);
    }
    public boolean getGestionSNAutomatique(){
        return getDataAsInt(GESTION_SN_AUTOMATIQUE) == 1;
    }

    public int getStatutDispo() {
        return getDataAsInt(STATUT_DISPO);
    }

    public void setStatutDispo(int sTATUTDISPO) {
        setData(STATUT_DISPO, sTATUTDISPO);
    }

    public long getIdArticleComposition(){
        return getDataAsLong(ID_ARTICLE_COMPOSITION);
    }


    public int getStatutDeclinaison(){
        return getDataAsInt(STATUT_DECLINAISON);
    }

    public int getOrdrePreparation() {
        return getDataAsInt(LMBArticle.ORDRE_PREPARATION);
    }

    /**
     * The column is read on each call. When it parses as a single long other than -1 it becomes a
     * one-element list; otherwise it is read as a JSON array, so "5" gives [5] and "[3,4]" gives
     * [3, 4].
     */
    public List<Long> getIdZones() {
        List<Long> idZones = new ArrayList<>();
        String whereIdsZone = QueryExecutor.rawSelectValue("SELECT "+ID_PREPARATION_ZONE+" FROM "+SQL_TABLE+" WHERE "+PRIMARY+" = "+getKeyValue());
        if(GetterUtil.getLong(whereIdsZone) != -1){
            idZones.add(GetterUtil.getLong(whereIdsZone));
        }else{
            JSONArray idZonesJA = GetterUtil.getJsonArray(whereIdsZone);
            for (int i = 0; i < idZonesJA.length(); i++) {
                idZones.add(Utils.JSONUtils.getLong(idZonesJA, i));
            }
        }
        return idZones;
    }

    /**
     * Always stores an array, even for a single zone, which getIdZones reads through its array
     * branch.
     */
    public void setIdZones(List<Long> zonesId){
        setData(ID_PREPARATION_ZONE, new JSONArray(zonesId));
    }

    public void setOrdrePreparation(int ordrePreparation){
        setData(LMBArticle.ORDRE_PREPARATION, ordrePreparation);
    }

    public void setVeEditLib(int editLib) {
        setData(VE_EDIT_LIB, editLib);
    }

    public void setVeEditQte(int editQte) {
        setData(VE_EDIT_QTE, editQte);
    }

    public void setVeEditDescription(int editQte) {
        setData(VE_EDIT_DESCRIPTION, editQte);
    }

    public void setVeEditPrix(int editPrix) {
        setData(VE_EDIT_PRIX, editPrix);
    }

    public void setVeEditTVA(int editTva) {
        setData(VE_EDIT_TVA, editTva);
    }

    /**
     * True or False
     * @param articleInconnu
     */
    public void setVeArticleInconnu(boolean articleInconnu) {
        setData(VE_ARTICLE_INCONNU, articleInconnu ? 1 : 0);
    }

    /**
     * True or False
     * @param bool
     */
    public void setVeAllowRetours(boolean bool) {
        setData(VE_ALLOW_RETOURS, bool ? 1 : 0);
    }

    /**
     * True or False
     * @return
     */
    public boolean getVeAllowRetours() {
        // The column is read only when the key is absent; a missing or unreadable value defaults
        // to 1, allowed.
        if( !hasData(VE_ALLOW_RETOURS) ) {
            setData(VE_ALLOW_RETOURS, GetterUtil.getInt(QueryExecutor.rawSelectValue("SELECT "+VE_ALLOW_RETOURS+" FROM "+SQL_TABLE+" WHERE "+PRIMARY+" = "+getKeyValue()), 1));
        }
        return getDataAsInt(VE_ALLOW_RETOURS) == 1;
    }

    public int getVeEditLib(){
        return getDataAsInt(VE_EDIT_LIB);
    }

    /**
     * Accessible en edition
     * @return
     */
    public boolean isVeEditLib() {
        return getDataAsInt(VE_EDIT_LIB) > 0;
    }

    /**
     * Accessible en edition
     * @return
     */
    public int getVeEditQte() {
        return getDataAsInt(VE_EDIT_QTE);
    }

    /**
     * Accessible en edition
     * @return
     */
    public boolean isVeEditQte(){
        return getDataAsInt(VE_EDIT_QTE) > 0;
    }

    /**
     * Accessible dans la fiche article
     * @return
     */
    public boolean isVeConsultable(){
        // A missing volatile value means consultable; only a value read as false hides the article
        // sheet.
        return null == getDataVolatile(VE_CONSULTABLE) || GetterUtil.getBoolean(getDataVolatile(VE_CONSULTABLE));
    }


    /**
     * Accessible en edition
     * @return
     */
    public int getVeAddCommentary() {
        return getDataAsInt(VE_EDIT_DESCRIPTION);
    }

    /**
     * Accessible en edition
     * @return
     */
    public boolean isVeAddCommentary(){
        return getDataAsInt(VE_EDIT_DESCRIPTION) > 0;
    }

    /**
     * Accessible en edition
     * @return
     */
    public int getVeEditPrix() {
        return getDataAsInt(VE_EDIT_PRIX);
    }

    /**
     * Accessible en edition
     * @return
     */
    public boolean isVeEditPrix(){
        return getDataAsInt(VE_EDIT_PRIX) > 0;
    }

    /**
     * Accessible en edition
     * @return
     */
    public int getVeEditTVA() {
        return getDataAsInt(VE_EDIT_TVA);
    }

    /**
     * Accessible en edition
     * @return
     */
    public boolean isVeEditTVA(){
        return getDataAsInt(VE_EDIT_TVA) > 0;
    }

    /**
     * Équivalent à getDataAsInt(VE_ARTICLE_INCONNU) == 1
     * @return
     */
    public boolean getVeArticleInconnu() {
        return getDataAsInt(VE_ARTICLE_INCONNU) == 1;
    }

    /**
     * 0 -> L'article ne gere pas le stock 1 l'article gere le stock.
     */
    public boolean checkGestionStockById(){
        if(!getParams().containsKey(GESTION_STOCK)){
            setData(GESTION_STOCK, QueryExecutor.rawSelectValue("select "+GESTION_STOCK+" from "+SQL_TABLE+" where "+PRIMARY+" = "+getKeyValue()));
        }
        return haveGestionStock();
    }

    /**
     * Takes the first stock row found for this article, with no ordering.
     */
    public long getIdStock() {
        return GetterUtil.getLong(QueryExecutor.rawSelectValue("SELECT id_stock FROM stocks_articles WHERE id_article = \'" + getKeyValue() + "\'"));
    }

    /**
     * Zero is returned unscaled. Other values are rounded HALF_EVEN to the quantity decimals and
     * trailing zeros are dropped, so 5.500 with 3 decimals is returned as 5.5.
     */
    public BigDecimal getStock(){
        BigDecimal stock = getStock(StocksHolder.getIdStock());
        if(stock.compareTo(BigDecimal.ZERO) == 0){
            return stock;
        }
        return stock.setScale(getQteNbDecimales(), BigDecimal.ROUND_HALF_EVEN).stripTrailingZeros();
    }
    public BigDecimal getStock(long idStock){
        return StocksHolder.getStock(getKeyValue(), idStock);
    }

    public BigDecimal getStockTotal(){
        return StocksHolder.getStockTotal(getKeyValue());
    }


    /**
     * Adds to the rounded current stock, and setStock rounds the sum again.
     */
    public void addStock(BigDecimal diff){
        setStock(getStock().add(diff));
    }

    public void setStock(BigDecimal newStock){
        setStock(StocksHolder.getIdStock(), newStock);
    }
    /**
     * Rounded HALF_EVEN to the quantity decimals before being handed to StocksHolder, so 2.345
     * with 2 decimals is stored as 2.34.
     */
    public void setStock(long idStock, BigDecimal newStock){
        StocksHolder.setStock(getKeyValue(), idStock, newStock.setScale(getQteNbDecimales(), BigDecimal.ROUND_HALF_EVEN));
    }

    public BigDecimal getStockMin(){
        return getStockMin(StocksHolder.getIdStock());
    }
    public BigDecimal getStockMin(long idStock){
        return StocksHolder.getStockMin(getKeyValue(), idStock).setScale(getQteNbDecimales(), BigDecimal.ROUND_HALF_EVEN);
    }
    public void setStockMin(BigDecimal newStockMin){
        setStockMin(StocksHolder.getIdStock(), newStockMin);
    }
    public void setStockMin(long idStock, BigDecimal newStockMin){
        StocksHolder.setStockMin(getKeyValue(), idStock, newStockMin.setScale(getQteNbDecimales(), BigDecimal.ROUND_HALF_EVEN));
    }

    public BigDecimal getStockSerial(String serial){
        return getStockSerial(serial, StocksHolder.getIdStock()).setScale(getQteNbDecimales(), BigDecimal.ROUND_HALF_EVEN);
    }
    public BigDecimal getStockSerial(String serial, long idStock){
        return StocksHolder.getStockSerial(this, serial, idStock).setScale(getQteNbDecimales(), BigDecimal.ROUND_HALF_EVEN);
    }

    public BigDecimal addStockSerial(String serial, long idStock, BigDecimal diff){
        // The difference is rounded here before the addition; the other overload rounds the sum
        // instead.
        diff = diff.setScale(getQteNbDecimales(), BigDecimal.ROUND_HALF_EVEN);
        // The current quantity is read from idStock and the result is written to idStock.
        BigDecimal newStock = getStockSerial(serial, idStock).add(diff);
        return setStockSerial(serial, idStock, newStock);
    }

    /**
     * The sum is rounded HALF_EVEN to the quantity decimals: with 2 decimals, 12.5 + 3 gives
     * 15.50. The overload taking an idStock scales the difference instead.
     */
    public BigDecimal addStockSerial(String serial, BigDecimal diff){
        BigDecimal newStock = getStockSerial(serial).add(diff).setScale(getQteNbDecimales(), BigDecimal.ROUND_HALF_EVEN);
        return setStockSerial(serial, StocksHolder.getIdStock(), newStock);
    }

    /**
     * Returns the quantity it was given, already rounded by the callers in this class.
     */
    public BigDecimal setStockSerial(String serial, long idStock, BigDecimal newStock){
        StocksHolder.setStockSerial(this, serial, idStock, newStock);
        return newStock;
    }

    public void setSysteme(int systeme) {
        setData(SYSTEME,systeme);
    }

    public BigDecimal getPoids() {
        return getDataAsBigDecimal(POIDS);
    }

    public void setPoids(BigDecimal poidsValue) {
        setData(POIDS,poidsValue);
    }

    public int getNoteArticle() {
        return getDataAsInt(NOTE_ARTICLE);
    }

    public void setNoteArticle(int noteArticle) {
        setData(NOTE_ARTICLE, noteArticle);
    }

    public void setValeurHt(BigDecimal valeurHt) {
        setData(VALEUR_HT,valeurHt);
    }

    public BigDecimal getValeurHt() {
        return getDataAsBigDecimal(VALEUR_HT);
    }

    /**
     * The message targets a handler on the main looper and is posted through the message service
     * under IMAGE_ARTICLE.
     */
    public void refreshFicheArticlePhoto(){
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.IMAGE_ARTICLE);
        RoverCashMessageService.getInstance().post(msg);
    }

    @Override
    public Map<String, Object> getMapForEDI() {
        long idCompo = getDataAsLong(ID_ARTICLE_COMPOSITION);
        if(idCompo <= 0){
            return super.getMapForEDI();
        }else{
            Map<String, Object> params = super.getMapForEDI();
            try {
                ArticleComposition compo = UIFront.getById(ArticleComposition.class, idCompo);
                params.put("nomenclatures", JsonUtils.mapToJSON(compo.getMapForEDI()));
            } catch (Exception e) {
                params.remove("nomenclatures");
                e.printStackTrace();
            }
            return params;
        }
    }

    /**
     * Fills the object only when ApplicationTemplate.isGL is true; otherwise an empty object is
     * returned. Both Codabar keys take code_barre1.
     */
    public JSONObject getInfoSuppForDocLine() {
        JSONObject  info = new JSONObject();
        if (ApplicationTemplate.isGL()) {
            try {
                boolean article_socle = this instanceof ArticleSocle;
                info.put("article_socle", article_socle);
                info.put("SKU", getReference1());
                info.put("Codabar", getCodeBarre1());
                info.put("CodabarFournisseur", getCodeBarre1());
                info.put("CodabarSupp", new JSONArray(getCodeBarresSupp()));
                addCategInfosSupp(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Copies the group, department and family codes from getCategJson; a missing code is read
     * through GetterUtil.getString.
     */
    protected void addCategInfosSupp(JSONObject info) {
        JSONObject categJson = getCategJson();
        try {
            info.put("Group", GetterUtil.getString(categJson, "groupCode"));
            info.put("Department", GetterUtil.getString(categJson, "departmentCode"));
            info.put("Family", GetterUtil.getString(categJson, "familyCode"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each piece is found by its UUID and paired with this key; a malformed array is logged and
     * the rows built so far are returned.
     */
    private List<ContentValues> getExtraValuesPieces() {
        List<ContentValues> contentValueListPieces = new ArrayList<>();
        String piecesJSONArray;
        JSONArray pieces;
        try {
            piecesJSONArray = getDataAsString(PIECES);
            if (!StringUtils.isNotBlank(piecesJSONArray)){
                return contentValueListPieces;
            }
            pieces = new JSONArrayParcelable(piecesJSONArray);
            for (int i = 0; i < pieces.length(); i++) {
                final JSONObject pieceJO = pieces.getJSONObject(i);
                Long id_piece = UIFront.getIdByUuid(LMBPieces.class, GetterUtil.getString(pieceJO, getUuidCol()));
                ContentValues buffer = new ContentValues(2);
                buffer.put(LMBArticlePiece.ID_PIECE, id_piece);
                buffer.put(LMBArticlePiece.ID_ARTICLE, getKeyValue());
                contentValueListPieces.add(buffer);
            }
        } catch (JSONException e) {
            Log_Dev.article.w(getClass(), "getExtraValuesPieces", e);
        }

        return contentValueListPieces;
    }

    public List<LMBPieces> getListPieceArticle(){
        long id_article = getKeyValue();
        // GROUP BY keeps one row per piece when the article is linked to the same piece more than
        // once.
        String sql = "SELECT pieces.* FROM pieces INNER JOIN "+ LMBArticlePiece.SQL_TABLE +" ON "+LMBArticlePiece.SQL_TABLE+"."+LMBArticlePiece.ID_PIECE+"=pieces.id_piece WHERE "+LMBArticlePiece.SQL_TABLE+"."+LMBArticlePiece.ID_ARTICLE+" = " + id_article+" GROUP BY pieces.id_piece";
        return  UIFront.getListOf(LMBPieces.class, sql);
    }

    /**
     * Starts from the category row flagged principal, then walks up its parents.
     */
    public JSONObject getCategJson(){
        String requete = "SELECT "+CategoriesArticles.ID_CATALOGUE_CATEGORIE+" FROM "+CategoriesArticles.CATEGORIES_TABLE+" WHERE "+CategoriesArticles.ID_ARTICLE+" = "+getKeyValue();
        return getCategJson(GetterUtil.getLong(QueryExecutor.rawSelectValue(requete +" AND "+CategoriesArticles.PRINCIPAL+" = 1")));
    }
     /**
      * At each level the first character of ref_erp is read as the depth and the rest as the code,
      * so "3ABC" means depth 3 with code ABC. Depths below 4 are stored under their key, the walk
      * stops at depth 1 or less, and any error ends the walk keeping what was collected.
      */
     private JSONObject getCategJson(Long idCateg){
         JSONObject categList = new JSONObject();
         try {
             while(true) {
                 HashMap<String, Object> idCategAndRef = LMBCategArticle.selectParentAndRef(GetterUtil.getLong(idCateg));
                 String ref = (String) idCategAndRef.get("ref_erp");
                 int profondeur = GetterUtil.getInt(ref.substring(0, 1));
                 idCateg = GetterUtil.getLong(idCategAndRef, "parent_id_catalogue_categorie");
                 if (profondeur < 4) {
                     try {
                         categList.put(LMBCategArticle.getGLCategKey(profondeur), GetterUtil.getString(ref.substring(1)));
                     } catch (JSONException | IndexOutOfBoundsException e) {
                         Log_Dev.article.w(getClass(), "getCategJson", "IdCateg : " + idCateg + " , Ref: " + ref + " , profondeur = " + profondeur);
                         e.printStackTrace();
                     }
                 }
                 if (profondeur <= 1) {
                     break;
                 }
             }
         }catch (Exception e){
         }
        return categList;
    }

    public String getStrCategorie() {
        LMBCategArticle categ = getCateg();
        return getStrCategorie(categ);
    }

    /**
     * Recurses to the root first, so the result reads from the top category down, separated by " >
     * "; a null category gives "".
     */
    private String getStrCategorie(LMBCategArticle  categ) {
        if(categ != null){
            final StringBuilder categ_str = new StringBuilder();
            if(categ.hasParent()){
                categ_str.append(getStrCategorie(categ.getDirectParent()));
                categ_str.append(" > ");
            }

            categ_str.append(categ.getLibelle());
            return categ_str.toString();
        }else{
            return "";
        }
    }


    /**
     * The write order must match the Parcel constructor: manager, declinaisons, characteristics,
     * options. A null list is written as absent and read back as null, so a cache that was never
     * loaded stays lazy after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.tarifsManager, flags);
        dest.writeParcelable(this.declinaisons, flags);
        dest.writeTypedList(this.lstCaracs);
        dest.writeTypedList(this.lstOptions);
    }

    protected LMBArticle(Parcel in) {
        super(in);
        this.tarifsManager = in.readParcelable(ArticleTarifsManager.class.getClassLoader());
        this.declinaisons = in.readParcelable(Declinaison.class.getClassLoader());
        this.lstCaracs = in.createTypedArrayList(ArticleCarac.CREATOR);
        this.lstOptions = in.createTypedArrayList(OptionPersonnalisationVente.CREATOR);
    }

    public static final Parcelable.Creator<LMBArticle> CREATOR = new Parcelable.Creator<LMBArticle>() {
        @Override
        public LMBArticle createFromParcel(Parcel source) {
            return new LMBArticle(source);
        }

        @Override
        public LMBArticle[] newArray(int size) {
            return new LMBArticle[size];
        }
    };

    /**
     * Parses the default TVA from the configured JSON; a parse failure is printed and null is
     * returned.
     */
    public static LMBTaxe createDefaultTaxe() {

        LMBTaxe creatorTaxe = null;
        try {
            String defaultTvaStr = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.DEFAUT_TVA);
            JSONObject jsonTax = new JSONObject(defaultTvaStr);
            creatorTaxe = LMBTaxe.fromJSONObject(jsonTax);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return creatorTaxe;
    }

    /**
     * With no usable default tax, the TVA is removed from the current tariff instead.
     */
    public void upsertDefaultTaxe() {
        LMBTaxe creatorTaxe = createDefaultTaxe();
        if(creatorTaxe != null) {
            upsertTVA(creatorTaxe);
        }else{
            removeTVA();
        }
    }

    /**
     * A configured id above 0 is looked up, and the default tax is used when it is missing;
     * otherwise the default is used directly, which may itself be null.
     */
    public static LMBTaxe createEncaissementLibreTaxe() {
        Long idSimpleTarifTVA = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ENCAISSEMENT_LIBRE_TVA);
        if(idSimpleTarifTVA > 0) {
            LMBSimpleSelectById<LMBTaxe> selectById = new LMBSimpleSelectById<>(LMBTaxe.class, idSimpleTarifTVA);
            LMBTaxe res = UIFront.getById(selectById);
            return res == null ? createDefaultTaxe() : res;
        }else{
            return createDefaultTaxe();
        }
    }
    /**
     * Same null rule as upsertDefaultTaxe, using the free-payment tax.
     */
    public void upsertEncaissementLibreTaxe() {
        LMBTaxe taxeForCreator = createEncaissementLibreTaxe();
        if(taxeForCreator != null) {
            upsertTVA(taxeForCreator);
        }else{
            removeTVA();
        }
    }

    /**
     * Results are keyed by column in insertion order. The four column searches keep only active,
     * non-system articles, while the extra-barcode ids are loaded without that filter.
     */
    public static LinkedHashMap<String, List<LMBArticle>> searchWithCodeBarre(String codeBarre){
        LinkedHashMap<String, List<LMBArticle>> codeBarreType = new LinkedHashMap<>();

        codeBarreType.put(CODE_BARRE1, searchWithCodeBarre(CODE_BARRE1, codeBarre));
        codeBarreType.put(CODE_BARRE2, searchWithCodeBarre(CODE_BARRE2, codeBarre));
        codeBarreType.put(CODE_BARRE3, searchWithCodeBarre(CODE_BARRE3, codeBarre));
        codeBarreType.put(CODE_BARRE_LMB, searchWithCodeBarre(CODE_BARRE_LMB, codeBarre));

        codeBarreType.put("articles_codebarres_supp", new ArrayList<LMBArticle>());

        List<String> idArticle = QueryExecutor.rawSelectValues("SELECT id_article FROM articles_codebarres_supp WHERE code_barre = "+ DatabaseUtils.sqlEscapeString(codeBarre));
        codeBarreType.put("articles_codebarres_supp", UIFront.getByIds(ModelBridge.getInstance().getArticle(), idArticle));

        return codeBarreType;
    }

    public static List<LMBArticle> simpleSearchCodeBarre(String codeBarre) {
        return simpleSearchCodeBarre(codeBarre, true, true);
    }

    /**
     * The code is escaped once into an SQL literal and reused for every query. Ids from the
     * columns and from the extra-barcode table are combined, and the final IN query keeps only
     * active, non-system articles. The KPI is ended on both return paths.
     */
    public static List<LMBArticle> simpleSearchCodeBarre(String codeBarre, boolean searchInArticle, boolean searchInSupp) {

        final Log_Kpi kpi = new Log_Kpi(Log_Kpi.KpiMetrics.RECHERCHE_ARTICLE_CODE_BARRE);
        kpi.addInfoSupp("codeBarre", codeBarre);
        kpi.addInfoSupp("useCodeBarreArticles", searchInArticle);
        kpi.addInfoSupp("useCodeBarreSupp", searchInSupp);

        codeBarre = DatabaseUtils.sqlEscapeString(codeBarre);

        final List<String> ids = new ArrayList<>();

        if (searchInArticle) {
            String whereClause = "SELECT " + LMBArticle.PRIMARY + " FROM " + SQL_TABLE + " WHERE ";
            whereClause += LMBArticle.CODE_BARRE1 + " = " + codeBarre + " OR ";
            whereClause += LMBArticle.CODE_BARRE2 + " = " + codeBarre + " OR ";
            whereClause += LMBArticle.CODE_BARRE3 + " = " + codeBarre + " OR ";
            whereClause += LMBArticle.CODE_BARRE_LMB + " = " + codeBarre;
            List<String> idsCBArticle = QueryExecutor.rawSelectValues(whereClause);
            ids.addAll(idsCBArticle);
        }

        if (searchInSupp) {
            // Receives the already escaped literal, which getIdArticleWithCodeBarreSupp
            // concatenates as is.
            List<String> idsSupp = LMBArticle.getIdArticleWithCodeBarreSupp(codeBarre);
            ids.addAll(idsSupp);
        }

        if (ids.isEmpty()) {
            kpi.end();
            return new ArrayList<>();
        }


        String whereClause = "SELECT * FROM " + SQL_TABLE + " WHERE " + STATUT_DISPO + " != 0 AND "+SYSTEME+" < '1' AND " + PRIMARY + " IN (" + StringUtils.join(ids, ", ") + ")";

        List<LMBArticle> listArticleCB = UIFront.getListOf(ModelBridge.getInstance().getArticle(), whereClause);
        kpi.end();
        return listArticleCB;
    }

    /**
     * Matches one barcode column exactly, restricted to active, non-system articles.
     */
    private static List<LMBArticle> searchWithCodeBarre(String nameCB, String codeBarre) {
        String whereClause = "WHERE " + STATUT_DISPO + " != 0 AND "+SYSTEME+" < '1' AND " + nameCB + " = " + DatabaseUtils.sqlEscapeString(codeBarre);
        List<LMBArticle> listArticleCB = UIFront.get(ModelBridge.getInstance().getArticle(), whereClause);

        return listArticleCB;
    }

    /**
     * The argument must already be a quoted SQL literal, such as the output of
     * DatabaseUtils.sqlEscapeString.
     */
    public static List<String> getIdArticleWithCodeBarreSupp(String codeBarreSearchSql) {
        final String sql = "SELECT id_article FROM articles_codebarres_supp WHERE code_barre = " + codeBarreSearchSql;
        return QueryExecutor.rawSelectValues(sql);
    }

    /**
     * Wraps the search in % for a substring match before escaping it; a limit of 0 or less means
     * no LIMIT clause.
     */
    public static List<String> getIdArticleLikeCodeBarreSupp(String codeBarreSearch, int limit) {
        String sql = "SELECT id_article FROM articles_codebarres_supp WHERE code_barre LIKE " + DatabaseUtils.sqlEscapeString("%" + codeBarreSearch + "%");
        if (limit > 0) {
            sql += " LIMIT " + limit;
        }
        return QueryExecutor.rawSelectValues(sql);
    }
}
