/*
 * Keeps the remises attached to a sale line or a whole document, grouped by RemiseInstanceType,
 * and turns them into amounts. refresh walks the types in a fixed order, runs AlgoRemise on each
 * group against a running amount, stores per-remise and per-group details, and finally builds the
 * object's own totals. Subclasses supply the amount, quantity, calculation mode and tax ratios,
 * and receive callbacks after each remise and at the end. Doc uses the per-remise callback to
 * split each global remise across the document's lines as globale remises on those lines. State is
 * saved with toJson and read back through initDatasForVersion.
 */
package fr.zalritia.core.remises;

import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.compta.Arrondis;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.document.DetailObject;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocument.MODE_CALCUL;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestion des remises pour un objet
 * (Ligne ou Document)
 * Les remises sont ajouté dans les {@link RemisesInstanceObject} correspondant aux types
 * de remises à gérer, et à l'application sont triées dans {@link RemisesInstances}
 *
 */
public abstract class RemisesInstanceObject extends DetailObject {

    /**
     * refresh follows this order, so unitaire remises reduce the amount before ligne ones, then
     * multilignes, then globale; a type missing from this array is never calculated.
     */
    private static final RemiseInstanceType[] orderedInstances = {RemiseInstanceType.unitaire, RemiseInstanceType.ligne, RemiseInstanceType.multilignes, RemiseInstanceType.globale};
    /**
     * Filled in both constructors from the subclass's list; refresh calls getManagedInstanceType
     * again instead of reading this field.
     */
    private List<RemiseInstanceType> managedRemises;
    /**
     * Holds at most one RemisesInstances per type; the getters return zero or an empty list when a
     * type has no entry.
     */
    private HashMap<RemiseInstanceType, RemisesInstances> remisesMap;
    /**
     * All zero until refresh or loaded data replaces it. Set in the constructors, not by an
     * initializer, which would run after super(from) and wipe the loaded amounts.
     */
    private RemiseApplicationDetails details;

