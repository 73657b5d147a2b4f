/*
 * Builds the article lines of a ticket. manageJSONWrapper picks the lines, either the gift
 * selection or every standard line of the document, and prints each title. It then hands quantity,
 * price and discounts to the abstract methods and ends with the document-wide discounts. On a gift
 * ticket those three calls go to a new LigneArticleCadeauWrapperBloc instead of this bloc. The doc
 * and modelParam fields are set at the start of each call for subclasses to read.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.ticket_modele.param.TicketCadeauModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base des blocs de lignes d'articles : pour chaque ligne, son libelle en majuscules, puis ce que
 * la sous-classe imprime (quantite, prix, remises), puis les remises du document. Un ticket cadeau
 * n'imprime que les lignes choisies, avec la quantite offerte.
 */
public abstract class LigneArticleWrapperBloc extends TicketWrapperBloc {

    private static final String SHOW_DEVISE = "show_devise";
    private static final String SHOW_TVA = "show_tva";
    private static final String TTC = "ttc";

    /**
     * Document of the last manageJSONWrapper call; it is set even when that document is cancelled.
     */
    protected LMDocument doc;
    protected boolean isTTC = true;
    protected boolean showDevise = false;
    protected boolean showTVA = true;

    public void setShowDevise(boolean showDevise) {
        this.showDevise = showDevise;
    }

    @Override
    public void manageParams() {
        showDevise = GetterUtil.getBoolean(params, SHOW_DEVISE);
        // TVA and TTC default to true, both when params is null and when the key is missing; only
        // an explicit false turns them off.
        showTVA = params == null || params.optBoolean(SHOW_TVA, true);
        isTTC = params == null || params.optBoolean(TTC, true);
    }

    @Override
    public JSONObject toJson() {
        // Writes the three flags back under the keys manageParams reads, so a saved block restores
        // the same settings.
        JSONObject json = new JSONObject();
        try {
            json.put(SHOW_DEVISE, showDevise);
            json.put(SHOW_TVA, showTVA);
            json.put(TTC, isTTC);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** Quantite et montant de l'article (la quantite est celle a imprimer). */
    protected abstract void manageArticle(Context context, JsonWrapper jsonWrapper, ArticleLinePrint articleReady, BigDecimal qte);

    protected abstract void displayRemises(Context context, JsonWrapper jsonWrapper, ArticleLinePrint articleReady);

    protected abstract void addRemisesGlobales(Context context, JsonWrapper jsonWrapper, LMDocument document);

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper, LMDocument document, LMBModelParam param) {
        this.doc = document;
        this.modelParam = param;
        // A document that is being cancelled or is already cancelled prints no article lines and
        // no global discounts.
        if (document.isCancelling() || document.isCancelled()) {
            return jsonWrapper;
        }
        // Un ticket cadeau n'imprime pas les prix, quel que soit le bloc de lignes de son modele.
        LigneArticleWrapperBloc bloc = modelType == LMBImpressionTicketModele.ImpressionTicketModelType.ticket_cadeau ? new LigneArticleCadeauWrapperBloc() : this;
        for (ArticleLinePrint item : getArticles(document)) {
            // The ticket label comes first, falling back to the full label when it is blank.
            String lib = item.mainLine.getLibTicket();
            if (StringUtils.isBlank(lib)) {
                lib = item.mainLine.getLibelle();
            }
            jsonWrapper.addLine(new ColLine(GetterUtil.getString(lib).toUpperCase(), JsonWrapperReader.TextAlign.LEFT, true));
            // On an NF ticket this records where the articles start. addinfoArticle keeps only the
            // first value, so only the first article's title line counts.
            if (modelParam instanceof InfoNfParam) {
                ((InfoNfParam) modelParam).addinfoArticle(InfoNfParam.TypeLine.ARTICLE, jsonWrapper.getLine());
            }
            // The printed quantity is item.qteTotal; for gift lines, ArticleLinePrint was given
            // the selected quantity (see getArticles).
            bloc.manageArticle(context, jsonWrapper, item, item.qteTotal);
            bloc.displayRemises(context, jsonWrapper, item);
            String comment = item.mainLine.getComment();
            if (StringUtils.isNotBlank(comment)) {
                // The line comment is indented by two spaces and may wrap.
                jsonWrapper.addLine(new ColLine("  " + comment, JsonWrapperReader.TextAlign.LEFT, true));
            }
        }
        // Called once after the loop, even when no article line was printed.
        bloc.addRemisesGlobales(context, jsonWrapper, document);
        return jsonWrapper;
    }

    private List<ArticleLinePrint> getArticles(LMDocument document) {
        List<ArticleLinePrint> items = new ArrayList<>();
        // The gift path needs both the ticket_cadeau type and a TicketCadeauModelParam. With the
        // type alone, every standard line is listed, while the gift bloc still prints them.
        if (modelType == LMBImpressionTicketModele.ImpressionTicketModelType.ticket_cadeau && modelParam instanceof TicketCadeauModelParam) {
            for (LineAndQtes lq : ((TicketCadeauModelParam) modelParam).getLineAndQtes()) {
                // Lines with no document line, no quantity, or a zero or negative quantity are
                // left out. For example, quantities 2, 0 and null keep only the first line.
                if (lq.docLine != null && lq.selectedQte != null && lq.selectedQte.compareTo(BigDecimal.ZERO) > 0) {
                    items.add(new ArticleLinePrint(lq.docLine, lq.selectedQte));
                }
            }
        } else {
            for (Object line : document.getContentList()) {
                // Only LMBDocLineStandard entries are printed; other entries of the content list
                // are skipped.
                if (line instanceof LMBDocLineStandard) {
                    items.add(new ArticleLinePrint((LMBDocLineStandard) line));
                }
            }
        }
        return items;
    }

    /**
     * Les lignes d'un ticket cadeau (celles dont une quantite est offerte), ou null hors ticket
     * cadeau.
     */
    public static List<LMBDocLineStandard> getContentListTicketCadeau(LMBImpressionTicketModele.ImpressionTicketModelType modelType, LMBModelParam modelParam) {
        // Null means the ticket is not a gift ticket; an empty list means a gift ticket with
        // nothing selected.
        if (modelType != LMBImpressionTicketModele.ImpressionTicketModelType.ticket_cadeau || !(modelParam instanceof TicketCadeauModelParam)) {
            return null;
        }
        List<LMBDocLineStandard> lines = new ArrayList<>();
        for (LineAndQtes lq : ((TicketCadeauModelParam) modelParam).getLineAndQtes()) {
            // Uses the same filter as getArticles, so this list matches the lines printed on the
            // gift ticket.
            if (lq.docLine != null && lq.selectedQte != null && lq.selectedQte.compareTo(BigDecimal.ZERO) > 0) {
                lines.add(lq.docLine);
            }
        }
        return lines;
    }
}
