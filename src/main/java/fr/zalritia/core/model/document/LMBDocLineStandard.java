/*
 * Models a priced document line: unit prices with and without tax, its list of taxes, a container
 * of discounts sorted by scope, and the line totals that result from them. Most changes follow one
 * path: set pu_ttc, derive pu_ht from it and the taxes with updatePuHtValue, then call
 * updateMontants, which asks the discount container to refresh unless the `can` flag is off.
 * updateMontantsAfterRemises writes the four totals from a container; onRemisesApplied calls it
 * with the container it receives. The line is rebuilt from JSON or a Parcel and saved through
 * getMapForPersistency and writeToParcel. Database hooks keep marketing attribute rows in
 * am_vente_contenu in step with the line.
 */
package fr.zalritia.core.model.document;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.compta.Arrondis;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.config.variable.datas.InformationEnseigne;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBCrud;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.animationMarketing.AMAttributConfig;
import fr.zalritia.core.model.animationMarketing.AMDoc;
import fr.zalritia.core.model.animationMarketing.AMDocContenu;
import fr.zalritia.core.model.articles.EncaissementLibre;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.articlesEffets.LMBVenteEffet;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.remises.RemisesInstanceObject;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
 * Several hooks do nothing or return neutral values at this level: handleSerialsOnUpdateQuantity,
 * isRetour, isRetourLibre, getNorme, getTypeOp, getOrdrePreparation and switchOffert.
 */
public abstract class LMBDocLineStandard extends LMBDocLineWithCarac implements WithLmUuid {

    /**
     * The ccm_* keys are written inside the object stored under CCM_INFORMATION in infos_supp, not
     * at the top level of infos_supp.
     */
    public static final String CCM_ARTICLES = "ccm_articles";
    public static final String CCM_DESIGNATION = "ccm_designation";
    public static final String CCM_INDIVIDUAL_NUMBER = "ccm_individual_number";
    private static final String CCM_INFORMATION = "ccm_informations";
    public static final String CCM_INFO_SUPP = "ccm_info_supp";
    public static final String CCM_MONTANT_REGLE = "ccm_montant_regle";
    public static final String CCM_MONTANT_RESTANT = "ccm_montant_restant";
    public static final String CCM_NB_ACCOMPTE = "ccm_nb_acompte";
    public static final String CCM_REF_COMMANDE = "ccm_ref_commande";
    public static final String CCM_REF_RETOUR = "ccm_ref_retour";
    public static final String CCM_SERIAL_NUMBER = "ccm_serial_number";
    public static final String CCM_TOTAL_COMMANDE = "ccm_total_commande";
    /**
     * These four keys hold JSON: the price detail, the quantity detail, the discount container and
     * the tax list.
     */
    public static final String DETAILS_PU = "details_pu";
    public static final String DETAILS_QTE = "details_qte";
    public static final String DETAIL_REMISES = "detail_remises";
    public static final String DETAIL_TAXES = "detail_taxes";
    public static final String INFOS_SUPP = "infos_supp";
    public static final String IS_CHIFFRE_AFFAIRES = "is_chiffre_affaires";
    public static final String MONTANT_ACHAT_HT = "montant_achat_ht";
    public static final String MONTANT_ACHAT_TTC = "montant_achat_ttc";
    public static final String NORME = "norme";
    public static final String QUANTITE = "qte";
    public static final String PU_HT = "pu_ht";
    public static final String PU_TTC = "pu_ttc";
    public static final String COMMENTAIRE = "commentaire";
    public static final String NUMERO_LIGNE = "numero_ligne";
    /**
     * MONTANT_TTC and MONTANT_HT store the totals after the global discount. The two
     * "hors_rem_globale" keys store the totals before it, which already include the unitaire and
     * ligne discounts.
     */
    public static final String MONTANT_TTC_HORS_REMISE = "montant_ttc_hors_rem_globale";
    public static final String MONTANT_HT_HORS_REMISE = "montant_ht_hors_rem_globale";
    public static final String MONTANT_TTC = "montant_ttc";
    public static final String MONTANT_HT = "montant_ht";
    public static final String MODE_CALCUL_2 = "mode_calcul";
    public static final String ID_TARIF = "id_tarif";
    public static final String LIBELLE_TICKET = "libelle_ticket";
    /**
     * Key in infos_supp for an object that maps each serial number to its activation flag;
     * addSmartboxSN and getSmartboxInfos read and write it.
     */
    private static final String SERIAL_NUMBER = "serails_number";

    /**
     * Chooses which unit price drives the totals. In TTC mode amounts start from pu_ttc and the HT
     * figures are derived from the TVA. In HT mode they start from pu_ht and the TTC figures are
     * derived.
     */
    protected LMDocument.MODE_CALCUL modeCALCUL;
    /**
     * pu_ht is derived from pu_ttc and the taxes by updatePuHtValue, so pu_ttc is the reference
     * price on every path except a JSON record that stores pu_ht explicitly.
     */
    private BigDecimal pu_ht, pu_ttc;
    private String comment;
    protected JSONObject infos_supp;
    private int numLine;
    private long idTarif;
    private boolean isChiffreAffaires = true;

    /**
     * Totals written by updateMontantsAfterRemises or read from JSON. "HorsRemiseGlobale" means
     * after the unitaire and ligne discounts but before the global one; "AvecRemiseGlobale"
     * includes the global discount too.
     */
    private BigDecimal montantHtHorsRemiseGlobale;
    private BigDecimal montantTtcHorsRemiseGlobale;
    private BigDecimal montantHtAvecRemiseGlobale;
    private BigDecimal montantTtcAvecRemiseGlobale;
    private BigDecimal montantHtHorsRemiseAM;
    private BigDecimal montantTtcHorsRemiseAM;
    private List<LMBTaxe> taxes;

    /**
     * Holds the line's discounts by instance type (unitaire, ligne, globale, multilignes) and
     * refreshes their amounts against this line.
     */
    protected RemisesInstanceObject remisesInstanceObject;

    private DetailPuObject detailPu;
    private DetailQteObject detailQte;
    /**
     * While false, updateMontants skips the refresh, so a series of edits can be made without
     * recomputing after each one. setEnable(true) recomputes once.
     */
    private boolean can = true;

    /**
     * Purchase unit prices. getMapForPersistency multiplies them by the quantity before storing
     * them.
     */
    private BigDecimal pa_ht;

    private BigDecimal pa_ttc;

    /**
     * Cleared by disableMajAttribut; while false, majAttribut neither deletes nor inserts
     * marketing attribute rows.
     */
    private boolean doMajAttribu = true;

    private String uuid;

    /**
     * Builds a line from a DetailLineHelper. pu_ttc and the price detail come from the helper,
     * while pu_ht starts from the article and is then rederived from pu_ttc and the taxes.
     */
    public LMBDocLineStandard(long idLine, LMDocument.MODE_CALCUL mode_calcul, LMBArticle article, DetailLineHelper detailLineHelper, BigDecimal quantity, String pComment,
                              List<LMBTaxe> taxes, List<DocLineCarac> caracsVente, int numLine, long idTarif) {
        super(idLine, null, article, quantity, caracsVente);
        this.modeCALCUL = mode_calcul;
        // Both unit prices are rounded HALF_UP to the price scale, so a helper price of 9.995
        // becomes 10.00 with two decimals.
        pu_ttc = detailLineHelper.getPuTtc().setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
        pu_ht = article.getPuHT().setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
        pa_ht = article.getPaHT();
        pa_ttc = article.getPaTTC();
        comment = pComment;
        remisesInstanceObject = new RemisesInstanceObject.Ligne(this);
        this.taxes = taxes;
        this.numLine = numLine;
        this.idTarif = idTarif;
        detailPu = detailLineHelper.getDetailPu();
        infos_supp = article.getInfoSuppForDocLine();

        isChiffreAffaires = article.isChiffreAffaires();

        // A promotional tariff adds its discount as a unitaire discount only when the promotions
        // feature is on and the helper actually carries a discount.
        if (detailPu instanceof DetailPuObject.TarifPromo && Fonctionnalites.tarifs.tarifsPromotions.get()) {
            if (detailLineHelper.getRemise() != null) {
                remisesInstanceObject.addRemise(RemiseInstanceType.unitaire, detailLineHelper.getRemise());
            }
        }

        // Amounts are computed before the uuid is generated and before pu_ht is rederived, then
        // computed again once pu_ht has been rederived.
        updateMontants();
        uuid = LMBUUID.generateUUID(this);
        // HT-mode totals read pu_ht, so this second pass brings the totals in line with the pu_ht
        // derived from pu_ttc and the taxes rather than the article's own HT price.
        updatePuHtValue();
        updateMontants();

    }

