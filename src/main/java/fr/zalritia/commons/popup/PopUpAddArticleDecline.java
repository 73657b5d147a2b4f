/*
 * Shows a dialog where the user picks one variant (child article) of an article through
 * characteristic fields, sets a quantity and adds the resulting line to the current document. open
 * builds the popup and shows it on the UI thread. show inflates a layout chosen by tab mode.
 * initContent then wires the quantity, label, price, photo and validate button before building the
 * characteristic fields, whose onFound callback swaps the selected article and refreshes the same
 * views. The mutable article field is the state every refresh method reads, while parent is kept
 * as the fallback. Validation goes through DocHolder, and each outcome either closes the dialog
 * through onValidate, reporting a line key or -1, or leaves it open with a message.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.ArticleCaracsFieldsManager;
import fr.zalritia.commons.activities.popup.AssociatedArticleProcess;
import fr.zalritia.commons.graphics.componants.LessOrMoreCaseBigDecimal;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.graphics.view.input.InputGenerator;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.lineEdition.PopUpEncaissementLibre;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.model.articles.liaisons.ArticleLinkedObject;
import fr.zalritia.core.model.caracteristique.ModelArticleCarac;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.process.effetArticle.effects.DefaultQuantity;
import fr.zalritia.core.utils.DisplayUtils;

import java.math.BigDecimal;
import java.util.List;

public class PopUpAddArticleDecline {

    private final Activity activity;
    private final ResultAddArticleListener onValidate;
    private final DialogInterface.OnDismissListener onDismissListener;
    private final LMBArticle parent;
    /**
     * Starts as the parent. It is replaced by the single child that matches the chosen
     * characteristics, and reverts to the parent when there are zero or several matches.
     */
    private LMBArticle article;
    private Dialog dialog;
    private View popupLayout;
    /**
     * Assigned in initLessOrMore, which initContent runs before initInfos and the fields manager,
     * because initPrix and the onFound callback read its value.
     */
    private LessOrMoreCaseBigDecimal lessOrMoreCase;

    private ArticleCaracsFieldsManager caracsFieldsManager;

    /**
     * Never null, because the constructor replaces null with one.
     */
    private final BigDecimal initialQty;

    public static void open(Activity activity, LMBArticle article, ResultAddArticleListener onValidate) {
        open(activity, article, onValidate, null);
    }

    public static void open(Activity activity, LMBArticle article, ResultAddArticleListener onValidate, DialogInterface.OnDismissListener onDismissListener) {
        open(activity, article, BigDecimal.ONE, onValidate, onDismissListener);
    }

    /**
     * The instance is built on the calling thread, while show runs through runOnUiThread because
     * it inflates views and creates the dialog.
     */
    public static void open(Activity activity, LMBArticle article, BigDecimal initialQty, ResultAddArticleListener onValidate, DialogInterface.OnDismissListener onDismissListener) {
        PopUpAddArticleDecline popUp = new PopUpAddArticleDecline(activity, article, initialQty, onValidate, onDismissListener);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popUp.show();
            }
        });
    }

    private PopUpAddArticleDecline(Activity activity, LMBArticle article, BigDecimal initialQty, ResultAddArticleListener onValidate, DialogInterface.OnDismissListener onDismissListener) {
        this.activity = activity;
        this.parent = article;
        this.article = article;
        this.onValidate = onValidate;
        this.onDismissListener = onDismissListener;
        this.initialQty = initialQty == null ? BigDecimal.ONE : initialQty;
    }

    private void show(){
        // Tab mode uses its own layout and a default dialog. Otherwise a full-screen style is used
        // and the window is stretched to match the parent in both directions.
        popupLayout = activity.getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.popup_add_declinaison : R.layout.p_popup_add_declinaison, null, false);
        if (CommonsCore.isTabMode())
            dialog = DialogUtils.createAndShow(activity, popupLayout, true, true);
        else {
            dialog = DialogUtils.createAndShow(activity, popupLayout, true, true, R.style.FullScreenDialog);
            if (dialog.getWindow() != null)
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        initContent();
        // Set only when given, so a null listener leaves the dialog's own dismiss behaviour
        // untouched.
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
    }

    private void initContent(){
        // The keyboard is hidden before dismissing, so it does not stay open over the activity.
        popupLayout.findViewById(R.id.popup_add_declinaison_cross).setOnClickListener(view -> {
            KeyboardUtils.hideKeyboard(activity, lessOrMoreCase);
            dialog.dismiss();
        });

        LinearLayout cols_1_generique = popupLayout.findViewById(R.id.popup_carac_personnalisation_container);
        LinearLayout cols_2_generique = popupLayout.findViewById(R.id.popup_carac_personnalisation_globale_container);

        // initLessOrMore must come first, because initInfos calls initPrix, which reads
        // lessOrMoreCase.
        initLessOrMore();
        initInfos();
        initPhoto();
        initValidate();

        // 10 dp converted to pixels is used as the right and bottom margin of each characteristic
        // column.
        int space = (int) DisplayUtils.convertDpToPixel(10, activity);

        LinearLayout.LayoutParams colsParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        colsParam.setMargins(0, 0, space, space);
        caracsFieldsManager = new ArticleCaracsFieldsManager(activity, article,
                cols_1_generique, cols_2_generique, colsParam,
                LINE_STYLE.BASIC, InputGenerator.STYLE.BASIC,
                false,
                new ArticleCaracsFieldsManager.ArticlesCaracsListener() {
                    @Override
                    public void onFound(List<LMBArticle> articles) {
                        // For example, if the chosen options match exactly one child, that child
                        // becomes the article. If they match none or several, the parent comes
                        // back, and validate follows the parent's state.
                        if (articles.size() == 1) {
                            article = articles.get(0);
                        } else {
                            article = parent;
                        }
                        // Only the decimal count is updated here. The minimum, default quantity
                        // and enabled state set in initLessOrMore keep the values computed from
                        // the first article.
                        lessOrMoreCase.setNbDecimales(article.getQteNbDecimales());
                        initValidate();
                        initInfos();
                        initPhoto();
                    }

                    @Override
                    public void onCaracSelected(ModelArticleCarac carac) {
                    }
        });
        caracsFieldsManager.generateFields(activity);
        // Pre-notifies the manager with every option used by the variants, before firstRefresh
        // checks the children.
        caracsFieldsManager.notifyOnCaracSelected(article.getAllCaracsOptionsDeclinaisons());
        firstRefresh();
    }

    private void firstRefresh(){
        // When the article has exactly one child, that child is selected at once without any user
        // choice, and the label, price, photo and validate button are refreshed for it. With zero
        // or several children, the parent stays selected.
        List<LMBArticle> decls_possibles = article.getChildren();
        if(decls_possibles.size() == 1){
            article = decls_possibles.get(0);
            lessOrMoreCase.setNbDecimales(article.getQteNbDecimales());
            initValidate();
            initInfos();
            initPhoto();
        }
    }

    private void initInfos(){
        ((TextView)popupLayout.findViewById(R.id.popup_add_declinaison_libelle)).setText(article.getLibelle());
        initPrix();
    }

    private void initPrix(){
        PriceTextView price = popupLayout.findViewById(R.id.popup_add_declinaison_prix);
        // The displayed price is computed for the current quantity, passed as a float. It is
        // recomputed whenever the quantity is edited or the article changes.
        price.setText(article, true, false, lessOrMoreCase.getValue().floatValue());
    }

    private void initPhoto(){
        ImageView photo = popupLayout.findViewById(R.id.popup_add_declinaison_img);
        LMBArticlePhoto photoModel = article.getPhoto();
        // An article without a photo hides the image view instead of leaving an empty frame.
        if(photoModel == null){
            photo.setVisibility(View.GONE);
        }else{
            photo.setVisibility(View.VISIBLE);
            RCPicasso.get().display(photoModel, photo);
        }
    }

    private void initLessOrMore(){
        int nbDecimal = article.getQteNbDecimales();
        BigDecimal min = initialQty;
        lessOrMoreCase = popupLayout.findViewById(R.id.popup_add_declinaison_less_or_more);
        lessOrMoreCase.setNbDecimales(article.getQteNbDecimales());
        // A negative initial quantity becomes its own minimum. Otherwise the minimum is one unit
        // at the last decimal place: with 2 decimals, 1 moved two places left gives 0.01, and with
        // 0 decimals it gives 1.
        lessOrMoreCase.setMin((min.compareTo(BigDecimal.ZERO) < 0) ? initialQty : BigDecimal.ONE.movePointLeft(nbDecimal));
        // The larger text size is used only for whole-number quantities.
        lessOrMoreCase.setTextSize(nbDecimal == 0 ? 25 : 17);
        lessOrMoreCase.setValue(min);
        // Editing is enabled only if the article allows quantity editing.
        lessOrMoreCase.setEnabled(article.isVeEditQte());
        lessOrMoreCase.setOnValueEditedListener(new LessOrMoreCaseBigDecimal.OnValueEditedListener() {
            @Override
            public void onEdited(BigDecimal value) {
                initPrix();
            }
        });

        // A default quantity registered for the article's key overrides initialQty. When locked,
        // the field is disabled and its listener removed, so the price is no longer recomputed.
        // Otherwise the same price-refresh listener is attached again.
        DefaultQuantity.DefautQteDatas defaultQte = DefaultQuantity.get(article.getKeyValue());
        if(defaultQte != null) {
            lessOrMoreCase.setValue(defaultQte.defautQte);
            if(defaultQte.lockQte) {
                lessOrMoreCase.setEnabled(false);
                lessOrMoreCase.setOnValueEditedListener(null);
            }
            else {
                lessOrMoreCase.setOnValueEditedListener(new LessOrMoreCaseBigDecimal.OnValueEditedListener() {
                    @Override
                    public void onEdited(BigDecimal value) {
                        initPrix();
                    }
                });
            }
        }
    }

    private void initValidate(){
        View validate = popupLayout.findViewById(R.id.popup_add_declinaison_validate);
        // A parent is dimmed and has no click action. An archived variant is dimmed, but a click
        // shows the archived-article toast. Any other variant is fully opaque and adds the line.
        if(article.isParent()){
            validate.setAlpha(.5f);
            validate.setOnClickListener(null);
        }else{
            if(article.isArchived()){
                validate.setAlpha(.5f);
                validate.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_ARTICLE_DECLINE_VALIDER) {
                    @Override
                    public void performClick(View v) {
                        Toast.makeText(activity, R.string.article_archive, Toast.LENGTH_LONG).show();
                    }
                });
            }else {
                validate.setAlpha(1);
                validate.setOnClickListener(new OnClickValidateListener());
            }
        }
    }

    private class OnClickValidateListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            try {
                KeyboardUtils.hideKeyboard(activity, lessOrMoreCase);
                // Called before addDocLine, which reads lessOrMoreCase.getValue().
                lessOrMoreCase.refreshCurrentValue();
                addDocLine();
            } catch (ArticleCaracsFieldsManager.FieldEmptyException caracNotSelectedException) {
                caracNotSelectedException.printStackTrace();
                RCToast.makeText(activity, activity.getString(fr.zalritia.core.R.string.champ_option_obligatoire_pas_saisie), Toast.LENGTH_SHORT);
            } catch (ArticleCaracsFieldsManager.CaracCheckException caracCheckException) {
                caracCheckException.printStackTrace();
            }
        }

        private void addDocLine() throws ArticleCaracsFieldsManager.FieldEmptyException, ArticleCaracsFieldsManager.CaracCheckException {
            // getLinesCaracs is evaluated before the call and is what throws the two exceptions
            // handled in onClick.
            DocHolder.getInstance().addDocLineStdImpl(article, lessOrMoreCase.getValue(), caracsFieldsManager.getLinesCaracs(),
                    new OnResultAddDocLine("PopUpAddArticleDecline - addDocLine") {
                        @Override
                        public void ADDED(LMBDocLineWithCarac addedDocLineCarac) {
                            // After a line is added, automatic marketing animations for the
                            // article trigger are checked. The dialog then closes, reporting the
                            // new line's key, and the displayer is updated with the article and
                            // the current document.
                            CheckAnimationMarketingAuto.getInstance()
                                    .checkAMs(AnimationMarketing.Declencheur.article, "PopupAddArticleDecline initValidate");
                            onValidate(addedDocLineCarac.getKeyValue());
                            LMBDisplayerManager.getInstance().generatePostConsideringCart(addedDocLineCarac.getArticle(), DocHolder.getInstance().getCurrentDoc());
                        }

                        @Override
                        public void DONE_MANAGE_ASSOCIATED_ARTICLES(ArticleLinkedObject linkedObject, BigDecimal qte, LMBDocLineWithCarac articleDln) {
                            // The dialog stays open while associated articles are handled. It is
                            // closed with -1 by onAssociatedArticleListener once that process is
                            // validated.
                            AssociatedArticleProcess.start(activity, articleDln, qte, linkedObject, onAssociatedArticleListener);
                        }

                        @Override
                        public boolean NOT_ADDED_MUST_BE_EDITED(LMBArticle article) {
                            // The dialog closes with -1, and the article is reopened in the
                            // free-entry popup with the same quantity. Returning true reports that
                            // this case was handled.
                            onValidate();
                            PopUpEncaissementLibre.open(activity, new LMDocument.SourceAddArticle(),  article, lessOrMoreCase.getValue(), 0);
                            return true;
                        }

                        @Override
                        public void UPDATED(LMBDocLineWithCarac addedDocLineCarac) {
                            onValidate(addedDocLineCarac.getKeyValue());
                            // An update of an existing line closes the dialog and refreshes the
                            // displayer in the same way as an add, but without the marketing
                            // check.
                            LMBDisplayerManager.getInstance().generatePostConsideringCart(addedDocLineCarac.getArticle(), DocHolder.getInstance().getCurrentDoc());
                        }

                        @Override
                        public void NOT_ADDED_QTE_NOT_UPDATABLE() {
                            // Only a toast is shown, and the dialog stays open so the user can
                            // change the selection or cancel.
                            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.not_added_qte_not_updatable));
                        }
                    });
        }
    }

    /**
     * Closes the dialog once the associated-article popup is validated. No line key is passed at
     * that point.
     */
    private AssociatedArticleProcess.OnPopupAssociatedArticleValidatedListener onAssociatedArticleListener = new AssociatedArticleProcess.OnPopupAssociatedArticleValidatedListener() {
        @Override
        public void onValidated() {
            onValidate();
        }
    };

    /**
     * -1 is reported when no line key applies: the associated-article and must-be-edited outcomes.
     */
    private void onValidate(){
        onValidate(-1);
    }

    /**
     * The caller's listener is notified before the dialog is dismissed, so onDone runs ahead of
     * any dismiss listener.
     */
    private void onValidate(long value){
        onValidate.onDone(value);
        dialog.dismiss();
    }


    /**
     * onDone receives the key of the added or updated line, or -1 when no line key applies.
     */
    public interface ResultAddArticleListener {
        void onDone(long id);
    }

    /** ResultAddArticleListener under the name onAutoAdd. */
    public interface OnPopupAddArticleDeclinedActionsListener extends ResultAddArticleListener {
        void onAutoAdd(long idArticle);

        /**
         * Forwards onDone to onAutoAdd, so implementers only provide onAutoAdd and still receive
         * the same id or -1.
         */
        @Override
        default void onDone(long id) {
            onAutoAdd(id);
        }
    }
}