    /**
     * Creates an empty container for each managed type so that those types always have an entry,
     * even before any remise is added.
     */
    public RemisesInstanceObject() {
        details = new RemiseApplicationDetails(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        remisesMap = new HashMap<>();
        managedRemises = getManagedInstanceType();

        for (RemiseInstanceType type : managedRemises) {
            remisesMap.put(type, new RemisesInstances());
        }
    }

    /**
     * The null check keeps amounts already loaded during super(from) and only falls back to zeros
     * when none were set.
     */
    protected RemisesInstanceObject(JSONObject from) {
        super(from);
        if (details == null) {
            details = new RemiseApplicationDetails(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        }
        this.managedRemises = getManagedInstanceType();
    }

    /**
     * Returned by getCurrentVersion; version 3 is the format written by toJson, while older data
     * is still read through initDatasForVersion with its own version number.
     */
    private static final int CURRENT_DETAIL_REMISE_VERSION = 3;

    /**
     * Rebuilds the map only from the types whose lib key is present in the data, so managed types
     * with no saved key get no entry, and each array is parsed with the version it was saved in.
     */
    @Override
    protected void initDatasForVersion(JSONObject datas, int detailVersion) {
        super.initDatasForVersion(datas, detailVersion);

        details = new RemiseApplicationDetails(datas);
        remisesMap = new HashMap<>();
        for (RemiseInstanceType type : RemiseInstanceType.values()) {
            if (datas.has(type.lib)) {
                remisesMap.put(type, new RemisesInstances(GetterUtil.getJsonArray(datas, type.lib), detailVersion));
            }
        }
    }

    @Override
    protected int getCurrentVersion() {
        return CURRENT_DETAIL_REMISE_VERSION;
    }

    public BigDecimal getMontantApplique(){
        return details.getMontantApplique();
    }

    public BigDecimal getMontantTTC(){
        return details.getMontantTTC();
    }

    /**
     * Adds up the applied amount of every remise of every type, skipping those whose origin is
     * REMISE_AM; unlike getMontantTTC, it is computed from the remises themselves and not from the
     * stored details.
     */
    public BigDecimal getMontantTTCWithoutAM(){
        BigDecimal value = BigDecimal.ZERO;
        for (Map.Entry<RemiseInstanceType, RemisesInstances> entry : remisesMap.entrySet()) {
            for (Remise remise : entry.getValue().getRemises()) {
                if(remise.origine != Remise.Origine.REMISE_AM){
                    value = value.add(remise.getMontantApplique());
                }
            }
        }
        return value;
    }

    public BigDecimal getMontantHT(){
        return details.getMontantHT();
    }

    public BigDecimal getMontantUnitaireTTC(){
        return details.getMontantUnitaireTTC();
    }

    /**
     * These per-type getters read the values stored on each group by refresh, so they stay stale
     * until refresh runs again after a change.
     */
    public BigDecimal getMontantApplique(RemiseInstanceType type){
        if(remisesMap.containsKey(type)){
            return remisesMap.get(type).getMontantApplique();
        }
        return BigDecimal.ZERO;
    }

    public BigDecimal getMontantTTC(RemiseInstanceType type){
        if(remisesMap.containsKey(type)){
            return remisesMap.get(type).getMontantTTC();
        }
        return BigDecimal.ZERO;
    }

    public BigDecimal getMontantHT(RemiseInstanceType type){
        if(remisesMap.containsKey(type)){
            return remisesMap.get(type).getMontantHT();
        }
        return BigDecimal.ZERO;
    }

    public BigDecimal getMontantTTC(RemiseInstanceType type, List<Remise.Origine> origines){
        if(remisesMap.containsKey(type)){
            return remisesMap.get(type).getMontantTTC(origines);
        }
        return BigDecimal.ZERO;
    }

    public BigDecimal getMontantHT(RemiseInstanceType type, List<Remise.Origine> origines){
        if(remisesMap.containsKey(type)){
            return remisesMap.get(type).getMontantHT(origines);
        }
        return BigDecimal.ZERO;
    }

    public BigDecimal getMontantUnitaireTTC(RemiseInstanceType type){
        if(remisesMap.containsKey(type)){
            return remisesMap.get(type).getMontantUnitaireTTC();
        }
        return BigDecimal.ZERO;
    }

    /**
     * Creates the group when the type has none yet; putting it back into the map is needed only in
     * that case.
     */
    public void addRemise(RemiseInstanceType type, Remise remise){
        RemisesInstances remises;
        if(remisesMap.containsKey(type)){
            remises = remisesMap.get(type);
        }else{
            remises = new RemisesInstances();
        }
        remises.addRemise(remise);
        remisesMap.put(type, remises);
    }

    public void removeRemise(RemiseInstanceType type, Remise remise){
        if(remisesMap.containsKey(type)){
            remisesMap.get(type).removeRemise(remise);
        }
    }

    public void removeRemises(RemiseInstanceType type, Remise.Origine origine){
        if(remisesMap.containsKey(type)){
            remisesMap.get(type).removeRemises(origine);
        }
    }

    public void removeRemise(List<RemiseInstanceType> types, Remise remise){
        for (RemiseInstanceType type : types) {
            if(remisesMap.containsKey(type)){
                remisesMap.get(type).removeRemise(remise);
            }
        }
    }

    /**
     * Types with no group are skipped, and remises from REMISE_AM are kept.
     */
    public void removeAllNonAMRemises(List<RemiseInstanceType> types){
        for (RemiseInstanceType type : types) {
            RemisesInstances remisesInstances = remisesMap.get(type);
            if(remisesInstances != null){
                remisesInstances.removeNonAMRemises();
            }
        }
    }

    public void addRemises(RemiseInstanceType type, List<Remise> remises){
        RemisesInstances ris;
        if(remisesMap.containsKey(type)){
            ris = remisesMap.get(type);
        }else{
            ris = new RemisesInstances();
        }
        ris.addRemises(remises);
        remisesMap.put(type, ris);
    }

    /**
     * Replaces the whole group for the type, dropping its earlier remises and stored details.
     */
    public void setRemises(RemiseInstanceType type, List<Remise> remises) {
        remisesMap.put(type, new RemisesInstances(remises));
    }

    /**
     * Concatenates the lists in the order the types are given; a type that appears twice adds its
     * remises twice.
     */
    public List<Remise> getRemises(RemiseInstanceType... types){
        List<Remise> result = new ArrayList<>();
        for (RemiseInstanceType type : types) {
            if(remisesMap.containsKey(type)){
                result.addAll(remisesMap.get(type).getRemises());
            }
        }
        return result;
    }

    /**
     * A missing type yields the list of a new empty container, which is not stored in the map.
     */
    public List<Remise> getRemises(RemiseInstanceType type){
        RemisesInstances remises;
        if(remisesMap.containsKey(type)){
            remises = remisesMap.get(type);
        }else{
            remises = new RemisesInstances();
        }
        return remises.getRemises();
    }

    public List<Remise> getRemises(RemiseInstanceType type, Remise.Origine origine){
        RemisesInstances remises;
        if(remisesMap.containsKey(type)){
            remises = remisesMap.get(type);
        }else{
            remises = new RemisesInstances();
        }
        return remises.getRemises(origine);
    }

    public boolean haveRemise(RemiseInstanceType type){
        return remisesMap.containsKey(type) && !remisesMap.get(type).isEmpty();
    }

    public boolean isEmpty(){
        for (Map.Entry<RemiseInstanceType, RemisesInstances> entry : remisesMap.entrySet()) {
            if(!entry.getValue().isEmpty()){
                return false;
            }
        }
        return true;
    }

    public boolean hasSameRemises(RemiseInstanceType type, List<Remise> remises){
        return hasSameRemises(type, remises, false);
    }

    /**
     * With a non-empty list the answer comes from the group, or is false if the type has no group;
     * with an empty list it is true only when this object has no remises of that type.
     */
    public boolean hasSameRemises(RemiseInstanceType type, List<Remise> remises, boolean manualy_existing_remises_first){
        //On compare que si on a une liste à comparer et que l'on a une entrée dans la map correspondant au type
        if(!remises.isEmpty() && remisesMap.containsKey(type)){
            return remisesMap.get(type).hasSameRemises(remises, manualy_existing_remises_first);
        }else if(!remises.isEmpty()){
            return false;
        }
        //sinon on vérifie que notre liste est vide aussi
        return getRemises(type).isEmpty();
    }

    public List<Remise> duplicate(RemiseInstanceType type) {
        if(remisesMap.containsKey(type)){
            return remisesMap.get(type).duplicate();
        }else{
            return new ArrayList<>();
        }
    }

    public abstract List<RemiseInstanceType> getManagedInstanceType();

    protected abstract String getLibObject();

    protected abstract BigDecimal getObjectAmt();

    protected abstract BigDecimal getQte();

    protected abstract MODE_CALCUL getMode();

    protected abstract HashMap<LMBTaxe, BigDecimal> getTvaRatios();

    /**
     * Changes to remises, quantity or amount show up in the details only after this runs, and it
     * ends by notifying the owner.
     */
    public void refresh(){

        BigDecimal qte = getQte();
        BigDecimal objectAmt = getObjectAmt();
        BigDecimal currentObjectAmt = objectAmt;
        BigDecimal totalRemise = BigDecimal.ZERO;
        // Makes sure the amount is multiplied by the quantity once only, at the first type that
        // does not handle quantity itself; for example a unit amount of 10.00 with quantity 3
        // becomes 30.00 from there on.
        boolean quantite_considere = false;

        HashMap<LMBTaxe, BigDecimal> tvaRatios = getTvaRatios();
        for (final RemiseInstanceType currentInstanceType : orderedInstances) {
            RemisesInstances instances = remisesMap.get(currentInstanceType);
            Log_Dev.remise.d(getClass(), "refresh", "Refresh des remises de types "+ currentInstanceType);
            if(instances != null){
                if(!currentInstanceType.manageQte && !quantite_considere){
                    currentObjectAmt = Arrondis.multiply(qte, currentObjectAmt)
                            .setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_DOWN);
                    quantite_considere = true;
                }
                final BigDecimal finalQte = qte;
                // False for types this object does not manage, such as globale remises placed on a
                // line by Doc.onRemiseApplied; that flag is what AlgoRemise receives.
                boolean doCalcul = this.getManagedInstanceType().contains(currentInstanceType);

                Log_Dev.remise.d(getClass(), "refresh", getLibObject() + " DEBUT - Application du montant "+ currentObjectAmt+ " // Pour une quantité " + qte + " // Do calcul : " + doCalcul + " // Avec les remises : " + SQLUtils.format(instances.getRemises()));

                // The callback runs for each remise AlgoRemise applies, storing its own details
                // and then calling onRemiseApplied, which for Doc spreads it over the lines.
                Pair<RemiseApplicationDetails, BigDecimal> result = new AlgoRemise(currentObjectAmt, instances.getRemises(), qte, doCalcul, new AlgoRemise.AlgoRemiseListener() {
                    @Override
                    public void applyRemise(Remise remise, AlgoUtils.TempMontant montant) {
                        remise.setRemiseApplicationDetails(
                                generateDetailsApplication(montant, new AlgoUtils.TmpQte(currentInstanceType.manageQte, finalQte), tvaRatios)
                        );
                        Log_Dev.remise.i(getClass(), "refresh#applyRemise", getLibObject() + " FIN - Application de la remise "+ remise+ " Montant calculé : " + montant.remiseAmt);
                        onRemiseApplied(currentInstanceType, remise);
                    }
                }).execute();

                // The second value of the pair is removed from the running amount, so the next
                // type works on what is left.
                instances.setRemiseApplicationDetails(result.first);
                currentObjectAmt = currentObjectAmt.subtract(result.second);
                // Unitaire amounts are per unit, so they are multiplied by the quantity here; for
                // example 1.00 per unit on quantity 3 adds 3.00, while other types add their
                // amount as is.
                totalRemise = totalRemise.add(currentInstanceType == RemiseInstanceType.unitaire ? result.second.multiply(qte) : result.second);
            }
        }

        //On applique le montant avec une quantité à 1 sur ce qui reste de l'objet, qui représente sa remise globale
        //A ce stade le montant unitaire_ttc correspond au montant total de la remise après application.
        details = generateDetailsApplication(new AlgoUtils.TempMontant(objectAmt, totalRemise), new AlgoUtils.TmpQte(false, BigDecimal.ONE ), tvaRatios);

        // Runs after details has been rebuilt, so the owner reads the final totals.
        onRemisesApplied(this);
    }

    /**
     * Multiplies the remise amount by the quantity to get the amount in the object's own mode,
     * then builds the other mode by converting it once for each tax in tvaRatios and adding the
     * results. The TTC and HT fields take those two values according to getMode, and the unit
     * values divide each by the same quantity and scale it to the currency's decimals.
     */
    private RemiseApplicationDetails generateDetailsApplication(AlgoUtils.TempMontant montant, AlgoUtils.TmpQte tmpQte, HashMap<LMBTaxe, BigDecimal> tvaRatios) {

        //Montant de la remise en fonction de la quantité
        BigDecimal montantCompletRemiseApplique = Arrondis.multiply(montant.remiseAmt, tmpQte.getQte());
        BigDecimal otherModeMontant = BigDecimal.ZERO;

        //Le montant converti peut être HT ou TTC en fonction du mode
        for (Map.Entry<LMBTaxe, BigDecimal> next : tvaRatios.entrySet()) {
            LMBTaxe tva = next.getKey();
            BigDecimal pourcent = next.getValue();
            // Taxes with a null or zero ratio add nothing; with the single ratio of 1 used by
            // Ligne, the division leaves the amount unchanged and the whole of it is converted
            // with the line's tax.
            if(pourcent != null && pourcent.compareTo(BigDecimal.ZERO) != 0){
                //remise en fonction du poids que représente la TVA sur le montant total
                otherModeMontant = otherModeMontant.add(convert(Arrondis.divide(montantCompletRemiseApplique, pourcent, DeviseHolder.getNbDeviseDecimals()), tva));
            }
        }

        RemiseApplicationDetails remiseApplicationDetails = new RemiseApplicationDetails(montant.montantApplique);

        // Only the own-mode total is rounded here, with HALF_UP; the converted amount keeps the
        // scale produced by Arrondis.divide and convert.
        montantCompletRemiseApplique = montantCompletRemiseApplique.setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP);
        //On considère la part de chaque TVA dans le montant total
        remiseApplicationDetails.montantTTC = getMode() == MODE_CALCUL.TTC ? montantCompletRemiseApplique : otherModeMontant;
        remiseApplicationDetails.montantHT = getMode() == MODE_CALCUL.TTC ? otherModeMontant : montantCompletRemiseApplique;
        // Divides the unrounded sums and not the stored totals; with quantity 3 and a remise total
        // of 9.00, the unit value is 3.00.
        remiseApplicationDetails.montantUnitaireTTC = Arrondis.getCorrectScaledValue(Arrondis.divide(getMode() == MODE_CALCUL.TTC ? montantCompletRemiseApplique : otherModeMontant, tmpQte.getQte()), DeviseHolder.getNbDeviseDecimals());
        remiseApplicationDetails.montantUnitaireHT = Arrondis.getCorrectScaledValue(Arrondis.divide(getMode() != MODE_CALCUL.TTC ? montantCompletRemiseApplique : otherModeMontant, tmpQte.getQte()), DeviseHolder.getNbDeviseDecimals());

        return remiseApplicationDetails;
    }

