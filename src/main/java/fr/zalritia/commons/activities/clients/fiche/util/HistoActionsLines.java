/*
 * Wires the action buttons of one history line view for a document: return, duplicate print, pay,
 * invoice, view and resend. initLineListenersTicket and initLineListenersArticle both lead into
 * initLineListeners. The first passes -2L as the basket id; the second first loads the document by
 * id and type. The pay button does not pay: payTicket checks that the till is open, makes the
 * document current in DocHolder and signals the refresh listener with code 246.
 */
package fr.zalritia.commons.activities.clients.fiche.util;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.retour.RetourArticle;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.utils.DocActionUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;

public class HistoActionsLines {

    private static String TAG = "HistoLineActions";

    /**
     * <b>A ne PAS utiliser pour la gestion des avoirs.</b><br>
     * Utiliser initLineListenersArticle à la place.
     */
    public static void initLineListenersTicket(final Activity activity, View v, LMDocument doc, OnDataRefresh onDataRefresh){
        // -2L is used only as the idPanier argument of isReturnedArticle.
        initLineListeners(activity, v, doc, onDataRefresh, -2L);
    }

    public static void initLineListenersArticle(final Activity activity, View v, long idDoc, String docType, final OnDataRefresh onDataRefresh, final long idPanier) {
        // initLineListeners dereferences doc right away, so this lookup must find a document.
        final LMDocument doc = LMDocument.getDocumentByIdAndType(idDoc, docType);
        initLineListeners(activity, v, doc, onDataRefresh, idPanier);
    }

    public static void initLineListeners(final Activity activity, View v, final LMDocument doc, final OnDataRefresh onDataRefresh, final long idPanier) {
        boolean isVente = doc instanceof LMBVente;
        boolean isValidated = doc.isValidated();
        // True only for a sale whose line idPanier is NOT_RETURNED; for other documents the cast
        // is never reached, because the && stops first.
        boolean hasAvoir = isVente && ((LMBVente) doc).isReturnedArticle(idPanier) == LMBVente.RetourArticleStatut.NOT_RETURNED;
        boolean isRetour = doc.isRetour();
        // The return button is wired only for a validated sale that is not itself a return and
        // whose line is not yet returned; otherwise it is hidden.
        if (isVente && isValidated && hasAvoir && !isRetour) {
            v.findViewById(R.id.do_retour).setOnClickListener(new PerformedClickListener(Log_User.Element.HISTORIQUE_VENTE_LINE_RETOUR, doc.toString()) {
                @Override
                public void performClick(View v) {
                    RetourArticle.open(activity, (LMBVente) doc);
                }
            });
        } else {
            v.findViewById(R.id.do_retour).setVisibility(View.GONE);
        }

        DocActionUtils.handleDuplicataPrint(activity, v.findViewById(R.id.print_tickets), doc);
        // The pay button is made visible only for unpaid documents that are not orders, outside
        // GL; otherwise it keeps the layout's visibility.
        if (!doc.isCommande() && !doc.isPaid() && !ApplicationTemplate.isGL()) {
            View payTicket = v.findViewById(R.id.pay_ticket);
            payTicket.setVisibility(View.VISIBLE);
            payTicket.setOnClickListener(view -> payTicket(activity, doc, onDataRefresh));
        }

        // The invoice button appears only in GL, for sales that already have an invoice or can get
        // one.
        if(isVente && ApplicationTemplate.isGL() && (((LMBVente)doc).hasFacture() || ((LMBVente)doc).canFacture())){
            View facture = v.findViewById(R.id.facture);
            facture.setVisibility(View.VISIBLE);
            facture.setOnClickListener(view -> DocActionUtils.handleFacture(activity, (LMBVente)doc));
        }

        v.findViewById(R.id.show_tickets).setOnClickListener(new LMOnClickListener(Log_User.Element.HISTORIQUE_VENTE_LINE_CONSULTER, doc.toString()) {
            @Override
            public void onClickDone(View v) {
                DocActionUtils.showTicket(activity, doc);
            }
        });

        DocActionUtils.handleDuplicataSend(activity, v.findViewById(R.id.resend_tickets), doc);
    }

    /**
     * Returns early with a warning popup when the till is closed, so the document never becomes
     * current.
     */
    static void payTicket(Activity activity, LMDocument doc, OnDataRefresh listener){
        TerminalCaisseHolder terminalCaisseHolder = TerminalCaisseHolder.getInstance();

        if (!terminalCaisseHolder.isTerminalOpen()) {
            MessagePopupNice.show(activity,
                    CommonsCore.getResourceString(activity, R.string.caisse_not_opened),
                    CommonsCore.getResourceString(activity, R.string.warning));
            return;
        }
        // The document is stored in DocHolder before the listener is called, then passed to it
        // with code 246.
        DocHolder.getInstance().setCurrentDocument(doc);

        // A null listener is allowed: the document is still made current, but nothing is notified.
        if(listener != null) {
            listener.onDataRefresh(246, doc);
        }
    }
}
