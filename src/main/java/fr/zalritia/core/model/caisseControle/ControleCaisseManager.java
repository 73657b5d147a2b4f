/*
 * Compares the cash drawer's expected content with what the user counted, then records the
 * outcome. The expected side is built once at construction from the drawer content table, grouped
 * by currency and payment type, and the counted side is filled through the add, set and clear
 * methods. getErrors and hasErrors compare cash totals per currency over the active or
 * drawer-present currencies. validate saves a control record and starts a background task that
 * writes an adjusting move for each mismatch, optionally prints, and for a closing rewrites the
 * drawer content into kept cash and withdrawals before marking the drawer closed. The listener
 * then receives the control and those withdrawal moves.
 */
package fr.zalritia.core.model.caisseControle;

import android.content.Context;
import android.os.AsyncTask;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType;
import fr.zalritia.core.model.utils.CaisseControleUtils;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.wrappers.RCCaisseControleWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Cette classe permet d'effectuer les calculs pour l'opération de controle de caisse et de générer les mouvements
 * corréspondant.
 */
public class ControleCaisseManager
{
    /**
     * Read from the database when the manager is created and not refreshed, so drawer moves saved
     * afterwards are not reflected.
     */
    private CaisseDetails detailsTheoriques;
    private CaisseDetails detailsControled;
    /**
     * Filled lazily by initDevises and kept for the manager's lifetime.
     */
    private List<LMBDevise> allDevises;

    public ControleCaisseManager(){
        this(new CaisseDetails());
    }

    public ControleCaisseManager(CaisseDetails detailsControled)
    {
        // Building the theoretical details runs a database query on the calling thread.
        this.detailsTheoriques = initTheoriques();
        this.detailsControled = detailsControled;
    }

    private void initDevises()
    {
        if(allDevises != null)
        {
            return;
        }
        // With a drawer, only that drawer's currencies are taken from the content table; otherwise
        // those of every row. Active currencies are always included, so a currency with nothing
        // recorded is still checked.
        String subquery = TerminalCaisseHolder.getInstance().hasTiroir() ?
                "SELECT DISTINCT(id_devise) FROM tiroir_caisses_contenu WHERE id_tiroir_caisse = " +
                TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue() :
                "SELECT DISTINCT(id_devise) FROM tiroir_caisses_contenu";
        String subqueryResult = StringUtils.join(QueryExecutor.rawSelectValues(subquery), ", ");
        String query = "SELECT * FROM devises WHERE active = 1 OR id_devise IN (" + subqueryResult+ ")";
        allDevises = UIFront.getListOf(LMBDevise.class, query);
    }

    public CaisseDetails getTheoriqueDetails(){
        return detailsTheoriques;
    }

    public CaisseDetails getControledDetails(){
        return detailsControled;
    }

    /**
     * Passes the given id to getTotal of every theoretical entry, across all currencies, and adds
     * the results.
     */
    public BigDecimal getMontantTheorique(long idDevise)
    {
        BigDecimal montantTheoriques = BigDecimal.ZERO;
        for(DeviseDetail contenu : detailsTheoriques.getDeviseDetails()){
            montantTheoriques = montantTheoriques.add(contenu.getTotal(idDevise));
        }
        return montantTheoriques;
    }

    public void setCommentaire(Long idDevise, String commentaire)
    {
        detailsControled.setComment(idDevise, commentaire);
    }

    public String getCommentaire(Long idDevise)
    {
        return detailsControled.getComment(idDevise);
    }

    public BigDecimal getEspecesControlled(long idDevise){
        return detailsControled.getTotalEspece(idDevise);
    }

    public BigDecimal getEspeceTheoriques(long idDevise){
        return detailsTheoriques.getTotalEspece(idDevise);
    }

