/*
 * Phone screen for delivery mode that hosts an AccueilCommandeFragment in its layout and drives
 * validation through it. Pressing the footer sends CODE_VALIDATION to the fragment. When the
 * fragment answers VALIDATE_LIVRAISON through onLivraisonRefresh, the activity opens the
 * encaissement activity that ActivityBridge supplies. A result for request code 4589 with
 * RESULT_OK returns to PhoneAccueilActivity, and any other request code goes to the parent class.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.accueil;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.activities.phone.PhoneAccueilActivity;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilCommandeFragment;

public class PLivraisonActivity extends LMBPhoneActivity implements OnDataRefresh {

    /**
     * Created in getContentLayout, which also installs the footer listener that dereferences it.
     */
    private AccueilCommandeFragment accueilCommandeFragment;

    /**
     * Code sent to the fragment when the footer is pressed.
     */
    public static final int CODE_VALIDATION = 55;
    /**
     * Code the fragment sends back through onLivraisonRefresh; only this code leads to the
     * encaissement screen.
     */
    public static final int VALIDATE_LIVRAISON = 713;

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(this, R.string.mode_livraison);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        LinearLayout llRoot = (LinearLayout) inflater.inflate(R.layout.p_livraison_activity, null, false);
        hideMenu();
        hideHeaderImgRight();
        setHeaderOnBackArrow();

        setFooterText(CommonsCore.getResourceString(this, R.string.valider_livraison));
        setFooterTextListener(onValidateListener);

        ViewGroup llCommandeFragmentContainer = (ViewGroup) llRoot.findViewById(R.id.commande_fragment_container);
        // The fragment gets onLivraisonRefresh rather than this activity, so its callbacks land in
        // that lambda and not in onDataRefresh below.
        accueilCommandeFragment = new AccueilCommandeFragment(this, llCommandeFragmentContainer, onLivraisonRefresh);
        accueilCommandeFragment.show();

        return llRoot;
    }

    private View.OnClickListener onValidateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            accueilCommandeFragment.refresh(new LMBRefreshData(CODE_VALIDATION));
        }
    };

    private OnDataRefresh onLivraisonRefresh = data -> {
        // Any other code coming back from the fragment is ignored.
        if(data.code == VALIDATE_LIVRAISON){
            startActivity(new Intent(getActivity(), ActivityBridge.getInstance().getEncaissementActivity()));
        }
    };

    /**
     * Left empty: fragment callbacks are routed to onLivraisonRefresh instead.
     */
    @Override
    public void onDataRefresh(LMBRefreshData data) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 4589:
                // Any other result code for this request is dropped without reaching super.
                if(resultCode == Activity.RESULT_OK){
                    startActivity(new Intent(this, PhoneAccueilActivity.class));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
