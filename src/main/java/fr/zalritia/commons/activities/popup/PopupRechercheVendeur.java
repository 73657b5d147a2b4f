/*
 * Lists every seller from the database under an "all" row and sends the chosen id back to the
 * caller as the activity result. Row 0 maps to -1, and each later row maps to the seller one
 * position before it.
 */
package fr.zalritia.commons.activities.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBVendeur;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice of the seller whose history is shown ("all" first); the id chosen goes back to the
 * caller as ID_VENDEUR (-1 for all).
 */
public class PopupRechercheVendeur extends RCPopupActivity {

    /**
     * Code the caller matches in onActivityResult to get ID_VENDEUR back.
     */
    public static final int REQUEST_CODE = 7412;
    public static final String ID_VENDEUR = "id_vendeur";

    /**
     * Starts the popup for a result under REQUEST_CODE, with the current seller id as an extra.
     */
    public static void open(Activity activity, long idVendeurSelected) {
        activity.startActivityForResult(new Intent(activity, PopupRechercheVendeur.class).putExtra(ID_VENDEUR, idVendeurSelected), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every seller, in the order the query returns them; the list is kept so that row
        // positions can be mapped back to ids.
        final List<LMBVendeur> vendeurs = UIFront.getListOf(new LMBSimpleSelect(LMBVendeur.class));
        List<String> libs = new ArrayList<>();
        libs.add(getString(R.string.all));
        for (LMBVendeur vendeur : vendeurs) {
            libs.add(vendeur.toString());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, libs));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The "all" row takes position 0, so position 3 maps to vendeurs.get(2).
            long idVendeur = position == 0 ? -1 : vendeurs.get(position - 1).getKeyValue();
            // A result is set only on a click; closing the popup any other way sends no
            // ID_VENDEUR.
            setResult(RESULT_OK, new Intent().putExtra(ID_VENDEUR, idVendeur));
            finish();
        });
        setContentView(list);
    }
}
