package fr.zalritia.commons.popup;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.InputPopupNice;

/**
 * Asks the label of a new item of a setting list (a brand, a category...): the title names the
 * item ("Ajouter" + item, or the given feminine form), the label is required.
 */
public class PopUpGestionConfig {

    public interface OnValidateListener {
        void onValidate(String libelle);
    }

    private final Context context;
    private final String item;
    private final String titlePrefix;
    private String libellePrefix;
    private OnValidateListener onValidateListener;

    public PopUpGestionConfig(Context context, String item) {
        this(context, item, null);
    }

    /** titlePrefix: the words before the item in the title (a feminine form), default "Ajouter un(e)". */
    public PopUpGestionConfig(Context context, String item, String titlePrefix) {
        this.context = context;
        this.item = item;
        this.titlePrefix = titlePrefix;
    }

    /** The words before the item in the field's hint. */
    public void setLibellePrefix(String libellePrefix) {
        this.libellePrefix = libellePrefix;
    }

    public void setOnValidateListener(OnValidateListener onValidateListener) {
        this.onValidateListener = onValidateListener;
    }

    public void show() {
        String prefix = StringUtils.isNotBlank(titlePrefix) ? titlePrefix : context.getString(R.string.config_gestion_popup_ajout);
        InputPopupNice popup = new InputPopupNice(prefix + " " + item);
        popup.setHint((StringUtils.isNotBlank(libellePrefix) ? libellePrefix : context.getString(R.string.config_gestion_popup_lib)) + " " + item);
        popup.setForceInput(true);
        popup.setCancelable(true);
        popup.setBackable(true);
        popup.setOnValidateListener(libelle -> {
            if (onValidateListener != null) {
                onValidateListener.onValidate(libelle.trim());
            }
        });
        popup.show(context);
    }
}
