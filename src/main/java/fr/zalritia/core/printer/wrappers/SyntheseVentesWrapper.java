/*
 * Builds a printable sales summary for the period between dateDebut and dateFin, as a JsonWrapper
 * document. initJsonWrapper fetches the period's sales 300 at a time and passes each batch to
 * initDatas, which adds to the VAT and discount summary lists. It then writes the title and a
 * fixed sequence of sections. Each section draws either on those lists or on its own database
 * query bounded by the two dates. Several sections read the nbVentes field directly, so
 * getNbVentes must have run first; initJsonWrapper calls it before the batch loop.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;
import android.database.DatabaseUtils;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.R;
import fr.zalritia.core.compta.TVAResume;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBHistoEventAction;
import fr.zalritia.core.model.LMBHistoVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.utils.CaisseControleUtils;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.utils.SyntheseVentesWrapperUtils;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.remises.RemiseResume;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import static fr.zalritia.core.printer.JsonWrapperReader.TextAlign.LEFT;
import static fr.zalritia.core.printer.JsonWrapperReader.TextAlign.RIGHT;

public class SyntheseVentesWrapper extends LMBWrapper {

    private static final int idVersion = 1;





    /**
     * Full currency list, loaded by the first getDeviseByID call and kept for the life of the
     * wrapper.
     */
    private List<LMBDevise> devises ;
    /**
     * Sales count above which createTva prints a two-line notice instead of VAT rows, when no VAT
     * summary was collected; also quoted in the count-mismatch message.
     */
    private final int MAX_VENTE =500;
    /**
     * -1 means the count has not been fetched yet; any value of zero or more, including 0, is
     * cached and never queried again.
     */
    private int nbVentes = -1;

    /**
     * Lazily counts the sales between the two dates on the first call and returns the cached value
     * afterwards.
     */
    public int getNbVentes(){
        if(nbVentes < 0){
            nbVentes =  CaisseControleUtils.getNbVentesBetweenTwoDates(dateDebut, dateFin);
        }
        return nbVentes;
    }

    /**
     * VAT summaries filled by initDatas across every batch of sales and read only by createTva.
     */
    private final List<TVAResume> lstTvaResumes = new ArrayList<>();

    /**
     * Discount summaries for line discounts (unit type) and for whole-ticket discounts (global
     * type), filled by initDatas.
     */
    private final List<RemiseResume> lstRemiseLignesResumes = new ArrayList<>();
    private final List<RemiseResume> lstRemiseGlobalesResumes = new ArrayList<>();

    /**
     * Currency lookups by id; an id with no match is never stored, so each lookup of it rescans
     * the list and returns null.
     */
    private final Map<Long, LMBDevise> deviseMap = new HashMap<>();

    /**
     * Period bounds. The queries differ at the edges: order payments use start inclusive and end
     * exclusive, while payment totals and deleted lines exclude both ends.
     */
    protected Date dateDebut, dateFin;

    /**
     * Only stores the period; no query runs until getNbVentes or initJsonWrapper is called.
     */
    public SyntheseVentesWrapper(Date dateDebut, Date dateFin) {
        this.dateDebut = dateDebut;
        this.dateFin = dateFin;
    }

    /**
     * The summary carries no document reference, so an empty string is returned, as getIdObjet
     * returns -1.
     */
    @Override
    public String getRefDoc() {
        return "";
    }


    @Override
    public void initJsonWrapper(Context c) {
        // Once built, the document is reused, so repeated calls neither query again nor add to the
        // summary lists twice.
        if (jsonWrapper != null) return;

        long timeStart = System.currentTimeMillis();

        jsonWrapper = new JsonWrapper(1, -1, "SYNTH");

        long timeInstantiationJsonWrapper = System.currentTimeMillis();

        Log_Dev.tuleap.d(SyntheseVentesWrapper.class, "initJsonWrapper KPI", "instanciation : "+ GetterUtil.getFloat(((float)(timeInstantiationJsonWrapper-timeStart))/1000f)+"s");

        String logNbVentes = "";
        // Fetches and caches the expected count here, before the loop and before createBlocVentes
        // and createTva read nbVentes directly.
        logNbVentes = "Start - nbVentes : " + getNbVentes() +"\r\n";

        // The null start forces at least one query. indexVente counts batches and grows by one per
        // query, with a fixed batch size of 300.
        List<SyntheseVentesWrapperUtils.Vente> ventes = null;
        int indexVente = 0;
        int nbVentesParRequete = 300;
        int nbVentesTotales = 0;

        DateUtils.TimeEstimator estimator = new DateUtils.TimeEstimator();
        estimator.start();

        // Stops only after a query returns an empty list, so there is always one last empty query.
        // For example, three non-empty batches mean four queries.
        while (ventes == null || !ventes.isEmpty()){
            long timeStartQuery = System.currentTimeMillis();
            ventes = SyntheseVentesWrapperUtils.Companion.getVentesBetweenTwoDates(dateDebut, dateFin, nbVentesParRequete, indexVente);

            long timeEndQuery = System.currentTimeMillis();
            Log_Dev.tuleap.d(SyntheseVentesWrapper.class, "initJsonWrapper KPI", "get ventes index "+indexVente+" : "+ GetterUtil.getFloat(((float)(timeEndQuery-timeStartQuery))/1000f)+"s");

            // Batch data is accumulated before the size is added; the final empty batch adds
            // nothing.
            initDatas(ventes);
            nbVentesTotales += ventes.size();

            logNbVentes += "Index " +indexVente+ " - nbVentes : " + ventes.size()+" / "+nbVentesTotales +"\r\n";
            indexVente++;

            // Estime le temps restant avant la fin de la génération de la synthèse
            estimator.estimate(nbVentesTotales, getNbVentes());
            System.err.println(DateUtils.TimeEstimator.toString(estimator.remains()));
        }

        long timeEndQuery = System.currentTimeMillis();
        Log_Dev.tuleap.d(SyntheseVentesWrapper.class, "initJsonWrapper KPI", "get ventes total : "+ GetterUtil.getFloat(((float)(timeEndQuery-timeInstantiationJsonWrapper))/1000f)+"s");

        logNbVentes += "End - nbVentes : " + nbVentesTotales+"\r\n";
        Log_Dev.caisse.d(SyntheseVentesWrapper.class, "initJsonWrapper", logNbVentes);

        // If the paged total differs from the separate count, an exception is only recorded to
        // Crashlytics; the summary is still built, and the later sections use the separate count.
        if(nbVentesTotales != getNbVentes()){
            Exception e = new Exception("Le nombre de ventes '" +nbVentesTotales +"' pour cette synthèse est supérieur à "+MAX_VENTE+", synthèse avortée.");
            CrashlyticsUtils.recordException(e);
        }


        // Title line, centred, in bold and double size.
        List<JsonWrapper.TextStyle> textStyles = new ArrayList<>();
        textStyles.add(JsonWrapper.TextStyle.BOLD);
        textStyles.add(JsonWrapper.TextStyle.TAILLE2);
        jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(c, R.string.synthese_ventes), JsonWrapperReader.TextAlign.CENTER), textStyles);
        jsonWrapper.jumpLine();
        // The call order here is the printed order of the sections; each section writes straight
        // into jsonWrapper.
        createHeader(c);
        createVentes(c);
        createRetours(c);
        createTva(c);
        createVentilationVendeur(c);
        createReglementsEntrants(c);
        createReglementsCommandes(c);
        createReglementsSortants(c);
        createRemisesLigne(c);
        createRemisesTotal(c);
        createAnnulations(c);
        createVentesParCategories(c);

        // One blank feed line, then a paper cut, then end() closes the document; nothing should be
        // added after it.
        jsonWrapper.feedLines(1);
        jsonWrapper.addCut();
        jsonWrapper.end();


        long timeGenerateJsonWrapper = System.currentTimeMillis();
        Log_Dev.tuleap.i(SyntheseVentesWrapper.class, "initJsonWrapper KPI", "generate jsonWrapper : "+ GetterUtil.getFloat(((float)(timeGenerateJsonWrapper-timeEndQuery))/1000f)+"s");

    }

    /**
     * For each sale, its global discounts go to the ticket-discount list, and each of its lines
     * feeds both the VAT list and the line-discount list. The line count is only logged.
     */
    private void initDatas(List<SyntheseVentesWrapperUtils.Vente> ventes){
        int nbLignesTotales = 0;
        for (SyntheseVentesWrapperUtils.Vente vente : ventes) {
            RemiseResume.generateRemiseResumes(lstRemiseGlobalesResumes, vente.getRemisesInstanceObject().getRemises(RemiseInstanceType.globale));
            List<SyntheseVentesWrapperUtils.VenteLine> lignesVentes = vente.getDocLines();
            for (SyntheseVentesWrapperUtils.VenteLine ligne : lignesVentes) {
                nbLignesTotales++;
                TVAResume.getListOfTvaResumeFromLine(lstTvaResumes, ligne);
                RemiseResume.generateRemiseResumes(lstRemiseLignesResumes, ligne.getRemisesInstanceObject().getRemises(RemiseInstanceType.unitaire));
            }
        }

        Log_Dev.tuleap.d(SyntheseVentesWrapper.class, "initDatas", "Nombre lignes : " + nbLignesTotales);

    }


    /**
     * Writes the store name, the register label and reference when they are set, the current
     * cashier and the period.
     */
    private void createHeader(Context c){
        jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(c, R.string.centre_profit_value, MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.MAGASIN_NAME)), LEFT));

        String nomCaisse = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_LIBELLE);
        // A value that is null, empty or the literal text "null" is treated as unset and its line
        // is skipped; the register reference below uses the same test.
        if(nomCaisse != null && !nomCaisse.isEmpty() && !nomCaisse.equals("null")){
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(c, R.string.document_wrapper_caisse_space, nomCaisse), LEFT));
        }

        String uuidCaisse = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_REF_INTERNE);
        if(uuidCaisse != null && !uuidCaisse.isEmpty() && !uuidCaisse.equals("null")) {
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(c, R.string.ref_caisse_value, uuidCaisse), LEFT));
        }


        // The cashier's pseudo is printed with accents stripped.
        jsonWrapper.addLine(new ColLine(c.getString(R.string.document_wrapper_caissier, StringUtils.stripAccents(VendeurHolder.getCurrentVendeur().getDataAsString("pseudo"))), LEFT));

        jsonWrapper.jumpLine();

        jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(c, R.string.periode), LEFT), JsonWrapper.TextStyle.BOLD);
        // A same-day period prints one date with a start and end time; otherwise both ends print
        // as full date and time in a "du … au …" sentence.
        if(DateUtils.isSameDay(dateDebut,dateFin)){
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(c, R.string.periode_le_de_a,
                            LMBDateDisplay.getDisplayableDate(dateDebut), LMBDateDisplay.getDisplayableTime(dateDebut, false), LMBDateDisplay.getDisplayableTime(dateFin, false)),
                    LEFT));
        }
        else{
            StringBuilder deA = new StringBuilder();

            deA.append(CommonsCore.getResourceString(c, R.string.du));
            deA.append(" ");
            deA.append(LMBDateDisplay.getDisplayableDateAndTime(dateDebut, false));
            deA.append(" ");
            deA.append(CommonsCore.getResourceString(c, R.string.au).toLowerCase());
            deA.append(" ");
            deA.append(LMBDateDisplay.getDisplayableDateAndTime(dateFin, false));
            jsonWrapper.addLine(new ColLine(deA.toString(), LEFT));
        }


    }

    /**
     * Common section heading: blank line, dash line, bold title, blank line. Every section starts
     * with it.
     */
    protected void createBloc(Context c, int strRef){
        jsonWrapper.jumpLine();
        jsonWrapper.addDashLines();
        jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(c, strRef), LEFT), JsonWrapper.TextStyle.BOLD);
        jsonWrapper.jumpLine();
    }


    /**
     * Protected hook so a subclass can replace the sales section; by default it delegates to
     * createBlocVentes.
     */
    protected void createVentes(Context c){
        createBlocVentes(c);
    }

    /**
     * Prints the sales count, revenue excluding and including tax, average items per sale, and
     * average basket excluding and including tax.
     */
    private void createBlocVentes(Context c) {
        createBloc(c, R.string.acfh_vente);

        List<ColLine> lines = new ArrayList<>();
        lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.nombre_de_ventes), LEFT, 70f));
        lines.add(new ColLine(GetterUtil.getString(getNbVentes()), RIGHT, 30f));
        jsonWrapper.addLines(lines);


        lines = new ArrayList<>();
        lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.stat_ca_ht), LEFT, 70f));
        // The boolean selects the amount: false for the excluding-tax figure (montant), true for
        // the including-tax figure (montant2), matching the labels.
        BigDecimal montant = CaisseControleUtils.getMontantVentesBetweenTwoDates(dateDebut, dateFin, false);
        lines.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(montant, true), RIGHT, 30f));
        jsonWrapper.addLines(lines);

        lines = new ArrayList<>();
        lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.stat_ca_ttc), LEFT, 70f));
        BigDecimal montant2 = CaisseControleUtils.getMontantVentesBetweenTwoDates(dateDebut, dateFin, true);
        lines.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(montant2, true), RIGHT, 30f));
        jsonWrapper.addLines(lines);

        jsonWrapper.jumpLine();

        BigDecimal nb = CaisseControleUtils.getNbArticlesBetweenTwoDates(dateDebut, dateFin);
        lines = new ArrayList<>();
        lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.nb_article_moyen), LEFT, 70f));
        // Items divided by sales, rounded HALF_UP to one decimal, trailing zeros stripped. For
        // example, 25 items over 10 sales gives "2.5", and 30 over 10 gives "3". Zero sales prints
        // "0" and avoids dividing by zero.
        lines.add(new ColLine(nbVentes > 0 ? nb.divide(new BigDecimal(nbVentes), 1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() : "0", RIGHT, 30f));
        jsonWrapper.addLines(lines);


        lines = new ArrayList<>();
        lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.stat_activity_panier), LEFT, 70f));
        // The int overload of divide takes a rounding mode, and 4 is ROUND_HALF_UP, so the result
        // keeps montant's own scale. For example, 100.00 over 3 sales gives 33.33.
        lines.add(new ColLine(nbVentes > 0 ? LMBPriceDisplay.getDisplayablePrice(montant.divide(new BigDecimal(nbVentes), 4), true) : "0", RIGHT, 30f));
        jsonWrapper.addLines(lines);

        lines = new ArrayList<>();
        lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.panier_moyen_ttc), LEFT, 70f));
        lines.add(new ColLine(nbVentes > 0 ? LMBPriceDisplay.getDisplayablePrice(montant2.divide(new BigDecimal(nbVentes), 4), true) : "0", RIGHT, 30f));
        jsonWrapper.addLines(lines);

    }

    /**
     * The returns section appears only when the returned item count is above zero, and then shows
     * that count with total amounts excluding and including tax.
     */
    private void createRetours(Context c){
        BigDecimal nbRetours = CaisseControleUtils.getNbArticlesRetournesBetweenTwoDates(dateDebut, dateFin);
        if(nbRetours.compareTo(BigDecimal.ZERO) > 0){
            createBloc(c, R.string.retours);

            List<ColLine> lines = new ArrayList<>();
            lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.nb_articles_retournes), LEFT, 70f));
            lines.add(new ColLine(nbRetours.toPlainString(), RIGHT, 30f));
            jsonWrapper.addLines(lines);

            lines = new ArrayList<>();
            lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.total_amount_ht), LEFT, 70f));
            lines.add(new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(CaisseControleUtils.getMontantTotalRetoursBetweenTwoDates(dateDebut, dateFin, false)), RIGHT, 30f));
            jsonWrapper.addLines(lines);

            lines = new ArrayList<>();
            lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.total_amount_ttc), LEFT, 70f));
            lines.add(new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(CaisseControleUtils.getMontantTotalRetoursBetweenTwoDates(dateDebut, dateFin, true)), RIGHT, 30f));
            jsonWrapper.addLines(lines);
        }
    }

    /**
     * Sorts the VAT summaries by tax reference, then prints the base and the tax amount as
     * separate rows, each skipped when zero. The rate label is the tax's string form minus its
     * first four characters.
     */
    private void createTva(Context c){
        if(lstTvaResumes.size() > 0){
            Collections.sort(lstTvaResumes, (o1, o2) -> o1.getTva().getRefTaxe().compareTo(o2.getTva().getRefTaxe()));
            createBloc(c, R.string.popup_tva);
            for (TVAResume tvaResume : lstTvaResumes) {
                if (tvaResume.getBaseHT().compareTo(BigDecimal.ZERO) != 0) {
                    List<ColLine> lines = new ArrayList<>();
                    lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.base_tva_value, GetterUtil.getString(tvaResume.getTva().toString().substring(4))), LEFT, 70f));
                    lines.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(tvaResume.getBaseHT(), true), RIGHT, 30f));
                    jsonWrapper.addLines(lines);
                }

                BigDecimal amtTVA = tvaResume.getTvaAmt();
                if (amtTVA.compareTo(BigDecimal.ZERO) != 0) {
                    List<ColLine> lines = new ArrayList<>();
                    lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.amount_tva_value, GetterUtil.getString(tvaResume.getTva().toString().substring(4))), LEFT, 70f));
                    lines.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(amtTVA, true), RIGHT, 30f));
                    jsonWrapper.addLines(lines);
                }
            }
        }
        else if(nbVentes>MAX_VENTE){
            createBloc(c, R.string.popup_tva);

            List<ColLine> lines = new ArrayList<>();
            lines.add(new ColLine(c.getResources().getString(R.string.nbr_vente_trop_important_tva_1), LEFT, false));
            jsonWrapper.addLines(lines);

            List<ColLine> lines2 = new ArrayList<>();
            lines2.add(new ColLine(c.getResources().getString(R.string.nbr_vente_trop_important_tva_2), LEFT, false));
            jsonWrapper.addLines(lines2);
        }
    }

    /**
     * Always prints its heading, then one row per seller from the query, skipping sums equal to
     * zero.
     */
    private void createVentilationVendeur(Context c) {
        createBloc(c, R.string.ventilation_ht_vendeur);

        List<HashMap<String, Object>> lstResultatsSQL = CaisseControleUtils.getVentilationVendeursBetweenTwoDates(dateDebut, dateFin);
        for (HashMap<String, Object> result : lstResultatsSQL) {
            BigDecimal sum = (GetterUtil.getBigDecimal(result.get("sum")));
            if (sum.compareTo(BigDecimal.ZERO) != 0) {
                List<ColLine> lines = new ArrayList<>();
                lines.add(new ColLine(GetterUtil.getString(result.get("pseudo")), LEFT, 70f));
                lines.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(sum, true), RIGHT, 30f));
                jsonWrapper.addLines(lines);
            }
        }
    }

    /**
     * Incoming payment totals, grouped by mode and currency; the section is written only when the
     * query returns rows.
     */
    private void createReglementsEntrants(Context c) {
        List<HashMap<String, Object>> lstReglementsEntrants = QueryExecutor.rawSelect(
                generateSqlReglements(true));
        if(lstReglementsEntrants.size() > 0){
            createBloc(c, R.string.reglements_entrants);
            generateLinesReglements(lstReglementsEntrants); //On génére les lignes
        }
    }

    /**
     * Payments on cdc documents in the period are grouped in memory by payment type, then by
     * currency, and only incoming types are kept. The rows come newest first, so each group's
     * label is taken from its most recent payment. For example, two payments of 10 and 15 with the
     * same type and currency give one row, "label(x 2)", with 25.
     */
    private void createReglementsCommandes(Context c) {

        String sql = "SELECT id_reglement_type, lib, montant_devise, id_devise, type_doc FROM reglements WHERE date_reglement >= " +
                "DATETIME('" + LMBDateFormatters.getFormatterForRequest().format(dateDebut) + "') AND ";
        sql += " date_reglement < " +
                "DATETIME('" + LMBDateFormatters.getFormatterForRequest().format(dateFin) + "') AND ";
        sql += "type_doc = " + DatabaseUtils.sqlEscapeString(LMDocument.DocTypes.cdc.name());

        sql += " ORDER BY reglements.id_reglement DESC";
        List<HashMap<String, Object>> lstReglementsEntrantsCDC = QueryExecutor.rawSelect(sql);

        // With no rows, the section and its heading are skipped entirely. If rows exist but none
        // is incoming, the heading still prints with no lines.
        if (lstReglementsEntrantsCDC.isEmpty()) {
            return;
        }

        // LinkedHashMap keeps payment types in first-seen order; the inner HashMap gives no fixed
        // order for currencies.
        LinkedHashMap<Long, HashMap<Long, DocumentUtils.ReglementsLine>> map = new LinkedHashMap<>();

        for (HashMap<String, Object> reglementsCDC : lstReglementsEntrantsCDC) {
            long refReglButDeviseType = GetterUtil.getLong(reglementsCDC, "id_reglement_type");

            ReglementType reglementType = ReglementType.get(refReglButDeviseType);
            if (!reglementType.isEntrant()) {
                continue;
            }

            if (!map.containsKey(refReglButDeviseType)) {
                map.put(refReglButDeviseType, new HashMap<>());
            }
            HashMap<Long, DocumentUtils.ReglementsLine> hashLine = map.get(refReglButDeviseType);

            Long refDevise = GetterUtil.getLong(reglementsCDC, "id_devise");

            if(!hashLine.containsKey(refDevise)){
                DocumentUtils.ReglementsLine line = new DocumentUtils.ReglementsLine();
                line.reglementType = reglementType;
                line.devise = getDeviseByID(refDevise);
                line.libelle = GetterUtil.getString(reglementsCDC, "lib");
                hashLine.put(refDevise, line);
            }

            DocumentUtils.ReglementsLine line = hashLine.get(refDevise);

            BigDecimal montantDevise = GetterUtil.getBigDecimal(reglementsCDC, "montant_devise");

            // Sums the amount in the payment's own currency and counts one more payment in the
            // group.
            line.montant = line.montant.add(montantDevise);
            line.nbReglements = line.nbReglements + 1;
        }


        // Flattens the nested groups into one list of rows to print.
        List<DocumentUtils.ReglementsLine> list = new ArrayList<>();
        for (HashMap<Long, DocumentUtils.ReglementsLine> longReglementsLineHashMap : map.values()) {
            list.addAll(longReglementsLineHashMap.values());
        }

        createBloc(c, R.string.reglements_entrants_commandes);

        for (DocumentUtils.ReglementsLine regl : list) {
            List<ColLine> lines = new ArrayList<>();
            lines.add(new ColLine(regl.libelle + "(x " + regl.nbReglements + ")", LEFT, 70f));
            lines.add(new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(regl.montant, regl.devise), RIGHT, 30f));
            jsonWrapper.addLines(lines);
        }
    }

    /**
     * Same as the incoming section, but for outgoing payments.
     */
    private void createReglementsSortants(Context c) {
        List<HashMap<String, Object>> lstHashReglementsSortants = QueryExecutor.rawSelect(generateSqlReglements(false));
        if(lstHashReglementsSortants.size() > 0){
            createBloc(c, R.string.reglements_sortants);
            generateLinesReglements(lstHashReglementsSortants);
        }
    }

    /**
     * One row per grouped query result. The label is the payment mode's label, or the singular
     * plural-resource word when the mode lookup returns null, followed by the count. The sum is
     * shown with its currency.
     */
    private void generateLinesReglements(List<HashMap<String, Object>> lstReglements){
        for (HashMap<String, Object> hashReglement : lstReglements) {
            ReglementMode mode = ReglementMode.get(GetterUtil.getLong(hashReglement.get("id_reglement_mode")));
            LMBDevise devise = getDeviseByID(GetterUtil.getLong(hashReglement.get("id_devise")));
            BigDecimal sum = GetterUtil.getBigDecimal(hashReglement.get("sum"));

            List<ColLine> lines = new ArrayList<>();
            lines.add(new ColLine((mode != null ? mode.getLibelle() : CommonsCore.getContext().getResources().getQuantityString(R.plurals.pay_reglements, 1)) + "(x " + GetterUtil.getInt(hashReglement.get("nb")) + ")", LEFT, 70f));
            lines.add(new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(sum, devise), RIGHT, 30f));
            jsonWrapper.addLines(lines);
        }
    }

    /**
     * Joins payments to their types, keeps those strictly inside the period with the given
     * direction, and groups by mode and currency. In SQLite the bare * columns come from a row of
     * each group; id_reglement_mode and id_devise are grouping keys, so they are consistent.
     */
    private String generateSqlReglements(boolean isEntrant){
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(id_reglement) AS nb, SUM(montant_devise) AS sum, *")
                .append("  FROM ")
                .append("reglements, reglements_types")
                .append(" WHERE ")
                .append("Datetime(date_reglement) > Datetime(")
                .append("'" + LMBDateFormatters.getFormatterForRequest().format(dateDebut) + "'")
                .append(") AND Datetime(date_reglement) < Datetime(")
                .append("'" + LMBDateFormatters.getFormatterForRequest().format(dateFin) + "'")
                .append(") AND reglements.id_reglement_type = reglements_types.id_reglement_type AND direction = ")
                .append(DatabaseUtils.sqlEscapeString((isEntrant ? ReglementType.Direction.entrant : ReglementType.Direction.sortant).toString()))
                .append(" GROUP BY reglements.id_reglement_mode, reglements.id_devise")
                .append(" ORDER BY reglements.id_reglement DESC");
        return sql.toString();
    }

    /**
     * Loads all currencies on first use, then finds the matching key once and caches it. Returns
     * null for an id that matches nothing.
     */
    private LMBDevise getDeviseByID(long refDevise){
        if(devises == null){
            devises = UIFront.getListOf(LMBDevise.class, "SELECT * FROM devises");
        }
        if(!deviseMap.containsKey(refDevise)){
            for (LMBDevise devise : devises) {
                if(devise.getKeyValue() == refDevise){
                    deviseMap.put(refDevise, devise);
                    break;
                }
            }
        }
        return deviseMap.get(refDevise);
    }

    /**
     * Line-discount section, written only when at least one line discount was collected.
     */
    private void createRemisesLigne(Context c){
        if(lstRemiseLignesResumes.size() > 0){
            createBloc(c, R.string.remises_a_la_ligne);
            generateLinesRemise(c, lstRemiseLignesResumes);
        }
    }

    /**
     * Ticket-discount section, written only when at least one global discount was collected.
     */
    private void createRemisesTotal(Context c){
        if(lstRemiseGlobalesResumes.size() > 0){
            createBloc(c, R.string.remises_total_ticket);
            generateLinesRemise(c, lstRemiseGlobalesResumes);
        }
    }

    /**
     * One row per discount summary: its code and quantity, then its amount shown with the
     * display's default currency.
     */
    private void generateLinesRemise(Context c, List<RemiseResume> resumes){
        for (RemiseResume detailRemise : resumes) {
            List<ColLine> lines = new ArrayList<>();
            lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.code_value_qte, detailRemise.getRemise().getCodeRemise(), detailRemise.getQte()), LEFT, 70f));
            lines.add(new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(detailRemise.getMontant()), RIGHT, 30f));
            jsonWrapper.addLines(lines);
        }
    }

    /**
     * Always printed. It counts history rows joined to their event action where the action is the
     * panier line deletion and the date lies strictly inside the period, then counts abandoned
     * baskets.
     */
    private void createAnnulations(Context c){
        createBloc(c, R.string.annulations);

        SimpleDateFormat sdf = LMBDateFormatters.getFormatterForRequest(true);

        List<HashMap<String, Object>> lstResultSQL = QueryExecutor.rawSelect("SELECT COUNT(*) as nb" +
                " FROM " +
                "historique_events_actions, " +
                LMBHistoVente.SQL_TABLE +
                " WHERE " +
                LMBHistoVente.SQL_TABLE + "." + LMBHistoVente.REF_HISTO_EVENT_ACTION + " = " + "historique_events_actions." + LMBHistoEventAction.REF_HISTO_EVENT_ACTION +
                " AND " +
                "historique_events_actions." + LMBHistoEventAction.REF_HISTO_EVENT_ACTION + " = " + DatabaseUtils.sqlEscapeString(LMBHistoEventAction.RefEventAction.PANIER_DELETE_LINE.toString()) +
                " AND " + LMBHistoVente.SQL_TABLE + "." + LMBHistoVente.DATE + " > " + "'" + sdf.format(dateDebut) + "'" +
                " AND " + LMBHistoVente.SQL_TABLE + "." + LMBHistoVente.DATE + " < " + "'" + sdf.format(dateFin) + "'");


        List<ColLine> lines = new ArrayList<>();
        lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.lignes_supprimees), LEFT, 70f));
        // COUNT(*) yields one row even with no matches; the size check still falls back to "0" for
        // an empty result.
        lines.add(new ColLine(lstResultSQL.size() > 0 ? GetterUtil.getString(lstResultSQL.get(0).get("nb")) : "0", RIGHT, 30f));
        jsonWrapper.addLines(lines);

        lines = new ArrayList<>();
        lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.panier_abandonnes), LEFT, 70f));
        lines.add(new ColLine(GetterUtil.getString(CaisseControleUtils.getNbPaniersAbandonnes(dateDebut, dateFin)), RIGHT, 30f));
        jsonWrapper.addLines(lines);
    }

    /**
     * Category totals including tax. Only the first free-entry row is appended, so the list
     * returned for categories must be mutable.
     */
    private void createVentesParCategories(Context c) {
        List<HashMap<String, Object>> lstVentesCategories = CaisseControleUtils.getVentesParCategoriesBetweenTwoDates(dateDebut, dateFin);
        List<HashMap<String, Object>> lstEncaissementsLibres = CaisseControleUtils.getVentesEncaissementsLibresBetweenTwoDates(dateDebut, dateFin);
        if (!lstEncaissementsLibres.isEmpty()) {
            lstVentesCategories.add(lstEncaissementsLibres.get(0));
        }

        if(lstVentesCategories.size() > 0){
            createBloc(c, R.string.detail_ventes_categories_ttc);
            for (HashMap<String, Object> ventesParCategories : lstVentesCategories) {
                BigDecimal sum = GetterUtil.getBigDecimal(ventesParCategories.get("sum"));
                if(sum.compareTo(BigDecimal.ZERO) != 0){
                    List<ColLine> lines = new ArrayList<>();
                    String nomCategorie = GetterUtil.getString(ventesParCategories.get("lib"));
                    // A row with no label is taken as free entry and gets that label; rows with a
                    // zero sum are skipped.
                    if(nomCategorie.isEmpty()){
                        nomCategorie = CommonsCore.getResourceString(c, R.string.encaissement_libre);
                    }
                    lines.add(new ColLine(CommonsCore.getResourceString(c, R.string.categ_qte_value, nomCategorie, ventesParCategories.get("nb")), LEFT, 70f));
                    lines.add(new ColLine(LMBPriceDisplay.getDisplayablePrice(sum, true), RIGHT, 30f));
                    jsonWrapper.addLines(lines);
                }
            }
        }

    }

    /**
     * Identifies this wrapper as a summary; -1 below means it has no object id.
     */
    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.synthese;
    }

    @Override
    public long getIdObjet() {
        return -1;
    }
}
