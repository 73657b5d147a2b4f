package fr.zalritia.rovercash.maintenance;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.maintenance.TestWindow;

/**
 * Maintenance tool: free till movements (deposits, withdrawals) are entered in the till screen,
 * which this tool opens.
 */
class GenerateurMouvementCaisseLibreMaintenance extends TestWindow {

    GenerateurMouvementCaisseLibreMaintenance(Activity activity) {
        super(activity);
    }

    @Override
    public View getView() {
        Button ouvrir = new Button(activity);
        ouvrir.setText("Mouvement de caisse");
        ouvrir.setOnClickListener(v -> Caisse.open(activity));
        return ouvrir;
    }
}