    /**
     * Goes through Maths for the tax maths, in the direction opposite to the object's mode.
     */
    private BigDecimal convert(BigDecimal montantTotalEnSensMode, LMBTaxe tva){
        //On convertit le montant dans l'autre mode
        //TTC => HT
        //HT  => TTC
        return getMode() == MODE_CALCUL.TTC ? Maths.getHTOf(montantTotalEnSensMode, tva) : Maths.getTTCOf(montantTotalEnSensMode, tva);
    }

    public abstract void onRemiseApplied(RemiseInstanceType currentInstanceType, Remise remise);

    public abstract void onRemisesApplied(RemisesInstanceObject remisesInstanceObject);

    @Override
    public JSONObject toJson(){
        // Each group is written as an array under its type's lib key, next to the flat detail
        // amounts, and these are the keys initDatasForVersion looks for; a group whose put fails
        // is left out while the others are still written.
        JSONObject result = super.toJson();
        details.updateJSON(result);

        for (Map.Entry<RemiseInstanceType, RemisesInstances> entry : remisesMap.entrySet()) {
            try {
                result.put(entry.getKey().lib, entry.getValue().toJSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Remises on one document line, reading amounts and quantity from the line and passing the
     * final result to it.
     */
    public static class Ligne extends RemisesInstanceObject {

        private LMBDocLineStandard line;

        public Ligne(LMBDocLineStandard line){
            this.line = line;
        }

        protected Ligne(JSONObject jsonObject) {
            super(jsonObject);
        }

        protected Ligne(LMBDocLineStandard line, JSONObject jsonObject) {
            super(jsonObject);
            this.line = line;
        }

        @Override
        public List<RemiseInstanceType> getManagedInstanceType() {
            // A new list on each call, so callers can change it freely; globale remises on a line
            // are still calculated by refresh, with the flag that marks them as unmanaged.
            return new ArrayList<RemiseInstanceType>(Arrays.asList(RemiseInstanceType.unitaire, RemiseInstanceType.ligne));
        }

        /**
         * The unit price in the line's mode; refresh multiplies it by the quantity when it reaches
         * ligne remises.
         */
        protected BigDecimal getObjectAmt() {
            return getMode()  == MODE_CALCUL.TTC ? line.getPuTtc() : line.getPuHt();
        }

        protected MODE_CALCUL getMode() {
            return line.getMode();
        }

        protected BigDecimal getQte() {
            return line.getQuantity();
        }

        @Override
        protected String getLibObject() {
            return line.getLibelle();
        }

        @Override
        public void onRemiseApplied(RemiseInstanceType currentInstanceType, Remise remise) {

        }

        @Override
        public void onRemisesApplied(RemisesInstanceObject remisesInstanceObject) {
            line.onRemisesApplied(remisesInstanceObject);
        }

        @Override
        protected HashMap<LMBTaxe, BigDecimal> getTvaRatios() {
            // A line has one tax that carries the whole amount, hence the ratio of 1.
            HashMap<LMBTaxe, BigDecimal> result = new HashMap<>();
            result.put(line.getTva(), BigDecimal.ONE);
            return result;
        }

        /**
         * Recomputes all amounts right after loading so they match the current line.
         */
        public static Ligne fromJSON(LMBDocLineStandard line, JSONObject jsonObject){
            Ligne instanceOf = new Ligne(line, jsonObject);
            instanceOf.refresh();
            return instanceOf;
        }

        /**
         * No line is attached here, so it does not refresh: the abstract getters have no line to
         * read.
         */
        public static Ligne fromJSON(JSONObject jsonObject){
            return new Ligne(jsonObject);
        }

    }

    /**
     * Remises on a whole document; only globale remises are calculated, and each one is passed
     * down to the lines through onRemiseApplied.
     */
    public static class Doc extends RemisesInstanceObject {

        private LMDocument doc;


        public Doc(LMDocument doc) {
            this.doc = doc;
        }

        public Doc(JSONObject jsonObject) {
            super(jsonObject);
        }

        protected Doc(LMDocument doc, JSONObject jsonObject) {
            super(jsonObject);
            this.doc = doc;
        }

        @Override
        public List<RemiseInstanceType> getManagedInstanceType() {
            return new ArrayList<RemiseInstanceType>(Collections.singletonList(RemiseInstanceType.globale));
        }

        @Override
        protected BigDecimal getObjectAmt() {
            // Adds the line totals in the document's mode, counting only lines whose quantity is
            // above zero.
            BigDecimal result = BigDecimal.ZERO;

            List<LMBDocLineStandard> contentList = doc.getContentList();
            if(contentList != null){
                for (LMBDocLineStandard lm : contentList) {
                    //cas des lignes dont on a enlevé 100% de la quantité
                    if(lm.getQuantity().compareTo(BigDecimal.ZERO) > 0){
                        result = result.add(doc.getModeCalcul() == MODE_CALCUL.TTC ? lm.getMontantTtc() : lm.getMontantHt());
                    }
                }
            }

            return result;
        }

        @Override
        protected MODE_CALCUL getMode() {
            return doc.getModeCalcul();
        }

        @Override
        protected BigDecimal getQte() {
            // A quantity of 1 makes the multiplication in refresh leave the document total
            // unchanged.
            return BigDecimal.ONE;
        }

        @Override
        protected String getLibObject() {
            return CommonsCore.getContext().getString(R.string.vente_, GetterUtil.getString(doc.getKeyValue()));
        }

        /**
         * Splits the remise's TTC amount across the lines in proportion to each line's TTC amount,
         * then sets the remise's HT amount to the sum of the per-line HT shares.
         */
        @Override
        public void onRemiseApplied(RemiseInstanceType currentInstanceType, Remise remise) {

            BigDecimal remiseAAppliquer = remise.getMontantTTC();
            // The sort below reorders the document's own list in place by ascending quantity, so
            // the last line, which takes the remainder, is the one with the largest quantity.
            List<LMBDocLineStandard> contentList = doc.getContentList();

            //Refresh de la remise global sur chaque ligne de vente
            Collections.sort(contentList, new Comparator<LMBDocLineStandard>() {
                @Override
                public int compare(LMBDocLineStandard o1, LMBDocLineStandard o2) {
                    return o1.getQuantity().compareTo(o2.getQuantity());
                }
            });

            // Each line's HT is converted with its own tax, so this sum can differ from a
            // conversion of the whole amount at one rate.
            BigDecimal totalHtRemisesApppliquees = BigDecimal.ZERO;
            for (int i = 0; i < contentList.size(); i++) {
                LMBDocLineStandard lm = contentList.get(i);
                // Lines with no quantity left lose this remise from their globale list and get no
                // share.
                if(lm.getQuantity().compareTo(BigDecimal.ZERO) > 0){
                    Remise newRemise = remise.getCopie();

                    // Every line except the last gets its ratio, taken at 10 decimals, times the
                    // remise amount; the last gets what is left, so the shares add up exactly. For
                    // example, a 10.00 remise on lines of 30.00 and 70.00, with
                    // getMontantWithGlobales returning 100.00, gives 3.00 and then the remaining
                    // 7.00.
                    BigDecimal montantAPPliqueRemTTC = i == contentList.size() - 1 ? remiseAAppliquer :
                            Arrondis.multiply(Arrondis.divide(lm.getMontantTtc(), doc.getMontantWithGlobales(false, true), 10), remise.getMontantTTC()).setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_DOWN);
                    // For an amount-type remise the value becomes the share per unit, so that the
                    // copy on the line stands for the same money as the share.
                    if(newRemise.getType() == Remise.Type.MONTANT){
                        newRemise.setValue(Arrondis.divide(montantAPPliqueRemTTC, lm.getQuantity()));
                    }
                    // Rounding each step keeps the remainder at the currency's scale, so the last
                    // line's share has no leftover digits.
                    remiseAAppliquer = remiseAAppliquer.subtract(montantAPPliqueRemTTC).setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_DOWN);
                    LMBTaxe articleTva = lm.getArticleTva();
                    // A line with no article tax is converted with a default LMBTaxe instead of
                    // failing on null.
                    if(articleTva == null) articleTva = new LMBTaxe();
                    BigDecimal montantAplliqueRemHT = Maths.getHTOf(montantAPPliqueRemTTC, articleTva);
                    totalHtRemisesApppliquees = Arrondis.add(totalHtRemisesApppliquees, montantAplliqueRemHT);

                    newRemise.setRemiseApplicationDetails(
                            new RemiseApplicationDetails(
                                    remise.getMontantTTC(),
                                    montantAPPliqueRemTTC,
                                    montantAplliqueRemHT,
                                    Arrondis.divide(montantAPPliqueRemTTC, lm.getQuantity()),
                                    Arrondis.divide(montantAplliqueRemHT, lm.getQuantity())
                            )
                    );

                    // Adds the copy, not the original, so each line keeps its own value and
                    // details.
                    lm.addRemise(RemiseInstanceType.globale, newRemise);
                }else{
                    lm.removeRemise(RemiseInstanceType.globale, remise);
                }
            }
            remise.updateMontantHT(totalHtRemisesApppliquees);
        }

        @Override
        public void onRemisesApplied(RemisesInstanceObject remisesInstanceObject) {
            doc.onRemisesApplied(remisesInstanceObject);
        }

        @Override
        protected HashMap<LMBTaxe, BigDecimal> getTvaRatios() {
            // The ratios come from Maths and weight the conversion for each tax of the document in
            // generateDetailsApplication.
            return Maths.getTVARatios(doc);
        }

        /**
         * Like Ligne.fromJSON, recomputes the amounts once the document is attached.
         */
        public static Doc fromJSON(LMDocument doc, JSONObject jsonObject){
            Doc instanceOf = new Doc(doc, jsonObject);
            instanceOf.refresh();
            return instanceOf;
        }

        public static Doc fromJSON(JSONObject jsonObject){
            return new Doc(jsonObject);
        }

    }
}
