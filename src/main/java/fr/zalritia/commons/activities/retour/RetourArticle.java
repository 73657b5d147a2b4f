/*
 * Runs the sale-return screen. A sale barcode is typed, scanned by camera or passed in the
 * launching intent, and handed to RetourCreateProcess, whose callbacks answer with popups, a
 * progress HUD or the list of the sale's lines. Each line's return quantity is edited with a
 * plus/minus control in DocLinesRetourAdapter and stored negated on its DocLinesHolder, and
 * reasons are set for all lines from the top spinner or line by line. Retourner and Tout retourner
 * both end in the process's onRetourExecuted, and a successful result sets result code 13 and
 * closes the activity. A scan must come before validation, since only onCodeBarreScanned creates
 * retourProcess.
 */
package fr.zalritia.commons.activities.retour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.componants.LessOrMoreCase;
import fr.zalritia.commons.graphics.componants.LessOrMoreTotalLayout;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.graphics.spinners.SimpleSpinnerAdapter;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.compta.Arrondis;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMBVentesMotifsRetour;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.process.retourArticle.DocLinesHolder;
import fr.zalritia.core.process.retourArticle.GetVenteSource;
import fr.zalritia.core.process.retourArticle.RetourCreateProcess;
import fr.zalritia.core.process.retourArticle.RetourResult;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Screen logic hosted by an activity, with one instance per screen. It holds the view set, the
 * loaded lines and the process of the last scan.
 */
public class RetourArticle {

    /**
     * Intent extra holding the barcode of the sale to return. When it is present and not blank,
     * the screen searches it at once.
     */
    public static final String CODE_BARRE_VENTE_RETOUR = "code_barre_vente_retour";
    public static final int CODE_RETOUR_REQUEST = 12; //Identifiant arbitraire de la requête vers l'activité de retour
    public static final int CODE_RETOUR_RESULT = 13; //Identifiant arbitraire d'un ResultCode pour lequel on retourne au panier
    /**
     * Host activity, used for resources, popups, the result code and finishing.
     */
    private Activity activity;
    /**
     * Root that receives the three step views. In tab mode it is the caller's container, otherwise
     * a layout created in getContentLayout.
     */
    private LinearLayout container;

    /**
     * Views of the current orientation, shared by the listeners, the adapter and the button-state
     * logic.
     */
    private IRetourArticle iRetourArticle;
    /**
     * Lines of the loaded sale as handed over in executeRetour. The list is empty until then, so
     * listQteEmpty returns true at start.
     */
    private List<DocLinesHolder> docLinesRetour = new ArrayList<>();
    private DocLinesRetourAdapter adapter;
    /**
     * Process of the latest scan. Each scan replaces it, and onValidate needs one to exist.
     */
    private RetourCreateProcess retourProcess;
    /**
     * True when the screen was opened with a sale barcode in its intent. Closing the error popups
     * then also closes the activity.
     */
    private boolean retourFromOutside = false;
    /**
     * Becomes false as soon as one loaded line's article refuses returns, and that keeps Tout
     * retourner disabled.
     */
    private boolean canToutRetourner = true;
    /**
     * Reasons loaded once at construction. Spinner position p maps to index p - 1, because
     * position 0 is the prompt text.
     */
    private List<LMBVentesMotifsRetour> motifsRetours;

    public RetourArticle(Activity realActivity) {
        this.activity = realActivity;
        motifsRetours = LMBVentesMotifsRetour.getMotifs();
    }

    public String getTitle() {
        return activity.getResources().getString(R.string.retour_articles);
    }

