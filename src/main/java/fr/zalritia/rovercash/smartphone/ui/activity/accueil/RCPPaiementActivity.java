/*
 * Hosts the shared PPaiementActivity payment screen inside a phone activity. The helper builds the
 * content and drives this activity's footer, header and auto-validation through the three listener
 * fields. These fields are initialized when the activity is constructed, which is before
 * getContentLayout hands them to the helper. Activity results, destruction and marketing refreshes
 * are forwarded to the helper.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.accueil;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.encaissement.ReglementsModesGrid;
import fr.zalritia.commons.activities.phone.PPaiementActivity;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneActivity;

public class RCPPaiementActivity extends RCPhoneActivity {
    private PPaiementActivity phonePaiementActivity;

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(this, R.string.encaissement);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // The back arrow, right header image and menu are switched off before the helper inflates
        // its layout.
        setHeaderOnBackArrow(false);
        hideHeaderImgRight();
        hideMenu();
        //Disposition du fragment de paiement
        phonePaiementActivity = new PPaiementActivity(this, footerListener, displayGroupListener, autoValidateListener, this::showWaiting, this::dismissWaiting);
        return phonePaiementActivity.getContentLayout(inflater, container);
    }

    private final PPaiementActivity.FooterListener footerListener = new PPaiementActivity.FooterListener() {
        @Override
        public void onFooterText(String footerText) {
            setFooterText(footerText);

        }

        @Override
        public void onFooterTextListener(LMDocument doc) {
            // A footer tap starts validation on the helper and is logged as the encaissement menu
            // click.
            setFooterTextListener(new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_ENCAISSEMENT) {
                @Override
                public void performClick(View v) {
                    phonePaiementActivity.launchValidation();
                }
            });
        }

        @Override
        public void onHideFooter() {
            hideFooter();
        }
    };
    private final ReglementsModesGrid.DisplayGroupListener displayGroupListener = new ReglementsModesGrid.DisplayGroupListener() {
        @Override
        public void onDisplayGroup(boolean hideMenu) {
            // true hides the header menu entirely; false only keeps the back arrow disabled.
            if (hideMenu) {
                hideHeaderMenu();
            } else {
                setHeaderOnBackArrow(false);
            }
        }
    };
    private final PPaiementActivity.AutoValidateListener autoValidateListener = new PPaiementActivity.AutoValidateListener() {
        @Override
        public void onAutoValidate(LMDocument doc) {
            // doc.autoValidate() is evaluated first, and its result goes to the solde process
            // along with the same document.
            phonePaiementActivity.startSoldeProcess(doc, doc.autoValidate());
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper sees every result first. After that, request 4589 returning RESULT_OK also
        // reopens the home activity.
        phonePaiementActivity.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4589 && resultCode == RESULT_OK) {
            startActivity(new Intent(this, RCPhoneAccueilActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper exists only after getContentLayout has run, so destruction before that point
        // skips it.
        if(phonePaiementActivity != null){
            phonePaiementActivity.onDestroy();
        }
    }

    @Override
    protected void amRefresh() {
        Log_Dev.am.i(RCPhoneAccueilActivity.class, "amRefresh", "Refresh du panier");
        if(phonePaiementActivity != null){
            phonePaiementActivity.refreshDatas();
        }
    }


}
