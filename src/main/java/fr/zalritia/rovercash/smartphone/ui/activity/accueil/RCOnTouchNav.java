package fr.zalritia.rovercash.smartphone.ui.activity.accueil;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.activities.phone.PhoneAccueilActivity;
import fr.zalritia.commons.activities.phone.PhoneResearchActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneResearchActivity;

/**
 * Touch on a catalogue entry: once the finger is lifted, the search screen opens in the entry's
 * initial mode, with the text of the search bar as its terms.
 */
public class RCOnTouchNav implements View.OnTouchListener {

    private final PhoneResearchActivity.RechercheInitiale mode;
    private final Activity activity;
    private final View searchBar;

    public RCOnTouchNav(PhoneResearchActivity.RechercheInitiale mode, Activity activity, View searchBar) {
        this.mode = mode;
        this.activity = activity;
        this.searchBar = searchBar;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        Intent intent = new Intent(activity, RCPhoneResearchActivity.class);
        intent.putExtra(PhoneResearchActivity.getSelectedSearchMode(), mode.toString());
        if (searchBar instanceof TextView) {
            intent.putExtra(PhoneResearchActivity.getSelectedSearchTerms(), ((TextView) searchBar).getText().toString());
        }
        // the search's "back to basket" result (INDEX_PANIER) shows the refreshed basket
        activity.startActivityForResult(intent, PhoneAccueilActivity.REQUEST_CODE_INDEX);
        return true;
    }
}
