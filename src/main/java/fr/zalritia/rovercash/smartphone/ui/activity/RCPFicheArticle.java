/*
 * Shows the shared phone article sheet with the application's green outlines. Asking to edit an
 * article opens the edit screen that ActivityBridge names, with the article attached to the
 * intent.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.Activity;
import android.content.Intent;

import fr.zalritia.commons.activities.phone.article.PFicheArticle;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.rovercash.R;

/**
 * Phone article sheet in the application's colours; "modifier" opens the article edition.
 */
public class RCPFicheArticle extends PFicheArticle {

    @Override
    protected void openEditerArticle(Activity act, LMBArticle article) {
        // The edit screen's class comes from ActivityBridge, not from this package, so the sheet
        // opens whatever screen the bridge declares.
        Intent intent = new Intent(act, ActivityBridge.getInstance().getEditOrCreateArticeActivity());
        // The article travels under the "article" key; the edit screen must read that same key.
        intent.putExtra("article", article);
        act.startActivity(intent);
    }

    /**
     * The validate button's outline uses the rounded green drawable; the dark variant below uses
     * the fully rounded one.
     */
    @Override
    protected int getContourValider() {
        return R.drawable.dr_contour_rounded_green;
    }

    @Override
    protected int getContourDarkValider() {
        return R.drawable.dr_contour_max_rounded_green;
    }
}
