/*
 * A sale document line that adds serial numbers, per-seller attribution, a fiscal "norme" JSON, a
 * sales zone and return tracking to the standard line. Lines come from article data through
 * constructors that all end in onCreated, from a document JSON whose serials are read from that
 * JSON for VenteExterne documents and from the ventes_contenu_sn table otherwise, or from a Parcel
 * read in the same order writeToParcel writes it. getDetailsQte links a return line back to its
 * origin instances, while qteRetour and detailsQteRetour record the returns taken from a line;
 * setDetailsRetour adds to that record and unsetDetailsRetour rolls it back in the database.
 * getMapForPersistency and getSubMapForEDI serialize this state, and createDocLineRetour turns the
 * persistency map into a line with negated quantities. The nested VentesContenuSN holds one serial
 * with its quantity and stock.
 */
package fr.zalritia.core.model.document;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.model.document.details.DetailsQteRetour;
import fr.zalritia.core.model.extras.LMBExtraContent;
import fr.zalritia.core.model.utils.SerialNumberUtils;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.DocContentNormeNFBehavior;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.core.utils.ListUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Explications : les quantités de retour sont conservées dans le qte_retour.
 * Le details des retours est conservé dans le details_qte_retour
 *
 *
 * getDetailsQte -> les instances, données d'origines
 * getDetailsQteRetour -> les retours
 */
public class LMBDocLineVente extends LMBDocLineStandard implements Parcelable, DocContentNormeNFBehavior {

    public static final String SQL_TABLE = "ventes_contenu";
    public static final String PRIMARY = "id_vente_contenu";
    public static final String SERIALS = "serials";
    public static final String PARENT_ID_VENTE_CONTENU = "parent_id_vente_contenu";
    private static final String ORIGINE_DONNEES = "In";
    public static final String NORME = "norme";
    public static final String REF_LMB_ARTICLE = "ref_lmb_article";
    public static final String DETAIL_VENDEUR = "detail_vendeur";
    public static final String QTE_RETOUR = "qte_retour";
    public static final String DETAILS_RETOUR = "details_retour";
    public static final String DETAILS_QTE_RETOUR = "details_qte_retour";
    public static final String ID_ZONE_VENTE = "id_zone_vente";

    /**
     * getTypeOp returns TYPE_OP_RETOUR for a negative TTC amount, but for any other amount it
     * returns a localized resource label rather than TYPE_OP_VENTE.
     */
    public static final String TYPE_OP_VENTE = "Vente";
    public static final String TYPE_OP_RETOUR = "Retour";

    /**
     * Serial entries of this line. onCreated and initSerials start this as an empty list, while
     * setSerials installs the caller's list as given.
     */
    private List<VentesContenuSN> serials;
    /**
     * Seller attribution of the line. getMapForPersistency recomputes each entry's share from the
     * article TTC unit price and the line quantity before writing it.
     */
    private List<VenteLineDetailVendeur> detailsVendeur;
    /**
     * Fiscal norm data. getNorme exposes it as a string, and getDateAjout reads its GDH entry.
     */
    private JSONObject norme;

    /**
     * Stocke les détails liés aux retours.
     */
    private DetailsQteRetour detailsQteRetour;

    /**
     * Quantité retournée sur cette ligne.
     */
    private BigDecimal qteRetour = BigDecimal.ZERO;

    /**
     * Sales zone of the line, persisted and sent under id_zone_vente.
     */
    private long idZone;

    @Override
    public String getSqlTableName() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    public LMBDocLineVente(long key, LMDocument.MODE_CALCUL mode, LMBArticle articleLmb, DetailLineHelper initData, BigDecimal quantity, String libelle, List<LMBTaxe> taxes, List<DocLineCarac> caracs, int ordre, long remiseId, long zone, List<VenteLineDetailVendeur> detailsVendeur) {
        // When the article has its own calculation mode, it overrides the mode argument. onCreated
        // must run after the parent constructor because it initializes fields that the parent
        // constructor does not set.
        super(key, articleLmb.getMode_calcul() != null ? articleLmb.getMode_calcul() : mode, articleLmb, initData, quantity, libelle, taxes, caracs, ordre, remiseId);
        onCreated(detailsVendeur, zone);
    }

    public LMBDocLineVente(long key, LMDocument.MODE_CALCUL mode, LMDocument.SourceAddArticle source, LMBArticle articleLmb, BigDecimal quantity, DetailPuObject detailPu, BigDecimal puuInitial, String libelle, List<LMBTaxe> taxes, List<DocLineCarac> caracs, int ordre, long remiseId, long zone, List<VenteLineDetailVendeur> detailsVendeur) {
        super(key, articleLmb.getMode_calcul() != null ? articleLmb.getMode_calcul() : mode, source, articleLmb, quantity, detailPu, puuInitial, libelle, taxes, caracs, ordre, remiseId);
        onCreated(detailsVendeur, zone);
    }

    public LMBDocLineVente(long key, LMDocument.MODE_CALCUL mode, LMDocument.SourceAddArticle source, LMBArticle articleLmb, BigDecimal quantity, DetailPuObject detailPu, BigDecimal puuInitial, String libelle, List<LMBTaxe> taxes, List<DocLineCarac> caracs, int ordre, long remiseId, long zone, List<VenteLineDetailVendeur> detailsVendeur, String refLMBArticleSource) {
        super(key, articleLmb.getMode_calcul() != null ? articleLmb.getMode_calcul() : mode, source, articleLmb, quantity, detailPu, puuInitial, libelle, taxes, caracs, ordre, remiseId, refLMBArticleSource);
        onCreated(detailsVendeur, zone);
    }