    /**
     * Permet d'ignorer les ecarts existants entre les details controles et theoriques.
     */
    public void ignore(){
        // The counted side now shares the theoretical map, so every cash total matches and
        // getErrors returns an empty map until the counted side is replaced.
        detailsControled = new CaisseDetails(detailsTheoriques);
    }

    /**
     * Supprime tous les mouvement des details controles.
     * Les details theoriques ne sont pas modifie.
     */
    public void clearDetailsControle()
    {
        detailsControled = new CaisseDetails();
    }

    /**
     * Supprime tous les mouvement pour une devise donnée des details controles.
     * Les details theoriques ne sont pas modifie.
     */
    public void clearDetailsControle(long idDevise)
    {
        // CaisseDetails.clear passes the id to every currency entry.
        detailsControled.clear(idDevise);
    }

    /**
     * Each call appends another cash move, so repeated calls for one currency add up.
     */
    public void addDetailControleEspeces(long idDevise, BigDecimal montant, int nombre){
        MouvementDetail move = MouvementDetail.generateEspeceMouv(idDevise, montant, nombre);
        detailsControled.addMouv(idDevise, move);
    }

    public void addDetailControle(long idDevise, MouvementDetail move){
        detailsControled.addMouv(idDevise, move);
    }

    public void addDetailControle(long idDevise, long idReglementType, int nombre, BigDecimal montant){
        MouvementDetail move = new MouvementDetail(idDevise, idReglementType, nombre, montant);
        addDetailControle(idDevise, move);
    }

    /**
     * Uses setMove rather than addMouv, so the existing cash detail is handed to DeviseDetail.set
     * instead of receiving an extra move.
     */
    public void setDetailsControledEspeces(long idDevise, BigDecimal montantEspeces, int nombre){
        MouvementDetail move = MouvementDetail.generateEspeceMouv(idDevise, montantEspeces, nombre);
        detailsControled.setMove(idDevise, move);
    }

    /**
     * Only cash is compared, as counted minus expected: 95 counted against 100 expected stores -5.
     * compareTo ignores scale, so 100.0 and 100.00 match, and a currency missing from both sides
     * is zero on each and stores nothing.
     */
    public HashMap<Long, BigDecimal> getErrors(){
        initDevises();
        HashMap<Long, BigDecimal> erreurs = new HashMap<>();
        for (LMBDevise d : allDevises){
            BigDecimal especesControlled = detailsControled.getTotalEspece(d.getKeyValue());
            BigDecimal especesTheo = detailsTheoriques.getTotalEspece(d.getKeyValue());
            if (especesControlled.subtract(especesTheo).compareTo(BigDecimal.ZERO) != 0){
                erreurs.put(d.getKeyValue(), especesControlled.subtract(especesTheo));
            }
        }
        return erreurs;
    }

    /**
     * Same test as getErrors, stopping at the first currency that differs.
     */
    public boolean hasErrors(){
        initDevises();
        for (LMBDevise d : allDevises){
            BigDecimal especesControlled = detailsControled.getTotalEspece(d.getKeyValue());
            BigDecimal especesTheo = detailsTheoriques.getTotalEspece(d.getKeyValue());
            if (especesControlled.subtract(especesTheo).compareTo(BigDecimal.ZERO) != 0){
                return true;
            }
        }
        return false;
    }