    /**
     * Same as the helper constructor, but the caller gives pu_ttc, the price detail and the uuid
     * directly, and no uuid is generated here.
     */
    public LMBDocLineStandard(long idLine, LMDocument.MODE_CALCUL mode_calcul, LMDocument.SourceAddArticle sourceAddArticle, LMBArticle article, BigDecimal pu_ttc, DetailPuObject detailPu, BigDecimal quantity, String pComment,
                              List<LMBTaxe> taxes, List<DocLineCarac> caracsVente, int numLine, long idTarif, String uuid) {
        super(idLine, sourceAddArticle, article, quantity, caracsVente);
        this.modeCALCUL = mode_calcul;
        this.pu_ttc = pu_ttc.setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
        this.pu_ht = article.getPuHT().setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
        this.pa_ht = article.getPaHT();
        this.pa_ttc = article.getPaTTC();
        comment = pComment;
        remisesInstanceObject = new RemisesInstanceObject.Ligne(this);
        this.taxes = taxes;
        this.numLine = numLine;
        this.idTarif = idTarif;
        this.detailPu = detailPu;
        infos_supp = article.getInfoSuppForDocLine();
        this.uuid = uuid;
        isChiffreAffaires = article.isChiffreAffaires();

        if (detailPu instanceof DetailPuObject.TarifPromo && Fonctionnalites.tarifs.tarifsPromotions.get()) {

            // No helper is passed in, so a new one is built from the article, quantity and tariff
            // just to get the promotional discount.
            DetailLineHelper detailLineHelper = new DetailLineHelper(article, quantity, idTarif);
            if (detailLineHelper.getRemise() != null) {
                remisesInstanceObject.addRemise(RemiseInstanceType.unitaire, detailLineHelper.getRemise());
            }
        }

        updateMontants();
        updatePuHtValue();
        updateMontants();
    }

    /**
     * Rebuilds a saved line from its JSON record; amounts, prices, taxes and discounts come from
     * the record, not from the article.
     */
    public LMBDocLineStandard(long idLine, LMDocument.MODE_CALCUL mode_calcul, JSONObject json) {
        super(idLine, json);
        // If the stored mode name can't be turned into an enum constant, the exception is caught
        // and the mode passed by the caller is used instead.
        try {
            this.modeCALCUL = LMDocument.MODE_CALCUL.valueOf(GetterUtil.getString(json, MODE_CALCUL_2));
        } catch (Exception e) {
            this.modeCALCUL = mode_calcul;
        }
        pu_ttc = GetterUtil.getBigDecimal(json, PU_TTC).setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
        taxes = LMBTaxe.fromString(GetterUtil.getString(json, DETAIL_TAXES));
        // Older records without pu_ht get it derived from pu_ttc and the taxes. That branch skips
        // the explicit price-scale rounding used for the stored value.
        if (json.has(PU_HT)) {
            pu_ht = GetterUtil.getBigDecimal(json, PU_HT).setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
        } else {
            pu_ht = Maths.getHTOf(pu_ttc, taxes);
        }
        montantHtAvecRemiseGlobale = GetterUtil.getBigDecimal(json, MONTANT_HT);
        montantTtcAvecRemiseGlobale = GetterUtil.getBigDecimal(json, MONTANT_TTC);
        montantHtHorsRemiseGlobale = GetterUtil.getBigDecimal(json, MONTANT_HT_HORS_REMISE);
        montantTtcHorsRemiseGlobale = GetterUtil.getBigDecimal(json, MONTANT_TTC_HORS_REMISE);
        montantHtHorsRemiseAM = GetterUtil.getBigDecimal(json, MONTANT_HT_HORS_REMISE);
        montantTtcHorsRemiseAM = GetterUtil.getBigDecimal(json, MONTANT_TTC_HORS_REMISE);
        pa_ht = GetterUtil.getBigDecimal(json, MONTANT_ACHAT_HT);
        pa_ttc = GetterUtil.getBigDecimal(json, MONTANT_ACHAT_TTC);
        comment = GetterUtil.getString(json, COMMENTAIRE);
        this.infos_supp = GetterUtil.getJson(json, INFOS_SUPP);
        numLine = GetterUtil.getInt(json, NUMERO_LIGNE);
        idTarif = GetterUtil.getLong(json, ID_TARIF);
        uuid = GetterUtil.getString(json, getUuidCol());

        // The discount container is rebuilt bound to this line, so later refreshes compute against
        // this line's prices.
        remisesInstanceObject = RemisesInstanceObject.Ligne.fromJSON(this, GetterUtil.getJson(json, DETAIL_REMISES));
        detailPu = DetailPuObject.fromJSON(GetterUtil.getJson(json, DETAILS_PU));
        detailQte = new DetailQteObject(GetterUtil.getJson(json, DETAILS_QTE));

        // The article is overwritten with the line's saved label, prices, purchase prices and
        // taxes, so code that reads the article sees the values that were sold, not the current
        // catalogue values.
        article.setData("ref_erp", GetterUtil.getLong(json, "ref_erp"));
        article.setLibelle(getLibelle());
        article.setPuTTC(this.pu_ttc.setScale(getPriceNbDecimales(), RoundingMode.HALF_UP));
        article.setPuHT(this.pu_ht.setScale(getPriceNbDecimales(), RoundingMode.HALF_UP));
        article.setPaHt(pa_ht);
        article.setPaTtc(pa_ttc);
        article.setListeTaxesVente(taxes);

        // Only a stored value of 1 counts as revenue; 0, a missing key or any other number gives
        // false.
        isChiffreAffaires = GetterUtil.getInt(json, IS_CHIFFRE_AFFAIRES) == 1;

        updateMontants();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; adding or reordering a field
     * on one side only breaks every read that follows it.
     */
    protected LMBDocLineStandard(Parcel in) {
        super(in);
        pu_ttc = (BigDecimal) in.readSerializable();
        pu_ht = (BigDecimal) in.readSerializable();
        comment = in.readString();
        numLine = in.readInt();
        idTarif = in.readLong();
        // This string form of the taxes is consumed only to keep the Parcel in step; readArrayList
        // below replaces it with the list written by writeList.
        taxes = LMBTaxe.fromString(in.readString());
        this.infos_supp = Utils.JSONUtils.getJSONObject(in.readString());

        modeCALCUL = LMDocument.MODE_CALCUL.get(in.readString());
        remisesInstanceObject = RemisesInstanceObject.Ligne.fromJSON(this, Utils.JSONUtils.getJSONObject(in.readString()));
        detailQte = new DetailQteObject(Utils.JSONUtils.getJSONObject(in.readString()));
        detailPu = DetailPuObject.fromJSON(Utils.JSONUtils.getJSONObject(in.readString()));
        taxes = in.readArrayList(LMBTaxe.class.getClassLoader());
        isChiffreAffaires = in.readInt() == 1;
    }

    /**
     * Delegates with an empty uuid, so the delegated constructor's amount passes run before the
     * uuid exists; the uuid is generated only after the line is fully built.
     */
    public LMBDocLineStandard(long idLine, LMDocument.MODE_CALCUL mode_calcul, LMDocument.SourceAddArticle sourceAddArticle, LMBArticle article, BigDecimal pu_ttc,
                              DetailPuObject detailPu, BigDecimal quantity, String pComment, List<LMBTaxe> taxes, List<DocLineCarac> caracsVente, int numLine, long idTarif) {
        this(idLine, mode_calcul, sourceAddArticle, article, pu_ttc, detailPu, quantity, pComment, taxes, caracsVente, numLine, idTarif, "");
        uuid = LMBUUID.generateUUID(this);
    }

    public void setModeCalcul(LMDocument.MODE_CALCUL mode) {
        this.modeCALCUL = mode;
        updateMontants();
    }

    public LMDocument.MODE_CALCUL getMode() {
        return this.modeCALCUL;
    }

    public boolean isPuStd() {
        return detailPu instanceof DetailPuObject.TarifStandart;
    }

    /**
     * The old quantity is read before the parent setter runs so that the delta is correct: going
     * from 3 to 5 passes +2, going from 5 to 3 passes -2.
     */
    @Override
    public void setQuantity(BigDecimal quantity) {
        BigDecimal oldQty = getQuantity();
        super.setQuantity(quantity);
        BigDecimal delta = quantity.subtract(oldQty);
        handleSerialsOnUpdateQuantity(delta);
        updateMontants();
    }

    protected void handleSerialsOnUpdateQuantity(BigDecimal delta) {

    }

    @Override
    public void setQteNbDecimales(int qteNbDecimales) {
        super.setQteNbDecimales(qteNbDecimales);
        updateMontants();
    }

    /**
     * The data map value and the field are ORed, so either one being set makes the line count as
     * revenue; a data value of 0 can't override a true field.
     */
    public final boolean isChiffreAffaires() {
        return getDataAsInt(IS_CHIFFRE_AFFAIRES) == 1 || this.isChiffreAffaires;
    }

    /**
     * Turning it off only stops future recomputation. Turning it back on recomputes at once, which
     * catches up with every change made in between.
     */
    public void setEnable(boolean enable) {
        this.can = enable;
        if (enable)
            updateMontants();
    }

    protected void updateMontants() {
        if (can) {
            remisesInstanceObject.refresh();
        }
    }

    /**
     * The instance types that updateMontantsAfterRemises subtracts before the global discount. A
     * new mutable list is returned each time.
     */
    public List<RemiseInstanceType> getManagedRemiseInstances() {
        return new ArrayList<>(Arrays.asList(RemiseInstanceType.unitaire, RemiseInstanceType.ligne));
    }

    /**
     * In TTC mode with pu_ttc 10.00 and quantity 3 the start is 30.00. Subtracting a 3.00 unitaire
     * and a 2.00 ligne discount gives 25.00 as the total before the global discount. A 5.00 global
     * discount then gives 20.00. The HT figures are derived from those TTC values through the TVA.
     */
    public void updateMontantsAfterRemises(RemisesInstanceObject instance) {
        remisesInstanceObject = instance;
        montantTtcHorsRemiseGlobale = getMontantTtcSansRemise();
        montantHtHorsRemiseGlobale = getMontantHtSansRemise();

        // Only the mode's own side is computed by subtraction; the other side is converted once at
        // the end with the single TVA from getTva, not with the full tax list.
        boolean doCalculTTC = getMode() == LMDocument.MODE_CALCUL.TTC;
        BigDecimal montantLigneTTC = (doCalculTTC ? getMontantTtcSansRemise() : getMontantHtSansRemise());
        for (RemiseInstanceType instanceType : getManagedRemiseInstances()) {
            BigDecimal montant = (doCalculTTC ? remisesInstanceObject.getMontantTTC(instanceType) : remisesInstanceObject.getMontantHT(instanceType));
            montantLigneTTC = Arrondis.substract(montantLigneTTC, montant);
            // Rounding after each subtraction keeps every intermediate total at the price scale
            // before the next discount is taken off.
            montantLigneTTC = montantLigneTTC.setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);
        }

        montantTtcHorsRemiseGlobale = (doCalculTTC ? montantLigneTTC : Maths.getTTCOf(montantLigneTTC, getTva()));
        montantHtHorsRemiseGlobale = (doCalculTTC ? Maths.getHTOf(montantLigneTTC, getTva()) : montantLigneTTC);

        // The global discount is subtracted from the figure already reduced by the unitaire and
        // ligne discounts, and on the same side (TTC or HT) as the mode.
        BigDecimal montantFin = (doCalculTTC ? Arrondis.substract(montantTtcHorsRemiseGlobale, remisesInstanceObject.getMontantTTC(RemiseInstanceType.globale)) : Arrondis.substract(montantHtHorsRemiseGlobale, remisesInstanceObject.getMontantHT(RemiseInstanceType.globale)));
        montantFin = montantFin.setScale(getPriceNbDecimales(), RoundingMode.HALF_UP);

        montantTtcAvecRemiseGlobale = (doCalculTTC ? montantFin : Maths.getTTCOf(montantFin, getTva()));
        montantHtAvecRemiseGlobale = (doCalculTTC ? Maths.getHTOf(montantFin, getTva()) : montantFin);
    }

