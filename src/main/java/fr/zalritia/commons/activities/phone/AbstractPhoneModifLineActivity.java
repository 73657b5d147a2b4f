/*
 * Android phone screen for editing one sale-document line, either an existing line or a new line
 * built from an article before it is added. getContentLayout inflates the layout, calls the
 * subclass's loadItem to fill its state, then binds the views, lets setDatas fill them, computes
 * the amount and runs refreshPermissions. refreshPermissions unlocks each field when the article
 * allows it or the current seller has the matching right. Tapping a locked field asks for
 * supervisor permission, and a grant runs the same checks again with the granting seller. On
 * validation the subclass's save runs and the current document is saved. Marketing animations are
 * then checked for a changed price, quantity or option before the screen closes. On tablets the
 * line-based open shows a popup instead of this activity.
 */
package fr.zalritia.commons.activities.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.ArticleCaracsFieldsManager;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.panier.doclineHolder.ExpandMenuHolder;
import fr.zalritia.commons.graphics.componants.PriceEditText;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.graphics.spinners.SimpleSpinnerAdapter;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.graphics.view.input.InputGenerator;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.lineEdition.ModifLineDatas;
import fr.zalritia.commons.popup.lineEdition.PopUpEncaissementLine;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.process.articleEffet.PopupEditionSpecifique;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.commons.utils.DecimalValueFilter;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.ModelArticleCarac;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;
import fr.zalritia.core.model.document.DetailPuObject;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.model.utils.TvaUtils;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;
import fr.zalritia.core.process.effetArticle.effects.DefaultQuantity;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the eight abstract hooks. loadItem runs before any view is looked up, so the
 * view fields are still null while it executes.
 */
public abstract class AbstractPhoneModifLineActivity extends LMBPhoneActivity {
    /**
     * Extras key for the parcelled article. open(activity, article, ...) writes it and
     * PhoneModifArticleLineActivity.loadItem reads it back.
     */
    private static final String ARTICLE = "article";
    /**
     * Root view inflated in getContentLayout. initContent looks up every view field from it, so it
     * must be assigned before initContent runs.
     */
    protected ViewGroup mainLayout;

    protected TextView txtCategorie;
    protected View layoutTarifs;
    protected Spinner tarifSpinner;
    protected EditText qte;
    /**
     * Each "Cadenas" view is the lock marker next to its field. The handle methods show it when
     * the field is locked and hide it when the field is editable.
     */
    protected View qteCadenas;
    protected PriceEditText puTtc;
    protected View puCadenas;
    protected EditText commentaire;
    protected View commentaireCadenas;
    protected TextView montant;
    protected View taxCadenas;
    protected Spinner tva;

    /**
     * Read-only tax label shown in place of the spinner when the tax is locked. initSpinnerTVA
     * sets its text to the original rate.
     */
    protected TextView txtTva;
    /**
     * Read-only copy of the label. It is shown with a permission request on tap when the label
     * cannot be edited.
     */
    private TextView txtLib;
    private TextView txtCommentaire;
    protected EditText lineLib;
    private ImageView iconeLibelle;
    /**
     * Tax currently chosen for the line. initSpinnerTVA seeds it with the original tax and the
     * spinner listener replaces it. save writes it to the line or article.
     */
    LMBTaxe taxe;

    private LinearLayout paramsContainer;
    private LinearLayout caracContainer;
    /**
     * Characteristic values captured right after initCaracs. optionChanged compares against this
     * snapshot, and while it stays null optionChanged returns false.
     */
    Map<LMBCaracteristique, Object> linesCaracsPrev;
    /**
     * Stays null unless setDatas calls initCaracs. save and optionChanged check for null before
     * using it.
     */
    protected ArticleCaracsFieldsManager articleCaracsFieldsManager;
    /**
     * Only PhoneModifLineActivity sets this. It stays null in the article subclass, which is why
     * initContent, initCaracs and handleQuantite test it before use.
     */
    protected ModifLineDatas modifLineDatas;

    /**
     * Set when the user edits the price (through priceTextWatcher) or confirms a quantity with
     * Enter. PhoneModifLineActivity.save then removes the line's discounts.
     */
    protected boolean isResetRemises = false;

    /**
     * Opens the line editor class registered in ActivityBridge for an existing document line.
     */
    public static void open(Activity activity, long docLineID) {
        open(activity, ActivityBridge.getInstance().getModifLineActivityClass(), docLineID);
    }

    /**
     * On a phone, starts the given activity with the extras built from the line id. In tab mode it
     * shows PopUpEncaissementLine for the same line instead.
     */
    public static void open(Activity activity, Class modifLineActivityClass, long docLineID) {
        if (!CommonsCore.isTabMode()) {
            Intent intent = new Intent(activity, modifLineActivityClass);
            intent.putExtras(ModifLineDatas.getDataBundle(docLineID));
            activity.startActivity(intent);
        } else {
            PopUpEncaissementLine.open(activity, docLineID);
        }
    }