    private static CaisseDetails initTheoriques(){
        CaisseDetails caisseMove = new CaisseDetails();
        // Active incoming payment types plus the outgoing cash type; the list returned by
        // ReglementType is extended in place.
        List<Long> entrantes = ReglementType.getEntrantsActifID();
        entrantes.add(ReglementType.getEspeceSortantID());
        // One row per payment type and currency. Each SUM becomes a single MouvementDetail with
        // count 1, so the theoretical side holds totals rather than individual drawer moves.
        String query = "SELECT COUNT(id_tiroir_caisse_contenu) AS nb," +
                " SUM(montant_devise) AS sum_montant_devise" +
                ", * " +
                " FROM tiroir_caisses_contenu" +
                " WHERE id_reglement_type IN (" + StringUtils.join(entrantes, ", ") + ")";

        query += " GROUP BY id_reglement_type, id_devise";

        for (HashMap<String, Object> hm : QueryExecutor.rawSelect(query)){
            long idReglement = GetterUtil.getLong(hm.get("id_reglement_type"));
            BigDecimal montant = GetterUtil.getBigDecimal(hm.get("sum_montant_devise"));
            caisseMove.addMouv(
                    GetterUtil.getLong(hm.get("id_devise")),
                    new MouvementDetail(GetterUtil.getLong(hm.get("id_devise")),
                    idReglement,
                    1,
                    montant));
        }
        return caisseMove;
    }

    /**
     * Any exception is swallowed and the possibly partial object is returned.
     */
    public JSONObject toJSON(){
        JSONObject array = new JSONObject();
        try
        {
            Utils.JSONUtils.put(array, "detailsTheoriques", detailsTheoriques.toJson());
            Utils.JSONUtils.put(array, "detailsControled", detailsControled.toJson());
        }
        catch (Exception e){
        }
        return array;
    }

    /**
     * Called once, from onPostExecute, after the background work has finished.
     */
    public interface ControleValidationListener{
        void generatedCaisseControle(ResultValidation result);
    }

    public void validateFermeture(Context context,
                                  CaisseDetails contenuGarde,
                                  CaisseDetails prelevements,
                                  boolean doPrint,
                                  ControleValidationListener listener)
    {
        validate(context, TiroirCaisseControle.CaisseControleType.fermeture, contenuGarde, prelevements, doPrint, listener);
    }

    /**
     * Passes empty, non-null details, so a closing run through here still executes the kept-cash
     * loop with zero kept: 200 counted in cash gives a -200 move.
     */
    public void validate(Context context,
                         TiroirCaisseControle.CaisseControleType type,
                         boolean doPrint,
                         ControleValidationListener listener){
        validate(context, type, new CaisseDetails(), new CaisseDetails(), doPrint, listener);
    }

    private void validate(Context context,
                          TiroirCaisseControle.CaisseControleType type,
                          CaisseDetails contenuGarde,
                          CaisseDetails prelevements,
                          boolean doPrint,
                          ControleValidationListener listener)
    {
        TiroirCaisseControle controle = new TiroirCaisseControle();
        // -1 is stored when the terminal has no drawer.
        controle.setData("id_tiroir_caisse",
                TerminalCaisseHolder.getInstance().hasTiroir() ?
                        TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue()
                        : -1L);
        controle.setControleType(type);
        controle.setData("date_controle", LMBDateFormatters.getFormatterForRequest()
                .format(Calendar.getInstance().getTime()));
        // The counted details go in as the control's detail, while the theoretical ones are stored
        // as JSON.
        controle.setDetailControle(detailsControled);
        controle.setData("detail_theorique", detailsTheoriques.toJson());
        controle.setData("id_user", VendeurHolder.getCurrentID());
        Log_Dev.caisse.i(getClass(), "validate " + type.name());
        // Saved on the calling thread before the task creates moves that are linked to this
        // control.
        controle.saveAndSend();
        // The task gets the manager's own CaisseDetails instances, not copies, so changing them
        // before it finishes changes what it writes.
        new ControleCaisseValidationTask(
                context,
                controle,
                detailsTheoriques,
                detailsControled,
                contenuGarde,
                prelevements,
                doPrint,
                listener).execute();
    }

    //
    // Task
    //

    private static class ControleCaisseValidationTask extends AsyncTask<Void, Void, Void>
    {
        private Context context;
        private TiroirCaisseControle controle;
        private CaisseDetails detailsControled, contenuGarde, prelevements, detailsTheoriques;
        private boolean print;
        private ControleValidationListener listener;

