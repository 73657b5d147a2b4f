/*
 * Builds the JSON print description of a document for a ticket printer and handles NF duplicate
 * copies and tracing around it. initJsonWrapper resolves a context, then calls initNF to decide
 * whether this print is a duplicate and to build ticketInfoNF, then loads full article data.
 * Outside preview it reuses the ticket JSON stored for the document's uuid and version, or
 * generates one with a version line in front. When printing, handleDuplicata rewrites that array
 * into a duplicate, and tracerNF then records the NF trace. Afterwards saveInfosImpression stores
 * the print record, and getParams exports the lines for events and EDI with image lines reduced to
 * barcode text.
 */
package fr.zalritia.core.printer.wrappers.document;

import android.content.Context;
import android.util.Base64;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.LegislationFR;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureUtils;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bound on T lets the code cast doc to NormeNFBehavior and WithLmUuid; subclasses supply the
 * ticket template and the model parameters.
 */
public abstract class DocumentWrapper<T extends IDocument & NormeNFBehavior & WithLmUuid> extends LMBWrapper implements LMBEventMaker {

    /**
     * Read once from ProfileHolder at construction, so a later profile switch does not change this
     * wrapper.
     */
    protected boolean isDemoProfile;
    protected LMBModelParam modelParam;
    /**
     * Captured from doc.isCancelled() at construction, not re-read later.
     */
    protected boolean isDocAnnule;
    /**
     * Set only by initNF outside preview and postview; in those modes it stays false.
     */
    protected boolean isDuplicata = false;
    protected LMBImpression.TypeImpressions type;
    protected T doc;
    protected boolean toPrint;
    protected Context context;
    /**
     * Copy index of this print; any value above 0 makes initNF treat the print as a duplicate.
     */
    protected int index;
    /**
     * Null until initNF runs, and stays null in preview; handleDuplicata and the tracer methods
     * read the NF model and signature lines from it.
     */
    protected TicketInfosNF ticketInfoNF;
    protected TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter;
    /**
     * Set only through setTicketElectronique, which must run before initJsonWrapper because initNF
     * and tracing read it there.
     */
    protected boolean ticketElectronique = false;
    /**
     * Passed unchanged to LMBImpression.saveInfosImpression.
     */
    protected String signatureNF;

    /**
     * Written into every stored ticket by addNewVersion; handleDuplicata chooses its marker-based
     * layout only when the stored version equals 1.
     */
    protected static final int idVersion = 1;


    protected DocumentWrapper(T doc, LMBImpression.TypeImpressions type, boolean toPrint, int index, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
        this.isDocAnnule = doc.isCancelled();
        this.doc = doc;
        this.isDemoProfile = ProfileHolder.isActiveProfileDemo();
        this.type = type;
        this.toPrint = toPrint;
        this.index = index;
        this.motifDuplicataGetter = motifDuplicataGetter;
    }

    protected abstract LMBImpressionTicketModele getTicketModele();

    /**
     * Prints with toPrint true, no template and index 0, through the five-argument overload.
     */
    public static DocumentWrapper createDocumentWrapper(LMDocument doc, LMBImpression.TypeImpressions type, TicketInfosNF.MotifDuplicataGetter getter){
        return createDocumentWrapper(doc, type, true, null, getter);
    }

    public static DocumentWrapper createDocumentWrapper(LMDocument doc, LMBImpression.TypeImpressions type, LMBImpressionTicketModele modele, TicketInfosNF.MotifDuplicataGetter getter){
        return createDocumentWrapper(doc, type, true, modele, getter);
    }

    /**
     * Overloads taking toPrint always pass enAttente false and index 0.
     */
    public static DocumentWrapper createDocumentWrapper(LMDocument doc, LMBImpression.TypeImpressions type, boolean toPrint, TicketInfosNF.MotifDuplicataGetter getter){
        return createDocumentWrapper(doc, type, false, toPrint, 0, null, getter);
    }

    public static DocumentWrapper createDocumentWrapper(LMDocument doc, LMBImpression.TypeImpressions type, boolean toPrint, LMBImpressionTicketModele modele, TicketInfosNF.MotifDuplicataGetter getter){
        return createDocumentWrapper(doc, type, false, toPrint, 0, modele, getter);
    }

