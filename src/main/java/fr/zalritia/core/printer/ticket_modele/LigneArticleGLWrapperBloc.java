/*
 * Lays out the article section of a printed receipt as rows of text columns added to a
 * JsonWrapper. manageJSONWrapper is the entry point: for documents that are neither cancelled nor
 * being cancelled, it writes each content line, then the document's info lines, a blank line and
 * the document-wide discounts. Each content line goes one of two ways. Lines carrying a CCM
 * operation get an order block built from their CCM JSON; the others get a standard block with
 * label, quantity times unit price, amount and extra detail rows. Unit prices and line amounts
 * pass through getValueWithPromos, so discounts that are not printed as their own row are already
 * taken off the printed figures.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBZoneVente;
import fr.zalritia.core.model.articles.LMBArticlesValorisations;
import fr.zalritia.core.model.articlesEffets.typesEffets.TypeChargementCarte;
import fr.zalritia.core.model.document.LMBDocLineInfo;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.utils.DisplayPromos;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.TypePromo;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LigneArticleGLWrapperBloc extends TicketWrapperBloc{

    /**
     * Content lines are written in list order, and all info lines come only after them, never
     * mixed in between.
     */
    protected void addArticlesLinesWithPrice(Context context, JsonWrapper jsonWrapper, LMDocument document){

        List<LMBDocLineStandard> lignesWithArticle = document.getContentList();
        List<LMBDocLineInfo> infosLines = document.getInfoLines();

        for(int i = 0; i < lignesWithArticle.size(); i++){
            LMBDocLineStandard doc_line = lignesWithArticle.get(i);
            // A line with a CCM operation prints its order details instead of its article, so its
            // article valuation is never read.
            if (doc_line.containsOperationCCM()) {
                addCCMDocLines(context, jsonWrapper, doc_line);
            } else {
                LMBArticlesValorisations valorisation = doc_line.getArticle().getValorisation();
                BigDecimal qui_qui = doc_line.getQuantity();
                addStandardDocLines(context, jsonWrapper, document, doc_line, qui_qui, valorisation);
            }
        }

        // Lignes d'information
        for(LMBDocLineInfo info : infosLines){
            // Each info line is indented by two spaces so it stands apart from article labels.
            jsonWrapper.addLine(new ColLine("  " + info.getInformation(), JsonWrapperReader.TextAlign.LEFT, true));
        }
    }

    /**
     * Convenience overload that takes the quantity and valuation from the line itself.
     */
    protected JsonWrapper addStandardDocLines(Context context, JsonWrapper jsonWrapper, LMDocument document, LMBDocLineStandard doc_line){
        return addStandardDocLines(context,jsonWrapper, document, doc_line, doc_line.getQuantity(), doc_line.getArticle().getValorisation());
    }

    /**
     * Rows are written in a fixed order: return barcodes, label, price row, discounts, activated
     * cards, comment, smartbox infos, serials, options, then zone. The quantity and valuation
     * arguments only affect the price row; the amount column is still computed from the line. The
     * same jsonWrapper is returned so calls can be chained.
     */
    protected JsonWrapper addStandardDocLines(Context context, JsonWrapper jsonWrapper, LMDocument document, LMBDocLineStandard doc_line, BigDecimal quantity, LMBArticlesValorisations valorisation ){

        boolean isLMBDocLineVente = doc_line instanceof LMBDocLineVente;
        // A sale line marked as a return first prints one return row per sale barcode found in its
        // quantity details; nothing is printed when those details are null.
        if(isLMBDocLineVente && doc_line.isRetour()){
            DetailsQte detailsQte = doc_line.getDetailsQte();
            if(detailsQte != null){
                List<String> codeBarres = detailsQte.getListCodeBarreVente();
                for(String cb : codeBarres){
                    String lib = CommonsCore.getResourceString(context, R.string.retour_ticket, cb );
                    jsonWrapper.addLine(new ColLine(lib, JsonWrapperReader.TextAlign.LEFT));
                }
            }
        }

        String lib = doc_line.getLibTicket();
        // The ticket label takes priority, and the full label is used only when the ticket label
        // is empty.
        if(lib.isEmpty()){
            lib = doc_line.getLibelle();
        }

        lib = lib.toUpperCase();
        jsonWrapper.addLine(new ColLine(lib, JsonWrapperReader.TextAlign.LEFT));

        // When the model parameter is an InfoNfParam, the row returned by getLine() just after the
        // label was added is recorded as ARTICLE info.
        if(modelParam instanceof InfoNfParam){
            ((InfoNfParam)modelParam).addinfoArticle(InfoNfParam.TypeLine.ARTICLE, jsonWrapper.getLine());
        }

        List<ColLine> colLines = new ArrayList<>();

        // The unit price is passed with unitaire set to true, so hidden unit discounts are
        // subtracted per unit. For example, a unit price of 10 with a hidden unit discount of 2
        // prints 8.
        String prixHT = LMBNumberDisplay.getDisplayableNumber(getValueWithPromos(context, doc_line, doc_line.getPuTtc(), true), doc_line.getPriceNbDecimales());
        String totalArticle = LMBNumberDisplay.getDisplayableNumber(quantity, doc_line.getQteNbDecimales()) + " x " + LMBPriceDisplay.getDisplayablePriceWithDevise(prixHT, LMBDevise.getCurrentDevise(), false);
        // The leading space indents the row. The valuation text is appended only when the
        // valuation says it is shown.
        totalArticle = " " + (valorisation.isShown() ? totalArticle + valorisation.toString() : totalArticle );
        // The price row uses a 70/30 split, with quantity times unit price on the left and the
        // line amount right-aligned.
        colLines.add(new ColLine(totalArticle, JsonWrapperReader.TextAlign.LEFT, 70f));

        // Under the demo profile the amount column always prints zero, whatever the line holds.
        BigDecimal montant = ProfileHolder.isActiveProfileDemo() ? BigDecimal.ZERO : getMontantTtc(context, doc_line);
        String sprice = LMBNumberDisplay.getDisplayableNumber(montant, doc_line.getPriceNbDecimales());
        String strPrice = LMBPriceDisplay.getDisplayablePriceWithDevise(sprice, LMBDevise.getCurrentDevise(), false);
        colLines.add(new ColLine(strPrice, JsonWrapperReader.TextAlign.RIGHT, 30f));

        jsonWrapper.addLines(colLines);

        if(doc_line.haveRemiseUnitaire() || doc_line.haveRemiseLigne()){
            // The check above looks only for unit or line discounts, but once it passes,
            // multi-line discounts are printed as well. The loop runs over a new list copied from
            // the returned one.
            List<Remise> remises = doc_line.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne, RemiseInstanceType.multilignes);
            remises = new ArrayList<>(remises);

            for(Remise r : remises){
                // Discounts with a zero TTC amount print nothing. DisplayPromos may also return no
                // rows for a discount, in which case nothing is added.
                if(r.getMontantTTC().compareTo(BigDecimal.ZERO) != 0){
                    List<ColLine> lines = DisplayPromos.addLines(context, r);
                    if(lines.size() > 0){
                        jsonWrapper.addLines(lines);
                    }
                }
            }
        }

        // A null result means no card rows. Otherwise each result prints either the masked card
        // number or the not-activated text when its number is blank.
        List<TypeChargementCarte.ResultCarteActivee> cardsActivated = TypeChargementCarte.getCarteActivee(doc_line.getKeyValue());
        if(cardsActivated != null){
            for(TypeChargementCarte.ResultCarteActivee r : cardsActivated){
                String cardsActivatedStr;
                if(StringUtils.isNotBlank(r.numeroCarte)){
                    cardsActivatedStr = getCarteActivee(context,r.numeroCarte);
                    jsonWrapper.addLine(new ColLine(cardsActivatedStr, JsonWrapperReader.TextAlign.LEFT));
                } else {
                    cardsActivatedStr = context.getString(R.string.document_wrapper_carte_non_activee);
                    jsonWrapper.addLine(new ColLine(cardsActivatedStr, JsonWrapperReader.TextAlign.LEFT));
                }
            }
        }

        String comment = doc_line.getComment();

        if(StringUtils.isNotBlank(comment)){
            jsonWrapper.addLine(new ColLine(comment, JsonWrapperReader.TextAlign.LEFT));
        }

        List<String> smartboxInfos = doc_line.getSmartboxInfos(context);
        for (String smartboxInfo : smartboxInfos) {
            jsonWrapper.addLine(new ColLine(smartboxInfo, JsonWrapperReader.TextAlign.LEFT));
        }

        if(isLMBDocLineVente){

            // Serials with a blank value are skipped, so only filled serial numbers are printed.
            for(LMBDocLineVente.VentesContenuSN valueSn : ((LMBDocLineVente) doc_line).getSerials()){
                if(StringUtils.isNotBlank(valueSn.serial)){
                    String ligne = CommonsCore.getResourceString(context, R.string.numero_serie_value, valueSn.serial);
                    jsonWrapper.addLine(new ColLine(ligne, JsonWrapperReader.TextAlign.LEFT));
                }
            }
        }

        String options = doc_line.getStringForOptions(true);
        if(StringUtils.isNotBlank(options)) {
            // Options arrive as one newline-separated string, and each part is printed as its own
            // row.
            for (String option : options.split("\\n")) {
                jsonWrapper.addLine(new ColLine(option, JsonWrapperReader.TextAlign.LEFT, true));
            }
        }

        if(isLMBDocLineVente){

            LMBDocLineVente lmbdocLine = (LMBDocLineVente) doc_line;
            long idZoneLine = lmbdocLine.getIdZone();
            long idZoneDoc = document.getIdZone();

            // The zone is printed only when the line's zone differs from the document's zone and a
            // label exists for it. A null label prints nothing.
            if(idZoneLine != idZoneDoc){
                String libelleZone = LMBZoneVente.getLibelleZone(lmbdocLine.getIdZone());
                if(libelleZone != null){
                    jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.document_wrapper_zone, libelleZone), JsonWrapperReader.TextAlign.LEFT));
                }
            }

        }
        return jsonWrapper;
    }

    /**
     * Prints an order block between dashed lines. The presence of ccm_ref_retour picks the layout:
     * with it, a refund row; without it, order total, paid deposits, the deposit row, the
     * remaining amount and the ordered articles.
     */
    protected void addCCMDocLines(Context context, JsonWrapper jsonWrapper, LMBDocLineStandard doc_line) {
        JSONObject jsonCCM = doc_line.getJSONCCM();

        jsonWrapper.addDashLines();
        // Numéro de la commande
        String libNumero = CommonsCore.getResourceString(context, R.string.commande_number_ticket, Utils.JSONUtils.getString(jsonCCM, "ccm_ref_commande"));
        libNumero = libNumero.toUpperCase();
        jsonWrapper.addLine(new ColLine(libNumero, JsonWrapperReader.TextAlign.LEFT));

        if(jsonCCM.has("ccm_ref_retour")){
            // Numéro du retour (si il y en a un)
            String libRetour = CommonsCore.getResourceString(context, R.string.commande_retour_number_ticket, Utils.JSONUtils.getString(jsonCCM, "ccm_ref_retour"));
            libRetour = libRetour.toUpperCase();
            jsonWrapper.addLine(new ColLine(libRetour, JsonWrapperReader.TextAlign.LEFT));

            //Remboursement sur commande
            List<ColLine> lines = new ArrayList<>();

            // As with standard lines, the demo profile prints a zero refund amount.
            BigDecimal bigDecimalPrice = ProfileHolder.isActiveProfileDemo() ? BigDecimal.ZERO : getMontantTtc(context, doc_line);
            String strPrix = LMBNumberDisplay.getDisplayableNumber(bigDecimalPrice, doc_line.getPriceNbDecimales());
            String lib = CommonsCore.getResourceString(context, R.string.remboursement);
            ColLine line = new ColLine(lib, JsonWrapperReader.TextAlign.LEFT, 50f);
            lines.add(line);

            line = new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(strPrix), JsonWrapperReader.TextAlign.RIGHT, 50f);
            lines.add(line);

            jsonWrapper.addLines(lines);


        }else {
            // The order total row appears only when the key exists in the CCM JSON.
            if(jsonCCM.has("ccm_total_commande")){
                // Total de la commande
                BigDecimal totalCommande = GetterUtil.getBigDecimal(Utils.JSONUtils.getString(jsonCCM, "ccm_total_commande"));
                List<ColLine> lines = new ArrayList<>();
                String lib = CommonsCore.getResourceString(context, R.string.total_commande_ticket);
                ColLine line = new ColLine(lib, JsonWrapperReader.TextAlign.LEFT, 50f);
                lines.add(line);

                line = new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(totalCommande), JsonWrapperReader.TextAlign.RIGHT, 50f);
                lines.add(line);

                jsonWrapper.addLines(lines);
            }
            if(jsonCCM.has("ccm_montant_regle")){
                //Acompte déjà versés
                BigDecimal montantRegle = GetterUtil.getBigDecimal(Utils.JSONUtils.getString(jsonCCM, "ccm_montant_regle"));
                // The already-paid deposit row is printed only for a strictly positive amount, so
                // zero or negative values print nothing.
                if(montantRegle.compareTo(BigDecimal.ZERO) > 0){
                    List<ColLine> lines = new ArrayList<>();
                    String lib = CommonsCore.getResourceString(context, R.string.acompte_deja_verse);
                    ColLine line = new ColLine(lib, JsonWrapperReader.TextAlign.LEFT, 50f);
                    lines.add(line);

                    line = new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(montantRegle), JsonWrapperReader.TextAlign.RIGHT, 50f);
                    lines.add(line);

                    jsonWrapper.addLines(lines);
                }
            }

            jsonWrapper.addDashLines();

            // La ligne du doc d'acompte
            List<ColLine> lines = new ArrayList<>();

            // The deposit row shows this line's amount, zeroed under the demo profile.
            BigDecimal montantTTC = ProfileHolder.isActiveProfileDemo() ? BigDecimal.ZERO : getMontantTtc(context, doc_line);
            String strPrix = LMBNumberDisplay.getDisplayableNumber(montantTTC, doc_line.getPriceNbDecimales());
            String lib = CommonsCore.getResourceString(context, R.string.acompte).toUpperCase();
            ColLine line = new ColLine(lib, JsonWrapperReader.TextAlign.LEFT, 50f);
            lines.add(line);

            line = new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(strPrix), JsonWrapperReader.TextAlign.RIGHT, 50f);
            lines.add(line);

            jsonWrapper.addLines(lines);

            //RESTE à payer
            lines = new ArrayList<>();

            // The remaining amount is ccm_montant_restant minus this line's amount. Here the
            // amount is computed again without the demo check. For example, 100 remaining and a 30
            // deposit prints 70.
            BigDecimal montantRestant = GetterUtil.getBigDecimal(Utils.JSONUtils.getString(jsonCCM, "ccm_montant_restant"));
            montantTTC = getMontantTtc(context, doc_line);
            montantRestant = montantRestant.add(montantTTC.negate());
            String strText = CommonsCore.getResourceString(context, R.string.restant_a_payer);
            line = new ColLine(strText, JsonWrapperReader.TextAlign.LEFT, 50f);
            lines.add(line);

            line = new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(montantRestant), JsonWrapperReader.TextAlign.RIGHT, 50f);
            lines.add(line);

            jsonWrapper.addLines(lines);

            JSONArray articles = Utils.JSONUtils.getJSONArray(jsonCCM, "ccm_articles");
            // Each article prints its code and name, a quantity times unit price row with the
            // total, its discounts and its identification data.
            for (int j = 0; j < articles.length(); j++) {
                // A failure in one article prints the stack trace and moves on to the next
                // article. Rows already added for the failing article stay in the wrapper.
                try {
                    JSONObject article = Utils.JSONUtils.getJSONObject(articles, j);

                    // code - nom de l'article
                    String ligneIntAndName = Utils.JSONUtils.getString(article, "code") + " - " + Utils.JSONUtils.getString(article, "name");
                    jsonWrapper.addLine(new ColLine(ligneIntAndName, JsonWrapperReader.TextAlign.LEFT));

                    // ligne qté x prix unitaire & prix total
                    BigDecimal qte = GetterUtil.getBigDecimal(article, "quantity");
                    BigDecimal prixUnitaire = GetterUtil.getBigDecimal(article, "regular_price");
                    // The total is computed locally as quantity times regular_price, for example 3
                    // × 4.50 = 13.50, rather than read from the JSON.
                    BigDecimal prixTotal = qte.multiply(prixUnitaire);

                    List<ColLine> linesArticle = new ArrayList<>();

                    // toPlainString keeps the quantity free of exponent notation on the ticket.
                    String strQteAndPriceUnit = qte.toPlainString() + "x " + LMBPriceDisplay.getDisplayablePrice(prixUnitaire, true);
                    ColLine lineQteAndPriceUnit = new ColLine(strQteAndPriceUnit, JsonWrapperReader.TextAlign.LEFT, 70f);
                    linesArticle.add(lineQteAndPriceUnit);

                    String strTotal = LMBPriceDisplay.getDisplayablePrice(prixTotal, true);
                    ColLine lineTotal = new ColLine(strTotal, JsonWrapperReader.TextAlign.RIGHT, 30f);
                    linesArticle.add(lineTotal);

                    jsonWrapper.addLines(linesArticle);

                    //Remises
                    JSONArray discounts = Utils.JSONUtils.getJSONArray(article, "discounts");
                    for (int k = 0; k < discounts.length(); k++) {
                        JSONObject discount = Utils.JSONUtils.getJSONObject(discounts, k);
                        String data = Utils.JSONUtils.getString(discount, "description");
                        // The applied value is printed with a leading minus sign, next to the
                        // discount description in a 50/50 row.
                        String remise = "-" + LMBPriceDisplay.getDisplayablePrice(Utils.JSONUtils.getString(discount, "applied_value"), true);

                        List<ColLine> linesRemises = new ArrayList<>();
                        ColLine textRemise = new ColLine(data, JsonWrapperReader.TextAlign.LEFT, 50f);
                        linesRemises.add(textRemise);

                        ColLine inRemise = new ColLine(remise, JsonWrapperReader.TextAlign.RIGHT, 50f);
                        linesRemises.add(inRemise);

                        jsonWrapper.addLines(linesRemises);
                    }

                    //Infos identification
                    JSONArray identificationDatas = Utils.JSONUtils.getJSONArray(article, "identification_datas");
                    // Each identification entry prints two rows: the individual number, then the
                    // serial numbers.
                    for (int k = 0; k < identificationDatas.length(); k++) {
                        JSONObject identification = Utils.JSONUtils.getJSONObject(identificationDatas, k);
                        String individualNumber = Utils.JSONUtils.getString(identification, "individual_number");
                        String s = context.getString(R.string.individual_number, individualNumber);
                        jsonWrapper.addLine(new ColLine(s, JsonWrapperReader.TextAlign.LEFT));
                        String serialNumbers = Utils.JSONUtils.getString(identification, "serial_number");
                        s = context.getString(R.string.serial_numbers, serialNumbers);
                        jsonWrapper.addLine(new ColLine(s, JsonWrapperReader.TextAlign.LEFT));
                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

        }
        jsonWrapper.addDashLines();
    }

    /**
     * Wraps the masked card number in the activated-card message.
     */
    private String getCarteActivee(Context context, String carte) {
        StringBuilder result = new StringBuilder();
        result.append(context.getString(R.string.document_wrapper_carte_activee, getCarte(carte)));
        return result.toString();
    }


    // Masque le numéro de carte : 6 premiers et 4 derniers caractères visibles
    private String getCarte(String carte) {

        // The number must be between 10 and 30 characters long. The star run is cut to length
        // minus 10, and the 20-star string caps that cut. A 16-character number prints 6 digits, 6
        // stars and the last 4 digits.
        CharSequence charSequence = carte.subSequence(0, 6);
        StringBuilder carteLimbois = new StringBuilder(charSequence);

        carteLimbois.append("********************".substring(0, carte.length() - 10));
        carteLimbois.append(carte.substring(carte.length() - 4, carte.length()));

        return carteLimbois.toString();
    }

    /**
     * Menus and lines with components start from the discounted TTC amount. Other lines start from
     * the amount before discounts. In both cases the hidden discounts are then subtracted.
     */
    private BigDecimal getMontantTtc(Context context, LMBDocLineStandard doc_line){
        if(doc_line.isMenu() || doc_line.hasComposants())
            return getValueWithPromos(context, doc_line, doc_line.getMontantTtc(), false);
        else
            return getValueWithPromos(context, doc_line, doc_line.getMontantTtcSansRemise(), false);
    }

    /**
     * Only unit and line discounts are read. A discount is subtracted only when its TypePromo is
     * enabled and not set to display its amount, so discounts shown as separate rows are not taken
     * off twice. The line's calculation mode decides whether TTC or HT discount amounts are taken.
     * The unitaire flag picks per-unit amounts over whole-line amounts.
     */
    private BigDecimal getValueWithPromos(Context context, LMBDocLineStandard doc_line, BigDecimal montantTTC, boolean unitaire){

        List<Remise> remiseLigne = doc_line.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne);

        for(Remise r : remiseLigne){
            TypePromo promo = TypePromo.getTypeOfRemise(context, r);

            if(promo.isEnabled() && !promo.isDisplayMontant()){
                if(unitaire){
                    BigDecimal remiseUnitaire = doc_line.getMode() == LMDocument.MODE_CALCUL.TTC ? r.getMontantUnitaireTTC() : r.getMontantUnitaireHT();
                    montantTTC = montantTTC.add(remiseUnitaire.negate());
                }else{
                    BigDecimal remiseLigne2 = doc_line.getMode() == LMDocument.MODE_CALCUL.TTC ? r.getMontantTTC() : r.getMontantHT();
                    montantTTC = montantTTC.add(remiseLigne2.negate());
                }

            }

        }
        return montantTTC;
    }

    /**
     * Document-level discounts print as label and negated amount in a 50/50 row, and zero-amount
     * discounts are skipped.
     */
    protected void addRemisesGlobales(Context context, JsonWrapper jsonWrapper, LMDocument doc){

        List<Remise> remisesGlobales = doc.getRemises();
        for(Remise r : remisesGlobales){
            if(r.getMontantTTC().compareTo(BigDecimal.ZERO) != 0){
                List<ColLine> lines = new ArrayList<>();

                lines.add(new ColLine(r.getLib(context), JsonWrapperReader.TextAlign.LEFT, 50f));
                lines.add(new ColLine("-" + LMBPriceDisplay.getDisplayablePriceWithDevise(r.getMontantTTC(), true), JsonWrapperReader.TextAlign.RIGHT, 50f));

                jsonWrapper.addLines(lines);
            }
        }
    }

    /**
     * A document counts as cancelled when it is either being cancelled or already cancelled.
     */
    private boolean isDocAnnule(LMDocument doc){
        return doc.isCancelling() || doc.isCancelled();
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper, LMDocument doc, LMBModelParam param) {
        // For a cancelled document the wrapper is returned unchanged, with no article rows, blank
        // line or global discounts.
        if(!isDocAnnule(doc)){
            addArticlesLinesWithPrice(context, jsonWrapper, doc);
            jsonWrapper.jumpLine();
            addRemisesGlobales(context, jsonWrapper, doc);
        }
        return jsonWrapper;
    }

    @Override
    public void manageParams() {

    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public BlocType getType() {
        // Identifies this block as the LignesArticlesGL block type.
        return BlocType.LignesArticlesGL;
    }
}
