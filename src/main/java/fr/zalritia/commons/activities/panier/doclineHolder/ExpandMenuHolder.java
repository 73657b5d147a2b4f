/*
 * Builds and drives the expanded action menu for one line of a basket document, wiring quantity,
 * discount, delete, edit, return, consult and serial-number buttons onto views supplied by an
 * ExpandBuilder. build must be called first: it stores the loading view and decides each button's
 * enabled state, lock icon and click listener from the line, its article settings and the current
 * seller's rights. Quantity changes from the plus/minus buttons and the quantity field all go
 * through updateQuantity, which caps the value, updates the document, handles serial numbers and
 * linked articles, then runs the marketing-animation check. Subclasses supply the refresh
 * callbacks and the display choices, and the static removeDocLine/remove helpers delete a line or
 * a basket discount on their own, with permission checks, history tracing and a final onEnd
 * callback.
 */
package fr.zalritia.commons.activities.panier.doclineHolder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.FicheArticle;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.panier.TicketRecyclerListAdapter;
import fr.zalritia.commons.activities.phone.AbstractPhoneModifLineActivity;
import fr.zalritia.commons.activities.phone.adapter.PTicketListAdapter;
import fr.zalritia.commons.activities.popup.AssociatedArticleProcess;
import fr.zalritia.commons.activities.popup.serial.PopupEditSerials;
import fr.zalritia.commons.activities.venteEdition.PackEditionActivity;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.lineEdition.PopUpEncaissementLine;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.MSDataMessageWrapper;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.EncaissementLibre;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.liaisons.ArticleLinkedObject;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineCdc;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMBVentesMotifsRetour;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.process.document.DocCancellationProcess;
import fr.zalritia.core.process.effetArticle.effects.DefaultQuantity;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ExpandMenuHolder {

    /**
     * Line quantities are capped to the range -500..500 by checkQteLine.
     */
    private static final BigDecimal LINE_QTE_MAX = new BigDecimal(500);
    private Activity activity;
    private LMBDocLineStandard docLine;
    private LMDocument document;
    /**
     * Set by build from ExpandBuilder.getLoading and may stay null, in which case showLoading and
     * hideLoading do nothing.
     */
    private View loading;

    public ExpandMenuHolder(Activity activity, LMDocument document, LMBDocLineStandard docLine) {
        this.activity = activity;
        this.document = document;
        this.docLine = docLine;
    }

    private void showLoading(){
        if(loading != null){
            loading.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading(){
        if(loading != null){
            loading.setVisibility(View.GONE);
        }
    }


    ///Binding view
    public interface ExpandBuilder{
        /**
         * Views that the code null-checks (loading, lock icons, consult and serials buttons) may
         * be absent; the quantity container and field, minus, plus, remise, delete, edit, offert
         * and return buttons, and the serials text when serials are shown, are used directly and
         * must be non-null.
         */
        View getLoading();

        View getContainerModifQte();

        TextView getEditPanierNbArticle();
        View getBoutonMoins();

        View getBoutonPlus();

        View getBoutonOffert();

        View getBoutonSerials();

        TextView getTextSerials();

        View getBoutonConsulter();

        View getBoutonEdit();

        View getBoutonSupprimer();

        View getBoutonRemise();

        View getBoutonRetour();

        View getCadenasMoins();

        View getCadenasEdit();

        View getCadenasSupprimer();

        View getCadenasRemise();

        View getCadenasRetour();
    }

    /**
     * Example: existing 3, requested 5 gives profitQty 2; requested 2 leaves profitQty null, so no
     * serial auto-assignment and no linked-article process happen on a decrease.
     */
    protected void updateQuantity(BigDecimal newQte){
        BigDecimal newQteChecked = checkQteLine(activity, newQte);
        BigDecimal existQte = docLine.getQuantity();
        BigDecimal profitQty = null;
        /*
         * Si un ajout de qté, c'est la quantité supplémentaire
         * */
        if(newQteChecked.compareTo(existQte) > 0){
            profitQty = newQteChecked.subtract(existQte);
        }

        // Nothing else runs if the document refuses the quantity change.
        if(document.updateQtyOf(docLine, newQteChecked)){
            LMBArticle article = docLine.getArticle();
            if(document instanceof LMBVente){
                boolean gestionSN = article.haveGestionSN();
                // Serial handling applies only to sales documents with a serial-managed article;
                // automatic serials are only assigned for the added quantity, truncated to an int,
                // otherwise the serial popup opens and refreshes the tablet ticket list when
                // closed.
                if(gestionSN) {
                    if(profitQty != null && article.getGestionSNAutomatique() && profitQty.compareTo(BigDecimal.ZERO) > 0){
                        ((LMBVente) document).gestionSerialAutomatique((LMBDocLineVente) docLine, profitQty.intValue());
                        onUpdateQuantity();
                    } else {
                        new PopupEditSerials(activity, (LMBDocLineVente) docLine, article, new PopupEditSerials.OnSerialFinish() {
                            @Override
                            public void onFinish() {
                                if (TicketRecyclerListAdapter.WEAK_INSTANCE != null) {
                                    TicketRecyclerListAdapter adapter = TicketRecyclerListAdapter.WEAK_INSTANCE.get();
                                    if (adapter != null) {
                                        adapter.refresh();
                                    }
                                }
                            }
                        }).show();
                    }
                }
            }
            //LINKED ARTICLES
            if(profitQty != null && profitQty.compareTo(BigDecimal.ZERO) > 0){
                ArticleLinkedObject link = ArticleLinkedObject.get(article.getKeyValue());
                if(Fonctionnalites.catalogue.liaisons.get()){
                    AssociatedArticleProcess.start(activity, docLine, profitQty, link, this::processCheckAm);
                } else {
                    processCheckAm();
                }
            } else {
                processCheckAm();
            }

        }
    }

    /**
     * Example: 700 becomes 500 with a toast; -600 passes the first test, then its absolute value
     * 600 exceeds 500 so it becomes -500; 500 and -500 are kept as they are.
     */
    public static BigDecimal checkQteLine(Context context, BigDecimal newQteChecked) {
        if(newQteChecked.compareTo(LINE_QTE_MAX) > 0){
            RCToast.makeText(context, context.getString(R.string.impossible_depasse_qte_max_, LINE_QTE_MAX.toString()));
            newQteChecked =  LINE_QTE_MAX;
        }
        if(newQteChecked.abs().compareTo(LINE_QTE_MAX) > 0){
            RCToast.makeText(context, context.getString(R.string.impossible_depasser_qte_min_, LINE_QTE_MAX.negate().toString()));
            newQteChecked =  LINE_QTE_MAX.negate();
        }
        return newQteChecked;
    }

    /**
     * Refreshes at once, then runs the article-triggered marketing-animation check; its result is
     * switched back to the UI thread before refreshing again when something was applied and before
     * opening the animation popups, which refresh once more when done.
     */
    private void processCheckAm(){
        onUpdateQuantity();
        CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.article, "TicketRecyclerListAdapter processCheckAm", new AMApplicationListener(1L) {
            @Override
            public void onDone(final AMApplicationResult amApplicationResult) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(amApplicationResult.somethingApplied){
                            onUpdateQuantity();
                        }
                        if(amApplicationResult.somethingToPop){
                            new AMPopupsManager(new Runnable() {
                                @Override
                                public void run() {
                                    onUpdateQuantity();
                                }
                            }).start(activity);
                        }
                    }
                });
            }
        });
    }

    /**
     * Abstract
     */
    protected abstract void onUpdateQuantity();

    /**
     * When false, setupBtnRetour hides the return button instead of wiring it.
     */
    protected abstract boolean isDisplayRetour();
    protected abstract boolean isDisplayOffert();

    /**
     * Activity class passed to the phone line-edit screen by the edit and consult buttons; tablet
     * mode ignores it.
     */
    protected abstract Class getClassPhoneEdit();

    /**
     * Passing null removes any earlier listener, so a locked field no longer reacts to the Enter
     * key.
     */
    protected void buildEditQte(TextView editText, boolean canEditQte) {
        editText.setOnEditorActionListener(canEditQte ? new OnEditQte() : null);
    }

    /**
     * On Click
     */

    public class OnClickMoins extends PerformedClickListener {
        /**
         * Step applied to the current quantity on each click.
         */
        private BigDecimal qte = BigDecimal.ONE.negate();

        public OnClickMoins(LMBArticle article){
            // The article argument is not used; the label logged comes from the line itself.
            super(100, Log_User.Element.PANIER_ARTICLE_EXPAND_CLICK_MOINS, docLine.getLibelle());
        }

        @Override
        public void performClick(View v) {
            // Target quantity is computed once before the permission check, so the traced and
            // applied value is the quantity at click time.
            final BigDecimal newQte = docLine.getQuantity().add(qte);
            // A seller without the reduce-quantity right must get a supervisor's approval; refusal
            // leaves the line unchanged, and acceptance traces the supervisor in the history
            // entry.
            if(!VendeurHolder.getCurrentVendeur().canAdminReduireQteLigneVente()){
                PermissionsManager.getInstance().askPermissionEditLineQte(activity, docLine, new PermissionsManager.OnPermissionAccepted() {
                    @Override
                    public void accepted(boolean access, LMBVendeur superv) {
                        if(access){
                            new HistoriqueAction.PANIER_DOWNGRADE_QTE_LINE(superv, document, docLine, newQte).trace();
                            updateQuantity(newQte);
                        }
                    }
                });
            } else {
                new HistoriqueAction.PANIER_DOWNGRADE_QTE_LINE(document, docLine, newQte).trace();
                updateQuantity(newQte);
            }

        }
    }

    public class OnClickPlus extends PerformedClickListener {
        private BigDecimal qte = BigDecimal.ONE;

        public OnClickPlus(LMBArticle article){
            super(100, Log_User.Element.PANIER_ARTICLE_EXPAND_CLICK_PLUS, docLine.getLibelle());
        }

        @Override
        public void performClick(View v) {
            // Increasing needs no permission; the 500 cap is applied inside updateQuantity.
            updateQuantity(docLine.getQuantity().add(qte));
        }
    }

    private class OnClickOffert extends PerformedClickListener{

        public OnClickOffert() {
            super(Log_User.Element.PANIER_ARTICLE_EXPAND_CLICK_OFFERT, docLine.getLibelle());
        }

        @Override
        public void performClick(View v) {
        }
    }

    private class OnClickDelete extends PerformedClickListener {

        public OnClickDelete() {
            super(Log_User.Element.PANIER_ARTICLE_EXPAND_CLICK_SUPPRIMER, docLine.getLibelle());
        }

        @Override
        public void performClick(View v) {
            // onEndRemoveLine is run on every outcome of removeDocLine, including a refused
            // permission.
            removeDocLine(activity, document, docLine, new Runnable() {
                @Override
                public void run() {
                    onEndRemoveLine();
                }
            });
        }
    }

    /**
     * Menu lines open the pack editor; other lines open the edit popup in tablet mode or the phone
     * edit activity given by the caller.
     */
    private void openPopupModif(Class desirePhoneEditClass){
        if(docLine.isMenu()){
            PackEditionActivity.start(activity, docLine);
        } else {
            if (CommonsCore.isTabMode()) {
                PopUpEncaissementLine.open(activity, docLine.getKeyValue());
            } else {
                AbstractPhoneModifLineActivity.open(activity, desirePhoneEditClass, docLine.getKeyValue());
            }
        }
    }

    private class OnClickEdit extends PerformedClickListener {

        Class classPhoneEdit;
        public OnClickEdit(Class desirePhoneEditClass) {
            super(Log_User.Element.PANIER_ARTICLE_EXPAND_CLICK_EDITER, docLine.getLibelle());
            classPhoneEdit = desirePhoneEditClass;
        }

        @Override
        public void performClick(View v) {
            openPopupModif(classPhoneEdit);
        }
    }

    private class OnClickSerials extends PerformedClickListener {

        public OnClickSerials() {
            super(Log_User.Element.PANIER_ARTICLE_EXPAND_CLICK_SERIALS, docLine.getLibelle());
        }

        @Override
        public void performClick(View v) {
            // Refreshes whichever ticket list instance is still alive, trying the tablet adapter
            // first and the phone adapter only when no tablet weak reference exists.
            new PopupEditSerials(activity, (LMBDocLineVente) docLine, docLine.getArticle(), new PopupEditSerials.OnSerialFinish() {
                @Override
                public void onFinish() {
                    if(TicketRecyclerListAdapter.WEAK_INSTANCE != null) {
                        TicketRecyclerListAdapter adapter = TicketRecyclerListAdapter.WEAK_INSTANCE.get();
                        if (adapter != null) {
                            adapter.refresh();
                        }
                    }
                    else if(PTicketListAdapter.WEAK_INSTANCE != null){
                        PTicketListAdapter adapter = PTicketListAdapter.WEAK_INSTANCE.get();
                        if(adapter != null){
                            adapter.refresh();
                        }
                    }
                }
            }).show();
        }
    }



    private class OnClickConsulter extends PerformedClickListener {
        Class classPhoneEdit;
        public OnClickConsulter(Class desirePhoneEditClass) {
            super(Log_User.Element.PANIER_ARTICLE_EXPAND_CLICK_DETAILS, docLine.getLibelle());
            classPhoneEdit = desirePhoneEditClass;
        }

        @Override
        public void performClick(View v) {
            // The free-amount article has no article sheet, so its line opens the line editor
            // instead.
            if (docLine.getArticle().getKeyValue() != EncaissementLibre.getEncaissementLibre().getKeyValue()){
                FicheArticle.open(activity, docLine.getArticle());
            } else {
                openPopupModif(classPhoneEdit);
            }
        }
    }


    public class OnClickRetour extends PerformedClickListener{
        /**
         * Computed by setupBtnRetour: true only for a line not yet a return, not in progress, not
         * a free return and whose article allows returns.
         */
        private boolean canRetour;

        public OnClickRetour(boolean canRetour) {
            super(Log_User.Element.PANIER_ARTICLE_EXPAND_CLICK_RETOUR, docLine.getLibelle());
            this.canRetour = canRetour;
        }

        @Override
        public void performClick(View v) {
            // With return allowed, supervisor intervention mode asks for approval first; otherwise
            // the seller's free-return right decides and a missing right shows a toast.
            if(canRetour){
                if(ActionAccess.getInstance().interventionSuperviseur()){
                    PermissionsManager.getInstance().askPermRetourLibre(activity, (granted, vendeur) -> {
                        if(granted){
                            doRetour();
                        }
                    });
                } else  if(VendeurHolder.getCurrentVendeur().canAdminEnregistrerRetourLibre()){
                    doRetour();
                } else {
                    RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.autorisation_requise));
                }

            } else {
                // When the return is not allowed, a message appears only for non-returnable
                // articles; other reasons stay silent.
                if(!docLine.getArticle().getVeAllowRetours()){
                    RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.article_non_retournable));
                }
            }
        }

        private void doRetour(){
            showLoading();
            // A negative quantity means the line is already returned: its return details are
            // cleared on sales lines, saved, and onEnd flips the quantity back positive.
            if(docLine.getQuantity().compareTo(BigDecimal.ZERO) < 0){
                if(docLine instanceof LMBDocLineVente){
                    ((LMBDocLineVente) docLine).setDetailsQte(null);
                }
                docLine.updateRowInDatabase();
                onEnd();
            } else {
                // The return-reason lookup runs on a worker thread; onEnd hops back to the UI
                // thread for the visual updates.
                Utils.ThreadUtils.createAndStart(getClass(), "doRetour", new Runnable() {
                    @Override
                    public void run() {

                        if (document instanceof LMBVente && docLine instanceof LMBDocLineVente) {
                            LMBVentesMotifsRetour.ChoixMotifProcessDocLine.start((LMBVente) document, (LMBDocLineVente) docLine, new LMBVentesMotifsRetour.ChoixMotifProcessDocLine.IChoixMotif() {
                                @Override
                                public void askChoixMotif(List<LMBVentesMotifsRetour> motifsRetour, final LMBVentesMotifsRetour.ChoixMotifProcessDocLine context) {
                                    RadioPopupNice popup = new RadioPopupNice(activity.getString(R.string.choix_motif));
                                    popup.setList(motifsRetour);
                                    // The selected item's id is used as an index into motifsRetour
                                    // to get the reason key.
                                    popup.setOnValidateListener(selected -> onMotifSelected(motifsRetour.get((int) selected.getId()).getKeyValue()));
                                    // Dismissing the reason popup hides the loading view even if
                                    // no reason was chosen.
                                    popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            hideLoading();
                                        }
                                    });
                                    popup.show(activity);
                                }

                                @Override
                                public void onMotifSelected(long motifKey) {
                                    LMBDocLineVente docLineVente = (LMBDocLineVente) docLine;
                                    LMBVente venteP = (LMBVente) document;
                                    // The return detail records this sale line as both source and
                                    // target of a single free-return instance with the chosen
                                    // reason.
                                    DetailsQte.InstanceRetour instanceRetour = new DetailsQte.InstanceRetour(venteP, docLineVente, docLineVente, motifKey);
                                    docLineVente.setDetailsQte(new DetailsQte(DetailsQte.Origine.RETOUR_LIBRE, new ArrayList<>(Arrays.asList(instanceRetour))));
                                    docLineVente.updateRowInDatabase();
                                    onEnd();
                                }
                            });
                        } else {
                            // Lines that are not sales lines in a sales document are flipped
                            // without asking for a reason.
                            onEnd();
                        }
                    }
                });
            }

        }

        private void onEnd(){
            // Negates the quantity, for example 3 becomes -3 or -2 becomes 2; this step can run on
            // the worker thread.
            document.updateQtyOf(docLine, docLine.getQuantity().multiply(new BigDecimal(-1)));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.article, "ExpandMenuHolder OnClickRetour");
                    onEndRetour();
                    hideLoading();
                }
            });
        }


    }


    /**
     * Abstract
     */
    protected abstract void onEndRemoveLine();

    protected abstract void onEndRetour();

    /**
     * On Remise
     */
    private class OnClickRemise extends PerformedClickListener {

        public OnClickRemise() {
            super(Log_User.Element.PANIER_ARTICLE_EXPAND_CLICK_REMISE, docLine.getLibelle());
        }

        @Override
        public void performClick(View v) {
            LMBVendeur vendeur = VendeurHolder.getInstance().getCurrent();
            addRemiseLine(vendeur);
        }
    }

    /**
     * Receives the seller current at click time.
     */
    protected abstract void addRemiseLine(LMBVendeur vendeur);


    /**
     *
     * On edit Qte line
     */
    public class OnEditQte implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(final TextView textView, int actionId, KeyEvent event) {

            // Only Enter validates; other editor actions are ignored.
            if(KeyboardUtils.pressedEnter(actionId, event)){

                final BigDecimal quantite = GetterUtil.getBigDecimal(textView.getText());
                Log_User.logSaisie(Log_User.Element.PANIER_ARTICLE_EXPAND_EDIT_QTE_VALIDATE, quantite.toPlainString(), docLine.getLibelle());
                // The history entry is built up front but traced only when the quantity actually
                // decreases and the change is permitted.
                final HistoriqueAction downgradeQuantityLine = new HistoriqueAction.PANIER_DOWNGRADE_QTE_LINE(document, docLine, quantite);
                if(quantite.compareTo(docLine.getQuantity()) <  0){
                    if(!VendeurHolder.getCurrentVendeur().canAdminReduireQteLigneVente()){
                        PermissionsManager.getInstance().askPermissionEditLineQte(activity, docLine, new PermissionsManager.OnPermissionAccepted() {
                            @Override
                            public void accepted(boolean access, LMBVendeur superv) {
                                if(access){
                                    downgradeQuantityLine.setSuperviseur(superv);
                                    downgradeQuantityLine.trace();
                                    updateQuantity(quantite);
                                } else {
                                    // On refusal the field is reset to the line's current quantity
                                    // so it does not show the rejected value.
                                    textView.setText(LMBNumberDisplay.getDisplayableNumber(docLine.getQuantity()));
                                }
                                KeyboardUtils.hideKeyboard(activity, textView);
                            }
                        });
                    } else {
                        downgradeQuantityLine.trace();
                        updateQuantity(quantite);
                        KeyboardUtils.hideKeyboard(activity, textView);
                    }
                } else {
                    updateQuantity(quantite);
                    KeyboardUtils.hideKeyboard(activity, textView);
                }


            }
            // Returns false so the editor action is not marked as consumed.
            return false;
        }

    }


    /**
     * Removing DocLine
     */
    public static void removeDocLine(final Activity activity, final LMDocument doc, final LMBDocLine docLine, final Runnable onEnd){
        final LMBVendeur currentVendeur = VendeurHolder.getCurrentVendeur();


        if(docLine instanceof LMBDocLineStandard){

            final HistoriqueAction histoDeleteLine = new HistoriqueAction.PANIER_DELETE_LINE(doc, (LMBDocLineStandard) docLine);

            if (currentVendeur.canAdminSupprimerLigneVente()){
                remove(activity, doc, docLine, histoDeleteLine, onEnd, getOnDeleteListener(activity, doc, currentVendeur, onEnd));
            } else {
                // Without the right and without supervisor mode the deletion is refused with a
                // toast.
                if (ActionAccess.getInstance().interventionSuperviseur()){
                    PermissionsManager.getInstance().askPermissionDeleteLine(activity, (LMBDocLineStandard) docLine,new PermissionsManager.OnPermissionAccepted() {
                        @Override
                        public void accepted(boolean access, LMBVendeur superviseur) {
                            if(access){
                                histoDeleteLine.setSuperviseur(superviseur);
                                remove(activity, doc, docLine, histoDeleteLine, onEnd, getOnDeleteListener(activity, doc, currentVendeur, onEnd));
                            } else {
                                onEnd.run();
                            }
                        }
                    });
                }  else {
                    RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.autorisation_requise));
                    onEnd.run();
                }
            }
        } else {
            remove(activity, doc, docLine, null, onEnd, getOnDeleteListener(activity, doc, currentVendeur, onEnd));
        }
    }


    /**
     * When the removed line was the last one, asks whether to abandon the sale; yes cancels the
     * document, clears the current document and resets the customer display before onEnd, no just
     * runs onEnd.
     */
    private static LMDocument.OnDeleteDocLineListener getOnDeleteListener(Activity activity, LMDocument doc, LMBVendeur currentVendeur, Runnable onEnd) {
        return new LMDocument.OnDeleteDocLineListener() {
            @Override
            public void onDeleteLastLine() {
                Log_Dev.vente.i(ExpandMenuHolder.class, "onDeleteLastLine", "Suppression de la dernière ligne du panier");
                YesNoPopupNice popup = new YesNoPopupNice(activity.getResources().getString(R.string.abandon_vente_encours), activity.getResources().getString(R.string.warning));
                popup.setOnValidateListener(yesClicked -> {
                    if(yesClicked){
                        Log_Dev.vente.i(ExpandMenuHolder.class, "onDeleteLastLine", "Lancement process d'abandon de la vente");
                        Panier.abandonVente(activity, doc, currentVendeur, new DocCancellationProcess.CancellationListener() {
                            @Override
                            public void onEnd(long time) {
                                DocHolder.getInstance().clearCurrentDoc();
                                LMBDisplayerManager.getInstance().postDefaultMessage();
                                onEnd.run();
                            }

                            @Override
                            public void onDocHasReglements() {
                            }
                        });
                    } else {
                        onEnd.run();
                    }
                });
                popup.setYesButtonText(activity.getResources().getString(R.string.yes));
                popup.setNoButtonText(activity.getResources().getString(R.string.no));
                popup.show(activity);
            }
        };
    }

    /**
     * The line is removed from DocHolder's current document; doc is used for the update message
     * and the emptiness check, and a null result means nothing was removed, so only onEnd runs.
     */
    private static void remove(final Activity activity, final LMDocument doc, final LMBDocLine docLine, final HistoriqueAction deleteLineHistory, final Runnable onEnd, LMDocument.OnDeleteDocLineListener listener){
        if(DocHolder.getInstance().getCurrentDoc().removeDocLine(docLine, listener) != null){
            if(deleteLineHistory != null) {
                deleteLineHistory.trace();
            }
            onEnd.run();

            // Posts an UPDATED data message carrying the document through the message service,
            // using a main-looper handler.
            Message m = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.DATA, MSDataMessageWrapper.UPDATED, -1, doc);
            RoverCashMessageService.getInstance().post(m);

            // Re-checks article-triggered animations; when something was applied onEnd runs a
            // second time so the caller can refresh again.
            CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.article, "TicketRecyclerView panier_action_delete", new AMApplicationListener(2L) {
                @Override
                public void onDone(final AMApplicationResult amApplicationResult) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(amApplicationResult.somethingApplied){
                                onEnd.run();
                            }
                            if(amApplicationResult.somethingToPop){
                                new AMPopupsManager(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                }).start(activity);
                            }
                        }
                    });
                }
            });

            // An emptied document resets the customer display to its default message.
            if(doc.isEmpty()) {
                LMBDisplayerManager.getInstance().postDefaultMessage();
            }
        } else {
            onEnd.run();
        }
    }


    /**
     * Positions first index document lines, then the document's discounts: with 3 lines, position
     * 4 targets discount index 1.
     */
    public static void remove(Activity activity, LMDocument doc, List<LMBDocLine> items, int position, Runnable onEnd){
        int itemsCount = items.size();
        try {
            if(position < itemsCount){
                LMBDocLine removedLine = items.get(position);

                // The logged label is read from the line data under the "lib" key.
                Log_User.logClick(Log_User.Element.PANIER_LINE_DISMISS, removedLine.getDataAsString("lib"));

                removeDocLine(activity, doc, removedLine, onEnd);
            } else {
                Remise remise = (Remise) doc.getRemises().get(position - itemsCount);
                if(remise != null){
                    Log_User.logClick(Log_User.Element.PANIER_LINE_DISMISS, remise.getLib(activity));
                    // Marketing-animation discounts are kept; other discounts are removed and the
                    // document is saved, and onEnd runs either way.
                    if(!(remise instanceof Remise.RemiseAM)){
                        doc.removeRemise(remise);
                        QueryExecutor.update(doc, false);
                    }
                }
                onEnd.run();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private void setupQte(ExpandBuilder builder, LMBVendeur currentVendeur, BigDecimal docLineQte, boolean canRetour, boolean isRetourLibre, boolean isQteLocked){
        // Editing needs the article setting and is blocked for lines already returned, free
        // returns or a locked quantity.
        boolean canEditQte = docLine.getArticle().isVeEditQte() && !canRetour && !isRetourLibre && !isQteLocked;

        View qteLayout = builder.getContainerModifQte();
        qteLayout.setAlpha(canEditQte ? 1f : 0.3f);

        TextView qteEdit = builder.getEditPanierNbArticle();
        qteEdit.setEnabled(canEditQte);
        qteEdit.setClickable(canEditQte);

        // The displayed number uses the article's decimal count, while the input type follows the
        // line's decimal count.
        qteEdit.setText(LMBNumberDisplay.getDisplayableNumber(docLineQte, docLine.getArticle().getQteNbDecimales()));

        if(docLine.getQteNbDecimales() > 0){
            qteEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        } else {
            qteEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        buildEditQte(qteEdit, canEditQte);

        View cdnsMoins = builder.getCadenasMoins();

        if(cdnsMoins != null){
            cdnsMoins.setVisibility(currentVendeur.canAdminReduireQteLigneVente() ? View.GONE : View.VISIBLE);
        }
        // True for a quantity strictly between 0 and 1, such as 0.25.
        boolean isEtiquette = docLineQte.floatValue() < 1 && docLineQte.floatValue() > 0;


        // Minus needs a quantity above 1: 2 allows it, 1 and 0.5 do not, so a line never drops
        // below 1 from this button.
        boolean canMoins = docLine.getArticle().isVeEditQte() && !canRetour && !isRetourLibre
                && docLineQte.compareTo(BigDecimal.ONE) > 0 && !isEtiquette && !isQteLocked;

        View btnMoins = builder.getBoutonMoins();
        btnMoins.setAlpha(canMoins ? 1f : 0.3f);
        btnMoins.setOnClickListener(canMoins ? new OnClickMoins(docLine.getArticle()) : null);


        // Plus is refused on negative quantities, so return lines cannot be incremented.
        boolean canPlus = docLine.getArticle().isVeEditQte() && !canRetour && !isRetourLibre && docLineQte.compareTo(BigDecimal.ZERO) >= 0 && !isQteLocked;


        View btnPlus = builder.getBoutonPlus();
        btnPlus.setAlpha(canPlus ? 1f : 0.3f);
        btnPlus.setOnClickListener(canPlus ? new OnClickPlus(docLine.getArticle()) : null);
    }

    /**
     * Shows the lock when any of label, price, VAT, comment or quantity is not editable; the first
     * four can be unlocked by the article setting or the seller's right, quantity only by the
     * article.
     */
    private boolean isDisplayCadenasEdit(LMBArticle article, LMBVendeur currentVendeur) {
        boolean canEditLib = article.isVeEditLib() || currentVendeur.canAdminModifierLibelleLigne();
        boolean canEditPrice = article.isVeEditPrix() || currentVendeur.canAdminModifierPrixLigne();
        boolean canEditTva = article.isVeEditTVA() || currentVendeur.canAdminModifierTvaLigne();
        boolean canEditCom = article.isVeAddCommentary() || currentVendeur.canAdminModifierCommentaireLigne();
        boolean canEditQte = article.isVeEditQte();
        return !(canEditLib && canEditPrice && canEditTva && canEditCom && canEditQte);
    }

    public final void build(ExpandBuilder builder) {
        loading = builder.getLoading();
        // Only order lines with a positive quantity in progress count; this blocks discount,
        // delete, edit and return.
        final boolean hasQteInProgress = docLine instanceof LMBDocLineCdc && ((LMBDocLineCdc) docLine).getSumQteInProgress().compareTo(BigDecimal.ZERO) > 0;
        LMBArticle article = docLine.getArticle();
        LMBVendeur currentVendeur = VendeurHolder.getCurrentVendeur();
        BigDecimal docLineQte = docLine.getQuantity();
        boolean gtZero = docLineQte.compareTo(BigDecimal.ZERO) >= 0;
        final boolean canRetour =  docLine.isRetour();
        // Free-return status applies only to a negative quantity.
        final boolean isRetourLibre = docLine.isRetourLibre() && !gtZero;
        setupBtnRetour(builder, currentVendeur, canRetour, isRetourLibre, hasQteInProgress);
        // The first call sets an unlocked state; a second call with lock true overwrites every
        // quantity control when the article's default quantity is locked.
        setupQte(builder, currentVendeur, docLineQte, canRetour, isRetourLibre, false);
        DefaultQuantity.DefautQteDatas res = DefaultQuantity.get(docLine.getArticle().getKeyValue());

        if(res != null && res.lockQte){
            setupQte(builder, currentVendeur, docLineQte, canRetour, isRetourLibre, true);
        }


        View remiseBtn = builder.getBoutonRemise();
        if(Fonctionnalites.vente.gestionRemiseLigne.get()){
            remiseBtn.setVisibility(View.VISIBLE);

            View cdnsRemise = builder.getCadenasRemise();
            if(cdnsRemise != null){
                boolean canAdminRemise = ActionAccess.getInstance().remise();
                cdnsRemise.setVisibility(canAdminRemise ? View.GONE : View.VISIBLE);
            }
            // Discount is shown when the feature is active but disabled for returned or
            // in-progress lines; the lock follows the discount access right.
            remiseBtn.setAlpha((canRetour || hasQteInProgress) ? .33f : 1f);
            remiseBtn.setEnabled((!(canRetour || hasQteInProgress)));
            remiseBtn.setOnClickListener((!(canRetour || hasQteInProgress)) ? new OnClickRemise() : null);
        } else {
            remiseBtn.setVisibility(View.GONE);
        }

        View cadenasSupprimer = builder.getCadenasSupprimer();
        if(cadenasSupprimer != null){
            cadenasSupprimer.setVisibility(currentVendeur.canAdminSupprimerLigneVente() ? View.GONE : View.VISIBLE);
        }

        View suppBtn = builder.getBoutonSupprimer();
        // Deletion is blocked only while an order quantity is in progress.
        suppBtn.setAlpha(!hasQteInProgress ? 1f : .33f);
        suppBtn.setEnabled(!hasQteInProgress);
        suppBtn.setOnClickListener(!hasQteInProgress ? new OnClickDelete() : null);


        View cadenasEdit = builder.getCadenasEdit();
        if(cadenasEdit != null){
            boolean isDisplayCadenasEdit = isDisplayCadenasEdit(article, currentVendeur);
            cadenasEdit.setVisibility(isDisplayCadenasEdit ? View.VISIBLE : View.GONE);
        }

        View editBtn = builder.getBoutonEdit();
        editBtn.setEnabled((!(canRetour || hasQteInProgress || isRetourLibre)));
        editBtn.setAlpha((canRetour || hasQteInProgress || isRetourLibre) ? .3f : 1f);
        // The edit button is disabled for returned, in-progress and free-return lines.
        editBtn.setOnClickListener((!(canRetour || hasQteInProgress || isRetourLibre)) ? new OnClickEdit(getClassPhoneEdit()) : null);

        View offertBtn = builder.getBoutonOffert();
        // When offert is displayed it gets a listener, otherwise it is hidden.
        if(isDisplayOffert()){
            offertBtn.setOnClickListener(new OnClickOffert());
        } else {
            offertBtn.setVisibility(View.GONE);
        }

        View consultBtn = builder.getBoutonConsulter();

        if(consultBtn != null){
            boolean isVeConsultable = article.isVeConsultable();
            consultBtn.setVisibility(View.VISIBLE);
            consultBtn.setAlpha(isVeConsultable ? 1f : .3f);
            if(isVeConsultable){
                // External articles only show a toast; local ones reuse OnClickConsulter directly
                // instead of a new click.
                consultBtn.setOnClickListener((View view) -> {
                    if (docLine.isArticleExterne()) {
                        RCToast.makeText(activity, activity.getResources().getString(R.string.article_not_local));
                    } else {
                        new OnClickConsulter(getClassPhoneEdit()).performClick(view);
                    }
                });
            } else{
                consultBtn.setOnClickListener(null);
            }
        }

        View boutonSerials = builder.getBoutonSerials();
        if(boutonSerials != null){
            // Serials appear only for sales lines with a serial-managed article and a positive
            // quantity; the label switches between lot and serial abbreviation.
            boolean showBtnSerials = (docLine instanceof LMBDocLineVente
                    && article.haveGestionSN() && docLineQte.compareTo(BigDecimal.ZERO) > 0);
            if (showBtnSerials) {

                TextView textSerials = builder.getTextSerials();
                textSerials.setText(article.haveGestionSNLot() ? activity.getResources().getString(R.string.popup_gestion_serials_abrev_LN) :
                        activity.getResources().getString(R.string.popup_gestion_serials_abrev_SN));
                boutonSerials.setVisibility(View.VISIBLE);
                boutonSerials.setOnClickListener(new OnClickSerials());
            } else {
                boutonSerials.setVisibility(View.GONE);
            }
        }
    }

    private void setupBtnRetour(ExpandBuilder builder, LMBVendeur currentVendeur, boolean canRetour, boolean isRetourLibre, boolean hasQteInProgress) {
        View cadenasRetour = builder.getCadenasRetour();
        if(cadenasRetour != null){
            // The lock shows when the seller lacks the free-return right.
            cadenasRetour.setVisibility(currentVendeur.canAdminEnregistrerRetourLibre() ? View.GONE : View.VISIBLE);
        }
        boolean canRetourByArticleSetting = docLine.getArticle().getVeAllowRetours();
        // The parameter holds docLine.isRetour() on entry and is reused for whether a return is
        // allowed; example: a positive, unreturned line whose article allows returns gives true.
        canRetour = (!canRetour && !hasQteInProgress && !isRetourLibre && canRetourByArticleSetting);

        View retourBtn = builder.getBoutonRetour();
        //si le retour est désactivée il est masqué.
        if(isDisplayRetour()){
            retourBtn.setAlpha(canRetour ? 1f : .3f);
            // The listener is attached even when disabled, so OnClickRetour can explain a
            // non-returnable article.
            retourBtn.setOnClickListener(new OnClickRetour(canRetour));
        } else {
            retourBtn.setVisibility(View.GONE);
        }
    }
}
