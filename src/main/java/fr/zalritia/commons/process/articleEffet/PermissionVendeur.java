/*
 * Asks a supervisor to approve a cart addition that needs a seller permission, then validates or
 * refuses the pending addition from the popup's answer.
 */
package fr.zalritia.commons.process.articleEffet;

import android.os.Handler;
import android.os.Looper;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.IdentificationSuperviseurPopup;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.process.effetArticle.effects.EffectDatas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionVendeur extends fr.zalritia.core.process.effetArticle.effects.PermissionVendeur {
    @Override
    protected void askPermission(final EffectDatas.AjoutPanierDatas element, LMBPermission permission) {
        String permissionTxt = permission == null ? "" : permission.getLib();
        // A null permission means misconfiguration: the popup gets an empty permission list, a
        // bad-config title and a dedicated message. Otherwise the title is empty and the message
        // names the permission's label.
        final List<LMBPermission> permissionsList = permission == null ? new ArrayList<LMBPermission>() : Collections.singletonList(permission);

        final String title = permission == null ? element.activity.getString(R.string.permission_bad_config) : "";
        final String message = permission == null ? element.activity.getString(R.string.demande_permission_vendeur_permission_vide) : element.activity.getString(R.string.demande_permission_vendeur, permissionTxt);

        final IdentificationSuperviseurPopup popup = new IdentificationSuperviseurPopup(message, title, permissionsList, null, new PermissionsManager.OnPermissionAccepted() {
            @Override
            public void accepted(boolean successful, LMBVendeur vendeur) {
                // On success the approving seller is set on the element before validate is called.
                if (successful) {
                    element.setVendeur(vendeur);
                    element.validate();
                } else {
                    element.refuse();
                }

            }
        });
        // Posting to the main looper lets askPermission be called from any thread.
        new Handler(Looper.getMainLooper()).post(() -> popup.pop(element.activity));
    }
}
