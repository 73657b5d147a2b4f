package fr.zalritia.commons.activities.popup;

import android.os.Bundle;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.commons.activities.retour.RetourArticle;

/**
 * Return of articles of a past sale on the tablet (RetourArticle): the sale is scanned, the
 * articles to take back chosen with their reason.
 */
public class RetourActivity extends RCPopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RetourArticle retourArticle = new RetourArticle(this);
        setTitle(retourArticle.getTitle());
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        setContentView(retourArticle.getContentLayout(container));
    }
}
