/*
 * Abstract base for one printable block of a ticket model, together with the enum that builds each
 * kind of block. setParams stores the block's JSON settings, model type and label. It then runs
 * the manageParams hook so a subclass can parse those settings into its own fields. When French
 * legislation is active, it also runs checkNF and logs any non-blank message. Each subclass later
 * appends its printed lines to a JsonWrapper through manageJSONWrapper and writes its parsed
 * settings back out through toJson.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.nf525.LegislationFR;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class TicketWrapperBloc {

    /**
     * Raw settings of this block; setParams assigns them before manageParams reads them, so
     * subclasses may rely on this being set inside that hook.
     */
    protected JSONObject params;
    protected String modelLib;
    /**
     * Kind of model the block is printed in; it forms part of the NF log header and is passed to
     * getContentListTicketCadeau when counting articles.
     */
    protected LMBImpressionTicketModele.ImpressionTicketModelType modelType;
    /**
     * Passed to getContentListTicketCadeau in getNbArticles; nothing in this class assigns it.
     */
    protected LMBModelParam modelParam;

    /**
     * Print sizes that subclasses read from their settings; TotalFactureWrapperBloc turns them
     * into text styles.
     */
    protected enum Size{
        size1, size2, size3;
    }


    /**
     * Fields are assigned before manageParams so the hook can read them, and checkNF runs after it
     * so the check sees the parsed values. For model type T and label L, a warning is logged under
     * the header "T.L.init".
     */
    public void setParams(JSONObject params, LMBImpressionTicketModele.ImpressionTicketModelType modeType, String modelLib){
        this.params = params;
        this.modelType = modeType;
        this.modelLib = modelLib;
        manageParams();
        if(LegislationFR.isActive()){
            String message = checkNF();
            if(StringUtils.isNotBlank(message)){
                String logHeader = modeType + "." + modelLib + ".init";
                Log_Dev.nf.w(getClass(), "<Check_impression_nf> " + logHeader, message);
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it to turn params into fields. setParams calls
     * it once per call.
     */
    public void manageParams(){

    }

    /**
     * An empty result means nothing is logged; a subclass returns a non-blank message to have it
     * written to the NF log.
     */
    protected String checkNF(){
        return "";
    }

    /**
     * Only replaces the type; manageParams and checkNF are not run again.
     */
    public void setModelType(LMBImpressionTicketModele.ImpressionTicketModelType modelType) {
        this.modelType = modelType;
    }

    /**
     * Each subclass returns the constant that names it, matching the case of instantiateBloc that
     * creates it.
     */
    public abstract BlocType getType();

    /**
     * Subclasses put back the values they parsed, under the same keys manageParams reads; the
     * default holds no keys.
     */
    public JSONObject toJson(){
        return new JSONObject();
    }

    /**
     * Appends this block's lines for the given document to the wrapper and returns that wrapper.
     */
    public abstract JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam modelParam);

    /**
     * Identifies each kind of block; instantiateBloc maps a constant to the class that prints it.
     */
    public enum BlocType{
        Logo,

        LibTicket,
        LibTicketGL,
        LibCommande,
        LibNoteDeFrais,
        //Header
        EnteteTicketRC,
        EnteteTicketAK,
        EnteteTicketGL,

        EnteteCommandeRC,

        EnteteNoteDeFrais,

        Client,

        //Contenu
        LignesArticlesV1,//Version normal
        LignesArticlesCadeau,
        LignesArticlesGL,
        LigneNoteDeFrais,


        //Footer
        Total,
        TotalGL,

        Reglements,
        ReglementsGL,

        TVA,
        TVAGL,

        Fidelite,
        FideliteGL,

        CodeBarreTicket,
        QRCodeTicket,

        Signature,
        SignatureCommande,

        IdentiteEntreprise,
        IdentiteEntrepriseGL,

        Message,
        MessageAM,

        Separateur,
        SautLigne,

        IdentifiantFacture,

        EnteteFacture,
        LignesArticlesFacture,
        TotalFacture,
        ReglementFacture,
        ReglementNoteDeFrais,
        IdentiteEntrepriseFactureGL,
        LignesArticlesFactureGL,

        InformationsMonetiques,

        InformationsGlobalesLitterales,
        InformationsGlobalesQRCode;




        /**
         * Some constants share a class: LibTicket, LibCommande and LibNoteDeFrais all give
         * LibTicketWrapperBloc, and Total and TotalGL both give TotalTicketWrapperBloc. The
         * returned bloc has not yet been through setParams, so its params are still unset.
         */
        public TicketWrapperBloc instantiateBloc(){
            switch (this){
                case Logo:
                    return new LogoTicketWrapperBloc();
                case LibTicket:
                case LibCommande:
                case LibNoteDeFrais:
                    return new LibTicketWrapperBloc();
                case LibTicketGL:
                    return new LibTicketWrapperBlocGL();
                case EnteteTicketRC:
                    return new RCEnteteTicketWrapperBloc();
                case EnteteTicketAK:
                    // The concrete class for this constant, and for the other TicketModelManager
                    // cases, is chosen by that singleton rather than fixed here.
                    return TicketModelManager.getInstance().instanceEnteteBloc();
                case EnteteTicketGL:
                    return new GLEnteteTicketWrapperBloc();
                case EnteteNoteDeFrais:
                    return TicketModelManager.getInstance().instanceEnteteNoteFraisBloc();
                case EnteteCommandeRC:
                    return new RCEnteteCommandeWrapperBloc();
                case EnteteFacture:
                    return new EnteteFactureWrapperBloc();
                case Client:
                    return new ClientTicketWrapperBloc();
                case IdentiteEntrepriseFactureGL:
                    return new GLIdentiteEntrepriseFactureWrapperBloc();
                case IdentifiantFacture:
                    return new GLFactureInfosWrapperBloc();
                case LignesArticlesV1:
                    return new LigneArticleV1TicketWrapperBloc();
                case LignesArticlesCadeau:
                    return new LigneArticleCadeauWrapperBloc();
                case LignesArticlesGL:
                    return new LigneArticleGLWrapperBloc();
                case LignesArticlesFacture:
                    return new LigneArticleFactureWrapperBloc();
                case LignesArticlesFactureGL:
                    return new LigneArticleFactureWrapperBlocGL();
                case LigneNoteDeFrais:
                    return TicketModelManager.getInstance().instanceLigneNoteFraisBloc();
                case Total:
                case TotalGL:
                    return new TotalTicketWrapperBloc();
                case TotalFacture:
                    return new TotalFactureWrapperBloc();
                case Reglements:
                    return TicketModelManager.getInstance().instanceReglementBloc();
                case ReglementsGL:
                    return new ReglementTicketWrapperBlocGL();
                case ReglementFacture:
                    return new ReglementFactureWrapperBlocGL();
                case ReglementNoteDeFrais:
                    return new ReglementNoteWrapperBloc();
                case TVA:
                    return new TVATicketWrapperBloc();
                case TVAGL:
                    return new GLTVATicketWrapperBloc();
                case Fidelite:
                    return new FideliteWrapperBloc();
                case FideliteGL:
                    return new FideliteWrapperBlocGL();
                case CodeBarreTicket:
                    return new CodeBarreTicketWrapperBloc();
                case QRCodeTicket:
                    return new QRCodeTicketWrapperBloc();
                case Signature:
                    return new SignatureNFTicketWrapperBloc();
                case IdentiteEntreprise:
                    return new RCIdentiteEntrepriseTicketWrapperBloc();
                case IdentiteEntrepriseGL:
                    return new GLIdentiteEntrepriseTicketWrapperBloc();
                case Message:
                    return new MessageTicketWrapperBloc();
                case MessageAM:
                    return new MessageAMTicketWrapperBloc();
                case Separateur:
                    return new SeparateurTicketWrapperBloc();
                case SautLigne:
                    return new SautLigneTicketWrapperBloc();
                case SignatureCommande:
                    return new SignatureCommandeWrapperBloc();
                case InformationsMonetiques:
                    return new InformationsMonetiquesWrapperBloc();
                case InformationsGlobalesLitterales:
                    return new InformationsGlobalesLitteralesWrapperBloc();
                case InformationsGlobalesQRCode:
                    return new InformationsGlobalesQRCodeWrapperBloc();
                // Reached only by a constant without a case above; every constant currently listed
                // has one. A constant added without a case here yields null plus a warning, so
                // callers receive null for it.
                default:
                    Log_Dev.ticket.w(BlocType.class, "instantiateBloc", "Attention, il manque l'instanciation de " + toString());
                    return null;
            }
        }

    }

    /**
     * If the gift-ticket line list is non-null, the result is the sum of the line quantities. For
     * example, quantities 2 and 1.5 give 3.5, and an empty list gives 0 rather than the document's
     * count. Otherwise the count comes from doc.getNbArticles(true).
     */
    protected BigDecimal getNbArticles(LMDocument doc){
        List<LMBDocLineStandard> articles = LigneArticleWrapperBloc.getContentListTicketCadeau(modelType, modelParam);

        if(articles != null){
            BigDecimal result = BigDecimal.ZERO;
            for (LMBDocLineStandard line : articles) {
                result = result.add(line.getQuantity());
            }
            return result;
        }else{
            return doc.getNbArticles(true);
        }
    }
}