    /**
     * A pending document gets LMBDocumentEnAttenteWrapperNew and ignores the template and the
     * duplicate-reason getter; otherwise the document builds its own concrete wrapper.
     */
    public static DocumentWrapper createDocumentWrapper(LMDocument doc, LMBImpression.TypeImpressions type, boolean enAttente, boolean toPrint, int index, LMBImpressionTicketModele modele, TicketInfosNF.MotifDuplicataGetter getter){
        if(enAttente){
            return new LMBDocumentEnAttenteWrapperNew(doc, type, toPrint, index);
        }else {
            return doc.getDocWrapper(type, toPrint, index, modele, getter);
        }
    }

    public TicketInfosNF.MotifDuplicataGetter getMotifDuplicataGetter() {
        return motifDuplicataGetter;
    }

    @Override
    public String getRefDoc() {
        return doc.getReference();
    }

    protected abstract LMBModelParam getModelParam();

    /**
     * Initialise les informations NF du ticket (duplicata, entête).
     */
    public void initNF(Context context, boolean isElectronique){
        // Preview does no NF work at all, so ticketInfoNF remains null.
        if(!type.isPreview()){

            ModelNF modelNF = null;
            if(doc instanceof NormeNFBehavior){
                if(!type.isPostview()){
                    // Duplicate when this is a later copy, when the document has no saved key, or
                    // when a print is already recorded for its uuid; e.g. key 42, index 0 and no
                    // recorded print give an original.
                    isDuplicata = index > 0 || doc.getKeyValue() <= 0 || LMBImpression.isDuplicata(((WithLmUuid) doc).getLmUuid());
                    if (!isDuplicata) {
                        // Only an original print fetches the NF header; duplicates pass a null
                        // model to TicketInfosNF.
                        modelNF = ((NormeNFBehavior)doc).getEntete(context);
                    }
                }
                ticketInfoNF = new TicketInfosNF(context, doc, modelNF, index, isDuplicata, isElectronique, motifDuplicataGetter);
                // An unsaved document counts as a duplicate, so its print count is raised to 1 to
                // keep handleDuplicata from returning the array unchanged.
                if(doc.getKeyValue() <= 0 && isDuplicata && ticketInfoNF.getNbImpression() == 0){
                    ticketInfoNF.setNbImpression(1);
                }
            }
        }

    }

    protected void loadArticles(){

        // Iterates over a new list built from the content list; the cast assumes every entry is an
        // LMBDocLine.
        List<LMBDocLine> docLines = new ArrayList<>((List<LMBDocLine>) doc.getContentList());

        for(LMBDocLine docLine : docLines){
            if(docLine instanceof LMBDocLineWithCarac){
                ((LMBDocLineWithCarac) docLine).loadFullArticle();
            }
        }
    }

    /**
     * Fonction de création du wrapper complet du document.
     */
    @Override
    public void initJsonWrapper(Context context) {
        // A null context falls back to the application context from CommonsCore.
        if(context == null){
            context = CommonsCore.getContext();
        }
        this.context = context;
        // Must precede generation: isDuplicata and ticketInfoNF are read by handleDuplicata and
        // tracerNF below.
        initNF(context, ticketElectronique);
        loadArticles();

        LMBImpressionTicketModele ticketModele = getTicketModele();

        // A fresh wrapper replaces any previous one on each call.
        jsonWrapper = new JsonWrapper(idVersion, getModelKeyValue(), getModelContentType());

        modelParam = getModelParam();

        // True outside preview when doc follows the NF behaviour; only then is a stored ticket
        // reused.
        boolean useTicketJSON = !type.isPreview() && doc instanceof NormeNFBehavior; //Si on n'est pas en preview et que le document suit la norme NF.

        Log_Dev.printers.i(getClass(), "initJsonWrapper", "useTicketJSON : "+useTicketJSON +" - toPrint : "+toPrint);

        if (useTicketJSON) {
            // Looks up the ticket by wrapper type, uuid and NF version, and works on the array
            // returned by Utils.JSONUtils.copy rather than the stored one.
            JSONArray array = Utils.JSONUtils.copy(LMBImpression.getTicketJSON(getTypeObjet(), ((WithLmUuid) doc).getLmUuid(), ((NormeNFBehavior) doc).getVersion()));//On recherche un ticket déja enregistré
            // An empty result means nothing is stored yet, so the ticket is generated, cut, ended
            // and given the version line.
            if(array.length() <= 0){
                //on en a pas on le génère
                ticketModele.generateWrapper(context, jsonWrapper, doc.getDocument(), modelParam);
                jsonWrapper.addCut();
                jsonWrapper.end();
                array = addNewVersion(jsonWrapper.getArray());
            }
            // Duplicate rewriting only applies to a real print; otherwise the array is used as
            // found or generated.
            if(toPrint){
                jsonWrapper.setArray(handleDuplicata(context, array));
            }else {
                jsonWrapper.setArray(array);
            }
        }else {
            // Preview path: generated each time, with no version line and no duplicate handling.
            ticketModele.generateWrapper(context, jsonWrapper, doc.getDocument(), modelParam);
            jsonWrapper.addCut();
            jsonWrapper.end();
            jsonWrapper.setArray(jsonWrapper.getArray());
        }
        // Always called; tracerNF itself returns early when legislation is off or in preview.
        tracerNF();
    }

