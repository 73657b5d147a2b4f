/*
 * Lets the user supply an identity-document image, by camera or gallery, in a layout given by the
 * subclass, and stores its file path as the line's String value. generateView inflates the layout
 * and wires three clicks: the value text opens a preview, one button starts the camera, one opens
 * the gallery picker. The host activity must forward its results to onActivityResult, which
 * recognizes the camera request code 765 and the gallery code 245, then shows, saves and logs the
 * new path. Separated supplies a ready set of resource ids.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Ligne de saisie de {@link String} via une image (Caméra ou Galerie), mais gérer dans un layout séparé.
 * Les champs liés à la photo sont à initialiser dans la classe : {@link Separated}.
 * Les ressources à fournir à un FillFieldLine sont donc faites ainsi :
 *      @Override
 *      public int getResLayoutId() {
 *          return R.layout.image_info_line;
 *      }
 *
 *      @Override
 *      public int getValueResId() {
 *          return R.id.image_info_line_field_container;
 *      }
 */
public abstract class PieceIdentityFillFieldLine extends FillFieldLine<String> {

    /**
     * Starts the camera and gallery for a result, so those results come back to this activity;
     * also the context for the dialog and toasts.
     */
    protected Activity activity;

    /**
     * Shows the current path; its text is also what the preview click reads.
     */
    protected TextView valueTv;
    protected ImageView takePicture;
    protected ImageView loadFromGallery;

    public static final String PIECE_IDENTITY = "piece_identity";

    public PieceIdentityFillFieldLine(Activity activity, String lib, LINE_STYLE style, Log_User.Element element, Object... params) {
        super(lib, style, element, params);
        this.activity = activity;
    }

