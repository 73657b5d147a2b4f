/*
 * Base of one form line holding a label, a default and a current value, an optional style wrapper,
 * a logging target and the permissions needed to edit. generateView builds the view through the
 * subclass's initField and wraps it when a style is set. It then locks the view when the current
 * vendeur lacks the permissions, and hides it if setVisible(false) came earlier. A padlock click
 * asks a supervisor and unlocks on success. save writes the value only while the view exists and
 * is visible, and callNextFocus hands control to a runnable supplied by the form.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.process.effetArticle.effects.EffetArticleCheck;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * La ligne constitutive d'un FillField. Gère les différents éléments :
 * La génération de la vue
 * La sécurité (Droits, valeurs non vides, etc)
 * La transition vers la suite (passage au champs suivant, callbacks, etc)
 * L'enregistrement (Sauvegarde des données, log, etc)
 *
 * @param <T> : Le type de l'élément à enregistrer/afficher
 */
public abstract class FillFieldLine<T> {

    /**
     * When null, generateView returns the initField view unwrapped.
     */
    @Nullable
    protected LINE_STYLE lineStyle;
    //Nom du champ (Affiché à l'utilisateur)
    private String lib;
    //MSG d'erreur lors de la validation du champ
    private String errorLib = "";
    //Valeur par défaut du champ (A renseigner dans le FillField) & Uniquement pour la génération de la vue
    protected T defaultValue;
    //Valeur du champ
    protected T value;
    //Zone de validé (Le champ peut-il être vide)
    protected boolean canBeEmpty;
    //Les permissions nécéssiares à la saisie
    protected List<LMBPermission> permissions = new ArrayList<>();
    /**
     * Only stored here, for subclasses to read.
     */
    protected EffetArticleCheck.PermForCaracAndValue permToSetValue;
    //La vue générée par la LINE
    public View fieldView;
    /**
     * Visibility requested before the view exists; generateView applies it once.
     */
    private boolean defaultVisible = true;

    /**
     * Logging target; when it is null, logUser logs nothing.
     */
    public Log_User.Element element;

    /**
     * Extra arguments for the log calls, passed only when non-empty.
     */
    public Object[] params;

    /**
     * Does nothing until setCallNextFocus supplies the form's runnable.
     */
    private Runnable callNextFocusRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    //Clique sur le cadenas pour change le verrou si pas sécurité
    protected PerformedClickListener onClickCadenas;

    /**
     * Main constructor. The others default lib to "", defaultValue to null and canBeEmpty to true,
     * and value always starts equal to the default.
     */
    public FillFieldLine(String lib,
                         @Nullable LINE_STYLE lineStyle,
                         @Nullable T defaultValue,
                         boolean canBeEmpty,
                         Log_User.Element element,
                         Object... params) {
        this.lib = lib != null ? lib : "";
        this.lineStyle = lineStyle;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        this.canBeEmpty = canBeEmpty;
        this.element = element;
        this.params = params;
        // The padlock handler casts the clicked view's context to Activity, so it must be one.
        // Only a successful supervisor check unlocks, through lockView(false).
        this.onClickCadenas = new PerformedClickListener(element) {
            @Override
            public void performClick(View v) {
                PermissionsManager.getInstance().askSuperviseurPermissions((Activity) v.getContext(), permissions, v.getContext().getString(R.string.permissions_necessaires), new PermissionsManager.OnPermissionAccepted() {
                    @Override
                    public void accepted(boolean success, LMBVendeur verifier) {
                        if (success) {
                            lockView(false);
                        }
                    }
                });
            }
        };
    }


    public FillFieldLine(LINE_STYLE lineStyle,
                         Log_User.Element element,
                         Object... params) {
        this("", lineStyle, element, params);
    }

    public FillFieldLine(LINE_STYLE lineStyle,
                         T defaultValue,
                         Log_User.Element element,
                         Object... params) {
        this("", lineStyle, defaultValue, element, params);
    }


    public FillFieldLine(String lib,
                         @Nullable LINE_STYLE lineStyle,
                         Log_User.Element element,
                         Object... params) {
        this(lib, lineStyle, null, element, params);
    }

