/*
 * Compares what a cash drawer should hold with what the seller counted. Both sides are maps from
 * payment type id to ControleReglementType. The expected side comes from the local table
 * tiroir_caisses_contenu or from a TiroirCaisseFromLMB. The counted side is filled through
 * addControle, getControleReglementType or the ignore methods. Gap comments can be stored for each
 * type and currency pair. valider then builds a TiroirCaisseControle that holds both sides
 * serialized by toJSON. A control that is ignored, or that runs on a register that is not shared,
 * is saved locally, and createMovesEcart then writes correction moves and prunes cash rows.
 * Otherwise the control is posted to the API and the result goes back to the listener.
 */
package fr.zalritia.core.caisse;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.R;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBCaisseHttpRequest;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.reglements.ReglementChequeCadeau;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe utilisée lors des contrôles manuels et automatiques.
 * Elle contient une liste de {@link ControleReglementType} contenant la description du contrôle,
 * ainsi que la liste des mouvements avec les montants associés
 */
public class ControleDeCaisse {

    /**
     * Caught only in initControleTheorique around the addition of one payment. When it is raised,
     * the stack trace is printed and that row is not counted.
     */
    public static class NoEspecesException extends Exception {
        public NoEspecesException() {
            super("Pas d'espèces ici");
        }
    }

    /**
     * Keys of the per-currency JSON bodies built by toJSON. IGNORED_TYPES is added by valider to
     * the counted detail.
     */
    private static final String MOUVEMENTS = "mouvements";
    private static final String QUANTITE = "quantite";
    private static final String TOTALS = "totals";
    private static final String IGNORED_TYPES = "ignored_types";

    /**
     * Counted side keyed by payment type id. addControle replaces an entry of the same id. The
     * default getControleReglementType stores an empty entry for any id it is asked about.
     */
    private Map<Long, ControleReglementType> controle = new HashMap<>();
    /**
     * Expected side. It stays null until initControleTheorique or addControleTheoriqueFromLMB sets
     * it, so readers call getTheoriquesReglementType first to load it.
     */
    private Map<Long, ControleReglementType> theorique = null;

    /**
     * Only stored and written into detail_controle by valider. It does not affect totals or the
     * isIgnored flag.
     */
    private List<Long> ignoredTypes = new ArrayList<>();

    /**
     * Set by either ignore method. In valider it forces the local save path even on a shared
     * register and switches the control before saving.
     */
    private boolean isIgnored = false;

    /**
     * True once the expected side was supplied from a TiroirCaisseFromLMB instead of being read
     * from the local table.
     */
    private boolean isTheoriqueFromLMB = false;

    /**
     * Un motif d'écart est un commentaire donné par le vendeur à un écart qu'il constate.
     * Ces motifs sont enregistré avec le contrôle
     */
    private List<MotifEcart> motifsEcarts = new ArrayList<>();

    /**
     * The entry is keyed by the type's own id, so a second call for the same type replaces the
     * first. The log string is only built when caisse debug logging is on or on the debug tablet.
     */
    public void addControle(ControleReglementType controleReglementType) {
        this.controle.put(controleReglementType.getReglementTypeID(), controleReglementType);
        if (Log_Dev.caisse.d() || DebugHolder.GT.isMyTablette()) {
            Log_Dev.caisse.d(ControleDeCaisse.class, "addControle", "Le détail controlé a changé : " + getLogFrom(this.controle));
        }
    }

    /**
     * Setting theorique directly means later lookups skip the database load. Calling this after a
     * local load replaces what was read.
     */
    public void addControleTheoriqueFromLMB(TiroirCaisseFromLMB tiroirCaisseFromLMB) {
        isTheoriqueFromLMB = true;
        this.theorique = tiroirCaisseFromLMB.getControleTheorique();
    }

    public boolean isTheoriqueFromLMB() {
        return isTheoriqueFromLMB;
    }

    /**
     * Makes the counted side equal to the expected side so no gap remains. The cash-in entry is
     * rebuilt as one line per currency, with the expected total and quantity 1. Other types keep
     * the very same ControleReglementType objects as theorique, so a change made through one side
     * shows in the other.
     */
    public void ignore() {
        Log_Dev.caisse.d(ControleDeCaisse.class, "ignore", "Controle ignoré");
        isIgnored = true;
        // Loads theorique first. The copy on the next line needs a non-null map.
        getTheoriquesReglementType();
        controle = new HashMap<>(theorique);
        for (Map.Entry<Long, ControleReglementType> integerControleReglementTypeEntry : theorique.entrySet()) {
            if(integerControleReglementTypeEntry.getValue().getReglementTypeID() == ReglementType.getEspeceEntrantID()) {
                ControleReglementType theo = getTheoriqueReglementType(ReglementType.getEspeceEntrantID());
                ControleReglementType crt = new ControleReglementType(ReglementType.getEspeceEntrantID());
                Map<Long, BigDecimal> totalsByDevises = theo.getTotalsByDevises();
                for (Map.Entry<Long, BigDecimal> longBigDecimalEntry : totalsByDevises.entrySet()) {
                    // For example, expected cash of 150.00 in currency 1 becomes a single counted
                    // line of 150.00 with quantity 1.
                    crt.add(longBigDecimalEntry.getKey(), longBigDecimalEntry.getValue(), 1);
                }
                controle.put(ReglementType.getEspeceEntrantID(), crt);
            }else{
                controle.put(integerControleReglementTypeEntry.getKey(), integerControleReglementTypeEntry.getValue());
            }
        }

    }