    @Override
    public String getQteColName() {
        return QUANTITE;
    }

    public BigDecimal getPu() {
        return modeCALCUL == LMDocument.MODE_CALCUL.TTC ? getPuTtc() : getPuHt();
    }

    public BigDecimal getPuTtc() {
        return pu_ttc;
    }

    public BigDecimal getPu(boolean ttc) {
        return ttc ? pu_ttc : pu_ht;
    }

    /**
     * Per-unit price after the unitaire and ligne discounts, e.g. 10.00 with 1.00 and 0.50
     * per-unit discounts gives 8.50.
     */
    public BigDecimal getPuRemiseTTC() {
        return pu_ttc.add(getMontantRemiseUnitaireTTC().negate());
    }

    public BigDecimal getMontantAvecRemise() {
        return modeCALCUL == LMDocument.MODE_CALCUL.TTC ? getMontantTtc() : getMontantHt();
    }

    public BigDecimal getMontantSansRemises() {
        return modeCALCUL == LMDocument.MODE_CALCUL.TTC ? getMontantTtcSansRemise() : getMontantHtSansRemise();
    }

    public BigDecimal getMontantAvecRemise(boolean ttc) {
        return ttc ? getMontantTtc() : getMontantHt();
    }

    public BigDecimal getMontantSansRemise(boolean ttc) {
        return ttc ? getMontantTtcSansRemise() : getMontantHtSansRemise();
    }

    /**
     * The TTC and HT gross amounts are defined through each other. The mode decides which one is
     * the base, computed as unit price times quantity, and the other is converted from it. Neither
     * is rounded here.
     */
    public BigDecimal getMontantTtcSansRemise() {
        return modeCALCUL == LMDocument.MODE_CALCUL.TTC ? pu_ttc.multiply(getQuantity()) : Maths.getTTCOf(getMontantHtSansRemise(), getTva());
    }

    public BigDecimal getMontantHtSansRemise() {
        return modeCALCUL == LMDocument.MODE_CALCUL.HT ? pu_ht.multiply(getQuantity()) : Maths.getHTOf(getMontantTtcSansRemise(), getTva());
    }

    public BigDecimal getCalculatedPrice() {
        return getCalculatedPrice(true);
    }

    public DetailPuObject getDetailPu() {
        return detailPu;
    }

    /**
     * Menus and lines with components add the prices of their child lines, read from the database.
     * Other lines return their own unit price.
     */
    public BigDecimal getCalculatedPrice(boolean ttc) {
        if (isMenu() || hasComposants()) {
            return (ttc ? pu_ttc : pu_ht).add(getCalculatedPriceFor(getKeyValue(), ttc));
        }
        return ttc ? pu_ttc : pu_ht;
    }

    /**
     * Sums the stored unit price of each direct child of idLine, then descends into that child's
     * own children. The recursion ends at lines with no children. Example: a parent with children
     * at 0.00 and 1.50, where the 1.50 child has a 0.50 sub-line, gives 2.00.
     */
    private BigDecimal getCalculatedPriceFor(long idLine, boolean ttc) {
        BigDecimal calculated = BigDecimal.ZERO;
        String query = "SELECT " + (ttc ? PU_TTC : PU_HT) + ", " + getQteColName() + ", " + getKeyName() + " FROM " + getSqlTableName() + " WHERE " + getIdParentColName() + " = " + idLine;

        for (HashMap<String, Object> data : QueryExecutor.rawSelect(query)) {
            BigDecimal puLigne = GetterUtil.getBigDecimal(data.get(ttc ? PU_TTC : PU_HT));
            calculated = calculated.add(puLigne);

            long idChildren = GetterUtil.getLong(data.get(getKeyName()));
            BigDecimal puSousLigne = getCalculatedPriceFor(idChildren, ttc);
            calculated = calculated.add(puSousLigne);
        }
        return calculated;
    }

    /**
     * The first manual price switches the detail to TarifManuel, built from the price in force
     * before this call. If the detail is already manual, it is kept and its recorded price is not
     * changed. pu_ht and the totals then follow the new price.
     */
    public void setPuTtc(BigDecimal pu) {
        if (detailPu == null || (!(detailPu instanceof DetailPuObject.TarifManuel))) {
            detailPu = new DetailPuObject.TarifManuel(this.pu_ttc);
        }
        this.pu_ttc = pu;
        updatePuHtValue();
        updateMontants();
    }

