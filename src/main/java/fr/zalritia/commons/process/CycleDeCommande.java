/*
 * Drives a customer order through its checkout steps. next() checks, in a fixed order, the status,
 * the client, the delivery mode, the departure stock, the signature and the deposit. At the first
 * step that is not met it asks the listener to show the matching screen; once all are met it marks
 * the order in progress. The public setters record the user's answer, save the order and call
 * next() again, so each answer re-enters the chain. The volatile "pass_acompte" flag and the
 * lazily cached stock and delivery-mode lists are kept for the life of the instance.
 */
package fr.zalritia.commons.process;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBMagasin;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBStock;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineInfo;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBModeLivraison;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class CycleDeCommande {

    private LMBCommande commande;
    private UICycleDeCommande listener;

    private List<LMBStock> stocksDepart;
    private List<LMBModeLivraison> livraisonDomiciles;
    private List<LMBModeLivraison> livraisonMagasins;

    public CycleDeCommande(LMBCommande commande, UICycleDeCommande listener){
        this.commande = commande;
        // Resets the deposit bypass, so next() asks for a deposit in each new cycle unless
        // checkAcompte sets the flag again.
        this.commande.setDataVolatile("pass_acompte", false);
        this.listener = listener;
    }

    public void start(){
        // The CREATE event is sent only when next() returns true, which covers both a step screen
        // being requested and the order being finished; it is not sent for a wrong status or a
        // missing client.
        if(this.next()){
            this.commande.send(LMBEvent.Type.CREATE);
        }
    }

    /**
     * Returns false only when the cycle cannot go on (status not ensaisie, or no client). The
     * checks run in order because each later step relies on values that earlier steps set, such as
     * the mode that getStocksDepart reads.
     */
    private boolean next(){
        if(commande.getStatut() != LMBCommande.CmdStatus.ensaisie){
            DocHolder.getInstance().clearCurrentDoc();
            listener.onErrorDejaEnCours();
            return false;
        }

        if(commande.getClient() == null){
            listener.onClientNull();
            return false;
        }

        LMBModeLivraison modeLivraison = commande.getModeLivraison();
        if(modeLivraison == null){
            listener.afficherModeLivraison();
            return true;
        }
        else if(modeLivraison.isEnlevement() && commande.getMagasinLivraisonID() <= 0){
            listener.afficherModeLivraison();
            return true;
        }

        // With several candidate stocks the user picks one. With exactly one, it becomes both the
        // departure and the delivery stock and the chain falls through to the signature. A null or
        // empty list skips the step and leaves the stock unset.
        if(commande.getIdStockDepart() <= 0) {
            List<LMBStock> departs = getStocksDepart();
            if (departs != null) {
                if (departs.size() > 1) {
                    listener.afficherStockDepart();
                    return true;
                } else if (departs.size() == 1 && departs.get(0) != null) {
                    commande.setIdStockDepart(departs.get(0).getKeyValue());
                    commande.setLivraisonIdStock(departs.get(0).getKeyValue());
                    commande.doSaveOrUpdate(true);
                }
            }
        }

        if(RoverCashVariableInstance.DEMANDER_SIGNATURE_CLIENT.get() && !commande.hasAttachedSignature()){
            listener.afficherSignature();
            return true;
        }

        // A deposit is asked for only when the bypass is off, nothing is paid yet and the amount
        // is non-zero. For example, amount 50 with 0 paid shows the screen, while amount 0 skips
        // it.
        if(!GetterUtil.getBoolean(commande.getDataVolatile("pass_acompte"), false)
                && commande.getReglements().getPaidValue().compareTo(BigDecimal.ZERO) == 0
                && commande.getMontant().compareTo(BigDecimal.ZERO) != 0){
            listener.afficherAcompte();
            return true;
        }

        // Final step: the order is saved as in progress before the current document is released
        // from the holder.
        commande.setEnCours();
        commande.doSaveOrUpdate(true);
        listener.afficherFin();
        DocHolder.getInstance().clearCurrentDoc();
        return true;
    }

    /**
     * Saves and releases the current document without changing the status.
     */
    public void end(){
        Log_Dev.commande.i(CycleDeCommande.class, "end", commande.toString());
        commande.doSaveOrUpdate(true);
        DocHolder.getInstance().clearCurrentDoc();
    }

    /**
     * Returns the holder's validation messages; an empty list means the choice was applied. When
     * the mode is linked to an article (id > 0), a delivery line is added through the listener,
     * and next() runs only in the onDone callback; otherwise it runs at once.
     */
    public List<String> setModeLivraison(Context context, ModeLivraisonHolder holder){

        List<String> error = holder.check(commande);
        if(error.isEmpty()){
            if(StringUtils.isNotBlank(holder.commentaire)){
                commande.addDocLineInfo(holder.commentaire);
            }

            final LMBModeLivraison modeLivraison = commande.getModeLivraison();
            final long idArticle = modeLivraison.getArticleID();
            if(idArticle > 0){
                LMBArticle a = new LMBArticle();
                // For home delivery the article takes the mode label and the holder's shipping fee
                // as its TTC price. When the source article exists, its sales taxes are copied and
                // the HT price is derived from them.
                if(modeLivraison.isLivraison()){
                    a.setLibelle(modeLivraison.getLibelle());
                    a.setPuTTC(holder.fraisPort);
                    LMBArticle source = UIFront.getById(LMBArticle.class, idArticle);
                    if(source != null) {
                        a.setListeTaxesVente(source.getTaxes());
                        a.setPuHT(Maths.getHTOf(a.getPuTTC(), a.getTaxes()));
                    }
                }
                else {
                    // For pickup, the label comes from a string resource filled with the chosen
                    // store's label.
                    a.setLibelle(CommonsCore.getResourceString(context, R.string.enlevement_magasin, holder.magasin.getLibelle()));
                }
                a.setKeyValue(idArticle);
                // All edit settings are cleared and the valuation is marked as not to be edited
                // before the article is handed to the listener.
                a.setValorisationMustBeEdited(false);
                a.setVeEditLib(0);
                a.setVeEditQte(0);
                a.setVeEditPrix(0);
                a.setVeEditTVA(0);
                a.setVeEditDescription(0);
                listener.addArticleLivraison(commande, a, new Panier.RCResultAddArticleListener() {
                    @Override
                    public void onDone(long lineID) {
                        // The origin and the "is_article_livraison" flag let
                        // removePreviousArticleLivraison find and delete this line if the mode is
                        // chosen again.
                        LMBDocLineStandard docLine = commande.getDocLineByID(lineID);
                        docLine.getDetailsQte().setOrigine(DetailsQte.Origine.MODE_LIVRAISON);
                        docLine.addInfos_supp("is_article_livraison", true);
                        docLine.updateRowInDatabase();
                        commande.doSaveOrUpdate(true);
                        next();
                    }
                });
            }
            else{
                commande.doSaveOrUpdate(true);
                next();
            }
        }
        return error;
    }

    /**
     * A non-positive id returns a message and does not advance the cycle. An empty string means
     * success: the same id is set as both the departure and the delivery stock.
     */
    public String setStockDepart(long idStock){
        if(idStock <= 0){
            return "Vous devez sélectionner un stock de départ";
        }
        commande.setIdStockDepart(idStock);
        commande.setLivraisonIdStock(idStock);
        commande.doSaveOrUpdate(true);
        next();
        return "";
    }

    /**
     * A null bitmap returns a message and stops the cycle; otherwise the signature is attached,
     * saved, and next() moves on.
     */
    public String setSignature(Bitmap bitmap){
        if(bitmap == null){
            return "Une signature du document est obligatoire.";
        }
        commande.attachSignature(bitmap);
        commande.doSaveOrUpdate(true);
        next();
        return "";
    }

    /**
     * When a deposit is mandatory, an order with a zero amount sets the bypass, while a non-zero
     * amount with nothing paid returns an error and does not advance. If something is paid, no
     * bypass is needed, because next() skips the step when the paid value is non-zero. When a
     * deposit is not mandatory, the bypass is always set.
     */
    public String checkAcompte(){
        if(RoverCashVariableInstance.IMPOSER_PAIEMENT_ACOMPTE.get()){
            BigDecimal paidValue = commande.getReglements().getPaidValue();
            if(commande.getMontant().compareTo(BigDecimal.ZERO) == 0){
                commande.setDataVolatile("pass_acompte", true);
            }
            else if(paidValue.compareTo(BigDecimal.ZERO) <= 0){
                return "Un acompte est obligatoire.";
            }
        }
        else{
            commande.setDataVolatile("pass_acompte", true);
        }

        commande.setDataVolatile("montant_acompte", null);
        next();
        return "";
    }


    /**
     * The list is cached once loaded. A null query result is not cached, so the next call tries
     * again. Without a pickup mode, the allowed ids come from the configured JSON array, or from
     * the current stock when the array is empty, and are loaded with an IN query.
     */
    public List<LMBStock> getStocksDepart(){
        if(stocksDepart == null) {
            LMBModeLivraison ml = commande.getModeLivraison();
            if (ml == null || !commande.getModeLivraison().isEnlevement()) {
                JSONArray config = RoverCashVariableInstance.STOCKS_DEPART_COMMANDES_CLIENTS.get();
                List<Long> idAutorises = new ArrayList<>();
                if (config.length() == 0) {
                    idAutorises.add(StocksHolder.getIdStock());
                } else {
                    for (int i = 0; i < config.length(); i++) {
                        idAutorises.add(Utils.JSONUtils.getLong(config, i));
                    }
                }
                if (idAutorises.size() > 0) {
                    String ids = StringUtils.join(idAutorises, ", ");
                    stocksDepart = UIFront.getListOf(new LMBSimpleSelect<LMBStock>(LMBStock.class, "id_stock IN (" + ids + ")"));
                }

                if (stocksDepart == null) {
                    Log_Dev.commande.w(CycleDeCommande.class, "getStocksDepart", "stocksDepart null: config:" + config.toString() + ", idAutorises:" + StringUtils.join(idAutorises, ", "));
                }
            }
            else{
                // Pickup allows only the delivery store's stock, so next() finds a single entry
                // and sets it without asking.
                stocksDepart = Arrays.asList(commande.getMagasinLivraison().getStock());
            }

        }
        return stocksDepart;
    }

    /**
     * Fills both lists together and rebuilds them only while either is null. Both queries filter
     * by the same configured id list, one for type livraison and one for type enlevement. An empty
     * configuration leaves both lists empty.
     */
    private void getLivraisonsAutorisees(){
        if(livraisonDomiciles == null || livraisonMagasins == null){
            livraisonMagasins = new ArrayList<>();
            livraisonDomiciles = new ArrayList<>();
            JSONArray config = RoverCashVariableInstance.MODE_TRANSPORT_COMMANDES_CLIENTS.get();
            String log = "Commande "+commande;
            log += "\nMODE_TRANSPORT_COMMANDES_CLIENTS : "+config.toString();
            List<Long> idAutorises = new ArrayList<>();
            for (int i = 0; i < config.length(); i++) {
                idAutorises.add(Utils.JSONUtils.getLong(config, i));
            }
            if(idAutorises.size() > 0){
                String ids = StringUtils.join(idAutorises, ", ");
                livraisonDomiciles =
                        UIFront.getListOf(new LMBSimpleSelect<LMBModeLivraison>(LMBModeLivraison.class,
                                "type = " + DatabaseUtils.sqlEscapeString(LMBModeLivraison.ModeLivraisonType.livraison.name())+" AND "+
                                        "id_livraison_mode IN (" + ids + ")"));
                if(Log_Dev.commande.i()) {
                    if (!livraisonDomiciles.isEmpty()) {
                        log += "\n- Livraisons domicile :";
                        for (LMBModeLivraison ml : livraisonDomiciles) {
                            log += "\n-- " + ml.getLibelle();
                        }
                    } else {
                        log += "\nAucun livraison à domicile";
                    }
                }

                List<LMBModeLivraison> modeLivraisons =
                        UIFront.getListOf(new LMBSimpleSelect<LMBModeLivraison>(LMBModeLivraison.class,
                                "type = " + DatabaseUtils.sqlEscapeString(LMBModeLivraison.ModeLivraisonType.enlevement.name())+" AND "+"id_livraison_mode IN (" + ids + ")"));
                for(LMBModeLivraison ml : modeLivraisons){
                    // Pickup modes with no store attached are dropped, since no store could be
                    // chosen for them.
                    if(!ml.getMagasins().isEmpty()){
                        livraisonMagasins.add(ml);
                    }
                }

                if(Log_Dev.commande.i()) {
                    if (!livraisonMagasins.isEmpty()) {
                        log += "\n- Livraisons magasin :";
                        for (LMBModeLivraison ml : livraisonMagasins) {
                            log += "\n-- " + ml.getLibelle();
                        }
                    } else {
                        log += "\nAucun livraison magasin";
                    }
                }

            }
            else{
                log += "\nAucun mode transport de commande autorisé";
            }

            // When info logging is on, the magasins and livraison_modes tables are dumped into the
            // same log entry.
            if(Log_Dev.commande.i()){
                log += "\n"+ fr.zalritia.core.utils.Utils.dumpTable("magasins");
                log += "\n"+ fr.zalritia.core.utils.Utils.dumpTable("livraison_modes");
                Log_Dev.commande.i(getClass(), "getLivraisonAutorisees", log);
            }

        }
    }

    public List<LMBModeLivraison> getLivraisonDomicilesAutorisees(){
        getLivraisonsAutorisees();
        return livraisonDomiciles;
    }

    public List<LMBModeLivraison> getLivraisonMagasinsAutorisees(){
        getLivraisonsAutorisees();
        return livraisonMagasins;
    }

    /**
     * Uses the order's mode id and falls back to the configured default when that id is 0 or less.
     * It returns null when both are 0 or less; for example, order id 0 with default 3 loads mode
     * 3.
     */
    public LMBModeLivraison getModeLivraison() {
        long idMode = commande.getIdLivraisonMode();
        if(idMode <= 0){
            idMode = RoverCashVariableInstance.DEFAULT_MODE_TRANSPORT_COMMANDES_CLIENTS.get();
        }
        return idMode > 0 ? UIFront.getById(new LMBSimpleSelectById<LMBModeLivraison>(LMBModeLivraison.class, idMode)) : null;
    }

    /**
     * Form input for the delivery step; fraisPort starts at zero, so home delivery is free unless
     * the screen sets a fee.
     */
    public static class ModeLivraisonHolder {

        public LMBModeLivraison modeLivraison;
        public String adresse;
        public String codePostal;
        public String ville;
        public String telephone;
        public String commentaire;
        public LMBMagasin magasin;
        public BigDecimal fraisPort = BigDecimal.ZERO;

        /**
         * Sets the shop id from configuration whatever the result. Home delivery needs an address,
         * a postal code and a city (the phone is optional); pickup needs a store. Values are
         * written to the order only when the messages are empty. The old delivery lines are
         * removed before the new note is stored.
         */
        private List<String> check(LMBCommande commande){
            List<String> error = new ArrayList<>();

            commande.setMagasinID(RoverCashVariableInstance.MAGASIN_ID.get());
            if(modeLivraison == null){
                error.add("Vous devez renseigner un mode de livraison.");
            }
            else{
                if(modeLivraison.isLivraison()) {
                    if (StringUtils.isBlank(adresse)) {
                        error.add("Vous devez renseigner une adresse.");
                    }
                    if (StringUtils.isBlank(codePostal)) {
                        error.add("Vous devez renseigner un code postal.");
                    }
                    if (StringUtils.isBlank(ville)) {
                        error.add("Vous devez renseigner la ville");
                    }

                    if (error.isEmpty()) {
                        commande.setModeLivraison(modeLivraison);
                        commande.setLivraisonAdresse(adresse);
                        commande.setLivraisonCp(codePostal);
                        commande.setLivraisonVille(ville);
                        commande.setTelephoneClient(telephone);
                    }
                }
                else if(modeLivraison.isEnlevement()){
                    if(magasin == null){
                        error.add("Vous devez renseigner un magasin.");
                    }

                    if (error.isEmpty()) {
                        commande.setModeLivraison(modeLivraison);
                        commande.setMagasinLivraisonID(magasin.getKeyValue());
                    }
                }
            }

            if(error.isEmpty()){
                removePreviousArticleLivraison(commande);
                commande.setLivraisonNote(commentaire);
            }

            return error;
        }

        private void removePreviousArticleLivraison(LMBCommande commande) {
            // The old note is read here, before check overwrites it, so the info line holding the
            // previous comment can be matched and removed along with any flagged delivery article
            // line.
            String previousInfo = commande.getLivraisonNote();
            List<LMBDocLine> lines = commande.getDocLines();
            for (LMBDocLine line : lines) {
                if (line instanceof LMBDocLineStandard && GetterUtil.getBoolean(((LMBDocLineStandard) line).getInfoSupp("is_article_livraison"))) {
                    commande.removeDocLine(line);
                    line.deleteRowInDatabase();
                }
                if (StringUtils.isNotBlank(previousInfo) && line instanceof LMBDocLineInfo && ((LMBDocLineInfo) line).getInformation().equals(previousInfo)) {
                    commande.removeDocLine(line);
                    line.deleteRowInDatabase();
                }
            }
        }

    }

    /**
     * Each "afficher" callback is called by next() for one step; the UI is expected to answer
     * through the matching setter.
     */
    public interface UICycleDeCommande {
        void onClientNull();
        void onErrorDejaEnCours();

        void afficherModeLivraison();
        void afficherStockDepart();
        void afficherSignature();
        void addArticleLivraison(LMBCommande commande, LMBArticle article, Panier.RCResultAddArticleListener listener);
        void afficherAcompte();

        void afficherFin();
    }

}
