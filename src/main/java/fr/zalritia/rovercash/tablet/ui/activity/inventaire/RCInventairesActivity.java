/*
 * Lists the inventories still in progress as plain text lines. On a touch, it stores the chosen
 * one in CurrentInventaireHolder and then opens RCInventaireDetailActivity. The list is rebuilt in
 * every onResume, so coming back from another page shows the data as it stands then.
 */
package fr.zalritia.rovercash.tablet.ui.activity.inventaire;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.CurrentInventaireHolder;
import fr.zalritia.core.model.inventaire.LMBInventaire;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's inventories in progress (the current one made when there is none); touching one makes
 * it the current inventory and opens its detail.
 */
public class RCInventairesActivity extends LMBTabletActivity {

    private ListView list;

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.inventaires);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // Only the empty ListView is built here; its adapter and click listener are set in
        // onResume.
        list = new ListView(this);
        return list;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The returned value is ignored. The call runs before the list is read, so an inventory it
        // creates is included in the list.
        CurrentInventaireHolder.getInstance().getCurrentInventaire();
        final List<LMBInventaire> inventaires = UIFront.getListOf(LMBInventaire.class);
        inventaires.removeIf(inventaire -> !inventaire.isInProgress());
        List<String> libs = new ArrayList<>();
        for (LMBInventaire inventaire : inventaires) {
            // Each label is the inventory's LIB value followed by " n°" and its key, for example
            // "Annual n°12".
            libs.add(inventaire.getDataAsString(LMBInventaire.LIB) + " n°" + inventaire.getKeyValue());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, libs));
        // A position maps straight to inventaires, because libs was built from that list in the
        // same order with one line per inventory.
        list.setOnItemClickListener((parent, view, position, id) -> {
            CurrentInventaireHolder.getInstance().setCurrentInventaire(inventaires.get(position));
            startActivity(new Intent(this, RCInventaireDetailActivity.class));
        });
    }
}