    /**
     * Replaces the list reference as given and leaves isIgnored unchanged.
     */
    public void setIgnored(List<Long> ignoredTypes) {
        this.ignoredTypes = ignoredTypes;
    }

    public List<Long> getIgnoredTypes() {
        return this.ignoredTypes;
    }

    /**
     * Copies the expected entry for one type into the counted side, or an empty entry when the
     * expected side has none. When an entry exists, both sides share the object.
     */
    public void ignore(long pTypeReglementID) {
        isIgnored = true;
        controle.put(pTypeReglementID, getTheoriqueReglementType(pTypeReglementID));
        Log_Dev.caisse.d(ControleDeCaisse.class, "ignore", "Type ignoré : " + pTypeReglementID);
    }

    public boolean isIgnored() {
        return isIgnored;
    }

    /**
     * Returns a new list each call, but its elements are the live objects held in the map.
     */
    public List<ControleReglementType> getControlesReglementType() {
        return new ArrayList<>(this.controle.values());
    }

    /**
     * Lazy load. The first call reads the database, and later calls reuse the cached map until
     * addControleTheoriqueFromLMB replaces it.
     */
    public List<ControleReglementType> getTheoriquesReglementType() {
        if (theorique == null) {
            initControleTheorique();
        }
        return new ArrayList<>(theorique.values());
    }

    /**
     * Initialise le contrôle théorique à partir du contenu du tiroir en BDD
     */
    private void initControleTheorique() {
        // Starts from an empty map, so rows are summed from zero on every reload.
        theorique = new HashMap<>();
        List<Long> reglementTypesID = ReglementType.getEntrantsActifID();
        // The cash-out type is added to the queried types so outgoing cash rows are read and then
        // merged into cash-in below.
        reglementTypesID.add(ReglementType.getEspeceSortantID());

        // The LEFT JOIN keeps drawer rows that have no matching payment. Their uuid_reglement
        // comes back empty.
        String requeteBase = "SELECT c.*, r.uuid_reglement FROM tiroir_caisses_contenu c" +
                " LEFT JOIN reglements r ON c.id_reglement = r.id_reglement" +
                " WHERE c.id_reglement_type IN (" + StringUtils.join(reglementTypesID, ", ") + ")";

        // Without a drawer on the terminal, no drawer filter is added and rows of every drawer are
        // read.
        if (TerminalCaisseHolder.getInstance().hasTiroir()) {
            requeteBase += " AND c.id_tiroir_caisse = " + TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue();
        }

        List<HashMap<String, Object>> res = QueryExecutor.rawSelect(
                requeteBase
        );


        long especeEntrantID = ReglementType.getEspeceEntrantID();
        long especeSortantID = ReglementType.getEspeceSortantID();

        for (HashMap<String, Object> re : res) {

            // Cash-out rows are filed under the cash-in id, with their montant_devise added as
            // stored, so both flows end up in one entry per currency.
            long idReglementType = GetterUtil.getLong(re.get("id_reglement_type"));

            /**
             * On compte les espèces sortantes comme des espèces entrantes.
             * Pour ça, on récupère l'id du type représentant la sortie et on le remplace par l'id du type représentant
             * l'entrée d'espèce.
             */
            if(idReglementType == especeSortantID){
                idReglementType = especeEntrantID;
            }

            /**
             * Première ligne rencontrée pour ce type : on crée son controleReglementType
             */
            if (!theorique.containsKey(idReglementType)) {
                // The entry for a type is created only when the first row of that type is met, so
                // types with no rows never appear in theorique.
                theorique.put(idReglementType, new ControleReglementType(idReglementType));
            }
            long idDevise = GetterUtil.getLong(re.get("id_devise"));
            // Devise courante par défaut si la devise est introuvable

            LMBDevise devise = LMBDevise.getByID(idDevise);
            // An unknown currency id falls back to the current currency only to pick the decimal
            // count. The row's own idDevise is still used as the key.
            if(devise == null){
                devise = DeviseHolder.getInstance().getCurrentDevise();
            }

            // Rounded half up to the currency's decimals. For example, 12.345 with 2 decimals
            // becomes 12.35.
            BigDecimal montant = GetterUtil.getBigDecimal(re.get("montant_devise")).setScale(devise.getNbDecimals(), RoundingMode.HALF_UP);

            ControleReglementType theoriqueCTR = theorique.get(idReglementType);
            long idReglement = GetterUtil.getLong(re.get("id_reglement"));
            String uuidReglement = GetterUtil.getString(re.get("uuid_reglement"));
            // Non-cash rows tied to a payment (id above 0) are kept as individual payments with
            // their uuid, ticket barcode and operator label. Cash rows and rows without a payment
            // id become plain amount lines.
            if(idReglementType != especeEntrantID && idReglement > 0 ) {
                try {
                    JSONObject infosSupps = GetterUtil.getJson(re.get("infos_supp"));
                    // The ticket barcode is read from the row's infos_supp JSON. The operator
                    // label passed next is derived from that same barcode.
                    String codeBarreTicket = GetterUtil.getString(infosSupps, "code_barre_ticket");
                    theoriqueCTR.addReglement(uuidReglement, idReglement, idReglementType, montant, idDevise, codeBarreTicket, ReglementChequeCadeau.getOperateur(codeBarreTicket).getLib());
                } catch (NoEspecesException e) {
                    e.printStackTrace();
                }
            }else{
                // Each row adds its own line with quantity 1. Three rows of 10.00 in one currency
                // therefore give three lines totalling 30.00.
                theoriqueCTR.add(idDevise, montant, 1);
            }
        }

        if (Log_Dev.caisse.d() || DebugHolder.GT.isMyTablette()) {
            Log_Dev.caisse.d(ControleDeCaisse.class, "initControleTheorique", "Controle théorique trouvé : " + getLogFrom(theorique));
        }
    }