        /**
         * Returned to the listener; its controle is set in the constructor and its prelevements
         * list fills in addTiroirCaisseMove.
         */
        private ResultValidation result = new ResultValidation();

        ControleCaisseValidationTask(Context context,
                                     TiroirCaisseControle controle,
                                     CaisseDetails detailsTheoriques,
                                     CaisseDetails detailsControled,
                                     CaisseDetails contenuGarde,
                                     CaisseDetails prelevements,
                                     boolean print,
                                     ControleValidationListener listener)
        {
            this.context = context;
            this.controle = controle;
            this.detailsControled = detailsControled;
            this.detailsTheoriques = detailsTheoriques;
            this.contenuGarde = contenuGarde;
            this.prelevements = prelevements;
            this.print = print;
            this.listener = listener;
            this.result.controle = controle;

            if(Log_Dev.caisse.d()){
                Log_Dev.caisse.d(getClass(), "<init>", "DetailsTheo = " + detailsTheoriques.toJson());
                Log_Dev.caisse.d(getClass(), "<init>", "DetailsControlled = " + detailsControled.toJson());
                if(contenuGarde != null){
                    Log_Dev.caisse.d(getClass(), "<init>", "FondCaisse = " + contenuGarde.toJson());
                }
                if(prelevements != null){
                    Log_Dev.caisse.d(getClass(), "<init>", "Prelevements = " + prelevements.toJson());
                }
            }
        }


        /**
         *  Routine de validation suite à l'opération de contrôle de caisse
         */
        @Override
        protected Void doInBackground(Void... params)
        {

            /*
            On génere les mouvements necessaires pour répondre aux ecarts (si il y a des mouvements controlles qui n'ont pas
            été controles, ce qui est possible)
             */
            List<DeviseDetail> deviseDetails = detailsTheoriques.getDeviseDetails();
            // Only pairs on the theoretical side with a non-zero expected total are checked, so a
            // payment type that was counted but never expected gets no adjusting move.
            for (DeviseDetail deviseDetail : deviseDetails)
            {
                HashMap<Long, BigDecimal> totals = deviseDetail.getTotals();
                for (Map.Entry<Long, BigDecimal> total : totals.entrySet())
                {
                    long idRegType = total.getKey();
                    BigDecimal montantTotalAttendu = total.getValue();
                    if (montantTotalAttendu.compareTo(BigDecimal.ZERO) != 0)
                    {
                        // A missing currency yields an empty detached entry and a missing payment
                        // type yields null, and both count as zero.
                        BigDecimal montantTotalControlled = detailsControled.getDeviseDetail(deviseDetail.getIdDevise()).getTotals().get(idRegType);
                        if(montantTotalControlled == null){
                            montantTotalControlled = BigDecimal.ZERO;
                        }
                        if (montantTotalAttendu.compareTo(montantTotalControlled) != 0)
                        {
                            LMBDevise devise = LMBDevise.getByID(deviseDetail.getIdDevise());
                            // The adjusting move is counted minus expected. For example, 100
                            // expected and 90 counted give a move of -10, with the move type set by
                            // the control type.
                            TiroirCaisseMove mouvement = TiroirCaisseMove.create(montantTotalControlled.subtract(montantTotalAttendu),
                                    devise, controle.getControleType().mouvType, controle, idRegType);
                            // The move carries the counted entry of its currency as its details.
                            mouvement.setDetails(detailsControled.getDeviseDetail(devise.getKeyValue()));
                            mouvement.saveAndSend();
                        }
                    }
                }
            }

            // Only queued here; the actual print happens at the end, after the drawer state
            // changes.
            if (print)
            {
                RCSinglePrinterManager.Queue(new RCCaisseControleWrapper(controle));
            }

            if (controle.getControleType() == TiroirCaisseControle.CaisseControleType.fermeture)
            {
                //On supprime les mouvement et on ne sauvegarde que les devies gardees + mouvements lies aux prelevements
                if (Legislation.isActive()){
                    // Traced before validateFermeture deletes the drawer content, using the
                    // previous control and this one.
                    JetNF.tracerJetFondCaisse(context, NFEvenement.TRAITEMENT_FOND_CAISSE,
                            CaisseControleUtils.getLastCaisseControle(), controle);
                }
                validateFermeture();
                TerminalCaisseHolder.getInstance().getTiroirCaisse().setOpen(false);
                TerminalCaisseHolder.getInstance().setTerminalOpen(false);
                DocHolder.getInstance().clearCurrentDoc();
                LMBDisplayerManager.refreshStateCaisse();
            }else if (controle.getControleType() == TiroirCaisseControle.CaisseControleType.ouverture)
            {
                TerminalCaisseHolder.getInstance().getTiroirCaisse().setOpen(true);
                TerminalCaisseHolder.getInstance().setTerminalOpen(true);
                LMBDisplayerManager.refreshStateCaisse();
            }
            // Runs for every control type, whether or not something was queued above.
            RCSinglePrinterManager.Print();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // AsyncTask runs this on the UI thread; the listener is called without a null check.
            listener.generatedCaisseControle(result);
        }

