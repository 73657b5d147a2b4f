/*
 * Abstract base for sale documents that carry characteristic values next to their lines, payments
 * and promotion codes. The characteristic list is kept in memory, loaded last when the document
 * comes from the database, and written through ModelCaracManager after every save and update. The
 * list is also added under "caracs" to the params map. Promo and gift codes live in the am_codes
 * field as a JSON string holding "codes_promo" and "coupons" arrays, and that field is dropped
 * from the EDI map. The class also builds a preparation slip from sorted lines, and loads full
 * article data line by line through callbacks backed by a per-article cache.
 */
package fr.zalritia.core.model.document;

import android.database.DatabaseUtils;
import android.os.Parcel;
import android.util.LongSparseArray;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.caracteristique.HasCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.ModelCarac;
import fr.zalritia.core.model.caracteristique.ModelCaracManager;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.remises.RemisesInstanceObject;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DOC_LINE is the line type held in the content list. CARAC is the characteristic value type held
 * in listOfCaracs.
 */
@SuppressWarnings("unused")
public abstract class LMDocumentWithCarac<DOC_LINE extends LMBDocLineStandard, CARAC extends ModelCarac>
        extends LMDocument<DOC_LINE>
        implements HasCarac<CARAC> {

    /*
     *   FIELDS
     */

    //Instance

    public static final String AM_CODES = "am_codes";
    /**
     * Keys of the two arrays inside the am_codes JSON object.
     */
    public static final String CODES_PROMO = "codes_promo";
    public static final String COUPONS = "coupons";
    /**
     * Key under which getParams adds the characteristic array.
     */
    public static final String CARAC = "caracs";
    /**
     * setCaracValue keeps at most one entry per id_carac. setListCaracs replaces the whole list by
     * reference.
     */
    protected List<CARAC> listOfCaracs;

    /**
     * Cache of fully loaded articles keyed by article id. It is filled during
     * loadFullArticleWithExterne and recreated at the start of each run.
     */
    private LongSparseArray<LMBArticle> articleLongSparseArray;

    /***********************************************************************
     * CREATION & INITIALISATION
     **********************************************************************/

    /*
     *   CONSTRUCTORS
     */

    public LMDocumentWithCarac() {
        super();
        // Every construction path except the cursor one creates an empty payment set bound to this
        // document.
        setPayments(new Reglements(this));
        this.listOfCaracs = new ArrayList<>();
    }

    public LMDocumentWithCarac(LMBVendeur vendeur) {
        super(vendeur);
        setPayments(new Reglements(this));
        this.listOfCaracs = new ArrayList<>();
    }

    public LMDocumentWithCarac(Client client, LMBVendeur vendeur, Date dateToUse, LMDocument.MODE_CALCUL modeCalcul, Long idRemiseGlobale) {
        super(client, vendeur, dateToUse, modeCalcul, idRemiseGlobale);
        setPayments(new Reglements(this));
        this.listOfCaracs = new ArrayList<>();
    }

    public LMDocumentWithCarac(Client client, LMBVendeur vendeur, RemisesInstanceObject remisesInstanceObject, Date dateToUse, LMDocument.MODE_CALCUL modeCalcul, Long idRemiseGlobale) {
        super(client, vendeur, remisesInstanceObject, dateToUse, modeCalcul, idRemiseGlobale);
        setPayments(new Reglements(this));
        this.listOfCaracs = new ArrayList<>();
    }

    public LMDocumentWithCarac(HashMap<String, Object> lineCursor) {
        super(lineCursor);
        // This path sets up the line list, discount object and info lines itself and sets no
        // payments. onLoadedFromDatabase later rebuilds payments from detail_reglements.
        contentList = new ArrayList<>();
        listOfCaracs = new ArrayList<>();
        remisesInstanceObject = new RemisesInstanceObject.Doc(this);
        infoLines = new ArrayList<>();

        try {
            // The calculation mode is stored as an enum constant name. Any stored string that is
            // not a constant falls back to TTC.
            modeCALCUL = LMDocument.MODE_CALCUL.valueOf(this.getDataAsString(getModeCalculCol()));
        } catch (IllegalArgumentException e) {
            modeCALCUL = LMDocument.MODE_CALCUL.TTC;
        }
    }

    /**
     * Full form of line creation that every shorter overload here ends in. Subclasses must
     * implement it.
     */
    public abstract long addDocLineStdImpl(LMBArticle article, BigDecimal qty, DetailPuObject puEntete,
                                           BigDecimal remise_percent_ligne, String comment, List<LMBTaxe> taxesArticle,
                                           List<DocLineCarac> listCaracs, int selectedArticleNumLine, OnResultAddDocLine onResultAddDocLine
    );


    @Override
    public long addDocLineStdImpl(LMBArticle article, OnResultAddDocLine onResultAddDocLine) {
        // Defaults the quantity to one.
        return addDocLineStdImpl(article, BigDecimal.ONE, onResultAddDocLine);
    }

    public long addDocLineStdImpl(LMBArticle article, List<DocLineCarac> listCaracs, OnResultAddDocLine onResultAddDocLine) {
        return addDocLineStdImpl(article, BigDecimal.ONE, listCaracs, onResultAddDocLine);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal qty, long priceListId, List<DocLineCarac> listCaracs, OnResultAddDocLine onResultAddDocLine) {
        DetailLineHelper detailLineHelper = new DetailLineHelper(article, qty, Long.valueOf(priceListId));
        // DetailLineHelper works out the price values for the requested price list. The call then
        // uses an empty comment, the article's own taxes and the next free line number.
        return addDocLineStdImpl(article, detailLineHelper.getPuTtc(), detailLineHelper.getDetailPu(), qty, "", article.getTaxes(), listCaracs, getNextNumLine(), onResultAddDocLine);
    }

    /***********************************************************************
     * UTILS
     **********************************************************************/

    /*
     *   LIFE CYCLE
     */

    @Override
    public void onLoadedFromDatabase() {
        // Global discounts are rebuilt from codec_remise_globale before the superclass hook runs.
        // Then come payments from detail_reglements and the content lines. Prices are recomputed
        // only while the document is not validated, so validated totals stay as stored.
        // Characteristics are loaded last.
        remisesInstanceObject = RemisesInstanceObject.Doc.fromJSON(this, GetterUtil.getJson(getDataAsString("codec_remise_globale")));
        super.onLoadedFromDatabase();
        setPayments(Reglements.fromJSON(this, getDataAsString("detail_reglements")));
        selectContentLines();
        if (!isValidated()) {
            updatePrices();
        }
        loadCaracs();
    }

    @Override
    public void onSaved(long idSaved) {
        super.onSaved(idSaved);
        // Uses the id just saved, so a document that had no key yet still gets its characteristics
        // stored under the right id.
        this.saveCaracs(idSaved);
    }

    @Override
    public void setListCaracs(List<CARAC> listCaracs) {
        Log_Dev.vente.i(LMDocumentWithCarac.class, "setListCaracs", "Liste des caracs de la vente " + SQLUtils.format(listCaracs));
        // Stored by reference: later changes to the caller's list show up in this document.
        this.listOfCaracs = listCaracs;
    }

    @Override
    public List<CARAC> getListOfCaracs() {
        return this.listOfCaracs;
    }

    @Override
    public JSONArray getCaracsArrayForEDI() {
        Log_Dev.vente.i(LMDocumentWithCarac.class, "setListCaracs", "Liste des caracs de la vente envoyés à LMB " + SQLUtils.format(getListOfCaracs()));
        return ModelCaracManager.listCaracToArray(this.getListOfCaracs());
    }

    @Override
    public void setCaracValue(CARAC doc_carac) {
        // Update in place when a value with the same id_carac exists. Otherwise the value is
        // appended, and only then is it logged.
        for (CARAC next : listOfCaracs) {
            if (next.getIdCarac() == doc_carac.getIdCarac()) {
                next.setValue(doc_carac.getValue());
                return;
            }
        }
        listOfCaracs.add(doc_carac);
        Log_Dev.vente.i(LMDocumentWithCarac.class, "setCaracValue", "Liste des caracs de la vente " + SQLUtils.format(listOfCaracs) + " carac ajouté : " + doc_carac);
    }

    public void removeCarac(LMBCaracteristique carac) {
        // Removes the first match from memory and deletes its row for this document's key. It
        // returns at once, so the loop never continues over the changed list.
        for (CARAC next : listOfCaracs) {
            if (next.getIdCarac() == carac.getKeyValue()) {
                listOfCaracs.remove(next);
                String SQL_DELETE_CARAC = "DELETE from " + getCaracTableName() + " where " + getKeyName() + " = " + getKeyValue() + " AND id_carac = " + carac.getKeyValue();
                QueryExecutor.rawSelect(SQL_DELETE_CARAC);
                return;
            }
        }
        // Reached only when no characteristic matched, so nothing was removed.
        Log_Dev.vente.i(LMDocumentWithCarac.class, "removeCarac", "Liste des caracs de la vente " + SQLUtils.format(listOfCaracs) + " carac supprimé : " + carac);
    }

    @Override
    public void saveCaracs(long id) {
        Log_Dev.vente.i(LMDocumentWithCarac.class, "saveCaracs", "Liste des caracs de la vente " + SQLUtils.format(getListOfCaracs()));
        // Persists under the given id, not necessarily the current key value.
        ModelCaracManager.saveCaracs(id, getKeyName(), getCaracTableName(), getListOfCaracs());
    }

    public String getDocCaracValue(LMBCaracteristique carac) {
        // A null argument gives null, and so does a characteristic not present on the document.
        // getDocCarac below has no null check.
        if (carac == null) return null;
        for (CARAC docCarac : getListOfCaracs()) {
            if (docCarac.getIdCarac() == carac.getKeyValue()) {
                return docCarac.getValue();
            }
        }
        return null;
    }

    public String getDocCaracValue(Long idCarac) {
        for (CARAC docCarac : getListOfCaracs()) {
            if (docCarac.getIdCarac() == idCarac) {
                return docCarac.getValue();
            }
        }
        return null;
    }

    public LMBCaracteristique getDocCarac(LMBCaracteristique carac) {
        for (CARAC docCarac : getListOfCaracs()) {
            if (docCarac.getIdCarac() == carac.getKeyValue()) {
                return docCarac.getCarac();
            }
        }
        return null;
    }

    public void sortLineAccordingOrdrePreparation() {
        // Sorts by preparation order ascending. On a tie, if either line has a parent, lines are
        // compared by article id; otherwise by line number. Example: two top-level lines in order
        // 1 with numbers 5 and 3 give 3 before 5.
        Collections.sort(getContentList(), (o1, o2) -> {
            int compareResult = Integer.compare(o1.getOrdrePreparation(), o2.getOrdrePreparation());
            if (compareResult != 0)
                return compareResult;
            if (o1.getIdParentLine() > 0 || o2.getIdParentLine() > 0) {
                return Long.compare(o1.getArticle().getKeyValue(), o2.getArticle().getKeyValue());
            }
            return Long.compare(o1.getNumLine(), o2.getNumLine());
        });
    }

    public LMBBonPreparation generateFullBDP() {
        // The content list is sorted in place, so the document's own line order changes as well.
        sortLineAccordingOrdrePreparation();
        // Only a commande supplies a preparation order; any other document uses 0.
        LMBBonPreparation bonPrepa = new LMBBonPreparation(this, this instanceof LMBCommande ? ((LMBCommande) this).getOrdrePreparation() : 0);
        List<DOC_LINE> lines = getContentList();
        // Saving is switched off while lines are copied and switched back on afterwards. Only
        // lines without a parent (id <= 0) are passed to addLineFrom. If no line ended up on the
        // slip, null is returned.
        bonPrepa.enableSave(false);
        for (DOC_LINE docLine : lines) {
            if (docLine.getIdParentLine() <= 0) {
                bonPrepa.addLineFrom(this, docLine, docLine.getQteNbDecimales());
            }
        }
        bonPrepa.enableSave(true);
        return (bonPrepa.isEmpty()) ? null : bonPrepa;
    }

    public LMBBonPreparation getBdpForOrdre(int ordrePreparation) {
        long id = getKeyValue();
        String sourceKey = DatabaseUtils.sqlEscapeString(getDocTypeString());
        // Picks the most recent slip (highest id_bdp) for this document's id, its escaped type
        // string and the given preparation order.
        String query = "source_id = " + id + " AND source_key = " + sourceKey + " AND ordre_preparation = " + ordrePreparation + " ORDER BY id_bdp DESC limit 1";
        return (LMBBonPreparation) UIFront.get(LMBBonPreparation.class, query, true);
    }

    /*
        HashMap
     */

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> map = super.getParams();
        map.put(CARAC, this.getCaracsArrayForEDI());
        return map;
    }

    @Override
    public Map<String, Object> getMapForEDI() {
        Map<String, Object> map = super.getMapForEDI();
        try {
            // The promo and gift codes are not sent in the EDI map.
            map.remove(AM_CODES);
        } catch (Exception e) {

        }
        return map;
    }

    /*
        JSON
     */

    /**
     * Méthode permettant d'ajouter un code cadeau d'un coup.
     *
     * @param coupon le coupon à ajouter au document.
     */

    public void addAMCoupon(String coupon) {
        //récupération du contenu éventuel du champ am_codes
        JSONObject object = GetterUtil.getJson(this.getDataAsString(AM_CODES));

        //récupérer le tableau coupons stocké dans l'objet JSON
        JSONArray coupons = GetterUtil.getJsonArray(object, COUPONS);

        //ajout du coupon dans le tableau
        coupons.put(coupon);

        //Remise en place du tableau dans l'objet JSON
        try {
            // Writes the array back and stores the whole object as a string in am_codes.
            // Duplicates are not checked, so the same coupon can be added twice.
            object.put(COUPONS, coupons);

            //on met l'object en string dans le document
            this.setData(AM_CODES, object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Méthode permettant d'ajouter un code promo d'un coup.
     *
     * @param code_promo le code promo à ajouter au document.
     */

    public void addAMCodePromo(String code_promo) {
        //récupération du contenu éventuel du champ am_codes
        JSONObject object = GetterUtil.getJson(this.getDataAsString(AM_CODES));

        //récupérer le tableau code_promo stocké dans l'objet JSON
        JSONArray coupons = GetterUtil.getJsonArray(object, CODES_PROMO);

        //ajout du code promo dans le tableau
        coupons.put(code_promo);

        //Remise en place du tableau dans l'objet JSON
        try {
            // Same write-back as for coupons, under the codes_promo key.
            object.put(CODES_PROMO, coupons);

            //on met l'object en string dans le document
            this.setData(AM_CODES, object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retourne le tableau des codes cadeaux ajouté au doc.
     *
     * @return JSONArray = tableau de String contenant les codes cadeaux
     */
    public JSONArray getAMCoupon() {
        JSONObject object = GetterUtil.getJson(this.getDataAsString(AM_CODES));
        return GetterUtil.getJsonArray(object, COUPONS);
    }

    /**
     * Retourne le tableau des codes promos ajouté au doc.
     *
     * @return JSONArray = tableau de String contenant les codes promos
     */
    public JSONArray getAMCodesPromo() {
        JSONObject object = GetterUtil.getJson(this.getDataAsString(AM_CODES));
        return GetterUtil.getJsonArray(object, CODES_PROMO);
    }

    /**
     * Retourne une liste contenant les codes cadeaux/promos.
     *
     * @return List<String> = liste de String contenant les codes cadeaux/promos
     */
    public List<String> getAMCodesPromoAndCoupon() {
        JSONObject object = GetterUtil.getJson(this.getDataAsString(AM_CODES));
        JSONArray promo = GetterUtil.getJsonArray(object, CODES_PROMO);
        JSONArray coupons = GetterUtil.getJsonArray(object, COUPONS);

        List<String> liste = new ArrayList<>();
        String str = "";
        // Promo codes come first, then coupons. Entries that throw a JSONException are skipped.
        for (int i = 0; i < promo.length(); i++) {
            try {
                str = GetterUtil.getString(promo.get(i));
                liste.add(str);
            } catch (JSONException e) {
            }
        }

        for (int i = 0; i < coupons.length(); i++) {
            try {
                str = GetterUtil.getString(coupons.get(i));
                liste.add(str);
            } catch (JSONException e) {
            }
        }
        return liste;
    }

    /**
     * Supprime le code cadeaux ou promo du document.
     *
     * @param code code promo/cadeau à supprimer.
     */
    public void removeCoupon(String code) {
        JSONObject object = GetterUtil.getJson(this.getDataAsString(AM_CODES));
        JSONArray promo = GetterUtil.getJsonArray(object, CODES_PROMO);
        JSONArray coupons = GetterUtil.getJsonArray(object, COUPONS);
        String str = "";

        // Only the first occurrence is removed, searching promo codes before coupons. Here
        // am_codes receives the JSONObject itself, whereas the add methods store its string form.
        // If the code is found nowhere, nothing changes.
        for (int i = 0; i < promo.length(); i++) {
            try {
                str = GetterUtil.getString(promo.get(i));
                if (str.equals(code)) {
                    promo.remove(i);
                    object.put(CODES_PROMO, promo);
                    this.setData(AM_CODES, object);
                    return;
                }
            } catch (JSONException e) {
            }
        }

        for (int i = 0; i < coupons.length(); i++) {
            try {
                str = GetterUtil.getString(coupons.get(i));
                if (str.equals(code)) {
                    coupons.remove(i);
                    object.put(COUPONS, coupons);
                    this.setData(AM_CODES, object);
                    return;
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onUpdated(boolean isRemiseAutoToo) {
        super.onUpdated(isRemiseAutoToo);
        // Characteristics are saved again on every update, under the current key.
        this.saveCaracs(getKeyValue());
    }

    public boolean updateDocLineCaracOf(int docId, List<DocLineCarac> list) {
        // Returns false when the line is not a characteristic-carrying line, which includes
        // getLine returning null. Otherwise the new list is set on the line and the whole document
        // is saved.
        LMBDocLine docLine = getLine(docId);
        if (docLine instanceof LMBDocLineWithCarac) {
            ((LMBDocLineWithCarac) docLine).setDocLineCaracs(list);
            doSaveOrUpdate();
            return true;
        }
        return false;
    }

    public void loadFullArticleWithExterne(final Runnable toExecute) {
        // A fresh cache per run means articles from an earlier run are loaded again.
        this.articleLongSparseArray = new LongSparseArray<>();
        // Raw cast because the content list is typed DOC_LINE. The walk starts at index 0.
        loadFullArticleWithExterne((List) getContentList(), 0, toExecute);
    }

    public void loadFullArticleWithExterne(final List<LMBDocLineWithCarac> docLines, final int index, final Runnable toExecute) {
        // Each step moves one index forward, either directly or from the load callback, so
        // toExecute runs once after the last line. Example: three lines with the same article load
        // it once, and the other two take it from the cache.
        if (docLines.size() <= index) {
            toExecute.run();
            return;
        }
        LMBDocLine docLine = docLines.get(index);
        // Null entries are skipped without stopping the walk.
        if(docLine == null){
            loadFullArticleWithExterne(docLines, index + 1, toExecute);
            return;
        }
        // Every non-null line must be an LMBDocLineWithCarac, or this cast throws
        // ClassCastException.
        final LMBDocLineWithCarac docLineCarac = (LMBDocLineWithCarac) docLine;
        if (docLineCarac.getArticle() != null && articleLongSparseArray.get(docLineCarac.getArticle().getKeyValue()) != null) {
            docLineCarac.setArticle(articleLongSparseArray.get(docLineCarac.getArticle().getKeyValue()));
            loadFullArticleWithExterne(docLines, index + 1, toExecute);
            return;
        }
        docLineCarac.loadFullArticleWithExterne(new LMBDocLineWithCarac.LoadArticleWithExterneListener() {
            @Override
            public void onEnd(LMBArticle article) {
                // The loaded article is cached under the line's article id. The next line is
                // handled only once this callback fires.
                articleLongSparseArray.put(docLineCarac.getArticle().getKeyValue(), article);
                loadFullArticleWithExterne(docLines, index + 1, toExecute);
            }
        });
    }

    /***********************************************************************
     * PROCESS
     **********************************************************************/

    /*
     *   ACTIONS
     */

    public LMBDocLineWithCarac createDocLine(JSONObject root) {
        // Les classes qui héritent de LMDocumentWithCarac doivent retourner leur propre type de ligne.
        return null;
    }

    /*
     *   ANDROID
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Characteristics are written after the superclass's fields.
        dest.writeTypedList(listOfCaracs);
    }

    protected LMDocumentWithCarac(Parcel in) {
        super(in);
    }


}