    protected boolean isNote(){
        return doc.isNote();
    }

    protected long getModelKeyValue(){
        return doc.getKeyValue();
    }

    protected String getModelContentType(){
        return doc.getDocTypeString();
    }

    /**
     * Puts a {"version": 1} object at position 0, which getVersion reads back later.
     */
    private JSONArray addNewVersion(JSONArray array) {
        JSONObject versionLine = new JSONObject();
        Utils.JSONUtils.put(versionLine, "version", idVersion);
        Utils.JSONUtils.add(array, 0, versionLine);
        return array;
    }

    /**
     * Turns a stored original ticket into its duplicate form and leaves the input array as it was.
     */
    private JSONArray handleDuplicata(Context context, JSONArray array) {

        // Postview or a missing ticketInfoNF gives a count of 0 and returns the array as is, so
        // below this point ticketInfoNF is never null.
        int nbImpression = ticketInfoNF != null && !type.isPostview() ? ticketInfoNF.getNbImpression() : 0;
        Log_Dev.printers.i(getClass(), "handleDuplicata", "InfoNF : "+(ticketInfoNF != null)+" - PostView : "+type.isPostview()+" - Nb impression : "+nbImpression);

        if (nbImpression <= 0)
            return array;


        String duplicataLabel = doc.getDuplicataLabel(context);

        JSONArray newArray = new JSONArray();
        // Version 1 uses the "special" markers on each line; any other value, including 0 when the
        // first line has no version, falls back to matching line texts.
        int wrapperVersion = getVersion(array);


        String logs = "Logs\n";
        logs = logs + "Version : " + wrapperVersion + "\n";
        // Short public key, used to spot the line that carries it; that line is swapped for the NF
        // signature lines.
        String publicKeyTicket = SignatureUtils.getShortFormattedPublicKey(Base64.URL_SAFE);

        if (wrapperVersion == 1) {//Si on a la version
            boolean isDuplicataDone = false;

            lineLogs:
            for (int i = 0; i < array.length(); i++) {
                JSONObject currentLine = Utils.JSONUtils.getJSONObject(array, i);

                String currentLab = GetterUtil.getString(currentLine, "fonction");
                logs = logs + "Line " + i + ". [" + currentLab.toUpperCase() + "]\n";

                String special = GetterUtil.getString(currentLine, "special");

                if (StringUtils.isNotBlank(special)) {
                    logs = logs + "Line " + i + ". Special : " + special + "\n";
                    JsonWrapperReader.Special currentSpecial = JsonWrapperReader.Special.get(special);
                    switch (currentSpecial) {
                        case DUPLICATA_TITLE:
                            // Only the first DUPLICATA_TITLE marker becomes the duplicate label;
                            // later ones are dropped.
                            if (!isDuplicataDone) {
                                JSONObject newLine;
                                // A marker with params keeps its layout and only gets new text;
                                // without params, an empty entry and a centred, bold, size-2 label
                                // line are added.
                                if (currentLine.has("params")) {
                                    logs = logs + "-- ChangeText : " + duplicataLabel + "\n";
                                    newLine = changeText(currentLine, duplicataLabel);
                                } else {
                                    logs = logs + "-- AddText : " + duplicataLabel+"\n";
                                    newArray.put("");
                                    List<JsonWrapper.TextStyle> styles = new ArrayList<>();
                                    styles.add(JsonWrapper.TextStyle.TAILLE2);
                                    styles.add(JsonWrapper.TextStyle.BOLD);
                                    ColLine colLine = new ColLine(duplicataLabel, JsonWrapperReader.TextAlign.CENTER);
                                    List<ColLine> colLineList = Arrays.asList(colLine);
                                    try {
                                        newLine = JsonWrapper.createLine(colLineList, JsonWrapper.PrintModes.MODE_TEXT, styles);
                                    } catch (JSONException e) {
                                        logs = logs + "-- Exception : " + e.getMessage()+"\n";
                                        // If the styled line cannot be built, a plain line with
                                        // the same label is used.
                                        newLine = JsonWrapper.createLine(colLine);
                                    }
                                }
                                newArray.put(newLine);
                                isDuplicataDone = true;
                            } else {
                                logs = logs + "-- Deja la ligne : " + duplicataLabel+"\n";
                                //skip
                            }
                            // Skips the final put, so the marker line itself is never copied.
                            continue lineLogs;
                        case DUPLICATA_CODEBARRE:
                            // When isGL holds, the barcode line is dropped; otherwise break falls
                            // through to the public key check and the normal copy.
                            if (ApplicationTemplate.isGL()) {
                                logs = logs + "-- Skip code barre\n";
                                //skip
                                continue lineLogs;
                            }
                            break;
                        // Signature marker lines are left out of the duplicate output.
                        case DUPLICATA_SIGNATURE:
                            //skip
                            continue lineLogs;
                    }
                }

                //Si la ligne de texte contient la clef publique, on la remplace par les lignes de signature NF.
                if (currentLab.equals("TextLine") && StringUtils.isNotBlank(publicKeyTicket)) {
                    JSONArray currentLabParams = Utils.JSONUtils.getJSONArray(currentLine, "params");
                    for (int j = 0; j < currentLabParams.length(); j++) {
                        JSONObject currentLabParam = Utils.JSONUtils.getJSONObject(currentLabParams, j);
                        String text = GetterUtil.getString(currentLabParam, "text");
                        //On compare la partie de la clef du ticket à celle de la ligne en cours.
                        if (text.contains(publicKeyTicket)) {
                            // The line holding the public key is replaced by every signature line
                            // from ticketInfoNF, and the original is not copied.
                            for (JSONObject line : ticketInfoNF.getTicketNFSignature()) {
                                newArray.put(line);
                            }
                            continue lineLogs;
                        }
                    }
                }
                newArray.put(currentLine);
            }
        } else {
            // Set by a barCode image so that the following line is dropped too.
            boolean skipNext = false;
            barcodeLogs:
            for (int i = 0; i < array.length(); i++) {
                if (skipNext) {
                    logs = logs + "-- Skip barcode image\n";
                    skipNext = false;
                    continue; //Ignore la ligne (partie de la ligne barcode, l'image par ex)
                }
                JSONObject currentLine = Utils.JSONUtils.getJSONObject(array, i);
                String currentLab = GetterUtil.getString(currentLine, "fonction");
                logs = logs + "Line " + i + ". [" + currentLab.toUpperCase() + "]\n";
                if (currentLab.equals("TextLine")) {
                    JSONArray currentLabParams = Utils.JSONUtils.getJSONArray(currentLine, "params");
                    for (int j = 0; j < currentLabParams.length(); j++) {
                        JSONObject currentLabParam = Utils.JSONUtils.getJSONObject(currentLabParams, j);
                        String text = GetterUtil.getString(currentLabParam, "text");
                        logs = logs + "Text : " + text+"\n";
                        // The line whose text equals the ticket title resource is retitled with
                        // the duplicate label.
                        if (text.equals(CommonsCore.getResourceString(context, R.string.ticket))) {
                            logs = logs + "-- ChangeText to '" + duplicataLabel + "'\n";
                            currentLine = changeText(currentLine, duplicataLabel);
                        } else {
                            if (ApplicationTemplate.isGL()) {
                                // The matching line is copied first, then currentLine becomes the
                                // label line, which the put at the end of the loop adds after an
                                // empty entry.
                                if (text.equals("BRIROLIN.COM")
                                        || text.equals("BHV MARAIS RIVOLI")) {
                                    logs = logs + "-- AddText '" + duplicataLabel + "'\n";
                                    newArray.put(currentLine);
                                    newArray.put("");
                                    List<JsonWrapper.TextStyle> styles = new ArrayList<>();
                                    styles.add(JsonWrapper.TextStyle.TAILLE2);
                                    styles.add(JsonWrapper.TextStyle.BOLD);
                                    ColLine colLine = new ColLine(duplicataLabel, JsonWrapperReader.TextAlign.CENTER);
                                    List<ColLine> colLineList = Arrays.asList(colLine);
                                    try {
                                        currentLine = JsonWrapper.createLine(colLineList, JsonWrapper.PrintModes.MODE_TEXT, styles);
                                    } catch (JSONException e) {
                                        logs = logs + "-- Exception : " + e.getMessage()+"\n";
                                        currentLine = JsonWrapper.createLine(colLine);
                                    }
                                } else if (text.equals(duplicataLabel)) {
                                    logs = logs + "-- Skip line with already Duplicata\n";
                                    //Déja un duplicata
                                    continue barcodeLogs;
                                }
                            } else if (StringUtils.isNotBlank(publicKeyTicket) && text.contains(publicKeyTicket)) {
                                for (JSONObject line : ticketInfoNF.getTicketNFSignature()) {
                                    newArray.put(line);
                                }
                                continue barcodeLogs;
                            }
                        }
                    }
                } else if (currentLab.equals("Img")) {
                    JSONArray currentLabParams = Utils.JSONUtils.getJSONArray(currentLine, "params");
                    for (int j = 0; j < currentLabParams.length(); j++) {
                        JSONObject currentLabParam = Utils.JSONUtils.getJSONObject(currentLabParams, j);
                        String type = GetterUtil.getString(currentLabParam, "type");
                        logs = logs + "-- Type : " + type+"\n";
                        // The barcode image line and the line after it are both left out.
                        if (type.equals("barCode")) {
                            logs = logs + "-- Skip barcode text\n";
                            skipNext = true;
                            continue barcodeLogs;
                        }
                    }
                }
                newArray.put(currentLine);
            }
        }
        Log_Dev.printers.i(getClass(), "handleDuplicata", logs);
        return newArray;
    }