    /**
     * Read order must mirror writeToParcel exactly: parent fields, serials, seller details, the
     * details_qte_retour JSON string, the zone id, the norme, then the returned quantity.
     * detailsQteRetour is never null after unparcelling, because a null value is written as an
     * empty JSON object.
     */
    protected LMBDocLineVente(Parcel in) {
        super(in);
        serials = in.createTypedArrayList(VentesContenuSN.CREATOR);
        detailsVendeur = in.createTypedArrayList(VenteLineDetailVendeur.CREATOR);
        detailsQteRetour = new DetailsQteRetour(Utils.JSONUtils.getJSONObject(in.readString()));
        this.idZone = in.readLong();
        norme = GetterUtil.getJson(in.readString());
        // Read last to match the final writeSerializable call in writeToParcel.
        qteRetour = (BigDecimal) in.readSerializable();
    }

    /**
     * Builds a line from a document JSON. onCreated is not called here, so norme, the seller
     * details and the serials come only from the JSON or the database.
     */
    public LMBDocLineVente(LMDocument doc, LMDocument.MODE_CALCUL modeCalcul, JSONObject docLine) {
        super(doc.getKeyValue(), modeCalcul, docLine);

        // Must come before initSerials, which chooses the serial source from the type of this
        // document.
        setDocument(doc);
        this.detailsVendeur = VenteLineDetailVendeur.fromString(GetterUtil.getString(docLine, DETAIL_VENDEUR));
        norme = GetterUtil.getJson(docLine, NORME);

        initSerials(docLine);

        // Copies the line UUID into the data bag under the UUID column name. unsetDetailsRetour
        // and other lines match rows on that column.
        setData(getUuidCol(), GetterUtil.getString(docLine, getUuidCol()));

        // Kept as a raw string. hasDetailsRetour and isModeRetourDegrade read it, and
        // getMapForPersistency parses it again.
        setData(DETAILS_RETOUR, GetterUtil.getString(docLine, DETAILS_RETOUR));
        qteRetour = GetterUtil.getBigDecimal(docLine, QTE_RETOUR);
        // When the key is absent, detailsQteRetour stays null. The persistency and EDI maps,
        // hasRetour and getUuidDocLineRetour all check for that null.
        if (docLine.has(DETAILS_QTE_RETOUR)) {
            detailsQteRetour = new DetailsQteRetour(GetterUtil.getJson(docLine, DETAILS_QTE_RETOUR));
        }
        this.setIdZone(GetterUtil.getLong(docLine, ID_ZONE_VENTE));
    }

    @Override
    public String getIdParentColName() {
        return PARENT_ID_VENTE_CONTENU;
    }

    @Override
    public String getIdColName() {
        return PRIMARY;
    }

    public LMBDocLineVente(long key, LMDocument.MODE_CALCUL mode, LMBArticle articleLmb, BigDecimal quantity, DetailPuObject detailPU, BigDecimal initPU, String libelle, int ordre, long remiseId, long zone) {
        this(key, articleLmb.getMode_calcul() != null ? articleLmb.getMode_calcul() : mode, null, articleLmb, quantity, detailPU, initPU, libelle, articleLmb.getTaxes(), reloadVenteCaracs(articleLmb), ordre, remiseId, zone, new ArrayList<>());
    }

    public LMBDocLineVente(long key, LMDocument.MODE_CALCUL mode, LMBArticle articleLmb, BigDecimal quantity, DetailPuObject detailPU, BigDecimal initPU, String libelle, List<LMBTaxe> taxes, int ordre, long remiseId, long zone) {
        this(key, articleLmb.getMode_calcul() != null ? articleLmb.getMode_calcul() : mode, null, articleLmb, quantity, detailPU, initPU, libelle, taxes, reloadVenteCaracs(articleLmb), ordre, remiseId, zone, new ArrayList<VenteLineDetailVendeur>());
    }

    public LMBDocLineVente(long key, LMDocument.MODE_CALCUL mode, LMDocument.SourceAddArticle source, LMBArticle articleLmb, BigDecimal quantity, DetailPuObject detailPU, BigDecimal initPU, String libelle, List<LMBTaxe> taxes, int ordre, long remiseId, long zone) {
        this(key, articleLmb.getMode_calcul() != null ? articleLmb.getMode_calcul() : mode, source, articleLmb, quantity, detailPU, initPU, libelle, taxes, reloadVenteCaracs(articleLmb), ordre, remiseId, zone, new ArrayList<VenteLineDetailVendeur>());
    }

    public LMBDocLineVente(long key, LMDocument.MODE_CALCUL mode, LMDocument.SourceAddArticle source, LMBArticle articleLmb, BigDecimal quantity, DetailPuObject detailPU, BigDecimal initPU, String libelle, List<LMBTaxe> taxes, int ordre, long remiseId, long zone, String refLMBArticleSource) {
        this(key, articleLmb.getMode_calcul() != null ? articleLmb.getMode_calcul() : mode, source, articleLmb, quantity, detailPU, initPU, libelle, taxes, reloadVenteCaracs(articleLmb), ordre, remiseId, zone, new ArrayList<VenteLineDetailVendeur>(), refLMBArticleSource);
    }