    /**
     * The view is built by generateView instead, so this returns no view.
     */
    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container){
        return null;
    }


    @Override
    public View generateView(LayoutInflater inflater, ViewGroup container){
        fieldView = inflater.inflate(getResLayoutId(), container, false);

        ((TextView) fieldView.findViewById(getTitleResId())).setText(getLib());

        // All four ids come from the abstract getters, so the inflated layout must contain each of
        // them.
        valueTv = fieldView.findViewById(getValueResId());
        takePicture = fieldView.findViewById(getTakePictureResId());
        loadFromGallery = fieldView.findViewById(getLoadFromGalleryResId());

        valueTv.setOnClickListener(v -> {
            // Blank text means there is no image yet, so the click does nothing.
            String valuePath = valueTv.getText().toString();
            if(StringUtils.isNotBlank(valuePath)){
                Uri uri = Uri.fromFile(new File(valuePath));
                showImage(uri);
            }
        });

        takePicture.setOnClickListener(v -> takePicture(activity));

        loadFromGallery.setOnClickListener(v -> {
            // This 245 code must match the gallery branch of onActivityResult.
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(i, 245);
        });

        initOtherContent();

        return fieldView;
    }


    private void showImage(Uri imagePath) {
        // Shows the image in a title-less dialog with a transparent background, filled by a single
        // ImageView loaded from the URI.
        final Dialog nagDialog = new Dialog(activity);
        nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        nagDialog.setOnDismissListener(dialog -> {
        });

        RelativeLayout.LayoutParams prevImgParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        ImageView imageView = new ImageView(activity);

        imageView.setImageURI(imagePath);

        nagDialog.addContentView(imageView, prevImgParam);

        nagDialog.show();
    }

    /**
     * Returns true only when a result was consumed, so a host can offer one result to several
     * lines in turn and stop at the first that takes it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the camera the value was already set to the target file path before launch, so only
        // display, save and log remain.
        if (requestCode == 765 && resultCode == Activity.RESULT_OK) {
            valueTv.setText(getValue());
            save(getValue());
            if(element != null){
                if(params != null && params.length > 0){
                    Log_User.logSaisie(element, getValue(), params);
                } else {
                    Log_User.logSaisie(element, getValue());
                }
            }
            return true;
        }
        if (requestCode == 245 && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            if (selectedImage != null) {
                Cursor cursor = activity.getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // A result with no row or no data column is rejected and the cursor closed,
                    // leaving the value unchanged.
                    if (!cursor.moveToFirst() || columnIndex < 0) {
                        cursor.close();
                        return false;
                    }
                    // The media store's data column holds the file path, which becomes the value.
                    setValue(cursor.getString(columnIndex));
                    cursor.close();

                    valueTv.setText(getValue());
                    save(getValue());
                    if(element != null){
                        if(params != null && params.length > 0){
                            Log_User.logSaisie(element, getValue(), params);
                        } else {
                            Log_User.logSaisie(element, getValue());
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void takePicture(Activity activity) {

        // On an emulator a toast is shown and the camera is never started.
        if (AndroidUtils.isEmulator()) {
            Toast.makeText(activity, R.string.impossible_camera_emulator, Toast.LENGTH_SHORT).show();
            return;
        }


        // Two permission rounds: first the picture permissions from AndroidUtils, then, once a
        // camera app is found, the CAMERA permission itself.
        AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {

                final Intent intentTmp = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The value is set to the new file's path before the camera starts, so the 765
                // result can reuse it through getValue.
                final Uri uriTmp = getPhotoFileUri();

                setValue(uriTmp.getPath());

                intentTmp.putExtra(MediaStore.EXTRA_OUTPUT, uriTmp);
                // resolveActivity is null when no app handles image capture, which leads to the
                // no-camera toast.
                if (intentTmp.resolveActivity(activity.getPackageManager()) != null) {
                    AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
                        @Override
                        public void onPermissionsGranted() {
                            activity.startActivityForResult(intentTmp, 765);
                        }

                        @Override
                        public void onPermissionsRefused() {
                            Toast.makeText(activity, activity.getResources().getString(R.string.permission_required), Toast.LENGTH_SHORT).show();
                        }
                    }, Manifest.permission.CAMERA);
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_camera), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPermissionsRefused() {
                Toast.makeText(activity, activity.getResources().getString(R.string.no_camera), Toast.LENGTH_SHORT).show();
            }
        }, AndroidUtils.getPicturePermissions());
    }

    private Uri getPhotoFileUri() {
        // Photos go into a subfolder of the app's external pictures directory, created on first
        // use.
        File mediaStorageDir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "RoverCash_tmp");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        String photoName = mediaStorageDir.getAbsolutePath() + File.separator + PIECE_IDENTITY;
        // Appends a suffix until the name is free, so an earlier photo is not overwritten: if
        // piece_identity exists the next is piece_identity_bis, then piece_identity_bis_bis.
        while (new File(photoName).exists()) {
            photoName += "_bis";
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        return Uri.fromFile(new File(photoName));
    }

    public abstract int getResLayoutId();

    public abstract int getTitleResId();

    public abstract int getValueResId();

    public abstract  int getTakePictureResId();

    public abstract int getLoadFromGalleryResId();

    private void initOtherContent(){};

    /**
     * Classe servant à être directement implementé pour ne pas oublier une ressource
     */
    public static abstract class Separated extends PieceIdentityFillFieldLine {

        /**
         * Passes a null line style and fixes every resource id to the image_info_line layout, so
         * subclasses only add behaviour.
         */
        public Separated(Activity activity, String lib, Log_User.Element element, Object... params) {
            super(activity, lib, null, element, params);
        }

        @Override
        public int getResLayoutId() {
            return R.layout.image_info_line;
        }

        @Override
        public int getTitleResId() {
            return R.id.title_info_line_field_container;
        }

        @Override
        public int getValueResId() {
            return R.id.image_info_line_field_container;
        }

        @Override
        public int getTakePictureResId() {
            return R.id.btn_take_picture_line_field_container;
        }

        @Override
        public int getLoadFromGalleryResId() {
            return R.id.btn_load_from_gallery_line_field_container;
        }
    }



}
