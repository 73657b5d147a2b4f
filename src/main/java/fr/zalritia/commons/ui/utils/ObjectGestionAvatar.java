package fr.zalritia.commons.ui.utils;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

import fr.zalritia.commons.R;
import fr.zalritia.core.model.LMBVendeur;

/** Where a seller's avatar is read: the seller's photo, or the default user picture. */
public class ObjectGestionAvatar {

    public String getAvatarVendeur(Context context, LMBVendeur vendeur) {
        String photo = vendeur == null ? null : vendeur.getDataAsString(LMBVendeur.PHOTO);
        if (StringUtils.isNotBlank(photo)) {
            return photo;
        }
        return "android.resource://" + context.getPackageName() + "/" + R.drawable.user_full_64;
    }
}
