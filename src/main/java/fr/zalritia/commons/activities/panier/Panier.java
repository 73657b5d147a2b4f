/*
 * Static helpers for the sales cart: opening the home screen, abandoning a sale document, and
 * adding an article to a document. Every addArticleToCart overload fills in defaults and ends in
 * the nine-argument version. That version hides the keyboard, waits for ListenerUtils, runs the
 * add-to-cart article effects, and on success calls addDocLine. addDocLine prices the line with
 * DetailLineHelper and hands it to the document, with an RCOnResultAddDocLine that reacts to each
 * possible outcome. Abandoning goes through abandonVente's payment and permission checks, then
 * launchAbandonProcess, which wraps the caller's listener to ask for a reason and record the
 * action in the history before notifying the caller.
 */
package fr.zalritia.commons.activities.panier;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.AbstractPhoneModifLineActivity;
import fr.zalritia.commons.activities.popup.AssociatedArticleProcess;
import fr.zalritia.commons.activities.popup.serial.PopupEditSerials;
import fr.zalritia.commons.activities.venteEdition.PackEditionActivity;
import fr.zalritia.commons.popup.PopUpAddArticleDecline;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.commons.popup.lineEdition.PopUpEncaissementLibre;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.articles.liaisons.ArticleLinkedObject;
import fr.zalritia.core.model.document.ArticleCaracsCompositions;
import fr.zalritia.core.model.document.DetailLineHelper;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMBVentesMotifsAbandon;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.process.document.DocCancellationProcess;
import fr.zalritia.core.process.effetArticle.ArticleEffetsProcess_AjoutPanier;
import fr.zalritia.core.process.effetArticle.effects.EffectDatas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static entry points, the nested result handler and the listener interface; it keeps
 * no state of its own between calls.
 */
public class Panier {

    /**
     * Passes -1, which the two-argument overload reads as "add no intent flags".
     */
    public static void open(Activity activity) {
       open(activity, -1);
    }
    /**
     * The target activity class comes from ActivityBridge, so this class does not name the home
     * screen directly; only a flags value other than -1 is added to the intent.
     */
    public static void open(Activity activity, int flags) {
        Intent i = new Intent(activity, ActivityBridge.getInstance().getAccueilActivityClass());
        if(flags != -1){
            i.addFlags(flags);
        }
        RCFragmentActivity.startRCFragmentActivity(activity, i);
    }


    public static final int SHOW_PANIER = 213;
    public static final int SHOW_PANIER_REFRESH_CATALOGUE = 214;
    public static final int SHOW_PANIER_ABANDON = 215;
    public static final int SHOW_AM = 216;
    public static final int SHOW_DOCUMENTS_ASSOCIES = 217;
    public static final int SHOW_COUPON = 446;
    public static final int ADD_COUPON = 447;
    public static final int REFRESH_PANIER = 412;
    public static final int REFRESH_HEADER = 413;
    public static final int REFRESH_ENCAISSEMENT_LIBRE = 451;
    public static final int SHOW_ATTRIBUTION = 741;
    public static final int SHOW_ZONES = 742;

    public static final int PANIER_UPDATED = 123;
    public static final int ARTICLE_ADDED_OR_UPDATED = 364;
    public static final int ADD_REMISE_LINE = 6651;
    public static final int ASK_REMISE_LINE = 6652;

    /**
     * Shortcut with no seller and no permission bypass; the seller is resolved to the current one
     * inside the full overload.
     */
    public static void abandonVente(Activity activity, LMDocument doc, boolean isTransfertVente, DocCancellationProcess.CancellationListener cancelListener) {
        abandonVente(activity, doc, null, false, isTransfertVente, cancelListener);
    }

    /**
     * Normal abandon for a given seller, with neither the bypass nor the transfer path.
     */
    public static void abandonVente(Activity activity, LMDocument doc, LMBVendeur vendeur, DocCancellationProcess.CancellationListener cancelListener) {
        abandonVente(activity, doc, vendeur, false, false, cancelListener);
    }

