/*
 * Shows the screen titled with available credit notes by handing its whole content to a
 * CreanceClientActivity helper built on this activity and its fragment manager. Opening a client
 * from that content launches FicheClientActivity, with the client passed through ClientUtils
 * storage. After a seller switch, a seller without the creance admin right is sent home.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import fr.zalritia.commons.activities.CreanceClientActivity;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.rovercash.tablet.ui.activity.client.FicheClientActivity;

public class RCCreanceClientActivity extends LMBTabletActivity {
    @Override
    public String getPageTitle() {
        return getResources().getString(R.string.titre_avoirs_disponibles) ;
    }

    @Override
    protected void onVendeurSwitched() {
        if (!VendeurHolder.getCurrentVendeur().canAdminCreancesClients()) {
            AccueilActivity.open(this);
        }
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        RCCreanceClient creanceClient = new RCCreanceClient(this);
        return creanceClient.getContentLayout(getSupportFragmentManager(), inflater, parent);
    }

    private static class RCCreanceClient extends CreanceClientActivity {
        public RCCreanceClient(FragmentActivity activity) {
            super(activity);
        }

        @Override
        protected void openFicheClient(Client client) {
            Intent intent = new Intent(activity, FicheClientActivity.class);
            ClientUtils.storeClient(client);
            activity.startActivity(intent);
        }
    }
}