    /**
     * Used before an article is added to the document. If the article has parameters for the
     * specific-edition effect, PopupEditionSpecifique handles it. Otherwise
     * PhoneModifArticleLineActivity is started for a result, with the article plus the optional
     * bundle, which may carry "commentaire" and "details_qte".
     */
    public static void open(Activity activity, LMBArticle article, Bundle bundle, int requestCode, Panier.RCResultAddArticleListener rcResultAddArticleListener) {
        JSONObject articleEffet = RefArticleEffet.getParamsFor(RefArticleEffet.pp_edition_specifique, article);
        if (articleEffet != null) {
            PopupEditionSpecifique.open(activity, null, article, articleEffet, bundle, requestCode, rcResultAddArticleListener);
        } else {
            Intent intent = new Intent(activity, PhoneModifArticleLineActivity.class);
            Bundle args = new Bundle();
            args.putParcelable(ARTICLE, article);
            intent.putExtras(args);
            // The caller's bundle is merged after the article, so its keys are added to the same
            // extras.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(getApplicationContext(), R.string.fiche_client_modif);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        // Hides the base screen's footer, right header image and menu, and wires the back arrow,
        // before the content view is built.
        hideFooter();
        hideHeaderImgRight();
        setHeaderOnBackArrow();
        hideMenu();

        // Inflated without a parent. The base activity attaches the returned view itself.
        mainLayout = (ViewGroup) inflater.inflate(R.layout.phone_modif_line_activity, null, false);

        View imgBtnValidate = mainLayout.findViewById(R.id.phone_modif_line_validate);
        imgBtnValidate.setOnClickListener(onValidate);
        DisplayUtils.addRippleEffect(imgBtnValidate);

        // Must run before initContent, because setDatas and getArticle there read the state that
        // loadItem loads.
        loadItem();

        initContent();
        return mainLayout;
    }

    private void initContent() {
        txtCategorie = mainLayout.findViewById(R.id.txt_categorie_article);
        lineLib = mainLayout.findViewById(R.id.phone_modif_line_lib);
        txtLib = mainLayout.findViewById(R.id.txtLib);
        iconeLibelle = mainLayout.findViewById(R.id.icone_libelle);
        qte = mainLayout.findViewById(R.id.phone_modif_line_qte);
        qteCadenas = mainLayout.findViewById(R.id.editQte_cadenas);
        puTtc = mainLayout.findViewById(R.id.phone_modif_line_pu);
        puCadenas = mainLayout.findViewById(R.id.editPu_cadenas);
        commentaire = mainLayout.findViewById(R.id.phone_modif_line_commentaire);
        commentaireCadenas = mainLayout.findViewById(R.id.editCom_cadenas);
        txtCommentaire = mainLayout.findViewById(R.id.txtCom);
        montant = mainLayout.findViewById(R.id.phone_modif_line_amt);
        taxCadenas = mainLayout.findViewById(R.id.editTax_cadenas);
        tva = mainLayout.findViewById(R.id.modif_tva);
        txtTva = mainLayout.findViewById(R.id.txt_tva);
        paramsContainer = mainLayout.findViewById(R.id.params_container);
        caracContainer = mainLayout.findViewById(R.id.caracs_container);

        layoutTarifs = mainLayout.findViewById(R.id.layout_tarifs);
        tarifSpinner = mainLayout.findViewById(R.id.editTarif);

        // Menu and preparation lines have no editable quantity, so the whole quantity zone is
        // hidden.
        if (modifLineDatas != null && (modifLineDatas.isMenu() || modifLineDatas.isPreparation())) {
            mainLayout.findViewById(R.id.zone_qte).setVisibility(View.GONE);
        }

        // The order matters. setDatas fills the fields, then updateMontant computes the total from
        // them, and only then does refreshPermissions attach the price watcher. Because of this,
        // the initial price text does not set isResetRemises.
        setDatas();
        updateMontant();
        refreshPermissions();
    }

    /**
     * Builds the characteristic inputs into caracContainer, with a 10dp right and bottom margin on
     * each. Both listener callbacks are empty. A new article starts from its declination options,
     * while an existing line is restored from its stored line characteristics. The resulting
     * values are then snapshotted.
     */
    protected void initCaracs() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) DisplayUtils.convertDpToPixel(10f, getActivity());
        layoutParams.setMargins(0, 0, margin, margin);
        articleCaracsFieldsManager = new ArticleCaracsFieldsManager(getActivity(), getArticle(), caracContainer, caracContainer, layoutParams, LINE_STYLE.BASIC, InputGenerator.STYLE.BASIC, false, new ArticleCaracsFieldsManager.ArticlesCaracsListener() {
            @Override
            public void onFound(List<LMBArticle> articlesMatching) {
            }

            @Override
            public void onCaracSelected(ModelArticleCarac caracSelected) {

            }
        });
        articleCaracsFieldsManager.generateFields(getActivity());
        // A null modifLineDatas means the article path, which has no existing line to restore
        // from.
        if (modifLineDatas == null) {
            articleCaracsFieldsManager.notifyOnCaracSelected(getArticle().getAllCaracsOptionsDeclinaisons());
        } else {
            articleCaracsFieldsManager.initWithDocLineCarac(modifLineDatas.mainLine.getDocLineCaracs());
        }
        // Snapshot read later by optionChanged to detect a changed option.
        linesCaracsPrev = articleCaracsFieldsManager.getMapCaracs();
    }


    /**
     * Builds the tax spinner from TvaUtils' list and the index of the original tax. Each item is
     * labelled with the rate's plain string, for example a 5.5 rate shows "5.5 %". handleTaxe
     * calls this on every refreshPermissions, so each run rebuilds the list and sets taxe back to
     * the original tax.
     */
    private void initSpinnerTVA() {
        Pair<List<LMBTaxe>, Integer> tvas = TvaUtils.getTvaListAndTvaIndex(getOriginalTva());
        taxe = tvas.first.get(tvas.second);
        List<SimpleSpinnerAdapter.SpinnerItem> values = new ArrayList<>();
        for (LMBTaxe tva : tvas.first) {
            // Each item captures its own tax, so the label it shows comes from that tax.
            values.add(new SimpleSpinnerAdapter.SpinnerItem() {
                @Override
                public String toString() {
                    return tva.getTvaValue().toPlainString() + " %";
                }
            });
        }
        SimpleSpinnerAdapter.Config config = new SimpleSpinnerAdapter.Config();
        config.labelGravity = Gravity.CENTER;

        SimpleSpinnerAdapter tvaAdapter = new SimpleSpinnerAdapter(getLayoutInflater(), this.tva, values);
        tvaAdapter.setConfig(config);
        tvaAdapter.build();
        // Preselects the original tax before the listener is attached.
        this.tva.setSelection(tvas.second);
        this.tva.setOnItemSelectedListener(new SimpleSpinnerAdapter.SimpleSelectedItemSelected() {
            @Override
            public void onItemSelected(int position) {
                // Keeps taxe in step with the spinner position, which indexes the same list that
                // built the items.
                taxe = tvas.first.get(position);
            }
        });
        // The locked label always shows the original rate, because the tax cannot be changed while
        // the label is displayed.
        txtTva.setText(tvas.first.get(tvas.second).getTvaValue().toPlainString() + " %");
    }

    /**
     * Checks rights with the current seller alone, with no supervisor grant.
     */
    protected void refreshPermissions() {
        refreshPermissions(null);
    }

    /**
     * vendeurAutorise is the seller returned by a supervisor permission request. In each handle
     * method except the quantity one, a field is editable when the article flag is set, or the
     * current seller has the right, or this seller has it. Nothing changes when there is no
     * current seller or no article.
     */
    protected void refreshPermissions(LMBVendeur vendeurAutorise) {
        LMBVendeur vendeurActive = VendeurHolder.getInstance().getCurrent();
        LMBArticle article = getArticle();
        if (vendeurActive == null || article == null) {
            return;
        }
        handleEditLibelle(vendeurActive, vendeurAutorise, article);
        handleQuantite(vendeurActive, vendeurAutorise, article);
        handlePrice(vendeurActive, vendeurAutorise, article);
        handleTaxe(vendeurActive, vendeurAutorise, article);
        handleCommentaire(vendeurActive, vendeurAutorise, article);
    }

    /**
     * When the price is editable, the field takes focus, selects its text and recomputes the
     * amount on every change. When it is locked, the field cannot take focus and a tap asks for
     * permission.
     */
    private void handlePrice(LMBVendeur vendeurActive, LMBVendeur vendeurAutorise, LMBArticle article) {
        if (article.isVeEditPrix()
                || vendeurActive.canAdminModifierPrixLigne()
                || (vendeurAutorise != null && vendeurAutorise.canAdminModifierPrixLigne())) {
            puTtc.setFocusableInTouchMode(true);
            puTtc.setFocusable(true);
            puTtc.setSelectAllOnFocus(true);
            // Runs on both gaining and losing focus, so the whole price is selected each time the
            // field is entered.
            puTtc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    puTtc.selectAll();
                }
            });
            puCadenas.setVisibility(View.GONE);
            puTtc.setOnClickListener(null);
            // The recalculation watcher is attached only here, so a locked price never triggers
            // updateMontant or the discount reset.
            puTtc.addTextChangedListener(priceTextWatcher);
        } else {
            puTtc.setFocusableInTouchMode(false);
            puTtc.setFocusable(false);
            puCadenas.setVisibility(View.VISIBLE);
            puTtc.setOnClickListener(onClickAskPermissions);
            puTtc.setOnFocusChangeListener(null);
        }
    }

    /**
     * Shows either the editable spinner or the locked label with its lock marker. The spinner is
     * then rebuilt in both cases.
     */
    private void handleTaxe(LMBVendeur vendeurActive, LMBVendeur vendeurAutorise, LMBArticle article) {
        if (article.isVeEditTVA() || vendeurActive.canAdminModifierTvaLigne() || (vendeurAutorise != null && vendeurAutorise.canAdminModifierTvaLigne())) {
            tva.setVisibility(View.VISIBLE);
            taxCadenas.setVisibility(View.GONE);
            txtTva.setVisibility(View.GONE);
            txtTva.setOnClickListener(null);
        } else {
            tva.setVisibility(View.GONE);
            taxCadenas.setVisibility(View.VISIBLE);
            txtTva.setVisibility(View.VISIBLE);
            txtTva.setOnClickListener(onClickAskPermissions);
        }
        initSpinnerTVA();
    }

    /**
     * When the label is editable, the pencil icon focuses the EditText with the cursor at its end
     * and opens the keyboard. When it is locked, the value set by setDatas is copied into the
     * read-only text and the icon, label and lock route to the permission request.
     */
    private void handleEditLibelle(LMBVendeur vendeurActive, LMBVendeur vendeurAutorise, LMBArticle article) {
        boolean canEditLib = article.isVeEditLib() || vendeurActive.canAdminModifierLibelleLigne() || (vendeurAutorise != null && vendeurAutorise.canAdminModifierLibelleLigne());
        txtLib.setVisibility(canEditLib ? View.GONE : View.VISIBLE);
        txtLib.setOnClickListener(canEditLib ? null : onClickAskPermissions);

        iconeLibelle.setImageDrawable(ContextCompat.getDrawable(getActivity(), canEditLib ? R.drawable.pencil_black : R.drawable.lock_black_64));
        lineLib.setVisibility(canEditLib ? View.VISIBLE : View.GONE);
        if (canEditLib) {
            iconeLibelle.setOnClickListener(view -> {
                lineLib.requestFocus();
                lineLib.setSelection(lineLib.getText().length());
                KeyboardUtils.showKeyboard(getActivity(), lineLib);
            });
        } else {
            txtLib.setText(lineLib.getText());
            iconeLibelle.setOnClickListener(onClickAskPermissions);
        }
    }

    /**
     * Quantity editing depends only on the article flag and never on seller rights, so a
     * supervisor grant does not unlock it. Return lines always stay locked. A DefaultQuantity lock on the article overrides the
     * flag and always leaves the field locked.
     */
    private void handleQuantite(LMBVendeur vendeurActive, LMBVendeur vendeurAutorise, LMBArticle article) {
        // A null modifLineDatas means a new article line, which is never a return line, so only
        // the article flag decides.
        if (article.isVeEditQte() && (modifLineDatas == null || !modifLineDatas.mainLine.isRetour())) {
            // Limits typing to the article's number of quantity decimals.
            qte.setFilters(new InputFilter[]{new DecimalValueFilter(article.getQteNbDecimales())});
            qte.setEnabled(true);
            qte.setFocusable(true);
            qte.setFocusableInTouchMode(true);
            qte.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_EDIT_LINE_QUANTITE) {
                @Override
                public void performClick(View v) {
                    onClickQte();
                }
            });
            qteCadenas.setVisibility(View.GONE);
        } else {
            qte.setEnabled(false);
            qte.setFocusableInTouchMode(false);
            qte.setFocusable(false);
            qte.setOnClickListener(null);
            qteCadenas.setVisibility(View.VISIBLE);
            qte.setOnClickListener(onClickAskPermissions);
        }

        // Looked up by the article's key value. This runs after the branch above, so it can
        // re-lock a field that the branch above unlocked.
        DefaultQuantity.DefautQteDatas editeDatas = DefaultQuantity.get(article.getKeyValue());
        if (editeDatas != null && editeDatas.lockQte) {
            qte.setEnabled(false);
            qte.setFocusableInTouchMode(false);
            qte.setFocusable(false);
            qte.setOnClickListener(null);
            qteCadenas.setVisibility(View.VISIBLE);
            qte.setOnClickListener(onClickAskPermissions);
        }
    }

    /**
     * Clears the field so a new quantity can be typed, and installs an Enter handler, replacing
     * any earlier one. Typing alone does not recompute the amount. Only Enter does that and marks
     * the discounts for removal.
     */
    private void onClickQte() {
        qte.setFocusable(true);
        qte.setFocusableInTouchMode(true);
        qte.setText("");
        qte.requestFocus();
        qte.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (KeyboardUtils.pressedEnter(actionId, event)) {
                    KeyboardUtils.hideKeyboard(getActivity(), qte);
                    // Dropping focusability again means the next tap on the field goes through the
                    // click listener and reopens the input.
                    qte.setFocusable(false);
                    qte.setFocusableInTouchMode(false);
                    isResetRemises = true;
                    updateMontant();
                }
                // Returns false so the default editor action handling still runs after the
                // quantity is applied.
                return false;
            }
        });
        KeyboardUtils.showKeyboard(getActivity(), qte);
    }

    /**
     * When the comment is locked, the current comment text is copied into the read-only label and
     * a tap asks for permission. When it is editable, the EditText is shown instead of the label.
     */
    private void handleCommentaire(LMBVendeur vendeurActive, LMBVendeur vendeurAutorise, LMBArticle article) {
        if (article.isVeAddCommentary() || vendeurActive.canAdminModifierCommentaireLigne() || (vendeurAutorise != null && vendeurAutorise.canAdminModifierCommentaireLigne())) {
            txtCommentaire.setVisibility(View.GONE);
            commentaire.setVisibility(View.VISIBLE);
            commentaireCadenas.setVisibility(View.GONE);
            txtCommentaire.setOnClickListener(null);
        } else {
            String commentaireText = commentaire.getText().toString();
            txtCommentaire.setText(commentaireText);

            txtCommentaire.setOnClickListener(onClickAskPermissions);
            commentaireCadenas.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any change to the price text, including one written by the tariff spinner, marks the
     * discounts for removal and recomputes the amount.
     */
    private TextWatcher priceTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            isResetRemises = true;
            updateMontant();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Amount is the parsed unit price times the parsed quantity text. For example 2.50 × 3 gives
     * 7.50, which is shown with the currency.
     */
    protected void updateMontant() {
        BigDecimal amt = puTtc.getPrice().multiply(GetterUtil.getBigDecimal(qte.getText().toString()));
        montant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(amt));
    }


    /**
     * Shared by every locked field. With supervisor intervention enabled, a permission request is
     * made for the line, and a grant calls refreshPermissions with the granting seller to unlock
     * what that seller may edit. Otherwise only an authorisation-required toast is shown.
     */
    private View.OnClickListener onClickAskPermissions = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ActionAccess.getInstance().interventionSuperviseur()) {
                PermissionsManager.getInstance().askPermissionEditLine(AbstractPhoneModifLineActivity.this, getDocLine(), AbstractPhoneModifLineActivity.this::refreshPermissions);
            } else {
                RCToast.makeText(AbstractPhoneModifLineActivity.this, CommonsCore.getResourceString(AbstractPhoneModifLineActivity.this, R.string.autorisation_requise));
            }
        }
    };

    /**
     * Order: the subclass's save, then the current document is saved, then marketing animations
     * are checked. If save throws a characteristic exception, the document is not saved and the
     * screen stays open.
     */
    private View.OnClickListener onValidate = new LMOnClickListener(Log_User.Element.POPUP_EDIT_LINE_VALIDER) {
        @Override
        public void onClickDone(View view) {
            try {
                AbstractPhoneModifLineActivity.this.save();
                DocHolder.getInstance().doSaveOrUpdate();
                AbstractPhoneModifLineActivity.this.playAmAndFinish();
            } catch (ArticleCaracsFieldsManager.FieldEmptyException | ArticleCaracsFieldsManager.CaracCheckException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows a progress indicator while choosing triggers. A changed price adds the price trigger,
     * and a changed quantity or option adds the article trigger. With no trigger the screen closes
     * at once. Otherwise the automatic checker runs and the listener closes the screen, after any
     * animation popups when there is something to show.
     */
    private void playAmAndFinish() {
        LMBSVProgressHUD svProgressHUD = new LMBSVProgressHUD(getActivity()).showInView();
        AMApplicationListener amApplicationListener = new AMApplicationListener(12L) {
            @Override
            public void onDone(AMApplicationResult am) {
                svProgressHUD.dismiss();
                if (am.somethingToPop) {
                    // Closing is deferred to the popups manager's callback, so the screen stays
                    // until the popups are done.
                    AMPopupsManager popupsManager = new AMPopupsManager(new Runnable() {
                        @Override
                        public void run() {
                            AbstractPhoneModifLineActivity.this.finish();
                        }
                    });
                    popupsManager.start(AbstractPhoneModifLineActivity.this.getActivity());
                } else {
                    AbstractPhoneModifLineActivity.this.finish();
                }
            }
        };

        List<AnimationMarketing.Declencheur> triggers = new ArrayList<>();

        if (puChanged()) {
            Log_Dev.vente.i(AbstractPhoneModifLineActivity.class, "playAmAndFinish", "Le prix de l'article a été changé");
            triggers.add(AnimationMarketing.Declencheur.prix);
        }
        if (qteChanged() || optionChanged()) {
            if (qteChanged()) {
                Log_Dev.vente.i(AbstractPhoneModifLineActivity.class, "playAmAndFinish", "La quantité de l'article a été changée");
            }
            if (optionChanged()) {
                Log_Dev.vente.i(AbstractPhoneModifLineActivity.class, "playAmAndFinish", "Les options de l'article ont été changées");
            }
            triggers.add(AnimationMarketing.Declencheur.article);
        }
        if (triggers.size() > 0) {
            // The label passed to the checker is the class name plus the trigger list, for example
            // "PhoneModifLineActivity [prix, article]".
            CheckAnimationMarketingAuto.getInstance().checkAMs(
                    triggers,
                    "PhoneModifLineActivity " + triggers.toString(),
                    amApplicationListener
            );
        } else {
            svProgressHUD.dismiss();
            finish();
        }
    }


    /**
     * Compares each current characteristic value with the snapshot from initCaracs, using
     * null-safe inequality. Keys that are absent from the snapshot are ignored. If a size value
     * changed from "M" to "L", this returns true.
     */
    protected boolean optionChanged() {
        if (linesCaracsPrev == null || linesCaracsPrev.size() == 0 || articleCaracsFieldsManager == null) {
            return false;
        }
        Map<LMBCaracteristique, Object> currentCaracs = articleCaracsFieldsManager.getMapCaracs();
        for (Map.Entry<LMBCaracteristique, Object> currentCarac : currentCaracs.entrySet()) {
            if (linesCaracsPrev.containsKey(currentCarac.getKey())
                    && ObjectUtils.notEqual(linesCaracsPrev.get(currentCarac.getKey()), currentCarac.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs before the views exist. It must load whatever getArticle and setDatas need.
     */
    protected abstract void loadItem();

    /**
     * Tax preselected in the tax spinner and shown in the locked tax label.
     */
    protected abstract LMBTaxe getOriginalTva();

    /**
     * Runs after the views are bound but before refreshPermissions attaches listeners, so the
     * values written here trigger no watcher.
     */
    protected abstract void setDatas();

    /**
     * Throwing one of these exceptions stops onValidate before the document is saved.
     */
    protected abstract void save() throws ArticleCaracsFieldsManager.FieldEmptyException, ArticleCaracsFieldsManager.CaracCheckException;

    /**
     * Used by playAmAndFinish to decide whether to add the price trigger.
     */
    protected abstract boolean puChanged();

    protected abstract boolean qteChanged();

    /**
     * A null result makes refreshPermissions leave every field in its inflated state.
     */
    protected abstract LMBArticle getArticle();

    /**
     * The line passed to the supervisor permission request.
     */
    protected abstract LMBDocLineStandard getDocLine();


    /**
     * Edits a line that already exists in the document, loaded from the extras that open built
     * from its id.
     */
    public static class PhoneModifLineActivity extends AbstractPhoneModifLineActivity {
        // The first selection event comes from the initial setSelection and must not overwrite the price
        private boolean isFirstSelect = true;
        private List<LMBTarifs> lstTarifs;

        /**
         * Quantity and unit price captured in setDatas. qteChanged and puChanged compare the
         * fields against them.
         */
        BigDecimal oldQte, oldPu;

        protected void loadItem() {
            // checkOptions is passed on to ModifLineDatas.getDatas and is true in this class.
            this.modifLineDatas = ModifLineDatas.getDatas(getIntent(), checkOptions());
        }

        protected boolean checkOptions() {
            return true;
        }

        @Override
        protected LMBTaxe getOriginalTva() {
            return this.modifLineDatas.mainLine.getTva();
        }

        protected void setDatas() {
            oldQte = modifLineDatas.mainLine.getQuantity();
            // The quantity is shown with the article's number of quantity decimals.
            String qteStr = LMBNumberDisplay.getDisplayableNumber(modifLineDatas.mainLine.getQuantity(), modifLineDatas.article.getQteNbDecimales());
            qte.setText(qteStr);

            oldPu = modifLineDatas.mainLine.getPuTtc();

            String strCategorie = this.modifLineDatas.article.getStrCategorie();
            txtCategorie.setText(strCategorie);

            lineLib.setText(modifLineDatas.mainLine.getLibelle());
            // The price is formatted with the line's price decimals and then the currency.
            // puTtc.getPrice parses it back for the amount and for save.
            String value = LMBNumberDisplay.getDisplayableNumber(modifLineDatas.mainLine.getPuTtc(), modifLineDatas.mainLine.getPriceNbDecimales());
            puTtc.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(value));
            commentaire.setText(modifLineDatas.mainLine.getComment());
            // Return lines start with the quantity disabled. handleQuantite then also keeps them
            // locked.
            qte.setEnabled(!modifLineDatas.mainLine.isRetour());

            // Characteristic inputs appear only when the line has a personalisation option or any
            // global personalisation option exists.
            if (this.modifLineDatas.mainLine.hasOptionPersonnalisation() || OptionPersonnalisationVente.anyOptionPersonnalisationGlobale(false)) {
                initCaracs();
            }

            initTarifsSpinner();
        }

        /**
         * The tariff row is shown only when special tariff handling is on and more than one tariff
         * is active. The tariff whose key equals the line's tariff id is preselected before the
         * listener is attached.
         */
        private void initTarifsSpinner() {
            lstTarifs = LMBTarifs.getListTarifsActifs();
            if (!LMBTarifs.isGestionTarifSpecial(true) || lstTarifs.size() <= 1) {
                return;
            }
            layoutTarifs.setVisibility(View.VISIBLE);
            LMBAdvancedSpinnerAdapter<LMBTarifs> adapter = new LMBAdvancedSpinnerAdapter<>(lstTarifs);
            adapter.setBaseLayoutID(R.layout.spinner_base_popup_modif);
            tarifSpinner.setAdapter(adapter);

            for (int i = 0; i < tarifSpinner.getCount(); i++) {
                if (((LMBTarifs) tarifSpinner.getItemAtPosition(i)).getKeyValue() == (modifLineDatas.mainLine.getIdTarif())) {
                    tarifSpinner.setSelection(i);
                    break;
                }
            }
            tarifSpinner.setOnItemSelectedListener(onTarifSelected);
        }

        /**
         * The first event is skipped so that the preselection keeps the line's price. Each later
         * choice writes the article's TTC price for that tariff into the price field. When the
         * price is editable, the watcher then recomputes the amount and marks the discounts for
         * removal.
         */
        private final AdapterView.OnItemSelectedListener onTarifSelected = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (isFirstSelect) {
                    isFirstSelect = false;
                    return;
                }
                LMBTarifs tarifSelected = lstTarifs.get(i);
                BigDecimal puHorsPromo = modifLineDatas.article.getPuTTC(Long.valueOf(tarifSelected.getKeyValue()));
                puTtc.setText(puHorsPromo.toPlainString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        protected boolean displayInfosSupp() {
            return ApplicationTemplate.isGL();
        }

        /**
         * Characteristics are read first, so a failed check throws before anything on the line
         * changes. Then the label is updated, and the quantity is updated only when the line
         * allows it. Price, TVA and comment follow, then the discount removal, which comes after
         * the new price. The tariff is saved last.
         */
        protected void save() throws ArticleCaracsFieldsManager.FieldEmptyException, ArticleCaracsFieldsManager.CaracCheckException {
            if (articleCaracsFieldsManager != null) {
                modifLineDatas.mainLine.setDocLineCaracs(articleCaracsFieldsManager.getLinesCaracs());
            }

            this.modifLineDatas.updateLib(lineLib.getText().toString());
            if (this.modifLineDatas.canEditQte()) {
                BigDecimal qte = GetterUtil.getBigDecimal(this.qte.getText().toString());
                // ExpandMenuHolder may adjust the typed quantity before the document applies it to
                // the line.
                qte = ExpandMenuHolder.checkQteLine(this, qte);
                DocHolder.getInstance().getCurrentDoc().updateQtyOf(this.modifLineDatas.mainLine, qte);
            }

            this.modifLineDatas.updatePuTTC(puTtc.getPrice());
            this.modifLineDatas.updateTVA(taxe);
            this.modifLineDatas.mainLine.setComment(commentaire.getText().toString());

            if (isResetRemises) {
                this.modifLineDatas.removeRemises();
            }
            // This is the same condition that showed the tariff row, so the selected item comes
            // from the tariff adapter.
            if (LMBTarifs.isGestionTarifSpecial(true) && lstTarifs.size() > 1) {
                long tarifSelectedId = ((LMBTarifs) tarifSpinner.getSelectedItem()).getKeyValue();
                this.modifLineDatas.updateTarif(tarifSelectedId);
            }
        }

        @Override
        protected boolean puChanged() {
            // Compares the price captured in setDatas with the value parsed from the field.
            return !RoverCashVariable.BigDecimalUtils.equals(oldPu, puTtc.getPrice());
        }

        @Override
        protected boolean qteChanged() {
            // Compares the quantity captured in setDatas with the quantity text parsed now.
            return !RoverCashVariable.BigDecimalUtils.equals(oldQte, GetterUtil.getBigDecimal(qte.getText().toString()));
        }

        @Override
        protected LMBArticle getArticle() {
            // Returns null until loadItem has run. refreshPermissions relies on this to exit
            // early.
            if (modifLineDatas == null) {
                return null;
            }
            // Loads the full article of the line on every call.
            return modifLineDatas.mainLine.loadFullArticle();
        }

        @Override
        protected LMBDocLineStandard getDocLine() {
            return this.modifLineDatas.mainLine;
        }
    }

    /**
     * Builds a new line from an article passed in the extras. The quantity starts at 1 and the
     * price at the article's TTC price.
     */
    public static class PhoneModifArticleLineActivity extends AbstractPhoneModifLineActivity {

        BigDecimal oldPu;
        private LMBArticle article;
        /**
         * Optional comment and quantity details taken from the extras in loadItem.
         */
        protected String commentaireText;
        protected JSONObject detailsQte;


        /**
         * Reads the article, the optional comment and the optional "details_qte" JSON. If the JSON
         * is invalid, the error is printed and detailsQte stays null, so no details are attached
         * to the new line.
         */
        protected void loadItem() {
            Bundle args = getIntent().getExtras();
            if (args != null) {
                if (args.containsKey(ARTICLE)) {
                    article = args.getParcelable(ARTICLE);
                }
                if (args.containsKey("commentaire")) {
                    commentaireText = args.getString("commentaire", "");
                }
                if (args.containsKey("details_qte")) {
                    String detailsStr = args.getString("details_qte", "");
                    try {
                        this.detailsQte = new JSONObject(detailsStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected LMBTaxe getOriginalTva() {
            return article.getTVA();
        }

        protected void setDatas() {
            // Only the price is snapshotted. qteChanged in this class does not compare anything.
            oldPu = article.getPuTTC();
            String strCategorie = article.getStrCategorie();
            txtCategorie.setText(strCategorie);

            lineLib.setText(article.getLibelle());
            qte.setText(LMBNumberDisplay.getDisplayableNumber(BigDecimal.ONE, article.getQteNbDecimales()));
            String value = LMBNumberDisplay.getDisplayableNumber(article.getPuTTC(), article.getPriceNbDecimales());
            puTtc.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(value));
            commentaire.setText(commentaireText);

            // Focus moves to the price only when the article flag and the seller's right are both
            // present. handlePrice unlocks the price when either one is.
            boolean isPriceEditionActive = article.isVeEditPrix();
            boolean hasPriceEditionRight = VendeurHolder.getCurrentVendeur().canAdminModifierPrixLigne();
            if (isPriceEditionActive && hasPriceEditionRight) {
                puTtc.requestFocus();
            }

            if (article.hasCaracOptionPersonnalisation() || OptionPersonnalisationVente.anyOptionPersonnalisationGlobale(false)) {
                initCaracs();
            }
        }

        /**
         * Characteristics are checked first, with a toast and a rethrow, so onValidate stops
         * before the line exists. The article is then marked as needing no further edits and given
         * the chosen tax as its only sale tax. After that the line is added, its label, comment
         * and quantity details are set and persisted, and the characteristics are attached and
         * persisted in a second write.
         */
        protected void save() throws ArticleCaracsFieldsManager.FieldEmptyException, ArticleCaracsFieldsManager.CaracCheckException {
            LMBDocLineStandard newLine;
            try {
                if (articleCaracsFieldsManager != null) {
                    articleCaracsFieldsManager.getLinesCaracs();
                }
            } catch (ArticleCaracsFieldsManager.FieldEmptyException e) {
                RCToast.makeText(
                        getApplicationContext(),
                        getString(fr.zalritia.core.R.string.champ_option_obligatoire_pas_saisie),
                        Toast.LENGTH_SHORT);
                throw e;
            }
            this.article.setDatasMustBeEdited(false);
            this.article.setValorisationMustBeEdited(false);
            // The chosen tax replaces the article's sale tax list with a single entry.
            this.article.setListeTaxesVente(new ArrayList<>(Collections.singletonList(taxe)));

            BigDecimal puTTC = puTtc.getPrice();
            BigDecimal qte = GetterUtil.getBigDecimal(this.qte.getText().toString());
            String commentaire = this.commentaire.getText().toString();
            // ExpandMenuHolder may adjust the quantity before the line is added.
            qte = ExpandMenuHolder.checkQteLine(this, qte);

            DetailPuObject determinationPu;
            // An edited price is recorded as a manual tariff. Otherwise the article's initial
            // pricing detail is kept.
            if (puChanged() || article == null) {
                determinationPu = new DetailPuObject.TarifManuel(puTTC);
            } else {
                determinationPu = article.getInitialDetailPu();
            }
            DocHolder.getInstance().addDocLineStdImpl(this.article, puTTC, determinationPu, qte, commentaire, null);

            // Relies on addDocLineStdImpl appending the new line at the end of the document's
            // content list.
            newLine = createDocLine(DocHolder.getInstance().getCurrentDoc());
            // The label is stored on the line only when it differs from the article's own label.
            if (!lineLib.getText().toString().equals(article.getLibelle())) {
                newLine.setLibelle(lineLib.getText().toString());
            }
            if (detailsQte != null && newLine instanceof LMBDocLineVente) {
                ((LMBDocLineVente) newLine).setDetailsQte(new DetailsQte(detailsQte));
            }
            // Persisted once here so the label and details are saved before the characteristics
            // are handled.
            newLine.updateRowInDatabase();

            List<DocLineCarac> lstCharac = new ArrayList<>();
            // Characteristics are checked before the line is added, so errors here are not
            // expected; they are still caught. The toast is posted to the main looper.
            try {
                if (articleCaracsFieldsManager != null) {
                    lstCharac.addAll(articleCaracsFieldsManager.getLinesCaracs());
                }
                if (!lstCharac.isEmpty()) {
                    newLine.setDocLineCaracs(lstCharac);
                }
                // Second write after the characteristics are attached. Only after it succeeds is
                // the added-article toast shown and the article posted to the displayer.
                newLine.updateRowInDatabase();
                UiUtils.displayToastAddArticle(this, this.article);
                LMBDisplayerManager.getInstance().post(this.article);

            } catch (ArticleCaracsFieldsManager.FieldEmptyException e) {
                new Handler(Looper.getMainLooper()).post(() ->
                        RCToast.makeText(
                                getApplicationContext(),
                                getString(fr.zalritia.core.R.string.champ_option_obligatoire_pas_saisie),
                                Toast.LENGTH_SHORT));
                e.printStackTrace();
            } catch (ArticleCaracsFieldsManager.CaracCheckException e) {
                e.printStackTrace();
            }
        }

        /**
         * Takes the last content line, for example index 3 when the list holds 4 lines. It sets
         * the comment on that line only when the comment is non-empty.
         */
        private LMBDocLineStandard createDocLine(LMDocument document) {
            String comment = commentaire.getText().toString();
            LMBDocLineStandard newLine = document.getContentLine(document.getContentList().size() - 1);

            if (!comment.isEmpty()) {
                newLine.setComment(comment);
            }

            return newLine;
        }

        @Override
        protected boolean puChanged() {
            return !RoverCashVariable.BigDecimalUtils.equals(oldPu, puTtc.getPrice());
        }

        @Override
        protected LMBArticle getArticle() {
            return this.article;
        }

        /**
         * The line does not exist yet, so an unsaved sale line is built for the permission
         * request. It uses the current document's key, calculation mode, next line number, tariff
         * and zone, along with the screen's price, quantity and comment. The pricing detail
         * follows the same rule as save.
         */
        @Override
        protected LMBDocLineStandard getDocLine() {
            LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
            BigDecimal puTTC = new BigDecimal(puTtc.getPrice().toString().replace(",", "."));
            DetailPuObject determinationPu;
            if (puChanged() || article == null) {
                determinationPu = new DetailPuObject.TarifManuel(puTTC);
            } else {
                determinationPu = article.getInitialDetailPu();
            }
            LMBDocLineVente result = new LMBDocLineVente(
                    currentDoc.getKeyValue(),
                    currentDoc.getModeCalcul(),
                    article,
                    puTTC,
                    determinationPu,
                    GetterUtil.getBigDecimal(qte.getText().toString()),
                    commentaire.getText().toString(),
                    article.getTaxes(),
                    currentDoc.getNextNumLine(),
                    currentDoc.getIdTarif(),
                    currentDoc.getIdZone());
            return result;
        }

        @Override
        protected boolean qteChanged() {
            // Always true, so validating a new article line always adds the article trigger in
            // playAmAndFinish.
            return true;
        }
    }
}