    /**
     * Builds a debug string such as "\nid type de règlement : 3 /// id devise : 1 total : 20.00 //
     * - " for each type. If any exception occurs, the text built so far is returned.
     */
    private String getLogFrom(Map<Long, ControleReglementType> pControle) {
        String gfjk = "";
        try {
            Set<Long> ctrlType = pControle.keySet();
            for (Long idTypeRegl : ctrlType) {
                gfjk += "\nid type de règlement : " + idTypeRegl + " /// ";
                ControleReglementType crtAfficheMapAdId = pControle.get(idTypeRegl);

                Map<Long, BigDecimal> ctrlTTTypeReglAdId= crtAfficheMapAdId.getTotalsByDevises();
                Set<Long> keyIdDeviseSTTAffich = ctrlTTTypeReglAdId.keySet();

                for (Long idDevise : keyIdDeviseSTTAffich) {
                    BigDecimal plainString = ctrlTTTypeReglAdId.get(idDevise);
                    gfjk += "id devise : " + idDevise + " total : " + plainString.toPlainString() + " // ";
                }
                gfjk += " - ";
            }
        } catch (Exception e) {

        }
        return gfjk;
    }


    public ControleReglementType getControleReglementType(long pTypeReglementID) {
        // The default lookup never returns null. For an unknown type it stores an empty entry,
        // which then shows up in getAllReglementsTypesID and in the serialized counted side.
        return getControleReglementType(pTypeReglementID, false);
    }

    /**
     * Pass true to query without side effects. That case returns null instead of creating an
     * entry.
     */
    public ControleReglementType getControleReglementType(long pTypeReglementID, boolean nullIfNotFound) {
        if (!this.controle.containsKey(pTypeReglementID)) {
            if(nullIfNotFound){
                return null;
            }
            this.controle.put(pTypeReglementID, new ControleReglementType(pTypeReglementID));
        }
        return this.controle.get(pTypeReglementID);
    }

    public ControleReglementType getTheoriqueReglementType(long pTypeReglementID) {
        // Loads the expected side first. The empty fallback for a missing type is returned but not
        // stored in theorique.
        getTheoriquesReglementType();
        if (this.theorique.containsKey(pTypeReglementID)) {
            return this.theorique.get(pTypeReglementID);
        }else{
            return new ControleReglementType(pTypeReglementID);
        }
    }

    /**
     * Union of type ids from both sides without duplicates. Counted types come first, each in map
     * iteration order. For example, counted {2, 5} and expected {5, 7} give 2, 5, 7.
     */
    public List<Long> getAllReglementsTypesID() {
        List<Long> typeIDs = new ArrayList<>();
        Set<Long> ctrlType = this.controle.keySet();
        for (Long idTypeRegl : ctrlType) {
            typeIDs.add(idTypeRegl);
        }

        getTheoriquesReglementType();
        Set<Long> theoType = this.theorique.keySet();
        for (Long aLong : theoType) {
            if(!typeIDs.contains(aLong)){
                typeIDs.add(aLong);
            }
        }

        return typeIDs;
    }

    public List<Long> getAllDevisesID(long currentTypeID) {
        List<Long> devisesID = new ArrayList<>();

        // Uses the null-returning lookup so that listing currencies does not add an empty counted
        // entry.
        ControleReglementType ctrl = getControleReglementType(currentTypeID, true);
        if(ctrl != null) {
                Map<Long, BigDecimal> ctrlTotalType = ctrl.getTotalsByDevises();
                Set<Long> ctrlTTTypeReglAdId = ctrlTotalType.keySet();

                for (Long ctrlTTTypeReglAdId2 : ctrlTTTypeReglAdId) {
                    if (!devisesID.contains(ctrlTTTypeReglAdId2)) {
                        devisesID.add(ctrlTTTypeReglAdId2);
                    }
                }
        }


            // Currencies that are only on the expected side are appended after the counted ones,
            // without duplicates.
            ControleReglementType theo = getTheoriqueReglementType(currentTypeID);
            Map<Long, BigDecimal> theoTotalsByDevises = theo.getTotalsByDevises();
            Set<Long> theoT = theoTotalsByDevises.keySet();
            for (Long aLong : theoT) {
                if(!devisesID.contains(aLong)){
                    devisesID.add(aLong);
                }
            }

        return devisesID;
    }