    /**
     * Returns 0 for a null or empty array, a first element without "version", or any exception
     * while reading it.
     */
    private int getVersion(JSONArray array) {
        if(array != null && array.length() >= 1) {
            try {
                return GetterUtil.getInt(Utils.JSONUtils.getJSONObject(array, 0), "version", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Changes the text of the first param in place and returns the same object; on failure it logs
     * a warning and returns the line as it is.
     */
    private static JSONObject changeText(JSONObject line, String text){
        try {
            JSONArray params = GetterUtil.getJsonArray(line, "params");
            JSONObject param = Utils.JSONUtils.getJSONObject(params, 0);
            Utils.JSONUtils.put(param, "text", text);
            params.put(0, param);
            Utils.JSONUtils.put(line, "params", params);
        } catch (Exception e) {
            Log_Dev.printers.w(DocumentWrapper.class, "changeText", e.getMessage());
            e.printStackTrace();
        }
        return line;
    }

    public void setTicketElectronique(){
        ticketElectronique = true;
    }

    public void tracerNF(){
        // Guards run in this order: legislation active, not a preview, and doc follows the NF
        // behaviour.
        if(!Legislation.isActive()){
            return;
        }
        if(type.isPreview()){
            return;
        }
        if(!(doc instanceof NormeNFBehavior)){
            return;
        }

        if(!isDuplicata){
            //Si ce n'est pas un duplicata

            if(!(modelParam instanceof InfoNfParam)) {
                return;
            }

            // Orders are always traced; other documents only when not yet traced and with no print
            // entry for their uuid.
            boolean toSign = doc.isCommande();
            toSign = toSign || !((NormeNFBehavior)doc).isTraced() && !LMBImpression.hasEntry(getTypeObjet(), ((WithLmUuid)doc).getLmUuid());//Pas d'entrée dans la table d'impression : Pas de duplicata.

            if(toSign){
                // Invoices go to tracerFacture; everything else goes to tracerTicket, which
                // subclasses can override.
                if(doc instanceof LMBFacture){
                    Log_Dev.nf.i(getClass(),"tracerNF", "Tracage de la factre " + doc.getCodeBarre());
                    LegislationFR.getInstance().tracerFacture((LMBFacture) doc, ticketInfoNF.getModelNF(), ((InfoNfParam) modelParam).getNumLinesArticles(), ticketElectronique);
                }else {
                    Log_Dev.nf.i(getClass(),"tracerNF", "Tracage du document " + doc.getCodeBarre());
                    tracerTicket();
                }
            }
        }else {
            //Si c'est un duplicata
            Log_Dev.nf.i(getClass(),"tracerNF", "Tracage du duplicata " + ((doc instanceof LMBFacture) ? "de la facture" : "du document") + " " + doc.getCodeBarre());
            // Duplicates are traced whatever modelParam is, through the overridable
            // tracerDuplicata.
            tracerDuplicata();
        }

    }

    protected void tracerDuplicata(){
        Legislation.getInstance().tracer(ticketInfoNF.getModelNF());
    }

    protected void tracerTicket(){
        LegislationFR.getInstance().tracerTickets(doc, ticketInfoNF.getModelNF(), ((InfoNfParam) modelParam).getNumLinesArticles(), ticketElectronique);
    }

    public void saveInfosImpression(LMBAbstractTicketPrinter printer, boolean isNetwork){
        // Only real prints are recorded; previews and non-printing wrappers store nothing.
        if(toPrint && !type.isPreview()){
            LMBImpression.saveInfosImpression(printer, this, ticketInfoNF, type, isNetwork, signatureNF, vendeurPrinting);
        }
    }

    @Override
    public String getEvtModelName() {
        if(doc instanceof LMBFacture){
            return "facture_json";
        }
        return "ticket_json";
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        JSONArray wrapper = new JSONArray();
        for (int i = 0; i < jsonWrapper.getArray().length(); i++) {
            JSONObject params_linecurrent = null;
            try {
                params_linecurrent = jsonWrapper.getArray().getJSONObject(i);

                String fonction = GetterUtil.getString(params_linecurrent, "fonction");
                // "Img" has no regex metacharacters, so matches is an exact comparison here.
                if(fonction.matches("Img")){
                    JSONArray currentParams = GetterUtil.getJsonArray(params_linecurrent, "params");
                    JSONArray codeBarreImagesToSend = new JSONArray();
                    for(int j=0; j<currentParams.length(); j++) {
                        JSONObject imgPrams = currentParams.getJSONObject(j);
                        String type =  imgPrams.getString("type");
                        JSONObject codeBarreImageToSend = new JSONObject();
                        codeBarreImageToSend.put("type", type);
                        // Each image param keeps only its type; only a barCode keeps its text and
                        // all others get an empty one, so image data is not exported.
                        if(type.matches("barCode")){
                            codeBarreImageToSend.put("text", imgPrams.get("text"));
                        }else{
                            codeBarreImageToSend.put("text", "");
                        }

                        codeBarreImagesToSend.put(codeBarreImageToSend);
                    }
                    //on re-créé l'élément à envoyer
                    JSONObject docModifiedToSend = new JSONObject();
                    docModifiedToSend.put("fonction", "Img");
                    docModifiedToSend.put("params", codeBarreImagesToSend);
                    wrapper.put(docModifiedToSend);
                }else{
                    wrapper.put(params_linecurrent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The document's key name maps to its key value, followed by its uuid and the rewritten
        // lines.
        params.put(doc.getKeyName(), doc.getKeyValue());
        params.put("vente_uuid_lm", ((WithLmUuid)doc).getLmUuid());
        params.put("wrapper", wrapper);
        return params;
    }

    @Override
    public void onSuccess(LMBAbstractPrinter printer) {
        // initJsonWrapper has already traced the print, so only the base handling runs.
        super.onSuccess(printer);
    }

    @Override
    public void onFail(LMBAbstractPrinter printer) {
        // Delegates only; no NF state is undone on failure.
        super.onFail(printer);
    }

    @Override
    public WrapperType getTypeObjet() {
        return doc.getWrapperType();
    }

    @Override
    public long getIdObjet() {
        return doc.getKeyValue();
    }

    @Override
    public String getUuidObjet() {
        return ((WithLmUuid)doc).getLmUuid();
    }

    @Override
    public String getCodeBarreObjet() {
        // Only this getter checks for a null doc, returning an empty string.
        return doc != null ? doc.getCodeBarre() : "";
    }

    @Override
    public String getRefLmb() {
        return null;
    }

    @Override
    public Long getVersion() {
        // Same NF version that initJsonWrapper uses to look up the stored ticket.
        return ((NormeNFBehavior) doc).getVersion();
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    /**
     * Returns the underlying LMDocument rather than the wrapped T.
     */
    public LMDocument getDoc() {
        return doc.getDocument();
    }

    @Override
    public Map<String, Object> getMapForEDI() {
        // EDI receives exactly the event parameters, including the reduced image lines.
        return getParams();
    }


}
