package fr.zalritia.commons.activities.panier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fr.zalritia.commons.activities.RCPopupActivity;

/**
 * Popup where the balance of a gift or loyalty card is checked (ConsultationSoldeCartes).
 */
public class ConsultationSoldeCartesActivity extends RCPopupActivity {

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, ConsultationSoldeCartesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ConsultationSoldeCartes(this, this::finish).getView());
    }
}