    public LMBDocLineVente(long key, LMDocument.MODE_CALCUL mode, LMBArticle articleLmb, DetailLineHelper initData, BigDecimal quantity, String libelle, List<LMBTaxe> taxes, int ordre, long remiseId, long zone) {
        this(key, articleLmb.getMode_calcul() != null ? articleLmb.getMode_calcul() : mode, articleLmb, initData, quantity, libelle, taxes, reloadVenteCaracs(articleLmb), ordre, remiseId, zone, new ArrayList<VenteLineDetailVendeur>());
    }

    public LMBDocLineVente(long key, LMDocument.MODE_CALCUL mode, LMBArticle articleLmb, BigDecimal quantity, DetailPuObject detailPU, BigDecimal initPU, String libelle, List<LMBTaxe> taxes, List<DocLineCarac> caracs, int ordre, long remiseId, long zone) {
        this(key, articleLmb.getMode_calcul() != null ? articleLmb.getMode_calcul() : mode, null, articleLmb, quantity, detailPU, initPU, libelle, taxes, caracs, ordre, remiseId, zone, new ArrayList<VenteLineDetailVendeur>());
    }

    public LMBDocLineVente(long key, LMDocument.MODE_CALCUL mode, LMBArticle articleLmb, BigDecimal quantity, DetailPuObject detailPU, BigDecimal initPU, String libelle, List<DocLineCarac> caracs, int ordre, long remiseId, long zone, List<VenteLineDetailVendeur> detailsVendeur) {
        this(key, articleLmb.getMode_calcul() != null ? articleLmb.getMode_calcul() : mode, null, articleLmb, quantity, detailPU, initPU, libelle, articleLmb.getTaxes(), caracs, ordre, remiseId, zone, detailsVendeur);
    }

    /**
     * Shared tail of the article-based constructors. It resets serials and norme to empty values
     * before Legislation.initNorme is given this line, so the norm is built on fresh state.
     */
    private void onCreated(List<VenteLineDetailVendeur> detailsVendeur, long idZone){
        serials = new ArrayList<>();
        this.detailsVendeur = detailsVendeur;
        norme = new JSONObject();
        this.idZone = idZone;

        if(Legislation.isActive()) {
            Legislation.getInstance().initNorme(this);
        }
    }

    public void setSerials(List<VentesContenuSN> serials) {
        this.serials = serials;
    }

    /**
     * Always clears the list first, so calling this again reloads the serials instead of appending
     * duplicates.
     */
    public void initSerials(JSONObject docLine) {
        serials = new ArrayList<>();
        if (document instanceof VenteExterne) {
            initSerialsFromJson(docLine);
        } else {
            initSerialsFromDb();
        }
    }