    /**
     * Keeps at most one comment per type and currency pair. A non-empty text adds or replaces it,
     * and an empty text removes it or adds nothing. pCommentaire must not be null, since isEmpty
     * is called on it.
     */
    public void setMotifEcart(long pReglementTypeID, long pIDDevise, String pCommentaire) {

        MotifEcart motif = null;
        for (MotifEcart motifEcart : motifsEcarts) {
            if(motifEcart.idDevise == pIDDevise && motifEcart.idReglementType == pReglementTypeID){
                motif = motifEcart;
                break;
            }
        }

        // si aucun motif dans la liste, on en rajoute un
        if(motif == null) {
            if(!pCommentaire.isEmpty()) {
                motifsEcarts.add(new MotifEcart(pReglementTypeID, pIDDevise, pCommentaire));
            }
        } else {
            if(!pCommentaire.isEmpty()) {
                // si il y a bien déjà un motif enregistré pour ce "type/devise", on le modifie
                motif.commentaire = pCommentaire;
            } else {
                // on retire sinon
                motifsEcarts.remove(motif);
            }
        }

    }

    /**
     * Returns an empty string when no comment exists for the pair, matching the empty text that
     * setMotifEcart treats as a removal.
     */
    public String getMotifEcart(long pReglementTypeID, long pIDDevise) {
        String motif = "";
        for (MotifEcart motifEcart : motifsEcarts) {
            if(motifEcart.idDevise == pIDDevise && motifEcart.idReglementType == pReglementTypeID){
                motif = motifEcart.commentaire;
                break;
            }
        }
        return motif;
    }

    public void valider(Context context, LMBVendeur user, ControleListener listener) {
        // Runs the synchronous valider on a background thread. Both outcomes are posted to the
        // main looper, so ControleListener is always called on the UI thread.
        Utils.ThreadUtils.createAndStart(getClass(), "valider", new Runnable() {
            @Override
            public void run() {
                valider(context, user, new IControleValidation() {
                    @Override
                    public void onSucess(TiroirCaisseControle pControle) {
                        new Handler(Looper.getMainLooper()).post(()->listener.onFinished(pControle));
                    }

                    @Override
                    public void onFailed(TiroirCaisseControle pControle, String pMessage) {
                        new Handler(Looper.getMainLooper()).post(()->listener.onError(pControle, pMessage));
                    }
                });
            }
        });
    }


    /**
     * Synchronous version. The callback runs on the calling thread on the local path and from the
     * HTTP listener on the remote path.
     */
    public void valider(Context context, LMBVendeur user, IControleValidation listener) {
        // Ensures theorique is loaded, so detail_theorique below and createMovesEcart work on a
        // full expected side.
        getTheoriquesReglementType();

        TiroirCaisseControle tiroirCaisseControle = new TiroirCaisseControle();
        // Uses -1 when the terminal has no drawer.
        tiroirCaisseControle.setData("id_tiroir_caisse", TerminalCaisseHolder.getInstance().hasTiroir() ? TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue() : -1L);
        tiroirCaisseControle.setControleType(getControleType());
        tiroirCaisseControle.setData("date_controle", LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));

        JSONObject detail = toJSON(controle);
        // The ignored type ids travel inside detail_controle, not detail_theorique.
        Utils.JSONUtils.put(detail, IGNORED_TYPES, new JSONArray(ignoredTypes));
        tiroirCaisseControle.setData("detail_controle", detail);
        tiroirCaisseControle.setData("detail_theorique", toJSON(theorique));
        tiroirCaisseControle.setData("id_user", user.getKeyValue());

        JSONObject infosSupp = new JSONObject();
        JSONArray motifs = new JSONArray();
        for (MotifEcart motifEcart : motifsEcarts) {
            Utils.JSONUtils.put(motifs, motifEcart.toJSON());
        }
        Utils.JSONUtils.put(infosSupp, "motifs_ecarts", motifs);
        tiroirCaisseControle.setData("infos_supp", infosSupp);

