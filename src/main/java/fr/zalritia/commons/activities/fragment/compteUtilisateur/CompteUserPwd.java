/*
 * Builds a form in code with three masked password fields and a validate button. On each click the
 * current seller is read again, the current password is checked with passwordOk, and then the new
 * entry is compared with its confirmation. The first check that fails shows a warning popup and
 * changes nothing. On success the new password is hashed, its method is recorded, and the seller
 * is saved and sent before the fields are cleared.
 */
package fr.zalritia.commons.activities.fragment.compteUtilisateur;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.security.LMBDigest;

/**
 * Change of the current seller's password: the current one is checked, the new one typed twice.
 */
public class CompteUserPwd extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText actuel = field(layout, R.string.mdp_actuel);
        final EditText nouveau = field(layout, R.string.mdp_nouveau);
        final EditText confirmation = field(layout, R.string.mdp_confirmation);
        Button valider = new Button(getActivity());
        valider.setText(R.string.mdp_valider);
        valider.setOnClickListener(v -> {
            LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
            // A missing seller is handled like a wrong current password, so the later branches
            // never see a null vendeur.
            if (vendeur == null || !vendeur.passwordOk(actuel.getText().toString())) {
                MessagePopupNice.show(getActivity(), getString(R.string.mdp_incorrect), getString(R.string.warning));
            } else if (!nouveau.getText().toString().equals(confirmation.getText().toString())) {
                MessagePopupNice.show(getActivity(), getString(R.string.mdp_differents), getString(R.string.warning));
            } else {
                // Stored as its salted bcrypt, and said so, whatever the former password's method was.
                vendeur.setPassword(LMBDigest.bCrypt(nouveau.getText().toString()));
                vendeur.setData(LMBVendeur.ENCRYPTION_METHODE, LMBVendeur.EncryptionMethode.bcrypt.name());
                // Saving comes after both the hash and the method flag are set, so the stored
                // record carries them together.
                vendeur.saveAndSend();
                // Fields are cleared only on success; after a warning the typed values stay for
                // correction.
                actuel.setText("");
                nouveau.setText("");
                confirmation.setText("");
                RCToast.makeText(getActivity(), getString(R.string.mdp_actualise));
            }
        });
        layout.addView(valider);
        return layout;
    }

    /**
     * Adds one masked text field with the given hint to the layout, in call order, and returns it.
     */
    private EditText field(LinearLayout layout, int hint) {
        EditText field = new EditText(getActivity());
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(field);
        return field;
    }
}
