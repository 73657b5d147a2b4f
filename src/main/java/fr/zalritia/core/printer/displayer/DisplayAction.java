/*
 * Describes one thing to show on a customer display. An abstract base holds a delay, and each
 * nested subclass carries one payload: an article, an article with a quantity, a document, a
 * payment, a payment mode, a document line or a text. DisplayActionEndingMessage is a text action
 * whose string comes from an app resource. DisplayBackground carries no payload and is told apart
 * only by its type.
 */
package fr.zalritia.core.printer.displayer;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;

public abstract class DisplayAction {

    /**
     * Defaults to 0 until setDelay is called. Nothing in these classes interprets it, so its unit
     * and effect depend on the code that consumes the action.
     */
    private int delay;

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public static class DisplayActionArticle extends DisplayAction {
        public LMBArticle article;

        public DisplayActionArticle(LMBArticle article) {
            this.article = article;
        }
    }

    public static class DisplayActionArticleAndQte extends DisplayAction {
        public LMBArticle article;
        public float qte;

        public DisplayActionArticleAndQte(LMBArticle article, float qte) {
            this.article = article;
            this.qte = qte;
        }

    }

    public static class DisplayActionDocument extends DisplayAction {
        public LMDocument document;

        public DisplayActionDocument(LMDocument document) {
            this.document = document;
        }
    }

    public static class DisplayActionReglementAdded extends DisplayAction {
        public Reglement reglement;

        public DisplayActionReglementAdded(Reglement reglement) {
            this.reglement = reglement;
        }
    }

    public static class DisplayActionReglementShow extends DisplayAction {
        public ReglementMode reglementMode;

        public DisplayActionReglementShow(ReglementMode reglementMode) {
            this.reglementMode = reglementMode;
        }
    }

    public static class DisplayActionDocLine extends DisplayAction {
        public LMBDocLineStandard docLine;

        public DisplayActionDocLine(LMBDocLineStandard docLine) {
            this.docLine = docLine;
        }
    }

    public static class DisplayActionDefaultMessage extends DisplayAction {
        public String text;

        public DisplayActionDefaultMessage(String text) {
            this.text = text;
        }
    }

    public static class DisplayActionText extends DisplayAction {
        public String text;

        public DisplayActionText(String text) {
            this.text = text;
        }
    }

    /**
     * Because it extends DisplayActionText, an instanceof DisplayActionText check also matches it,
     * and its text field holds the resolved resource string.
     */
    public static class DisplayActionEndingMessage extends DisplayActionText {

        public DisplayActionEndingMessage(Context playerContext) {
            // The string is looked up once, at construction, from the given Context's resources. A
            // null Context throws NullPointerException here.
            super(playerContext.getResources().getString(R.string.vente_ended_no_excalamation));
        }

    }

    /**
     * Holds text like DisplayActionText but does not extend it, so an instanceof DisplayActionText
     * check does not match this action.
     */
    public static class DisplayActionFinVente extends DisplayAction {
        public String text;

        public DisplayActionFinVente(String text) {
            this.text = text;
        }
    }

    /**
     * Carries no data; the receiver reacts to the type alone.
     */
    public static class DisplayBackground extends DisplayAction {

    }
}
