/*
 * Builds the header record of a sales ticket or order note and writes it to the table named from
 * the document's prefix plus "_entete". The constructor gathers everything first: company details
 * from MappingManager, the covers count, the demo-or-normal status, the app name and the next
 * print count. It then asks the document for a signature, passing this ticket. initContenu turns
 * those fields, plus values from AbstractTicket, into a single row whose columns follow
 * getDBModel. onFinishWriting then copies the signature, register, vendor and line count back into
 * the document's "norme" JSON and saves it when the document is an internal LMDocument.
 */
package fr.zalritia.core.nf525.modele.fr.ticket;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.RCCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.caracteristique.CommandeCarac;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBAbstractDocument;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMBVenteNoteFrais;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static fr.zalritia.core.nf525.ConstantNF.*;

public class TicketEntete<T extends IDocument & NormeNFBehavior & WithBarCode & WithLmUuid> extends AbstractTicket<T> {

    /**
     * Appended to the document's table prefix in getTableName, giving the header table's name.
     */
    public static final String FILE_SUFFIXE = "_entete";
    /**
     * Label pair for the ticket header; ITEM_NOTE below is the same thing for the order-note
     * variant.
     */
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_ticket_entete";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_ticket_entete);
        }
    };
    public static final MultipleLabelsItem ITEM_NOTE = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_commande_entete";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_note_entete);
        }
    };

    /**
     * Covers count read from the order's characteristics in getNbClient. It falls back to 1 when
     * it cannot be found.
     */
    private long nbClients;
    private String statutTicket;
    private String nomLogiciel;
    /**
     * Written as "O" or "N" into ENC_TIK_NET. update can change it after construction, so the
     * value used is the one current when initContenu runs.
     */
    private boolean ticketElectronique;

    private String nomSociete;
    private String adresseSociete;
    private String cpSociete;
    private String villeSociete;
    private String paysSociete;
    private String siret;
    private String nafSociete;
    private String tvaSociete;
    /**
     * One more than getNbImpression() returned at construction. For example, 0 earlier prints
     * gives 1 stored in ENC_TIK_PRN_NBR.
     */
    private int nbImpression;

    /**
     * The order matters: every field is set before generateSignature receives this object. Moving
     * that call earlier would hand it a ticket with null or zero fields.
     */
    public TicketEntete(Context context, T docNF, boolean isTicketElectronique){
        super(docNF);
        loadCompanyInfo();

        nbClients = getNbClient(docNF);
        // Chooses between the two status strings by whether the active profile is a demo profile.
        // The text is resolved through the given Context, so it is in the device's language.
        statutTicket = ProfileHolder.isActiveProfileDemo() ? CommonsCore.getResourceString(context,R.string.nf_ticket_ecole) : CommonsCore.getResourceString(context,R.string.nf_ticket_normal);
        nomLogiciel = RCCore.getAppKeyName();
        ticketElectronique = isTicketElectronique;
        // Computed once here, so repeated initContenu calls on the same instance write the same
        // print count.
        nbImpression = getNbImpression()+1;

        setSignatureNF(docNF.generateSignature(this));
    }

    /**
     * The eight company values are read once, at construction. A configuration change made later
     * is not seen by an existing instance.
     */
    private void loadCompanyInfo(){
        MappingManager mappingManager = MappingManager.getInstance();
        nomSociete = mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_NAME);
        adresseSociete = mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_ADDRESS);
        cpSociete = mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_CP);
        villeSociete = mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_CITY);
        paysSociete = mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_COUNTRY);
        siret = mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_SIRET);
        nafSociete = mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_APE);
        tvaSociete = mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_TVA);
    }

    /**
     * Column order of the header table. initContenu puts its keys in exactly this order, so the
     * two lists must be changed together.
     */
    @Override
    public ConstantNF[] getDBModel() {
        return new ConstantNF[]{
                ENC_NID,
                ENC_TIK_NUM,
                ENC_TIK_CDE,
                ENC_TIK_REF,
                ENC_TIK_TAG_VER,
                ENC_TIK_PRN_NBR,
                ENC_TIK_SOC_ETS,
                ENC_TIK_SOC_ID,
                ENC_TIK_SOC_ADR,
                ENC_TIK_SOC_CCP,
                ENC_TIK_SOC_VIL,
                ENC_TIK_SOC_PAY,
                ENC_TIK_SOC_SIR,
                ENC_TIK_SOC_NAF,
                ENC_TIK_SOC_TVA,
                ENC_TIK_VEN_NID,
                ENC_TIK_VEN_NOM,
                ENC_TIK_OPS_NID,
                ENC_TIK_OPS_NOM,
                ENC_TIK_CAI_NID,
                ENC_TIK_CLI_NBR,
                ENC_TIK_HOR_GDH,
                ENC_OPE_TYP,
                ENC_TIK_DOC_TYP,
                ENC_TIK_LIG_NBR,
                ENC_TIK_STA,
                ENC_TIK_STA_RES,
                ENC_TIK_TAG_SIG,
                ENC_TIK_NET,
                ENC_TIK_LOG,
        };
    }


    @Override
    public String getTableName() {
        return docNF.getPrefixeTable().concat(FILE_SUFFIXE);
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ENC_NID;
    }

    @Override
    public void initContenu() {

        // A LinkedHashMap keeps insertion order, so the row's values line up with the column order
        // of getDBModel.
        LinkedHashMap<ConstantNF, String> map = new LinkedHashMap<>();
        // ID (numero docFrance)
        map.put(ENC_NID, String.valueOf(this.getNumeroDocNF()));
        // (code-barre)
        map.put(ENC_TIK_NUM, this.getCodeBarreDocNF());
        // Commande
        map.put(ENC_TIK_CDE, getENC_TIK_CDE());
        // Réf documents d'origine
        map.put(ENC_TIK_REF, getCodeBarreDocumentOrigine());
        // Niv version logiciel
        map.put(ENC_TIK_TAG_VER, getRcVersion());
        // Nombre de fois imprimé
        map.put(ENC_TIK_PRN_NBR,String.valueOf(nbImpression));

        // ##### DONNEES ENTREPRISE
        // Enseigne / Nom
        map.put(ENC_TIK_SOC_ETS, nomSociete);
        // Dénomination  sociale
        map.put(ENC_TIK_SOC_ID,"Dénomination sociale");
        // Adresse
        map.put(ENC_TIK_SOC_ADR, adresseSociete);
        // Code postal
        map.put(ENC_TIK_SOC_CCP,cpSociete);
        // Ville
        map.put(ENC_TIK_SOC_VIL,villeSociete);
        // Pays
        map.put(ENC_TIK_SOC_PAY,paysSociete);
        // Siret
        map.put(ENC_TIK_SOC_SIR,siret);
        // Code activité
        map.put(ENC_TIK_SOC_NAF,nafSociete);
        // num tva
        map.put(ENC_TIK_SOC_TVA,tvaSociete);

        // ##### VENDEUR
        // Code vendeur
        map.put(ENC_TIK_VEN_NID,getCodeVendeur());
        // Nom vendeur
        map.put(ENC_TIK_VEN_NOM,getNomVendeur());

        // ##### OPERATEUR
        // Code opérateur
        map.put(ENC_TIK_OPS_NID,String.valueOf(getCodeVendeur()));
        // Nom opérateur
        map.put(ENC_TIK_OPS_NOM,getNomVendeur());

        // ##### TICKET
        // Caisse
        map.put(ENC_TIK_CAI_NID, getCodeCaisse());
        // Nombres de clients
        map.put(ENC_TIK_CLI_NBR,String.valueOf(nbClients));
        // Date et Heure d'émission
        map.put(ENC_TIK_HOR_GDH, getGDH());
        // Type d'opération
        map.put(ENC_OPE_TYP, getTypeOperation());
        // Type de document
        map.put(ENC_TIK_DOC_TYP,getTypeDocument());
        // nb lignes
        map.put(ENC_TIK_LIG_NBR, getNbLignes());
        // statut du ticket (école / normal)
        map.put(ENC_TIK_STA, statutTicket);
        // superviseur
        map.put(ENC_TIK_STA_RES, getIdentiteSuperviseur(docNF));
        // Signature eletronique
        map.put(ENC_TIK_TAG_SIG, getSignatureFormatted());
        // est un ticket electronique
        map.put(ENC_TIK_NET, (ticketElectronique ? "O" : "N") );
        // Nom logiciel
        map.put(ENC_TIK_LOG, nomLogiciel);

        // A header ticket holds exactly one row.
        ajouterLigne( map );
    }

    @Override
    protected ConstantNF getLabelSignatureElectronique() {
        return ENC_TIK_TAG_SIG;
    }

    /**
     * Only expense-note sales carry an origin document. Every other document type gets an empty
     * string rather than null.
     */
    private String getCodeBarreDocumentOrigine(){
        if( docNF instanceof LMBVenteNoteFrais ){
            return ((LMBVenteNoteFrais)docNF).getCodeBarreDocumentOrigine();
        }
        return "";
    }

    @Override
    protected void onFinishWriting() {
        updateNormeNFData();
    }

    /**
     * getNorme's object is filled in place, and is then stored under "norme" and saved only for
     * LMDocument instances that are not external. For any other document the changes stay in
     * memory.
     */
    private void updateNormeNFData(){

        JSONObject normeNF = ((NormeNFBehavior)this.docNF).getNorme();

        try {
            SignatureNF sign = getSignatureNF();
            // The signature key is written only when a signature exists, so an absent signature
            // leaves any previous value untouched.
            if( sign != null )
                normeNF.put(ConstantNF.SIGNATURE.toString(), sign);
            normeNF.put(ConstantNF.CODE_CAISSE.toString(), getCodeCaisse());
            normeNF.put(ConstantNF.CODE_VENDEUR.toString(), getCodeVendeur());
            normeNF.put(ConstantNF.NOM_VENDEUR.toString(), getNomVendeur());
            normeNF.put(ConstantNF.CODE_OPERATEUR.toString(), getCodeVendeur());
            normeNF.put(ConstantNF.NOM_OPERATEUR.toString(), getNomVendeur());
            normeNF.put(ConstantNF.NB_LIGNES.toString(), getNbLignes());

            if( docNF instanceof LMDocument && !((LMDocument) docNF).isExterne() ) {
                ((LMDocument) docNF).setData("norme", normeNF);
                ((LMDocument) docNF).save();
            }

        } catch (Exception e) {
            // Any failure while filling or saving is logged and swallowed. The ticket write that
            // triggered it still completes, and the caller sees no exception.
            Log_Dev.nf.e(TicketEntete.class, "onFinishWriting", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public ConstantNF getLabelGDH() {
        return ENC_TIK_HOR_GDH;
    }

    /**
     * Only LMBVente documents have a linked order. The liaison query uses the document's key
     * value, and the first linked row's "code_barre" is returned; otherwise the result is "".
     */
    private String getENC_TIK_CDE() {
        if( this.docNF instanceof LMBVente ) {
            LMBVente docFrance = (LMBVente) this.docNF;
            long id_commande = docNF.getKeyValue();
            List<HashMap<String, Object>> liaison = LMBAbstractDocument.executeLiaisonQuery(docFrance.getUnitaryLiaisonCommande(), id_commande);
            if( !liaison.isEmpty() ){
                return GetterUtil.getString( liaison.get(0), "code_barre");
            }
        }
        return "";
    }

    /**
     * Takes the last supervisor intervention only. With three entries, index 2's
     * "login_superviseur" is used, and an empty array or missing key gives "".
     */
    public static String getIdentiteSuperviseur( IDocument doc ){
        JSONArray interv_super = doc.getDetailsInterventionSuperviseur();
        if( interv_super.length() > 0 )
            return Utils.JSONUtils.getString( Utils.JSONUtils.getJSONObject(interv_super, interv_super.length()-1), "login_superviseur", "");
        return "";
    }

    public static String getNum(LMDocument doc){
        return String.valueOf(doc.getKeyValue());
    }

    public static String getNbLignes(IDocument docNF){
        return String.valueOf(docNF.getNbLignes());
    }

    /**
     * Looks up the id of the characteristic whose ref is 'ak_nombre_couverts'. -1 (not found)
     * returns 1; otherwise the first matching characteristic of the order supplies the count, e.g.
     * value "4" gives 4. No match, or any exception while reading the order, also returns 1.
     */
    private long getNbClient(T docFrance) {
        long idValueCaracNbCouverts = GetterUtil.getLong(QueryExecutor.rawSelectValue("SELECT id_carac FROM caracs WHERE ref_carac LIKE 'ak_nombre_couverts'"));
        if( idValueCaracNbCouverts == -1 )
            return 1;

        try {
            List<CommandeCarac> caracs = docFrance.getCommande().getListOfCaracs();
            for( CommandeCarac carac : caracs ){
                if( carac.getIdCarac() == idValueCaracNbCouverts ){
                    return GetterUtil.getLong(carac.getValue());
                }
            }

        } catch (Exception e) {
            return 1;
        }
        return 1;
    }

    @Override
    public boolean hasSignature() {
        return false;
    }

    @Override
    public String getTypeOperation(){
        return super.getTypeOperation(getDocNF());
    }

    /**
     * Changes only the electronic flag. The signature and the other fields computed in the
     * constructor are not recalculated.
     */
    @Override
    public void update(boolean isTicketElectronique){
        this.ticketElectronique = isTicketElectronique;
    }
}
