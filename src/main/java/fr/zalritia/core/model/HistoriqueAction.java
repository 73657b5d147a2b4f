/*
 * Records seller and system actions as history entries. A concrete nested class is built when the
 * action happens. Its constructor packs the document key, a snapshot of the affected line and any
 * before/after values into jsonParams, and it may turn needToBeTraced off when nothing really
 * changed. The caller then calls trace. trace checks that flag and the activation check in
 * LMBHistoEventAction, then asks the subclass for a system, sale or supervisor history record and
 * stores it. Some constructors compare against the document's current state and others read the
 * already-updated line, so when they are built relative to the change matters.
 */
package fr.zalritia.core.model;

import fr.zalritia.core.R;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineCdc;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.ouvertureTiroir.MotifOuvertureTiroir;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.printer.TransactionOuvertureCaisse;
import fr.zalritia.core.remises.Remise;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every traceable action; the concrete class's simple name is also its event identifier,
 * so renaming a nested class changes which RefEventAction it maps to.
 */
public abstract class HistoriqueAction {

    /**
     * Shared keys for old and new values, reused by the TVA, PU, quantity, tarif and APK version
     * actions so they all record changes the same way.
     */
    static final String BEFORE_VALUE = "before_value";
    static final String AFTER_VALUE = "after_value";

    public static final String NOM_CLIENT = "nom_client";
    public static final String SOLDE = "solde";
    public static final String ID_MOTIF = "id_motif";
    public static final String NUMERO_CARTE = "numero_carte";

    /**
     * Filled by subclass constructors; it stays null for no-argument constructors and when a
     * constructor decides the action is not worth tracing.
     */
    JSONObjectParcelable jsonParams;
    LMBVendeur superviseur;
    LMBMetaModel objet;
    /**
     * Subclasses set this to false when the requested value equals the current one, which makes
     * trace do nothing.
     */
    protected boolean needToBeTraced = true;

    LMBHistoEventAction.RefEventAction refEventAction;

    public HistoriqueAction(LMBMetaModel objet) {
        this(objet, null);
    }

    public HistoriqueAction() {
        this(null);
    }

    public HistoriqueAction(LMBMetaModel objet, LMBVendeur superviseur) {
        this.objet = objet;
        this.superviseur = superviseur;
        // getClass() here is the runtime subclass, so USER_LOGIN resolves to the constant named
        // USER_LOGIN; Enum.valueOf throws IllegalArgumentException when no constant has that exact
        // name.
        refEventAction = LMBHistoEventAction.RefEventAction.valueOf(this.getClass().getSimpleName());
    }

    /**
     * Both conditions must hold: the instance's own flag and the activation check
     * LMBHistoEventAction makes for this action.
     */
    private boolean canBeTraced(){
        return needToBeTraced && LMBHistoEventAction.isActif(this);
    }


    /**
     * Reads the type carried by the resolved event constant, so it depends on the lookup done in
     * the constructor.
     */
    public LMBHistoEventAction.HistoType getHistoType(){
        return refEventAction.type;
    }

    /**
     * Entry point for callers once construction is done; any setSuperviseur or setIdMotif call
     * must happen before this to be included.
     */
    public void trace(){
        if(canBeTraced()){
            if(refEventAction == null){
                Log_Dev.historique.w(HistoriqueAction.class, "trace historique", "ref action = "+getClass().getSimpleName());
            }
            saveAndSendHisto();
        }
    }

    /**
     * Default path builds a fresh record through getHistorique and hands it to saveAndSend;
     * SAVE_SENT and SAVE_GENERATED replace this path.
     */
    protected void saveAndSendHisto() {
        getHistorique().saveAndSend();
    }

    protected abstract LMBHistoAbstract getHistorique();

    /**
     * System actions have no seller or object, and each getHistorique call wraps this action in a
     * new LMBHistoSysteme.
     */
    public static abstract class HistoriqueSystemAction extends HistoriqueAction {

