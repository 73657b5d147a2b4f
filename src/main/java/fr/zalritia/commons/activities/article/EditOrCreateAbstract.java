/*
 * Drives a screen that creates or edits one article: initContent loads the article named in the
 * launching intent, then fills the text fields, the category, brand, TVA and characteristic
 * spinners, the stock toggles and the photo lists through a DataBinder of views. A subclass
 * supplies those views, the root layout, the host activity, the category popup, characteristic
 * saving and image display. Saving runs validateArticle, then the required-field checks, then
 * updateFicheArticle: updateArticleParams copies the views into the article and updateArticle
 * saves it, sends it, pushes prices, attaches new photos and sets the activity result. The photo
 * fields photosPath, photosPathToDelete, photosListe, cpt and lastPath are shared by takePicture,
 * onActivityResultInjector and the save and discard paths. setDataBinder must be called before
 * initContent, because every init step reads dataBinder.
 */
package fr.zalritia.commons.activities.article;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.StarDisplayer;
import fr.zalritia.commons.activities.popup.PhoneInputPopup;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.graphics.spinners.SpinnerCategoriesAdapter;
import fr.zalritia.commons.graphics.typeface.ArticlePriceCompoundView;
import fr.zalritia.commons.graphics.typeface.ToggleLabelCompoundView;
import fr.zalritia.commons.popup.PopUpGestionConfig;
import fr.zalritia.commons.popup.PopupManageCategArticle;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.scanner.CameraScanner;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.NullUtils;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.device.DeviceModel;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.articles.ArticleTarif;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.utils.TvaUtils;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.query.AlikeValuable;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UnlikeValuable;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.ViewUtils;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for the article editor. It keeps the article, the photo bookkeeping and the
 * spinner lists as mutable instance state. Subclasses must implement getLayout, getContext,
 * getPopupManageCategArticle, displayImages and updateArticleCaracs.
 */
@Deprecated
public abstract class EditOrCreateAbstract {

    /**
     * Read once at construction. The brand button listener installed by initSpinnerBrand uses this
     * cached value, while the one installed by initListeners calls CommonsCore.isTabMode() again
     * on each click.
     */
    private final boolean isTabMode = CommonsCore.isTabMode();

    /**
     * Null until setDataBinder runs. Optional views are wrapped in NullUtils.ifNotNull calls, but
     * the category and brand spinners, their add buttons, the TVA spinner, the price layout,
     * stockView and the stock and "divers" toggles are dereferenced directly, so those must be
     * set.
     */
    private DataBinder dataBinder;

    //GESTION PHOTOS :
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_CROP = 2;
    /**
     * On save, updateArticle attaches as photos only the entries flagged true. On an exit without
     * saving, deletePhotosNotSaved deletes only the flagged files. deleteAllPictures deletes the
     * file of every entry, whatever its flag.
     */
    public List<Pair<String, Boolean>> photosPath;    // les string en tête de chaque pair le chemin de l'image, true en tail=pair veut dire qu'elle vient d'être créée
    public List<LMBArticlePhoto> photosListe; // les LMBArticlePhotos contenues dans la galerie
    /**
     * Consumed by deletePhotoSupprimees at save time. For each path it removes the file and the
     * first LMBArticlePhoto in photosListe whose full-size path matches.
     */
    public List<String> photosPathToDelete; // chemins des images à supprimer lors de l'enregistrement
    /**
     * Passed to LMBArticlePhoto.generatePath and incremented after each use, so every capture or
     * import on this screen gets a new counter value. takePicture increments it even when no
     * camera app resolves.
     */
    public int cpt = 0;
    /**
     * Set by takePicture just before the capture intent is launched. onActivityResultInjector
     * reads it back on RESULT_OK, because the camera writes to that path and returns no path of
     * its own.
     */
    public String lastPath = "";

    private List<fr.zalritia.core.model.MetaFilter.LMBCategArticle> categList;
    /**
     * Holds a category created from the popup while the categories reload on a background thread.
     * The UI-thread callback selects it after the article's own category, so it wins, and then
     * clears it.
     */
    private LMBCategArticle pendingCateg;
    public ScannerUtils scanner;
    private static final String ARTICLE = "article";

    /**
     * When null, initSpinnerTVA starts from TvaUtils' default index instead of the index of this
     * tax.
     */
    private LMBTaxe taxe;

    /**
     * Null when the intent carries no extras or no "article" parcelable. Later steps such as
     * initToggles in edit mode, initNoteStars and initGestionTarifs dereference it without a
     * check.
     */
    public LMBArticle article;
    /**
     * True only when the parcelled article's key is exactly -1. It forces a CREATE event in
     * updateArticle and selects the create-mode prompts and toggles.
     */
    public boolean isCreateArticle = false;

    protected void setDataBinder(DataBinder dataBinder) {
        this.dataBinder = dataBinder;
    }

    /**
     * Extra key under which updateArticle stores the saved article in the result intent.
     */
    public static final String RESULT_EXTRA_ARTICLE = "result_extra_article";
    /**
     * Result codes: RESULT_EDITED is set by updateArticle, RESULT_ABORTED by exitWithoutSaving,
     * and CATEG_ADDED by the category popup's save listener.
     */
    public static final int RESULT_EDITED = 100;
    public static final int RESULT_ABORTED = 122;
    public static final int RESULT_DELETED = 144;
    public static final int BRAND_ADDED = 145;
    public static final int CATEG_ADDED = 146;


    /**
     * handleIntent must run first because every later step reads article. initSpinnerCategories
     * returns before its list is loaded, since the adapter is set later on the UI thread. Both
     * initSpinnerBrand and initListeners set a click listener on addBrandView, and the later call
     * replaces the earlier one. initPhotosDirectory allocates the photo lists, so displayImages
     * must come after it.
     */
    public void initContent() {
        handleIntent();
        initInfosArticle();
        initSpinnerCategories();
        initSpinnerBrand();
        initToggles();
        initVsLicence();
        initCaracteristiques();
        initSerialsHandler();
        initListeners();
        initPhotosDirectory();
        displayImages();
    }

    /**
     * The branch tests getLibelle(), but the name field is filled from the "lib" data key. A blank
     * label, as in create mode, clears all four fields instead of showing stale text.
     */
    private void initInfosArticle() {
        if (article != null && !StringUtils.isBlank(article.getLibelle())) {
            dataBinder.nameArticleView.setText(article.getDataAsString("lib"));
            dataBinder.refInterneView.setText(article.getDataAsString("reference1"));
            dataBinder.barCodeTextView.setText(article.getDataAsString("code_barre1"));
            dataBinder.descriptionView.setText(article.getDataAsString("description"));
        } else {
            dataBinder.nameArticleView.setText("");
            dataBinder.refInterneView.setText("");
            dataBinder.barCodeTextView.setText("");
            dataBinder.descriptionView.setText("");
        }
    }

