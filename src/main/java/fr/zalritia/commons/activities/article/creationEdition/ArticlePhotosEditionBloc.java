/*
 * Drives the photo section of an article edit screen: it inflates its layout into a parent view,
 * keeps an ordered list of photo holders and redraws them either as one main image plus square
 * thumbnails or as a swipeable pager, depending on a configuration value. New photos come from the
 * camera or the gallery, are written to files, added to the list and saved to the article at once.
 * Deletion is deferred: removed paths are only hidden until savePhotos deletes their files and
 * records. The host must call initView before anything else and forward its activity results to
 * onActivityResult.
 */
package fr.zalritia.commons.activities.article.creationEdition;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.PhotoSlidePageFragment;
import fr.zalritia.commons.graphics.view.ZoomInZoomOut;
import fr.zalritia.commons.popup.TrackingPopup;
import fr.zalritia.commons.popup.TrackingPopupLine;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.images.SimpleImageLoadingListener;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.ViewUtils;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ArticlePhotosEditionBloc<ARTICLE extends LMBArticle> {

    /**
     * Request code for the gallery pick intent; onActivityResult compares against it, so the host
     * must pass results for this code through unchanged.
     */
    public static final int RESULT_LOAD_IMAGE = 546;

    private File mediaStorageDir;
    /**
     * Counter given to LMBArticlePhoto.generatePath and incremented after each camera or gallery
     * photo, so successive photos in one session get distinct paths.
     */
    protected int cpt = 0;

    private FragmentActivity activity;
    private View addImage;
    private ImageView deleteImage;
    /**
     * Photos read from the article at load time; deletePhotoSupprimees searches it to find the
     * record behind each deleted path.
     */
    private List<LMBArticlePhoto> photosListe;
    /**
     * Ordered source of truth for what is shown; in square mode index 0 is the main image and the
     * rest are thumbnails. Entries are never removed, only hidden through photosPathToDelete.
     */
    private List<PhotoHolder> photoHolderList;
    /**
     * Paths hidden from display and removed from disk and storage on the next savePhotos; every
     * index lookup goes through getHolderIndex so hidden entries are skipped.
     */
    public List<String> photosPathToDelete;
    private LinearLayout imgMain;
    private LinearLayout imagesContainer;
    private LinearLayout layoutBtnAjouterPhoto;
    private LinearLayout layoutBtnSupprimerPhoto;
    final static int REQUEST_IMAGE_CAPTURE = 1;
    final static int REQUEST_IMAGE_CROP = 2;
    private ARTICLE article;
    private LinearLayout photosLayout;
    /**
     * Path of the latest generated photo file; the camera branch of onActivityResult rebuilds the
     * captured file's location from it, so it must not change between launching the camera and
     * getting the result.
     */
    private String lastPath = "";
    private LinearLayout layoutPhotoCarre;
    private RelativeLayout layoutPhotoPortrait;
    private ViewPager pagerPhotoPortrait;


    public ArticlePhotosEditionBloc(ARTICLE article) {
        this.article = article;
    }

    /**
     * Pairs a file path with whether it is still new (not yet attached to the article) and, once
     * saved, the photo record returned by the save callback.
     */
    private class PhotoHolder {
        String path;
        boolean isNouvelle;
        LMBArticlePhoto articlePhoto;

        public PhotoHolder(String path, boolean isNouvelle) {
            this.path = path;
            this.isNouvelle = isNouvelle;
        }

        public PhotoHolder(String path, boolean isNouvelle, LMBArticlePhoto articlePhoto) {
            this.path = path;
            this.isNouvelle = isNouvelle;
            this.articlePhoto = articlePhoto;
        }
    }

    /**
     * Call order matters: views are looked up first, listeners attached to them, then the lists
     * are created and finally filled from the article, which also draws the first display. The
     * activity must be a FragmentActivity, since the cast and the pager's fragment manager need
     * it.
     */
    public void initView(Activity activity, LinearLayout layoutParent) {
        this.activity = (FragmentActivity) activity;
        photosLayout = (LinearLayout) this.activity.getLayoutInflater().inflate(R.layout.article_photos_edition_layout, null, false);
        layoutParent.removeAllViews();
        layoutParent.addView(photosLayout);

        initContent();
        initListeners();
        initComponents();
        loadArticlePhotos();
    }

    private void initContent() {
        layoutPhotoCarre = photosLayout.findViewById(R.id.container_mode_carre);
        layoutPhotoPortrait = photosLayout.findViewById(R.id.container_mode_portrait);

        pagerPhotoPortrait = photosLayout.findViewById(R.id.edition_article_photos_pager);
        layoutBtnAjouterPhoto = photosLayout.findViewById(R.id.layout_ajouter_photo_portrait);
        layoutBtnSupprimerPhoto = photosLayout.findViewById(R.id.layout_supprimer_photo_portrait);

        imgMain = photosLayout.findViewById(R.id.bigPicture);
        addImage = photosLayout.findViewById(R.id.add_image);
        deleteImage = photosLayout.findViewById(R.id.delete_image);
        imagesContainer = photosLayout.findViewById(R.id.article_image_container);
    }

    /**
     * Counts every holder, including those marked for deletion, and fails with a null list if
     * initView has not run.
     */
    public boolean hasPhotos(){
        return !photoHolderList.isEmpty();
    }

    /**
     * Attaches one file to the article right away; when the save callback fires, every holder with
     * this same path is flagged as saved and given its record, so deletePhotosNotSaved will keep
     * its file.
     */
    public void savePhoto(ARTICLE article, String path) {
        this.article = article;

        article.addPhoto("file://" + path, new SimpleImageLoadingListener() {
            @Override
            public void onPhotoSaved(LMBArticlePhoto articlePhoto) {
                for (PhotoHolder photoHolder : photoHolderList) {
                    if (photoHolder.path.equals(path)) {
                        photoHolder.isNouvelle = false;
                        photoHolder.articlePhoto = articlePhoto;
                    }
                }
            }
        });

        // For LMB profiles the stored copy of the article is read back by key and an UPDATE event
        // is sent, only if that copy exists.
        if(ProfileHolder.getInstance().getActiveProfile().isLMBProfile()){
            LMBArticle articleEnBase = (LMBArticle) UIFront.getById(new LMBSimpleSelectById(ModelBridge.getInstance().getArticle(), article.getKeyValue()));
            if(articleEnBase != null){
                articleEnBase.send(LMBEvent.Type.UPDATE);
            }
        }
    }

    /**
     * Deletes the marked photos first, then walks the holders: hidden ones are skipped, new ones
     * are added to the article, and already-saved ones are re-linked to the article's key and
     * saved again.
     */
    public void savePhotos(ARTICLE article) {
        deletePhotoSupprimees();
        this.article = article;
        for (int i = 0; i < photoHolderList.size(); i++) {
            PhotoHolder photoHolder = photoHolderList.get(i);
            if (photosPathToDelete.contains(photoHolder.path)) {
                continue;
            }
            if (photoHolder.isNouvelle) {
                // The loop index is captured so the callback can replace the holder at that same
                // position with one pointing at the saved record's full-size path.
                final int index = i;
                article.addPhoto("file://" + photoHolder.path, new SimpleImageLoadingListener() {
                    @Override
                    public void onPhotoSaved(LMBArticlePhoto articlePhoto) {
                        photoHolderList.set(index, new PhotoHolder(articlePhoto.getFullSizeImgPath(), true, articlePhoto));
                    }
                });
            } else if (photoHolder.articlePhoto != null) {
                photoHolder.articlePhoto.setData("id_article", article.getKeyValue());
                photoHolder.articlePhoto.save();
            }
        }
        // Clears the image data field on each photo that getArticlePhotos(true) returns, after all
        // photos have been added or saved.
        for(LMBArticlePhoto articlePhoto : article.getArticlePhotos(true)){
            articlePhoto.setData("image", null);
        }

        if(ProfileHolder.getInstance().getActiveProfile().isLMBProfile()){
            LMBArticle articleEnBase = (LMBArticle) UIFront.getById(new LMBSimpleSelectById(ModelBridge.getInstance().getArticle(), article.getKeyValue()));
            if(articleEnBase != null){
                articleEnBase.send(LMBEvent.Type.UPDATE);
            }
        }
    }

    private void initListeners(){
        this.addImage.setOnTouchListener(new OnArticleToModify());
        // The delete icon in square mode removes the first visible photo, which is the main image,
        // by mapping visible index 0 to its holder index.
        this.deleteImage.setOnClickListener((view) -> {
            deletePhoto(getHolderIndex(0));
        });
        this.layoutBtnAjouterPhoto.setOnTouchListener(new OnArticleToModify());
        // The pager's current page is a visible index, so it is turned into a holder index before
        // deletion.
        this.layoutBtnSupprimerPhoto.setOnClickListener((view) -> {
            deletePhotoPortrait(getHolderIndex(pagerPhotoPortrait.getCurrentItem()));
        });
    }

    // Passe à la photo suivante si celle-ci est déjà marquée ; au-delà de la fin, marque la dernière
    private void deletePhotoPortrait(int i){
        // getHolderIndex returns the list size when no visible entry matches, which lands in the
        // else branch and hides the last holder. Example: holders [A, B], both visible, current
        // page 1 gives index 1 and B is hidden.
        if(i < photoHolderList.size()){
            if(photosPathToDelete.contains(getPath(i))) {
                deletePhotoPortrait(i + 1);
            } else {
                photosPathToDelete.add(getPath(i));
                displayImages();
            }
        } else {
            if(photoHolderList.size() > 0) {
                photosPathToDelete.add(this.photoHolderList.get(this.photoHolderList.size() - 1).path);
                displayImages();
            }
        }
    }

    /**
     * Creates the temporary picture folder under the app's external pictures directory when
     * missing, then starts the three lists empty; loadArticlePhotos needs these lists to exist.
     */
    private void initComponents() {
        File dir = this.activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        this.mediaStorageDir = new File(dir, "RoverCash_tmp");
        if (!this.mediaStorageDir.exists()) {
            this.mediaStorageDir.mkdirs();
        }
        this.photosListe = new ArrayList<>();
        this.photoHolderList = new ArrayList<>(0);
        this.photosPathToDelete = new ArrayList<>(0);
    }

    private void loadArticlePhotos(){
        this.loadImageResult(this.article.getArticlePhotos());
    }

    /**
     * Every loaded photo enters as a saved holder (not new) in the article's own order, so the
     * first one becomes the main image in square mode.
     */
    private void loadImageResult(List<LMBArticlePhoto> photosArticle) {
        this.photosListe = photosArticle;
        for (int i = 0; i < this.photosListe.size(); i++) {
            addPair(this.photosListe.get(i).getFullSizeImgPath(), false);
        }
        displayImages();
    }

    private void addPair(String path, boolean isNouvelle) {
        photoHolderList.add(new PhotoHolder(path, isNouvelle));
    }

    private void displayImages() {
        // Square mode is chosen only when the configuration value equals this exact string; any
        // other value, or none, gives portrait mode.
        boolean displayCarre = StringUtils.equals(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_FICHE_ARTICLE_PHOTO_DISPLAY), "fiche_article_display_square");

        List<String> photoPaths = new ArrayList<>();
        // Builds the visible list in holder order, leaving out paths marked for deletion; both
        // display modes work from this filtered list.
        for(PhotoHolder photoHolder : photoHolderList){
            if(!this.photosPathToDelete.contains(photoHolder.path)) {
                photoPaths.add(photoHolder.path);
            }
        }

        if(displayCarre){
            initModeCarre(photoPaths);
        }else{
            initModePortrait(photoPaths);
        }
    }

    private void initModeCarre(List<String> photoPaths){
        layoutPhotoCarre.setVisibility(View.VISIBLE);
        layoutPhotoPortrait.setVisibility(View.GONE);

        LinearLayout tempLayout;

        this.imgMain.removeAllViews();
        this.imagesContainer.removeAllViews();
        int nbDitem = photoPaths.size();
        // At least two slots are always drawn, padded with add-picture placeholders. Example: 0
        // photos gives an empty main slot plus one hidden placeholder; 1 photo gives the main
        // image plus one placeholder; 3 photos give the main image plus two thumbnails and no
        // placeholder.
        int nbDplaceholder = 2 - nbDitem;

        if (nbDplaceholder < 0) {
            nbDplaceholder = 0;
        }

        int nbItems = nbDitem + nbDplaceholder;

        for (int i = 0; i < nbItems; i++) {
            if(i < nbDitem){
                this.deleteImage.setVisibility(View.VISIBLE);
                // Visible index 0 goes into the large frame; the rest go into the thumbnail row.
                if (i == 0) {
                    LinearLayout tempLayoutImgPrincipale =
                            (LinearLayout) this.activity.getLayoutInflater().inflate(R.layout.component_empty_image,
                                    (ViewGroup) photosLayout.findViewById(R.id.bigPicture), false);
                    setImgOnListener(tempLayoutImgPrincipale, i);
                    addLayoutInMain(tempLayoutImgPrincipale);
                } else {
                    this.imagesContainer.setVisibility(View.VISIBLE);
                    tempLayout =
                            (LinearLayout) this.activity.getLayoutInflater().inflate(R.layout.component_empty_image,
                                    (ViewGroup) photosLayout.findViewById(R.id.article_image_container), false);
                    setImgOnListener(tempLayout, i);
                    addLayoutInContainer(tempLayout);
                }
            } else {
                // With no photos at all, the main frame shows the add-picture layout and both the
                // thumbnail row and the delete icon are hidden.
                if (i == 0 && photoPaths.size() == 0) {
                    tempLayout = this.requestNoImageLayout((ViewGroup) photosLayout.findViewById(R.id.bigPicture));
                    addLayoutInMain(tempLayout);
                    this.imagesContainer.setVisibility(View.GONE);
                    this.deleteImage.setVisibility(View.GONE);

                } else {
                    tempLayout = this.requestNoImageLayout((ViewGroup) photosLayout.findViewById(R.id.article_image_container));
                    addLayoutInContainer(tempLayout);
                }
            }
        }
    }

    private void initModePortrait(List<String> photoPaths){
        layoutPhotoCarre.setVisibility(View.GONE);
        layoutPhotoPortrait.setVisibility(View.VISIBLE);

        View viewAucuneImage = layoutPhotoPortrait.findViewById(R.id.fiche_article_no_photo);
        // With no photos, the empty-state view is shown instead of the pager; its own add button
        // is wired only for non-LMB profiles, since LMB profiles cannot add photos here.
        if(photoPaths.size() == 0){
            viewAucuneImage.setVisibility(View.VISIBLE);
            ViewUtils.setViewsVisibility(View.GONE, pagerPhotoPortrait, layoutBtnAjouterPhoto, layoutBtnSupprimerPhoto);
            View addPhotoNoPhoto = layoutPhotoPortrait.findViewById(R.id.add_photo_no_photo);
            if(ProfileHolder.isActiveProfileLMB()){
                addPhotoNoPhoto.setVisibility(View.GONE);
            }else {
                addPhotoNoPhoto.setVisibility(View.VISIBLE);
                addPhotoNoPhoto.setOnTouchListener(new OnArticleToModify());
                Appium.setId(addPhotoNoPhoto, Appium.AppiumId.ARTICLE_BOUTON_AJOUTER_PHOTO);
            }
        }else{
            viewAucuneImage.setVisibility(View.GONE);
            ViewUtils.setViewsVisibility(View.VISIBLE, pagerPhotoPortrait, layoutBtnSupprimerPhoto);
            layoutBtnAjouterPhoto.setVisibility(ProfileHolder.isActiveProfileLMB() ? View.GONE : View.VISIBLE);

            // A new adapter is built on each redraw from the filtered paths, so the pager always
            // matches the current visible list.
            PhotoSlidePagerAdapter adapter = new PhotoSlidePagerAdapter(this.activity.getSupportFragmentManager(), photoPaths);

            pagerPhotoPortrait.setAdapter(adapter);
            // Each page change invalidates the options menu so it is rebuilt for the newly shown
            // photo.
            pagerPhotoPortrait.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
                @Override
                public void onPageSelected(int i) {
                    activity.invalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * Swaps holder i with holder 0, making it the main image in square mode; the old main image
     * takes position i, not the end.
     */
    private void switchImgWithBigContainer(int i) {
        PhotoHolder holder = this.photoHolderList.get(i);
        this.photoHolderList.set(i, this.photoHolderList.get(0));
        this.photoHolderList.set(0, holder);
    }

    /**
     * The main frame holds one child at a time, so it is emptied before the new layout is added.
     */
    private void addLayoutInMain(LinearLayout layout) {
        this.imgMain.removeAllViews();
        this.imgMain.addView(layout);
        this.imgMain.invalidate();
        this.imgMain.requestLayout();
    }

    /**
     * After the first layout pass the thumbnail's width is set to its measured height, making it
     * square; the listener removes itself so the resize happens once per thumbnail.
     */
    private void addLayoutInContainer(LinearLayout loadingLayout) {
        loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        loadingLayout.invalidate();
                        loadingLayout.getLayoutParams().width = loadingLayout.getHeight();
                        loadingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        loadingLayout.invalidate();
                        loadingLayout.requestLayout();
                    }
                });
        this.imagesContainer.addView(loadingLayout);
        this.imagesContainer.invalidate();
        this.imagesContainer.requestLayout();
    }

    private LinearLayout requestNoImageLayout(ViewGroup viewGroup) {
        // Inflating against the target parent without attaching gives the layout LinearLayout
        // params, which the margin cast below relies on; both callers pass LinearLayouts.
        LinearLayout tempLayout =
                (LinearLayout) this.activity.getLayoutInflater().inflate(R.layout.component_add_picture,
                        viewGroup, false);
        int margin = (int) DisplayUtils.convertDpToPixel(10, this.activity);
        ((LinearLayout.LayoutParams) tempLayout.getLayoutParams()).setMargins(margin, margin, margin, margin);
        return tempLayout;
    }

    /**
     * Takes a raw holder index, not a visible one, so hidden entries can be returned.
     */
    public String getPath(int index) {
        return this.photoHolderList.get(index).path;
    }

    /**
     * Converts the position among visible photos into the matching index in photoHolderList.
     * Example: holders [A, B, C] with A hidden, visible index 1 skips A, counts B as 0 and C as 1,
     * and returns 2. Out of range returns the list size.
     */
    private int getHolderIndex(int visibleIndex) {
        int count = 0;
        for (int i = 0; i < photoHolderList.size(); i++) {
            if (!photosPathToDelete.contains(photoHolderList.get(i).path)) {
                if (count == visibleIndex) {
                    return i;
                }
                count++;
            }
        }
        return photoHolderList.size();
    }

    /**
     * Opens the zoom screen for holder 0 when a touch ends; the listener consumes every touch
     * event it receives.
     */
    private class OnPictureToModify implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (MotionEvent.ACTION_UP == motionEvent.getAction()) {

                Intent i = new Intent(activity, ZoomInZoomOut.class);
                Bundle bundle = new Bundle();
                bundle.putString("path_to_image", getPath(0));
                i.putExtras(bundle);
                activity.startActivity(i);
            }

            return true;
        }
    }

    /**
     * index is the visible position; holderIndex is captured once at draw time, which stays
     * correct because every change to the list is followed by a redraw.
     */
    private void setImgOnListener(LinearLayout tempLayout, final int index) {
        final ImageView image = (ImageView) tempLayout.findViewById(R.id.image);
        final int holderIndex = getHolderIndex(index);
        int margin = (int) DisplayUtils.convertDpToPixel(10, this.activity);
        // Only thumbnails get a 10 dp margin; the main image fills its frame.
        if (index != 0) {
            ((LinearLayout.LayoutParams) tempLayout.getLayoutParams()).setMargins(margin, margin, margin, margin);
        }

        LMBImageLoader.getInstance().displayImage("file://" + getPath(holderIndex), image);
        if (index == 0) {
            image.setOnTouchListener(new OnPictureToModify());
        } else {
            // Tapping a thumbnail promotes it to the main image, then redraws so the swap shows.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchImgWithBigContainer(holderIndex);
                    displayImages();
                }
            });
        }

        // A long press on any image asks for confirmation before marking it for deletion.
        image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                YesNoPopupNice popup = new YesNoPopupNice(CommonsCore.getResourceString(activity, R.string.delete_picture), CommonsCore.getResourceString(activity, R.string.panier_options_delete));
                popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean bValidate) {
                        if (bValidate) {
                            deletePhoto(holderIndex);
                        }
                    }
                });
                popup.show(activity);
                return true;
            }
        });
    }

    /**
     * The argument is a holder index; the photo is only hidden here, and its file and record stay
     * until savePhotos runs.
     */
    private void deletePhoto(int path) {
        this.photosPathToDelete.add(getPath(path));
        displayImages();
    }

    /**
     * For each marked path, the file is removed if present, then the first loaded photo whose
     * full-size path matches is deleted locally and, for LMB profiles, a DELETE event is sent.
     * Paths absent from the loaded photos only lose their file.
     */
    private void deletePhotoSupprimees() {
        for (String path : this.photosPathToDelete) {
            File deleteFile = new File(path);
            if (deleteFile.exists()) {
                deleteFile.delete();
            }
            RoverCashProfile profile = ProfileHolder.getInstance().getActiveProfile();
            for (LMBArticlePhoto photo : photosListe) {
                if (photo.getFullSizeImgPath().matches(path)) {
                    LMBArticlePhoto.localDelete(profile, photo);
                    if(profile.isLMBProfile()) {
                        photo.send(LMBEvent.Type.DELETE);
                    }
                    break;
                }
            }
        }
    }

    private void takePicture() {
        Log_User.logClick(Log_User.Element.FICHE_ARTICLE_ADD_PHOTO);
        // The camera is not offered on an emulator; a toast is shown instead.
        if (AndroidUtils.isEmulator()) {
            Toast.makeText(activity, R.string.impossible_camera_emulator, Toast.LENGTH_SHORT).show();
        } else {
            // Permissions are requested in two steps: picture permissions first, and once granted,
            // the camera permission before the capture intent starts. If picture permissions are
            // refused, nothing happens.
            final ActivityRequestPermissions.OnPermissionsResult nextPermission;
            nextPermission = new ActivityRequestPermissions.OnPermissionsResult() {
                @Override
                public void onPermissionsGranted() {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The target path is generated and the counter advanced before checking for a
                    // camera app, so the counter moves even when no app can take the picture.
                    lastPath = LMBArticlePhoto.generatePath(activity, cpt);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(lastPath));
                    cpt++;
                   if(takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                        AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult(){
                            @Override
                            public void onPermissionsGranted() {
                                activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                            }

                            @Override
                            public void onPermissionsRefused() {
                                Toast.makeText(activity, CommonsCore.getResourceString(activity, R.string.permission_required), Toast.LENGTH_SHORT).show();
                            }
                        }, Manifest.permission.CAMERA);
                    }
                }

                @Override
                public void onPermissionsRefused() {

                }
            };
            AndroidUtils.requestPermissions(activity, nextPermission, AndroidUtils.getPicturePermissions());
        }
    }

    /** Returns the Uri of a photo stored on disk given the fileName */
    public Uri getPhotoFileUri(String fileName) {
        // Installs a VM policy built from a fresh builder, replacing the process-wide one, so the
        // file Uri passed to the camera in an intent is not reported as exposed under the default
        // policy.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        return Uri.fromFile(new File(fileName));

    }

    private void onClickAddImage(MotionEvent motionEvent) {
        Log_User.logClick(Log_User.Element.FICHE_ARTICLE_ADD_PHOTO);
        // Offers camera or gallery in a popup; the gallery line starts a pick intent whose result
        // comes back under RESULT_LOAD_IMAGE.
        TrackingPopupLine ligne1 = new TrackingPopupLine(activity.getResources().getString(R.string.take_picture), ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.icone_take_photo_white, null), this::takePicture);
        TrackingPopupLine ligne2 = new TrackingPopupLine(activity.getResources().getString(R.string.add_from_gallery), ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.add_from_gallery, null), () -> {
            Log_User.logClick(Log_User.Element.FICHE_ARTICLE_ADD_PHOTO_GALERIE);
            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(i, RESULT_LOAD_IMAGE);
        });

        ArrayList<TrackingPopupLine> listeLignes = new ArrayList<>();
        listeLignes.add(ligne1);
        listeLignes.add(ligne2);

        // The popup is placed at 80% of the touch's screen X and at its screen Y, near the finger.
        new TrackingPopup(listeLignes).alertDialogAt(
                activity,
                ((int) (motionEvent.getRawX() * 0.8F)),
                ((int) motionEvent.getRawY()));
    }

    private class OnArticleToModify implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, final MotionEvent motionEvent) {
            // Only the end of a touch opens the chooser, after read and write permissions are
            // granted; returning true consumes the whole gesture.
            if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                AndroidUtils.requestPermissions(activity,
                        new ActivityRequestPermissions.OnPermissionsResult(){
                            @Override
                            public void onPermissionsGranted() {
                                onClickAddImage(motionEvent);
                            }
                            @Override
                            public void onPermissionsRefused() {
                            }
                        },
                        AndroidUtils.getReadAndWritePermissions());
            }
            return true;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //If there is no image associated with the requestCode, we do nothing.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                this.loadImageFromGallery(data.getData());
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The captured file is at lastPath; it is added as new, moved to the front in both
            // display modes, shown, and then saved to the article.
            String path = getPhotoFileUri(lastPath).getPath();
            addPair(path, true);
            switchImgWithBigContainer(photoHolderList.size() - 1);
            displayImages();
            savePhoto(article, path);
        }
    }

    /**
     * Supprime les fichiers des photos non enregistrées en base.
     */
    void deletePhotosNotSaved() {
        for (int i = 0; i < photoHolderList.size(); i++) {
            if (photoHolderList.get(i).isNouvelle) {
                File file = new File(getPath(i));
                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * Same rule as deletePhotosNotSaved: only files of holders still flagged as new are removed,
     * and saved photos keep theirs.
     */
    void deleteAllPictures() {
        for(int i = 0; i < photoHolderList.size(); i++){
            PhotoHolder photo = photoHolderList.get(i);
            if(photo.isNouvelle) {
                File file = new File(photo.path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

    }

    private void loadImageFromGallery(Uri selectedImage) {
        // Read before the copy so the new photo is moved to the main slot only in square mode; in
        // portrait mode it stays last in the pager.
        boolean displayCarre = StringUtils.equals(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_FICHE_ARTICLE_PHOTO_DISPLAY), "fiche_article_display_square");
        final String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // Get the cursor
        Cursor cursor = this.activity.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        // A null cursor means the pick could not be resolved, and the whole import is skipped
        // silently.
        if (cursor != null) {
            // Move to first row
            cursor.moveToFirst();

            // Get the column index of MediaStore.Images.Media.DATA
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // The file-system path of the picked image is read from the DATA column of the first
            // row.
            String imgDecodableString = cursor.getString(columnIndex);
            cursor.close();

            //On recupere l'image dans la gallery. Rien de commun avec le fichier temp qu'on a créé.
            Bitmap bitmap = BitmapFactory.decodeFile(imgDecodableString);
            //On créé un fichier lié a cet article, qui recevra l'image.
            String path = LMBArticlePhoto.generatePath(activity, cpt++);
            lastPath = path;
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream outStream = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect; any failure in this
                // block, including a null bitmap when decoding fails, shows the error popup and
                // returns before the display and save steps.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                //On ecrit dans le fichier la photo selectionnée dans la gallery

                addPair(path, true);
                if(displayCarre){
                    switchImgWithBigContainer(photoHolderList.size() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.error_occur)
                        , CommonsCore.getResourceString(activity, R.string.header_popup_erreur)).show(activity);
                return;
            }
            // Redraw and save happen only after the copy has succeeded and the holder exists, so
            // savePhoto's callback can find it by path.
            displayImages();
            savePhoto(article, path);
        }
    }

    /**
     * Adapter for the viewpager using FragmentStatePagerAdapter
     */
    private class PhotoSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Snapshot of the visible paths taken when the adapter is built; later changes need a new
         * adapter.
         */
        private List<String> photoPaths;

        PhotoSlidePagerAdapter(FragmentManager fragmentManager, List<String> photoPaths) {
            super(fragmentManager);
            this.photoPaths = photoPaths;
        }

        @Override
        public Fragment getItem(int index) {
            // Each page fragment receives the total count, its position and its file path.
            return PhotoSlidePageFragment.create(photoPaths.size(), index, photoPaths.get(index));
        }

        @Override
        public int getCount() {
            return photoPaths.size();
        }
    }

}