        // Ignored controls and controls on registers that are not shared are saved here and
        // corrected locally. A shared register only posts the control to the CAISSE_CONTROLE API
        // and creates no local correction moves.
        if (isIgnored || !TerminalCaisseHolder.getInstance().isCaissePartage()) {
            if (isIgnored) {
                // Only ignored controls are switched before saving. A counted control keeps the
                // type given by getControleType.
                tiroirCaisseControle.switchAuto();
            }
            // Saved before createMovesEcart, which receives this control as the parent of every
            // gap move it creates.
            tiroirCaisseControle.saveAndSend();

            // Quand a un écart, on créé des moves pour compenser l'écart
            createMovesEcart(tiroirCaisseControle);

            // Success is reported only after the correction moves and the pruning of cash rows are
            // done.
            listener.onSucess(tiroirCaisseControle);
        } else {
            LMBCaisseHttpRequest request = null;
            try {
                // getTiroirId can throw NoTiroirCaisseException. That case is caught below and
                // reported as a failure with a localized message.
                Long idTiroir = TerminalCaisseHolder.getInstance().getTiroirId();
                request = new LMBCaisseHttpRequest(ApiUtil.APIs.CAISSE_CONTROLE.toString(), idTiroir, new httpResponseListenerNew() {
                    @Override
                    public void onFailed(int code, String message) {
                        // Turns the HTTP code and message into a user-facing text before logging
                        // and failing.
                        String messageUser = LMBCaisseHttpRequest.getMessage(context, code, message);

                        Log_Dev.caisse.w(ControleDeCaisse.class, "valider", "Une erreur est survenue lors de l'envois du controle de la caisse " + tiroirCaisseControle + " à LMB, code : " + code + " message" + message);
                        listener.onFailed(tiroirCaisseControle, messageUser);

                    }

                    @Override
                    public void onSuccess(HttpResponseNew response) {
                        listener.onSucess(tiroirCaisseControle);
                    }
                });
                request.executePost(tiroirCaisseControle);
            } catch (TerminalCaisseHolder.NoTiroirCaisseException e) {
                Log_Dev.caisse.w(ControleDeCaisse.class, "valider", "Le terminal n'a pas de tiroir caisse");
                listener.onFailed(tiroirCaisseControle, context.getString(R.string.aucun_tiroir_sur_terminal));
            }
        }


    }


    /**
     * Overridable so a subclass can record another control type. The base class records a plain
     * control.
     */
    protected TiroirCaisseControle.CaisseControleType getControleType() {
        return TiroirCaisseControle.CaisseControleType.controle;
    }

    /**
     * Rajoute les moves d'écart au moment de la validation des contrôles pour ajuster le tiroir
     *
     * @param pControle le contrôle validé auquel les moves sont rattachés
     */
    private void createMovesEcart(TiroirCaisseControle pControle) {

        // Pour chaque type de règlement...
        List<Long> allReglementTypesID = getAllReglementsTypesID();
        // For every type and currency present on either side, the gap is counted total minus
        // expected total. For example, expected 100.00 and counted 95.00 give -5.00.
        for (Long reglTypeID : allReglementTypesID) {
            long currentTypeID = reglTypeID;
            List<Long> allDevisesID = getAllDevisesID(currentTypeID);
            // ...pour chaque devise envisagée...
            for (Long deviseID : allDevisesID) {
                long currentDeviseID = deviseID;
                ControleReglementType controleReglementTypeTheorique = getTheoriqueReglementType(currentTypeID);
                BigDecimal totalTheorique = controleReglementTypeTheorique.getTotalByDevise(currentDeviseID);
                // The default lookup is used here, so a type present only on the expected side
                // gets an empty counted entry and its whole expected total becomes the gap.
                ControleReglementType ctrl = getControleReglementType(currentTypeID);
                BigDecimal totalControle = ctrl.getTotalByDevise(currentDeviseID);
                if (totalTheorique.compareTo(totalControle) != 0) {
                    LMBDevise devise = LMBDevise.getByID(currentDeviseID);
                    BigDecimal montantEcart = totalControle.subtract(totalTheorique);

                    // ...s'il y a une différence...

                    // Si le théorique contient des règlements individuels
                    if (!controleReglementTypeTheorique.getReglements().isEmpty()) {
                        // ... on supprime du tiroir les règlements absents du contrôle.
                        // 0 est ajouté pour que la liste ne soit jamais vide.
                        List<Long> idReglementsTheorique = ctrl.getReglementsID();
                        // Also keeps rows whose id_reglement is 0. Despite its name, the list
                        // holds the payment ids of the counted side.
                        idReglementsTheorique.add(0L);
                        // Removes from the drawer every payment of this type that the seller did
                        // not count, within the terminal's drawer when it has one.
                        String query = "DELETE FROM tiroir_caisses_contenu WHERE id_reglement_type = " + currentTypeID
                                + " AND id_reglement NOT IN (" + StringUtils.join(idReglementsTheorique, ",") + ")";

                        if (TerminalCaisseHolder.getInstance().hasTiroir()) {
                            query += " AND id_tiroir_caisse = " + TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue();
                        }
                        QueryExecutor.rawQuery(query);


                        // The first gap move carries the full gap and lists the uuids of the
                        // expected payments that were not counted. It is inserted directly with
                        // insert rather than through saveAndSend.
                        TiroirCaisseMove tiroirCaisseMove = TiroirCaisseMove.create(montantEcart, devise, TiroirCaisseMoveType.MOUVEMENT_TYPE.erreur, pControle, currentTypeID);
                        //C'est parti pour récuperer les règlements déjà enregistrés
                        JSONArray uuidReglementsOnRegul = Utils.JSONUtils.getJSONArray(GetterUtil.getString(tiroirCaisseMove.getInfoSupp("uuid_reglements")));
                        BigDecimal totalRatrappageEntrant = BigDecimal.ZERO;

                        // Les règlements théoriques absents du contrôle sont rattachés au move d'écart
                        List<ControleReglement> reglements = controleReglementTypeTheorique.getReglements();
                        for (ControleReglement reglement : reglements) {
                            if(!idReglementsTheorique.contains(reglement.getReglementID())){

                                Utils.JSONUtils.put(uuidReglementsOnRegul, reglement.getUuidReglement());
                                // Sums the uncounted expected payments. For example, expected
                                // cheques of 30 and 20 with only the 30 counted give a gap of -20
                                // and a total here of 20.
                                totalRatrappageEntrant = totalRatrappageEntrant.add(reglement.getMontant());
                            }
                        }

                        tiroirCaisseMove.addInfoSupp("uuid_reglements", uuidReglementsOnRegul);

                        ContentValues tiroirCaisseMoveCV = tiroirCaisseMove.getContentValues();
                        DatabaseMaster.getInstance().insert("tiroir_caisses_moves", null, tiroirCaisseMoveCV);

                        // Adding back the uncounted total leaves only the part of the gap those
                        // payments do not explain. In the example above, -20 + 20 = 0, so no
                        // second move is created.
                        montantEcart = montantEcart.add(totalRatrappageEntrant);
                    }

                    // Certains chèques cadeaux ont pu être insérés lors du contrôle. On doit soustraire le total de ceux-ci à l'écart...
                    if(!ctrl.getReglements().isEmpty()){
                        // New cheques entered during the control are saved as payments with their
                        // own moves, and their total is taken off the gap. A new 15.00 cheque
                        // turns a gap of 15.00 into 0.
                        montantEcart = montantEcart.subtract(ajouterChequesControles(controleReglementTypeTheorique, ctrl));
                    }

                    //On n'enregistre que si une somme aie été spécifiée
                    if(montantEcart.compareTo(BigDecimal.ZERO) != 0) {
                        // Any remaining non-zero gap becomes a separate error move that is saved
                        // and sent.
                        TiroirCaisseMove.create(montantEcart, devise, TiroirCaisseMoveType.MOUVEMENT_TYPE.erreur, pControle, currentTypeID).saveAndSend();
                    }


                }

            }
        }

        /** Suppression des lignes d'espèces entrantes dont le total par devise est nul */

        long idTypeEspeceEntrant = ReglementType.getEspeceEntrantID();
        // After the gap moves, cash-in rows of the drawer are grouped by currency using the
        // montant column. Every row of a currency whose rows sum to exactly zero is deleted. For
        // example, +50 and -50 are both removed, while +50 and -20 are kept.
        String query = "SELECT * FROM tiroir_caisses_contenu"
                + " WHERE id_reglement_type = " + idTypeEspeceEntrant;
        if (TerminalCaisseHolder.getInstance().hasTiroir()) {
            query += " AND id_tiroir_caisse = " + TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue();
        }
        List<HashMap<String, Object>> hashMaps = QueryExecutor.rawSelect(query);
        Map<Long, BigDecimal> totalsByDevices = new HashMap<>();
        Map<Long, List<Long>> idTotalsByDevices = new HashMap<>();

        // Builds two maps keyed by currency at once: the running total and the row ids that
        // produced it.
        for (HashMap<String, Object> hashMap : hashMaps) {
            Long id = GetterUtil.getLong(hashMap, "id_tiroir_caisse_contenu");
            Long idDevise = GetterUtil.getLong(hashMap, "id_devise");
            BigDecimal total = GetterUtil.getBigDecimal(hashMap, "montant");

            if(!totalsByDevices.containsKey(idDevise)){
                totalsByDevices.put(idDevise, BigDecimal.ZERO);
            }
            totalsByDevices.put(idDevise, totalsByDevices.get(idDevise).add(total));

            if(!idTotalsByDevices.containsKey(idDevise)){
                idTotalsByDevices.put(idDevise, new ArrayList<>());
            }
            idTotalsByDevices.get(idDevise).add(id);
        }

        List<Long> totalsToDelete = new ArrayList<>();
        Set<Map.Entry<Long, BigDecimal>> entries = totalsByDevices.entrySet();
        for (Map.Entry<Long, BigDecimal> entry : entries) {
            Long idDevise = entry.getKey();
            BigDecimal total = entry.getValue();

            if(total.compareTo(BigDecimal.ZERO) == 0){
                List<Long> idTotals = idTotalsByDevices.get(idDevise);
                for (Long idTotal : idTotals) {
                    totalsToDelete.add(idTotal);
                }
            }
        }

        // The delete runs only when some currency summed to zero, so the IN list is never empty.
        if(!totalsToDelete.isEmpty()){
            query = "DELETE FROM tiroir_caisses_contenu WHERE id_reglement_type = " + idTypeEspeceEntrant
                    + " AND id_tiroir_caisse_contenu IN (" + StringUtils.join(totalsToDelete, ", ") + ")";
            QueryExecutor.rawQuery(query);
        }
    }

    /**
     * @return Le total des nouveaux chèques saisis lors du contrôle.
     */
    private BigDecimal ajouterChequesControles(ControleReglementType controleTheorique, ControleReglementType controleMetier){

        // Aucun mode de règlement pour ce type : rien à ajouter
        if(ReglementMode.getFirstWithReglementTypeID(controleMetier.getReglementTypeID()) == null) return BigDecimal.ZERO;

        // Uses -1 as the drawer id when the terminal has no drawer.
        long idTiroir = TerminalCaisseHolder.getInstance().hasTiroir() ? TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue() : -1l;

        BigDecimal ecart = BigDecimal.ZERO;
        List<ControleReglement> reglemnts = controleMetier.getReglements();
        for (ControleReglement reglement : reglemnts) {
            long idRegl = reglement.getIdReglement();
            String uuidReglement = reglement.getUuidReglement();
            // Only payments entered during the control qualify, meaning those with a negative id
            // and a blank uuid. Payments already known to the drawer are skipped.
            if (idRegl < 0 && StringUtils.isBlank(uuidReglement)) {
                String codeBarreReglement = reglement.getCodeBarreReglement();
                Log_Dev.caisse.i(getClass(), "ajouterNouveauxCheques", "Nouveau chèque : " + reglement.getMontant() + "€ > Code barre : " + codeBarreReglement);
                LMBReglements lmbReglement = new LMBReglements(reglement, idTiroir);
                lmbReglement.addInfoSupp("type_reglement", reglement.getOperateurReglement());
                lmbReglement.addInfoSupp("code_barre_reglement", codeBarreReglement);
                // The entered barcode is stored as both the payment barcode and the ticket
                // barcode, so initControleTheorique can read it back from code_barre_ticket.
                lmbReglement.addInfoSupp("code_barre_ticket", codeBarreReglement);
                lmbReglement.save();

                // Each new cheque gets its own error move sourced from the control. Its amount is
                // then added to the total returned to createMovesEcart.
                TiroirCaisseMove.create(lmbReglement, TiroirCaisseMoveType.MOUVEMENT_TYPE.erreur, TiroirCaisseMove.SourceRef.controle).saveAndSend();
                ecart = ecart.add(reglement.getMontant());
            }
        }
        return ecart;
    }


    /**
     * For each expected currency whose total is non-zero while the counted total is zero, adds a
     * line of 0 with quantity 0 so the currency is present on the counted side.
     */
    private void ajuster() {
        Set<Map.Entry<Long, ControleReglementType>> entries = theorique.entrySet();
        for (Map.Entry<Long, ControleReglementType> entry : entries) {
            long reglementTypeID = entry.getKey();
            ControleReglementType theo = entry.getValue();
            Set<Map.Entry<Long, List<ControleReglementElement>>> deviseEntries = theo.get().entrySet();
            for (Map.Entry<Long, List<ControleReglementElement>> deviseEntry : deviseEntries) {
                long deviseID = deviseEntry.getKey();
                if(theo.getTotalByDevise(deviseID).compareTo(BigDecimal.ZERO) != 0){
                    ControleReglementType ctrl = getControleReglementType(reglementTypeID);
                    if(ctrl.getTotalByDevise(deviseID).compareTo(BigDecimal.ZERO) == 0){
                        ctrl.add(deviseID, BigDecimal.ZERO, 0);
                    }
                }
            }
        }
    }

    /**
     * Serializes one side into {reglements?, details, codec_version}. details holds one body per
     * currency, each with its element lines under mouvements and one total per type under totals.
     * The body order follows HashMap iteration.
     */
    private static JSONObject toJSON(Map<Long, ControleReglementType> controle) {
        JSONObject details = new JSONObject();
        JSONArray reglements = null;

        Map<Long, JSONObject> map = new HashMap<>();

        for (Map.Entry<Long, ControleReglementType> entry : controle.entrySet()) {
            Long reglTypeID = entry.getKey();
            ControleReglementType crtTheo = entry.getValue();
            Map<Long, List<ControleReglementElement>> typeTheo = crtTheo.get();

            // A type without any currency line still gets a total of 0 in the current currency's
            // body, so every type of the map appears in the output.
            if(typeTheo.entrySet().size() == 0){
                // devise courante créée si null
                if(!map.containsKey(LMBDevise.getCurrentDevise().getKeyValue())){
                    JSONObject corps = new JSONObject();
                    Utils.JSONUtils.put(corps, "codec_version", 1);
                    Utils.JSONUtils.put(corps, "id_devise", LMBDevise.getCurrentDevise().getKeyValue());
                    Utils.JSONUtils.put(corps, MOUVEMENTS, new JSONArray());
                    Utils.JSONUtils.put(corps, TOTALS, new JSONArray());

                    map.put(LMBDevise.getCurrentDevise().getKeyValue(), corps);
                }
                // on les lit

                JSONObject corps = map.get(LMBDevise.getCurrentDevise().getKeyValue());

                JSONArray totaux = Utils.JSONUtils.getJSONArray(corps, TOTALS);
                JSONObject tot = new JSONObject();
                Utils.JSONUtils.put(tot, "id_reglement_type", reglTypeID);
                Utils.JSONUtils.put(tot, "montant", BigDecimal.ZERO);
                Utils.JSONUtils.put(totaux, tot);
            } else {
                Set<Map.Entry<Long, List<ControleReglementElement>>> theo = typeTheo.entrySet();
                for (Map.Entry<Long, List<ControleReglementElement>> listeDetail : theo) {
                    Long deviseID = listeDetail.getKey();
                    // s'il y a de la théorique, on crée si c'est null
                    if (!map.containsKey(deviseID)) {
                        JSONObject corps = new JSONObject();
                        Utils.JSONUtils.put(corps, "codec_version", 1);
                        Utils.JSONUtils.put(corps, "id_devise", deviseID);
                        Utils.JSONUtils.put(corps, MOUVEMENTS, new JSONArray());
                        Utils.JSONUtils.put(corps, TOTALS, new JSONArray());

                        map.put(deviseID, corps);
                    }
                    // on les lit
                    // quel est le corps de devise ?
                    JSONObject corps = map.get(deviseID);

                    JSONArray mouvements = Utils.JSONUtils.getJSONArray(corps, MOUVEMENTS);
                    List<ControleReglementElement> elements = listeDetail.getValue();
                    for (ControleReglementElement reglement : elements) {
                        JSONObject objReg = new JSONObject();
                        Utils.JSONUtils.put(objReg, "id_devise", deviseID);
                        Utils.JSONUtils.put(objReg, "id_reglement_type", reglTypeID);
                        // In mouvements the amount is written as a plain string, while totals
                        // below receive the BigDecimal from getTotalByDevise.
                        Utils.JSONUtils.put(objReg, "montant", reglement.getMontant().toPlainString());
                        Utils.JSONUtils.put(objReg, QUANTITE, reglement.getQuantite());
                        Utils.JSONUtils.put(objReg, "operateur_reglement", reglement.getOperateur());
                        Utils.JSONUtils.put(objReg, "code_barre_reglement", reglement.getCodeBarre());
                        Utils.JSONUtils.put(mouvements, objReg);
                    }

                    JSONArray totaux = Utils.JSONUtils.getJSONArray(corps, TOTALS);
                    JSONObject tot = new JSONObject();
                    Utils.JSONUtils.put(tot, "id_reglement_type", reglTypeID);
                    Utils.JSONUtils.put(tot, "montant", crtTheo.getTotalByDevise(deviseID));
                    Utils.JSONUtils.put(totaux, tot);
                }
            }
            // Individual payments of all types are pooled into one top-level reglements array. The
            // key is written only when at least one payment exists.
            List<ControleReglement> reglts = crtTheo.getReglements();
            if(!reglts.isEmpty()){
                if(reglements == null){
                    reglements = new JSONArray();
                }
                for (ControleReglement reglt : reglts) {
                    Utils.JSONUtils.put(reglements, reglt.toJSON());
                }
            }
        }

        if(reglements != null){
            Utils.JSONUtils.put(details, "reglements", reglements);
        }

        JSONArray detailsJsonArray = new JSONArray();
        Collection<JSONObject> jsonObjects = map.values();
        for (JSONObject jsonObject : jsonObjects) {
            Utils.JSONUtils.put(detailsJsonArray, jsonObject);
        }

        Utils.JSONUtils.put(details, "details", detailsJsonArray);
        Utils.JSONUtils.put(details, "codec_version", 1);

        return details;
    }


    /**
     * Callback of the asynchronous valider. Both methods are invoked on the main thread.
     */
    public interface ControleListener {
        void onFinished(TiroirCaisseControle tiroirCaisseControle);

        void onError(TiroirCaisseControle pControleTicket, String pMessage);
    }

    /**
     * Callback of the synchronous valider. It is called on whichever thread produced the result.
     */
    public interface IControleValidation {
        void onSucess(TiroirCaisseControle pControleTicket);

        void onFailed(TiroirCaisseControle pControleTicket, String pMessage);
    }


    /**
     * Seller's comment on the gap of one type and currency pair. setMotifEcart changes commentaire
     * in place, and valider writes the list under infos_supp.motifs_ecarts.
     */
    private static class MotifEcart {
        private long idReglementType;
        private long idDevise;
        private String commentaire;

        private MotifEcart(long pIDReglementType, long pIDDevise, String pMotifEcart) {
            this.idReglementType = pIDReglementType;
            this.idDevise = pIDDevise;
            commentaire = pMotifEcart;
        }

        private JSONObject toJSON(){
            JSONObject retour = new JSONObject();
            Utils.JSONUtils.put(retour, "id_reglement_type", idReglementType);
            Utils.JSONUtils.put(retour, "id_devise", idDevise);
            Utils.JSONUtils.put(retour, "commentaire", commentaire);
            return retour;
        }
    }
}
