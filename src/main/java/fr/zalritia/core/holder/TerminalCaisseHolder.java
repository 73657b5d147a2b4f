/*
 * Keeps this terminal's cash state in one lazily created instance: whether the till is open, the
 * terminal type, the ids of the associated cash drawers, the active opening mode and the current
 * drawer. On creation it reads the persisted variables, and its setters write changes back through
 * MappingManager. The opening mode's payment modes decide whether a drawer is needed at all, and
 * getTiroirCaisse loads one lazily in that case. Choosing a new opening mode drops the cached
 * drawer so that the next read reloads it. getContenuFromLMB needs a resolved drawer id and then
 * fetches that drawer's contents through an HTTP request.
 */
package fr.zalritia.core.holder;

import android.app.Activity;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.caisse.TiroirCaisseFromLMB;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBCaisseHttpRequest;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.caisseControle.LMBTerminalModeOuverture;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TerminalCaisseHolder {

    /**
     * Created by the first getInstance call; init reads the persisted variables only at that
     * moment.
     */
    private static TerminalCaisseHolder INSTANCE = null;

    public static TerminalCaisseHolder getInstance() {
        if(INSTANCE == null){
            INSTANCE = new TerminalCaisseHolder();
        }
        return INSTANCE;
    }
    
    public enum PurgeTC {
        none, after_vente, on_deconnection
    }
    /**
     * A mobile terminal is what isCaissePartage treats as a shared drawer.
     */
    public enum TypeTPV {fixe, mobile};

    private TypeTPV typeTPV;

    private LMBTiroirCaisse tiroirCaisse;
    private boolean terminalOpen;
    private LMBTerminalModeOuverture terminalModeOuverture;
    private JSONArray listTCAssocies;

    private TerminalCaisseHolder(){
        super();
        init();
    }

    private void init() {
        // setTerminalOpen stores "1" for open and "-1" for closed; matches needs the whole string
        // to be "1".
        this.terminalOpen = RoverCashVariableInstance.CAISSE_STATE.get().matches("1");
        this.typeTPV = RoverCashVariableInstance.TYPE_TPV.get();
        this.listTCAssocies = RoverCashVariableInstance.TIROIRS_CAISSES_ASSOCIES.get();
        // In tab mode only an open terminal loads its mode and drawer at start. Outside tab mode
        // both are always loaded, whatever needTiroir says.
        if(terminalOpen || (!CommonsCore.isTabMode())){
            loadTerminalModeOuverture();
            if(needTiroir() || !CommonsCore.isTabMode()) {
                loadCurrentTiroirCaisse();
            }
        }
    }

    /*
     *
     * TPV TYPE
     *
     */

    public boolean isCaissePartage(){
        return typeTPV.equals(TypeTPV.mobile);
    }

    public void setCaissePartage(TypeTPV caissePartage) {
        this.typeTPV = caissePartage;
    }

    /**
     * Replaces the associated drawer ids. A non-shared terminal then switches to the first
     * available drawer; a shared terminal or an empty list leaves the current drawer as it was.
     */
    public void setListTCAssocies(JSONArray listTCAssocies){
        this.listTCAssocies = listTCAssocies;
        List<LMBTiroirCaisse> liste = getTiroirCaisseAvailable();

        if(isCaissePartage() || liste.size() <= 0) {
        }
        else{
            setTiroirCaisse(liste.get(0));
        }
    }

    /*
     *
     * TIROIR CAISSE
     *
     */

    /*
        Gestion des Tiroirs Caisse
    */

    public boolean hasTiroir(){
        return getTiroirCaisse() != null;
    }

    /**
     * A missing drawer raises NoTiroirCaisseException instead of returning false, so callers can
     * tell "no drawer" apart from "closed".
     */
    public boolean isTiroirOpen() throws NoTiroirCaisseException {
        if(hasTiroir())
            return getTiroirCaisse().isOpen();
        throw new NoTiroirCaisseException();
    }

    /**
     * Retourne le tiroir associé à ce poste, chargé à la demande
     * lorsqu'un mode de reglement en caisse l'exige.
     */
    public LMBTiroirCaisse getTiroirCaisse(){
        // When a drawer is needed but none is cached, it is loaded on read. If loading leaves it
        // null (shared terminal with no saved id), the load is tried again on every call.
        if(needTiroir() && this.tiroirCaisse == null){
            loadCurrentTiroirCaisse();
        }
        return tiroirCaisse;
    }


    /**
     * Looks the id up in the local table and falls back to the current drawer's reference when no
     * row matches.
     */
    public String getTiroirCaisseRefById(Long id){
        LMBTiroirCaisse old = UIFront.getById(LMBTiroirCaisse.class, id);
        if(old != null){
            return old.getRefInterne();
        }
        LMBTiroirCaisse current = getTiroirCaisse();
        return current != null ? current.getRefInterne() : null;
    }

    /**
     * Renvoi les caisses associées au terminal
     */
    public List<LMBTiroirCaisse> getTiroirCaisseAvailable(){
        // SQLUtils.format turns the JSON id array into the IN (...) list that is appended to the
        // query.
        String value = SQLUtils.format(listTCAssocies);
        return UIFront.getListOf(LMBTiroirCaisse.class, "SELECT * FROM tiroir_caisses WHERE id_tiroir_caisse IN " + value);
    }

    /**Renvoi tous les tiroirs caisse enregistrés
     */
    public List<LMBTiroirCaisse> getAllTiroirCaisse() {
        return UIFront.getListOf(LMBTiroirCaisse.class, "SELECT * FROM tiroir_caisses");
    }

    /**
     * A key of 0 or below is reported as 1, so a drawer with key 0 gives id 1.
     */
    public Long getTiroirId() throws NoTiroirCaisseException {Long id;
        if(getTiroirCaisse() != null){
            id = getTiroirCaisse().getKeyValue();
            id = id > 0 ? id : 1l;
            return id;
        }
        throw new NoTiroirCaisseException();

    }


    public static class NoTiroirCaisseException extends Exception{
        public NoTiroirCaisseException(){
            super("Le tiroir caisse est null");
        }
    }

    /*
     *
     * CAISSE OUVERTURE/FERMETURE
     *
     */

    /**
     * Gere si le reglemnt est autorisé suivant la caisse.
     * @param reglementMode le reglement mode
     * @return retourne si le mode est autorisé ou non
     */
    public boolean manageReglementMode(ReglementMode reglementMode){

        if(TerminalCaisseHolder.getInstance().getTerminalReglementsModes().isEmpty()){
            return true;
        }

        if(TerminalCaisseHolder.getInstance().getTerminalReglementsModes().contains(reglementMode)){
            return true;
        }

        return false;
    }

    /**
     * Without an opening mode this returns an empty list, which manageReglementMode reads as "all
     * allowed" and needTiroir reads as "drawer needed".
     */
    private List<ReglementMode> getTerminalReglementsModes() {
        if(terminalModeOuverture == null){
            return new ArrayList<>();
        }
        return terminalModeOuverture.getListModesReglements();
    }

    public boolean isTerminalOpen(){
        return (this.terminalOpen);
    }

    /**
     * hasTiroir may trigger a lazy drawer load as a side effect.
     */
    public boolean needOpenCaisse(){
        return (!isTerminalOpen() && !isCaissePartage() && hasTiroir());
    }

    /**
     * The action is traced first, then the state "1"/"-1" and a timestamp are persisted. Opening
     * loads a missing mode; closing notifies the favourite payment device. The field is updated
     * last.
     */
    public void setTerminalOpen(boolean state){
        ((state)?(new HistoriqueAction.TPV_OUVERTURE()):(new HistoriqueAction.TPV_CLOTURE())).trace();
        MappingManager mm = MappingManager.getInstance();
        mm.setVariableValue(RoverCashVariableInstance.CAISSE_STATE, (state)?("1"):("-1"));
        mm.setVariableValue(RoverCashVariableInstance.CAISSE_STATE_DATE, LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));

        if(state && this.terminalModeOuverture == null){
            loadTerminalModeOuverture();
        }
        if(!state){
            RCPaymentDevice terminalPayment = RCPaymentDevice.Utils.getFavori();
            if(terminalPayment != null){
                terminalPayment.onCloseCaisse();
            }
        }
        
        this.terminalOpen = state;
    }


    public LMBTerminalModeOuverture getTerminalModeOuverture(){
        return this.terminalModeOuverture;
    }

   /**
    * Each call builds a new mode whose data allows all incoming and outgoing payment modes.
    */
   public static LMBTerminalModeOuverture getAllReglementsActifs(){
        LMBTerminalModeOuverture terminal = new LMBTerminalModeOuverture();
       terminal.setData("liste_reglements_modes", "\"entrants\":\"ALL\",\"sortants\":\"ALL\"");
       return terminal;
    }

    /**
     * Persists the chosen mode's id and logs its payment mode references at debug level. Modes
     * with no system reference are left out of that log.
     */
    public void setTerminalModeOuverture(LMBTerminalModeOuverture terminalModeOuverture){

        Log_Dev.caisse.i(getClass(), "setTerminalModeOuverture", "Selection du terminal d'ouverture: "+ terminalModeOuverture.getLib());

        this.terminalModeOuverture = terminalModeOuverture;
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.CURRENT_TERMINAL_MODE_OUVERTURE_ID, this.terminalModeOuverture.getKeyValue());

        List<ReglementMode> activeModes = terminalModeOuverture.getListModesReglements();

        if(Log_Dev.caisse.d()){
            List<String> modes = new ArrayList<>();
            for (ReglementMode reglementMode : activeModes) {
                ReglementMode.RefModesSystem ref = reglementMode.getRefReglementMode();
                if(ref != null){
                    modes.add(ref.name());
                }
            }

            Log_Dev.caisse.d(getClass(), "setTerminalModeOuverture", "Liste des ref de reglement modes actifs: "+ StringUtils.join(modes, ','));
        }

        // Clearing the drawer makes the next getTiroirCaisse reload it against the new mode's
        // needTiroir rule.
        this.tiroirCaisse = null;
    }

    public void setTiroirCaisse(LMBTiroirCaisse tiroirCaisse) {
        this.setTiroirCaisse(tiroirCaisse, "INCONNU", false);
    }

    /**
     * The drawer's key is persisted as CURRENT_CAISSE_ID, and null stores -1, the value that
     * loadCurrentTiroirCaisse warns about.
     */
    public void setTiroirCaisse(LMBTiroirCaisse tiroirCaisse, String log, boolean overlap){
        this.tiroirCaisse = tiroirCaisse;
        if(this.tiroirCaisse != null) {
            
            MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.CURRENT_CAISSE_ID, this.tiroirCaisse.getKeyValue());
            Log_Dev.caisse.i(getClass(), "setTiroirCaisse", "Selection du tiroirCaisse : " + this.tiroirCaisse.toString() + " depuis " + log);
        }
        else{
            MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.CURRENT_CAISSE_ID, -1L);
            Log_Dev.caisse.i(getClass(), "setTiroirCaisse", "Reinitialisation du tiroirCaisse");
        }
    }

    private void loadTerminalModeOuverture(){
       Long modeOuvertureID = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_TERMINAL_MODE_OUVERTURE_ID);
       // A saved id above 0 is looked up in the local table; otherwise, or if no row matches, the
       // default opening mode is used.
       this.terminalModeOuverture = modeOuvertureID > 0 ? UIFront.getById(LMBTerminalModeOuverture.class, modeOuvertureID) : LMBTerminalModeOuverture.DEFAUT_MODE_OUVERTURE;
       if(this.terminalModeOuverture == null){
           this.terminalModeOuverture = LMBTerminalModeOuverture.DEFAUT_MODE_OUVERTURE;
       }
    }

    /*
        UTILS
     */

    public boolean needTiroir(){
        if(getTerminalReglementsModes().isEmpty()){
            return true;
        }
        for(ReglementMode mode : getTerminalReglementsModes()){
            if(!mode.isHorsCaisse()) return true;
        }
        return false;
    }

    /**
     * Both branches pick the first associated drawer, or null when there is none, and persist the
     * choice; they differ only in log labels.
     */
    public void initFirstTiroir() {
        List<LMBTiroirCaisse> liste = getTiroirCaisseAvailable();
        if(isCaissePartage()){
            if(liste.size() > 0) {
                this.setTiroirCaisse(liste.get(0), "Ouverture de caisse - Mono", true);
            }
            else{
                this.setTiroirCaisse(null, "Ouverture de caisse - Mono", true);
                Log_Dev.caisse.w(TerminalCaisseHolder.class, "onClickNextStep", "Aucun tiroir caisse disponible");
            }
        }
        else{
            long nb = liste.size();
            Log_Dev.caisse.i(TerminalCaisseHolder.class, "onClickNextStep", nb+" tiroir caisse disponnibles, mode tiroir caisse partagée");
            LMBTiroirCaisse maCaisse = nb > 0 ? liste.get(0) : null;
            if(maCaisse == null){
                this.setTiroirCaisse(null, "Ouverture de caisse - Multi", true);
                Log_Dev.caisse.w(TerminalCaisseHolder.class, "onClickNextStep", "Aucun tiroir caisse disponible, mode tiroir caisse partagée");
            }
            else {
                this.setTiroirCaisse(maCaisse, "Ouverture de caisse - Multi", true);
            }
        }

    }


    /**
     * The drawer is resolved in this order: the persisted id, then the first associated drawer,
     * then the first drawer in the table, then CAISSE_DEFAULT. A shared terminal with an id of 0
     * or below skips all of this and keeps its current drawer.
     */
    public void loadCurrentTiroirCaisse() {
        Long id = RoverCashVariableInstance.CURRENT_CAISSE_ID.get();

        if(!isCaissePartage()) {
            // A non-shared terminal with -1 only gets a warning; the lookup below still runs and
            // falls through to the fallbacks.
            if (id == -1L) {
                Log_Dev.caisse.w(TerminalCaisseHolder.class, "loadCurrentTiroirCaisse", "La variable current_caisse_id n'est pas renseignée.");
            }
        }

        if(isCaissePartage() && id <= 0){
            //Rien à faire
        }
        else {
            LMBTiroirCaisse currentTiroir = UIFront.getById(LMBTiroirCaisse.class, id);
            if(currentTiroir != null){
                this.tiroirCaisse = currentTiroir;
            }
            else{
                List<LMBTiroirCaisse> availables = getTiroirCaisseAvailable();
                if(availables.size() > 0){
                    this.tiroirCaisse = availables.get(0);
                }
                else{
                    List<LMBTiroirCaisse> allTiroirs = getAllTiroirCaisse();
                    if(allTiroirs.size() > 0){
                        this.tiroirCaisse = allTiroirs.get(0);
                    }
                    else{
                        this.tiroirCaisse = LMBTiroirCaisse.CAISSE_DEFAULT;
                        Log_Dev.caisse.w(TerminalCaisseHolder.class, "loadCurrentTiroirCaisse", "Pas de tiroir caisse trouvé sur la caisse, tiroir caisse par défaut utilisé");

                    }
                }
            }
        }
    }

    /**
     * getTiroirId throws before any request is built when no drawer is resolved. On failure the
     * listener receives a message derived from the code and content. On success it receives the
     * parsed "contenu" array, or null when the body lacks that key.
     */
    public static void getContenuFromLMB(final Activity activity, final GetResponse<TiroirCaisseFromLMB> listener) throws NoTiroirCaisseException {
        LMBCaisseHttpRequest request = new LMBCaisseHttpRequest(ApiUtil.APIs.CAISSE_CONTENU.toString(),
                getInstance().getTiroirId(),
                new httpResponseListenerNew() {
                    @Override
                    public void onFailed(int i, String content) {
                        Log_Dev.caisse.w(TerminalCaisseHolder.class, "createContentFromLMB#onFailed",
                                "Appel caisse contenu en echec code : " + i + " message : " + content);
                        String message = LMBCaisseHttpRequest.getMessage(activity, i, content);
                        listener.onFailed(message);
                    }

                    @Override
                    public void onSuccess(HttpResponseNew responseNew) {
                        manageResponse(responseNew.body);
                    }

                    private void manageResponse(JSONObject body) {
                        if (body.has("contenu")) {
                            listener.onResponse(TiroirCaisseFromLMB.fromJSON(GetterUtil.getJsonArray(body, "contenu")));
                        } else {
                            Log_Dev.caisse.w(TerminalCaisseHolder.class, "createContentFromLMB#onSuccess", "Pas de contenu dans le body : " + body.toString());
                            listener.onResponse(null);
                        }
                    }
                });
        request.executeGet();
    }
}