    /**
     * Replaces the single price view with one ArticlePriceCompoundView per active tarif, each
     * seeded with the article's TTC price for that tarif, its decimal count and its TVA. It
     * requires a non-null article. updateTarifsArticle, and updateArticleParams when prixView is
     * null, read these rows back at save time.
     */
    public final void initGestionTarifs(onItemSelectedSpinnerTVA onItemSelectedSpinnerTVA, boolean isProducteur) {
        if (dataBinder.prixView != null) {
            dataBinder.prixView.setVisibility(View.GONE);
        }
        getLayout().findViewById(R.id.layout_tva_multi_tarifs).setVisibility(View.VISIBLE);
        initSpinnerTVA(onItemSelectedSpinnerTVA);
        // Clearing first keeps repeated calls from duplicating rows. updateTarifsArticle casts
        // every child to ArticlePriceCompoundView, so no other kind of view may be added to this
        // layout.
        dataBinder.layoutPrixTarif.removeAllViews();
        List<LMBTarifs> tarifList = LMBTarifs.getListTarifsActifs();
        for (int i = 0; i < tarifList.size(); i++) {
            LMBTarifs tarif = tarifList.get(i);
            ArticlePriceCompoundView articlePriceCompoundView = new ArticlePriceCompoundView(getContext(), false, tarif, article.getPuTTC(tarif.getKeyValue()), article.getPriceNbDecimales(), article.getTVA(), isProducteur);
            dataBinder.layoutPrixTarif.addView(articlePriceCompoundView);
        }
    }


    /**
     * The list is recreated even when the guarded block is skipped, so later adds and the
     * duplicate check in the carac spinner never see null. The article's existing characteristics
     * are replayed with their stored values.
     */
    private void initCaracteristiques() {
        lstCaracsArticle = new ArrayList<>();
        NullUtils.ifNotNull(() -> {
            initSpinnerCaracteristiques();
            for (ArticleCarac articleCarac : article.getArticleCaracs(false)) {
                addCaracToLayout(articleCarac.getCarac(), articleCarac.getValue());
            }
        }, dataBinder.spinnerCarac, dataBinder.addCaracView, dataBinder.layoutCaracs);
    }

    protected void initListeners() {
        // Tries the device's own barcode reader first. Only when startBarcodeReader returns false
        // does it fall back to the camera scanner popup. Either way, the scanned code replaces the
        // barcode field's text.
        NullUtils.ifNotNull(() -> dataBinder.barCodeView.setOnClickListener(v -> {
            BarCodeListener barCodeListener = new BarCodeListener() {
                @Override
                public void onBarCodeScanned(String code) {
                    dataBinder.barCodeTextView.setText(code);
                }
            };
            if (!DeviceModel.get().startBarcodeReader(getContext(), barCodeListener)) {
                ScannerUtils.startCamera(getContext(), CameraScanner.SCAN_MODE.Popup, barCodeListener);
            }
        }), dataBinder.barCodeView);

        // In tab mode a new brand is saved, broadcast, reloaded into the spinner and selected. The
        // phone branch only saves it and reloads the spinner, leaving the selection unchanged.
        NullUtils.ifNotNull(() -> dataBinder.addBrandView.setOnClickListener(v -> {
            if (CommonsCore.isTabMode()) {
                PopUpGestionConfig popup = new PopUpGestionConfig(getContext(), getContext().getResources().getString(R.string.marque_minuscules));
                popup.setOnValidateListener((libelle) -> {
                    LMBConstructeur brand = new LMBConstructeur();
                    brand.setLibelle(libelle);
                    brand.setData("actif", true);
                    brand.saveAndSend();
                    refreshCatalogueMarque(brand);
                    initSpinnerBrand();
                    initMarqueSelectedSpinner(brand);
                });
                popup.show();
            } else {
                String promt = getContext().getResources().getString(R.string.p_saisir_marque);
                PhoneInputPopup popupPhone = new PhoneInputPopup(getContext(), promt);
                popupPhone.setOnValidateListener((libelle) -> {
                    LMBConstructeur brand = new LMBConstructeur();
                    brand.setLibelle(libelle);
                    brand.setData("actif", true);
                    brand.saveAndSend();
                    initSpinnerBrand();
                });
                popupPhone.show();
            }
        }), dataBinder.addBrandView);

        // A parent article goes straight to goCreateDeclinaisons, which only finishes the
        // activity. Any other article first gets the save prompt, with isClickFab set to true.
        NullUtils.ifNotNull(() -> dataBinder.txtCreateEditDeclinaisons.setOnClickListener(v -> {
            if (article.isParent()) {
                goCreateDeclinaisons();
            } else {
                askSaving(true);
            }
        }), dataBinder.txtCreateEditDeclinaisons);

        NullUtils.ifNotNull(() -> dataBinder.addCategoriesView.setOnClickListener(v -> {
            PopupManageCategArticle p = getPopupManageCategArticle();
            // The popup's save runs asynchronously against the spinner reload, so the new category
            // is parked in pendingCateg and selected by the reload's UI-thread callback. Setting
            // CATEG_ADDED here lets the caller see the addition even if the article is not saved
            // afterwards.
            p.setOnSaveListener(newCateg -> {
                getContext().setResult(CATEG_ADDED);
                pendingCateg = newCateg;
                initSpinnerCategories();
            });
            p.show(getContext());
        }), dataBinder.addCategoriesView);

        NullUtils.ifNotNull(() -> dataBinder.addCaracView.setOnClickListener(v -> {
            InputPopupNice inputPopup = new InputPopupNice(getContext().getResources().getString(R.string.add_carac));
            inputPopup.setForceInput(true);
            inputPopup.setLargeInput(true);
            inputPopup.setInputType(InputType.TYPE_CLASS_TEXT);
            // The new characteristic is created with article usage and saved. The spinner is
            // rebuilt so it becomes selectable, and it is added to the layout with an empty value.
            inputPopup.setOnValidateListener((newCaracLib) -> {
                LMBCaracteristique newCarac = LMBCaracteristique.createSimpleCarac(LMBCaracteristique.Usages.article, newCaracLib);
                newCarac.saveAndSend();
                initSpinnerCaracteristiques();
                addCaracToLayout(newCarac);
            });
            inputPopup.show(getContext());
        }), dataBinder.addCaracView);

        // Each toggle present receives the root layout through its onClick call.
        NullUtils.ifNotNull(() -> dataBinder.toggleButtonGestionStock.onClick(getLayout()), dataBinder.toggleButtonGestionStock);
        NullUtils.ifNotNull(() -> dataBinder.toggleButtonGestionStockSN.onClick(getLayout()), dataBinder.toggleButtonGestionStockSN);
        NullUtils.ifNotNull(() -> dataBinder.toggleButtonArticleDivers.onClick(getLayout()), dataBinder.toggleButtonArticleDivers);
        NullUtils.ifNotNull(() -> dataBinder.toggleCreateDeclinaison.onClick(getLayout()), dataBinder.toggleCreateDeclinaison);

        // A second scanner source, started with the activity. Its codes also overwrite the barcode
        // field.
        new ScannerUtils((code) -> dataBinder.barCodeTextView.setText(code)).start(getContext());
    }

    /**
     * Root view of the screen. It is searched for layout_tva_multi_tarifs and passed to the
     * toggles' onClick.
     */
    protected abstract View getLayout();

    /**
     * Host activity, used for resources, the launching intent, setResult and finish. It must be
     * available from handleIntent onward.
     */
    protected abstract Activity getContext();

    /**
     * Popup for creating a category; initListeners attaches its save listener before showing it.
     */
    protected abstract PopupManageCategArticle getPopupManageCategArticle();

    /**
     * Called at the end of initContent and after each photo is added in onActivityResultInjector,
     * so it must cope with photosPath growing between calls.
     */
    public abstract void displayImages();

    protected void initVsLicence() {
        // Stars are shown only when the licence is neither anonymous nor pro. initNoteStars
        // dereferences article, so in that case article must be non-null.
        if (!RoverCashLicense.getInstance().isRoverCashAnonymous()
                && !RoverCashLicense.getInstance().isRoverCashPro()) {
            initNoteStars();
        }
    }


