package fr.zalritia.commons.activities.popup;

import fr.zalritia.core.model.utils.SerialNumberUtils;

import java.util.List;

/**
 * Serial numbers of articles: what the serial popups tell when they close.
 */
public class PopupGestionSerialVenteNew {

    public interface OnClosePopupSerialsListener {
        /** The serials as validated, with their quantity after the change. */
        void onValidate(List<SerialNumberUtils.EditSerialHolder> holders);

        /** The popup closed (after a validation or not). */
        default void onDismiss() {
        }
    }
}