    /**
     * Reads the "sn" array. A malformed entry throws JSONException, which is printed and skipped,
     * and the remaining entries are still loaded.
     */
    private void initSerialsFromJson(JSONObject docLine) {
        JSONArray array = GetterUtil.getJsonArray(docLine, "sn");
        for (int i = 0; i < array.length(); i++) {
            JSONObject sn;
            try {
                sn = array.getJSONObject(i);
                long id = GetterUtil.getLong(sn, VentesContenuSN.ID_VENTE_CONTENU_SN);
                long idVenteContenu = GetterUtil.getLong(sn, VentesContenuSN.ID_VENTE_CONTENU);
                // In this JSON the quantity key is "sn_qte", not the "qte" column name.
                BigDecimal qte = GetterUtil.getBigDecimal(sn, "sn_qte");
                String number = GetterUtil.getString(sn, VentesContenuSN.NUMERO_SERIE);
                // Entries without id_stock fall back to the current stock id from StocksHolder.
                long idStock = sn.has(VentesContenuSN.ID_STOCK) ? GetterUtil.getInt(sn, VentesContenuSN.ID_STOCK) : StocksHolder.getIdStock();
                serials.add(new VentesContenuSN(id, idVenteContenu, number, qte, idStock));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void initSerialsFromDb() {
        // getKeyName returns "id_vente_contenu", which is also the foreign key column of
        // ventes_contenu_sn, so this query selects the serial rows of this line.
        final List<HashMap<String, Object>> selectReesult = QueryExecutor.rawSelect("SELECT * FROM " + VentesContenuSN.SQL_TABLE + " WHERE " + getKeyName() + " = " + getKeyValue());
        for (HashMap<String, Object> snSQL : selectReesult) {
            long id = GetterUtil.getLong(snSQL.get(VentesContenuSN.ID_VENTE_CONTENU_SN));
            long idVenteContenu = GetterUtil.getLong(snSQL.get(VentesContenuSN.ID_VENTE_CONTENU));
            BigDecimal qte = GetterUtil.getBigDecimal(snSQL.get(VentesContenuSN.QTE));
            String number = GetterUtil.getString(snSQL.get(VentesContenuSN.NUMERO_SERIE));
            long idStock = GetterUtil.getInt(snSQL.get(VentesContenuSN.ID_STOCK));
            serials.add(new VentesContenuSN(id, idVenteContenu, number, qte, idStock));
        }
    }

    /**
     * Static so that it can be evaluated inside this(...) argument lists. Non-external articles
     * get their personalization options reloaded from the database by article key before the
     * default carac list is taken from them.
     */
    private static List<DocLineCarac> reloadVenteCaracs(LMBArticle ventesContenuArticle) {
        if (!ventesContenuArticle.isExterne()) {
            ventesContenuArticle.setListOption(OptionPersonnalisationVente.loadForDocLine(ventesContenuArticle.getKeyValue()));
        }

        return ventesContenuArticle.getDefaultVenteCaracs();
    }

    @Override
    public Map<String, Object> getMapForPersistency() {
        Map<String, Object> retour = super.getMapForPersistency();
        //Refresh de la part avant le stockage en base
        for (int i = 0; i < detailsVendeur.size(); i++) {
            detailsVendeur.get(i).refreshPartMontant(getArticle().getPuTTC(), getQuantity());
        }
        retour.put(DETAIL_VENDEUR, VenteLineDetailVendeur.toJsonArray(detailsVendeur));
        retour.put(QTE_RETOUR, qteRetour);
        // Omitted when no return details are held. The JSON constructor then leaves
        // detailsQteRetour null when it reads the map back.
        if (detailsQteRetour != null) {
            retour.put(DETAILS_QTE_RETOUR, detailsQteRetour.toJson());
        }
        retour.put("infos_supp", infos_supp);
        retour.put(NORME, norme);
        retour.put(ID_ZONE_VENTE, idZone);
        // DETAILS_RETOUR is added only when the stored string parses as a JSON object. A blank or
        // unparsable string throws JSONException and leaves the key out of the map.
        try {
            retour.put(DETAILS_RETOUR, new JSONObject(getDataAsString(DETAILS_RETOUR)));
        } catch (JSONException e) {
        }
        return retour;
    }

    @Override
    public Map<String, Object> getSubMapForEDI() {
        Map<String, Object> retour = super.getSubMapForEDI();

        retour.put(SERIALS, VentesContenuSN.toJSONArray(serials));

        retour.put(QTE_RETOUR, qteRetour);

        if(detailsQteRetour != null){
            retour.put(DETAILS_QTE_RETOUR, detailsQteRetour.toJson());
        }

        // The article reference is sent only for external articles whose reference is not blank.
        if (isArticleExterne()) {
            if (StringUtils.isNotBlank(getArticle().getRefLmb())) {
                retour.put(REF_LMB_ARTICLE, getArticle().getRefLmb());
            }
        }
        retour.put(ID_ZONE_VENTE, idZone);
        return retour;
    }

    /**
     * Cette méthode est utilisée pour la fonction coller.
     */
    @Override
    public boolean isSameAs(LMBDocLine foreignDocLine, boolean onlyForShow) {
        if (!super.isSameAs(foreignDocLine, onlyForShow)) {
            return false;
        }

        /*
         * Un article inconnu réagit comme les lignes libres.
         */
        if(this.isArticleInconnu()){
            return false;
        }

        /*
         * Une ligne de retour n'est pas copiable.
         */
        if (this.isRetour()) {
            return false;
        }

        // Precondition: foreignDocLine must be an LMBDocLineVente, otherwise the cast throws
        // ClassCastException.
        LMBDocLineVente from = (LMBDocLineVente) foreignDocLine;

        if (!this.isRetourMemeLigneMemeVenteOrigine(from)) {

            /*
             * N'autoriser le coller que si les lignes ne sont pas "retour"
             */

            if (this.isRetour()) {
                return false;
            }

            // A pasted line that is itself a return is refused.
            if (from.isRetour()) {
                return false;
            }

        }

        return true;
    }

    public List<VenteLineDetailVendeur> getDetailVendeur() {
        return detailsVendeur;
    }

    /**
     * Returns the first entry whose serial equals SN exactly, or null when there is no such entry.
     */
    private VentesContenuSN getVentesContenuSN(String SN) {
        for (VentesContenuSN line : serials) {
            if (line.serial.equals(SN)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Removes one unit of the serial and drops the entry once its quantity reaches zero or below.
     * For example, a quantity of 2 becomes 1 and the entry is kept, while 1 becomes 0 and the
     * entry is removed. An unknown serial is ignored.
     */
    public void removeSerial(String serial) {
        VentesContenuSN in = getVentesContenuSN(serial);
        if (in != null) {
            in.qte = in.qte.subtract(BigDecimal.ONE);
            if (in.qte.compareTo(BigDecimal.ZERO) <= 0) {
                serials.remove(in);
            }
        }
    }


    /**
     * A serial listed twice is decremented twice.
     */
    public void removeSerials(List<String> serials) {
        for (String sn : serials) {
            removeSerial(sn);
        }
    }

    /**
     * Sets an absolute quantity instead of a delta. An existing entry takes the new quantity and
     * is removed only when that quantity is exactly zero, so negative values are kept. An unknown
     * serial is added only for a non-zero quantity, with id 0 and this line's key.
     */
    public boolean changeSerialQuantity(SerialNumberUtils.EditSerialHolder holder) {
        VentesContenuSN in = getVentesContenuSN(holder.getSN());
        if (in != null) {
            BigDecimal qteBefore = in.qte;
            in.qte = holder.getQteAfter();
            if (holder.getQteAfter().compareTo(BigDecimal.ZERO) == 0) {
                serials.remove(in);
            }
            return qteBefore != holder.getQteAfter();
        } else {
            if (holder.getQteAfter().compareTo(BigDecimal.ZERO) != 0) {
                VentesContenuSN newSN = new VentesContenuSN(0, getKeyValue(), holder.getSN(), holder.getQteAfter(), holder.getIdStock());
                serials.add(newSN);
                return true;
            }
        }
        return false;
    }


    public List<VentesContenuSN> getSerials() {
        return serials;
    }

    @Override
    public boolean isSameAs(LMBDocLine foreignDocLine, boolean onlyForShow, boolean errorVisible) {
        // For two sale lines, the expanded serial lists must match before the parent comparison
        // runs. Other line types go straight to the parent comparison.
        if (foreignDocLine instanceof LMBDocLineVente) {
            if (!ListUtils.equals(getSerialsString(), ((LMBDocLineVente) foreignDocLine).getSerialsString())) {
                return false;
            }
        }
        return super.isSameAs(foreignDocLine, onlyForShow, errorVisible);
    }

    @Override
    public boolean isSameAs(LMBDocLine foreignDocLine, boolean onlyForShow, boolean errorVisible, boolean isToCopy) {
        if (foreignDocLine instanceof LMBDocLineVente) {
            if (!ListUtils.equals(getSerialsString(), ((LMBDocLineVente) foreignDocLine).getSerialsString())) {
                return false;
            }
        }
        return super.isSameAs(foreignDocLine, onlyForShow, errorVisible, isToCopy);
    }

    /**
     * Repeats each serial as many times as the integer part of its absolute quantity. For example,
     * a quantity of 2 gives two copies, -1 gives one copy, and 1.5 gives one copy.
     */
    public List<String> getSerialsString() {
        List<String> retour = new ArrayList<>();
        for (VentesContenuSN line : serials) {
            for (int i = 0; i < line.qte.abs().intValue(); i++) {
                retour.add(line.serial);
            }
        }
        return retour;
    }

    /**
     * @return qte ligne - qte serial. Devrait être à 0;
     */
    public boolean checkSerialsConsistency() {
        return getSerialsConsistency().compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * @return qte ligne - qte serial. Devrait être à 0;
     */
    public BigDecimal getSerialsConsistency() {
        BigDecimal qteSN = BigDecimal.ZERO;
        if (!getArticle().haveGestionSN()) {
            return qteSN;
        }
        for (VentesContenuSN serialLine : serials) {
            qteSN = qteSN.add(serialLine.qte);
        }
        return getQuantity().subtract(qteSN);
    }

    @Override
    public String getNorme() {
        return norme.toString();
    }

    @Override
    public void initNormeNFDatas() {
        try {
            norme = NFUtils.getNorme(getNorme());
            NFUtils.addCodeTarif(norme, getIdTarif());
            // Both the code and the type come from getTypeOp, so they reflect the TTC amount at
            // the moment this runs.
            NFUtils.addCodeOp(norme, getTypeOp());
            NFUtils.addTypeOp(norme, getTypeOp());
            NFUtils.addNormeName(norme, NORME);
            NFUtils.addCodeOperateur(norme, getVendeur());
            // getDateAjout later reads this GDH entry back as a long.
            NFUtils.addGDH(norme);
            NFUtils.addCodeCentreProfit(norme);
            NFUtils.addCodeCaisse(norme);
        } catch (JSONException e) {
            Log_Dev.nf.w(getClass(), "initNormeNFDatas", "Problème lors de la génération du JSON de norme " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public String getTypeOp() {
        // A zero amount counts as a sale; only a strictly negative amount is a return.
        int result = getMontantTtc().compareTo(BigDecimal.ZERO);
        return result < 0 ? TYPE_OP_RETOUR : CommonsCore.getResourceString(R.string.label_doc_display_vente);
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_VENTE_LINE;
    }

    /**
     * Builds the return line from this line's persistency map, which also refreshes the seller
     * shares. The map is parsed through the factory with the "RETOUR" search motif. The result can
     * be null when parsing fails, in which case no adjustment is made.
     */
    public LMBDocLineVente createDocLineRetour() {
        LMDocument.SourceAddArticle source = new LMDocument.SourceAddArticle();
        source.setMotifRecherche("RETOUR");
        JSONObject jsonObject = JsonUtils.mapToJSON(getMapForPersistency());
        LMBDocLineVente retour = FactoryUtils.DocumentUtils.parseDocLineVente(-1, jsonObject, GetterUtil.getLong(jsonObject, "id_article"), source);
        if (retour != null) {
            // -1 marks the line as not yet saved.
            retour.setKeyValue(-1);
            retour.setLibelle(GetterUtil.getString(jsonObject, "lib"));
            // For example, a sold quantity of 2 gives a return line of -2.
            retour.setQuantity(retour.getQuantity().negate());
            // The return line is given this line's serial list, and each entry's quantity is then
            // negated so that a serial sold once counts as -1.
            retour.setSerials(getSerials());
            for (VentesContenuSN serial : retour.getSerials()) {
                serial.qte = serial.qte.negate();
            }
        }
        return retour;
    }

    /*
     * Dans le cas d'une ligne de retour, les conditions du retour sont stockées
     * dans les détails du retour en base (details_retour), à part de la norme NF.
     */

    public boolean hasDetailsRetour() {
        return StringUtils.isNotBlank(getDataAsString(DETAILS_RETOUR));
    }

    /**
     * Returns false when there are no return details, when they do not parse, or when the
     * "mode_degrade" flag is missing.
     */
    public boolean isModeRetourDegrade() {
        if (hasDetailsRetour()) {
            JSONObject jsonObject = GetterUtil.getJson(getDataAsString(DETAILS_RETOUR));
            if (jsonObject != null) {
                return GetterUtil.getBoolean(jsonObject, "mode_degrade", false);
            }
        }
        return false;
    }

    /**
     * Compares the absolute remainder with zero. For example, a quantity of 3 with 1 already
     * returned leaves 2, so a return is possible, while 2 with 2 returned leaves 0.
     */
    public boolean hasRetourPossible() {
        BigDecimal initialQte = getQuantity();
        BigDecimal initialQteRetour = getQteRetour();
        BigDecimal qteLeft = initialQte.subtract(initialQteRetour).abs();
        return qteLeft.compareTo(BigDecimal.ZERO) > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(serials);
        dest.writeTypedList(detailsVendeur);
        dest.writeString(getDetailsQteRetourToJSON().toString());
        dest.writeLong(this.idZone);
        dest.writeString(norme.toString());
        dest.writeSerializable(qteRetour);
    }

    private JSONObject getDetailsQteRetourToJSON(){
        return detailsQteRetour == null ? new JSONObject() : detailsQteRetour.toJson();
    }

    public static final Creator<LMBDocLineVente> CREATOR = new Creator<LMBDocLineVente>() {
        @Override
        public LMBDocLineVente createFromParcel(Parcel in) {
            return new LMBDocLineVente(in);
        }

        @Override
        public LMBDocLineVente[] newArray(int size) {
            return new LMBDocLineVente[size];
        }
    };

    /**
     * Replaces every attribution with a single seller, built without an explicit attribution mode.
     */
    public void setDetailVendeurGlobal(long idVendeur) {
        detailsVendeur.clear();
        detailsVendeur.add(new VenteLineDetailVendeur(getKeyValue(), idVendeur, getArticle().getPuTTC(), getQuantity()));
    }

    /**
     * Same replacement as setDetailVendeurGlobal, but the single entry uses the DETAIL attribution
     * mode.
     */
    public void setDetailVendeurDetail(long idVendeur) {
        detailsVendeur.clear();
        detailsVendeur.add(new VenteLineDetailVendeur(getKeyValue(), idVendeur, VenteLineDetailVendeur.Mode_attribution.DETAIL, getArticle().getPuTTC(), getQuantity()));
    }

    /**
     * Replaces the attribution with one DETAIL entry per seller id. Each entry is built from the
     * same unit price and quantity, and duplicate ids give duplicate entries.
     */
    public void setDetailVendeursDetail(List<Long> idVendeurs) {
        detailsVendeur.clear();
        for (long idVendeur : idVendeurs) {
            detailsVendeur.add(new VenteLineDetailVendeur(getKeyValue(), idVendeur, VenteLineDetailVendeur.Mode_attribution.DETAIL, getArticle().getPuTTC(), getQuantity()));
        }
    }

    /**
     * Traces the change in the history before replacing the attribution. The trace loads the
     * parent sale by this line's document id.
     */
    public void setDetailsVendeur(VenteLineDetailVendeur vld) {
        new HistoriqueAction.PANIER_UPDATE_VENDEUR_LINE((LMDocument) UIFront.getById(new LMBSimpleSelectById(LMBVente.class, getIdDocument())), this, vld.getIdVendeur()).trace();
        detailsVendeur.clear();
        detailsVendeur.add(vld);
    }

    /**
     * Appends a seller without clearing the existing ones.
     */
    public void addDetailVendeur(long idVendeur) {
        detailsVendeur.add(new VenteLineDetailVendeur(getKeyValue(), idVendeur, VenteLineDetailVendeur.Mode_attribution.DETAIL, getArticle().getPuTTC(), getQuantity()));
    }

    public void addDetailVendeurs(List<Long> idVendeurs) {
        for (long idVendeur : idVendeurs) {
            detailsVendeur.add(new VenteLineDetailVendeur(getKeyValue(), idVendeur, VenteLineDetailVendeur.Mode_attribution.DETAIL, getArticle().getPuTTC(), getQuantity()));
        }
    }

    /**
     * Precondition: at least one seller detail must exist, otherwise get(0) throws
     * IndexOutOfBoundsException.
     */
    public LMBVendeur getPremierVendeur() {
        return detailsVendeur.get(0).getVendeur();
    }

    @Override
    public boolean isRetour() {
        return is(DetailsQte.Origine.RETOUR);
    }

    @Override
    public boolean isRetourLibre() {
        return is(DetailsQte.Origine.RETOUR_LIBRE);
    }

    public boolean isArticleInconnu(){
        return is(DetailsQte.Origine.ARTICLE_INCONNU);
    }

    /**
     * Returns true only when the line has quantity details, their origin equals type, and the
     * instance list is not empty. An origin without instances does not count.
     */
    private boolean is(DetailsQte.Origine type) {
        DetailsQte instances = getDetailsQte();
        if (instances == null) return false;

        DetailsQte.Origine origine = instances.getOrigine();
        if (origine != type) return false;
        return !instances.getInstanceList().isEmpty();
    }

    /**
     * Returns true only when both lines are returns that have quantity details and
     * DetailsQte.isSameAs matches them.
     */
    public boolean isRetourMemeLigneMemeVenteOrigine(LMBDocLineVente other) {
        if (!this.isRetour()) return false;
        if (!other.isRetour()) return false;

        DetailsQte thisDetails = this.getDetailsQte();
        if (thisDetails == null) return false;

        DetailsQte otherDetails = other.getDetailsQte();
        if (otherDetails == null) return false;

        return thisDetails.isSameAs(otherDetails);
    }

    /**
     * Table and key of the parent sale document. countSn joins on the same id_vente column.
     */
    @Override
    public String getSqlTableDocument() {
        return "ventes";
    }

    @Override
    protected String getSqlKeyNameDocument() {
        return "id_vente";
    }

    //==============================================================================================
    public static class VentesContenuSN implements LMBExtraContent, Parcelable {
        public static final String SQL_TABLE = "ventes_contenu_sn";

        public static final String ID_VENTE_CONTENU_SN = "id_ventes_contenu_sn";
        public static final String ID_VENTE_CONTENU = "id_vente_contenu";
        public static final String NUMERO_SERIE = "numero_serie";
        public static final String QTE = "qte";
        public static final String ID_STOCK = "id_stock";

        public long idVentesContenuSN, idVenteContenu;
        public long idStock;
        public String serial;
        /**
         * Carried only through Parcel. The JSON form and the ContentValues do not include it.
         */
        public String codecTracabilite;
        public BigDecimal qte;

        /**
         * Leaves out the primary key so that the insert can assign it. The quantity is stored as a
         * plain string so that, for example, ten is written as "10" rather than in exponent
         * notation.
         */
        static public ContentValues getContentValues(VentesContenuSN e) {
            ContentValues content = new ContentValues();
            content.put(ID_VENTE_CONTENU, e.idVenteContenu);
            content.put(NUMERO_SERIE, e.serial);
            content.put(QTE, e.qte.toPlainString());
            content.put(ID_STOCK, e.idStock);
            return content;
        }

        public VentesContenuSN(long idVentesContenuSN, long idVenteContenu, String serial, BigDecimal qte, long idStock) {
            this.idVentesContenuSN = idVentesContenuSN;
            this.idVenteContenu = idVenteContenu;
            this.serial = serial;
            this.qte = qte;
            this.idStock = idStock;
        }

        @Override
        public String getKeyName() {
            return ID_VENTE_CONTENU_SN;
        }

        @Override
        public void setKeyValue(long keyValue) {
            this.idVentesContenuSN = keyValue;
        }

        @Override
        public long getKeyValue() {
            return this.idVentesContenuSN;
        }

        /**
         * Any exception while filling the object is ignored, and the partly filled object is
         * returned.
         */
        public JSONObject toJSONObject() {
            JSONObject serialJSON = new JSONObject();
            try {
                serialJSON.put(ID_VENTE_CONTENU_SN, idVentesContenuSN);
                serialJSON.put(ID_VENTE_CONTENU, idVenteContenu);
                serialJSON.put(NUMERO_SERIE, serial);
                serialJSON.put(QTE, qte);
                serialJSON.put(ID_STOCK, idStock);
            } catch (Exception ignored) {
            }
            return serialJSON;
        }

        /**
         * A null list gives an empty array.
         */
        public static JSONArray toJSONArray(List<VentesContenuSN> serials) {
            JSONArray serialArray = new JSONArray();
            if (serials != null) {
                for (VentesContenuSN serial : serials) {
                    serialArray.put(serial.toJSONObject());
                }
            }
            return serialArray;
        }

        /**
         * Inserts one unit of the serial with stock id 1. The entry is added to the line's
         * in-memory list only when the insert returns an id above -1 and the line has a serial
         * list.
         */
        public static void saveVenteContenuSNFromAddDoclineResults(LMBDocLineVente ligne, String serial) {
            if (ligne != null) {
                if (ligne != null && ligne.getArticle() != null) {
                    VentesContenuSN serialNumber = new VentesContenuSN(0, ligne.getKeyValue(), serial, BigDecimal.ONE, 1);
                    long id = DatabaseMaster.getInstance().insert(SQL_TABLE, null, VentesContenuSN.getContentValues(serialNumber));
                    List<VentesContenuSN> serials = ligne.getSerials();
                    if (id > -1 && serials != null) {
                        serials.add(serialNumber);
                    }
                }
            }
        }

        /**
         * Expects the line at index 1. An array shorter than two elements throws
         * ArrayIndexOutOfBoundsException, and any other content at index 1 is ignored.
         */
        public static void saveVenteContenuSNFromAddDoclineResults(Object[] arrayResult, String serial) {
            if (arrayResult != null && arrayResult[1] != null && arrayResult[1] instanceof LMBDocLineVente) {
                saveVenteContenuSNFromAddDoclineResults((LMBDocLineVente) arrayResult[1], serial);
            }
        }

        /**
         * Counts the rows with this serial on any line of sale bddVenteId. The serial is escaped
         * with sqlEscapeString before it is placed in the condition.
         */
        public static long countSn(long bddVenteId, String sn) {
            return QueryExecutor.getCountOf(SQL_TABLE + " INNER JOIN " + LMBDocLineVente.SQL_TABLE + " ON " + SQL_TABLE + "." + ID_VENTE_CONTENU + " = " + LMBDocLineVente.SQL_TABLE + "." + ID_VENTE_CONTENU, "id_vente = '" + bddVenteId + "' AND " + NUMERO_SERIE + " = " + DatabaseUtils.sqlEscapeString(sn));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.idVentesContenuSN);
            dest.writeLong(this.idVenteContenu);
            dest.writeString(this.serial);
            dest.writeSerializable(this.qte);
            dest.writeString(this.codecTracabilite);
            dest.writeLong(this.idStock);
        }

        protected VentesContenuSN(Parcel in) {
            this.idVentesContenuSN = in.readLong();
            this.idVenteContenu = in.readLong();
            this.serial = in.readString();
            this.qte = (BigDecimal) in.readSerializable();
            this.codecTracabilite = in.readString();
            this.idStock = in.readLong();
        }

        public static final Creator<VentesContenuSN> CREATOR = new Creator<VentesContenuSN>() {
            @Override
            public VentesContenuSN createFromParcel(Parcel source) {
                return new VentesContenuSN(source);
            }

            @Override
            public VentesContenuSN[] newArray(int size) {
                return new VentesContenuSN[size];
            }
        };
    }

    //==============================================================================================
    public long getDateAjout() {
        // The addition date is the GDH entry written into norme by initNormeNFDatas.
        return GetterUtil.getLong(norme, ConstantNF.GDH.toString());
    }

    @Override
    protected void handleSerialsOnUpdateQuantity(BigDecimal newQuantity) {

    }

    public void setQteRetour(BigDecimal qte){
        qteRetour = qte;
    }

    public BigDecimal getQteRetour(){
        return qteRetour;
    }

    public DetailsQteRetour getDetailsQteRetour(){
        return detailsQteRetour;
    }

    public Long getIdZone() {
        return idZone;
    }

    public void setIdZone(Long idZone) {
        this.idZone = idZone;
    }

    /**
     * Adds the absolute quantity of the given line to qteRetour. For example, 1 plus a line of -2
     * gives 3. It then records an instance built from that line and the date.
     */
    public void setDetailsRetour(LMBDocLineVente docLineOrigine, Date dateRetour){
        //On ajoute la quantité et on lie l'instance retour à l'instance vente,
        addQteRetour(docLineOrigine.getQuantity().abs());
        addInstanceRetour(docLineOrigine, dateRetour);
    }

    /**
     * Reverses a return in the database. For each origin UUID, the origin row loses this line's
     * instance and gets this line's quantity added to its returned quantity.
     */
    public void unsetDetailsRetour() {
        //Si pas d'instances c'est qu'il n'y pas de lien, pas la peine de faire des requêtes pour rien
        if (getDetailsQte() == null) return;

        for (String uuid : getDetailsQte().getListUuid()) {
            HashMap<String, Object> docLineOrigin = QueryExecutor.rawSelectById("SELECT " + PRIMARY + ", " + QTE_RETOUR + ", " + DETAILS_QTE_RETOUR + " FROM " + SQL_TABLE + " WHERE " + getUuidCol() + " = " + DatabaseUtils.sqlEscapeString(uuid));
            //On vérifie s'il a quelque chose à retourner
            if (docLineOrigin != null && !docLineOrigin.isEmpty()) {
                BigDecimal qteRetourInt = GetterUtil.getBigDecimal(docLineOrigin.get(QTE_RETOUR));
                DetailsQteRetour detailsQteRetourInt = new DetailsQteRetour(GetterUtil.getJson(docLineOrigin.get(DETAILS_QTE_RETOUR)));
                // Only origin rows that actually hold a returned quantity and return instances are
                // updated.
                if (qteRetourInt.compareTo(BigDecimal.ZERO) != 0 && !detailsQteRetourInt.getListInstancesRetour().isEmpty()) {
                    // When this line's quantity is negative, as createDocLineRetour makes it, the
                    // returned quantity shrinks. For example, 2 plus -1 gives 1.
                    BigDecimal newQte = qteRetourInt.add(getQuantity());

                    //On enlève l'instance courante
                    detailsQteRetourInt.removeInstance(getLmUuid());
                    //On remet les détails
                    String jsonEvent = detailsQteRetourInt.toJson().toString();
                    //On reset la quantité de retour
                    QueryExecutor.rawQuery("UPDATE " + SQL_TABLE + " SET " + DETAILS_QTE_RETOUR + " = " + DatabaseUtils.sqlEscapeString(jsonEvent) + ", " + QTE_RETOUR + " = '" + newQte + "' WHERE " + getUuidCol() + " = " + DatabaseUtils.sqlEscapeString(uuid));
                }
            }
        }
    }

    private void addQteRetour(BigDecimal qteToAdd) {
        qteRetour = qteRetour.add(qteToAdd);
    }

    /**
     * Creates the details holder when it is missing or its instance list is null, so that
     * addInstance always has a list.
     */
    private void addInstanceRetour(LMBDocLineVente docLineOrigine, Date dateRetour) {
        //L'instance de retour est stockée dans les détails des retours de cette ligne
        DetailsQteRetour.InstancesRetour instanceRetour = new DetailsQteRetour.InstancesRetour(docLineOrigine, dateRetour);
        if (detailsQteRetour == null || detailsQteRetour.getListInstancesRetour() == null) {
            detailsQteRetour = new DetailsQteRetour();
        }
        detailsQteRetour.addInstance(instanceRetour);
    }

    /**
     * Requires a strictly positive returned quantity and at least one return instance.
     */
    public boolean hasRetour() {
        if (getQteRetour().compareTo(BigDecimal.ZERO) <= 0) return false;
        DetailsQteRetour details = getDetailsQteRetour();
        if (details == null) return false;
        if (details.getListInstancesRetour().isEmpty()) return false;

        return true;
    }

    /**
     * Returns the first origin UUID for a return line, or an empty string otherwise. isRetour
     * guarantees that the quantity details exist.
     */
    public String getUuidOrigine(){
        if(isRetour()){
            List<String> listUuids = getDetailsQte().getListUuid();
            return listUuids.get(0);
        }
        return "";
    }

    /**
     * Returns the first UUID of the return details, or an empty string when there are no details
     * or the list is empty.
     */
    public String getUuidDocLineRetour(){
        String uuid = "";
        DetailsQteRetour detailsQteRetour = getDetailsQteRetour();
        if(detailsQteRetour != null){
            List<String> listUuid = detailsQteRetour.getListUuid();
            if(listUuid.isEmpty()) return "";
            uuid = listUuid.get(0);
        }
        return uuid;
    }

    /**
     * Compares the first origin UUID with the UUID of the given line. A line that is not a return
     * gives an empty string, which matches only a line with an empty UUID.
     */
    public boolean isRetourDe(LMBDocLineVente ligne){
        return getUuidOrigine().equals(ligne.getLmUuid());
    }

}
