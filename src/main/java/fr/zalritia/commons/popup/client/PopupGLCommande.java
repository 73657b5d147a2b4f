/*
 * Shows a popup for one customer order where the cashier picks an order action and turns it into a
 * line of the current sales document. show() checks that no operation for the same order is
 * already in the document and that the seller holds the view permission, then builds the popup.
 * addAdditionalContent() rebuilds the body from the outer `infos` field. With no action it shows
 * one of three action buttons per applicable case, and each button swaps `infos` and rebuilds. A
 * deposit view takes an amount, and the two return views let one line be picked from a JSON list.
 * Every view's validate runnable goes through the overridden setOnValidateListener, which first
 * loads the related client behind a progress dialog and only then adds the document line. The
 * line's result callback then attaches `infos`, closes the popup, notifies `listener` and runs
 * `onValidated`.
 */
package fr.zalritia.commons.popup.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.graphics.componants.PriceEditTextBoxed;
import fr.zalritia.commons.graphics.componants.SpinnerBoxed;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.process.CCM_CommandeProcess;
import fr.zalritia.commons.process.articleEffet.PopupEditionSpecifique;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GL.CCM.CCMActionsType;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionInfos;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionInfosPaiementAcompte;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionInfosRemboursement;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionInfosRendreAcompte;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.document.DetailPuObject;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupGLCommande extends MessagePopupNice {

    public static final String CCM_JSON_COMMANDE = "CCM_JSON_COMMANDE";

    private Activity activity;
    private LMDocument.SourceAddArticle source;
    private GLClientCommande commande;
    /**
     * Current order action; null or an unhandled type shows the button menu, and NoActionView's
     * buttons replace it with a new action object before rebuilding the content.
     */
    private CCM_CommandeActionInfos infos;
    private Panier.RCResultAddArticleListener listener;
    /**
     * Set only by show(); run after a document line has been added, once the popup is dismissed
     * and `listener` has been notified.
     */
    private Runnable onValidated;

    /**
     * `commande` must be non-null because its ref is read before anything else, and a null
     * `vendeur` falls back to the current seller.
     */
    public static void show(Activity activity, LMBVendeur vendeur, LMDocument.SourceAddArticle source, GLClientCommande commande, CCM_CommandeActionInfos infos, Panier.RCResultAddArticleListener listener) {
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        // Refuses to open a second popup for an order whose operation is already in the current
        // document, so the same order cannot be added twice.
        if(doc != null && doc.containsOperationCCM(commande.getRef())) {
            MessagePopupNice.show(activity, R.string.operation_ccm_en_cours, R.string.error);
            return;
        }
        LMBPermission permissionToCheck = LMBPermission.getPermissionByName(LMBPermission.PermSpeGL.SPEC_CCM_ALLOW_VIEW_COMMANDE.name());
        if (vendeur == null) vendeur = VendeurHolder.getCurrentVendeur();
        if (vendeur.isAllowedTo(permissionToCheck)) {
            PopupGLCommande popupGLCommande = new PopupGLCommande(activity, source, commande, infos, listener);
            // After validation, goes back to the home activity unless the calling activity already
            // is that activity.
            popupGLCommande.onValidated = new Runnable() {
                @Override
                public void run() {
                    if (activity.getClass() != ActivityBridge.getInstance().getAccueilActivityClass()) {
                        Intent accueil = new Intent(activity, ActivityBridge.getInstance().getAccueilActivityClass());
                        RCFragmentActivity.startRCFragmentActivity(activity, accueil);
                    }
                }
            };
            popupGLCommande.show(activity);
        } else {
            IPopup.create(activity.getString(R.string.permission_necessaire_pour_action),
                    activity.getString(R.string.permission_requise)).show(activity);
        }
    }

    /**
     * The popup's message is empty and hidden again in addAdditionalContent; only the title
     * carries the order ref.
     */
    private PopupGLCommande(Activity activity, LMDocument.SourceAddArticle source, GLClientCommande commande, CCM_CommandeActionInfos infos, Panier.RCResultAddArticleListener listener) {
        super("", activity.getString(R.string.commande_, commande.getRef()));
        this.activity = activity;
        this.source = source;
        this.commande = commande;
        this.infos = infos;
        this.listener = listener;
    }

    /**
     * Clears and refills the body each time it runs, so calling it again after `infos` changes
     * replaces the previous screen instead of stacking views. The header always comes first and
     * the validate button is shown by default. The chosen view may hide that button again.
     */
    @Override
    protected void addAdditionalContent(Context context) {
        additionalContent.removeAllViews();
        hideMessage();
        displayHeader();
        showValidationButton(true);
        if (infos != null) {
            switch (infos.getActionsType()) {

                // Both deposit types share the same amount entry view.
                case CCMPA:
                case CCMPB:
                    initActionAccompte();
                    return;
                case CCMRA:
                    initActionRendreAcompte();
                    return;
                case CCMRC:
                    initActionRemboursementCommande();
                    return;
                default:
                    break;
            }
        }
        // Reached when `infos` is null or its type matches none of the cases above.
        initNoAction();
    }

    /**
     * Inflates the order summary with its ref, total amount and status label, and puts it at the
     * top of the body.
     */
    private void displayHeader() {
        View v = LayoutInflater.from(context).inflate(R.layout.popup_ccm_header, null, false);
        TextView numero = v.findViewById(R.id.txt_numero_commande);
        TextView montant = v.findViewById(R.id.txt_montant_commande);
        TextView statut = v.findViewById(R.id.txt_statut_commande);
        numero.setText(commande.getRef());
        montant.setText(LMBPriceDisplay.getDisplayablePrice(commande.getMontantTotal(), true));
        statut.setText(commande.getStatutClientCommande().getLibelle(activity));
        additionalContent.addView(v);
    }

    private void initNoAction() {
        NoActionView noActionView = new NoActionView();
        additionalContent.addView(noActionView.view);
    }

    private void initActionAccompte() {
        AccompteView accompteView = new AccompteView();
        additionalContent.addView(accompteView.view);
    }

    private void initActionRendreAcompte() {
        RendreAccompteView rendreAccompteView = new RendreAccompteView();
        additionalContent.addView(rendreAccompteView.view);
    }

    private void initActionRemboursementCommande() {
        RemboursementCommandeView remboursementCommandeView = new RemboursementCommandeView();
        additionalContent.addView(remboursementCommandeView.view);
    }

    /**
     * Wraps every validate runnable so that the related client is loaded before the action runs.
     * Dismiss-on-validate is turned off, so the popup stays open while loading, on failure, and
     * when a view rejects its input; each success path closes it itself.
     */
    @Override
    public void setOnValidateListener(final Runnable onValidate) {
        setDismissOnValidate(false);
        super.setOnValidateListener(new Runnable() {
            @Override
            public void run() {

                final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity);
                loading.setAsDialog(true);
                loading.showInView();
                loading.setMessage(activity.getString(R.string.ajout_client));

                // Only executeAfterCheck runs the action passed in; onCommandeInvalidated shows a
                // toast and the popup stays open.
                CCM_CommandeProcess.loadRelatedClient(new CCM_CommandeProcess.CCMLoadClient() {

                    @Override
                    public Activity getActivity() {
                        return activity;
                    }

                    @Override
                    public CCM_CommandeActionInfos getInfos() {
                        return infos;
                    }

                    @Override
                    public void onCommandeInvalidated(int msgResId) {
                        loading.dismiss();
                        // A message id of -1 means no specific message, so the generic error text
                        // is shown.
                        if (msgResId != -1) {
                            RCToast.makeText(activity, CommonsCore.getResourceString(activity, msgResId));
                        } else {
                            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.error_occur));
                        }
                    }

                    @Override
                    public void executeAfterCheck() {
                        loading.dismiss();
                        onValidate.run();
                    }
                }, 0);
            }
        });
    }

    /**
     * Classe générique exposant les méthodes communes aux différents écrans de CCM
     */
    private abstract class ReturnView {

        /**
         * One row of the return list. A null JSON object builds the column header row, whose
         * checkbox is invisible and which is never added to `returns`.
         */
        private class ReturnItem {

            private View view;
            private CustomCheckbox checkbox;
            private String code;
            private BigDecimal montant;

            private ReturnItem(JSONObject cancelReq) {
                view = inflater.inflate(R.layout.popup_gl_commande_choose_return_item, null, false);
                TextView code = view.findViewById(R.id.txtCode);
                TextView txtMontant = view.findViewById(R.id.txtMontant);
                checkbox = view.findViewById(R.id.checkReturn);
                // For a real row, the code and refundable amount come from the JSON object; `code`
                // and `montant` stay null on the header row.
                if (cancelReq != null) {
                    this.code = GetterUtil.getString(cancelReq, "code");
                    code.setText(this.code);
                    montant = GetterUtil.getBigDecimal(cancelReq, CCM_CommandeActionInfosRemboursement.REFUNDABLE_AMOUNT);
                    txtMontant.setText(LMBPriceDisplay.getDisplayablePrice(montant, true));
                    checkbox = view.findViewById(R.id.checkReturn);
                    // Makes the checkboxes behave like radio buttons. Checking one unchecks every
                    // other row through setCheckWithNoListener, so those changes do not fire this
                    // listener again. Unchecking leaves the others untouched, so no row may be
                    // checked.
                    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                for (ReturnItem returnItem : returns) {
                                    if (ReturnItem.this != returnItem)
                                        returnItem.checkbox.setCheckWithNoListener(false);
                                }
                            }
                        }
                    });
                    // Tapping anywhere on the row toggles its checkbox, which then runs the
                    // exclusivity rule above.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkbox.setChecked(!checkbox.isChecked());
                        }
                    });
                    DisplayUtils.addRippleEffect(R.color.gris_clair, view);
                } else {
                    code.setText(activity.getString(R.string.code).toUpperCase());
                    txtMontant.setText(activity.getString(R.string.amount).toUpperCase());
                    checkbox.setVisibility(View.INVISIBLE);
                }
            }
        }

        protected View view;
        protected LayoutInflater inflater;
        /**
         * Selectable rows only, in list order; the header row is not included.
         */
        private List<ReturnItem> returns = new ArrayList<>();

        /**
         * getTitle() and getReturns() run here, during superclass construction, before a subclass
         * constructor has assigned its own `infos` field. Subclass overrides must therefore use
         * only outer fields such as `commande`.
         */
        private ReturnView() {
            inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.popup_gl_commande_choose_return, null, false);
            setTitle(getTitle());
            initContent();
        }

        private void initContent() {
            JSONArray availableItems = getReturns();
            // The "no returns" text is shown exactly when the list is empty.
            view.findViewById(R.id.txtNoReturns).setVisibility(availableItems.length() == 0 ? View.VISIBLE : View.GONE);
            if (availableItems.length() > 0) {
                ViewGroup container = view.findViewById(R.id.containerReturns);
                container.addView(new ReturnItem(null).view);
                for (int i = 0; i < availableItems.length(); i++) {
                    JSONObject ret = Utils.JSONUtils.getJSONObject(availableItems, i);
                    // Null and empty JSON entries are skipped, so `returns` can be shorter than
                    // the JSON array.
                    if (ret != null && ret.length() > 0) {
                        ReturnItem returnItem = new ReturnItem(ret);
                        container.addView(returnItem.view);
                        returns.add(returnItem);
                    }
                }
            } else {
                // With nothing to select, validation is disabled entirely.
                showValidationButton(false);
            }

            // Validation handles only the first checked row and returns right after starting the
            // document add. If no row is checked, the loader is dismissed and the popup stays
            // open.
            setOnValidateListener(new Runnable() {
                @Override
                public void run() {
                    LMBSVProgressHUD loading = new LMBSVProgressHUD(context).showInView(300);
                    for (ReturnItem returnItem : returns) {
                        if (returnItem.checkbox.isChecked()) {
                            // The article is generated from the outer `infos`, the same action
                            // object the subclass cast in its constructor.
                            final LMBArticle article = infos.generateArticle();
                            if (article == null) {
                                loading.dismiss();
                                RCToast.makeText(context, activity.getString(R.string.aucun_article_configure));
                                return;
                            }
                            Log_Dev.ccm.i(PopupEditionSpecifique.class, "setOnValidateListener", "Accompte à rendre / Retour a rembourser séléctionné : " + article.toString() + " / montant " + returnItem.montant + " / quantité " + infos.getQuantityForPanier());
                            article.setDatasMustBeEdited(false);
                            // The selected row's code is written into the action infos before the
                            // line is added, so addInfosToDocLine in onDone sees it.
                            setCodeRetour(returnItem.code);
                            // The row's refundable amount is used both as the price and as the
                            // manual tariff, and the quantity comes from the action infos. The
                            // line label is the order number text.
                            DocHolder.getInstance().addDocLineStdImpl(source, article, returnItem.montant, new DetailPuObject.TarifManuel(returnItem.montant), infos.getQuantityForPanier(), CommonsCore.getResourceString(activity, R.string.commande_number, commande.getRef()), new OnResultAddDocLine("PopupGLCommande") {
                                @Override
                                public void ADDED(LMBDocLineWithCarac docLine) {
                                    super.ADDED(docLine);
                                    onDone((LMBDocLineStandard) docLine);
                                }

                                @Override
                                public void UPDATED(LMBDocLineWithCarac docLine) {
                                    super.UPDATED(docLine);
                                    onDone((LMBDocLineStandard) docLine);
                                }

                                // Shared by ADDED and UPDATED; the document line must be standard,
                                // since it is cast to LMBDocLineStandard.
                                private void onDone(LMBDocLineStandard docLine) {
                                    infos.addInfosToDocLine(activity, docLine);
                                    loading.dismiss();
                                    PopupGLCommande.this.dismiss();
                                    if (listener != null) {
                                        listener.onDone(docLine.getKeyValue());
                                    }
                                    if (onValidated != null) onValidated.run();
                                }
                            });
                            return;
                        }
                    }
                    // Reached only when no row is checked.
                    loading.dismiss();
                }
            });
        }

        /**
         * JSON rows offered for selection; each row needs a "code" key and a refundable amount
         * key.
         */
        protected abstract JSONArray getReturns();

        protected abstract String getTitle();

        /**
         * Stores the selected row's code on the typed action infos before the document line is
         * created.
         */
        protected abstract void setCodeRetour(String code);
    }

    /**
     * Return view built on the order's cancel requests; the selected code is stored as a
     * cancellation number.
     */
    private class RendreAccompteView extends ReturnView {

        private CCM_CommandeActionInfosRendreAcompte infos;

        private RendreAccompteView() {
            super();
            // Cast is valid only because addAdditionalContent builds this view for the CCMRA type
            // alone.
            infos = (CCM_CommandeActionInfosRendreAcompte) PopupGLCommande.this.infos;
        }

        @Override
        protected String getTitle() {
            return activity.getString(R.string.rendre_acompte_commande_, commande.getRef());
        }

        @Override
        protected JSONArray getReturns() {
            JSONArray availableRetours = commande.getCancelRequests(true);
            Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Retour a rembourser  : " + availableRetours);
            return availableRetours;
        }

        @Override
        protected void setCodeRetour(String code) {
            infos.setNumAnnulation(code);
        }
    }

    /**
     * Return view built on the order's return requests; the selected code is stored as a return
     * code.
     */
    private class RemboursementCommandeView extends ReturnView {

        private CCM_CommandeActionInfosRemboursement infos;

        private RemboursementCommandeView() {
            super();
            // Cast is valid only because addAdditionalContent builds this view for the CCMRC type
            // alone.
            infos = (CCM_CommandeActionInfosRemboursement) PopupGLCommande.this.infos;
        }

        @Override
        protected String getTitle() {
            return activity.getString(R.string.remboursement_commande_, commande.getRef());
        }

        @Override
        protected JSONArray getReturns() {
            JSONArray availableRetours = commande.getReturnRequests(true);
            Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Accomptes a retourner  : " + availableRetours);
            return availableRetours;
        }

        @Override
        protected void setCodeRetour(String code) {
            infos.setCodeRetour(code);
        }
    }

    /**
     * Menu shown when no action is chosen. It offers up to three buttons, each visible only when
     * its action applies, and the popup's own validate button is hidden.
     */
    private class NoActionView {

        private View view;

        private NoActionView() {
            view = LayoutInflater.from(context).inflate(R.layout.popup_edit_line_no_action, null, false);
            initContent();
        }

        private void initContent() {
            showValidationButton(false);
            String montantTotal = LMBPriceDisplay.getDisplayablePrice(commande.getMontantTotal(), true);
            Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Montant : " + montantTotal);

            View btnEncaisserAcompte = view.findViewById(R.id.btnEncaisserAcompte);
            // Starts a deposit action. The new infos replace the outer field and the content is
            // rebuilt, so the switch now routes to AccompteView.
            btnEncaisserAcompte.setOnClickListener(new LMOnClickListener(Log_User.Element.POPUP_CCM_ENCAISSER_ACCOMPTE) {
                @Override
                public void onClickDone(View v) {
                    Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Clique sur encaisser accompte");
                    infos = new CCM_CommandeActionInfosPaiementAcompte(CCMActionsType.CCMPA, commande);
                    addAdditionalContent(activity);
                }
            });
            // A deposit can be taken only while the order amount is strictly positive; an amount
            // of 0 hides the button.
            boolean isPriceSup0 = commande.getAmount().compareTo(BigDecimal.ZERO) > 0;
            Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Bouton Encaisser accompte affiché : " + isPriceSup0);
            btnEncaisserAcompte.setVisibility(isPriceSup0 ? View.VISIBLE : View.GONE);
            DisplayUtils.addRippleEffect(btnEncaisserAcompte);

            View btnRendreAcompte = view.findViewById(R.id.btnRendreAcompte);
            btnRendreAcompte.setOnClickListener(new LMOnClickListener(Log_User.Element.POPUP_CCM_RENDRE_ACCOMPTE) {
                @Override
                public void onClickDone(View v) {
                    Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Clique sur rendre accompte");
                    infos = new CCM_CommandeActionInfosRendreAcompte(CCMActionsType.CCMRA, commande);
                    addAdditionalContent(activity);
                }
            });
            // Shown only when the order has at least one cancel request; the same check with
            // argument true decides the rows later listed.
            boolean isRendrable = commande.getCancelRequests(false).length() > 0;
            Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Bouton Rendre accompte affiché : " + isRendrable);
            btnRendreAcompte.setVisibility(isRendrable ? View.VISIBLE : View.GONE);
            DisplayUtils.addRippleEffect(btnRendreAcompte);

            View btnRemboursement = view.findViewById(R.id.btnRembourserCommande);
            btnRemboursement.setOnClickListener(new LMOnClickListener(Log_User.Element.POPUP_CCM_REMBOURSER_COMMANDE) {
                @Override
                public void onClickDone(View v) {
                    Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Clique sur rembourser commande");
                    infos = new CCM_CommandeActionInfosRemboursement(CCMActionsType.CCMRC, commande);
                    addAdditionalContent(activity);
                }
            });
            // Shown only when the order has at least one return request.
            boolean isRembourserable = commande.getReturnRequests(false).length() > 0;
            Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Bouton Rebourser commande affiché : " + isRembourserable);
            btnRemboursement.setVisibility(isRembourserable ? View.VISIBLE : View.GONE);
            DisplayUtils.addRippleEffect(btnRemboursement);
        }
    }

    /**
     * Deposit entry: a percent spinner fills the amount field, and the cashier may then type
     * another amount. Validation accepts any amount from `minValueToPay` up to the order amount.
     */
    private class AccompteView {

        /**
         * Spinner item; its display drops decimals and appends a percent sign, so a value of 50
         * shows as "50%".
         */
        private class Percent {
            private BigDecimal value;

            private Percent(BigDecimal value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return value.setScale(0).toPlainString() + "%";
            }
        }

        private View view;

        /**
         * Lowest accepted amount: 0 once the order has any paid amount, otherwise the default
         * percent of the order amount.
         */
        private BigDecimal minValueToPay;
        /**
         * Amount computed from the last selected percent; null until the spinner reports its first
         * selection.
         */
        private BigDecimal valueFromSpinner;
        /**
         * Highest accepted amount, equal to the order amount.
         */
        private BigDecimal maxPriceValue;

        private SpinnerBoxed percentSpinner;
        private PriceEditTextBoxed edtAmtToPay;
        private List<Percent> percents;

        private AccompteView() {
            // Tablet and phone modes use different layouts, which must both contain the same view
            // ids.
            if (CommonsCore.isTabMode()) {
                view = LayoutInflater.from(context).inflate(R.layout.popup_edit_line_acompte, null, false);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.p_popup_edit_line_acompte, null, false);
            }
            initContent();
        }

        private void initContent() {
            setTitle(String.format(activity.getString(R.string.enregistrement_acompte_cmde_num), commande.getRef()));

            // Closing with the cross hides the keyboard before the popup goes away.
            cross.setOnClickListener(new LMOnClickListener(Log_User.Element.POPUP_CCM_CROSS) {
                @Override
                public void onClickDone(View v) {
                    KeyboardUtils.hideKeyboard(activity, edtAmtToPay);
                    onClickClose();
                    dismiss();
                }
            });

            // Must be set before minValueToPay, because toPayForSelectedPercent reads this field.
            maxPriceValue = commande.getAmount();
            if (commande.getMontantRegle().compareTo(BigDecimal.ZERO) != 0) {
                minValueToPay = BigDecimal.ZERO;
            } else {
                minValueToPay = toPayForSelectedPercent(CCMActionsType.CCMPA.getPercent());
            }

            TextView title = view.findViewById(R.id.acompte_price);
            title.setText(LMBPriceDisplay.getDisplayablePrice(commande.getAmount()));

            edtAmtToPay = view.findViewById(R.id.acompte_edt_amt);
            edtAmtToPay.removeFocusChangeListener();
            // The field is prefilled before the TextWatcher is attached, so this first setText
            // does not compare against a still-null `valueFromSpinner`.
            edtAmtToPay.setText(minValueToPay.toPlainString());
            edtAmtToPay.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Dims the spinner when the typed amount no longer matches the selected
                    // percent; a new spinner selection restores full opacity.
                    if (valueFromSpinner.compareTo(edtAmtToPay.getPrice()) != 0) {
                        percentSpinner.setAlpha(.5f);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Enter formats the field and logs the entry but returns false, so the default editor
            // action still runs.
            edtAmtToPay.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (KeyboardUtils.pressedEnter(actionId, event)) {
                        edtAmtToPay.formatTheText();
                        Log_User.logSaisie(Log_User.Element.POPUP_CCM_ACCOMPTE_MONTANT, edtAmtToPay.getPrice().toPlainString());
                    }
                    return false;
                }
            });
            percentSpinner = view.findViewById(R.id.acompte_percent_spinner);
            initPercents();

            // Runs only after the wrapper has loaded the client. A failed check shows a toast and
            // returns, and the popup stays open because dismiss-on-validate is off.
            setOnValidateListener(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(activity, edtAmtToPay);
                    BigDecimal amount = edtAmtToPay.getPrice();
                    Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Montant selectionné : " + amount);
                    // Example: with no paid amount and a computed minimum of 30.00, typing 20 is
                    // refused here.
                    if (amount.compareTo(minValueToPay) < 0) {
                        Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Montant selectionné trop petit, montant min : " + minValueToPay);
                        RCToast.makeText(context, activity.getString(R.string.montant_minimum_, minValueToPay.toPlainString()));
                        return;
                    }
                    // Amounts above the order amount are refused, so the deposit can never exceed
                    // the order.
                    if (amount.compareTo(maxPriceValue) > 0) {
                        Log_Dev.ccm.i(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Montant selectionné trop grand, montant max : " + maxPriceValue);
                        RCToast.makeText(context, activity.getString(R.string.montant_max_depasse));
                        return;
                    }
                    final LMBArticle article = infos.generateArticle();
                    if (article == null) {
                        Log_Dev.ccm.w(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Aucun article configuré pour cette action");
                        RCToast.makeText(context, activity.getString(R.string.aucun_article_configure));
                        return;
                    }
                    article.setDatasMustBeEdited(false);
                    // Adds a single unit priced at the entered amount, with that amount also as
                    // the manual tariff.
                    DocHolder.getInstance().addDocLineStdImpl(source, article, amount, new DetailPuObject.TarifManuel(amount), BigDecimal.ONE, new OnResultAddDocLine("PopupGLCommande") {
                        @Override
                        public void ADDED(LMBDocLineWithCarac docLine) {
                            super.ADDED(docLine);
                            infos.addInfosToDocLine(activity, (LMBDocLineStandard) docLine);
                            PopupGLCommande.this.dismiss();
                            if (listener != null) {
                                listener.onDone(docLine.getKeyValue());
                            }
                            Log_Dev.ccm.w(getClass(), "initContent", "Popup CCM pour la commande : " + commande.getRef() + " / Article ajouté au panier");
                            if (onValidated != null) onValidated.run();
                        }

                        // The infos attachment and listener call are wrapped in a try, so a
                        // failure is only logged and the popup is still dismissed and
                        // `onValidated` still runs.
                        @Override
                        public void UPDATED(LMBDocLineWithCarac docLine) {
                            Log_Dev.vente.w(PopupGLCommande.class, "AccompteView", "Accompte on updatedDocLine ?????");
                            super.UPDATED(docLine);
                            try {
                                infos.addInfosToDocLine(activity, (LMBDocLineStandard) docLine);
                                if (listener != null) listener.onDone(docLine.getKeyValue());
                            } catch (Exception e) {
                                Log_Dev.ccm.w(PopupGLCommande.class, "AccompteView", e.getMessage());
                            }
                            PopupGLCommande.this.dismiss();
                            if (onValidated != null) onValidated.run();
                        }
                    });
                }
            });

        }

        /**
         * Delegates to Maths.getPromoAmtOf with the order amount and the percent, then rounds to
         * two decimals half-up; for example, 12.345 becomes 12.35.
         */
        private BigDecimal toPayForSelectedPercent(BigDecimal percentValue) {
            return Maths.getPromoAmtOf(maxPriceValue, percentValue).setScale(2, RoundingMode.HALF_UP);
        }

        /**
         * The default deposit percent is listed first, so selection 0 preselects it. The fixed
         * steps follow, minus any step whose integer value equals the default. A default of 30
         * gives 30, 25, 50, 75, 100, and a default of 50 gives 50, 25, 75, 100.
         */
        private void initPercents() {
            BigDecimal defaultPercent = CCMActionsType.CCMPA.getPercent();
            percents = new ArrayList<>();
            percents.add(new Percent(defaultPercent));
            for (Integer integer : new Integer[]{25, 50, 75, 100}) {
                if (defaultPercent.intValue() != integer) percents.add(new Percent(new BigDecimal(integer)));
            }
            LMBAdvancedSpinnerAdapter spinnerAdapter = new LMBAdvancedSpinnerAdapter<Percent>(percents);
            spinnerAdapter.setBaseLayoutID(R.layout.spinner_base_boxed);
            percentSpinner.setAdapter(spinnerAdapter);
            percentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    percentSpinner.setAlpha(1f);
                    // Recomputes the amount for the chosen percent and writes it into the field.
                    // The watcher then finds it equal to `valueFromSpinner` and leaves the spinner
                    // at full opacity.
                    valueFromSpinner = toPayForSelectedPercent(percents.get(position).value);
                    edtAmtToPay.setText(valueFromSpinner.toPlainString());
                    edtAmtToPay.formatTheText();
                    Log_User.logClick(Log_User.Element.POPUP_CCM_ACCOMPTE_POURCENT, valueFromSpinner);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Selecting the first entry sets the initial spinner amount through the listener
            // above.
            percentSpinner.setSelection(0);
        }

    }

}
