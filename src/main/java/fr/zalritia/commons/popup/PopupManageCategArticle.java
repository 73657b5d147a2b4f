/*
 * Base class for a dialog that creates or edits an article category: its label and, optionally,
 * its parent category. A subclass supplies the layout. show() then runs a fixed sequence: find the
 * views, fill them, attach listeners, tag the views for tests. Each step reads the fields set by
 * the step before it. Saving copies the form into the category object, saves it with or without a
 * parent key, then reloads it from the database before handing it to the save listener. Deletion
 * is only passed on to the delete listener.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.SpinnerCategoriesAdapter;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.utils.CategArticleUtils;
import fr.zalritia.core.profile.ProfileHolder;

import java.util.List;

public abstract class PopupManageCategArticle {

    /**
     * Never null: the constructor creates an empty category when none is given to edit.
     */
    protected LMBCategArticle categArticle;
    /**
     * True only when an existing category was passed in. It decides the title and whether the
     * delete button can appear.
     */
    private boolean editMode;
    protected Activity context;
    private AlertDialog alertDialog;

    LMBSVProgressHUD progressHUD;
    private View cross;
    private EditText edtLibelle;
    protected Spinner spinnerCategParent;
    private TextView txtBtnEnregistrer;
    private Button btnSupprimer;
    /**
     * Root of the inflated layout. It is set in show(), so it is null before show() is called.
     */
    protected ViewGroup mainLayout;
    private OnCategSaveListener onCategSaved;
    private DeleteListener onDeletedListener;

    public void setOnSaveListener(OnCategSaveListener onCategSaved) {
        this.onCategSaved = onCategSaved;
    }

    public void setOnDeletedListener(DeleteListener onDeletedListener) {
        this.onDeletedListener = onDeletedListener;
    }

    public PopupManageCategArticle() {
        this(null);
    }

    public PopupManageCategArticle(LMBCategArticle categToEdit) {
        this.categArticle = categToEdit == null ? ModelBridge.getInstance().newCategArticle() : categToEdit;
        this.editMode = categToEdit != null;
    }

    /**
     * Final, so the order of the init steps cannot change. Overrides of these steps must still set
     * the views that later steps use, for example by calling super.initContent().
     */
    public final void show(Activity context) {
        this.context = context;
        mainLayout = (ViewGroup) context.getLayoutInflater().inflate(getResLayoutId(), null, false);
        alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setView(mainLayout, 0, 0, 0, 0);

        initContent();
        initDisplayedDatas();
        initListeners();
        setAppiumIds();

        // Touching outside the dialog does not close it; only the cross, a save or a delete does.
        alertDialog.setCanceledOnTouchOutside(Boolean.FALSE);
        alertDialog.show();
    }

    /*
        Décris le layout à afficher dans l'AliertDialog.
     */
    protected abstract int getResLayoutId();

    /*
        Affecte les vues via le mainLayout
     */
    protected void initContent() {
        cross = mainLayout.findViewById(R.id.cross_gestion_famille);
        edtLibelle = (EditText) mainLayout.findViewById(R.id.edt_lib_gestion_famille);
        spinnerCategParent = (Spinner) mainLayout.findViewById(R.id.spinner_categ_parent_gestion_famille);
        txtBtnEnregistrer = (TextView) mainLayout.findViewById(R.id.btn_enregistrer_gestion_famille);
        btnSupprimer = (Button) mainLayout.findViewById(R.id.btn_supprimer_gestion_famille);
    }

    /*
        Affiches les éléments contenus dans les vues.
     */
    protected void initDisplayedDatas() {
        initCreateOrUpdate();
        edtLibelle.setText(categArticle.getLibelle(context));
        initSpinnerCategParent();
    }

    /*
        Applique les listeners.
     */
    protected void initListeners() {
        cross.setOnClickListener(onClickCross);
        txtBtnEnregistrer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
    }

    /*
        Vérifie les données saisies avant la sauvegarde.
     */
    protected boolean checkSave() {
        boolean res = true;

        // Only an empty label is rejected; a label made of spaces passes this check. Subclasses
        // can override to add further checks.
        if (edtLibelle.getText().toString().isEmpty()) {
            RCToast.makeText(context, CommonsCore.getResourceString(context, R.string.config_libelle_categorie_obligatoire), Toast.LENGTH_SHORT);
            res = false;
        }

        return res;
    }

    /*
        Déclenche la sauvegarde (après l'avoir vérifié).
     */
    private void onSave() {
        KeyboardUtils.hideKeyboard(context, edtLibelle);
        if (checkSave()) {
            progressHUD = new LMBSVProgressHUD(context, CommonsCore.getResourceString(context, R.string.loading));
            progressHUD.showInView();
            // The label is copied into the category before saving, so the save call sees the
            // edited value.
            saveDatas();
            // A parent key is sent only when the selected spinner item is a category. Any other
            // selection saves the category without a parent.
            if (spinnerCategParent.getSelectedItem() instanceof LMBCategArticle) {
                LMBCategArticle.saveNewCateg(categArticle, ((LMBCategArticle) spinnerCategParent.getSelectedItem()).getKeyValue(), saveListener);
            } else {
                LMBCategArticle.saveNewCateg(categArticle, saveListener);
            }
            progressHUD.dismiss();
        }
    }

    /*
        Mise à jour des données de l'objet.
     */
    protected void saveDatas() {
        categArticle.setLibelle(edtLibelle.getText().toString());
    }

    private void initCreateOrUpdate() {
        if (editMode) {
            // In edit mode with the LMB profile, the label and parent fields are hidden and only
            // the title and buttons stay visible.
            if (ProfileHolder.isActiveProfileLMB()) {
                mainLayout.findViewById(R.id.txt_libelle_famille_gestion_famille).setVisibility(View.GONE);
                edtLibelle.setVisibility(View.GONE);
                mainLayout.findViewById(R.id.txt_categ_parent_gestion_famille).setVisibility(View.GONE);
                spinnerCategParent.setVisibility(View.GONE);
            }
            ((TextView) mainLayout.findViewById(R.id.txt_title_gestion_famille)).setText(CommonsCore.getResourceString(context, R.string.config_modifier, categArticle.getLibelle(context)));
            // Categories with a non-empty ref_system, and all categories under the LMB profile,
            // cannot be deleted from here.
            if (categArticle.getDataAsString("ref_system").length() > 0 || ProfileHolder.isActiveProfileLMB()) {
                btnSupprimer.setVisibility(View.GONE);
            } else {
                // The delete listener is called without a null check, so it must be set before
                // show() whenever an existing category may be deleted.
                btnSupprimer.setOnClickListener(onClickBtnSupprimer);
            }
        } else {
            btnSupprimer.setVisibility(View.GONE);
        }
    }

    private void initSpinnerCategParent() {
        // The list leaves out the category itself, so it cannot be chosen as its own parent.
        List<LMBCategArticle> list = getListOfCategsWithSubCategs();
        spinnerCategParent.setAdapter(new SpinnerCategoriesAdapter(CommonsCore.getResourceString(context, R.string.no_one), list));
        LMBCategArticle parent = categArticle.getDirectParent();
        if (categArticle != null && parent != null) {
            int index = -1;
            for (int i = 0; i < list.size(); i++) {
                // When the parent is not in the list, index stays -1 and the selection becomes 0,
                // the "no one" entry. A parent at list index 2 becomes spinner position 3.
                if (list.get(i).getKeyValue() == parent.getKeyValue()) {
                    index = i;
                    break;
                }
            }
            // Décalage d'une position pour l'entrée "aucune" en tête du spinner
            spinnerCategParent.setSelection(index + 1);
        }
    }

    private final View.OnClickListener onClickCross = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardUtils.hideKeyboard(context, edtLibelle);
            alertDialog.dismiss();
        }
    };
    private final View.OnClickListener onClickBtnSupprimer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardUtils.hideKeyboard(context, edtLibelle);
            alertDialog.dismiss();
            onDeletedListener.onDeleted(categArticle);
        }
    };

    private CategArticleUtils.OnOrderEnded saveListener = new CategArticleUtils.OnOrderEnded() {
        @Override
        public void onEnded() {

            // The category is reloaded by key, so the save listener gets the stored version and
            // not the in-memory one. The save listener must be set before saving.
            categArticle = (LMBCategArticle) UIFront.getById(ModelBridge.getInstance().getCategArticle(), categArticle.getKeyValue());
            alertDialog.dismiss();
            progressHUD.dismiss();
            onCategSaved.onSave(categArticle);
        }
    };

    private List<LMBCategArticle> getListOfCategsWithSubCategs() {
        // Excludes the edited category by its key; the order follows ordre_general.
        LMBSimpleSelect select = new LMBSimpleSelect(LMBCategArticle.class, "id_catalogue_categorie != " + categArticle.getKeyValue());
        select.setOrderByClause("ordre_general ASC");
        return UIFront.getListOf(select);
    }


    public interface OnCategSaveListener {
        void onSave(LMBCategArticle newCateg);
    }

    public interface DeleteListener {
        void onDeleted(LMBCategArticle newCateg);
    }

    /**
     * Sets test ids on the cross, label, parent spinner and save button. The delete button gets no
     * id.
     */
    protected void setAppiumIds() {
        Appium.setId(cross, Appium.AppiumId.CONFIG_POPUP_GESTION_FAMILLE_CROSS);
        Appium.setId(edtLibelle, Appium.AppiumId.CONFIG_POPUP_GESTION_FAMILLE_EDIT_LIBELLE);
        Appium.setId(spinnerCategParent, Appium.AppiumId.CONFIG_POPUP_GESTION_FAMILLE_SPINNER_CATEG_PARENT);
        Appium.setId(txtBtnEnregistrer, Appium.AppiumId.CONFIG_POPUP_GESTION_FAMILLE_BUTTON_ENREGISTRER);
    }
}