    public FillFieldLine(String lib,
                         @Nullable LINE_STYLE lineStyle,
                         @Nullable T defaultValue,
                         Log_User.Element element,
                         Object... params) {
        this(lib, lineStyle, defaultValue, true, element, params);
    }


    protected abstract View initField(LayoutInflater inflater, ViewGroup container);

    public T getValue() {
        return value;
    }

    /**
     * Persists the given value; save() calls it with getValue().
     */
    public abstract void save(T value);

    //Validation du champ
    public boolean check() {
        return checkValue(getValue());
    }

    public void addPermission(LMBPermission pToAdd) {
        permissions.add(pToAdd);
    }

    /**
     * Keeps the given list itself, so later addPermission calls add to the caller's list.
     */
    public void setPermissions(List<LMBPermission> lPermission) {
        permissions = lPermission;
    }

    public String toString() {
        return "FillFieldLine{" +
                "lib='" + lib + '\'' +
                '}';
    }


    /**
     * Before generateView, or while the view is GONE or INVISIBLE, isVisible is false and nothing
     * is saved.
     */
    public void save() {
        if (isVisible()) {
            save(getValue());
        }
    }


    protected boolean isAllowToEdit() {
        // Asks the current vendeur whether it holds the listed permissions; generateView locks the
        // view when it does not.
        return VendeurHolder.getInstance().getCurrent().isAllowedTo(permissions);
    }

    protected void lockView(boolean lock) {

    }

    public void setValue(T value) {
        this.value = value;
    }

    public void setDefaultValue(T value) {
        this.defaultValue = value;
    }

    public boolean checkValue(T value) {
        return true;
    }

    public void logUser() {
        // The value is turned into a string and skipped when blank, so null or whitespace-only
        // values are never logged.
        if (element != null && StringUtils.isNotBlank(GetterUtil.getString(getValue()))) {
            if (params != null && params.length > 0) {
                Log_User.logSaisie(element, getValue(), params);
            } else {
                Log_User.logSaisie(element, getValue());
            }
        }
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public String getLib() {
        return lib;
    }

    public String getErrorLib() {
        return errorLib;
    }

    public void setCallNextFocus(Runnable callNextFocus) {
        callNextFocusRunnable = callNextFocus;
    }

    //Passage au champ suivant sur le thread principal
    public void callNextFocus() {
        // Posting to the main looper defers the runnable until the current work on that thread
        // returns, even when called from the main thread. It also lets a background caller move
        // focus.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callNextFocusRunnable.run();
            }
        });
    }

    public void requestFocus() {
        callNextFocus();
    }

    public void addPermToSetValue(EffetArticleCheck.PermForCaracAndValue permToSetValue) {
        this.permToSetValue = permToSetValue;
    }

    /**
     * Before generateView only defaultVisible is recorded. Afterwards the view switches between
     * VISIBLE and GONE.
     */
    public final void setVisible(boolean visible) {
        if (fieldView != null) {
            fieldView.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            defaultVisible = visible;
        }
    }

    public boolean isVisible() {
        return (fieldView != null && fieldView.getVisibility() == View.VISIBLE);
    }

    public View generateView(LayoutInflater inflater, ViewGroup container) {
        if (lineStyle == null) {
            fieldView = initField(inflater, container);
        } else {
            // The style receives the label, a required flag that is true when the field cannot be
            // empty, and the initField view, and returns the wrapping view.
            fieldView = lineStyle.style.generateView(inflater, lib, !canBeEmpty, container, initField(inflater, container));
        }
        //S il n'as pas le droit de modifié :
        if (!isAllowToEdit()) {
            // Locking comes after the view exists so that lockView can reach it.
            lockView(true);
        }

        // Applies a setVisible(false) made before the view existed. A true value leaves the view's
        // own visibility untouched.
        if (!defaultVisible) {
            fieldView.setVisibility(View.GONE);
        }
        return fieldView;
    }

    /**
     * The params are set on the returned view, which is the styled wrapper when a line style is
     * used.
     */
    public View generateView(LayoutInflater inflater, ViewGroup container, LinearLayout.LayoutParams params) {
        fieldView = generateView(inflater, container);
        fieldView.setLayoutParams(params);
        return fieldView;
    }

    public View getFieldView() {
        return fieldView;
    }

    public void callCloseKeyboard(Context ctx) {

    }
}
