/*
 * Gives shortcuts their screen. It holds the activity and implements the shared actions as popups
 * or activity launches, while the cart-specific actions (search, home, refresh, add article) are
 * left to subclasses. The ask methods are asynchronous: each hands its listener to a popup or
 * process, and the listener runs only if the user completes the choice, so callers continue their
 * flow inside it.
 */
package fr.zalritia.commons.activities.panier.shortcuts;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.ConsultationSoldeCartesActivity;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.popup.ScanTicketActivity;
import fr.zalritia.commons.activities.retour.RetourArticle;
import fr.zalritia.commons.composantView.lineSelection.SelectedDocLines;
import fr.zalritia.commons.graphics.view.SelectVentePopup;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.SelectQtePopup;
import fr.zalritia.commons.popup.client.PopupGLCommande;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.process.SelectPrinterProcess;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

import java.util.List;

public abstract class ShortCutsDisplayer {

    private RCFragmentActivity activity;

    public ShortCutsDisplayer(RCFragmentActivity activity){
        this.activity = activity;
    }

    /**
     * Shows msg in a modal error popup whose title is the error string.
     */
    public void onError(String msg){
        new MessagePopupNice(msg, activity.getString(R.string.error)).show(activity);
    }

    /**
     * Adapts SelectVentePopup's own listener type to OnVenteSelectedListener, so shortcut code
     * depends only on this class's interfaces.
     */
    public void askSelectVente(OnVenteSelectedListener callback){
        activity.pop(new SelectVentePopup(new SelectVentePopup.VenteSelectedListener() {
            @Override
            public void onVenteSelected(LMBVente vente) {
                callback.onVenteSelected(vente);
            }
        }), true);
    }

    /**
     * Only constructs the process; the chosen printer reaches the callback through the adapted
     * listener.
     */
    public void askSelectPrinter(OnPrinterSelectedListener callback){
        new SelectPrinterProcess(activity, new SelectPrinterProcess.OnPrinterSelectedListener() {
            @Override
            public void onPrinterSelected(LMBAbstractTicketPrinter printer) {
                callback.onPrinterSelected(printer);
            }
        });
    }

    public void askSelectQteForPrinting(OnQteSelectedListener callback){
        new SelectQtePopup(activity.getString(R.string.nb_ticket_a_imprime)) {
            @Override
            protected void onQteSelected(int qte) {
                callback.onQteSelected(qte);
            }
        }.show(activity);
    }

    /**
     * error_no_ticket_cadeau is set as the message the popup uses when it has no line to show.
     */
    public void askSelectLinesForPrinting(List<LineAndQtes> lines, OnLinesSelectedListener callback){
        SelectedDocLines selectArticlePopup = new SelectedDocLines(activity.getString(R.string.ticket_cadeau), lines, callback::onLinesSelected);
        selectArticlePopup.setMessageNoLine(activity.getResources().getString(R.string.error_no_ticket_cadeau));
        selectArticlePopup.show(activity);
    }

    /**
     * coName is a column name, and value is a parenthesised, quoted list such as ('A','B'), as
     * AddListArticles builds it.
     */
    abstract public void executeSearch(String coName, String value);
    abstract public void onClickAccueil();
    abstract public void onRefreshPanier();
    abstract public void onClickAddArticle(LMBArticle article);

    public void consulterSoldeCarte() {
        ConsultationSoldeCartesActivity.open(activity);
    }

    /**
     * With the till open, the return screen opens directly. Otherwise the user is sent to the
     * caisse activity, unless already on it, in which case nothing happens.
     */
    public void startRetourArticle() {
        if(TerminalCaisseHolder.getInstance().isTerminalOpen()){
            RetourArticle.open(activity, null);
        } else if(activity.getClass() != ActivityBridge.getInstance().getCaisseActivity()){
            Intent intent = new Intent(activity, ActivityBridge.getInstance().getCaisseActivity());
            activity.startActivity(intent);
        }
    }

    public interface OnPrinterSelectedListener {
        void onPrinterSelected(LMBAbstractTicketPrinter printer);
    }

    public interface OnQteSelectedListener {
        void onQteSelected(int qte);
    }

    public interface OnLinesSelectedListener {
        void onLinesSelected(List<LineAndQtes> lines);
    }

    public interface OnVenteSelectedListener {
        void onVenteSelected(LMBVente vente);
    }

    public void onClickScanCoupon() {
        ScanTicketActivity.open(activity);
    }

    public void saisieNumCommandeCCM(){
        // Posted to the main looper so the popup is created on the UI thread, whatever thread the
        // shortcut was clicked from.
        new Handler(Looper.getMainLooper()).post(()->{
            InputPopupNice popupNice = new InputPopupNice(activity.getString(R.string.saisie_num_commande));
            popupNice.setInputType(InputType.TYPE_CLASS_TEXT);
            popupNice.setOnValidateListener(new InputPopupNice.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String s) {
                    // The loading indicator is dismissed in both callbacks, so every completed
                    // lookup clears it.
                    LMBSVProgressHUD loadingSV = new LMBSVProgressHUD(activity).showInView(200);
                    GLHttpRequest.OMS.getCommande(s, new GLHttpRequest.OMS.OMS_Commande_listener() {
                        @Override
                        public void onFail() {
                            loadingSV.dismiss();
                            // The toast is posted to the main looper because the request callback
                            // may run off the UI thread.
                            new Handler(Looper.getMainLooper()).post(()-> Toast.makeText(activity, R.string.command_not_found, Toast.LENGTH_SHORT).show());
                        }

                        @Override
                        public void loadedCommande(GLClientCommande commande) {
                            loadingSV.dismiss();
                            Log_Dev.ccm.i(getClass(), "loadedCommande", "Commande trouvé depuis le raccourci : " + commande);
                            // The order popup's onDone sends the screen back home through the
                            // subclass's onClickAccueil, whatever quantity was added.
                            PopupGLCommande.show(activity, null, null, commande, null, new Panier.RCResultAddArticleListener() {
                                @Override
                                public void onDone(long addedQte) {
                                    ShortCutsDisplayer.this.onClickAccueil();
                                }
                            });
                        }
                    });
                }
            });
            popupNice.show(activity);
        });
    }

    public RCFragmentActivity getActivity(){
        return this.activity;
    }

}