        @Override
        protected LMBHistoAbstract getHistorique() {
            return new LMBHistoSysteme(this);
        }

    }

    /**
     * Seller actions are stored as LMBHistoVente records unless a subclass overrides
     * getHistorique, as the supervisor action does.
     */
    public static abstract class HistoriqueVendeurAction extends HistoriqueAction {

        public HistoriqueVendeurAction() {
            this(null);
        }
        public HistoriqueVendeurAction(LMBMetaModel objet) {
            super(objet);
        }

        public HistoriqueVendeurAction(LMBMetaModel objet, LMBVendeur v) {
            super(objet, v);
        }

        @Override
        protected LMBHistoAbstract getHistorique() {
            return new LMBHistoVente(this);
        }
    }

    /**
     * Lets a caller attach the supervisor after construction, for constructors that do not take
     * one.
     */
    public void setSuperviseur(LMBVendeur superviseur) {
        this.superviseur = superviseur;
    }

    /**
     * The login, logout, closing and opening actions carry no parameters; only the event type and
     * the default null object and supervisor are recorded.
     */
    public static class USER_LOGIN extends HistoriqueVendeurAction {
    }

    public static class USER_DECONNEXION extends HistoriqueVendeurAction {
    }

    public static class TPV_CLOTURE extends HistoriqueVendeurAction {
    }

    public static class TPV_OUVERTURE extends HistoriqueVendeurAction {
    }

    public static class COMMANDE_TRANSFERT_TABLE extends HistoriqueVendeurAction {

        public static final String KEY_DOC_LINES = "doc_lines";
        public static final String KEY_COMMANDE_FROM = "commande_from";
        public static final String KEY_COMMANDE_TO = "commande_to";

        public static final String KEY_QTE_TRANSFERT = "qte_transfert";

        /**
         * selection maps each order line to the quantity moved; current becomes objet, so the
         * first key/value pair and commande_from hold the same key value.
         */
        public COMMANDE_TRANSFERT_TABLE(LMBCommande current, LMBCommande doc, HashMap<LMBDocLineCdc, Integer> selection) {
            super(current);
            JSONArray lines = new JSONArray();
            for (Map.Entry<LMBDocLineCdc, Integer> entry : selection.entrySet()) {
                LMBDocLineCdc line = entry.getKey();
                int val = entry.getValue();
                // A line whose snapshot cannot be turned into JSON is only logged and left out, so
                // the remaining lines are still recorded.
                try {
                    JSONObject obj = new JSONObject(line.getMapForPersistency());
                    obj.put(KEY_QTE_TRANSFERT, val);
                    lines.put(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            jsonParams = JSONObjectParcelable.create(objet.getKeyName(), objet.getKeyValue(),
                    KEY_COMMANDE_FROM, current.getKeyValue(),
                    KEY_COMMANDE_TO, doc.getKeyValue(),
                    KEY_DOC_LINES, lines);
        }
    }

    public static class PANIER_UPDATE_REMISE_GLOBALE extends HistoriqueVendeurAction {

        /**
         * Stores the discount as its displayable text rather than its raw numbers.
         */
        public PANIER_UPDATE_REMISE_GLOBALE(LMDocument doc, Remise remise) {
            super(doc);
            jsonParams = JSONObjectParcelable.create(objet.getKeyName(), objet.getKeyValue(),
                    "remise_globale", remise.getDisplayableValue());
        }

    }

    public static class PANIER_UPDATE_REMISE_LINE extends HistoriqueVendeurAction {

        /**
         * The line is stored under its own key name as a full persisted snapshot, so the history
         * keeps the line as it was at that moment.
         */
        public PANIER_UPDATE_REMISE_LINE(LMDocument doc, LMBDocLineStandard line, Remise remise) {
            super(doc);
            jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue(),
                    line.getKeyName(), new JSONObjectParcelable(line.getMapForPersistency()),
                    "remise_line", remise.getDisplayableValue());
        }
    }

    public static class PANIER_UPDATE_VENDEUR_LINE extends HistoriqueVendeurAction {

        public PANIER_UPDATE_VENDEUR_LINE(LMDocument doc, LMBDocLineVente line, long id_vendeur) {
            super(doc);
            // The current seller is the first detail entry, or -1 when there is none. Example: no
            // details and id_vendeur 5 gives -1 != 5, so it is traced. A first detail with id 5
            // and id_vendeur 5 is not traced, and jsonParams stays null.
            long current = -1;
            if(line.getDetailVendeur().size() > 0){
                current = line.getDetailVendeur().get(0).getIdVendeur();
            }
            needToBeTraced = current != id_vendeur;

            if(needToBeTraced){
                jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue(),
                        line.getKeyName(), new JSONObjectParcelable(line.getMapForPersistency()),
                        "id_vendeur", id_vendeur);
            }
        }
    }