    private void handleIntent() {
        Bundle extras = getContext().getIntent().getExtras();
        if (extras != null) {
            article = extras.getParcelable(ARTICLE);
            if (article != null) {

                // A positive key means a stored article: the parcelled copy is replaced by a fresh
                // database read. A key of -1 means create mode. Any other non-positive key keeps
                // the parcelled object, with isCreateArticle left false.
                if (article.getKeyValue() > 0) {
                    article = (LMBArticle) UIFront.getById(new LMBSimpleSelectById(LMBArticle.class, (article.getKeyValue())), true);
                } else {
                    isCreateArticle = article.getKeyValue() == -1;
                }
            }
        }
    }


    /**
     * Starts from TvaUtils' index, then overrides it with the first entry that isSameAs the
     * article's TVA. For example, if the article's tax matches the third entry, j becomes 2 and
     * the spinner opens there. If nothing matches, the TvaUtils index stays. Every later selection
     * change is forwarded to the callback.
     */
    private void initSpinnerTVA(onItemSelectedSpinnerTVA onItemSelectedSpinnerTVA) {

        Pair<List<LMBTaxe>, Integer> tvaPair;
        if (taxe == null) {
            tvaPair = TvaUtils.getTvaListAndDefaultIndex();
        } else {
            tvaPair = TvaUtils.getTvaListAndTvaIndex(taxe);
        }
        LMBTaxe t = article.getTVA();
        int defaultTva = tvaPair.second;
        if (t != null) {
            for (int j = 0; j < tvaPair.first.size(); j++) {
                if (tvaPair.first.get(j).isSameAs(t)) {
                    defaultTva = j;
                    break;
                }
            }
        }
        LMBAdvancedSpinnerAdapter<LMBTaxe> adapter = new LMBAdvancedSpinnerAdapter<>(tvaPair.first);
        adapter.setBaseLayoutID(R.layout.spinner_text_16dp);
        adapter.setDropDownLayoutID(R.layout.spinner_dropdown_text_16dp);
        dataBinder.spinnerTvaTarifSpecial.setAdapter(adapter);
        dataBinder.spinnerTvaTarifSpecial.setSelection(defaultTva);

        dataBinder.spinnerTvaTarifSpecial.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                onItemSelectedSpinnerTVA.onTVASelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                onItemSelectedSpinnerTVA.onNothingSelected();
            }
        });
    }

    /**
     * Callback through which initSpinnerTVA reports TVA spinner changes to the caller of
     * initGestionTarifs.
     */
    public interface onItemSelectedSpinnerTVA {
        void onTVASelected();

        void onNothingSelected();
    }


    /**
     * Called first in updateArticleParams, so the subclass writes the characteristic values before
     * the other fields are copied and the article is saved.
     */
    protected abstract void updateArticleCaracs();

    private void initSerialsHandler() {
    }

    /**
     * Both price getters read the single prixView directly, so they require it to be non-null;
     * initGestionTarifs only hides it, it does not remove it.
     */
    protected BigDecimal getPuHT() {
        return dataBinder.prixView.getPuHT();
    }

    protected BigDecimal getPuTTC() {
        return dataBinder.prixView.getPuTTC();
    }


    private void initSpinnerCategories() {
        // A child article's category is locked: the spinner is disabled and dimmed and the add
        // button is removed. For an LMB profile the add button is made INVISIBLE, which keeps its
        // space in the layout.
        if (article != null && article.isChild()) {
            dataBinder.spinnerCategories.setEnabled(false);
            dataBinder.spinnerCategories.setAlpha(0.45f);
            dataBinder.addCategoriesView.setVisibility(View.GONE);
        } else {
            if (ProfileHolder.getActive().isLMBProfile()) {
                dataBinder.addCategoriesView.setVisibility(View.INVISIBLE);
            }
        }
        new Thread(new Runnable() {
            public void run() {
                // Inactive categories are excluded whether "actif" is stored as the text 'false'
                // or as 0; results follow ordre_general.
                String where = "actif != 'false' AND actif != 0", order = "ordre_general ASC", groupBy = "";
                List<LMBCategArticle> loadedList = UIFront.<LMBCategArticle>getListOf(new LMBSimpleSelect(LMBCategArticle.class, where, order, groupBy));
                // The resource string is read on the worker thread so the UI callback only builds
                // views.
                String emptyCategString = getContext().getResources().getString(R.string.aucune_categ);
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // categList stays null until this first callback runs.
                        // initCategSelectedSpinner iterates it, and both of its callers,
                        // setArticleCateg and the pendingCateg line, run inside this callback.
                        categList = loadedList;
                        SpinnerCategoriesAdapter adapter = new SpinnerCategoriesAdapter(emptyCategString, categList);
                        adapter.setBaseLayoutID(R.layout.spinner_text_16dp);
                        adapter.setDropDownLayoutID(R.layout.spinner_dropdown_text_16dp);
                        dataBinder.spinnerCategories.setPrompt(emptyCategString);
                        dataBinder.spinnerCategories.setAdapter(adapter);
                        if (article != null) {
                            setArticleCateg();
                        }
                        // Applied after the article's own category, so a category just created in
                        // the popup takes precedence. It is then cleared so a later reload does
                        // not reselect it.
                        initCategSelectedSpinner(pendingCateg);
                        pendingCateg = null;
                    }
                });
            }
        }).start();
    }

    private void setArticleCateg() {
        //gestion de la retrocompat avec les categories secondaires
        long idCateg = article.getDataAsLong("id_catalogue_categorie");
        // -1 means there is no single category id, so the parallel comma lists are scanned for an
        // entry flagged "1". The loop does not break, so the last flagged entry wins. For example,
        // "12,40" with principals "0,1" gives 40. An unparseable id is ignored and leaves idCateg
        // unchanged.
        if (idCateg == -1) {
            String[] idCategs = article.getDataAsString("id_catalogue_categories").split(",");
            String[] principal = article.getDataAsString("principals").split(",");
            for (int i = 0; i < idCategs.length && i < principal.length; i++) {
                if (principal[i].equals("1")) {
                    try {
                        idCateg = GetterUtil.getLong(idCategs[i]);
                    } catch (NumberFormatException ex) {
                        ex.getMessage();
                    }
                }
            }
        }
        // With no category found, nothing is selected and the spinner stays on the empty entry.
        if (idCateg == -1) {
            return;
        }

        LMBCategArticle category = (LMBCategArticle) UIFront.getById(new LMBSimpleSelectById(LMBCategArticle.class, idCateg));
        initCategSelectedSpinner(category);
    }


    /**
     * A null category leaves the selection unchanged. Spinner position 0 is the empty "no
     * category" entry, so list index i maps to position i + 1. For example, a key match at index 2
     * selects position 3. With no match, nothing changes.
     */
    private void initCategSelectedSpinner(LMBCategArticle catArticle) {
        if (catArticle == null) {
            return;
        }

        for (int i = 0; i < categList.size(); i++) {
            if (catArticle.getKeyValue() == categList.get(i).getKeyValue()) {
                dataBinder.spinnerCategories.setSelection(i + 1);
                break;
            }
        }
    }

    private void initSpinnerCaracteristiques() {
        // Three column filters: defaut_declinaison like 0, usage unlike doc, and usage unlike
        // option_personnalisation_vente. They are turned into one where clause for the
        // characteristic query.
        SearchEngine engine = new SearchEngine();

        //Filtre : caractéristiques hors déclinaison, hors documents et hors options de personnalisation
        ColumnFilter filter = new ColumnFilter("caracs", "defaut_declinaison", new AlikeValuable(String.valueOf(0)));
        engine.addFilter(filter);
        filter = new ColumnFilter("caracs", "usage", new UnlikeValuable(LMBCaracteristique.Usages.doc.toString()));
        engine.addFilter(filter);
        filter = new ColumnFilter("caracs", "usage", new UnlikeValuable(LMBCaracteristique.Usages.option_personnalisation_vente.toString()));
        engine.addFilter(filter);

        List<LMBCaracteristique> caracts = UIFront.getListOf(new LMBSimpleSelect(LMBCaracteristique.class, engine.generateWhereClause()));

        LMBAdvancedSpinnerAdapter<LMBCaracteristique> adapterSpinnerCarac = new LMBAdvancedSpinnerAdapter<>(getContext().getResources().getString(R.string.ajouter_caracteristique), caracts);
        dataBinder.spinnerCarac.setAdapter(adapterSpinnerCarac);
        dataBinder.spinnerCarac.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "add characteristic" prompt and is ignored. A pick whose key
                // is already in lstCaracsArticle is not added again and the spinner stays on it. A
                // new pick is added and the spinner is reset to 0, so the same item can fire again
                // later.
                if (position > 0) {
                    LMBCaracteristique selectedCarac = (LMBCaracteristique) dataBinder.spinnerCarac.getSelectedItem();
                    boolean alreadyAdded = false;
                    for (ArticleCarac articleCarac : lstCaracsArticle) {
                        if (articleCarac.getCarac().getKeyValue() == selectedCarac.getKeyValue()) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        addCaracToLayout(selectedCarac);
                        dataBinder.spinnerCarac.setSelection(0);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Characteristics currently edited on the screen. Each value is kept in sync by its row's text
     * watcher, and the subclass reads them in updateArticleCaracs. Personalisable characteristics
     * are never put in this list.
     */
    public List<ArticleCarac> lstCaracsArticle;

    private void addCaracToLayout(LMBCaracteristique carac) {
        // Used for newly added characteristics, which start with an empty value.
        addCaracToLayout(carac, "");
    }

    private void addCaracToLayout(LMBCaracteristique carac, String value) {
        ArticleCarac articleCarac = new ArticleCarac(carac, value);
        // Only non-personalisable characteristics are tracked. Simple- and multiple-choice types
        // are tracked but get no row, so they have no field and no delete button here.
        if (!carac.isPersonnalisable()) {
            lstCaracsArticle.add(articleCarac);
        }
        if (!LMBCaracteristique.Type.CHOIX_SIMPLE.equals(carac.getTypeCarac()) && !LMBCaracteristique.Type.CHOIX_MULTIPLE.equals(carac.getTypeCarac())) {
            View caracView = getContext().getLayoutInflater().inflate(R.layout.object_carac_article, null, false);
            TextView libCarac = (TextView) caracView.findViewById(R.id.txt_lib_carac);
            EditText valeurCarac = (EditText) caracView.findViewById(R.id.edt_value_carac);
            ImageView btnRemoveCarac = (ImageView) caracView.findViewById(R.id.img_delete_carac);

            libCarac.setText(carac.getLib());
            valeurCarac.setText(value);
            // The watcher writes into the same ArticleCarac object held in lstCaracsArticle, so
            // edits reach the saved list without any lookup.
            valeurCarac.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    articleCarac.setValue(s.toString());
                }
            });
            if (carac.isPersonnalisable()) {
                btnRemoveCarac.setVisibility(View.GONE);
            } else {
                // Removing drops both the row and the list entry, keeping the layout and
                // lstCaracsArticle in step.
                btnRemoveCarac.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dataBinder.layoutCaracs.removeView(caracView);
                        lstCaracsArticle.remove(articleCarac);
                    }
                });
            }


            // The row is inflated with a null parent, so the root layout parameters from the XML
            // are not applied; full width is set explicitly here.
            caracView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dataBinder.layoutCaracs.addView(caracView);
        }
    }


    private void initSpinnerBrand() {
        // A child article's brand is locked like its category. Unlike categories, brands load
        // synchronously on the calling thread, with no "actif" filter, sorted by lib_marque.
        if (article != null && article.isChild()) {
            dataBinder.spinnerBrand.setEnabled(false);
            dataBinder.spinnerBrand.setAlpha(0.45f);
            dataBinder.addBrandView.setVisibility(View.GONE);
        }
        List<LMBConstructeur> brandList = UIFront.<LMBConstructeur>getListOf(new LMBSimpleSelect(LMBConstructeur.class, "", "lib_marque ASC", ""));

        String emptyBrandString = getContext().getResources().getString(R.string.aucune_marque);
        dataBinder.spinnerBrand.setPrompt(emptyBrandString);
        // Position 0 is the empty "no brand" entry, which is why initMarqueSelectedSpinner starts
        // scanning at 1.
        LMBAdvancedSpinnerAdapter<LMBConstructeur> adapter = new LMBAdvancedSpinnerAdapter<>(emptyBrandString, getContext().getResources().getString(R.string.aucune_marque), brandList);
        adapter.setBaseLayoutID(R.layout.spinner_text_16dp);
        adapter.setDropDownLayoutID(R.layout.spinner_dropdown_text_16dp);
        dataBinder.spinnerBrand.setAdapter(adapter);
        if (article != null) {
            setArticleMarque();
        }


        // This listener is reinstalled every time initSpinnerBrand runs, including after each
        // brand added here, so it replaces the one set by initListeners. Tab mode uses the
        // feminine-form prompt and label prefix.
        dataBinder.addBrandView.setOnClickListener(v -> {
            if (isTabMode) {
                String promt = getContext().getResources().getString(R.string.marque_minuscules);
                String promtFem = getContext().getResources().getString(R.string.config_gestion_popup_ajout_fem);
                PopUpGestionConfig popup = new PopUpGestionConfig(getContext(), promt, promtFem);
                popup.setLibellePrefix(getContext().getResources().getString(R.string.config_gestion_popup_lib_fem));
                popup.setOnValidateListener((libelle) -> {
                    LMBConstructeur brand = new LMBConstructeur();
                    brand.setLibelle(libelle);
                    brand.setData("actif", true);
                    brand.saveAndSend();
                    refreshCatalogueMarque(brand);
                    initSpinnerBrand();
                    initMarqueSelectedSpinner(brand);
                });
                popup.show();
            } else {
                String promt = getContext().getResources().getString(R.string.p_saisir_marque);
                PhoneInputPopup popupPhone = new PhoneInputPopup(getContext(), promt);
                popupPhone.setOnValidateListener((libelle) -> {
                    LMBConstructeur brand = new LMBConstructeur();
                    brand.setLibelle(libelle);
                    brand.setData("actif", true);
                    brand.saveAndSend();
                    refreshCatalogueMarque(brand);
                    initSpinnerBrand();
                    initMarqueSelectedSpinner(brand);
                });
                popupPhone.show();
            }
        });
    }

    private void refreshCatalogueMarque(LMBConstructeur newMarques) {
        // Posts MSMasks.BRAND_ADDED with the new brand as the message object, targeted at a
        // main-looper handler, through RoverCashMessageService.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.BRAND_ADDED, -1, -1, newMarques);
        RoverCashMessageService.getInstance().post(message);
    }

    private void setArticleMarque() {
        // The brand is looked up by the article's id_marque. When nothing is found, the spinner
        // keeps its current selection.
        LMBConstructeur brand = (LMBConstructeur) UIFront.getById(new LMBSimpleSelectById(LMBConstructeur.class, (article.getDataAsLong("id_marque"))));
        if (brand != null) {
            initMarqueSelectedSpinner(brand);
        }
    }


    private void initMarqueSelectedSpinner(LMBConstructeur newMarques) {
        // The scan skips the empty entry at position 0 and does not break, so the last position
        // with a matching key is selected.
        for (int i = 1; i < dataBinder.spinnerBrand.getAdapter().getCount(); i++) {
            if (newMarques.getKeyValue() == ((LMBConstructeur) dataBinder.spinnerBrand.getItemAtPosition(i)).getKeyValue()) {
                dataBinder.spinnerBrand.setSelection(i);
            }
        }
    }


    private void initToggles() {

        // Gestion stock :
        Appium.setId(dataBinder.toggleButtonGestionStock, Appium.AppiumId.ARTICLE_TOGGLE_GESTION_STOCK);
        Appium.setId(dataBinder.toggleButtonGestionStockSN, Appium.AppiumId.ARTICLE_TOGGLE_GESTION_STOCK_SN);
        // Toggle Declinaisons :
        NullUtils.ifNotNull(() -> {
            Appium.setId(dataBinder.toggleCreateDeclinaison, Appium.AppiumId.ARTICLE_TOGGLE_CREATE_DECLINAISON);
        }, dataBinder.toggleCreateDeclinaison);

        NullUtils.ifNotNull(() -> {
            // Create mode shows the declinaison toggle, switched off, and hides the link text.
            // Edit mode hides the toggle but sets it to parent-or-child, because the stock
            // listeners and updateFicheArticle read its state. Edit mode dereferences article.
            if (isCreateArticle) {
                dataBinder.toggleCreateDeclinaison.setVisibility(View.VISIBLE);
                dataBinder.toggleCreateDeclinaison.setToggled(false);
                dataBinder.txtCreateEditDeclinaisons.setVisibility(View.GONE);
            } else {
                dataBinder.toggleCreateDeclinaison.setToggled(article.isParent() || article.isChild());
                dataBinder.toggleCreateDeclinaison.setVisibility(View.GONE);
                dataBinder.txtCreateEditDeclinaisons.setVisibility(View.VISIBLE);
            }
        }, dataBinder.toggleCreateDeclinaison, dataBinder.txtCreateEditDeclinaisons);
        // Gestion Stock/ SN
        NullUtils.ifNotNull(() -> {
            // The stock field is filled only when the article manages stock; otherwise it is
            // hidden and its text is left empty.
            if (article != null && article.haveGestionStock()) {
                dataBinder.toggleButtonGestionStock.setToggled(true);
                dataBinder.stockView.setText(StocksHolder.toPlainString(article.getStock()));
            } else {
                dataBinder.toggleButtonGestionStock.setToggled(false);
                dataBinder.stockView.setVisibility(View.GONE);
            }
            // Turning stock on shows the stock field only when the declinaison toggle is absent or
            // off. Turning it off always hides the field. For example, with declinaisons on,
            // enabling stock still leaves the field hidden.
            dataBinder.toggleButtonGestionStock.setOnToggledListener((animation, toggleOn) -> {
                if (toggleOn) {
                    if (dataBinder.toggleCreateDeclinaison != null) {
                        //Les déclinaisons restent désactivées, donc on doit activer le stock
                        if (!dataBinder.toggleCreateDeclinaison.isToggled()) {
                            setGestionStock(true);
                        } else {
                            setGestionStock(false);
                        }
                    } else {
                        setGestionStock(true);
                    }
                } else {
                    setGestionStock(false);
                }
            });
            NullUtils.ifNotNull(() -> {
                // This listener matters only while stock management is on: declinaisons on hides
                // the stock field, and off shows it again.
                dataBinder.toggleCreateDeclinaison.setOnToggledListener((animation1, toggleOn1) -> {
                    //On teste si la gestion de stock est activée
                    if (dataBinder.toggleButtonGestionStock.isToggled()) {
                        if (toggleOn1) {
                            //on refuse le stock
                            setGestionStock(false);
                        } else {
                            //on accepte le stock
                            setGestionStock(true);
                        }
                    }
                });
            }, dataBinder.toggleCreateDeclinaison);
            // Aligns stockView and txtStock with the toggle's starting state.
            ViewUtils.setViewsVisibleOnCondition(dataBinder.toggleButtonGestionStock.isToggled(), View.VISIBLE, View.GONE, dataBinder.stockView, dataBinder.txtStock);

        }, dataBinder.toggleButtonGestionStock, dataBinder.stockView);
        NullUtils.ifNotNull(() -> {
            // The serial-number toggle always starts off, whatever the article stores.
            dataBinder.toggleButtonGestionStockSN.setToggled(false);
        }, dataBinder.toggleButtonGestionStockSN);

        //Article divers
        NullUtils.ifNotNull(() -> {
            // Mirrors isMustBeEdited. At save time, updateArticleParams stores this toggle as
            // ve_edit_prix 2 when on and 1 when off.
            if (article != null && article.isMustBeEdited()) {
                dataBinder.toggleButtonArticleDivers.setToggled(true);
            } else {
                dataBinder.toggleButtonArticleDivers.setToggled(false);
            }
        }, dataBinder.toggleButtonArticleDivers);
    }

    /**
     * txtStock is optional and checked for null; stockView is required.
     */
    private void setGestionStock(boolean activation) {
        if (activation) {
            if (dataBinder.txtStock != null) {
                dataBinder.txtStock.setVisibility(View.VISIBLE);
            }
            dataBinder.stockView.setVisibility(View.VISIBLE);
        } else {
            if (dataBinder.txtStock != null) {
                dataBinder.txtStock.setVisibility(View.GONE);
            }
            dataBinder.stockView.setVisibility(View.GONE);
        }
    }

    /******************************
     *********** PHOTOS ***********
     ******************************/

    private void initPhotosDirectory() {
        // Creates RoverCash_tmp under the app's external pictures directory. A failure is only
        // logged.
        File newFile = new File(getContext().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "RoverCash_tmp");
        if (!newFile.exists()) {
            if (!newFile.mkdirs()) {
                Log_Dev.article.i(getClass(), "initPhotosDirectory", newFile.getName() + " was not created due to some error !");
            }
        }
        // Resets the three photo lists, so calling this again discards any pending photo state.
        photosListe = new ArrayList<>();
        photosPath = new ArrayList<>(0);
        photosPathToDelete = new ArrayList<>(0);
    }

    /**
     * Prise de photo
     */
    public void takePicture() {
        // Emulators only get a toast. Otherwise, the picture permissions are requested first, then
        // a path is reserved, and CAMERA is requested only if an app can handle the capture
        // intent. The capture result returns with REQUEST_IMAGE_CAPTURE. If the picture
        // permissions are refused, nothing happens.
        if (AndroidUtils.isEmulator()) {
            Toast.makeText(getContext(), R.string.impossible_camera_emulator, Toast.LENGTH_SHORT).show();
        } else {
            AndroidUtils.requestPermissions(getContext(), new ActivityRequestPermissions.OnPermissionsResult() {
                @Override
                public void onPermissionsGranted() {
                    final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    lastPath = LMBArticlePhoto.generatePath(getContext(), cpt);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(lastPath));
                    cpt++;
                    if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        AndroidUtils.requestPermissions(getContext(), new ActivityRequestPermissions.OnPermissionsResult() {
                            @Override
                            public void onPermissionsGranted() {
                                getContext().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                            }

                            @Override
                            public void onPermissionsRefused() {
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.permission_required), Toast.LENGTH_SHORT).show();
                            }
                        }, Manifest.permission.CAMERA);
                    }
                }

                @Override
                public void onPermissionsRefused() {

                }
            }, AndroidUtils.getPicturePermissions());
        }
    }

    /**
     * @param file (String) - chemin de l'image
     * @return l'Uri correspondant
     */
    private Uri getPhotoFileUri(String file) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        return Uri.fromFile(new File(file));
    }

    /**
     * @param path new img
     */
    private void addPair(String path, boolean isAdded) {
        // isAdded true marks a file created on this screen, which is attached on save or deleted
        // on discard.
        photosPath.add(new Pair<>(path, isAdded));
    }

    /**
     * Both index accessors require 0 <= index < photosPath.size().
     */
    public String getPath(int index) {
        return photosPath.get(index).first;
    }

    private boolean isNew(int index) {
        return photosPath.get(index).second;
    }

    private void deleteAllPictures() {
        // Suppression des photos prise :
        for (int i = 0; i < photosPath.size(); i++) {
            File fileDel = new File(photosPath.get(i).first);
            if (fileDel.exists()) {
                fileDel.delete();
            }
        }
    }

    /******************************
     *********** Stars ************
     ******************************/

    private int nbStars;

    /**
     * The star count is read from the article and written back by updateArticleParams. When the
     * licence check skips this method, nbStars stays 0 and that value is what gets saved.
     */
    private void initNoteStars() {
        nbStars = article.getNoteArticle();

        StarDisplayer starDisplayer = new StarDisplayer(getContext(), dataBinder.starImages, nbStars);
        starDisplayer.createView();
    }

    /******************************
     ************ FIN *************
     ******************************/

    public void onSaveListener() {
        // A parent article first asks whether to propagate to its children. Either answer then
        // saves with the barcode check.
        if (article.isParent()) {
            askPropagation();
        } else {
            validateArticle(true);
        }
    }

    private void askSaving(boolean isClickFab) {
        // Create and edit have different prompts. isClickFab only affects the edit path's "no"
        // branch.
        if (isCreateArticle) {
            askSavingForCreate();
        } else {
            askSavingForEdit(isClickFab);
        }
    }

    private void askSavingForCreate() {
        // The prompt appears only when the required fields pass or photos exist. Otherwise the
        // screen closes at once, deleting any photos. "No" also deletes the photos before
        // finishing.
        if (necessaryFieldsHaveBeenKeyed() == FielKeyedResult.FIELDS_OK || !photosPath.isEmpty()) {
            YesNoPopupNice popup = new YesNoPopupNice(getContext().getResources().getString(R.string.leave_creation_article), getContext().getResources().getString(R.string.save));
            popup.setYesButtonText(getContext().getResources().getString(R.string.yes));
            popup.setNoButtonText(getContext().getResources().getString(R.string.no));
            popup.setOnValidateListener((bln) -> {
                if (bln) {
                    validateArticle(true);
                } else {
                    leaveCreateArticle();
                }
            });
            popup.show(getContext());
        } else {
            leaveCreateArticle();
        }
    }

    private void leaveCreateArticle() {
        // Files are deleted before finish, and no result code is set.
        deleteAllPictures();
        getContext().finish();
    }

    private boolean checkCategoryKeyed() {
        // Returns true when no category is chosen: position 0 is the empty entry and -1 means no
        // selection.
        return dataBinder.spinnerCategories.getSelectedItemPosition() < 1;
    }

    final void validateArticle(boolean checkBarcode) {
        // Runs in two passes. With checkBarcode true and a non-blank barcode, it looks for another
        // article using the code in either barcode column. If none exists, it recurses with false;
        // otherwise it shows an error naming the first match and stops. The second pass, or a
        // blank barcode, checks the required fields and saves.
        KeyboardUtils.hideKeyboard(getContext(), dataBinder.nameArticleView);
        String barcodeString = dataBinder.barCodeTextView.getText().toString();
        if (StringUtils.isNotBlank(barcodeString) && checkBarcode) {
            // échappement des apostrophes pour la requête SQL
            String escapedBarcode = barcodeString.replace("'", "''");
            String where = "(articles.code_barre1='" + escapedBarcode + "' OR articles.code_barre2='" + escapedBarcode + "') AND articles.id_article<>" + (article.getKeyValue());
            List<LMBArticle> similarArticles = UIFront.<LMBArticle>getListOf(ModelBridge.getInstance().getArticle(), where);
            if (similarArticles.isEmpty()) {
                validateArticle(false);
            } else {
                MessagePopupNice.show(getContext(), getContext().getResources().getString(R.string.barcode_already_used) + " " + similarArticles.get(0).getDataAsString("lib") + ".", getContext().getResources().getString(R.string.header_popup_erreur));
            }
        } else {
            if (allFieldsHaveBeenKeyed()) {
                updateFicheArticle();
            }
        }
    }


    /**
     * Order: delete removed photos, copy the fields into the article, save and send it, finish the
     * activity, then, if the declinaison toggle is on, call goCreateDeclinaisons, which only
     * finishes again.
     */
    private void updateFicheArticle() {
        deletePhotoSupprimees();
        updateArticleParams(article);
        updateArticle(new WaitForProcess() {
            @Override
            public void onPreProcess() {

            }

            @Override
            public void onPostProcess() {

            }
        });
        getContext().finish();
        if (dataBinder.toggleCreateDeclinaison != null && dataBinder.toggleCreateDeclinaison.isToggled()) {
            goCreateDeclinaisons();
        }
    }

    protected void updateArticle(WaitForProcess chainedRequest) {
        chainedRequest.onPreProcess();

        // save(false) returns the event type to send. Create mode overrides it with CREATE. Prices
        // and propagation are applied after this first send.
        LMBEvent.Type alreadyUpdated = article.save(false);
        LMBEvent.Type typeToSend = isCreateArticle ? LMBEvent.Type.CREATE : alreadyUpdated;

        article.send(typeToSend);
        updateTarifsArticle();

        if (article.isParent() && propageCaracsOnChildren) {
            article.updateArticleAndChilds();
        }

        for (Pair<String, Boolean> pair : photosPath) {
            if (pair.second) {
                article.addPhoto("file://" + pair.first);
            }
        }


        chainedRequest.onPostProcess();


        // Runs after the post-process hook and before the article is put into the result intent.
        // It nulls the "image" data of every photo.
        for (LMBArticlePhoto articlePhoto : article.getArticlePhotos(true)) {
            articlePhoto.setData("image", null);
        }
        // For an LMB profile the article is reloaded from the database and sent again as an
        // UPDATE. The reloaded object is the one returned in the result.
        if (ProfileHolder.getInstance().getActiveProfile().isLMBProfile()) {
            article = (LMBArticle) UIFront.getById(new LMBSimpleSelectById(ModelBridge.getInstance().getArticle(), article.getKeyValue()));
            article.send(LMBEvent.Type.UPDATE);
        }

        getContext().setResult(RESULT_EDITED, getContext().getIntent().putExtra(RESULT_EXTRA_ARTICLE, article));
    }

    /**
     * Demande à l'utilisateur s'il veut enregistrer ses modifications avant de quitter l'édition
     */
    private void askSavingForEdit(boolean isClickFab) {
        // "Yes" saves, asking about propagation first for a parent. "No" waits 500 ms on a worker
        // thread, deletes the new photos, then exits with RESULT_ABORTED, unless isClickFab is
        // true for a non-parent. In that case the photos are deleted but the screen stays open.
        YesNoPopupNice popup = new YesNoPopupNice(getContext().getResources().getString(R.string.leave_edition_article_ask), getContext().getResources().getString(R.string.leave_edition_article));
        popup.setYesButtonText(getContext().getResources().getString(R.string.yes));
        popup.setNoButtonText(getContext().getResources().getString(R.string.no));
        popup.show(getContext());
        popup.setOnValidateListener((bln) -> {
            if (bln) { //oui
                if (article.isParent()) {
                    askPropagation();
                } else {
                    validateArticle(true);
                }
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                            deletePhotosNotSaved();
                            if (!isClickFab || article.isParent()) {// on quitte sans sauvegarder
                                exitWithoutSaving();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Set by askPropagation and read by updateArticle, which calls updateArticleAndChilds only for
     * a parent when this is true.
     */
    private boolean propageCaracsOnChildren = false;

    private void askPropagation() {
        YesNoPopupNice popupNice = new YesNoPopupNice(getContext().getResources().getString(R.string.msg_propagation_parent), getContext().getResources().getString(R.string.warning));
        popupNice.setYesButtonText(getContext().getResources().getString(R.string.propager));
        popupNice.setNoButtonText(getContext().getResources().getString(R.string.no));
        popupNice.show(getContext());
        popupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean validated) {
                // Either answer continues to validateArticle(true); only "propager" propagates to
                // the children.
                propageCaracsOnChildren = validated;
                validateArticle(true);
            }
        });
    }


    /**
     * Each row of layoutPrixTarif becomes an ArticleTarif holding its tarif key, TTC and HT prices
     * and the article's taxes. The TVA spinner's selection is then applied. spinnerTvaTarifSpecial
     * must exist even when the layout has no rows.
     */
    private void updateTarifsArticle() {
        int countLayoutprix = dataBinder.layoutPrixTarif.getChildCount();
        for (int i = 0; i < countLayoutprix; i++) {
            ArticlePriceCompoundView priceView = (ArticlePriceCompoundView) dataBinder.layoutPrixTarif.getChildAt(i);
            article.putArticleTarif(new ArticleTarif(priceView.getTarif().getKeyValue(), priceView.getPuTTC(), priceView.getPuHT(), article.getTaxes()));
        }
        article.upsertTVA((LMBTaxe) dataBinder.spinnerTvaTarifSpecial.getSelectedItem());
    }

    /**
     * The article parameter is not used; the method delegates to updateTarifsArticle, which works
     * on the field.
     */
    private void updateArticlePrice(LMBArticle article) {
        updateTarifsArticle();
    }

    private void updateArticleParams(LMBArticle article) {
        // The article is saved once, before the stock steps, which compare against its stored
        // stock. The SN mode is 0 unless a serials editor exists and stock is managed.
        updateArticleCaracs();
        article.setData("reference1", dataBinder.refInterneView.getText().toString());
        article.setData("code_barre1", dataBinder.barCodeTextView.getText().toString());
        updateArticlePrice(article);
        article.setLibelle(dataBinder.nameArticleView.getText().toString());
        article.setData("description", dataBinder.descriptionView.getText().toString());


        Object item = dataBinder.spinnerCategories.getSelectedItem();
        if (item instanceof LMBCategArticle) {
            LMBCategArticle lmbCategArticle = (LMBCategArticle) item;
            // The empty spinner entry is not an LMBCategArticle, so it stores -1.
            article.setData("id_catalogue_categorie", lmbCategArticle.getKeyValue());
        } else {
            article.setData("id_catalogue_categorie", -1);
        }

        if (dataBinder.spinnerBrand.getSelectedItem() instanceof LMBConstructeur) {
            article.setIdMarque(((LMBConstructeur) dataBinder.spinnerBrand.getSelectedItem()).getKeyValue());
        } else {
            article.setIdMarque(-1L);
        }
        // This runs after updateTarifsArticle, so the price view's TVA overrides the TVA spinner's
        // value. With no prixView, the first tarif row is used, which requires at least one row.
        article.upsertTVA(dataBinder.prixView != null ? dataBinder.prixView.getSelectedTVA() : ((ArticlePriceCompoundView) dataBinder.layoutPrixTarif.getChildAt(0)).getSelectedTVA());

        //On sauvegarde si l'article doit être à l'édition de prix ou non
        article.setData("ve_edit_prix", dataBinder.toggleButtonArticleDivers.isToggled() ? 2 : 1);

        // On sauvegarde si l'article est géré en SN ou en CL
        if (serialsEditorHandlerView != null && dataBinder.toggleButtonGestionStock.isToggled() && dataBinder.toggleButtonGestionStock.isToggled()) {
            article.setGestionStockSN(serialsEditorHandlerView.getSelectedGestionSN());
        } else {
            article.setGestionStockSN(0);
        }

        article.save(false);

        // Récupération du nombre souhaité
        BigDecimal nouveauStockDesire = GetterUtil.getBigDecimal(dataBinder.stockView.getText().toString());


        // Turning stock off forces both the stored stock and the target to zero, so the comparison
        // below finds no change. For example, stock 7 with the toggle off becomes 0 with no
        // inventory. compareTo ignores scale, so a target of 5.0 against a stock of 5 also
        // generates nothing.
        if (dataBinder.toggleButtonGestionStock.isToggled()) {
            article.setGestionStock(true);
        } else {
            article.setGestionStock(false);
            article.setStock(BigDecimal.ZERO);
            nouveauStockDesire = BigDecimal.ZERO;
        }

        // Si on met à jour le stock ou que l'on change des series
        if (nouveauStockDesire.compareTo(article.getStock()) != 0) {
            //Alors on met à jour le stock
            LMBArticle.generateInventaireAndUpdateStock(article, nouveauStockDesire, (serialsEditorHandlerView == null ? null : serialsEditorHandlerView.getSerialsQty()), isCreateArticle);

        } else {
            //Sinon, on regarde si les series ont eu des changements, pour les appliquer
            if (serialsEditorHandlerView != null && serialsEditorHandlerView.serialsHasChanged()) {
                // With an unchanged quantity, an inventory is still generated when the serials
                // editor reports changed serials.
                LMBArticle.generateInventaireAndUpdateStock(article, nouveauStockDesire, (serialsEditorHandlerView == null ? null : serialsEditorHandlerView.getSerialsQty()), isCreateArticle);
            }
        }

        article.setNoteArticle(nbStars);
    }

    /**
     * Only files flagged new are removed; photos already linked to the article stay on disk.
     */
    private void deletePhotosNotSaved() {
        for (int i = 0; i < photosPath.size(); i++) {
            // si l'image vient d'être créée, alors elle n'est pas associée à un article.
            // Lorsque l'on quitte la page sans enregistrer, il faut supprimer ces photos
            if (isNew(i)) {
                File fileDel = new File(getPath(i));
                if (fileDel.exists()) {
                    fileDel.delete();
                }
            }
        }
    }

    private void deletePhotoSupprimees() {
        // Each path is deleted from disk and then matched against photosListe with String.matches.
        // The path is therefore read as a regular expression, where a '.' matches any character.
        // Only the first match is deleted locally, and it is sent as a DELETE for an LMB profile.
        for (String path : photosPathToDelete) {
            File fileDel = new File(path);
            if (fileDel.exists()) {
                fileDel.delete();
            }

            RoverCashProfile profile = ProfileHolder.getInstance().getActiveProfile();
            for (LMBArticlePhoto articlePhoto : photosListe) {
                if (articlePhoto.getFullSizeImgPath().matches(path)) {
                    LMBArticlePhoto.localDelete(profile, articlePhoto);
                    if (profile.isLMBProfile()) {
                        articlePhoto.send(LMBEvent.Type.DELETE);
                    }

                    break;
                }
            }
        }
    }

    private void exitWithoutSaving() {
        // The original intent is returned unchanged with RESULT_ABORTED.
        getContext().setResult(RESULT_ABORTED, getContext().getIntent());
        getContext().finish();
    }

    private void goCreateDeclinaisons() {
        getContext().finish();
    }

    /**
     * Interface permettant d'ajouter un appel
     */
    public interface WaitForProcess {
        void onPreProcess();

        void onPostProcess();
    }

    /**
     * Gestion des photos en retour d'activité
     */
    public boolean onActivityResultInjector(Activity act, int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK camera capture or request code 38571 is handled as a photo. For 38571,
        // the returned Intent's data Uri is copied into a new file. Anything else is offered to
        // DeviceModel as a scan result. It returns true whenever the result was consumed.
        if ((requestCode == REQUEST_IMAGE_CAPTURE || requestCode == 38571) && resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // The camera wrote to lastPath, so that path, passed through its file Uri, is
                // recorded as a new photo.
                addPair(getPhotoFileUri(lastPath).getPath(), true);
            } else {
                Uri selectedImageUri = data.getData();
                loadPhoto(act, selectedImageUri);
            }

            displayImages();
            return true;
        } else {
            String result = DeviceModel.get().getDataFromScanIntent(requestCode, data);
            if (result != null) {
                //traitement d'un scan :
                dataBinder.barCodeTextView.setText(result);
                return true;
            } else {
                return false;
            }
        }
    }

    private void loadPhoto(Activity act, Uri selectedImageUri) {
        // Resolves the Uri to a file path through the DATA column and decodes it. It writes a PNG
        // to a freshly generated path, deleting any file already there. The quality value is
        // ignored for lossless PNG. The pair is recorded only if writing succeeds. A null cursor
        // adds nothing.
        String[] projection = {MediaStore.MediaColumns.DATA};
        @SuppressWarnings("deprecation")
        Cursor cursor = act.getContentResolver().query(selectedImageUri, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(projection[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
            // L'image selectionnée a été chargée, on cree l'endroit pour la stocker
            String newPath = LMBArticlePhoto.generatePath(act, cpt);
            cpt++;
            lastPath = newPath;

            File file = new File(newPath);
            if (file.exists()) {
                file.delete();
            }

            try (FileOutputStream fOut = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                addPair(newPath, true);
            } catch (Exception e) {
                e.printStackTrace();
                new MessagePopupNice(CommonsCore.getResourceString(act, R.string.error_occur), CommonsCore.getResourceString(act, R.string.header_popup_erreur)).show(act);
            }
        }
    }

    public void onBackPressed() {
            // Uses the non-FAB path, so in edit mode "no" always exits without saving.
            askSaving(false);
            KeyboardUtils.hideKeyboard(getContext(), dataBinder.nameArticleView);
    }

    private boolean allFieldsHaveBeenKeyed() {
        FielKeyedResult result = necessaryFieldsHaveBeenKeyed();
        // On failure, the specific message is shown in an error popup.
        if (result == FielKeyedResult.FIELDS_OK) {
            return true;
        } else {
            MessagePopupNice.show(getContext(), result.getMsg(getContext().getResources()), getContext().getResources().getString(R.string.header_popup_erreur));
            return false;
        }
    }

    private FielKeyedResult necessaryFieldsHaveBeenKeyed() {
        // Checks run in order and stop at the first failure. For example, an empty name together
        // with no category reports only NAME_EMPTY. The serial check runs only when a serials
        // editor exists.
        if (isEmpty(dataBinder.nameArticleView)) {
            return FielKeyedResult.NAME_EMPTY;
        }
        if (checkCategoryKeyed()) {
            return FielKeyedResult.SPINNER_EMPTY;
        }
        if (serialsEditorHandlerView != null && !serialsEditorHandlerView.checkSerials()) {
            return FielKeyedResult.STOCK_ERROR;
        }
        return FielKeyedResult.FIELDS_OK;
    }

    private static boolean isEmpty(EditText editText) {
        // A missing field or one holding only whitespace counts as empty.
        return (editText == null || StringUtils.isBlank(editText.getText().toString()));
    }

    /**
     * Every use in this class checks for null. When it is null, the serial checks are skipped, SN
     * mode is saved as 0 and no serial quantities are passed to the inventory.
     */
    private ArticleSerialsEditorHandler serialsEditorHandlerView;

    private enum FielKeyedResult {
        /**
         * FIELDS_OK uses the no-argument constructor, so its msg is 0. getMsg must only be called
         * on the failure values, because Resources.getString(0) throws
         * Resources.NotFoundException.
         */
        FIELDS_OK, NAME_EMPTY(R.string.nom_article_empty), SPINNER_EMPTY(R.string.no_categ), STOCK_ERROR(R.string.param_stock_error);

        FielKeyedResult() {
        }

        FielKeyedResult(int msg) {
            this.msg = msg;
        }

        int msg;

        public String getMsg(Resources res) {
            return res.getString(msg);
        }
    }

    /**
     * Inner, non-static class, so it needs an instance of the editor to be created. The
     * constructor takes the four text fields; the subclass assigns the other views directly.
     */
    public class DataBinder {
        public ImageView barCodeView;
        /**
         * Optional label beside stockView; null is handled wherever it is toggled.
         */
        public View txtStock;
        public EditText nameArticleView;
        public EditText refInterneView;
        public EditText barCodeTextView;
        public EditText descriptionView;
        /**
         * Single-price view. When it is null, updateArticleParams reads the TVA from the first row
         * of layoutPrixTarif instead.
         */
        public ArticlePriceCompoundView prixView;
        public LinearLayout layoutPrixTarif;
        public EditText stockView;

        public Spinner spinnerCategories;
        public Spinner spinnerBrand;
        public Spinner spinnerCarac;
        public Spinner spinnerTvaTarifSpecial;

        public View addCategoriesView;
        public View addCaracView;
        public LinearLayout layoutCaracs;
        public View addBrandView;

        public ToggleLabelCompoundView toggleButtonGestionStock;
        public ToggleLabelCompoundView toggleButtonGestionStockSN;
        public ToggleLabelCompoundView toggleCreateDeclinaison;
        public ToggleLabelCompoundView toggleButtonArticleDivers;
        public ToggleLabelCompoundView toggleOptionsPrep;
        public TextView txtCreateEditDeclinaisons;
        /**
         * Container passed to StarDisplayer by initNoteStars.
         */
        public LinearLayout starImages;

        public LinearLayout layoutListeOptionsPrep;
        public LinearLayout layoutGestionSN;

        /***********************************************************************************************************************************
         ******************************************* Constructor *************************************************************************
         ***********************************************************************************************************************************/

        public DataBinder(
                EditText nameArticleView,
                EditText refInterneView,
                EditText barCodeTextView,
                EditText descriptionView) {
            this.nameArticleView = nameArticleView;
            this.refInterneView = refInterneView;
            this.barCodeTextView = barCodeTextView;
            this.descriptionView = descriptionView;
        }
    }
}
