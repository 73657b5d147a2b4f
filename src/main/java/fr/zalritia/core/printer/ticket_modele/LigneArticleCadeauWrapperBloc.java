/*
 * Prints article lines for gift receipts by overriding hooks of the regular article-line bloc.
 * manageArticle here emits only a quantity line, and both global and per-line discounts are
 * skipped.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import java.math.BigDecimal;

public class LigneArticleCadeauWrapperBloc extends LigneArticleWrapperBloc {
    @Override
    public BlocType getType() {
        return BlocType.LignesArticlesCadeau;
    }

    /**
     * totalLine is formatted with the main line's quantity decimal count and prefixed by "  x ".
     */
    protected void manageArticle(Context context, JsonWrapper ticketPrinter, ArticleLinePrint articleReady, BigDecimal totalLine) {
        /** Quantité */
        ticketPrinter.addLine(new ColLine(
                "  x " + LMBNumberDisplay.getDisplayableNumber(totalLine, articleReady.mainLine.getQteNbDecimales())
                , JsonWrapperReader.TextAlign.LEFT));
    }

    /**
     * Left empty so the gift receipt shows no global discounts.
     */
    protected void addRemisesGlobales(Context context, JsonWrapper ticketPrinter, LMDocument doc){
        //PAS DE REMISES GLOBALES EN CADEAU
    }

    /**
     * Left empty so no per-article discounts appear.
     */
    protected void displayRemises(Context context, JsonWrapper ticketPrinter, ArticleLinePrint articleReady){
        //PAS DE REMISES POUR LES CADEAUX
    }
}