    public static class PANIER_UPDATE_TVA_LINE extends HistoriqueVendeurAction {

        public PANIER_UPDATE_TVA_LINE(LMDocument doc, LMBDocLineStandard line, LMBTaxe oldTVA) {
            super(doc);
            // The after value is read from line.getTva(), so this must be built once the line
            // already carries the new rate.
            jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue(),
                    line.getKeyName(), new JSONObjectParcelable(line.getMapForPersistency()),
                    HistoriqueAction.BEFORE_VALUE, oldTVA,
                    HistoriqueAction.AFTER_VALUE, line.getTva());
        }
    }

    public static class PANIER_UPDATE_PU_LINE extends HistoriqueVendeurAction {

        public PANIER_UPDATE_PU_LINE(LMDocument doc, LMBDocLineStandard line, BigDecimal oldPu) {
            super(doc);
            // Both prices are formatted with the currency, and the new one comes from
            // line.getPu(), so the line must already hold the updated price.
            jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue(),
                    line.getKeyName(), new JSONObjectParcelable(line.getMapForPersistency()),
                    HistoriqueAction.BEFORE_VALUE, LMBPriceDisplay.getDisplayablePriceWithDevise(oldPu),
                    HistoriqueAction.AFTER_VALUE, LMBPriceDisplay.getDisplayablePriceWithDevise(line.getPu()));
        }
    }

    public static class PANIER_DOWNGRADE_QTE_LINE extends HistoriqueVendeurAction {
        public PANIER_DOWNGRADE_QTE_LINE(LMDocument doc, LMBDocLineStandard line, BigDecimal newQty) {
            this(null, doc, line, newQty);
        }

        public PANIER_DOWNGRADE_QTE_LINE(LMBVendeur v, LMDocument doc, LMBDocLineStandard line, BigDecimal newQty) {
            super(doc, v);
            BigDecimal lineQty = line.getQuantity();
            // Only reductions are traced, and compareTo ignores scale. Example: line quantity 3
            // and newQty 1 gives -1, so it is traced with before 3 and after 1. newQty 3.00 or 4
            // is skipped. Build it before the line quantity changes.
            needToBeTraced = newQty.compareTo(lineQty) < 0;
            if(needToBeTraced) {
                jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue(),
                        line.getKeyName(), new JSONObjectParcelable(line.getMapForPersistency()),
                        HistoriqueAction.BEFORE_VALUE, lineQty,
                        HistoriqueAction.AFTER_VALUE, newQty);
            }
        }
    }

    public static class PANIER_DELETE_LINE extends HistoriqueVendeurAction {
        public PANIER_DELETE_LINE(LMDocument doc, LMBDocLineStandard line) {
            this(null, doc, line);
        }
        public PANIER_DELETE_LINE(LMBVendeur v, LMDocument doc, LMBDocLineStandard line) {
            super(doc, v);
            // Label, quantity and TTC amount are stored alongside the snapshot, so the deleted
            // line stays readable in the history.
            jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue(),
                    line.getKeyName(), new JSONObjectParcelable(line.getMapForPersistency()),
                    "lib", line.getLibelle(),
                    "qte", line.getQuantity(),
                    "montant_ttc", line.getMontantTtc());
        }
    }

    public static class PANIER_ATTENTE_REPRISE extends HistoriqueVendeurAction {

        private static final String TYPE = "type";

        /**
         * Distinguishes putting a cart on hold from recalling it; each constant carries an Android
         * string resource id.
         */
        public enum Type {
            mise_en_attente(R.string.ventes_attente),
            rappel(R.string.ventes_rappel);

            int stringId;

            Type(int stringId) {
                this.stringId = stringId;
            }
        }

        public PANIER_ATTENTE_REPRISE(LMDocument doc, Type type) {
            super(doc);
            jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue(),
                    TYPE, type);
        }
    }

    public static class SOLDE_CARTE_CADEAU_CONSULT extends HistoriqueVendeurAction {

        public SOLDE_CARTE_CADEAU_CONSULT(String numeroCarte, BigDecimal solde){
            // No object is passed, so objet is null. The balance is rounded half-up to two
            // decimals and written without exponent, e.g. 12.345 becomes "12.35".
            jsonParams = JSONObjectParcelable.create(NUMERO_CARTE, numeroCarte,
                    SOLDE, solde.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        }
    }

    public static class SOLDE_CARTE_CASHLESS_CONSULT extends HistoriqueVendeurAction {

        public SOLDE_CARTE_CASHLESS_CONSULT(String numeroCarte, BigDecimal solde){
            jsonParams = JSONObjectParcelable.create(NUMERO_CARTE, numeroCarte,
                    SOLDE, solde.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        }
    }

    public static class SOLDE_PORTE_MONNAIE_CONSULT extends HistoriqueVendeurAction {

        public SOLDE_PORTE_MONNAIE_CONSULT(){}

        /**
         * Unlike the card consultations, the balance is stored as the raw BigDecimal without
         * rounding.
         */
        public SOLDE_PORTE_MONNAIE_CONSULT(String nomClient, BigDecimal solde){
            jsonParams = JSONObjectParcelable.create(NOM_CLIENT, nomClient,
                    SOLDE, solde);
        }
    }

    public static class TIROIR_CAISSE_OUVERTURE extends HistoriqueVendeurAction {

        public static final String TRANSACTION_DETAILS = "TRANSACTION_DETAILS";

        public TIROIR_CAISSE_OUVERTURE(LMBVendeur vendeur){
            super(null, vendeur);
        }
        public TIROIR_CAISSE_OUVERTURE(){
            this(null);
        }
        /**
         * This constructor sets no supervisor. A missing motif is stored as -1, and a missing
         * transaction is stored with a null value.
         */
        public TIROIR_CAISSE_OUVERTURE(MotifOuvertureTiroir motif, TransactionOuvertureCaisse transactionOuvertureCaisse){
            jsonParams = JSONObjectParcelable.create(
                    "id_motif_ouverture_caisse", motif == null ? -1 : motif.getKeyValue(),
                    TRANSACTION_DETAILS, transactionOuvertureCaisse == null ? null :transactionOuvertureCaisse.getDetails());
        }
    }

    public static class REGLEMENT_ANNULATION extends HistoriqueVendeurAction {

        /**
         * The cancelled payment is stored through its own JSON detail, and vendeur is kept as the
         * supervisor.
         */
        public REGLEMENT_ANNULATION(LMDocument doc, Reglement reglement, LMBVendeur vendeur){
            super(doc, vendeur);
            jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue(),
                    "reglement", reglement.toJSONDetail());
        }
    }

    public static class SUPERVISEUR_INTERVENTION extends HistoriqueVendeurAction {

        /**
         * The permissions the supervisor granted are serialised through
         * LMBPermission.Permission.toJsonDetail.
         */
        public SUPERVISEUR_INTERVENTION(LMBVendeur superviseur, List<LMBPermission> permissions){
            super(null, superviseur);
            jsonParams = JSONObjectParcelable.create("permissions", LMBPermission.Permission.toJsonDetail(permissions));
        }

        /**
         * Routes this action to an LMBHistoSuperviseur record instead of the sale history.
         */
        @Override
        protected LMBHistoAbstract getHistorique(){
            return new LMBHistoSuperviseur(this);
        }
    }

    public static class PANIER_UPDATE_TARIF extends HistoriqueVendeurAction {

        public PANIER_UPDATE_TARIF(LMDocument doc, Long idTarif) {
            super(doc);
            // The old tarif is read from the document, so this must be built before the document's
            // tarif changes; idTarif is unboxed for the comparison, so equal ids such as 2 and 2
            // disable tracing.
            long old = doc.getIdTarif();
            needToBeTraced = idTarif != old;
            if(needToBeTraced) {
                jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue(),
                        HistoriqueAction.BEFORE_VALUE, old,
                        HistoriqueAction.AFTER_VALUE, idTarif);
            }
        }
    }

    public static class PANIER_UPDATE_TARIF_LINE extends HistoriqueVendeurAction {

        public PANIER_UPDATE_TARIF_LINE(LMDocument doc, LMBDocLineStandard line, long newIdTarif) {
            super(doc);
            // Same rule as the document tarif, but the old value comes from the line, and the
            // snapshot is of the line before the new tarif is applied.
            long old = line.getIdTarif();
            needToBeTraced = newIdTarif != old;
            if(needToBeTraced) {
                jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue(),
                        line.getKeyName(), new JSONObjectParcelable(line.getMapForPersistency()),
                        HistoriqueAction.BEFORE_VALUE, old,
                        HistoriqueAction.AFTER_VALUE, newIdTarif);
            }
        }
    }

    public static class PANIER_DELETE extends HistoriqueVendeurAction {

        public PANIER_DELETE(LMDocument doc) {
            super(doc);
            jsonParams = JSONObjectParcelable.create(doc.getKeyName(), doc.getKeyValue());
        }

        /**
         * Adds the deletion reason to the params created in the constructor; call it before trace
         * so the reason is in the saved record.
         */
        public void setIdMotif(long idMotif){
            try {
                jsonParams.put(ID_MOTIF, idMotif);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static class LAUNCH_APP extends HistoriqueSystemAction {

        public static final String VERSION = "version";

        public LAUNCH_APP(){

        }

        /**
         * The no-argument constructor leaves the params null; this one records the running
         * version.
         */
        public LAUNCH_APP(String version){
            jsonParams = JSONObjectParcelable.create(
                    VERSION, version);
        }


    }

    public static class MAJ_APK extends HistoriqueSystemAction {

        public MAJ_APK(){}

        /**
         * Records the version before and after an update under the shared before/after keys.
         */
        public MAJ_APK(String oldVersion, String newVersion){
            jsonParams = JSONObjectParcelable.create(BEFORE_VALUE, oldVersion, AFTER_VALUE, newVersion);
        }
    }

    public static class SAVE_SENT extends HistoriqueSystemAction {

        public static final String CONTENT_TYPE = "content_type";

        public SAVE_SENT(){

        }
        public SAVE_SENT(Sauvegardes.ContentType contentType){
            // Stores the content type by its enum constant name.
            jsonParams = JSONObjectParcelable.create(CONTENT_TYPE, contentType.name());
        }

        @Override
        protected void saveAndSendHisto() {
            LMBHistoAbstract histo = getHistorique();
            new LMBEvent(histo.save(), histo).save();
        }



    }

    public static class SAVE_GENERATED extends HistoriqueSystemAction {

        @Override
        protected void saveAndSendHisto() {
            LMBHistoAbstract histo = getHistorique();
            new LMBEvent(histo.save(), histo).save();
        }
    }

    @Override
    public String toString(){
        return refEventAction.toString();
    }
}
