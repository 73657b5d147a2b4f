/*
 * Turns each display action into one string and hands it to the subclass's showMessage, which does
 * the output and reports through the callback. Document, article, payment and document-line
 * actions are laid out by twoLines as a label followed by an amount; free text, default-message
 * and end-of-sale actions pass their text through unchanged.
 */
package fr.zalritia.core.printer.displayer;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.utils.DocumentUtils;

import java.math.BigDecimal;

/**
 * Afficheur a deux lignes de texte (lineLenght caracteres chacune) : chaque action devient un
 * libelle sur la premiere ligne et un montant cale a droite sur la seconde.
 */
public abstract class LMBSmallDisplayer extends LMBDisplayer {

    public LMBSmallDisplayer(int lineLenght) {
        super(lineLenght);
    }

    protected abstract void showMessage(String msg, LineDisplayerCallback callback);

    @Override
    public void display(LineDisplayerCallback callback, DisplayAction action) {
        showMessage(getText(action), callback);
    }

    protected String getText(DisplayAction action) {
        if (action instanceof DisplayAction.DisplayActionDocument) {
            LMDocument document = ((DisplayAction.DisplayActionDocument) action).document;
            Reglements reglements = document.getReglements();
            // The amount shown is the absolute value of the remaining to-pay value, so a negative
            // balance shows without a minus sign. Its sign instead feeds the label choice,
            // together with whether any payment exists, whether the document is paid and whether
            // it is a return.
            BigDecimal value = reglements.getToPayValue();
            return twoLines(DocumentUtils.getEncaissementLabel(CommonsCore.getContext(), reglements.getList().isEmpty(), document.isPaid(), Reglements.isPositive(value), document.isRetour()),
                    LMBPriceDisplay.getDisplayablePriceWithDevise(Reglements.absolute(value)));
        } else if (action instanceof DisplayAction.DisplayActionArticleAndQte) {
            DisplayAction.DisplayActionArticleAndQte a = (DisplayAction.DisplayActionArticleAndQte) action;
            return twoLines((int) a.qte + "x " + a.article.getLibelle(),
                    LMBPriceDisplay.getDisplayablePriceWithDevise(a.article.getCurrentPrice().multiply(new BigDecimal(a.qte))));
        } else if (action instanceof DisplayAction.DisplayActionArticle) {
            DisplayAction.DisplayActionArticle a = (DisplayAction.DisplayActionArticle) action;
            return twoLines(a.article.getLibelle(), LMBPriceDisplay.getDisplayablePriceWithDevise(a.article.getCurrentPrice()));
        } else if (action instanceof DisplayAction.DisplayActionReglementAdded) {
            DisplayAction.DisplayActionReglementAdded a = (DisplayAction.DisplayActionReglementAdded) action;
            return twoLines(a.reglement.getLibelle(), LMBPriceDisplay.getDisplayablePriceWithDevise(a.reglement.getAmount()));
        } else if (action instanceof DisplayAction.DisplayActionReglementShow) {
            return twoLines(((DisplayAction.DisplayActionReglementShow) action).reglementMode.getLibelle(), "");
        } else if (action instanceof DisplayAction.DisplayActionDocLine) {
            LMBDocLineStandard docLine = ((DisplayAction.DisplayActionDocLine) action).docLine;
            // The label cuts the quantity to its int value, but the amount multiplies the unit
            // price incl. tax by the full quantity. For example, 1.5 at 4.00 gives 6.00 under a
            // label starting "1x ".
            return twoLines(docLine.getQuantity().intValue() + "x " + docLine.getArticle().getLibelle(),
                    LMBPriceDisplay.getDisplayablePriceWithDevise(docLine.getPuTtc().multiply(docLine.getQuantity())));
        } else if (action instanceof DisplayAction.DisplayActionDefaultMessage) {
            // Free texts are returned as given, without padding or cutting, so twoLines does not
            // split them over the two lines.
            return ((DisplayAction.DisplayActionDefaultMessage) action).text;
        } else if (action instanceof DisplayAction.DisplayActionText) {
            return ((DisplayAction.DisplayActionText) action).text;
        } else if (action instanceof DisplayAction.DisplayActionFinVente) {
            return ((DisplayAction.DisplayActionFinVente) action).text;
        }
        return "";
    }

    /** Le libelle coupe ou complete a lineLenght, puis le montant cale a droite. */
    protected String twoLines(String lib, String montant) {
        String first = lib == null ? "" : lib;
        // With lineLenght 20, "Café" becomes "Café" plus 16 spaces, and a 25-character label keeps
        // its first 20. For a positive lineLenght the result is 2 x lineLenght characters with no
        // separator, so the amount starts exactly at the second line.
        first = first.length() > lineLenght ? first.substring(0, lineLenght) : String.format("%-" + lineLenght + "s", first);
        String second = montant == null ? "" : montant;
        // A right-aligned amount such as "12,50 €" at width 20 gets 13 leading spaces. An
        // over-long amount keeps only its first lineLenght characters.
        second = second.length() > lineLenght ? second.substring(0, lineLenght) : String.format("%" + lineLenght + "s", second);
        return first + second;
    }
}