        private void validateFermeture()
        {
            //On supprime les mouvements
            QueryExecutor.rawQuery("DELETE FROM tiroir_caisses_contenu WHERE id_reglement != -1");

            // Uses a fresh query over active currencies only, not allDevises, so inactive
            // currencies still in the drawer get no kept-cash move.
            List<Long> devises = QueryExecutor.rawSelectLongs("SELECT id_devise FROM devises WHERE active = 1");

            //Sauvegarde de l'espece gardee par moyen et devise
            if (contenuGarde != null)
            {
                for(Long idDevise : devises){
                    LMBDevise devise = LMBDevise.getByID(idDevise);
                    DeviseDetail controlled = detailsControled.getDeviseDetail(idDevise);
                    // Kept cash minus counted cash, as a withdrawal under the incoming cash type:
                    // counted 300 with 120 kept gives -180. The move's details are the kept-cash
                    // entry.
                    TiroirCaisseMove move = TiroirCaisseMove.create(
                            contenuGarde.getTotalEspece(idDevise).subtract(controlled.getTotalEspeces()),
                            devise,
                            TiroirCaisseMoveType.MOUVEMENT_TYPE.prelevement,
                            controle,
                            ReglementType.getEspeceEntrantID());
                    move.setDetails(contenuGarde.getDeviseDetail(idDevise));
                    addTiroirCaisseMove(move);
                }
            }

            //Sauvegarde des prelevement
            if (prelevements != null)
            {
                for(MouvementDetail detailMouv : prelevements.getAllMouvementDetails()){
                    LMBDevise devise = LMBDevise.getByID(detailMouv.idDevise);
                    TiroirCaisseMove move = TiroirCaisseMove.create(
                            detailMouv.getTotal().abs().negate(),
                            devise,
                            TiroirCaisseMoveType.MOUVEMENT_TYPE.prelevement,
                            controle,
                            detailMouv.idReglementType);
                    move.setDetails(prelevements.getDeviseDetail(detailMouv.idDevise));
                    addTiroirCaisseMove(move);
                }
            }
        }
        /**
         * Zero amounts are neither saved nor reported; result.prelevements gets the kept-cash and
         * withdrawal moves, not the adjusting moves from doInBackground.
         */
        private void addTiroirCaisseMove(TiroirCaisseMove move){
            if(move.getMontant().compareTo(BigDecimal.ZERO) != 0){
                move.saveAndSend();
                result.prelevements.add(move);
            }
        }
    }

    /**
     * What the listener receives: the saved control and the closing moves that were actually
     * saved.
     */
    public static class ResultValidation{
        public TiroirCaisseControle controle;
        public List<TiroirCaisseMove> prelevements = new ArrayList<>();
    }
}
