/*
 * Phone search screen that delegates the search itself to a PhoneResearchActivity helper. The
 * helper is created and given onCreate in getContentLayout, and the resume and pause events are
 * forwarded to it afterwards. The footer button returns result code 2, and a back press the helper
 * does not consume returns RESULT_OK. The open helpers pass the search terms and mode as intent
 * extras, and a result is only delivered when a request code is given.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.phone.PhoneResearchActivity;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.rovercash.R;

public class RCPhoneResearchActivity extends RCPhoneActivity {
    private PhoneResearchActivity phoneResearchActivity;

    private final PerformedClickListener goToVente = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_ENCAISSEMENT) {
        @Override
        public void performClick(View v) {
            // Result code 2 tells the caller to go to the sale screen rather than treat this as a
            // plain back.
            setResult(2);
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Both lifecycle forwards use the helper created in getContentLayout, so that method must
        // have run before them.
        phoneResearchActivity.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        phoneResearchActivity.onPause();
    }

    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.search);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup rootview) {
        phoneResearchActivity = new PhoneResearchActivity(this);
        // onCreate runs before the title is read, so the title matches the helper's current mode.
        phoneResearchActivity.onCreate();
        setHeaderTitle(phoneResearchActivity.getTitleByMode());
        hideHeaderImgRight();
        setHeaderOnBackArrow(false);
        hideFooterLeftImg();
        hideFooterRightImg();
        setFooterText(getResources().getString(R.string.retour_panier));
        setFooterTextListener(goToVente);
        return phoneResearchActivity.getContentLayout(inflater, rootview, getIntent());
    }

    @Override
    protected boolean executeOnBackPressed() {
        // The helper gets the first chance to handle back, for example to step back inside the
        // search. Only when it declines does the activity end with RESULT_OK.
        if (!phoneResearchActivity.onBackPressed()) {
            setResult(Activity.RESULT_OK);
            finish();
            return false;
        }
        return true;
    }

    public static void open(Activity activity, String selectedSearchTerms, String selectedSearchMode) {
        // A request code of -1 means the search starts without expecting a result.
        open(activity, selectedSearchTerms, selectedSearchMode, -1);
    }

    public static void open(Activity activity, String selectedSearchTerms, String selectedSearchMode, int requestCode) {
        Intent intent = new Intent(activity, RCPhoneResearchActivity.class);
        intent.putExtra(PhoneResearchActivity.getSelectedSearchTerms(), selectedSearchTerms);
        intent.putExtra(PhoneResearchActivity.getSelectedSearchMode(), selectedSearchMode);
        // Any other request code uses startActivityForResult, which is the only way the caller
        // receives RESULT_OK or code 2.
        if (requestCode != -1)activity.startActivityForResult(intent, requestCode);
        else activity.startActivity(intent);
    }

}
