/*
 * Lists every value of LMBPermission.Permission as a checkbox, in enum order, each labelled with
 * its localized name. A box is ticked when the current seller is allowed that permission, and with
 * no current seller all boxes stay unticked. The column sits in a ScrollView so a long list can
 * scroll.
 */
package fr.zalritia.commons.activities.fragment.compteUtilisateur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;

/**
 * The rights of the current seller, each ticked when granted (read only).
 */
public class CompteUserRightsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
        for (LMBPermission.Permission permission : LMBPermission.Permission.values()) {
            CheckBox line = new CheckBox(getActivity());
            line.setText(permission.getLibPermission(getActivity()));
            line.setChecked(vendeur != null && vendeur.isAllowedTo(permission));
            // Disabled so the screen only reflects rights and cannot change them.
            line.setEnabled(false);
            layout.addView(line);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(layout);
        return scroll;
    }
}
