/*
 * Prints a price-information slip for an article: three fed lines, the barcode and its text, then
 * the article name. The name gets reference1 and a space in front only when the reference is
 * non-empty, so it reads REF12 Chaise or just Chaise. Next comes the price without a symbol plus
 * the current currency symbol in upper case, placed in the pv_non_remise string and printed bold.
 * Three more fed lines and a cut end the slip. The object UUID is the article's UUID, and the
 * document reference is the barcode.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.utils.ColLine;

public class InfoPrixArticleWrapper extends LMBWrapper {

    private final String codeBarre;
    private final LMBArticle article;

    public InfoPrixArticleWrapper(String codeBarre, LMBArticle article){
        this.codeBarre = codeBarre;
        this.article = article;
    }

    @Override
    public String getRefDoc() {
        return codeBarre;
    }

    @Override
    public void initJsonWrapper(Context context) {
        jsonWrapper = new JsonWrapper(1, -1, "INFO_PRIX-ARTICLE");
        jsonWrapper.feedLines(3);
        jsonWrapper.addBarCode(codeBarre);
        jsonWrapper.addLine(new ColLine(codeBarre));
        jsonWrapper.jumpLine();
        String name = "";
        if(article.getReference1() != null && !article.getReference1().isEmpty()){
            name += article.getReference1() + " ";
        }
        name += article.getLibelle();
        jsonWrapper.addLine(new ColLine(name, JsonWrapperReader.TextAlign.LEFT));
        String prix = LMBPriceDisplay.getDisplayablePrice(article.getPuTTC(), false);
        // Adds the upper-cased symbol from the current currency after the price, separated by a
        // space.
        prix += " " + DeviseHolder.getInstance().getCurrentDevise().getSymbole().toUpperCase();
        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.pv_non_remise, prix), JsonWrapperReader.TextAlign.LEFT), JsonWrapper.TextStyle.BOLD);
        jsonWrapper.feedLines(3);
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.INFO_PRIX_ARTICLE;
    }

    @Override
    public String getUuidObjet() {
        return article.getLmUuid();
    }

    @Override
    public long getIdObjet() {
        return 0;
    }
}