    /**
     * Builds display labels: characteristics first, then one "supplement" entry for each
     * ComposantsAvec rule, then one "without" entry for each excluded component. Blank labels are
     * dropped at the end.
     */
    @Override
    public List<String> getCaracAndCompoStr(Context context) {
        List<String> list = getAllCaracsValues(true);
        for (DocLineComposition regle : getComposition()) {
            switch (regle.getRegle()) {
                case ComposantsAvec:
                    List<String> suppl = new ArrayList<>();
                    for (Long id : regle.getIds()) {
                        HashMap<String, Object> row = QueryExecutor.rawSelectById("SELECT lib, pu_ttc FROM " + getSqlTableName() + " WHERE " + getKeyName() + " = " + id);
                        if (row != null) {
                            BigDecimal puTTC = GetterUtil.getBigDecimal(row.get(PU_TTC));
                            // The "(+price)" suffix appears only for a component with a non-zero
                            // price on a top-level line (parent id ≤ 0); nested lines show the
                            // bare label.
                            if (puTTC.compareTo(BigDecimal.ZERO) != 0 && getIdParentLine() <= 0) {
                                suppl.add(row.get("lib") + " (+" + LMBPriceDisplay.getDisplayablePrice(puTTC, true) + ")");
                            } else {
                                suppl.add((String) row.get("lib"));
                            }
                        }
                    }
                    String strSuppl = CommonsCore.getResourceString(context, R.string.supplement) + " " + StringUtils.join(suppl, ", ");
                    list.add(strSuppl);
                    break;
                case ComposantsSans:
                    for (Long id : regle.getIds()) {
                        String strInclus = CommonsCore.getResourceString(context, R.string.keyword_without) + " " + QueryExecutor.rawSelectValue("SELECT lib FROM articles WHERE id_article = " + id);
                        list.add(strInclus);
                    }
                    break;
            }
        }

        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            if (StringUtils.isBlank(it.next())) {
                it.remove();
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return getQuantity() + " " + getLibelle();
    }

    public List<LMBTaxe> getTaxes() {
        return taxes;
    }

    /**
     * Called after every change to pu_ttc or the taxes. It doesn't refresh the totals, so callers
     * follow it with updateMontants.
     */
    private void updatePuHtValue() {
        pu_ht = Maths.getHTOf(pu_ttc, taxes);
    }

    public LMBTaxe getArticleTva() {
        return article.getTVA();
    }

    /**
     * Removes the last TVA entry found, mutating the same list held by the line. pu_ht is
     * recomputed through setTaxes, then the amounts are refreshed.
     */
    public void removeTva() {
        List<LMBTaxe> taxes = getTaxes();
        int tvaIndex = -1;
        for (int i = 0; i < taxes.size(); i++) {
            LMBTaxe c = taxes.get(i);
            if (c.isTva()) {
                tvaIndex = i;
            }
        }
        if (tvaIndex >= 0) {
            taxes.remove(tvaIndex);
            setTaxes(taxes);
            updateMontants();
        }
    }

    /**
     * A null TVA is ignored. The last tax whose ref_taxe starts with "TVA" is replaced in place,
     * at the same index. Without one, the new TVA goes first in the list. The line's own list is
     * changed, then pu_ht and the totals are recomputed.
     */
    public void upsertTVA(LMBTaxe newTva) {
        if (newTva == null)
            return;

        LMBTaxe tvaToRemove = null;

        for (int i = 0; i < taxes.size(); i++) {
            LMBTaxe taxe = taxes.get(i);
            if (taxe.getDataAsString("ref_taxe").startsWith("TVA")) {
                tvaToRemove = taxe;
            }
        }
        if (tvaToRemove != null) {
            int index = taxes.indexOf(tvaToRemove);
            taxes.set(index, newTva);
        } else {
            taxes.add(0, newTva);
        }
        setTaxes(taxes);

        updatePuHtValue();
        updateMontants();
    }

    /**
     * Sets the list and rederives pu_ht but leaves the totals alone; removeTva and upsertTVA
     * refresh them afterwards.
     */
    public void setTaxes(List<LMBTaxe> taxes) {
        this.taxes = taxes;
        updatePuHtValue();
    }

    /**
     * Returns the first TVA entry. A null or empty list is first replaced by a new empty list. The
     * 0 TVA returned when none is found is not added to the list.
     */
    public LMBTaxe getTva() {
        if (taxes == null || taxes.isEmpty()) {
            taxes = new ArrayList<>();
        }
        for (LMBTaxe taxe : taxes) {
            if (taxe != null && taxe.isTva()) {
                return taxe;
            }
        }
        return LMBTaxe.newTVA(0);
    }

    public BigDecimal getPuHt() {
        return pu_ht;
    }

    /**
     * Per-unit TTC discount of the unitaire and ligne scopes added together; getPuRemiseTTC
     * subtracts it from pu_ttc.
     */
    public BigDecimal getMontantRemiseUnitaireTTC() {
        return remisesInstanceObject.getMontantUnitaireTTC(RemiseInstanceType.unitaire).add(remisesInstanceObject.getMontantUnitaireTTC(RemiseInstanceType.ligne));
    }

    public void setRemisesInstanceObject(RemisesInstanceObject.Ligne r) {
        this.remisesInstanceObject = r;
    }

    public List<Remise> getRemises() {
        return remisesInstanceObject.getRemises(RemiseInstanceType.unitaire);
    }

    public List<Remise> getRemises(RemiseInstanceType... instances) {
        return remisesInstanceObject.getRemises(instances);
    }

    public List<Remise> getRemises(RemiseInstanceType type) {
        return remisesInstanceObject.getRemises(type);
    }

    public List<Remise> getRemises(RemiseInstanceType type, Remise.Origine origine) {
        return remisesInstanceObject.getRemises(type, origine);
    }

    public BigDecimal getTotalRemiseAmtTTC() {
        return remisesInstanceObject.getMontantTTC();
    }

    /**
     * The rate is taken in percent before the division, which keeps the scale of the discount and
     * rounds down. With two-decimal amounts, 123.00 / 10.00 gives 12.30. A zero price returns 0
     * instead of dividing by zero.
     */
    public BigDecimal getRemiseTaux() {
        BigDecimal remise = getTotalRemiseAmtTTC();
        BigDecimal prix = getMontantTtcSansRemise();
        if (prix.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return remise.multiply(new BigDecimal(100)).divide(prix, remise.scale(), RoundingMode.FLOOR);
    }

    public BigDecimal getTotalRemiseHt() {
        return remisesInstanceObject.getMontantHT();
    }

    public BigDecimal getTotalRemises(boolean ttc, RemiseInstanceType... instances) {
        BigDecimal totalRemises = BigDecimal.ZERO;
        for (RemiseInstanceType instance : instances) {
            totalRemises = totalRemises.add(ttc ? remisesInstanceObject.getMontantTTC(instance) : remisesInstanceObject.getMontantHT(instance));
        }
        return totalRemises;
    }

    public BigDecimal getTotalRemises(boolean ttc, List<Remise.Origine> origines, RemiseInstanceType... instances) {
        BigDecimal totalRemises = BigDecimal.ZERO;
        for (RemiseInstanceType instance : instances) {
            totalRemises = totalRemises.add(ttc ? remisesInstanceObject.getMontantTTC(instance, origines) : remisesInstanceObject.getMontantHT(instance, origines));
        }
        return totalRemises;
    }

    public BigDecimal getTotalRemiseAm(boolean ttc, boolean onlyApplicable, Long idAm) {
        return getTotalRemiseAm(ttc, onlyApplicable, idAm, RemiseInstanceType.unitaire, RemiseInstanceType.ligne, RemiseInstanceType.globale, RemiseInstanceType.multilignes);
    }

    /**
     * Gathers the AM-origin discounts of the given scopes and sorts them by Remise.compare in
     * reverse order. It then sums them in that order up to the first one from marketing action
     * idAm. That discount is included only when onlyApplicable is true, and the sum stops there.
     * With sorted amounts 2, 3 (idAm) and 1 the result is 5 or 2. If no discount matches, all of
     * them are summed.
     */
    public BigDecimal getTotalRemiseAm(boolean ttc, boolean onlyApplicable, Long idAm, RemiseInstanceType... instances) {
        BigDecimal totalRemises = BigDecimal.ZERO;
        List<Remise> remiseWithAm = new ArrayList<>();
        for (RemiseInstanceType instance : instances) {
            remiseWithAm.addAll(remisesInstanceObject.getRemises(instance, Remise.Origine.REMISE_AM));
        }
        Collections.sort(remiseWithAm, new Comparator<Remise>() {
            @Override
            public int compare(Remise o1, Remise o2) {
                return o2.compare(o1);
            }
        });
        for (Remise remise : remiseWithAm) {

            if (remise instanceof Remise.RemiseAM && ((Remise.RemiseAM) remise).getIdAm() == idAm.longValue()) {
                if (onlyApplicable) {
                    totalRemises = totalRemises.add(remise.getMontant(ttc));
                }
                break;
            }
            totalRemises = totalRemises.add(remise.getMontant(ttc));
        }

        return totalRemises;
    }

    /**
     * For the unitaire scope, the global and ligne AM discounts count in full, and the unitaire
     * ones only up to marketing action idAm, with the same sort and stop rule as getTotalRemiseAm.
     */
    public BigDecimal getTotalRemiseAmForUnitaire(boolean ttc, boolean onlyApplicable, Long idAm) {
        BigDecimal totalRemises = BigDecimal.ZERO;
        totalRemises = totalRemises.add(getTotalRemiseAmForType(ttc, false, onlyApplicable, idAm, RemiseInstanceType.globale));
        totalRemises = totalRemises.add(getTotalRemiseAmForType(ttc, false, onlyApplicable, idAm, RemiseInstanceType.ligne));
        totalRemises = totalRemises.add(getTotalRemiseAmForType(ttc, true, onlyApplicable, idAm, RemiseInstanceType.unitaire));
        return totalRemises;
    }

    /**
     * For the ligne scope, the global AM discounts count in full and the ligne ones up to idAm;
     * unitaire discounts are left out.
     */
    public BigDecimal getTotalRemiseAmForLigne(boolean ttc, boolean onlyApplicable, Long idAm) {
        BigDecimal totalRemises = BigDecimal.ZERO;
        totalRemises = totalRemises.add(getTotalRemiseAmForType(ttc, false, onlyApplicable, idAm, RemiseInstanceType.globale));
        totalRemises = totalRemises.add(getTotalRemiseAmForType(ttc, true, onlyApplicable, idAm, RemiseInstanceType.ligne));
        return totalRemises;
    }

    public BigDecimal getTotalRemiseAmForGlobale(boolean ttc, boolean onlyApplicable, Long idAm) {
        BigDecimal totalRemises = BigDecimal.ZERO;
        totalRemises = totalRemises.add(getTotalRemiseAmForType(ttc, true, onlyApplicable, idAm, RemiseInstanceType.globale));
        return totalRemises;
    }

    /**
     * With strictAM false, every AM discount of the type is summed and idAm is ignored. With
     * strictAM true, summing stops at the discount from idAm, which is included only when
     * onlyApplicable is true.
     */
    public BigDecimal getTotalRemiseAmForType(boolean ttc, boolean strictAM, boolean onlyApplicable, Long idAm, RemiseInstanceType type) {
        BigDecimal totalRemises = BigDecimal.ZERO;
        List<Remise> remiseWithAm = new ArrayList<>(remisesInstanceObject.getRemises(type, Remise.Origine.REMISE_AM));
        Collections.sort(remiseWithAm, new Comparator<Remise>() {
            @Override
            public int compare(Remise o1, Remise o2) {
                return o2.compare(o1);
            }
        });
        for (Remise remise : remiseWithAm) {

            if (strictAM) {
                if (remise instanceof Remise.RemiseAM && ((Remise.RemiseAM) remise).getIdAm() == idAm.longValue()) {
                    if (onlyApplicable) {
                        totalRemises = totalRemises.add(remise.getMontant(ttc));
                    }
                    break;
                } else {
                    totalRemises = totalRemises.add(remise.getMontant(ttc));
                }
            } else {
                totalRemises = totalRemises.add(remise.getMontant(ttc));
            }
        }

        return totalRemises;
    }

    /**
     * Unit TTC price minus the container's per-unit TTC discount, asked for without naming an
     * instance type.
     */
    public BigDecimal getUnitaryLineAmt() {
        BigDecimal pu = pu_ttc;
        return pu.subtract(remisesInstanceObject.getMontantUnitaireTTC());
    }

    public void setRemises(List<Remise> remises) {
        setRemises(RemiseInstanceType.unitaire, remises);
    }

    public void setRemises(RemiseInstanceType typeInstance, List<Remise> remises) {
        remisesInstanceObject.setRemises(typeInstance, remises);
        updateMontants();
    }

    public void addRemise(Remise remise) {
        addRemise(RemiseInstanceType.unitaire, remise);
    }

    /**
     * A unitaire discount whose quantity differs from the line quantity, or a spread discount, is
     * moved to the ligne scope. A fixed-amount value is then scaled by its quantity: 1.50 off on 2
     * units becomes a 3.00 ligne discount. Otherwise the discount's quantity is cleared. The
     * passed Remise object itself is changed.
     */
    public void addRemise(RemiseInstanceType typeInstance, Remise remise) {
        if ((typeInstance == RemiseInstanceType.unitaire && remise.getQte() != null && remise.getQte().compareTo(getQuantity()) != 0) || remise.isRemiseRepartie()) {
            typeInstance = RemiseInstanceType.ligne;
            if (remise.getType().equals(Remise.Type.MONTANT)) {
                remise.setValue(remise.getValue().multiply(remise.getQte()));
            }
        } else {
            remise.setQte(null);
        }
        remisesInstanceObject.addRemise(typeInstance, remise);
        // A global discount triggers the container's refresh directly, which bypasses the `can`
        // flag; the other scopes go through updateMontants.
        if (typeInstance == RemiseInstanceType.globale) {
            remisesInstanceObject.refresh();
        } else {
            updateMontants();
        }
    }

    public void addRemises(RemiseInstanceType typeInstance, List<Remise> remises) {
        remisesInstanceObject.addRemises(typeInstance, remises);
        updateMontants();
    }

    /**
     * Removes at most one discount from each of the unitaire, ligne and multilignes scopes, the
     * first whose marketing effect id matches. Each removal already refreshes and saves the
     * discounts, and a last refresh follows.
     */
    public void removeRemiseAMEffet(long idAmEffet) {
        for (Remise remise : getRemises(RemiseInstanceType.unitaire)) {
            if (remise instanceof Remise.RemiseAM && ((Remise.RemiseAM) remise).getIdAmEffet() == idAmEffet) {
                removeRemise(RemiseInstanceType.unitaire, remise);
                break;
            }
        }
        for (Remise remise : getRemises(RemiseInstanceType.ligne)) {
            if (remise instanceof Remise.RemiseAM && ((Remise.RemiseAM) remise).getIdAmEffet() == idAmEffet) {
                removeRemise(RemiseInstanceType.ligne, remise);
                break;
            }
        }
        for (Remise remise : getRemises(RemiseInstanceType.multilignes)) {
            if (remise instanceof Remise.RemiseAM && ((Remise.RemiseAM) remise).getIdAmEffet() == idAmEffet) {
                removeRemise(RemiseInstanceType.multilignes, remise);
                break;
            }
        }
        remisesInstanceObject.refresh();
    }

    /**
     * Every removal path ends in onRemiseRemoved, so the saved discount detail follows the change
     * at once when the line is already stored.
     */
    public void removeRemise(RemiseInstanceType typeInstance, Remise.Origine origine) {
        remisesInstanceObject.removeRemises(typeInstance, origine);
        remisesInstanceObject.refresh();
        onRemiseRemoved();
    }

    /**
     * A new row gets its marketing attribute rows and triggers the sales effects for an added
     * article, and the KPI timer measures both.
     */
    @Override
    protected void onRowInsertedInDatabase() {
        super.onRowInsertedInDatabase();
        Log_Kpi log_kpi = new Log_Kpi(Log_Kpi.KpiMetrics.ADD_LINE);
        majAttribut(false);
        LMBVenteEffet.onArticleAdded(this);
        log_kpi.end();
    }

    @Override
    protected void onRowUpdatedInDatabase() {
        super.onRowUpdatedInDatabase();
        majAttribut(true);
        LMBVenteEffet.onArticleUpdated(this);
    }

    /**
     * Deleting the row also deletes its marketing attribute rows before the sales effects for a
     * removed article run.
     */
    @Override
    protected void onRowDeletedFromDatabase() {
        super.onRowDeletedFromDatabase();
        Log_Kpi log_kpi = new Log_Kpi(Log_Kpi.KpiMetrics.REMOVE_LINE);
        deleteAttribut();
        LMBVenteEffet.onArticleRemoved(this);
        log_kpi.end();
    }

    public void removeRemise(RemiseInstanceType typeInstance, Remise remise) {
        remisesInstanceObject.removeRemise(typeInstance, remise);
        remisesInstanceObject.refresh();
        onRemiseRemoved();
    }

    public void removeRemise(List<RemiseInstanceType> instances, Remise remise) {
        remisesInstanceObject.removeRemise(instances, remise);
        remisesInstanceObject.refresh();
        onRemiseRemoved();
    }

    /**
     * Clears the unitaire, ligne and multilignes discounts but keeps AM-origin ones; global
     * discounts are not touched.
     */
    public void removeRemises() {
        List<RemiseInstanceType> instances = new ArrayList<>();
        instances.add(RemiseInstanceType.unitaire);
        instances.add(RemiseInstanceType.ligne);
        instances.add(RemiseInstanceType.multilignes);
        remisesInstanceObject.removeAllNonAMRemises(instances);
        onRemiseRemoved();
    }

    /**
     * Recomputes the totals, then writes only the detail_remises column for a line already saved
     * (key > 0); an unsaved line is changed in memory only. Runs synchronized on this line.
     */
    private synchronized void onRemiseRemoved() {
        updateMontants();
        if (getKeyValue() > 0) {
            ContentValues values = new ContentValues();
            values.put(DETAIL_REMISES, remisesInstanceObject.toJson().toString());
            DatabaseMaster.getInstance().update(getSqlTableName(), values, getKeyName() + " = " + getKeyValue());
        }
    }

    public List<Remise> duplicateRemise(RemiseInstanceType... instanceTypes) {
        List<Remise> remises = new ArrayList<>();
        for (RemiseInstanceType instanceType : instanceTypes) {
            remises.addAll(remisesInstanceObject.duplicate(instanceType));
        }
        return remises;
    }

    /**
     * TTC gross amount minus the unitaire discounts only, whatever the mode; ligne and global
     * discounts are ignored.
     */
    public BigDecimal getMontantAfterUnitaire() {
        BigDecimal montant = getMontantTtcSansRemise();
        BigDecimal remise = remisesInstanceObject.getMontantTTC(RemiseInstanceType.unitaire);
        return Arrondis.substract(montant, remise);
    }

    public BigDecimal getMontant(boolean ttc) {
        return ttc ? getMontantTtc() : getMontantHt();
    }

    /**
     * Total after the unitaire and ligne discounts but before the global one;
     * getMontantTtcWithGlobale includes it.
     */
    public BigDecimal getMontantTtc() {
        return montantTtcHorsRemiseGlobale;
    }

    public BigDecimal getMontantHt() {
        return montantHtHorsRemiseGlobale;
    }

    public BigDecimal getMontantTtcWithGlobale() {
        return montantTtcAvecRemiseGlobale;
    }

    public BigDecimal getMontantHtWithGlobale() {
        return montantHtAvecRemiseGlobale;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setNumLine(int numLine) {
        this.numLine = numLine;
    }

    public int getNumLine() {
        return numLine;
    }

    /**
     * Nothing happens when the tariff is unchanged. The free-entry article keeps its typed price.
     * Any other article switches to the standard detail for the new tariff and reloads its price.
     */
    public void setIdTarif(long idTarif) {
        if (this.idTarif != idTarif) {
            this.idTarif = idTarif;
            if (article.getKeyValue() != EncaissementLibre.getEncaissementLibre().getKeyValue()) {
                detailPu = new DetailPuObject.TarifStandart(idTarif);
                refreshPuFromArticle();
            }
        }
    }

    public void setInfos_supp(JSONObject infos_supp) {
        this.infos_supp = infos_supp;
    }

    /**
     * Creates infos_supp on first use. A JSONException from put is printed and the value is not
     * stored.
     */
    public void addInfos_supp(String key, Object value) {
        if (infos_supp == null) {
            infos_supp = new JSONObject();
        }
        try {
            infos_supp.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges into the existing serial-number object, so several serials build up and adding the
     * same serial again replaces its flag.
     */
    public void addSmartboxSN(String sn, Boolean activate) {
        if (infos_supp == null) {
            infos_supp = new JSONObject();
        }
        try {
            JSONObject smartboxSN = new JSONObject();
            if (infos_supp.has(SERIAL_NUMBER)) {
                smartboxSN = infos_supp.getJSONObject(SERIAL_NUMBER);
            }
            smartboxSN.put(sn, activate);
            infos_supp.put(SERIAL_NUMBER, smartboxSN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives one message per stored serial: activated ones name the serial, others give a fixed
     * text. A missing serial object makes getJSONObject throw, which is caught and yields an empty
     * list.
     */
    public List<String> getSmartboxInfos(Context context) {
        List<String> infoSupp = new ArrayList<>();
        try {
            JSONObject smartboxSN = infos_supp.getJSONObject(SERIAL_NUMBER);
            Iterator<String> iteratorKeys = smartboxSN.keys();
            while (iteratorKeys.hasNext()) {
                try {
                    String sn = iteratorKeys.next();
                    if (smartboxSN.getBoolean(sn)) {
                        infoSupp.add(context.getString(R.string.coffret_activated, sn));
                    } else {
                        infoSupp.add(context.getString(R.string.coffret_not_activated));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infoSupp;
    }

    /**
     * Shallow merge: each top-level key of the argument is copied over, and the argument's value
     * wins when both have the key.
     */
    public void addInfos_supp(JSONObject uneEntreINfos_supp) {
        if (infos_supp == null) {
            infos_supp = new JSONObject();
        }
        Iterator<String> iteratorKeys = uneEntreINfos_supp.keys();
        while (iteratorKeys.hasNext()) {
            String key = iteratorKeys.next();
            try {
                infos_supp.put(key, uneEntreINfos_supp.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getInfos_supp() {
        return infos_supp;
    }

    public Object getInfoSupp(String key) {
        if (infos_supp == null) {
            return null;
        }
        return Utils.JSONUtils.get(infos_supp, key);
    }

    public long getIdTarif() {
        return idTarif;
    }

    public boolean haveRemise() {
        return !remisesInstanceObject.isEmpty();
    }


    /**
     * The counts differ when at least one global discount has an origin other than fidelity. Ligne
     * or unitaire discounts of any origin also give true; multilignes discounts are not checked.
     */
    public boolean haveRemiseNotFid() {
        List<Remise> lesRemisesGlobale = remisesInstanceObject.getRemises(RemiseInstanceType.globale, Remise.Origine.REMISE_FIDELITE);
        List<Remise> lesRemise = remisesInstanceObject.getRemises(RemiseInstanceType.globale);
        if (lesRemisesGlobale.size() != lesRemise.size()) {
            return true;
        }
        return haveRemiseLigne() || haveRemiseUnitaire();
    }

    public boolean haveRemiseUnitaire() {
        return remisesInstanceObject.haveRemise(RemiseInstanceType.unitaire);
    }

    public boolean haveRemiseLigne() {
        return remisesInstanceObject.haveRemise(RemiseInstanceType.ligne);
    }

    public boolean haveRemiseGlobale() {
        return remisesInstanceObject.haveRemise(RemiseInstanceType.globale);
    }

    /**
     * Replaces the whole order object in infos_supp. A null order stores an empty object, which
     * containsOperationCCM still counts as present.
     */
    public void addCCMCommande(GLClientCommande commandeCommunity) {
        JSONObject jsonObject = new JSONObject();
        if (commandeCommunity != null) {
            Utils.JSONUtils.put(jsonObject, CCM_REF_COMMANDE, commandeCommunity.getRef());
            Utils.JSONUtils.put(jsonObject, CCM_MONTANT_RESTANT, commandeCommunity.getAmount());
            Utils.JSONUtils.put(jsonObject, CCM_NB_ACCOMPTE, commandeCommunity.getNbAcompte());
            Utils.JSONUtils.put(jsonObject, CCM_TOTAL_COMMANDE, commandeCommunity.getMontantTotal());
            Utils.JSONUtils.put(jsonObject, CCM_MONTANT_REGLE, commandeCommunity.getMontantRegle());

            if (!commandeCommunity.getCCMIdentificationDatas().isEmpty()) {
                JSONArray listIdentifiants = new JSONArray();
                for (GLClientCommande.CCMIdentificationDatas identification : commandeCommunity.getCCMIdentificationDatas()) {
                    JSONObject identifiant = new JSONObject();

                    Utils.JSONUtils.put(identifiant, CCM_DESIGNATION, identification.articleName);
                    Utils.JSONUtils.put(identifiant, CCM_SERIAL_NUMBER, identification.serialNumber);
                    Utils.JSONUtils.put(identifiant, CCM_INDIVIDUAL_NUMBER, identification.individualNumber);

                    listIdentifiants.put(identifiant);
                }
                Utils.JSONUtils.put(jsonObject, CCM_INFO_SUPP, listIdentifiants);
            }
            Utils.JSONUtils.put(jsonObject, CCM_ARTICLES, commandeCommunity.getJSONArticles());
        }

        Utils.JSONUtils.put(infos_supp, CCM_INFORMATION, jsonObject);
    }

    /**
     * Runs only when no order object is stored yet, so order details written earlier are kept. The
     * return file reference is stored even when the order is null.
     */
    public void addCCMRetour(GLClientCommande commandeCommunity, String refFichier) {
        if (!infos_supp.has(CCM_INFORMATION)) {
            JSONObject jsonObject = new JSONObject();
            if (commandeCommunity != null) {
                Utils.JSONUtils.put(jsonObject, CCM_REF_COMMANDE, commandeCommunity.getRef());
                Utils.JSONUtils.put(jsonObject, CCM_MONTANT_RESTANT, commandeCommunity.getAmount());
                Utils.JSONUtils.put(jsonObject, CCM_NB_ACCOMPTE, commandeCommunity.getNbAcompte());
            }

            Utils.JSONUtils.put(jsonObject, CCM_REF_RETOUR, refFichier);
            Utils.JSONUtils.put(infos_supp, CCM_INFORMATION, jsonObject);
        }
    }

    public boolean containsOperationCCM() {
        return getInfos_supp().has(CCM_INFORMATION);
    }

    /**
     * Compares the given reference with the stored ccm_ref_commande; refCommande must not be null
     * because equals is called on it.
     */
    @Override
    public boolean containsOperationCCM(String refCommande) {
        if (!getInfos_supp().has(CCM_INFORMATION)) {
            return false;
        } else {
            JSONObject ccm = Utils.JSONUtils.getJSONObject(infos_supp, CCM_INFORMATION);
            return refCommande.equals(Utils.JSONUtils.getString(ccm, CCM_REF_COMMANDE));
        }
    }

    public JSONObject getJSONCCM() {
        return Utils.JSONUtils.getJSONObject(infos_supp, CCM_INFORMATION);
    }

    /**
     * Only unitaire discounts from a discount code count. The sums are compared by value, so
     * 10.00 and 10.0 match.
     */
    public boolean isOffert() {
        List<Remise> remisesOffertes = getRemises(RemiseInstanceType.unitaire, Remise.Origine.CODE_REMISE);
        BigDecimal montantOffert = BigDecimal.ZERO;
        for (Remise remise : remisesOffertes) {
            montantOffert = montantOffert.add(remise.getMontantTTC());
        }
        return montantOffert.compareTo(getMontantTtcSansRemise()) == 0;
    }

    /**
     * Reads the stored uuid and copies it into the data map. A line with no key (≤ 0) returns an
     * empty string and the uuid field is left unchanged.
     */
    @Override
    public String getLmUuidFromDB() {
        if (getKeyValue() > 0) {
            String query = "SELECT " + getUuidCol() + " FROM " + getSqlTableName() + " WHERE " + getKeyName() + " = " + getKeyValue();
            String ref = QueryExecutor.rawSelectValue(query);
            setData(getUuidCol(), ref);
            return ref;
        }
        return "";
    }

    /**
     * The field is always updated; the column is written only when the line already has a key.
     */
    @Override
    public void saveLmUuidToDB(String refInterneParc) {
        this.uuid = refInterneParc;
        if (getKeyValue() > 0) {
            String query = "UPDATE " + getSqlTableName() + " SET " + getUuidCol() + " = '" + refInterneParc + "' WHERE " + getKeyName() + " = " + getKeyValue();
            QueryExecutor.rawQuery(query);
        }
    }

    @Override
    public String getLmUuidFromData() {
        return getLmUuid();
    }

    @Override
    public String getLmUuid() {
        return uuid;
    }

    /**
     * Needs the four totals to be computed first, because toPlainString is called on each. Plain
     * strings avoid exponent forms, so 1E+1 is stored as "10".
     */
    @Override
    public Map<String, Object> getMapForPersistency() {
        Map<String, Object> map = super.getMapForPersistency();
        map.put(COMMENTAIRE, comment);
        map.put(PU_HT, pu_ht.toPlainString());
        map.put(PU_TTC, pu_ttc.toPlainString());
        map.put(NUMERO_LIGNE, numLine);
        map.put(ID_TARIF, idTarif);
        map.put(IS_CHIFFRE_AFFAIRES, isChiffreAffaires ? 1 : 0);
        map.put(MONTANT_HT, montantHtAvecRemiseGlobale.toPlainString());
        map.put(MONTANT_TTC, montantTtcAvecRemiseGlobale.toPlainString());
        map.put(MONTANT_HT_HORS_REMISE, montantHtHorsRemiseGlobale.toPlainString());
        map.put(MONTANT_TTC_HORS_REMISE, montantTtcHorsRemiseGlobale.toPlainString());

        // Purchase totals are unit price times quantity, e.g. pa_ht 4.20 with quantity 3 stores
        // 12.60.
        BigDecimal montantAchatHtTotal = GetterUtil.getBigDecimal(pa_ht).multiply(getQuantity());
        BigDecimal montantAchatTtcTotal = GetterUtil.getBigDecimal(pa_ttc).multiply(getQuantity());
        map.put(MONTANT_ACHAT_HT, montantAchatHtTotal.toPlainString());
        map.put(MONTANT_ACHAT_TTC, montantAchatTtcTotal.toPlainString());

        // If the tax list can't be turned into JSON, the error is printed and detail_taxes is left
        // out of the map.
        try {
            map.put(DETAIL_TAXES, new JSONArrayParcelable(LMBTaxe.toJSONArray(taxes).toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        map.put(getUuidCol(), getLmUuid());
        if (detailPu != null) {
            map.put(DETAILS_PU, detailPu.toJson());
        }
        map.put(DETAIL_REMISES, remisesInstanceObject.toJson());

        return map;
    }

    /**
     * The parent's EDI map is overlaid with the full persistence map, and the line is tagged as an
     * article line.
     */
    @Override
    public Map<String, Object> getSubMapForEDI() {
        Map<String, Object> mapForEdi = super.getSubMapForEDI();
        mapForEdi.putAll(getMapForPersistency());
        mapForEdi.put("type_of_line", "article");
        mapForEdi.put(getUuidCol(), getLmUuid());
        return mapForEdi;
    }

    @Override
    public boolean isSameAs(LMBDocLine lineToComp, boolean testSuperQty, boolean testCarac) {
        return this.isSameAs(lineToComp, testSuperQty, testCarac, false);
    }

    /**
     * The checks run from cheapest to broadest. Lines match only if both or neither are fully
     * offered, the parent checks pass, the unitaire discounts match, neither is a return, and the
     * comment, article TTC price, tariff and TVA are equal. A return line never matches.
     * testRemises is passed on as the update flag of hasSameRemises.
     */
    public boolean isSameAs(LMBDocLine lineToComp, boolean testSuperQty, boolean testCarac, boolean testRemises) {
        if (!(lineToComp instanceof LMBDocLineStandard)) {
            return false;
        }
        LMBDocLineStandard ds = (LMBDocLineStandard) lineToComp;

        //Détéction offert
        boolean offert = this.isOffert();
        boolean autreOffert = ds.isOffert();
        if (offert && !autreOffert) {
            return false;
        }
        if (!offert && autreOffert) {
            return false;
        }

        if (!super.isSameAs(lineToComp, testSuperQty, testCarac)) {
            return false;
        }
        if (!hasSameRemises(ds, testRemises)) {
            return false;
        }
        if (isRetourLibre()) {
            return false;
        }
        if (isRetour()) {
            return false;
        }
        if (!StringUtils.equals(getComment(), ds.getComment())) {
            return false;
        }
        // This compares the articles' TTC prices, not the lines' pu_ttc, so two lines with
        // different manual prices on the same article can still pass this check.
        if (this.article.getPuTTC().compareTo(ds.getArticle().getPuTTC()) != 0) {
            return false;
        }
        if (this.getIdTarif() != ds.getIdTarif()) {
            return false;
        }
        if (!getTva().isSameAs(ds.getTva())) {
            return false;
        }
        return true;
    }

    /**
     * Takes the taxes of the reloaded article only when the reload returns one; pu_ht and the
     * totals are not recomputed here.
     */
    public void refreshTaxeFromArticle() {
        if (reloadFullArticle() != null) {
            this.taxes = getArticle().getTaxes();
        }
    }

    /**
     * A ComposantVariable component is priced at zero. Other lines take the article price for the
     * current tariff and quantity, so a quantity change can change the unit price.
     */
    public void refreshPuFromArticle() {
        if (getArticle() != null) {
            if (isComposant(ArticleComposition.Regle.ComposantVariable)) {
                pu_ttc = BigDecimal.ZERO;
            } else {
                pu_ttc = getArticle().getPuTTC(getIdTarif(), getQuantity());
            }
            updatePuHtValue();

            updateMontants();
        }
    }

    @Override
    public boolean isSameAs(LMBDocLine lineToComp, boolean testSuperQty) {
        return isSameAs(lineToComp, testSuperQty, true);
    }

    /**
     * Looser match: the offered status must agree, the parent's lazy check must pass, and the TTC
     * prices including components and the TVA must be equal; comments and discounts are not
     * compared.
     */
    @Override
    public boolean isSameAsLazy(LMBDocLine lineToComp) {
        if (!(lineToComp instanceof LMBDocLineStandard)) {
            return false;
        }
        if ((this.isOffert() && !((LMBDocLineStandard) lineToComp).isOffert()) ||
                (!this.isOffert() && ((LMBDocLineStandard) lineToComp).isOffert())) {
            return false;
        }
        LMBDocLineStandard line = (LMBDocLineStandard) lineToComp;
        if (super.isSameAsLazy(lineToComp) && getCalculatedPrice().compareTo(line.getCalculatedPrice()) == 0 && getTva().isSameAs(line.getTva())) {
            return true;
        }
        return false;
    }

    public boolean hasSameRemises(LMBDocLineStandard lsd) {
        return hasSameRemises(lsd, false);
    }

    /**
     * Only the unitaire scope is compared with the other line's unitaire discounts; the flag is
     * passed on to the container.
     */
    public boolean hasSameRemises(LMBDocLineStandard lsd, boolean updateRemises) {
        List<Remise> remisesADDS = lsd.getRemises();
        return remisesInstanceObject.hasSameRemises(RemiseInstanceType.unitaire, remisesADDS, updateRemises);
    }

    /**
     * The write order must match the Parcel constructor. The taxes are written twice, as a string
     * and as a list, because the reader consumes both.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeSerializable(pu_ttc);
        parcel.writeSerializable(pu_ht);
        parcel.writeString(comment);
        parcel.writeInt(numLine);
        parcel.writeLong(idTarif);
        parcel.writeString(taxes.toString());
        parcel.writeString(infos_supp.toString());
        parcel.writeString(modeCALCUL.name());
        parcel.writeString(remisesInstanceObject.toJson().toString());
        // A null detail is written as an empty JSON object, so the reader always gets text it can
        // parse.
        parcel.writeString(getDetailQteJSONObject().toString());
        parcel.writeString(getDetailPuJSONObject().toString());
        parcel.writeList(taxes);
        parcel.writeInt(isChiffreAffaires ? 1 : 0);
    }

    private JSONObject getDetailQteJSONObject() {
        JSONObject jsonObject = null;
        if (detailQte == null) {
            jsonObject = new JSONObject();
        } else {
            jsonObject = detailQte.toJson();
        }
        return jsonObject;
    }

    private JSONObject getDetailPuJSONObject() {
        JSONObject jsonObject = null;
        if (detailPu == null) {
            jsonObject = new JSONObject();
        } else {
            jsonObject = detailPu.toJson();
        }
        return jsonObject;
    }

    /**
     * Forces a new uuid and copies it into the data map; the database column is not written here.
     */
    @Override
    public String recreateUuidLm() {
        uuid = LMBUUID.hardGenerateUUID(this);
        setData(getUuidCol(), uuid);
        return uuid;
    }

    public void fillTableAttribut() {
        majAttribut(false);
    }

    public void disableMajAttribut() {
        doMajAttribu = false;
    }

    /**
     * Only acts when updates are enabled and the line belongs to the document held as current. A
     * quantity ≤ 0 only deletes. Otherwise all rows for the line are deleted and rebuilt from the
     * fully loaded article, so rows are never doubled, and they are inserted in one batch.
     */
    private void majAttribut(boolean update) {
        //Si l'ID document est différent de l'id document actuellement dans le holder, ça veut dire qu'on charge
        // un document en BDD
        if (doMajAttribu && getIdDocument() == DocHolder.getInstance().getCurrentId()) {
            if (getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
                deleteAttribut();
                return;
            }
            deleteAttribut();
            loadFullArticle();
            // The function name is used only as the tag for debug logging.
            String func = update ? "onRowUpdatedInDatabase" : "onRowInsertedInDatabase";
            List<LMBCrud> attributesToInsert = new ArrayList<>();
            List<AMDoc.Attribut> attributsLine = AMDoc.Attribut.getAttributsLine();

            for (AMDoc.Attribut attribut : attributsLine) {
                if (!attribut.useId) {
                    insertAttributWithoutId(func, attributesToInsert, attribut);
                } else {
                    insertAttributWithId(func, attributesToInsert, attribut);
                }
            }
            QueryExecutor.insertList(attributesToInsert);
        }
    }

    /**
     * Only attributes present in the marketing configuration are stored, and only when the article
     * has a meaningful value for them (a non-blank reference or an id > 0). Any other attribute
     * gives no row; -1 fills the id slot that these attributes don't use.
     */
    private void insertAttributWithoutId(String func, List<LMBCrud> attributesToInsert, AMDoc.Attribut attribut) {
        if (AMAttributConfig.getInstance().attributExist(attribut)) {
            Object valeur = null;
            switch (attribut) {
                case REF_INTERNE_ARTICLE:
                    if (StringUtils.isNotBlank(getArticle().getReference1())) {
                        valeur = getArticle().getReference1();
                    }
                    break;
                case ART_CATEG:
                    if (getArticle().getIdCategGeneral() > 0) {
                        valeur = getArticle().getIdCategGeneral();
                    }
                    break;
                case PROMOTION:
                    if (getArticle().getPromo() != null && getArticle().getPromo().getIdTarifPromo() > 0) {
                        valeur = getArticle().getPromo().getIdTarifPromo();
                    }
                    break;
                case MARQUE:
                    if (getArticle().getIdMarque() > 0) {
                        valeur = getArticle().getIdMarque();
                    }
                    break;
            }
            if (valeur != null) {
                AMDocContenu tarif = new AMDocContenu(getKeyValue(), attribut, -1L, valeur);
                attributesToInsert.add(tarif);
                Log_Dev.am.d(LMBDocLineStandard.class, func, "Ajout d'un attribut : " + tarif.toString());
            }
        }
    }

    /**
     * Characteristics come from the article and custom options from the line. Only ids listed in
     * the configuration are kept, and each value of a kept characteristic becomes its own row.
     */
    private void insertAttributWithId(String func, List<LMBCrud> attributesToInsert, AMDoc.Attribut attribut) {
        List<Long> listId = AMAttributConfig.getInstance().getListId(attribut);
        switch (attribut) {
            case CARAC:
                for (ArticleCarac articleCarac : getArticle().getLstCaracs()) {
                    if (listId.contains(articleCarac.getIdCarac())) {
                        for (String valeurstr : articleCarac.getValues()) {
                            AMDocContenu caracs = new AMDocContenu(getKeyValue(), attribut, articleCarac.getIdCarac(), valeurstr);
                            attributesToInsert.add(caracs);
                            Log_Dev.am.d(LMBDocLineStandard.class, func, "Ajout d'un attribut : " + caracs.toString());
                        }
                    }
                }
                break;
            case OPTION_PERSO:
                for (DocLineCarac optionPerso : getListOptions()) {
                    if (listId.contains(optionPerso.getIdCarac())) {
                        for (String valeurstr : optionPerso.getValues()) {
                            AMDocContenu caracs = new AMDocContenu(getKeyValue(), attribut, optionPerso.getIdCarac(), valeurstr);
                            attributesToInsert.add(caracs);
                            Log_Dev.am.d(LMBDocLineStandard.class, func, "Ajout d'un attribut : " + caracs.toString());
                        }
                    }
                }
                break;
        }
    }

    /**
     * Deletes every attribute row keyed by this line's id; called before each rebuild and on row
     * deletion.
     */
    private void deleteAttribut() {
        QueryExecutor.rawQuery("DELETE FROM am_vente_contenu WHERE id_vente_contenu = " + getKeyValue());
    }

    public List<Composant> getComposants(List<ArticleComposition.Regle> reglesFiltre) {
        return getComposants(getDocument(), Arrays.asList(getKeyValue()), reglesFiltre);
    }

    /**
     * A null document gives an empty list. The id list is turned into an SQL list by swapping
     * brackets, so [4, 9] becomes (4, 9). Each composition is an array of rules with "ref_regle"
     * and "lines". Unknown rule names are logged and skipped, JSON errors skip only that rule, and
     * line ids not found in the document are ignored.
     */
    public static List<Composant> getComposants(LMDocument document, List<Long> idLines, List<ArticleComposition.Regle> reglesFiltre) {
        List<Composant> composants = new ArrayList<>();
        if (document != null) {
            List<String> compositions = QueryExecutor.rawSelectValues("SELECT composition FROM " + document.getContentTableName() + " WHERE " + document.getContentKeyName() + " IN " + idLines.toString().replace("[", "(").replace("]", ")"));

            for (String composition : compositions) {
                JSONArray jsonArray = GetterUtil.getJsonArray(composition);
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject regleJson = jsonArray.getJSONObject(i);
                        String refRegle = GetterUtil.getString(regleJson, "ref_regle");
                        try {
                            ArticleComposition.Regle regle = ArticleComposition.Regle.valueOf(refRegle);
                            if (reglesFiltre.contains(regle)) {
                                JSONArray linesJsonArray = GetterUtil.getJsonArray(regleJson, "lines");
                                List<Long> idsLines = GetterUtil.arrayAsLongs(linesJsonArray);
                                for (Long idLine : idsLines) {
                                    LMBDocLineStandard docLine = document.getDocLineByID(idLine);
                                    if (docLine != null) {
                                        composants.add(new Composant(regle, docLine));
                                    }
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            Log_Dev.general.w(LMBDocLineStandard.class, "getCompostants", "Référence de regle inconnue : " + refRegle);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return composants;
    }

    public boolean isRetour() {
        return false;
    }

    public boolean isRetourLibre() {
        return false;
    }

    public String getLibTicket() {
        return GetterUtil.getString(infos_supp, LIBELLE_TICKET);
    }

    /**
     * Only for the GL template. The label is rebuilt from the first quantity source, or null when
     * there are none. Unless the enseigne flag tested here is set, a category label replaces the
     * text after the first dash: "ABC-old" with category "Shoes" gives "ABC- Shoes", and with no
     * dash the category alone is used. The result goes to libelle_ticket.
     */
    public void refreshLibelleLineRetour() {
        if (ApplicationTemplate.isGL()) {
            List<LMDocument.SourceAddArticle> listeBL = getDetailsQte().getSources();
            LMDocument.SourceAddArticle source = listeBL.size() > 0 ? listeBL.get(0) : null;
            setLibelle(getLibGL(source, article));
            String libelle = getLibelle();
            if (!InformationEnseigne.get().isBHVEnseigne()) {
                String libCateg = article.getLibCategGL();
                if (libCateg != null && !libCateg.isEmpty()) {
                    if (libelle.contains("-")) {
                        libelle = libelle.substring(0, libelle.indexOf("-") + 1) + " " + libCateg;
                    } else {
                        libelle = libCateg;
                    }
                }
            }

            addInfos_supp(LIBELLE_TICKET, libelle);
        }
    }

    /**
     * Totals are taken from the given container first, so isOffert then compares against
     * up-to-date amounts; each call made while the line is fully offered traces another NF event.
     */
    public void onRemisesApplied(RemisesInstanceObject remisesInstanceObject) {
        updateMontantsAfterRemises(remisesInstanceObject);
        if (isOffert()) {
            JetNF.tracerLigne(NFEvenement.ARTICLE_OFFERT, this);
        }
    }

    /**
     * Only sale and cdc lines fill the map; other subclasses leave it unchanged. The tariff price
     * field gets the total before the global discount, and the discount code is that of the first
     * unitaire discount only.
     */
    @Override
    public void initContenuNF(LinkedHashMap<ConstantNF, String> dataMap) {
        if (this instanceof LMBDocLineVente || this instanceof LMBDocLineCdc) {
            LMBArticle article1 = getArticle();
            dataMap.put(ConstantNF.ENC_TIK_LIG_PRO_NID, article1.getCodeBarre());
            dataMap.put(ConstantNF.ENC_TIK_LIG_PRO_LIB, getLibelle());
            dataMap.put(ConstantNF.ENC_TIK_LIG_PRO_QTE, String.valueOf(getQuantity()));
            dataMap.put(ConstantNF.ENC_TIK_LIG_TAX_NID, getTva().getRefTaxe());
            dataMap.put(ConstantNF.ENC_TIK_LIG_TAX_TXX, String.valueOf(getTva().getTvaValue()));
            dataMap.put(ConstantNF.ENC_TIK_TAR_NID, String.valueOf(getIdTarif()));
            dataMap.put(ConstantNF.ENC_TIK_TAR_PRX, getMontantTtc().toPlainString());
            dataMap.put(ConstantNF.ENC_TIK_LIG_PRO_MHT, getPuHt().toPlainString());
            dataMap.put(ConstantNF.ENC_TIK_LIG_PRO_TTC, getPuTtc().toPlainString());
            if (getRemises().size() > 0) {
                dataMap.put(ConstantNF.ENC_TIK_LIG_REM_NID, getRemises().get(0).getCodeRemise());
            }
            dataMap.put(ConstantNF.ENC_TIK_LIG_REM_TXX, getRemiseTaux().toPlainString());
            dataMap.put(ConstantNF.ENC_TIK_LIG_REM_TOT, getTotalRemiseAmtTTC().toPlainString());
            dataMap.put(ConstantNF.ENC_TIK_LIG_TOT_MHT, getMontantHt().toPlainString());
            dataMap.put(ConstantNF.ENC_TIK_LIG_TOT_TTC, getMontantTtc().toPlainString());
            if (getArticle() != null) {
                dataMap.put(ConstantNF.ENC_TIK_LIG_UDM, getArticle().getValorisation().getLibelle());
            }
            dataMap.put(ConstantNF.ENC_TIK_LIG_OPE_TYP, getTypeOp());
            dataMap.put(ConstantNF.ENC_TIK_LIG_USR_NID, String.valueOf(getVendeur().getKeyValue()));
            dataMap.put(ConstantNF.ENC_TIK_LIG_HOR_GDH, getGDH(getNorme()));
        }
    }

    public String getNorme() {
        return "";
    }

    public String getTypeOp() {
        return "";
    }


    /**
     * Pairs a composition rule with the line it points to; PlusValue components get a supplement
     * prefix in both label forms.
     */
    public static class Composant {
        public ArticleComposition.Regle regle;


        public LMBDocLineStandard docLine;

        public Composant(ArticleComposition.Regle regle, LMBDocLineStandard docLine) {
            this.regle = regle;
            this.docLine = docLine;
        }

        public String getLibelle(Context context) {
            if (this.regle == ArticleComposition.Regle.PlusValue) {
                return context.getString(R.string.supplement) + " " + this.docLine.getLibelle();
            }
            return this.docLine.getLibelle();
        }

        /**
         * The printed form always starts with a space, and PlusValue uses the fixed text " Supp. "
         * instead of the localized resource.
         */
        public String getLibelleToPrint() {
            if (this.regle == ArticleComposition.Regle.PlusValue) {
                return " Supp. " + this.docLine.getLibelle();
            }
            return " " + this.docLine.getLibelle();
        }
    }

    /**
     * -1 is the default order at this level.
     */
    public int getOrdrePreparation() {
        return -1;
    }

    public void switchOffert(LMDocument lmDocument) {

    }
}
