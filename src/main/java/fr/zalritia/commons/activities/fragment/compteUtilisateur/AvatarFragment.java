/*
 * Builds its view in code: a vertical, horizontally centred column with a 300 by 300 avatar image
 * above the seller's name. Both are filled only when there is a current seller; otherwise the
 * image and text stay empty. The avatar source comes from ObjectGestionAvatar and is loaded into
 * the image through RCPicasso.
 */
package fr.zalritia.commons.activities.fragment.compteUtilisateur;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.zalritia.commons.ui.utils.ObjectGestionAvatar;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.model.LMBVendeur;

/**
 * The current seller's avatar and name.
 */
public class AvatarFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView avatar = new ImageView(getActivity());
        TextView nom = new TextView(getActivity());
        LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
        if (vendeur != null) {
            nom.setText(vendeur.toString());
            RCPicasso.get().load(new ObjectGestionAvatar().getAvatarVendeur(getActivity(), vendeur)).into(avatar);
        }
        // The size is in pixels, not dp, so the avatar's on-screen size changes with screen
        // density.
        layout.addView(avatar, new LinearLayout.LayoutParams(300, 300));
        layout.addView(nom);
        return layout;
    }
}
