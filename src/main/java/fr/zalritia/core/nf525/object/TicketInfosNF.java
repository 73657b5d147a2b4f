/*
 * Gathers what an NF525 ticket footer prints. It holds the company details taken from the
 * document's norme JSON, the print count, and a list of JSON print lines forming the signature
 * block. The shorter constructors chain to the full one: the first passes a null model, and the
 * second passes index 0 and asks LMBImpression whether the document is a duplicate. The full
 * constructor sets the print count and chooses the model, then builds the company map and the
 * signature lines. For the signature block, values come from modelNF when it is non-null and from
 * norme otherwise.
 */
package fr.zalritia.core.nf525.object;

import android.content.Context;
import android.util.Base64;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMBTicketMotifDuplicata;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.modele.fr.duplicata.DuplicataFactureNF;
import fr.zalritia.core.nf525.modele.fr.duplicata.DuplicataNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureUtils;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.MapUtils;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketInfosNF {


    private static final String ART = "Art";
    private static final String VD = "Vd_";
    private static final String OP = "Op_";
    private static final String CATEGORY_PRODUIT = "B";
    /**
     * One-based positions of the full signature kept in the short form. A signature
     * "ABCDEFGHIJKLMNOPQRS" gives "CGMS", so fewer than 19 characters throws inside the try of
     * initTicketNFSignature.
     */
    private static final int[] INDEX_SIGNATURE = new int[]{3,7,13,19};

    /**
     * Prints already recorded for this uuid and version, plus index; 0 means the first print.
     */
    private int nbImpression;
    private List<JSONObject> ticketNFSignature = new ArrayList<>();
    private HashMap<String, String> mapInfosEntreprise;
    private IDocument doc;
    private ModelNF modelNF;
    private boolean ticketElectronique;
    /**
     * Offset added to the recorded print count and passed to the duplicate models.
     */
    private int index;
    private LMBVendeur vendeur;
    private boolean isDuplicata;
    private LMBTicketMotifDuplicata motifDuplicata;


    public <T extends IDocument & NormeNFBehavior & WithLmUuid> TicketInfosNF(Context c, T document, boolean ticketElectronique, MotifDuplicataGetter motifDuplicataGetter){
        this(c, document, null, ticketElectronique, motifDuplicataGetter);
    }


    public <T extends IDocument & NormeNFBehavior & WithLmUuid> TicketInfosNF(Context c, T document, ModelNF modelNF, boolean ticketElectronique, MotifDuplicataGetter motifDuplicataGetter){
        this(c, document, modelNF, 0, LMBImpression.isDuplicata(document.getLmUuid(), document.getVersion()), ticketElectronique, motifDuplicataGetter);
    }

    public <T extends IDocument & NormeNFBehavior & WithLmUuid> TicketInfosNF(Context c, T document, ModelNF modelNF, int index, boolean isDuplicata, boolean ticketElectronique, MotifDuplicataGetter motifDuplicataGetter){
        this.doc = document;
        this.index = index;
        // With 2 recorded prints and index 1, nbImpression is 3, and the print-number line below
        // shows 4.
        nbImpression = LMBImpression.getNbImpressionFor(document.getLmUuid(), document.getVersion()) + index;
        this.ticketElectronique = ticketElectronique;
        this.isDuplicata = isDuplicata;
        // For a duplicate the modelNF argument is ignored and replaced by a DuplicataNF, or by a
        // DuplicataFactureNF for an invoice.
        if(isDuplicata){
            this.modelNF = doc instanceof LMBFacture ? new DuplicataFactureNF(doc, index, ticketElectronique) : instanciateDuplicata(motifDuplicataGetter);
        }else{
            this.modelNF = modelNF;
        }

        // modelNF is already chosen at this point, which matters because initTicketNFSignature
        // picks its data source from it.
        vendeur = document.getVendeur();
        JSONObject norme = document.getNorme();
        mapInfosEntreprise = initMapEntreprise(norme);
        initTicketNFSignature(c, norme);
    }

    /**
     * A failing getter is logged and leaves motifDuplicata unchanged. The duplicate model is built
     * in either case, possibly with a null reason.
     */
    private DuplicataNF instanciateDuplicata(MotifDuplicataGetter motifDuplicataGetter) {
        if(motifDuplicataGetter != null){
            try {
                motifDuplicata = motifDuplicataGetter.get();
                System.err.println(motifDuplicata);
            }catch (Exception e){
                Log_Dev.nf.e(TicketInfosNF.class, "<init>", e.getMessage(), e);
            }
        }
        return new DuplicataNF(doc, index, ticketElectronique, motifDuplicata);
    }

    /**
     * Reads the values one after another inside a single try. The first exception, such as a
     * missing norme key or a signature shorter than 19 characters, leaves that value and all later
     * ones as "".
     */
    private void initTicketNFSignature(Context context, JSONObject norme) {
        String signature = "";
        String codeCaisse = "";
        String codeVendeur = "";
        String codeOperateur = "";
        String nbLignes = "";
        try{
            String fullSignature;
            if (modelNF == null) {
                fullSignature = norme.getString(ConstantNF.SIGNATURE.toString());
            } else {
                fullSignature = modelNF.getSignatureFormatted();
            }
            // An empty or null full signature gives an empty short signature instead of throwing.
            signature = StringUtils.isNotEmpty(fullSignature) ? getShortSignature(fullSignature) : "";
            codeCaisse = getInfoCaisse(norme);
            if (modelNF == null) {
                codeVendeur = norme.getString(ConstantNF.CODE_VENDEUR.toString());
            } else {
                codeVendeur = modelNF.getCodeVendeur();
            }

            if(modelNF == null){
                codeOperateur = norme.getString(ConstantNF.CODE_OPERATEUR.toString());
            }else{
                codeOperateur = GetterUtil.getString(modelNF.getCodeVendeur());
            }

            // Appends "lg" to the line count, so 12 becomes "12lg".
            if (modelNF == null)
                nbLignes = GetterUtil.getString(norme.getString(ConstantNF.NB_LIGNES.toString())) + "lg";
            else
                nbLignes = modelNF.getNbLignes() + "lg";

        }catch (Exception e){
            // values not yet read stay empty
        }

        // Only the first four characters of the URL-safe public key are printed, and only when a
        // certificate is present.
        String keyPubSig = "";
        if (SignatureUtils.getCertificateNF() != null)
            keyPubSig = SignatureUtils.getFormattedPublicKey(Base64.URL_SAFE);

        String[] signatureLines = new String[]{
                codeCaisse,
                codeVendeur,
                codeOperateur,
                nbLignes,
                CATEGORY_PRODUIT,
                Legislation.getInstance().getNumCertificat().substring(Legislation.getInstance().getNumCertificat().length() - 4),
                signature,
                StringUtils.isEmpty(keyPubSig) ? "" : keyPubSig.substring(0, 4)
        };

        // The list is rebuilt from scratch, so calling this again never appends to an old block.
        ticketNFSignature = new ArrayList<>();
        String notice = StringUtils.join(signatureLines, '.') + "(NF525)";
        JSONObject signatureLine = JsonWrapper.createLine(new ColLine(notice));
        ticketNFSignature.add(signatureLine);

        // Prints the one-based print number nbImpression + 1 and flags the line with the
        // DUPLICATA_SIGNATURE special.
        String numImpr = CommonsCore.getResourceString(context, R.string.nb_impression, nbImpression + 1);
        JSONObject numImprLine = JsonWrapper.createLine(new ColLine(numImpr));
        Utils.JSONUtils.put(numImprLine, "special", JsonWrapperReader.Special.DUPLICATA_SIGNATURE);
        ticketNFSignature.add(numImprLine);

        // Duplicates add three lines: the duplicate count (nbImpression, meaning prior prints),
        // the current date and time, and an empty JSON object flagged as special.
        if (isDuplicata) {
            String nbDuplicacat = CommonsCore.getResourceString(context, R.string.nb_duplicata, nbImpression);
            JSONObject nbDuplicatacatLine = JsonWrapper.createLine(new ColLine(nbDuplicacat));
            ticketNFSignature.add(nbDuplicatacatLine);

            String dateDuplicata = CommonsCore.getResourceString(
                    context,
                    R.string.date_duplicata,
                    LMBDateDisplay.getDisplayableDateAndTime(new Date(), false)
            );

            JSONObject dateDuplicataline = JsonWrapper.createLine(new ColLine(dateDuplicata));
            Utils.JSONUtils.put(dateDuplicataline, "special", JsonWrapperReader.Special.DUPLICATA_SIGNATURE);
            ticketNFSignature.add(dateDuplicataline);

            JSONObject emptyLineSignatureLine = new JSONObject();
            Utils.JSONUtils.put(emptyLineSignatureLine, "special", JsonWrapperReader.Special.DUPLICATA_SIGNATURE);
            ticketNFSignature.add(emptyLineSignatureLine);
        }


    }

    /**
     * Removes every "C", then converts through an int and back, so "C0012" becomes "0012" and then
     * "12". With norme as the source, a JSONException leaves the value "" before conversion.
     */
    private String getInfoCaisse(JSONObject norme) {
        String infoCaisse = "";
        if(modelNF == null){
            try {
                infoCaisse = norme.getString(ConstantNF.CODE_CAISSE.toString()).replace("C", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            infoCaisse = modelNF.getCodeCaisse().replace("C", "");
        }
        return GetterUtil.getString(GetterUtil.getInt(infoCaisse));
    }

    private String getShortSignature(String signature) {
        StringBuilder builder = new StringBuilder();
        for (int index : INDEX_SIGNATURE) {
            builder.append(signature.charAt(index - 1));
        }
        return builder.toString();
    }

    /**
     * Copies eight norme fields into informations_entreprise_* keys. MapUtils.putIfNotNull decides
     * which of them are stored.
     */
    private static HashMap<String, String> initMapEntreprise(JSONObject norme) {
        HashMap<String, String> mapInfosEntreprise = new HashMap<>(8);
        MapUtils.putIfNotNull(mapInfosEntreprise,"informations_entreprise_nom",GetterUtil.getObject(norme, ConstantNF.NOM_SOCIETE.toString()));
        MapUtils.putIfNotNull(mapInfosEntreprise,"informations_entreprise_text_adresse",GetterUtil.getObject(norme, ConstantNF.ADRESSE.toString()));
        MapUtils.putIfNotNull(mapInfosEntreprise,"informations_entreprise_code_postal",GetterUtil.getObject(norme, ConstantNF.CP.toString()));
        MapUtils.putIfNotNull(mapInfosEntreprise,"informations_entreprise_ville",GetterUtil.getObject(norme,ConstantNF.VILLE.toString()));
        MapUtils.putIfNotNull(mapInfosEntreprise,"informations_entreprise_pays",GetterUtil.getObject(norme, ConstantNF.PAYS.toString()));
        MapUtils.putIfNotNull(mapInfosEntreprise,"informations_entreprise_siret",GetterUtil.getObject(norme, ConstantNF.SIRET.toString()));
        MapUtils.putIfNotNull(mapInfosEntreprise,"informations_entreprise_tva_intra",GetterUtil.getObject(norme, ConstantNF.CODE_TVA.toString()));
        MapUtils.putIfNotNull(mapInfosEntreprise,"informations_entreprise_code_activite",GetterUtil.getObject(norme, ConstantNF.APE.toString()));
        return mapInfosEntreprise;
    }

    // Getters & setters
    public HashMap<String, String> getMapInfosEntreprise() {
        return mapInfosEntreprise;
    }

    public int getNbImpression() {
        return nbImpression;
    }

    /**
     * Changing the count does not rebuild ticketNFSignature, so the printed number lines keep the
     * value from construction. isDuplicata() does follow the new count.
     */
    public void setNbImpression(int nbImpression) {
        this.nbImpression = nbImpression;
    }

    /**
     * Also true for any reprint: a count above zero marks a duplicate even when the constructor
     * flag was false.
     */
    public boolean isDuplicata() {
        return isDuplicata || nbImpression > 0;
    }

    public LMBVendeur getVendeur() {
        return vendeur;
    }

    /**
     * Builds a duplicata model on demand when none was given and the ticket is a duplicata.
     * @return the model given at construction, or a DuplicataNF / DuplicataFactureNF
     */
    public ModelNF getModelNF() {
        if(modelNF == null && isDuplicata){
            if(doc instanceof LMBFacture){
                modelNF = new DuplicataFactureNF(doc, index, ticketElectronique);
            }else{
                modelNF = new DuplicataNF(doc, index, ticketElectronique, motifDuplicata);
            }
        }
        return modelNF;
    }

    /**
     * Application name followed by " V." and the configured version.
     */
    public static String getInfoVersion(Context context) {
        return CommonsCore.getResourceString(context, R.string.appname) + " V." + RoverCashVariableInstance.ROVERCASH_VERSION.get();
    }

    public List<JSONObject> getTicketNFSignature() {
        return ticketNFSignature;
    }

    /**
     * Supplies the duplicate reason. It is consulted only when a duplicate is built for a document
     * that is not an LMBFacture, and exceptions it throws are logged.
     */
    public interface MotifDuplicataGetter{
        LMBTicketMotifDuplicata get();
    }
}