    /**
     * Package-private variant that lets callers in this package skip the permission check through
     * bypassVerif.
     */
    static void abandonVente(Activity activity, LMDocument doc, LMBVendeur vendeur, boolean bypassVerif, DocCancellationProcess.CancellationListener cancelListener) {
        abandonVente(activity, doc, vendeur, bypassVerif, false, cancelListener);
    }

    /**
     * Decides whether the sale may be abandoned. Only a non-null document with no payments gets
     * past the first checks, and the caller's listener is only reached through the null-document
     * case or the abandon process.
     */
    static void abandonVente(Activity activity, LMDocument doc, LMBVendeur vendeur, boolean bypassVerif, boolean isTransfertVente, DocCancellationProcess.CancellationListener cancelListener) {
        // A missing document ends at once with -1 as the reason id, without showing any popup.
        if (doc == null) {
            cancelListener.onEnd(-1);
        } else {
            // A document that already holds payments is never abandoned here; the else branch only
            // shows a warning, and cancelListener is not called.
            if (doc.getReglementList().isEmpty()) {
                // The history entry is created before any permission step so that an approving
                // supervisor can be attached to it later.
                final HistoriqueAction.PANIER_DELETE histo = new HistoriqueAction.PANIER_DELETE(doc);
                // A null seller falls back to the current one, because the permission check below
                // calls a method on it.
                if (vendeur == null) {
                    vendeur = VendeurHolder.getCurrentVendeur();
                }
                // Any one of three conditions lets the abandon run at once: the bypass flag, a
                // sale transfer, or a seller with the admin right to delete tickets.
                if (bypassVerif || isTransfertVente || vendeur.canAdminDeleteTicket()) {
                    launchAbandonProcess(activity, doc, isTransfertVente, cancelListener, histo);
                } else if (ActionAccess.getInstance().interventionSuperviseur()) {
                    PermissionsManager.getInstance().askPermAbandonnerVente(activity, new PermissionsManager.OnPermissionAccepted() {
                        @Override
                        public void accepted(boolean isAccepted, LMBVendeur vendeur) {
                            if (isAccepted) {
                                histo.setSuperviseur(vendeur);
                                launchAbandonProcess(activity, doc, false, cancelListener, histo);
                            }
                        }
                    });
                } else {
                    // No right and no supervisor option: only a toast is shown, and the caller's
                    // listener is not called.
                    RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.autorisation_requise));
                }
            } else {
                MessagePopupNice popup = new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.annuler_rembourser_reglement_vente),
                        CommonsCore.getResourceString(activity, R.string.warning));
                popup.show(activity);
            }
        }
    }

    /**
     * Builds an adapter listener that handles the reason popup and the error popup itself, then
     * records the history entry before passing the final reason id on to the caller's listener.
     */
    private static void launchAbandonProcess(final Activity activity, final LMDocument doc, boolean isTransfertVente, final DocCancellationProcess.CancellationListener cancelListener, final HistoriqueAction.PANIER_DELETE histo) {
        DocCancellationProcess.CancellationListener listener = new DocCancellationProcess.CancellationListener() {

            @Override
            public void askMotifAbandon(DocCancellationProcess.ResultMotifAbandon reply) {
                // The cancellation process asks for a reason through this callback and waits for
                // reply.result to continue.
                displayPopupAbandon(reply);
            }

            private void displayPopupAbandon(final DocCancellationProcess.ResultMotifAbandon resultMotifAbandon) {
                // Only active reasons are read from the database, fresh each time the popup opens.
                final List<LMBVentesMotifsAbandon> motifs = UIFront.getListOf(LMBVentesMotifsAbandon.class, "SELECT * FROM ventes_motifs_abandon WHERE actif = 1");
                RadioPopupNice popup = new RadioPopupNice(activity.getString(R.string.choix_motif));
                popup.setList(motifs);
                popup.setOnValidateListener(new RadioPopupNice.OnPopupItemValidatedListener() {
                    @Override
                    public void onValidate(Selectable item) {
                        // The id of the chosen item is used as a position in motifs. For example,
                        // an item reporting id 2 selects the third active reason in the list.
                        resultMotifAbandon.result(motifs.get((int) item.getId()));
                    }
                });
                popup.show(activity);
            }

            @Override
            public void onDocHasReglements() {
                // Covers the case where the cancellation process itself finds payments on the
                // document; this is shown as an error, unlike the warning in abandonVente.
                MessagePopupNice popup = new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.annuler_rembourser_reglement_vente),
                        CommonsCore.getResourceString(activity, R.string.error));
                popup.show(activity);
            }

            @Override
            public void onEnd(long idMotif) {
                // The reason is stored and the history entry traced before the caller is told. The
                // trace therefore exists by the time the caller reacts to the end of the abandon.
                histo.setIdMotif(idMotif);
                histo.trace();
                cancelListener.onEnd(idMotif);
            }
        };

        // A sale transfer uses its own DocumentUtils routine; both routines receive the same
        // adapter listener.
        if (isTransfertVente) {
            DocumentUtils.venteAbandonForTransfert(activity, doc, listener);
        } else {
            DocumentUtils.venteAbandon(activity, doc, listener);
        }
    }


    /*
     *
     * Ajout Panier avec ou sans callBack et quantité forcée
     *
     */
    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMBArticle article, int request_code) {
        // An anonymous listener with no overrides keeps every default of
        // RCResultAddArticleListener, so the caller is never told the new line id.
        addArticleToCart(activity, article, "", new RCResultAddArticleListener() {

        }, request_code);
    }

    /**
     * Same defaults as above, but on an explicit document instead of the current one from
     * DocHolder.
     */
    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument doc, final LMBArticle article, int request_code) {
        addArticleToCart(activity, doc, article, "", new RCResultAddArticleListener() {

        }, request_code);
    }

    /**
     * Adds a source to the previous form, with an empty comment and a listener that ignores the
     * result.
     */
    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument doc, final LMDocument.SourceAddArticle source, final LMBArticle article, int request_code) {
        addArticleToCart(activity, doc, source, article, "", new RCResultAddArticleListener() {

        }, request_code);
    }

    /**
     * Quantity one, empty comment, null source and a listener that ignores the result; only the
     * dismiss listener is forwarded.
     */
    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument doc, final LMBArticle article, DialogInterface.OnDismissListener onDismissListener, int request_code) {
        addArticleToCart(activity, doc, null, article, BigDecimal.ONE, "", new RCResultAddArticleListener() {

        }, onDismissListener, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument.SourceAddArticle source, final LMBArticle article, final BigDecimal qte, final RCResultAddArticleListener callback, int request_code) {
        // getNonNullCurrentDoc supplies the document, so these overloads always target the cart
        // currently held by DocHolder.
        addArticleToCart(activity, DocHolder.getInstance().getNonNullCurrentDoc(), source, article, qte, callback, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMBArticle article, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, DocHolder.getInstance().getNonNullCurrentDoc(), article, "", callback, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument.SourceAddArticle source, final LMBArticle article, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, DocHolder.getInstance().getNonNullCurrentDoc(), source, article, "", callback, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMBArticle article, final RCResultAddArticleListener callback) {
        // Quantity one and request code 0 are the defaults for the callback-only forms.
        addArticleToCart(activity, DocHolder.getInstance().getNonNullCurrentDoc(), article, BigDecimal.ONE, callback, 0);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument doc, final LMBArticle article, final RCResultAddArticleListener callback) {
        addArticleToCart(activity, doc, article, BigDecimal.ONE, callback, 0);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMBArticle article, final BigDecimal qte, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, DocHolder.getInstance().getNonNullCurrentDoc(), article, qte, callback, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMBArticle article, final String commentaire, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, DocHolder.getInstance().getNonNullCurrentDoc(), article, commentaire, callback, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument.SourceAddArticle source, final LMBArticle article, final String commentaire, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, DocHolder.getInstance().getNonNullCurrentDoc(), source, article, commentaire, callback, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMBArticle article, final RCResultAddArticleListener callback, DialogInterface.OnDismissListener onDismissListener, int request_code) {
        addArticleToCart(activity, DocHolder.getInstance().getNonNullCurrentDoc(), null, article, BigDecimal.ONE, "", callback, onDismissListener, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument doc, final LMBArticle article, final String commentaire, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, doc, null, article, BigDecimal.ONE, commentaire, callback, null, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument doc, final LMDocument.SourceAddArticle source, final LMBArticle article, final String commentaire, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, doc, source, article, BigDecimal.ONE, commentaire, callback, null, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument doc, final LMBArticle article, final BigDecimal qte, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, doc, null, article, qte, "", callback, null, request_code);
    }

    @Deprecated
    public static void addArticleToCart(final Activity activity, final LMDocument doc, final LMDocument.SourceAddArticle source, final LMBArticle article, final BigDecimal qte, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, doc, source, article, qte, "", callback, null, request_code);
    }

    /**
     * Passes qte through unchanged with a null source, along the same path as the
     * document-and-quantity overload.
     */
    @Deprecated
    public static void addArticleToCartNoDefaultQty(final Activity activity, final LMDocument doc, final LMBArticle article, final BigDecimal qte, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, doc, null, article, qte, "", callback, null, request_code);
    }

    @Deprecated
    public static void addArticleToCartNoDefaultQty(final Activity activity, final LMDocument doc, final LMDocument.SourceAddArticle source, final LMBArticle article, final BigDecimal qte, final RCResultAddArticleListener callback, int request_code) {
        addArticleToCart(activity, doc, source, article, qte, "", callback, null, request_code);
    }

    /**
     * Full form that every overload reaches. Nothing is added synchronously: the line is only
     * created later, inside the effects callback, and only if those effects succeed.
     */
    @Deprecated
    public static void addArticleToCart(
            final Activity activity,
            final LMDocument doc,
            final LMDocument.SourceAddArticle source,
            final LMBArticle article,
            final BigDecimal qte,
            final String commentaire,
            final RCResultAddArticleListener callback,
            final DialogInterface.OnDismissListener onDismissListener,
            final int request_code) {

        // getLibelle is read before anything else, so a null article throws here before any other
        // step.
        Log_Dev.vente.i(Panier.class, "addArticleToCart", "Debut d'ajout d'un article au panier: "+article.getLibelle());

        // The keyboard is hidden first so it does not stay over the popups the add may open.
        KeyboardUtils.hideKeyboard(activity);
        // All further work runs inside the callback given to ListenerUtils.initListener.
        ListenerUtils.initListener(activity, new ListenerUtils.OnListenerInitiliazed() {
            @Override
            public void run() {
                // The effects process can return a different article, quantity and seller. The
                // values from result are used below, not the original arguments.
                ArticleEffetsProcess_AjoutPanier.post(activity, doc, article, qte, new GetResponse<EffectDatas.Result>() {
                    @Override
                    public void onResponse(EffectDatas.Result result) {
                        Log_Dev.vente.i(Panier.class, "addArticleToCart", "Ajout "+article.getLibelle()+" OK "+result.success);
                        // When the effects fail, nothing further happens: no line is added, and
                        // neither callback nor onDismissListener is invoked.
                        if (result.success) {
                            addDocLine(result.vendeur, doc, source, result.article, result.qte, activity, commentaire, callback, onDismissListener, request_code);
                        }
                    }
                });
            }
        });
    }

    /**
     * Overload that takes the current seller from VendeurHolder.
     */
    private static long addDocLine(LMDocument doc, LMDocument.SourceAddArticle source, LMBArticle article, BigDecimal qte, final Activity activity, String commentaire, RCResultAddArticleListener callback, DialogInterface.OnDismissListener onDismissListener, int request_code) {
        return addDocLine(VendeurHolder.getCurrentVendeur(), doc, source, article, qte, activity, commentaire, callback, onDismissListener, request_code);
    }

    private static long addDocLine(LMBVendeur vendeur, LMDocument doc, LMDocument.SourceAddArticle source, LMBArticle article, BigDecimal qte, final Activity activity, String commentaire, RCResultAddArticleListener callback, DialogInterface.OnDismissListener onDismissListener, int request_code) {
        // A null seller, as returned by the default RCResultAddArticleListener.getVendeur or a
        // failed lookup, falls back to the current seller.
        if (vendeur == null) {
            vendeur = VendeurHolder.getCurrentVendeur();
        }

        // The unit price and its detail are computed from the article, the quantity and the
        // document's tariff id. This makes the price depend on the tariff of the target document.
        DetailLineHelper detailLineHelper = new DetailLineHelper(article, qte, Long.valueOf(doc.getIdTarif()));
        // Returns whatever addDocLineStdImpl returns. The outcome is delivered separately to the
        // RCOnResultAddDocLine callbacks, which carry the activity, seller and request code needed
        // to open follow-up screens.
        return doc.addDocLineStdImpl(source, article, detailLineHelper.getPuTtc(), detailLineHelper.getDetailPu(),
                qte, commentaire, new RCOnResultAddDocLine(activity, source, vendeur, article, callback, onDismissListener, request_code));
    }

    /**
     * Turns each outcome of adding a line into a UI reaction. Line added or updated: callback,
     * toast, display and marketing check. Line needs editing, options, a personalisation, a menu
     * or serials: the matching popup, or a call for the seller in self-checkout mode.
     */
    public static class RCOnResultAddDocLine extends OnResultAddDocLine{

        private LMBArticle article;
        private Activity activity;
        private RCResultAddArticleListener listener;
        private LMDocument.SourceAddArticle source;
        private int request_code;
        private LMBVendeur vendeur;
        private DialogInterface.OnDismissListener onDismissListener;

        /**
         * Builds a handler with no seller and no dismiss listener.
         */
        public RCOnResultAddDocLine(Activity activity, final LMDocument.SourceAddArticle source, LMBArticle article, RCResultAddArticleListener callback, int request_code){
            this(activity, source, null, article, callback, null, request_code);
        }

        /**
         * Same handler with a seller but no dismiss listener.
         */
        public RCOnResultAddDocLine(Activity activity, LMDocument.SourceAddArticle source, LMBVendeur vendeur, LMBArticle article, RCResultAddArticleListener callback, int request_code){
            this(activity, source, vendeur, article, callback, null, request_code);
        }

        public RCOnResultAddDocLine(Activity activity, final LMDocument.SourceAddArticle source, LMBVendeur vendeur, LMBArticle article, RCResultAddArticleListener callback, DialogInterface.OnDismissListener onDismissListener, int request_code){
            // The label string is passed to OnResultAddDocLine to identify this handler.
            super("Panier - RCOnResultAddDocLine");
            this.activity = activity;
            this.article = article;
            this.listener = callback;
            this.onDismissListener = onDismissListener;
            this.request_code = request_code;
            this.source = source;
            this.vendeur = vendeur;
        }

        public LMBVendeur getVendeur(){
            return vendeur;
        }

        /**
         * Lazily fills the article from the first argument when it is an LMBDocLineVente. Once
         * set, the field is returned on later calls; otherwise the result may be null.
         */
        private LMBArticle getArticle(Object... args){
            if(article != null){
                return article;
            }
            if(args.length > 0){
                Object arg0 = args[0];
                if(arg0 != null && arg0 instanceof LMBDocLineVente){
                    article = ((LMBDocLineVente) arg0).getArticle();
                }
            }
            return article;
        }

        /**
         * The caller's listener gets the line key first. The toast, customer display refresh,
         * article update message and automatic marketing check follow only when the line has an
         * article.
         */
        private void onAddedOrUpdated(LMBDocLineWithCarac docLine){
            listener.onDone(docLine.getKeyValue());
            LMBArticle article = docLine.getArticle();
            if(article != null) {
                UiUtils.displayToastAddArticle(activity, article);
                LMBDisplayerManager.getInstance().generatePostConsideringCart(article, DocHolder.getInstance().getCurrentDoc());
                // The message is built on a handler bound to the main looper, so whatever receives
                // it runs on the UI thread.
                RoverCashMessageService.getInstance().post(Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.UPDATE_ARTICLE));
                CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.article, "RCOnResultAddDocLine onAddedOrUpdated");
            }
        }

        @Override
        public void ADDED(LMBDocLineWithCarac docLine) {
            // A new line and an updated line (for example, the quantity increased on an existing
            // line) both get the same reaction.
            Log_Dev.vente.i(RCOnResultAddDocLine.class, "RCOnResultAddDocLine.ADDED", "Ligne d'article ajoute au panier");
            onAddedOrUpdated(docLine);
        }

        @Override
        public void UPDATED(LMBDocLineWithCarac docLine) {
            Log_Dev.vente.i(RCOnResultAddDocLine.class, "RCOnResultAddDocLine.UPDATED", "Ligne d'article mise a jours au panier");
            onAddedOrUpdated(docLine);
        }

        @Override
        public void DONE_MANAGE_ASSOCIATED_ARTICLES(ArticleLinkedObject alo, BigDecimal qteSurLigne, final LMBDocLineWithCarac article) {
            // Uses the article stored in the handler, not the line parameter that shares its name.
            // In self-checkout mode, only the toast is shown and no associated-article step runs.
            UiUtils.displayToastAddArticle(activity, this.article);
            if (!ApplicationTemplate.isSCO()){
                LMBDisplayerManager.getInstance().generatePostConsideringCart(this.article, DocHolder.getInstance().getCurrentDoc());
                RoverCashMessageService.getInstance().post(Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.UPDATE_ARTICLE));
                // The associated-article flow ends through onAssociatedArticleListener, which
                // reports -1 to the caller instead of a line id.
                AssociatedArticleProcess.start(activity, article, qteSurLigne, alo, onAssociatedArticleListener);
            }
        }

        @Override
        public boolean NOT_ADDED_MUST_BE_EDITED(LMBArticle article) {
            // In self-checkout mode the seller is called instead of opening an editor. Otherwise
            // tablet mode opens the free-entry popup with quantity one, and phone mode opens the
            // line edit activity. The method returns true in every case.
            if (ApplicationTemplate.isSCO()) {
                RoverCashMessageService.getInstance().post(MSMasks.SCO_CALL_VENDEUR);
            } else {
                if (CommonsCore.isTabMode()) {
                    PopUpEncaissementLibre.open(activity, source, vendeur, article, BigDecimal.ONE, listener.addBundleForPopupEdition(), request_code, listener);
                } else {
                    AbstractPhoneModifLineActivity.open(activity, article, listener.addBundleForPopupEdition(), request_code, listener);
                }
            }
            return true;
        }

        @Override
        public void NOT_ADDED_QTE_NOT_UPDATABLE() {
            // Only informs the user; no callback is invoked.
            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.not_added_qte_not_updatable));
        }

        @Override
        public void NOT_ADDED_PARENT_ARTICLE() {
            // Self-checkout calls the seller. Otherwise the variant popup for the stored article
            // opens and reports the chosen article id through the caller's onDone.
            if(ApplicationTemplate.isSCO()){
                RoverCashMessageService.getInstance().post(MSMasks.SCO_CALL_VENDEUR);
            } else {
                PopUpAddArticleDecline.open(activity, article, new PopUpAddArticleDecline.OnPopupAddArticleDeclinedActionsListener() {
                    @Override
                    public void onAutoAdd(long idArticle) {
                        listener.onDone(idArticle);
                    }
                });
            }
        }

        @Override
        public boolean NOT_ADDED_PERSONNALISATION(LMBDocLineWithCarac docline) {
            if(ApplicationTemplate.isSCO()){
                RoverCashMessageService.getInstance().post(MSMasks.SCO_CALL_VENDEUR);
            } else {
                // The line is cast to LMBDocLineStandard, so any other line type throws
                // ClassCastException here. The line's quantity is carried into the variant popup.
                LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docline;
                PopUpAddArticleDecline.open(activity, docLineStandard.getArticle(), docLineStandard.getQuantity(), new PopUpAddArticleDecline.OnPopupAddArticleDeclinedActionsListener() {
                    @Override
                    public void onAutoAdd(long idArticle) {
                        listener.onDone(idArticle);
                    }
                }, onDismissListener);
            }
            // Returns true on both branches.
            return true;
        }

        @Override
        public boolean NOT_ADDED_IS_MENU(final LMBDocLineWithCarac docLine) {
            // Loads the article's composition by id, which this branch expects to exist, since it
            // is used immediately.
            final ArticleComposition articleComposition = (ArticleComposition) UIFront.getById(ArticleComposition.class, docLine.getArticle().getIdArticleComposition());
            // A simple menu is added directly. Each component gets empty lists, -1 and a zero
            // amount, and the menu then counts as added. A composed menu instead opens the pack
            // editor on the UI thread and returns false.
            if(articleComposition.isMenuSimple()){
                List<LMBArticle> allArticlesComposants = articleComposition.getAllArticlesComposants();
                List<ArticleCaracsCompositions> list = new ArrayList<>();
                for(LMBArticle article: allArticlesComposants){
                    list.add(new ArticleCaracsCompositions(article, new ArrayList<>(), new ArrayList<>(),  -1, BigDecimal.ZERO));
                }
                DocHolder.getInstance().addMenuAndContent(articleComposition, list);
                onAddedOrUpdated(docLine);
                return true;
            } else {
                activity.runOnUiThread(() -> PackEditionActivity.start(activity, this.article));
            }
            return false;
        }

        /**
         * No single line id exists after associated articles, so -1 is reported to onDone.
         */
        private AssociatedArticleProcess.OnPopupAssociatedArticleValidatedListener onAssociatedArticleListener = new AssociatedArticleProcess.OnPopupAssociatedArticleValidatedListener() {

            @Override
            public void onValidated() {
                listener.onDone(-1);
            }

        };

        @Override
        public boolean ADDED_HAS_OPTIONS(final LMBDocLineWithCarac docLine) {
            LMBArticle article = docLine.getArticle();
            final BigDecimal qte = docLine.getQuantity();
            PopUpAddArticleDecline.open(activity, article, qte, new PopUpAddArticleDecline.OnPopupAddArticleDeclinedActionsListener() {
                @Override
                public void onAutoAdd(long idArticle) {
                    listener.onDone(idArticle);
                }

            }, onDismissListener);
            return false; //Permet de ne pas effectuer l'action "onDone" par défaut à ce niveau puisqu'on la fera depuis nous mêmes dans PopUpAddArticleDecline
        }

        @Override
        public void ASK_SERIAL(final LMBDocLineWithCarac docLine) {
            // Serials are asked for only when the held document is a sale; otherwise the request
            // is ignored.
            if(DocHolder.getInstance().isVente()){
                if (ApplicationTemplate.isSCO()) {
                    RoverCashMessageService.getInstance().post(MSMasks.SCO_CALL_VENDEUR);
                } else {
                    PopupEditSerials.OnSerialFinish serialFinish = new PopupEditSerials.OnSerialFinish() {
                        @Override
                        public void onFinish() {
                            // The ticket list is reached through a weak reference. If no adapter
                            // exists or it has been collected, the refresh is skipped without
                            // error.
                            if(TicketRecyclerListAdapter.WEAK_INSTANCE != null){
                                TicketRecyclerListAdapter adapter = TicketRecyclerListAdapter.WEAK_INSTANCE.get();
                                if(adapter != null) {
                                    adapter.refresh();
                                }
                            }
                        }
                    };

                    // The line is cast to LMBDocLineVente, which the sale check above relies on.
                    new PopupEditSerials(activity, (LMBDocLineVente) docLine, docLine.getArticle(), serialFinish).show();
                }
            }
        }
    }

    /**
     * Every method has a default, so an empty anonymous implementation is valid, as the deprecated
     * overloads show.
     */
    public interface RCResultAddArticleListener {

        default void onDone(long idDocLine){
            //ne fait rien par défaut
        }

        /**
         * The returned bundle is passed to the edit screens opened by NOT_ADDED_MUST_BE_EDITED; by
         * default it is empty.
         */
        default Bundle addBundleForPopupEdition(){
            return new Bundle();
        }

        default LMBVendeur getVendeur(){
            return null;
        }

    }

}
