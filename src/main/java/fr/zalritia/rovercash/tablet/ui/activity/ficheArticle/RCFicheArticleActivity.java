/*
 * Hosts the shared article sheet in the tablet shell, handing title and content to one
 * FicheArticle built with this activity, whose header holds only the label-printing and attachment
 * buttons.
 */
package fr.zalritia.rovercash.tablet.ui.activity.ficheArticle;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.article.FicheArticle;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

/**
 * Tablet host of the shared article sheet; the article id comes in the intent (FicheArticle.open).
 */
public class RCFicheArticleActivity extends LMBTabletActivity {

    /**
     * The header buttons sit side by side in a LinearLayout, which is horizontal by default, and
     * are handed to the sheet through addAdditionalContent.
     */
    private final FicheArticle ficheArticle = new FicheArticle(this) {
        @Override
        protected void initHeaderButtons() {
            LinearLayout header = new LinearLayout(RCFicheArticleActivity.this);
            header.addView(initHeaderImpressionEtiquette());
            header.addView(initHeaderPieceJointe());
            addAdditionalContent(header);
        }
    };

    @Override
    public String getPageTitle() {
        return ficheArticle.getPageTitle();
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        setBackActionIsBack();
        return ficheArticle.getContentLayout(inflater, container);
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Back closes this page directly, and returning true marks the press as handled.
        finish();
        return true;
    }
}
