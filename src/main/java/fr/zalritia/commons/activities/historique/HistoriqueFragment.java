/*
 * Lists document history through HistoriqueView. When a line is clicked, it reloads that document
 * from the database and binds the row's action buttons to it. A return opens the article return
 * screen, and a payment asks the host to refresh with CODE_REFRESH_PAY_TICKET.
 */
package fr.zalritia.commons.activities.historique;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.retour.RetourArticle;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;

public class HistoriqueFragment extends LMBRefreshFragments {
    /**
     * Code passed to onDataRefresh after a ticket is chosen for payment, so the host can tell this
     * refresh apart from others.
     */
    public static final int CODE_REFRESH_PAY_TICKET = 202;

    private final LMDocument document;
    private final boolean assistanceMode;

    public HistoriqueFragment(Activity activity, ViewGroup rootView, LMDocument document, OnDataRefresh onDataRefresh ) {
        // Assistance mode defaults to off.
        this(activity, rootView, document, false, onDataRefresh);
    }

    public HistoriqueFragment(Activity activity, ViewGroup rootView, LMDocument document, boolean assistanceMode, OnDataRefresh onDataRefresh ) {
        super(activity, rootView, onDataRefresh);
        this.document = document;
        this.assistanceMode = assistanceMode;
    }


    @Override
    public View initView() {
        return new HistoriqueView(activity, document, assistanceMode, onClickLineListener).initView();
    }

    private final HistoriqueView.OnClickLineListener onClickLineListener = new HistoriqueView.OnClickLineListener() {
        @Override
        public void onClickLine(View parent, HistoLine histoLine) {
            // Fetches the document fresh by the line's document class and idDoc, so the actions
            // work on stored data rather than on the line's copy.
            LMDocument documentForLine = (LMDocument)UIFront.getById(new LMBSimpleSelectById(histoLine.doc.getClass(), histoLine.idDoc));
            HistoLineActions.initLineListeners(activity, parent, documentForLine, onHistoDocActionListener);
        }
    };

    private final HistoLineActions.OnHistoDocActionListener onHistoDocActionListener = new HistoLineActions.OnHistoDocActionListener() {
        @Override
        public void onRetour(LMBVente doc) {
            RetourArticle.open(activity, doc);
        }

        @Override
        public void onPayTicket() {
            onDataRefresh.onDataRefresh(CODE_REFRESH_PAY_TICKET);
        }
    };

    @Override
    public Integer getIdFragment() {
        return HISTORIQUE_FRAGMENT_ID;
    }

}
