/*
 * Base for the catalogue list and grid cells. It keeps the bound article, colours the four divider
 * views, and wires two click actions: the cart view adds one unit of the article to the current
 * document and refreshes the cart summary text, and the whole cell opens the article sheet. Both
 * actions pass through tryAct, which uses one static timestamp for every holder, so an accepted
 * click on any cell blocks clicks on all cells for 1.5 s. Subclasses call loadDatasFor's super
 * first and refreshListener once their views are filled.
 */
package fr.zalritia.rovercash.tablet.ui.activity.catalogue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.activities.article.FicheArticle;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RCDocHolder;

import java.math.BigDecimal;

public abstract class ArticleCatalogueHolderAbs extends AbstractArticleHolder {

    public LMBArticle article;

    public View dividerBottom, dividerTop, dividerLeft, dividerRight;
    /**
     * Declares its own categColor, which hides the one in AbstractArticleHolder. Subclass
     * assignments land here, while code in AbstractArticleHolder reads its own field.
     */
    public View categColor;
    public PriceTextView price_ht;
    public TextView marque;

    public ArticleCatalogueHolderAbs(View itemView) {
        super(itemView);

    }

    /**
     * Stores the article and its key; the subclass overrides call this first so later steps can
     * rely on both.
     */
    public void loadDatasFor(Activity activity, LMBArticle article, int index){
        this.article = article;
        this.idArticle = this.article.getKeyValue();
    }

    /**
     * Despite the name, the argument is a resolved colour int passed to setBackgroundColor, not a
     * resource id. The grid cell passes ContextCompat.getColor(...).
     */
    public void setDividersColor(int colorId){
        dividerBottom.setVisibility(View.VISIBLE);
        dividerTop.setVisibility(View.VISIBLE);
        dividerLeft.setVisibility(View.VISIBLE);
        dividerRight.setVisibility(View.VISIBLE);
        dividerBottom.setBackgroundColor(colorId);
        dividerTop.setBackgroundColor(colorId);
        dividerLeft.setBackgroundColor(colorId);
        dividerRight.setBackgroundColor(colorId);
    }

    private static final long WAITING_DURATION = 1500;
    /**
     * Static, so the click delay is shared by all holders rather than kept per cell. Starting at 0
     * lets the first click through.
     */
    private static long last_click = 0;

    /**
     * Replaces both listeners on each bind, so the closures capture the article currently shown
     * and not one from an earlier use of the cell.
     */
    protected void refreshListener(LMBArticle article, Activity activity){
        DisplayUtils.addRippleEffect(R.color.gris_clair_fonce, cart);
        cart.setOnClickListener(new PerformedClickListener(Log_User.Element.CATALOGUE_CLICK_AJOUTER_ARTICLE, article.getLibelle()) {
            @Override
            public void performClick(View v) {
                tryAct(new Runnable() {
                    @Override
                    public void run() {
                        LMDocument panierCourant = DocHolder.getInstance().getNonNullCurrentDoc();
                        // Refreshes the summary when an add-to-cart dialog is dismissed, as well
                        // as in onDone below.
                        final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ((TextView)activity.findViewById(R.id.catalogue_txt_articles_panier)).setText(RCDocHolder.getInstance().getResumePanier(cart.getContext()));

                            }
                        };
                        // Adds a quantity of one to the current document, which
                        // getNonNullCurrentDoc returns.
                        Panier.addArticleToCart(activity, panierCourant, null, article, BigDecimal.ONE, "", new Panier.RCResultAddArticleListener() {
                            @Override
                            public void onDone(long idLigne) {
                                ((TextView)activity.findViewById(R.id.catalogue_txt_articles_panier)).setText(RCDocHolder.getInstance().getResumePanier(cart.getContext()));
                                // Only an RCFragmentActivity has a secondary screen to refresh;
                                // other activities just get the summary update.
                                if(activity instanceof RCFragmentActivity){
                                    ((RCFragmentActivity)activity).refreshSecondaryScreen();
                                }
                            }
                        }, onDismissListener, 0);
                    }
                });

            }
        });

        itemView.setOnClickListener(new PerformedClickListener(Log_User.Element.CATALOGUE_CLICK_FICHE_ARTICLE, article.getLibelle()) {
            @Override
            public void performClick(View v) {
                tryAct(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the article sheet for the article captured at the last bind.
                        FicheArticle.open(activity, article);
                    }
                });
            }
        });
    }

    // Ignores clicks that follow the previous accepted one too closely
    static void tryAct(Runnable toReturn){
        // Rejected clicks leave the timestamp unchanged. For example, with an accepted click at t,
        // a click at t+1000 ms is dropped (1000 is not above 1500) and one at t+1600 ms runs.
        if(System.currentTimeMillis() - last_click > WAITING_DURATION){
            last_click = System.currentTimeMillis();
            toReturn.run();
        }
    }


}
