/*
 * Holds the payment list of one document and decides whether a new payment may be added.
 * canAddReglement runs the mode's thresholds in a fixed order and returns the first result that is
 * not OK. addReglement stamps a payment, links it to the document and appends it, and
 * getToPayValue subtracts the payment total from what the document owes. The list is shared by
 * reference through getList and setList, goes through a Parcel as an array, and is rebuilt from
 * JSON by fromJSON. After unparceling, document is null until setDocument is called.
 */
package fr.zalritia.core.model.payment;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.database.query.LMBSimpleSelectByUuid;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.model.payment.reglements.ReglementFidelite;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.wrappers.LMBGieTicketWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class Reglements implements Parcelable {
    private static final String TAG = "Reglements";
    
    /**
     * The owning document, read by canAddReglement, addReglement, getToPayValue, getBlcToPayValue
     * and getLinkedPaymentsAmt.
     */
    private LMDocument document;

    private List<Reglement> reglements = new ArrayList<>();

    public Reglements(LMDocument document){
        this.document = document;
    }

    public void setDocument(LMDocument document){
        this.document = document;
    }

    /**
     * Results of canAddReglement. OK means the payment may be added, and each other value names
     * the check that stopped it.
     */
    public static enum ResultAddReglement{
        OK,
        NEED_INFO_CLIENT,
        NEED_INFO_CLIENT_RENFORCE,
        NEED_ALERT_CLIENT,
        NEED_ALERT_CLIENT_RENFORCE,
        MAX_AMOUNT_REMBOURSABLE_OUT,
        MAX_AMOUNT_LIMTE_OUT,
        MIN_AMOUNT_OUT,
        MONTANT_SUPERIEUR_RESTANT_BLOQUE
    };

    public ResultAddReglement canAddReglement(ReglementMode mode, BigDecimal amount, boolean isSortant){
        // Passes an empty list, so no check is skipped.
        return canAddReglement(mode, amount, isSortant, new ArrayList<>());
    }

    /**
     * mindTheseResults holds results the caller has already dealt with. Only MAX_AMOUNT_LIMTE_OUT
     * is looked up in it, to skip the per-mode maximum and the GL 15000 block.
     */
    public ResultAddReglement canAddReglement(ReglementMode mode, BigDecimal amount, boolean isSortant, List<ResultAddReglement> mindTheseResults){
        // Signs are dropped so that outgoing, negative amounts compare against the same positive
        // thresholds.
        amount = amount.abs();
        // modeTotal starts at the new amount and grows by the absolute value of each payment
        // already on the same mode. For example, adding 30 to a mode that already has 50 and -20
        // gives 100.
        BigDecimal modeTotal = amount;
        ResultAddReglement resultAddReglement = ResultAddReglement.OK;

        // On calcul le total déjà enregistré sur ce mode
        for(Reglement reglement : getList()){
            if(reglement.getReglementMode().equals(mode)){
                modeTotal = modeTotal.add(reglement.getAmount().abs());
            }
        }

        // The threshold checks run only when the paiementSecurite feature is on; otherwise only
        // the remaining-due checks at the end apply.
        if(Fonctionnalites.encaissement.paiementSecurite.get()) {
            // On compare les montants avec les seuils définis sur le mode.
            // On s'assure que le montant n'est pas inférieur au montant min configuré.
            BigDecimal minAmount = mode.getMontantMin();
            // Only the new amount, not modeTotal, is compared with the minimum.
            if (minAmount != null && amount.compareTo(minAmount) < 0) {
                resultAddReglement = ResultAddReglement.MIN_AMOUNT_OUT;
                return resultAddReglement;
            }

            BigDecimal maxAmount = mode.getMontantMaxForCurrentVente();
            if (maxAmount != null
                    && !mindTheseResults.contains(ResultAddReglement.MAX_AMOUNT_LIMTE_OUT)
                    && modeTotal.abs().compareTo(maxAmount.abs()) > 0) {
                // Going over the maximum blocks only when the user's access limits that direction:
                // refunds when isSortant is true, payments otherwise. When it does not, the checks
                // go on.
                if ((isSortant)
                        ? ActionAccess.getInstance().limiterMontantMaxRemboursement()
                        : ActionAccess.getInstance().limiterMontantMaxReglement()) {
                    resultAddReglement = getMaxAmountOutResult(mode, maxAmount);
                    return resultAddReglement;
                }
            }

            BigDecimal montantRenforcedAlert = mode.getMontantRenforcedAlert();
            // Alerts are checked before identity, and the reinforced alert before the plain one,
            // so a total at or above both thresholds returns only NEED_ALERT_CLIENT_RENFORCE.
            if (montantRenforcedAlert != null && modeTotal.compareTo(montantRenforcedAlert) >= 0) {
                resultAddReglement = ResultAddReglement.NEED_ALERT_CLIENT_RENFORCE;
                return resultAddReglement;
            }

            BigDecimal montantNeedAlert = mode.getMontantNeedAlert();
            if (montantNeedAlert != null && modeTotal.compareTo(montantNeedAlert) >= 0) {
                resultAddReglement = ResultAddReglement.NEED_ALERT_CLIENT;
                return resultAddReglement;
            }

            // The first GL step adds the document's GL-subject payments to the new amount. For
            // example, 14800 + 300 = 15100 exceeds 15000. It then returns MAX_AMOUNT_LIMTE_OUT
            // when the limit applies and has not been dealt with; otherwise it asks for a
            // reinforced identity when no payment on a GL mode has one.
            if (ApplicationTemplate.isGL() && mode.getReglementTypes().isReglementationGL()) {
                BigDecimal alreadyLocked = ReglementUtils.getAmountModesReglementationGL(document.getReglementList());
                if (alreadyLocked.add(amount).compareTo(new BigDecimal(15000)) > 0) {
                    if (!mindTheseResults.contains(ResultAddReglement.MAX_AMOUNT_LIMTE_OUT) && ActionAccess.getInstance().limiterMontantMaxReglement()) {
                        return ResultAddReglement.MAX_AMOUNT_LIMTE_OUT;
                    } else {
                        // On demande de renseigner l'identité si elle n'est pas encore présente
                        if (!isReglementModeContainsIdentity(DocumentUtils.getReglementsModeGL(document), true)) {
                            return ResultAddReglement.NEED_INFO_CLIENT_RENFORCE;
                        }
                    }
                }
            }

            BigDecimal montantRenforced = mode.getMontantRenforced();
            // Reaching this mode's reinforced threshold returns only when no payment on the mode
            // already carries a reinforced identity; otherwise the checks fall through.
            if (montantRenforced != null && modeTotal.compareTo(montantRenforced) >= 0) {
                // On demande de renseigner l'identité si elle n'est pas encore présente
                if (!isReglementModeContainsIdentity(mode, true)) {
                    resultAddReglement = ResultAddReglement.NEED_INFO_CLIENT_RENFORCE;
                    return resultAddReglement;
                }
            }

            // On ajoute à la somme des règlements soumis à la réglementation GL déjà enregistrée le montant que l'on est en train d'essayer d'ajouter
            if (ApplicationTemplate.isGL() && mode.getReglementTypes().isReglementationGL()) {
                BigDecimal alreadyLocked = ReglementUtils.getAmountModesReglementationGL(document.getReglementList());
                if (alreadyLocked.add(amount).compareTo(new BigDecimal(1000)) > 0) {
                    // On demande de renseigner l'identité si elle n'est pas encore présente
                    if (!isReglementModeContainsIdentity(DocumentUtils.getReglementsModeGL(document), false)) {
                        return ResultAddReglement.NEED_INFO_CLIENT;
                    }
                }
            }

            BigDecimal montantNeed = mode.getMontantNeed();
            // The plain identity threshold is the last security check and accepts a partial
            // identity.
            if (montantNeed != null && modeTotal.compareTo(montantNeed) >= 0) {
                // On demande de renseigner l'identité si elle n'est pas encore présente
                if (!isReglementModeContainsIdentity(mode, false)) {
                    resultAddReglement = ResultAddReglement.NEED_INFO_CLIENT;
                    return resultAddReglement;
                }
            }
        }

        // On s'assure que le montant ne dépasse pas le restant dû si l'option bloquer montant supérieur restant dû est cochée
        boolean bloquerMontantSuperieurRestantDu = mode.isBloquerMontantSuperieurRestantDu();
        // The remaining due is taken as an absolute value, so refunds are compared the same way as
        // payments.
        BigDecimal restantDu = document.getToPayValue().abs();
        // This check and the next return the same result. This one follows the mode's blocking
        // option, and the next applies when the mode does not allow overpayment. For example, 25
        // against a remaining 20 is refused.
        if(bloquerMontantSuperieurRestantDu && amount.abs().compareTo(restantDu) > 0) {
            resultAddReglement = ResultAddReglement.MONTANT_SUPERIEUR_RESTANT_BLOQUE;
            return resultAddReglement;
        }
        //On verifit que le montant du règlement n'est supperieur au montant restant du si le mode ne prend pas en
        // charge les trop percu
        if(!mode.getAutoriserTropPercu() && amount.abs().compareTo(restantDu) > 0){
            resultAddReglement = ResultAddReglement.MONTANT_SUPERIEUR_RESTANT_BLOQUE;
            return resultAddReglement;
        }
        return resultAddReglement;
    }

    /**
     * Reloads the mode from the database by key and compares its stored maximum with the one just
     * used. When they are equal the result is MAX_AMOUNT_LIMTE_OUT; otherwise it is
     * MAX_AMOUNT_REMBOURSABLE_OUT.
     */
    private ResultAddReglement getMaxAmountOutResult(ReglementMode mode, BigDecimal maxAmount) {
        ReglementMode modeFromBD = UIFront.getById(new LMBSimpleSelectById<ReglementMode>(ReglementMode.class, mode.getKeyValue()));
        BigDecimal bdMaxAmount = modeFromBD.getMontantMaxForCurrentVente();
        if (bdMaxAmount != null && bdMaxAmount.compareTo(maxAmount) == 0) {
            return ResultAddReglement.MAX_AMOUNT_LIMTE_OUT;
        } else {
            return ResultAddReglement.MAX_AMOUNT_REMBOURSABLE_OUT;
        }
    }

    /**
     * Returns true every time, even when a duplicate is skipped. The payment is dated and given to
     * onAddedTo before it is appended.
     */
    public boolean addReglement(Reglement reglement){
        //Pour eviter d'ajouter deux fois le même règlement.
        if (isAlreadyAdded(reglement)) return true;

        Log_Dev.vente.i(getClass(), "addReglement",
                "[" + hashCode() + "] Ajout " + reglement.getAbrev() + " montant :  " + reglement.getAmount().toPlainString() +
                        " - Doc Hash : [" + document.hashCode() + "-" + document.getLmUuid() + "]");
        Log_Kpi log_kpi = new Log_Kpi(Log_Kpi.KpiMetrics.DOCUMENT_AJOUT_REGLEMENT);
        // The date is the current time, stored as text in the request format.
        reglement.setDateAjoutPayment(LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        reglement.onAddedTo(document);
        this.reglements.add(reglement);
        log_kpi.end();
        return true;
    }

    /**
     * Verifie si le réglement est déjà présent dans la liste de réglement
     * @param reglement le règlement à tester
     * @return true si déjà présent
     */
    public boolean isAlreadyAdded(Reglement reglement){
        // Duplicates are recognised only by the "operation_uuid" extra, so a payment whose uuid is
        // blank is never treated as a duplicate.
        String uuidAddition = GetterUtil.getString(reglement.getExtra("operation_uuid"));
        if(StringUtils.isBlank(uuidAddition)) return false;
        for(Reglement r : reglements){
            String uuidToTest =GetterUtil.getString(r.getExtra("operation_uuid"));
            if(uuidAddition.equals(uuidToTest)){
                return true;
            }
        }
        return false;
    }

    /**
     * Ajoute un faux réglement sans le rattacher au document
     * @param reglement le faux réglement à ajouter
     */
    public void addFakeReglement(Reglement reglement) {
        // Unlike addReglement, there is no duplicate check, no onAddedTo call and no logging.
        reglement.setDateAjoutPayment(LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        this.reglements.add(reglement);
    }

    public boolean isEmpty(){
        return this.reglements.isEmpty();
    }

    public void removeReglement(Reglement reglement){
        Log_Dev.vente.i(getClass(), "removeReglement",
                "Suppression " + reglement.getAbrev() + " montant :  " + reglement.getAmount().toPlainString());
        // Removes the first entry equal to the given payment; nothing happens if none matches.
        this.reglements.remove(reglement);
    }

    /**
     * Null entries are only logged. The owed amount comes from getBlcToPayValue for a BLC,
     * otherwise from the "montant_acompte" volatile data when it is a BigDecimal, otherwise from
     * the TTC amount. For example, a TTC of 100 with payments of 30 and 25.555 at two decimals
     * gives 44.445, rounded HALF_UP to 44.45.
     */
    public BigDecimal getToPayValue(){
        String log = TAG + "[" + hashCode() + "] :";
        BigDecimal reduceVal = BigDecimal.ZERO;
        for(Reglement r : reglements){
            if(r != null) {
                String libelle = r.getLibelle();
                BigDecimal amount = r.getAmount();
                log += "\n- "+libelle+" : "+amount;
                reduceVal = reduceVal.add(amount);
            } else {
                log += "\n- Reglement null";
            }
        }
        if (document instanceof LMBBlc) {
            Log_Dev.reglement.i(Reglements.class, "getToPayValue", log+"\n(isLMBBlc)");
            return getBlcToPayValue(reduceVal).subtract(reduceVal).setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP);
        } else {
            Log_Dev.reglement.i(Reglements.class, "getToPayValue", log);
            // While an order's deposit is taken (montant_acompte), that deposit is what is due.
            Object acompte = document.getDataVolatile("montant_acompte");
            return (acompte instanceof BigDecimal ? (BigDecimal) acompte : document.getMontantTTC()).subtract(reduceVal).setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP);
        }
    }

    public BigDecimal getPaidValue(){
        return getPaidValue(reglements);
    }

    /**
     * Signed sum of every amount in the given list; an empty list gives zero.
     */
    public static BigDecimal getPaidValue(List<Reglement> reglements) {
        BigDecimal reduceVal = BigDecimal.ZERO;
        for(Reglement r : reglements){
            reduceVal = reduceVal.add(r.getAmount());
        }
        return reduceVal;
    }

    public static BigDecimal absolute(BigDecimal value){
        // For example, -12.345 at two decimals gives 12.35.
        return value.abs().setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP);
    }

    public static boolean isPositive(BigDecimal nb) {
        // Zero counts as positive.
        return nb.compareTo(BigDecimal.ZERO) >= 0;
    }

    public List<Reglement> getList() {
        return reglements;
    }
    /**
     * Keeps the given list itself, so later changes made through either reference are seen by
     * both.
     */
    public void setList(List<Reglement> payMeths) {this.reglements = payMeths;}

    protected Reglements(Parcel in) {
        // Only the payments are restored; document stays null.
        reglements = parcelableArrayToPayMethAbsTypedList(in.readParcelableArray(Reglements.class.getClassLoader()));
    }

    public boolean isReglementModeContainsIdentity(ReglementMode rMode, boolean exigerRenforce) {
        List<ReglementMode> listR = new ArrayList<>();
        listR.add(rMode);
        return isReglementModeContainsIdentity(listR, exigerRenforce);
    }
    /**
     * Matches payments to modes by their key values. With exigerRenforce false any identity is
     * enough; with true only a reinforced one counts. No matching payment gives false.
     */
    public boolean isReglementModeContainsIdentity(List<ReglementMode> rModes, boolean exigerRenforce) {
        for (Reglement cur : reglements) {
            for (ReglementMode curRMode : rModes) {
                if (curRMode.getKeyValue() == cur.getReglementMode().getKeyValue()) {
                    if (cur.getReglementIdentity() != null) {
                        //est ce qu'on a besoin d'une vraie identité ou l'identité peu être partielle
                        if (!exigerRenforce || cur.getReglementIdentity().isRenforce()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * For a BLC with a related order, the owed amount is the order's TTC minus its
     * montant_reglements, capped at the BLC's own TTC. For example, an order of 200 with 150 paid
     * and a BLC of 80 gives 50. The comparison goes through double before converting back. Without
     * an order, the BLC's TTC is rounded and returned.
     */
    private BigDecimal getBlcToPayValue(BigDecimal solde) {
        LMBBlc blc = (LMBBlc) document;
        LMBCommande cdc = blc.getRelatedCDC();
        if (cdc != null) {
            BigDecimal payed = cdc.getDataAsBigDecimal("montant_reglements");
            BigDecimal blcSolde = cdc.getMontantTTC().subtract(payed);
            return GetterUtil.getBigDecimal(Double.valueOf(Math.min(blcSolde.doubleValue(), document.getMontantTTC().doubleValue())));
        } else {
            return document.getMontantTTC().setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP);
        }
    }

    protected static List<Reglement> parcelableArrayToPayMethAbsTypedList(Parcelable[] a) {
        // A null or empty array gives a new empty list, and entries that are not Reglement are
        // dropped.
        if (a == null || a.length == 0) return new ArrayList<>();

        List<Reglement> list = new ArrayList<>(a.length);
        for (int i = 0; i < a.length; i++){
            Parcelable p = a[i];
            if (p instanceof Reglement) {
                list.add((Reglement) p);
            }
        }

        return list;
    }

    public static final Creator<Reglements> CREATOR = new Creator<Reglements>() {
        @Override
        public Reglements createFromParcel(Parcel in) {
            return new Reglements(in);
        }

        @Override
        public Reglements[] newArray(int size) {
            return new Reglements[size];
        }
    };

    public BigDecimal getLinkedPaymentsAmt() {
        BigDecimal lockedReg = BigDecimal.ZERO;
        if(document instanceof LMBCommande){
            // For an order, sums montant_reglements of its BLCs linked with link type 2. For a
            // BLC, reads its linked order's montant_reglements. Any other document gives zero.
            lockedReg = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue("SELECT SUM(blc.montant_reglements) FROM blcs blc JOIN liaisons_commandes_blcs lcb ON blc.id_blc = lcb.id_blc WHERE lcb.id_liaison_type = 2 AND lcb.id_commande = " + document.getKeyValue()));
        } else if (document instanceof LMBBlc){
            lockedReg = GetterUtil.getBigDecimal(QueryExecutor.rawSelectValue("SELECT cdc.montant_reglements FROM commandes cdc JOIN liaisons_commandes_blcs lcb ON cdc.id_commande = lcb.id_commande WHERE lcb.id_liaison_type = 2 AND lcb.id_blc = " + document.getKeyValue()));
        }
        return lockedReg;
    }

    public void onDocumentValidated() {
        // Forwards validation to each payment in list order.
        for (Reglement r : reglements){
            r.onDocumentValidated();
        }
    }

    public JSONArray getJSONDetailReglements(){
        return getJSONDetailReglements(reglements);
    }

    //region Getters Extras tickets / Bon d'achat

    public List<LMBGieTicketWrapper> getReglementsExtraGIETickets(Context context) {
        List<LMBGieTicketWrapper> result = new ArrayList<>();
        for (Reglement r : reglements) {
            // Only payments with GIE tickets contribute, each possibly with several wrappers.
            if (r.hasTicketGIE()) {
                result.addAll(r.getGieWrappers(context));
            }
        }
        return result;
    }

    public List<BonAchat> getBonAchats() {
        List<BonAchat> result = new ArrayList<>();
        for (Reglement r : reglements) {
            if (r instanceof ReglementFidelite) {
                BonAchat lmbBonAchat = ((ReglementFidelite) r).getBonAchat();
                if (lmbBonAchat != null) {
                    result.add(lmbBonAchat);
                }
            }
        }
        return result;
    }

    public List<ReglementFidelite> getReglementsFid() {
        List<ReglementFidelite> result = new ArrayList<>();
        for (Reglement r : reglements) {
            if (r instanceof ReglementFidelite) {
                result.add((ReglementFidelite) r);
            }
        }
        return result;
    }

    public List<LMBClientAvoir> getClientAvoirsGenerated() {
        List<LMBClientAvoir> result = new ArrayList<>();
        for (Reglement r : reglements) {
            // Only negative amounts on ReglementAvoir payments count, meaning credits issued
            // rather than used. A credit that is not loaded is fetched by uuid; if that fails it
            // is logged and left out.
            if (r.getAmount().floatValue() < 0) {
                if (r instanceof ReglementAvoir) {
                    LMBClientAvoir lmbClientAvoir = ((ReglementAvoir) r).getAvoir();
                    if (lmbClientAvoir == null) {
                        try {
                            lmbClientAvoir = UIFront.getByUuid(new LMBSimpleSelectByUuid<>(LMBClientAvoir.class, ((ReglementAvoir) r).getAvoirUUID()), false);
                        } catch (Exception e) {
                            Log_Dev.reglement.e(Reglements.class, "getClientAvoirsGenerated", "Could not load avoir by uuid", e);
                        }
                    }
                    if (lmbClientAvoir != null) {
                        result.add(lmbClientAvoir);
                    }
                }
            }
        }
        return result;
    }


    public boolean containAvoir(LMBClientAvoir avoir) {
        for (Reglement r : getList()) {
            // Only AvoirUse payments are checked, and the credit code decides the match.
            if (r instanceof ReglementAvoir.AvoirUse) {
                ReglementAvoir.AvoirUse reglementAvoir = (ReglementAvoir.AvoirUse) r;
                if (reglementAvoir.getAvoir().getCodeAvoir().equals(avoir.getCodeAvoir())) {
                    return true;
                }
            }
        }
        return false;
    }

    //endregion

    //region JSON
    public static Reglements fromJSON(LMDocument doc, JSONArray payMethJSONArray) {
        // Serialises the array to text and parses it again through the string overload.
        return fromJSON(doc, payMethJSONArray.toString());
    }

    public static Reglements fromJSON(LMDocument doc, String payMethsJSON) {

        Reglements r = new Reglements(doc);

        // Blank or unparsable JSON gives an empty Reglements bound to doc instead of an error.
        // Null entries are skipped, and entries that fail to parse are logged and dropped, so the
        // result can hold fewer payments than the array.
        if (StringUtils.isBlank(payMethsJSON)) return r;

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArrayParcelable(payMethsJSON);
        } catch (JSONException e) {
            return r;
        }

        List<Reglement> reglements = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {

            if (!jsonArray.isNull(i)) {
                try {
                    reglements.add(Reglement.fromJSON(jsonArray.getJSONObject(i)));
                } catch (Exception e) {
                    Log_Dev.reglement.e(Reglements.class, "fromJSON", "Could not retrieve one mandatory JSON value when parsing payment", e);
                }
            }

        }

        r.setList(reglements);

        return r;
    }

    public static List<Reglement> fromJSONArray(JSONArray payMethJSONArray) {
        List<Reglement> reglements = new ArrayList<>();
        // Unlike fromJSON, null entries are not skipped first; any entry that fails is printed and
        // dropped.
        for (int i = 0; i < payMethJSONArray.length(); i++) {
            try {
                reglements.add(Reglement.fromJSON(payMethJSONArray.getJSONObject(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return reglements;
    }

    public static Reglements copy(LMDocument doc, LMDocument newDoc) {
        Reglements results = new Reglements(newDoc);
        // The list is new, but both documents share the same Reglement objects.
        List<Reglement> payMeths = new ArrayList<>(doc.getReglements().getList());
        results.setList(payMeths);
        return results;
    }

    public static JSONArray getJSONDetailReglements(List<Reglement> listReglements){
        JSONArray a = new JSONArrayParcelable();
        // Null entries are logged and left out of the array.
        for(Reglement r : listReglements){
            if(r != null) {
                a.put(r.toJSONDetail());
            } else {
                Log_Dev.reglement.w(Reglements.class, "getJSONDetailReglements", "Un r\u00e8glement nulle dans la liste !!!");
            }
        }
        return a;
    }
    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as an array that the Parcel constructor reads back; document is not written.
        dest.writeParcelableArray(reglements.toArray(new Reglement[reglements.size()]), flags);
    }

    @Override
    public String toString() {
        return SQLUtils.format(reglements);
    }
}
