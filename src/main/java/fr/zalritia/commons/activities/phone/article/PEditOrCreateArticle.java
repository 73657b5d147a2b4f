/*
 * Builds the phone screen that creates or edits an article by plugging phone-specific views into a
 * shared EditOrCreateAbstract editor, held here as an anonymous subclass. getContentLayout stores
 * the inflater and parent, lets the editor inflate and bind the layout, then sets the header,
 * title and footer and shows the photo strip. The activity and editor share state: the photo path
 * list, the paths marked for deletion, and the preparation-option editors that updateArticleCaracs
 * turns into article characteristics. Photos sit in a horizontal RecyclerView whose extra trailing
 * cell, absent when the LMB profile is active, opens a take-or-pick menu, and picture results come
 * back through onActivityResult to the editor.
 */
package fr.zalritia.commons.activities.phone.article;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.EditOrCreateAbstract;
import fr.zalritia.commons.activities.article.ObjetArticleCaracEdition;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.activities.phone.popup.PhoneYesNoPopup;
import fr.zalritia.commons.activities.popup.PhoneInputPopup;
import fr.zalritia.commons.activities.popup.PopupPhoneManageCategArticle;
import fr.zalritia.commons.graphics.typeface.ArticlePriceCompoundView;
import fr.zalritia.commons.popup.PopupManageCategArticle;
import fr.zalritia.commons.popup.TrackingPopup;
import fr.zalritia.commons.popup.TrackingPopupLine;
import fr.zalritia.commons.popup.TrackingPopupLink;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.images.BitmapUtils;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

public class PEditOrCreateArticle extends LMBPhoneActivity {
    /**
     * One editor per preparation-option characteristic, rebuilt from scratch by
     * initListOptionsPrep and read by updateArticleCaracs when the article is saved.
     */
    protected List<ObjetArticleCaracEdition> articleCaracEditions = new ArrayList<>();
    private ScrollView mainLayout;
    private EditText nbStock;
    private RecyclerView imagesContainer;
    private LayoutInflater inflater;
    private ViewGroup parent;
    private final static String CATEG_FILTER = "categ_filter";
    private final static String ARTICLE = "article";

    EditOrCreateAbstract.DataBinder dataBinder;
    private boolean isFirstOptionsInit;
    /**
     * Whether the option editors are preselected with the article's existing option values; it
     * follows the options toggle, so switching it off rebuilds the editors with nothing selected.
     */
    private boolean isCaracValueUsed = true;