    /**
     * Builds the screen and returns its root. Order matters: container must be set before
     * initViews adds the step views to it, the views must exist before listeners and adapter are
     * attached, and the intent barcode is searched last so that results find the adapter ready.
     */
    public View getContentLayout(LinearLayout container_) {
        if (CommonsCore.isTabMode()) {
            this.container = container_;
        } else {
            // Outside tab mode the views go into a fresh full-size layout, which the caller
            // receives as the return value.
            this.container = new LinearLayout(activity);
            container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        initViews(LayoutInflater.from(activity), container_);
        initListeners();

        initAdapter();


        Intent inputIntent = activity.getIntent();
        String codeBarreVenteRetour = inputIntent.getStringExtra(CODE_BARRE_VENTE_RETOUR);
        // A blank or absent extra, as when open is called with a null sale, leaves the scan step
        // waiting for input.
        retourFromOutside = StringUtils.isNotBlank(codeBarreVenteRetour);
        if (retourFromOutside) {
            onCodeBarreScanned(codeBarreVenteRetour);
        }

        return container;
    }

    private void initViews(LayoutInflater layoutInflater, ViewGroup container_) {
        // The tab-mode flag picks the landscape or portrait view set.
        iRetourArticle = IRetourArticle.get(layoutInflater, container_);
        // Reasons show only when the setting is on and at least one reason exists. INVISIBLE keeps
        // their room in the layout, while the per-line spinner uses GONE.
        boolean gestionMotif = RoverCashVariableInstance.GESTION_MOTIFS_RETOUR.get() && !motifsRetours.isEmpty();
        iRetourArticle.txtMotifRetour.setVisibility(gestionMotif ? View.VISIBLE : View.INVISIBLE);
        iRetourArticle.spinnerMotifs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Position 0 is the prompt entry, so picking it changes nothing.
                if (pos <= 0) {
                    return;
                }
                // Restores the normal label and black colour, undoing the red error text set when
                // a result reports a missing reason.
                iRetourArticle.txtMotifRetour.setText(R.string.renseigner_motif_retour);
                iRetourArticle.txtMotifRetour.setTextColor(ContextCompat.getColor(activity, R.color.noir));
                // For example, pos 2 maps to motifsRetours.get(1). Its id is then written to every
                // loaded line and replaces any reason picked line by line.
                long idMotif = motifsRetours.get(pos - 1).getKeyValue();
                for (DocLinesHolder docLine : docLinesRetour) {
                    docLine.setIdMotifRetour(idMotif);
                }
                // Refreshes the rows so their own spinners show the new reason.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        iRetourArticle.spinnerMotifs.setVisibility(gestionMotif ? View.VISIBLE : View.INVISIBLE);
        // The prompt comes first, so list positions are one more than reason indexes.
        List<Object> motifs = new ArrayList<>();
        motifs.add(activity.getString(R.string.motif_retour));
        motifs.addAll(motifsRetours);
        SimpleSpinnerAdapter spinneradapter = new SimpleSpinnerAdapter(activity.getLayoutInflater(), iRetourArticle.spinnerMotifs, motifs);
        spinneradapter.build();

        // With exactly one reason the choice is fixed: the spinner is dimmed, disabled and set to
        // that reason at position 1.
        if (motifsRetours.size() == 1) {
            iRetourArticle.spinnerMotifs.setAlpha(0.4f);
            iRetourArticle.spinnerMotifs.setEnabled(false);
            iRetourArticle.spinnerMotifs.setSelection(1);
        }

        // All three steps are added at once, and later code switches between them by visibility.
        container.addView(iRetourArticle.retour1);
        container.addView(iRetourArticle.retour2);
        container.addView(iRetourArticle.noResult);


    }
    /**
     * Wires the scan step and both return buttons. Every search path, whether camera, keyboard
     * action or Validate, ends in onCodeBarreScanned.
     */
    private void initListeners() {
        iRetourArticle.barcode.setOnClickListener(new PerformedClickListener(Log_User.Element.RETOUR_ARTICLE_SCANNER) {
            @Override
            public void performClick(View v) {
                // A camera read takes the same path as a typed barcode.
                ScannerUtils.startCamera(activity, codeBarre -> onCodeBarreScanned(codeBarre));
            }
        });

        iRetourArticle.txtBarcode.requestFocus();
        // Validate is usable only while the field holds non-blank text. For example, spaces alone
        // keep it disabled at half opacity.
        iRetourArticle.txtBarcode.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtils.isNotBlank(s)) {
                    iRetourArticle.btnValidate.setEnabled(true);
                    iRetourArticle.btnValidate.setAlpha(1f);
                } else {
                    iRetourArticle.btnValidate.setEnabled(false);
                    iRetourArticle.btnValidate.setAlpha(0.5f);
                }
            }
        });
        // Only actions that carry a key event start a search, and only the DONE case also logs the
        // entry. Returning false lets the editor's default action handling run.
        iRetourArticle.txtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if (event != null && actionId == EditorInfo.IME_ACTION_DONE
                    && StringUtils.isNotBlank(iRetourArticle.txtBarcode.getText().toString())) {
                onCodeBarreScanned(GetterUtil.getString(v.getText()));
                Log_User.logSaisie(Log_User.Element.RETOUR_ARTICLE_CODE_BARRE, GetterUtil.getString(v.getText()));

            }
            // Toute action clavier accompagnée d'un événement lance aussi la recherche
            if(event != null && actionId != EditorInfo.IME_ACTION_DONE && StringUtils.isNotBlank(iRetourArticle.txtBarcode.getText().toString())) {
                onCodeBarreScanned(GetterUtil.getString(v.getText()));
            }
            return false;
        });
        // Searches the typed barcode after logging it, and ignores a blank field.
        iRetourArticle.btnValidate.setOnClickListener(new PerformedClickListener(Log_User.Element.RETOUR_ARTICLE_VALIDER) {
            @Override
            public void performClick(View v) {
                if (StringUtils.isNotBlank(iRetourArticle.txtBarcode.getText())) {
                    String string = GetterUtil.getString(iRetourArticle.txtBarcode.getText());
                    Log_User.logSaisie(Log_User.Element.RETOUR_ARTICLE_CODE_BARRE, string);
                    onCodeBarreScanned(string);
                }
            }
        });

        // Validates with the quantities chosen line by line.
        iRetourArticle.btnRetourner.setOnClickListener(new PerformedClickListener(Log_User.Element.RETOUR_ARTICLE_RETOURNER) {
            @Override
            public void performClick(View v) {
                onValidate();
            }
        });

        // Fills every line whose article allows returns with its full remaining quantity, then
        // validates. This button is enabled only while all quantities are zero, so it never
        // overwrites an earlier choice.
        iRetourArticle.btnRetournerTout.setOnClickListener(new PerformedClickListener(Log_User.Element.RETOUR_ARTICLE_RETOURNER_TOUT) {
            @Override
            public void performClick(View v) {
                for (int i = 0; i < docLinesRetour.size(); i++) {
                    DocLinesHolder holder = docLinesRetour.get(i);
                    if (holder.getDocLineOrigine().getArticle().getVeAllowRetours()) {
                        // For example, quantity 3 with 1 already returned gives 2, stored as -2.
                        // The abs call makes the result independent of the sign of the difference.
                        BigDecimal retournable = holder.getDocLineRetour().getQuantity().subtract(holder.getDocLineRetour().getQteRetour()).abs();
                        holder.setQte(retournable.negate());
                    }
                }
                onValidate();
            }
        });

    }

    /**
     * Starts with an empty list that notifyAdapter later replaces, and sets the first button
     * states.
     */
    private void initAdapter() {
        adapter = new DocLinesRetourAdapter(activity, new ArrayList<>());
        iRetourArticle.listeProduits.setAdapter(adapter);
        setBtn();
    }

    /**
     * Each scan builds a new process and a new callback object, and the callback keeps its own
     * progress HUD.
     */
    private void onCodeBarreScanned(String txtScanned) {
        retourProcess = RetourCreateProcess.create(txtScanned, new RetourCreateProcess.IRetourCreateProcess() {
            // Created on the first showProgress call and reused by later calls from the same
            // process.
            private LMBSVProgressHUD progress;

            @Override
            public void onResult(RetourResult retourResult) {
                if (retourResult.aucunArticleRetour) {
                    Log_Dev.retourArticle.i(GetVenteSource.class, "searchLMB", "Aucun article retournable sur la vente " + txtScanned);
                    hideProgress();
                    MessagePopupNice m = new MessagePopupNice(activity.getString(R.string.message_aucun_article_retournable_ticket), activity.getString(R.string.warning));
                    m.setValidateButtonText(activity.getString(R.string.fermer));
                    m.show(activity);
                } else if (retourResult.venteSourceNotFound) {
                    Log_Dev.retourArticle.i(RetourArticle.class, "searchLMB", "Vente non trouvée " + txtScanned);

                    showNoresult();
                    // Without an error message the popup body is an empty string.
                    MessagePopupNice.show(activity, retourResult.errorMessage != null ? retourResult.errorMessage.get(activity) : "", "Erreur")
                            .setOnDismissListener(new Runnable() {
                                @Override
                                public void run() {
                                    // When the screen was opened with a sale barcode, dismissing
                                    // the popup closes the activity.
                                    if (retourFromOutside) {
                                        activity.finish();
                                    }
                                }
                            });
                } else if (!retourResult.controleExterne.getSuccess()) {
                    Log_Dev.retourArticle.i(GetVenteSource.class, "searchLMB", "Contrôle externe KO pour la vente " + txtScanned);
                    MessagePopupNice.show(activity, retourResult.controleExterne.getMessage(), activity.getResources().getString(R.string.warning))
                            .setOnValidateListener(new MessagePopupNice.OnMessagePopupValidatedListener() {
                                @Override
                                public void onValidated() {
                                    if (retourFromOutside) {
                                        activity.finish();
                                    }
                                }
                            });
                } else if (retourResult.motifRetourEmpty) {
                    String erreur = activity.getString(R.string.renseigner_motif_retour_pour_valider);
                    iRetourArticle.txtMotifRetour.setText(erreur);
                    iRetourArticle.txtMotifRetour.setTextColor(ContextCompat.getColor(activity, android.R.color.holo_red_light));
                    MessagePopupNice.show(activity, erreur, activity.getResources().getString(R.string.warning));
                } else if (retourResult.success) {
                    Log_Dev.retourArticle.i(GetVenteSource.class, "searchLMB", "Vente " + txtScanned + " retournable");
                    // A returnable sale sends the user back to the basket with result code 13.
                    returnToPanier();
                } else {
                    Log_Dev.retourArticle.i(GetVenteSource.class, "searchLMB", "Resultat inconnu pour la vente " + txtScanned);
                    // Any other outcome closes the activity without setting a result code.
                    activity.finish();
                }
            }

            // Passes the user's yes or no to the process. Closing the popup answers false, the
            // same as No.
            @Override
            public void onDifferentClient(Utils.BooleanListener listener) {
                YesNoPopupNice yNPN = new YesNoPopupNice(activity.getString(R.string.retour_client_different_ask_mettre_en_attente), activity.getString(R.string.warning));
                yNPN.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean accept) {
                        listener.run(accept);
                    }
                });
                yNPN.setOnCloseListener(new Runnable() {
                    @Override
                    public void run() {
                        listener.run(false);
                    }
                });
                yNPN.setNoButtonText(activity.getResources().getString(R.string.no));
                yNPN.setYesButtonText(activity.getResources().getString(R.string.yes));
                yNPN.show(activity);
            }

            // Shows the late-return and customer-change warnings together, then makes the
            // process's list the screen's list.
            @Override
            public void executeRetour(List<DocLinesHolder> lst, RetourResult retourResult) {
                List<String> messages = new ArrayList<>();
                if (retourResult.isHorsDelai) {
                    messages.add(activity.getString(R.string.date_limite_retour_depasse));
                }
                if (retourResult.clientDifferent && retourResult.newClient != null) {
                    messages.add(activity.getString(R.string.vente_encours_associe_client, retourResult.newClient.getLibelle()));
                }
                chainMessages(messages);
                // The field takes the process's list itself, and notifyAdapter then gives the
                // adapter its own copy.
                docLinesRetour = lst;
                notifyAdapter();
            }

            // For example, messages A and B give the text <br/>A<br/>B. An empty list shows no
            // popup.
            private void chainMessages(List<String> list) {
                if (list.isEmpty()) {
                    return;
                }
                String message = "";
                for (String m : list) {
                    message += "<br/>" + m;
                }
                MessagePopupNice.show(activity, message, activity.getResources().getString(R.string.warning));
            }

            @Override
            public void showProgress(String s) {
                // The keyboard is hidden so it does not cover the progress HUD.
                KeyboardUtils.hideKeyboard(activity);
                if (progress == null) {
                    progress = new LMBSVProgressHUD(activity);
                }
                progress.showTest(activity, false, s);
            }

            @Override
            public void showMessage(String message) {
                MessagePopupNice.show(activity, message, activity.getResources().getString(R.string.information));
            }

            // Does nothing if no HUD was created yet.
            @Override
            public void hideProgress() {
                if (progress != null) progress.dismiss();
            }

            @Override
            public Context getContext() {
                return activity;
            }
        });
    }

    /**
     * Runs the process step for the chosen quantities. retourProcess exists whenever the buttons
     * are visible, because the lines come from a scan.
     */
    private void onValidate() {
        retourProcess.onRetourExecuted();
    }

    private void notifyAdapter() {
        // The adapter shows a copy of the list holding the same line objects, so quantity edits
        // made through the adapter are seen by listQteEmpty, while the process drops the unchosen
        // lines from its own list on its thread. An empty list means every article was already
        // returned, so the no-result view is shown with that text; else the sale's lines and their
        // Retourner / Tout retourner take the scan's place.
        adapter.docLines = new ArrayList<>(docLinesRetour);
        if (adapter.docLines.isEmpty()) {
            showNoDocLineCanBeReturned();
        } else {
            iRetourArticle.retour1.setVisibility(View.GONE);
            iRetourArticle.retour2.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            // Recomputed on every load: a single line whose article refuses returns disables Tout
            // retourner.
            canToutRetourner = true;
            for (DocLinesHolder docLinesHolder : docLinesRetour) {
                if (!docLinesHolder.getDocLineOrigine().getArticle().getVeAllowRetours()) {
                    canToutRetourner = false;
                    break;
                }
            }
            setBtn();
        }
    }

    /**
     * Reuses the no-result view, with a text saying every article has already been returned.
     */
    private void showNoDocLineCanBeReturned() {
        showNoresult();
        TextView text = this.iRetourArticle.noResult.findViewById(R.id.no_result_text);
        text.setText(R.string.tous_articles_deja_retourne);
    }

    /**
     * Posts the view switch to the UI thread, so callers on any thread can use it.
     */
    private void showNoresult() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iRetourArticle.retour1.setVisibility(View.GONE);
                iRetourArticle.retour2.setVisibility(View.GONE);
                iRetourArticle.noResult.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Entry point for starting a return. It refuses with a popup when the sale already has a
     * pending return or when the current document is itself a return. Otherwise it starts the
     * return activity for a result with request code 12, adding the sale barcode only when a sale
     * is given.
     */
    public static void open(Activity context, LMBVente vente) {
        if (vente != null && DocumentUtils.hasVenteRetourEnAttente(vente)) {
            MessagePopupNice m = new MessagePopupNice(context.getString(R.string.retour_deja_enattente), context.getResources().getString(R.string.warning));
            m.setValidateButtonText(context.getResources().getString(R.string.fermer));
            m.show(context);
            return;
        }

        LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
        if (currentDoc != null && currentDoc.isRetour()) {
            MessagePopupNice m = new MessagePopupNice(context.getString(R.string.retour_deja_encours), context.getResources().getString(R.string.warning));
            m.setValidateButtonText(context.getResources().getString(R.string.fermer));
            m.show(context);
            return;
        }

        // The activity class comes from ActivityBridge, so this shared code does not name it
        // directly.
        Intent intent = new Intent(context, ActivityBridge.getInstance().getRetourActivity());
        if (vente != null) {
            intent.putExtra(CODE_BARRE_VENTE_RETOUR, vente.getCodeBarre());
        }
        context.startActivityForResult(intent, RetourArticle.CODE_RETOUR_REQUEST);
    }

    /**
     * Inflates the scan, articles and no-result views and finds their widgets by the IDs its
     * subclasses return. The base constructor calls the abstract ID methods, so overrides must
     * return constants and never read subclass fields, which are not yet set at that point.
     */
    private static abstract class IRetourArticle {

        private View retour1;
        private View retour2;
        private View noResult;

        private Button btnValidate;
        private View barcode;
        private EditText txtBarcode;

        private Button btnRetourner;
        private Button btnRetournerTout;

        private TextView txtMotifRetour;
        private ListView listeProduits;
        private Spinner spinnerMotifs;

        protected abstract int layoutScanID();

        protected abstract int layoutArticlesID();

        protected abstract int buttonValidateID();

        protected abstract int buttonRetournerID();

        protected abstract int buttonRetournerToutID();

        protected abstract int txtMotifRetourID();

        protected abstract int spinnerMotifsID();

        protected abstract int barcodeID();

        protected abstract int txtBarcodeID();

        protected abstract int listeProduitsID();


        private static IRetourArticle get(LayoutInflater layoutInflater, ViewGroup container) {
            // Tab mode picks the landscape variant, and every other case picks portrait.
            return CommonsCore.isTabMode() ? new IRetourArticlePaysage(layoutInflater, container) : new IRetourArticlePortrait(layoutInflater, container);
        }

        private IRetourArticle(LayoutInflater layoutInflater, ViewGroup container) {
            // Inflates with the container for layout parameters without attaching, since initViews
            // adds the views itself.
            retour1 = layoutInflater.inflate(this.layoutScanID(), container, false);
            retour2 = layoutInflater.inflate(this.layoutArticlesID(), container, false);
            noResult = layoutInflater.inflate(R.layout.no_result, container, false);
            btnValidate = retour1.findViewById(buttonValidateID());
            barcode = retour1.findViewById(barcodeID());
            txtBarcode = retour1.findViewById(txtBarcodeID());
            btnRetourner = retour2.findViewById(buttonRetournerID());
            btnRetournerTout = retour2.findViewById(buttonRetournerToutID());
            txtMotifRetour = retour2.findViewById(txtMotifRetourID());
            listeProduits = retour2.findViewById(listeProduitsID());
            spinnerMotifs = retour2.findViewById(spinnerMotifsID());
        }

        /**
         * Shares the scan layout and every widget ID with the landscape variant, and differs only
         * in the articles layout.
         */
        private static class IRetourArticlePortrait extends IRetourArticle {

            private IRetourArticlePortrait(LayoutInflater layoutInflater, ViewGroup container) {
                super(layoutInflater, container);
            }

            @Override
            protected int layoutScanID() {
                return R.layout.retour_produit_scan_paysage;
            }

            @Override
            protected int layoutArticlesID() {
                return R.layout.retour_produit_articles_portrait;
            }

            @Override
            protected int buttonValidateID() {
                return R.id.retour_btn_validate;
            }

            @Override
            protected int buttonRetournerID() {
                return R.id.p_produit_retourner;
            }

            @Override
            protected int buttonRetournerToutID() {
                return R.id.p_produit_tout_retourner;
            }

            @Override
            protected int txtMotifRetourID() {
                return R.id.txtMotifRetour;
            }

            @Override
            protected int spinnerMotifsID() {
                return R.id.spinner_motifs;
            }

            @Override
            protected int barcodeID() {
                return R.id.barcode_layout;
            }

            @Override
            protected int txtBarcodeID() {
                return R.id.edt_barcode;
            }

            @Override
            protected int listeProduitsID() {
                return R.id.p_list_retour_produit;
            }
        }

        /**
         * Landscape variant, used in tab mode.
         */
        private static class IRetourArticlePaysage extends IRetourArticle {

            private IRetourArticlePaysage(LayoutInflater layoutInflater, ViewGroup container) {
                super(layoutInflater, container);
            }

            @Override
            protected int layoutScanID() {
                return R.layout.retour_produit_scan_paysage;
            }

            @Override
            protected int layoutArticlesID() {
                return R.layout.retour_produit_articles_paysage;
            }

            @Override
            protected int buttonValidateID() {
                return R.id.retour_btn_validate;
            }

            @Override
            protected int buttonRetournerID() {
                return R.id.p_produit_retourner;
            }

            @Override
            protected int buttonRetournerToutID() {
                return R.id.p_produit_tout_retourner;
            }

            @Override
            protected int txtMotifRetourID() {
                return R.id.txtMotifRetour;
            }

            @Override
            protected int spinnerMotifsID() {
                return R.id.spinner_motifs;
            }

            @Override
            protected int barcodeID() {
                return R.id.barcode_layout;
            }

            @Override
            protected int txtBarcodeID() {
                return R.id.edt_barcode;
            }

            @Override
            protected int listeProduitsID() {
                return R.id.p_list_retour_produit;
            }
        }
    }

    /**
     * Shows the loaded lines, one row per line, each with a quantity editor, prices and a line
     * reason. Rows are recycled through their tag, and each newly inflated row builds its spinner
     * items once.
     */
    private class DocLinesRetourAdapter extends BaseAdapter {
        private Activity activity;
        /**
         * Replaced by notifyAdapter with a copy that holds the same line objects.
         */
        private List<DocLinesHolder> docLines;

        private DocLinesRetourAdapter(Activity activity, List<DocLinesHolder> docLines) {
            this.activity = activity;
            this.docLines = docLines;
        }

        @Override
        public int getCount() {
            return docLines.size();
        }

        @Override
        public DocLinesHolder getItem(int i) {
            return docLines.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        /**
         * Binds one line: label, absolute quantity, prices, quantity bounds and step, text size,
         * enabled state and reason spinner.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final DocLineRetourHolder holder;
            // A view is reused only if its tag holds a row holder, otherwise a new row is
            // inflated.
            if (view == null || view.getTag() == null) {
                view = LayoutInflater.from(activity).inflate(CommonsCore.isTabMode() ? R.layout.retour_produit_item_article_and_qte_paysage : R.layout.retour_produit_item_article_and_qte_portrait, viewGroup, false);
                holder = new DocLineRetourHolder();
                holder.txtLib = view.findViewById(R.id.retour_lib);
                holder.croixQty = view.findViewById(R.id.x);
                holder.txtQte = view.findViewById(R.id.retour_qte);
                holder.txtPrix = view.findViewById(R.id.retour_prix_promo);
                holder.txtPrixBarre = view.findViewById(R.id.retour_prix_barre);
                holder.lessMore = view.findViewById(R.id.retour_less_more);
                holder.containerSpinnerMotifs = view.findViewById(R.id.container_motifs_retour);
                holder.articleInconnu = view.findViewById(R.id.retour_inconnu);
                holder.spinnerMotifs = view.findViewById(R.id.spinner_motifs_line);
                // The line spinner is hidden when no reasons exist, and it is dimmed and disabled
                // when exactly one exists.
                holder.spinnerMotifs.setVisibility(motifsRetours.isEmpty() ? View.GONE : View.VISIBLE);
                if (motifsRetours.size() == 1) {
                    holder.spinnerMotifs.setAlpha(0.4f);
                    holder.spinnerMotifs.setEnabled(false);
                }
                List<Object> motifs = new ArrayList<>();
                motifs.add(activity.getString(R.string.motif_retour));
                motifs.addAll(motifsRetours);
                SimpleSpinnerAdapter spinneradapter = new SimpleSpinnerAdapter(activity.getLayoutInflater(), holder.spinnerMotifs, motifs);
                spinneradapter.build();

                view.setTag(holder);
            } else {
                holder = (DocLineRetourHolder) view.getTag();
            }
            final DocLinesHolder docLinesHolder = docLines.get(position);
            LMBDocLineVente line = docLinesHolder.getDocLineRetour();
            holder.txtLib.setText(line.getLibelle());
            // Quantities are stored negative, and rows show the absolute value, so -2 shows as 2.
            final BigDecimal qte = docLinesHolder.getQte();
            holder.txtQte.setText((qte.abs().toPlainString()));
            holder.txtPrix.setText(line, false);
            // For discounted lines, the struck-through price shows the line's own price and the
            // main price becomes the discounted unit price, recomputed from the original line in
            // the document's current calculation mode.
            if (line.haveRemise()) {
                boolean modeTTC = DocHolder.getInstance().getCurrentModeCalcul() == LMDocument.MODE_CALCUL.TTC;
                holder.txtPrixBarre.setVisibility(View.VISIBLE);
                holder.txtPrixBarre.setText(line, false);
                holder.txtPrixBarre.setPaintFlags(holder.txtPrixBarre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                BigDecimal remiseSurMontantTotal;
                BigDecimal montantAvantRemise;
                if (modeTTC) {
                    remiseSurMontantTotal = docLinesHolder.getDocLineOrigine().getTotalRemiseAmtTTC();
                    montantAvantRemise = docLinesHolder.getDocLineOrigine().getMontantTtcSansRemise();
                } else {
                    remiseSurMontantTotal = docLinesHolder.getDocLineOrigine().getTotalRemiseHt();
                    montantAvantRemise = docLinesHolder.getDocLineOrigine().getMontantHtSansRemise();
                }
                BigDecimal montantApresRemise = Arrondis.substract(montantAvantRemise, remiseSurMontantTotal);
                // For example, 30 before discount, a discount of 6 and a quantity of 3 give (30 -
                // 6) / 3 = 8.
                BigDecimal pu = Arrondis.divide(montantApresRemise, docLinesHolder.getDocLineOrigine().getQuantity());
                holder.txtPrix.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(pu));
            } else {
                holder.txtPrixBarre.setVisibility(View.GONE);
                holder.txtPrix.setText(line, false);
            }

            // Reads the number after the first space of the total label, and at 10 or more both
            // quantity texts shrink to 16. The label must hold at least two space-separated words,
            // the second parseable as a number.
            TextView qteTotal = view.findViewById(R.id.qte_total);
            String mText = qteTotal.getText().toString();
            String[] mTextSplit = mText.split(" ");
            if (Double.parseDouble(mTextSplit[1]) >= 10) {
                holder.lessMore.setTextSize(16);
                qteTotal.setTextSize(16f);
            }

            LMBDocLineVente docLine = docLinesHolder.getDocLineOrigine();
            holder.lessMore.setNb(qte.abs());
            // The step follows the article's decimals: 2 decimals give 0.01, and 0 decimals give
            // 1.
            holder.lessMore.setStep(BigDecimal.ONE.movePointLeft(docLine.getQteNbDecimales()));
            // The upper bound is what remains unreturned on the original line, as an absolute
            // value. For example, 5 sold and 2 returned allow at most 3.
            BigDecimal maxAvailable = docLinesHolder.getDocLineOrigine().getQuantity().subtract(docLinesHolder.getDocLineOrigine().getQteRetour());
            holder.lessMore.setMax(maxAvailable.abs());
            holder.lessMore.setMin(BigDecimal.ZERO);

            // The decimal keyboard is used only for articles whose quantities have decimals.
            if (docLinesHolder.getDocLineOrigine().getQteNbDecimales() > 0) {
                holder.lessMore.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            // A new listener is set on each bind, so the position and holder match the row being
            // shown.
            holder.lessMore.setOnValueEditedListener(new LessOrMoreCase.OnValueEditedListener() {
                @Override
                public void onIncremented(BigDecimal nb) {
                    onChange(position, nb);
                }

                @Override
                public void onDecremented(BigDecimal nb) {
                    onChange(position, nb);
                }

                private void onChange(int position, BigDecimal nb) {
                    // Stores the value negated on the shared line object, then refreshes the
                    // button states, so Retourner turns on as soon as one quantity is above zero.
                    docLines.get(position).setQte(nb.negate());
                    holder.txtQte.setText(String.valueOf(nb));
                    // The reason row appears only for a quantity above zero while the setting is
                    // on.
                    boolean gestionMotif = RoverCashVariableInstance.GESTION_MOTIFS_RETOUR.get() && nb.compareTo(BigDecimal.ZERO) > 0;
                    holder.containerSpinnerMotifs.setVisibility(gestionMotif ? View.VISIBLE : View.GONE);
                    setBtn();
                }
            });
            // Only fractional maxima with long text shrink. For example, 2.500 is not whole and
            // has five characters, so it goes to 12, while 2.000 compares equal to 2 and keeps its
            // size.
            if (new BigDecimal(maxAvailable.intValue()).compareTo(maxAvailable) != 0) {
                if (maxAvailable.toPlainString().length() > 4) {
                    holder.lessMore.setTextSize(12);
                    qteTotal.setTextSize(12f);
                }
            }

            // Lines whose article refuses returns are dimmed. The unknown-article marker appears
            // only when such a line also reports isArticleNotOnLMB.
            boolean canBeReturned = docLinesHolder.getDocLineOrigine().getArticle().getVeAllowRetours();
            holder.setEnable(canBeReturned);
            if (!canBeReturned && docLinesHolder.getDocLineOrigine().isArticleNotOnLMB()) {
                holder.articleInconnu.setVisibility(View.VISIBLE);
            } else {
                holder.articleInconnu.setVisibility(View.GONE);
            }
            // A fresh GestionMotif on each bind resets canChange, so each bind skips only its own
            // first callback.
            new GestionMotif(holder, docLinesHolder, qte);
            return view;
        }


        /**
         * Binds the line's reason spinner to its DocLinesHolder and shows the reason already
         * stored there.
         */
        private class GestionMotif {

            /**
             * False until the first selection callback after this bind has arrived.
             */
            private boolean canChange = false;

            private GestionMotif(DocLineRetourHolder holder, DocLinesHolder docLinesHolder, BigDecimal qte) {
                // The reason row is shown only for a non-zero quantity while the setting is on.
                boolean gestionMotif = RoverCashVariableInstance.GESTION_MOTIFS_RETOUR.get() && qte.abs().compareTo(BigDecimal.ZERO) > 0;
                holder.containerSpinnerMotifs.setVisibility(gestionMotif ? View.VISIBLE : View.GONE);
                holder.spinnerMotifs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                        // The first selection callback after binding is ignored when it only shows
                        // the line's stored reason, so the selection set just below does not write
                        // back to the line. Other picks change the line's reason.
                        if (!canChange) {
                            canChange = true;
                            if (pos == getIndexMotif(docLinesHolder.getIdMotifRetour()) + 1) {
                                return;
                            }
                        }
                        // Position 0 stores -1, meaning no reason, and any other position stores
                        // the reason at pos - 1.
                        long idMotif = pos != 0 ? motifsRetours.get(pos - 1).getKeyValue() : -1;
                        docLinesHolder.setIdMotifRetour(idMotif);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                // A single reason is forced onto every bound line, since its spinner is disabled.
                if (motifsRetours.size() == 1) {
                    holder.spinnerMotifs.setSelection(1);
                    docLinesHolder.setIdMotifRetour(motifsRetours.get(0).getKeyValue());
                } else {
                    // An unset or unknown id gives -1 + 1 = 0, the prompt.
                    holder.spinnerMotifs.setSelection(getIndexMotif(docLinesHolder.getIdMotifRetour()) + 1);
                }
            }
        }
    }

    /**
     * Returns the index in motifsRetours of the reason with this id, or -1 when the id is zero or
     * negative or matches none. For example, ids [5, 9] and id 9 give 1, shown at spinner position
     * 2.
     */
    private int getIndexMotif(long idMotifRetour) {
        if (idMotifRetour <= 0) {
            return -1;
        }
        for (int i = 0; i < motifsRetours.size(); i++) {
            LMBVentesMotifsRetour m = motifsRetours.get(i);
            if (m.getKeyValue() == idMotifRetour) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Retourner is active when at least one quantity is non-zero. Tout retourner is active only
     * when all quantities are zero and every line allows returns, so the two buttons are never
     * active together.
     */
    private void setBtn() {

        // The normal and grey drawables are fetched again on each call.
        final Drawable greenRounded = RCCommons.getColoredDrawable(activity, R.drawable.dr_contour_rounded_green);
        final Drawable greenRoundedGisu = RCCommons.getColoredDrawable(activity, R.drawable.dr_contour_rounded_green, R.color.gris, false);

        boolean isEmpty = listQteEmpty();
        iRetourArticle.btnRetourner.setBackground(isEmpty ? greenRoundedGisu : greenRounded);
        iRetourArticle.btnRetourner.setAlpha(isEmpty ? 0.5f : 1f);
        iRetourArticle.btnRetourner.setEnabled(!isEmpty);
        setEnableBtnToutRetourner(isEmpty && canToutRetourner);
    }

    /**
     * When disabled, the button gets the grey drawable and half opacity.
     */
    private void setEnableBtnToutRetourner(boolean b) {
        final Drawable greenRounded = RCCommons.getColoredDrawable(activity, R.drawable.dr_contour_rounded_green);
        final Drawable greenRoundedGisu = RCCommons.getColoredDrawable(activity, R.drawable.dr_contour_rounded_green, R.color.gris, false);

        iRetourArticle.btnRetournerTout.setBackground(!b ? greenRoundedGisu : greenRounded);
        iRetourArticle.btnRetournerTout.setAlpha(!b ? 0.5f : 1f);
        iRetourArticle.btnRetournerTout.setEnabled(b);
    }

    /**
     * True when every line's quantity is zero, whatever its scale, and also when the list is empty.
     */
    private boolean listQteEmpty() {
        for (DocLinesHolder docLinesHolder : this.docLinesRetour) {
            if (docLinesHolder.getQte().compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Result code 13 tells the caller, which used request code 12 in open, to go back to the
     * basket.
     */
    private void returnToPanier() {
        activity.setResult(CODE_RETOUR_RESULT);
        activity.finish();
    }

    /**
     * Widgets of one list row, kept in the row's tag.
     */
    private class DocLineRetourHolder {
        View articleInconnu;
        TextView txtLib;
        View croixQty;
        TextView txtQte;
        PriceTextView txtPrix;
        PriceTextView txtPrixBarre;
        View containerSpinnerMotifs;
        LessOrMoreTotalLayout lessMore;
        Spinner spinnerMotifs;

        /**
         * Sets every held row view except the articleInconnu marker to the given enabled state:
         * true gives alpha 1, false gives alpha 0.4.
         */
        void setEnable(boolean enable) {
            float alpha = enable ? 1f : 0.4f;

            this.txtLib.setEnabled(enable);
            this.txtLib.setAlpha(alpha);

            this.txtQte.setEnabled(enable);
            this.txtQte.setAlpha(alpha);

            this.croixQty.setEnabled(enable);
            this.croixQty.setAlpha(alpha);

            this.txtPrix.setEnabled(enable);
            this.txtPrix.setAlpha(alpha);

            this.txtPrixBarre.setEnabled(enable);
            this.txtPrixBarre.setAlpha(alpha);

            this.lessMore.setEnabled(enable);
            this.lessMore.setAlpha(alpha);

            this.containerSpinnerMotifs.setEnabled(enable);
            this.containerSpinnerMotifs.setAlpha(alpha);
        }
    }
}