    /**
     * Shared create/edit logic specialised for the phone layout; its overrides read mainLayout,
     * inflater and parent, so those must be set before initContent runs.
     */
    private final EditOrCreateAbstract editOrCreateAbstract = new EditOrCreateAbstract() {

        @Override
        protected Activity getContext() {
            return PEditOrCreateArticle.this;
        }

        @Override
        protected View getLayout() {
            return mainLayout;
        }

        @Override
        public void initContent() {
            // inflater and parent come from getContentLayout, which assigns them just before
            // calling this method; called any earlier, this line would throw on a null inflater.
            mainLayout = (ScrollView) inflater.inflate(R.layout.p_create_fiche_article, parent, false);
            nbStock = mainLayout.findViewById(R.id.p_nb_stock);
            imagesContainer = mainLayout.findViewById(R.id.p_article_image_container);
            // The four constructor views are the name, internal reference, barcode digits and
            // description fields; the remaining widgets are attached field by field below.
            dataBinder = new EditOrCreateAbstract.DataBinder(mainLayout.findViewById(R.id.p_name_article),
                    mainLayout.findViewById(R.id.p_ref_interne),
                    mainLayout.findViewById(R.id.p_bar_code_digits),
                    mainLayout.findViewById(R.id.p_description_article));
            dataBinder.spinnerCategories = mainLayout.findViewById(R.id.spinner_categorie);
            dataBinder.spinnerBrand = mainLayout.findViewById(R.id.spinner_marque);
            dataBinder.spinnerTvaTarifSpecial = mainLayout.findViewById(R.id.tva_multi_tarifs);
            // Views for characteristic spinners, variants, serial numbers, star images and their
            // layouts are left null here rather than looked up in this layout.
            dataBinder.spinnerCarac = null;
            dataBinder.addCategoriesView = mainLayout.findViewById(R.id.p_add_categorie);
            dataBinder.addBrandView = mainLayout.findViewById(R.id.p_add_brand);
            dataBinder.addCaracView = null;
            dataBinder.txtCreateEditDeclinaisons = null;
            dataBinder.stockView = nbStock;
            dataBinder.barCodeView = mainLayout.findViewById(R.id.cameraBarreCode);
            dataBinder.toggleButtonArticleDivers = mainLayout.findViewById(R.id.toggle_article_divers);
            dataBinder.toggleButtonGestionStock = mainLayout.findViewById(R.id.toggle_gestion_stock);
            dataBinder.toggleButtonGestionStockSN = null;
            dataBinder.toggleCreateDeclinaison = null;
            dataBinder.layoutPrixTarif = mainLayout.findViewById(R.id.layout_prix_tarifs);
            dataBinder.starImages = null;
            dataBinder.layoutCaracs = null;
            dataBinder.layoutGestionSN = null;
            dataBinder.toggleOptionsPrep = mainLayout.findViewById(R.id.create_edit_article_toggle_options_prep);
            dataBinder.layoutListeOptionsPrep = mainLayout.findViewById(R.id.create_edit_article_layout_liste_options_prep);
            // The binder is registered before super.initContent() so the shared initialisation
            // works on the phone views set above.
            setDataBinder(dataBinder);

            super.initContent();

            // The listener passed here reprices every tariff row whenever the VAT spinner changes.
            editOrCreateAbstract.initGestionTarifs(new EditOrCreateAbstract.onItemSelectedSpinnerTVA() {
                @Override
                public void onTVASelected() {
                    int subviewCount = dataBinder.layoutPrixTarif.getChildCount();
                    for (int i = 0; i < subviewCount; i++) {
                        // Each child of layoutPrixTarif is cast to ArticlePriceCompoundView, so
                        // only views of that type may be added to it; each row gets the selected
                        // tax and recomputes its price before tax.
                        ArticlePriceCompoundView view = (ArticlePriceCompoundView) dataBinder.layoutPrixTarif.getChildAt(i);
                        LMBTaxe taxe = (LMBTaxe) dataBinder.spinnerTvaTarifSpecial.getSelectedItem();
                        view.setTaxe(taxe);
                        view.calculatePrixHT(taxe);
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            }, true );

            // Runs after the price setup so an article that already has options opens with its
            // options toggle switched on.
            initOptionsPrep();
        }

        @Override
        protected void initListeners() {
            super.initListeners();

            // Pour l'initialisation du footer.
            View.OnClickListener billetage = view -> editOrCreateAbstract.onSaveListener();

            // The footer button is labelled "save" and hands the whole save to onSaveListener of
            // the shared editor.
            initFooterTextAndListener(getResources().getString(R.string.save), billetage);

            // Tapping the stock field only opens the input popup while stock management is toggled
            // on; otherwise the tap does nothing.
            nbStock.setOnClickListener(view -> {
                if (dataBinder.toggleButtonGestionStock.isToggled()) {
                    // The prompt embeds the current field text converted with GetterUtil.getInt,
                    // with 0 passed as the second argument, so an empty field still yields a
                    // number to show.
                    String current = getResources().getString(R.string.p_renseigner_nouveau_stock, String.valueOf(GetterUtil.getInt(dataBinder.stockView.getText().toString(), 0)));
                    PhoneInputPopup ppop = new PhoneInputPopup(PEditOrCreateArticle.this, current);
                    ppop.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The keyboard is raised before the number-only popup is shown; the value
                    // typed there replaces the stock field text on validation.
                    KeyboardUtils.showKeyboard(PEditOrCreateArticle.this, view);
                    ppop.setOnValidateListener(input -> {
                        try {
                            nbStock.setText(input);
                        } catch (NumberFormatException e) {
                        }
                    });
                    ppop.show();
                }
            });

            // displayOptionsPrep() is false in this class, so the options toggle is hidden unless
            // a subclass overrides it to return true.
            if(displayOptionsPrep()) {
                dataBinder.toggleOptionsPrep.setOnToggledListener((toggleButton, toggled) -> {
                    dataBinder.layoutListeOptionsPrep.setVisibility(toggled ? View.VISIBLE : View.GONE);
                    // The list is shown or hidden with the toggle and then rebuilt, so toggling on
                    // reloads the article's saved values into fresh editors.
                    isCaracValueUsed = toggled;
                    initListOptionsPrep();
                });
            } else {
                dataBinder.toggleOptionsPrep.setVisibility(View.GONE);
            }
        }

        @Override
        protected void initVsLicence() {
            // Stock management is hidden when any of three conditions holds: the LMB profile is
            // active, the article is a parent, or the stock adjustment feature flag is off.
            if (ProfileHolder.isActiveProfileLMB() || article.isParent() || !Fonctionnalites.stock.ajustementStock.get()) {
                mainLayout.findViewById(R.id.layout_gestion_stock).setVisibility(View.GONE);
            }
        }

        @Override
        protected PopupManageCategArticle getPopupManageCategArticle() {
            return new PopupPhoneManageCategArticle();
        }

        // Replaces the article's whole characteristic list with the current selections; anything
        // not collected here is dropped from the article.
        @Override
        protected void updateArticleCaracs() {
            List<ArticleCarac> articleCaracs = new ArrayList<>();

            // Option editors with no selection return null and are skipped, so an unanswered
            // option adds nothing.
            for (ObjetArticleCaracEdition articleCaracEdition : articleCaracEditions) {
                ArticleCarac articleCarac = articleCaracEdition.getSelectedArticleCarac();
                if (articleCarac != null) {
                    articleCaracs.add(articleCarac);
                }
            }

            // On sauvegarde les caracs libres.
            for (ArticleCarac carac : editOrCreateAbstract.lstCaracsArticle) {
                // Free characteristics are kept only if they hold at least one value; empty ones
                // are discarded.
                if(!carac.getValues().isEmpty()) {
                    articleCaracs.add(carac);
                }
            }

            editOrCreateAbstract.article.setListCaracs(articleCaracs);
        }

        // Nothing is shown when no article is set; otherwise the article's stored photos are
        // queued and the strip is redrawn.
        @Override
        public void displayImages() {
            if (editOrCreateAbstract.article != null) {
                loadImageResult(editOrCreateAbstract.article.getArticlePhotos());
            }
        }

        // The toggle is forced on only when the article already has options; isFirstOptionsInit is
        // true only for the length of that call.
        protected void initOptionsPrep() {
            if(editOrCreateAbstract.article.getLstOptions().size() > 0) {
                isFirstOptionsInit = true;
                dataBinder.toggleOptionsPrep.setToggled(true);
                isFirstOptionsInit = false;
            }
        }

        // Each call clears both the layout and articleCaracEditions before adding editors, so
        // repeated toggling never leaves duplicates.
        protected void initListOptionsPrep(){
            List<LMBCaracteristique> caracteristiques = LMBCaracteristique.selectOptionsPreparationCaracs();
            dataBinder.layoutListeOptionsPrep.removeAllViews();
            articleCaracEditions.clear();
            if(caracteristiques.size() > 0) {
                for (LMBCaracteristique carac : caracteristiques) {
                    List selectedArticleCaracValues = null;
                    // With isCaracValueUsed false, null is passed as the selection, so the editor
                    // starts empty.
                    if(isCaracValueUsed) {
                        selectedArticleCaracValues = editOrCreateAbstract.article.getOptionValues(carac.getKeyValue());
                    }
                    ObjetArticleCaracEdition articleCaracEdition = new ObjetArticleCaracEdition(PEditOrCreateArticle.this, carac, selectedArticleCaracValues);
                    articleCaracEditions.add(articleCaracEdition);
                    dataBinder.layoutListeOptionsPrep.addView(articleCaracEdition.getView());
                }
            } else {
                // With no preparation-option characteristics the list stays hidden even if the
                // toggle is on.
                dataBinder.layoutListeOptionsPrep.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Hook for subclasses; false keeps the preparation-options toggle hidden on this screen.
     */
    protected boolean displayOptionsPrep(){
        return false;
    }

    /**
     * Order matters: inflater and parent are stored first because initContent reads them, and the
     * photo strip is drawn last, once imagesContainer exists.
     */
    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        this.inflater = inflater;
        this.parent = parent;
        editOrCreateAbstract.initContent();
        setHeaderOnBackArrow(false);
        hideHeaderImgRight();
        hideMenu();
        hideTxtBack();
        setActivityTitle(getResources().getString(editOrCreateAbstract.isCreateArticle ? R.string.p_creation_article : R.string.p_edit_article));
        showFooter();
        // This resolves to the activity's own private displayImages, which builds the photo
        // adapter, not the editor's method of the same name.
        displayImages();
        return mainLayout;
    }

    /**
     * Same title rule as getContentLayout: the creation title when isCreateArticle is true, the
     * edit title otherwise.
     */
    @Override
    protected String getActivityTitle() {
        return getResources().getString(editOrCreateAbstract.isCreateArticle ? R.string.p_creation_article : R.string.p_edit_article);
    }


    /**
     * Back handling is left entirely to the shared editor, and true is returned whatever it does.
     */
    @Override
    protected boolean executeOnBackPressed() {
        editOrCreateAbstract.onBackPressed();
        return true;
    }

    /**
     * Replaces the editor's photo list with the given one, adds each full-size path as an existing
     * (not new) photo, then redraws the strip.
     */
    private void loadImageResult(List<LMBArticlePhoto> photosListe) {

        editOrCreateAbstract.photosListe = photosListe;

        for (int i = 0; i < editOrCreateAbstract.photosListe.size(); i++) {
            addPair(editOrCreateAbstract.photosListe.get(i).getFullSizeImgPath(), false);
        }

        displayImages();
    }

    /**
     * The Boolean in each pair marks a newly added photo; this screen passes false for photos
     * loaded from the article.
     */
    private void addPair(String s, boolean b) {
        Pair<String, Boolean> pathAndNew = new Pair<>(s, b);
        // Pair equality compares both path and flag, so the same path is skipped only if its flag
        // matches too; ("a", false) and ("a", true) can coexist.
        if (!editOrCreateAbstract.photosPath.contains(pathAndNew)) {
            editOrCreateAbstract.photosPath.add(pathAndNew);
        }
    }

    /**
     * Rebuilds the whole adapter from scratch on every call, so positions always refer to the list
     * that is currently displayed.
     */
    private void displayImages() {
        imagesContainer.removeAllViews();
        imagesContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        List<Pair<String, Boolean>> pairs = new ArrayList<>();
        for(Pair<String, Boolean> pair : editOrCreateAbstract.photosPath) {
            // Paths marked for deletion are only filtered from the display here; photosPath keeps
            // them.
            if (!editOrCreateAbstract.photosPathToDelete.contains(pair.first)) {
                pairs.add(pair);
            }
        }

        imagesContainer.setAdapter(new PhotoArticleAdapter(pairs));
    }

    /**
     * The position indexes the filtered list held by the current adapter, not
     * editOrCreateAbstract.photosPath.
     */
    @NonNull
    private String getPath(int position) {
        return ((PhotoArticleAdapter) imagesContainer.getAdapter()).photosPath.get(position).first;
    }

    private void displayImageInContainer(LinearLayout vueImage, int position) {
        String path = getPath(position);
        ImageView imageView = vueImage.findViewById(R.id.p_image);
        // The image is decoded through BitmapUtils with a requested size of 100 by 100 for the
        // thumbnail.
        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResource(path, 100, 100);
        imageView.setImageBitmap(bitmap);
        // A long press asks for confirmation, and only a "yes" marks the photo for deletion.
        imageView.setOnLongClickListener(view -> {
            PhoneYesNoPopup ppop = new PhoneYesNoPopup(PEditOrCreateArticle.this, getResources().getString(R.string.delete_picture));
            ppop.setOnValidateListener(validated -> {
                if (validated) {
                    deletePhoto(position);
                }
            });
            ppop.show();
            return true;
        });
    }

    /**
     * The photo is only marked for deletion by path; the strip is rebuilt at once, so the captured
     * positions of the new cells match the new list.
     */
    private void deletePhoto(int position) {
        editOrCreateAbstract.photosPathToDelete.add(getPath(position));
        displayImages();
    }

    /**
     * The shared editor gets the result first; the superclass sees it only when
     * onActivityResultInjector returns false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!editOrCreateAbstract.onActivityResultInjector(getActivity(), requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows one cell per visible photo and, unless the LMB profile is active, one extra trailing
     * cell for adding a photo.
     */
    private class PhotoArticleAdapter extends RecyclerView.Adapter<PhotoArticleAdapter.ViewHolder> {

        List<Pair<String, Boolean>> photosPath;
        final int nombreView;

        private PhotoArticleAdapter(List<Pair<String, Boolean>> photosPath) {
            super();
            this.photosPath = photosPath;

            // Example: 3 visible photos give 3 cells under the LMB profile and 4 otherwise, the
            // fourth being the add cell.
            nombreView = ProfileHolder.isActiveProfileLMB() ? photosPath.size() : photosPath.size() + 1;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.p_photo_edit_create_article, parent, false);
            LinearLayout convView = view.findViewById(R.id.photo_vide);
            LinearLayout conteneurImages = view.findViewById(R.id.photo_article);
            return new ViewHolder(view, convView, conteneurImages);
        }

        /**
         * Every cell is inflated with both layouts; binding shows exactly one of them and clears
         * the add cell's touch listener on photo cells, so a recycled holder keeps no stale
         * handler.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Positions below the photo count are photo cells; the position equal to the count is
            // the add cell.
            if (position < photosPath.size()) {
                holder.layoutPhotoVide.setVisibility(View.GONE);
                holder.layoutPhotoVide.setOnTouchListener(null);
                holder.layoutPhotoArticle.setVisibility(View.VISIBLE);
                displayImageInContainer(holder.layoutPhotoArticle, position);
            } else {
                holder.layoutPhotoArticle.setVisibility(View.GONE);
                holder.layoutPhotoVide.setVisibility(View.VISIBLE);
                // The add cell opens a two-line popup: take a picture through the shared editor,
                // or pick one from the gallery.
                holder.layoutPhotoVide.setOnTouchListener((view1, motionEvent) -> {
                    // Every event other than ACTION_UP is consumed without action, so the popup
                    // opens once, on release.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    String takePhoto = CommonsCore.getResourceString(getActivity(), R.string.take_picture);
                    Drawable camera = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.icone_take_photo_white, null);
                    TrackingPopupLink takePictureLink = () -> editOrCreateAbstract.takePicture();
                    TrackingPopupLine takePhotoLine = new TrackingPopupLine(takePhoto, camera, takePictureLink);

                    String addFromGallery = CommonsCore.getResourceString(getActivity(), R.string.add_from_gallery);
                    Drawable gallery = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.add_from_gallery, null);
                    TrackingPopupLink pickPhotoLink = () -> pickPhoto();
                    TrackingPopupLine pickPhotoLine = new TrackingPopupLine(addFromGallery, gallery, pickPhotoLink);

                    ArrayList<TrackingPopupLine> lines = new ArrayList<>();
                    lines.add(takePhotoLine);
                    lines.add(pickPhotoLine);
                    TrackingPopup trackingPopup = new TrackingPopup(lines);

                    // The popup is placed at the raw touch point, with the X coordinate scaled to
                    // 80 percent.
                    trackingPopup.alertDialogAt(getActivity(), (int) (motionEvent.getRawX() * 0.8f), (int) motionEvent.getRawY());

                    return true;
                });
            }
        }

        /**
         * Opens the system image picker; its result returns through onActivityResult with request
         * code 38571.
         */
        private void pickPhoto() {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            getActivity().startActivityForResult(pickPhoto, 38571);
        }

        /**
         * Fixed when the adapter is built, so the adapter must be rebuilt, as displayImages does,
         * whenever the photo list changes.
         */
        @Override
        public int getItemCount() {
            return nombreView;
        }

        /**
         * Holds both layouts of a cell: the empty add-photo layout and the layout showing a photo.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private final LinearLayout layoutPhotoVide;
            private final LinearLayout layoutPhotoArticle;

            public ViewHolder(@NonNull View itemView, LinearLayout conteneurPhotoVide, LinearLayout conteneurImage) {
                super(itemView);
                layoutPhotoVide = conteneurPhotoVide;
                layoutPhotoArticle = conteneurImage;
            }
        }
    }
}
