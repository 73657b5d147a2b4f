/*
 * Invoice model kept in the factures table, with its lines in factures_contenu and built as
 * LMDocument lines of type LMBDocLineFacture. The constructor copies client details into the
 * invoice's own columns and starts the status at brouillon; setValidated moves it to validee, and
 * the status is read back from the facture_statut string. Lines are built by copying standard
 * lines in createLineFrom or from an article in requestNewDocLineArticle, while every
 * addDocLineStdImpl overload just returns 0. For NF525, initNormeNFDatas fills the norme JSON
 * column, validateNFDatas runs Legislation.initNorme and saves when legislation is active, and the
 * header and signature objects come from FactureEntete and SignatureFacture. The linked sale is
 * looked up through the uuid_vente column.
 */
package fr.zalritia.core.model.document;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBCivilite;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBMetaContent;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.withDisplayableLib;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.modele.fr.duplicata.DuplicataNF;
import fr.zalritia.core.nf525.modele.fr.facture.FactureEntete;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureDoc;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureFacture;
import fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata.SignatureDuplicataDoc;
import fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata.SignatureDuplicataFacture;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.process.ArticlesEffetsProcess;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.remises.RemisesInstanceObject;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBFacture extends LMDocument<LMBDocLineFacture> implements WithBarCode, NormeNFBehavior {

    public static final String SQL_TABLE = "factures";
    public static final String PRIMARY = "id_facture";

    public static final String UUID_FACTURE = "uuid_facture";
    public static final String VENTE_UUID = "uuid_vente";
    public static final String VENTE_CODE_BARRE = "code_barre_vente";
    public static final String CAB_FACTURE = "code_barre_facture";
    public static final String REF_LMB_FACTURE = "ref_lmb_facture";
    public static final String REF_EXTERNE_FACTURE = "ref_externe_facture";
    public static final String FACTURE_STATUT = "facture_statut";
    public static final String CIVILITE = "civilite";
    public static final String PRENOM = "prenom";
    public static final String NOM = "nom";
    public static final String ORGANISATION_TYPE = "organisation_type";
    public static final String ORGANISATION = "organisation";
    public static final String ORGANISATION_LEGAL_ID = "organisation_legal_id";
    public static final String ORGANISATION_FISCAL_ID = "organisation_fiscal_id";
    public static final String CLIENT_REF_INTERNE = "client_ref_interne";
    public static final String ADRESSE = "adresse";
    public static final String CP = "cp";
    public static final String VILLE = "ville";
    public static final String PAYS = "pays";
    public static final String ID_PAYS = "id_pays";
    public static final String BASE_CALCUL = "base_calcul";
    public static final String DATE_VENTE = "date_vente";
    public static final String NORME = "norme";
    public static final String FAC_SOURCE_TYPE = "FAC";
    public static final String NF_TABLE_NAME = "facture";

    public static final String EVT_MODEL_NAME = "caisse_facture";


    /**
     * Parcel round trip: createFromParcel goes through the protected Parcel constructor, which
     * hands everything to LMDocument, and writeToParcel also only calls the parent, so this class
     * adds no fields of its own to the parcel.
     */
    public static final Parcelable.Creator<LMBFacture> CREATOR = new Parcelable.Creator<LMBFacture>() {
        @Override
        public LMBFacture createFromParcel(Parcel source) {
            return new LMBFacture(source);
        }

        @Override
        public LMBFacture[] newArray(int size) {
            return new LMBFacture[size];
        }
    };

    private boolean isTraced = false;

    public LMBFacture() {
    }

    protected LMBFacture(Parcel in) {
        super(in);
    }

    /**
     * The parent stores the client, seller, global discount, entry date, calculation mode and
     * tariff; the status is then set to brouillon, so a new invoice stays a draft until
     * setValidated is called.
     */
    public LMBFacture(Client client, LMBVendeur vendeur, RemisesInstanceObject remiseGlobale, Date saisieDate, MODE_CALCUL modeCalcul, Long idTarif) {
        super(client, vendeur, remiseGlobale, saisieDate, modeCalcul, idTarif);
        setStatus(FactureStatus.brouillon);
    }

    @Override
    protected void setInfosClient(Client client) {
        // After the parent's handling, the client's name, civility, address, postal code, city,
        // country and organisation name are written into the invoice's own columns; civility and
        // country labels are resolved with the application context from CommonsCore.
        super.setInfosClient(client);
        setNom(client.getNom());
        setPrenom(client.getPrenom());
        setCivilite(client.getCivilite(), CommonsCore.getContext());
        setAdresse(client.getAdresse());
        setCp(client.getCp());
        setVille(client.getVille());
        setPays(client.getPays(), CommonsCore.getContext());
        setOrganisation(client.getNom_organisation());
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        // Full column list for the factures table, including columns this class never sets
        // directly, such as id_vendeur, montant_ttc, detail_reglements and signature_base64.
        return new String[]{PRIMARY,
                "uuid_facture",
                "code_barre_facture",
                "ref_lmb_facture",
                "ref_externe_facture",
                "facture_statut",
                "id_vendeur",
                "civilite",
                "prenom",
                "nom",
                "organisation_type",
                "organisation",
                "organisation_legal_id",
                "organisation_fiscal_id",
                "id_client",
                "client_ref_interne",
                "adresse",
                "cp",
                "ville",
                "pays",
                "id_pays",
                "date_saisie",
                "date_validation",
                "montant_ht",
                "montant_ttc",
                "ca_ht",
                "ca_ttc",
                "base_calcul",
                "detail_taxes",
                "montant_reglements",
                "detail_reglements",
                "codec_remise_globale",
                "signature_base64",
                "norme",
                "date_vente",
                "uuid_vente",
                "code_barre_vente",
                "source_logiciel"
        };
    }

    @Override
    public String getContentTableName() {
        return "factures_contenu";
    }

    @Override
    public LMBMetaContent fromJsonObject(JSONObject json) {
        // Each content row loaded from JSON becomes a line bound to this invoice's key and to the
        // same MODE_CALCUL as the document.
        return new LMBDocLineFacture(getKeyValue(), getModeCalcul(), json);
    }

    public String getCivilite() {
        return getDataAsString(CIVILITE);
    }

    public void setCivilite(LMBCivilite civilite, Context context) {
        // A null civility leaves the column as it was; otherwise the abbreviation resolved with
        // the given context is stored.
        if (civilite != null)
            setData(CIVILITE, civilite.getAbrev(context));
    }

    @Override
    public String getNomClient() {
        // Family name first, then given name, joined by one space: nom "A" and prenom "B" give "A
        // B".
        return getNom() + " " + getPrenom();
    }

    public String getNom() {
        return getDataAsString(NOM);
    }

    public void setNom(String nom) {
        setData(NOM, nom);
    }

    public String getPrenom() {
        return getDataAsString(PRENOM);
    }

    public void setPrenom(String prenom) {
        setData(PRENOM, prenom);
    }

    public void setAdresse(String adresse) {
        setData(ADRESSE, adresse);
    }

    public void setCp(String cp) {
        setData(CP, cp);
    }

    public void setVille(String ville) {
        setData(VILLE, ville);
    }

    public void setPays(LMBPays pays, Context context) {
        // A null country leaves both country columns unchanged, while id_pays is written for every
        // non-null country. Example: when the country id equals the configured
        // ROVERCASH_ID_COUNTRY, only id_pays is set and the pays label keeps its previous value.
        if (pays == null) return;
        // The country label is only stored when it differs from the configured home country
        if(pays.getKeyValue() != RoverCashVariableInstance.ROVERCASH_ID_COUNTRY.get()) {
            setData(PAYS, pays.getLib(context));
        }
        setData(ID_PAYS, pays.getKeyValue());
    }

    public void setOrganisation(String organisation) {
        setData(ORGANISATION, organisation);
    }

    public void setOrganisationType(String organisation_type){
        setData(ORGANISATION_TYPE, organisation_type);
    }

    public void setOrganisationLegalId(String organisationLegalId){
        setData(ORGANISATION_LEGAL_ID, organisationLegalId);
    }

    public void setOrganisationFiscalId(String organisationFiscalId){
        setData(ORGANISATION_FISCAL_ID, organisationFiscalId);
    }

    public void setStatus(FactureStatus status) {
        // The enum itself is stored; getStatut reads the column back as a string and maps it
        // through FactureStatus.get, so the enum name is what round-trips.
        setData(FACTURE_STATUT, status);
    }

    @Override
    public String getContactRefInterneCol() {
        return CLIENT_REF_INTERNE;
    }

    @Override
    public String getModeCalculCol() {
        return BASE_CALCUL;
    }

    @Override
    public void setCodeBarre(String codeBarre) {
        setData(CAB_FACTURE, codeBarre);
    }

    @Override
    public String getBarCodeColName() {
        return CAB_FACTURE;
    }

    @Override
    public String getBarCodeType() {
        return LMBCodeBarreIndex.CodeBarreTypes.fac.type;
    }

    @Override
    public String getIdBarCode() {
        return LMBCodeBarreIndex.CodeBarreTypes.fac.id;
    }

    @Override
    public String getCodeBarre() {
        // Reads the same code_barre_facture column that setCodeBarre writes and getBarCodeColName
        // reports.
        return getDataAsString(CAB_FACTURE);
    }

    @Override
    public String getSourceType() {
        return FAC_SOURCE_TYPE;
    }

    @Override
    public String getDisplayableLabel() {
        return CommonsCore.getResourceString(R.string.facture);
    }

    @Override
    public String getHeaderTicketLib(Context context) {
        return CommonsCore.getResourceString(context, R.string.facture);
    }

    @Override
    public String getDuplicataLabel(Context context) {
        // The invoice's own barcode is formatted into the duplicate label resource.
        return context.getString(R.string.duplicata_facture, getCodeBarre());
    }

    @Override
    public String getContentKeyName() {
        // Key names for factures_contenu rows: the line's own id, the reference back to the
        // invoice, and the parent line reference for nested lines.
        return "id_facture_contenu";
    }

    @Override
    public String getContentDocKeyRefName() {
        return "id_facture";
    }

    @Override
    public String getContentParentKeyName() {
        return "parent_id_facture_contenu";
    }

    public void setDateVente(String dateVente) {
        setData(DATE_VENTE, dateVente);
    }

    public String getDateVenteStr() {
        return getDataAsString(DATE_VENTE);
    }

    @Nullable
    public Date getDateVente() {
        try {
            // Parsed with the request date formatter; on a ParseException a warning is logged and
            // null is returned.
            return LMBDateFormatters.getFormatterForRequest().parse(getDateVenteStr());
        } catch (ParseException e) {
            Log_Dev.vente.w(LMBFacture.class, "getDateVente", e.getMessage());
        }
        return null;
    }

    @Override
    public void setValidated() {
        // Runs the parent's validation first, then sets validee, which is the value isValidated
        // checks.
        super.setValidated();
        setStatus(FactureStatus.validee);
    }

    @Override
    protected LMBDocLineFacture createLineFrom(LMBDocLineWithCarac docLineParent, BigDecimal quantity, int nbDecimal) {
        // Only LMBDocLineStandard parents produce a line; any other parent type makes this return
        // null.
        LMBDocLineFacture docLineFacture = null;
        if (docLineParent instanceof LMBDocLineStandard) {
            LMBDocLineStandard docLineStd = (LMBDocLineStandard) docLineParent;

            BigDecimal prixTtc = docLineStd.getPuTtc();
            DetailPuObject detailPu = docLineStd.getDetailPu();
            List<LMBTaxe> taxes = docLineStd.getTaxes();
            List<DocLineCarac> carac = docLineStd.getDocLineCaracs();

            // The new line keeps the parent's unit TTC price, price detail, taxes,
            // characteristics, comment and line number, but takes the quantity passed in rather
            // than the parent's.
            docLineFacture = new LMBDocLineFacture(getKeyValue(), getModeCalcul(), docLineStd.getArticle(), prixTtc, detailPu, quantity, docLineStd.getComment(), taxes, carac, docLineStd.getNumLine(), getIdTarif());
            // Only the unitaire, ligne and multilignes discount types are duplicated from the
            // parent line onto the copy.
            docLineFacture.setRemises(docLineStd.duplicateRemise(RemiseInstanceType.unitaire, RemiseInstanceType.ligne, RemiseInstanceType.multilignes));
            docLineFacture.setQteNbDecimales(nbDecimal);
            docLineFacture.setLibelle(docLineParent.getLibelle());
        }
        return docLineFacture;
    }

    @Override
    public LMBDocLineFacture requestNewDocLineArticle(LMBArticle lmbArticle, BigDecimal quantity, DetailPuObject detailPu, BigDecimal prixTtc, String comment) {
        // The helper is built from the article, the TTC price and the document tariff; the line
        // then takes the article's own taxes, an empty characteristic list and the next free line
        // number.
        DetailLineHelper detailLineHelper = new DetailLineHelper(lmbArticle, prixTtc, getIdTarif());

        return new LMBDocLineFacture(getKeyValue(), getModeCalcul(), lmbArticle, detailLineHelper, prixTtc, comment,
                lmbArticle.getTaxes(), new ArrayList<DocLineCarac>(), getNextNumLine(), getIdTarif());
    }

    @Override
    public String getNicePrefix() {
        return "FACTURE-";
    }

    @Override
    public String getReference() {
        // Reads the same ref_lmb_facture column named by REF_LMB_FACTURE.
        return getDataAsString("ref_lmb_facture");
    }

    @Override
    public String getRefColName() {
        return REF_LMB_FACTURE;
    }

    @Override
    public String getStatusesColName() {
        return FACTURE_STATUT;
    }

    @Override
    public List<? extends withDisplayableLib> getPossiblesStatus() {
        // Returns the three enum values in declaration order: brouillon, validee, annule.
        return Arrays.asList(FactureStatus.values());
    }

    @Override
    public boolean isValidated() {
        // Because FactureStatus.get maps a missing or unreadable status to validee, an invoice
        // with no stored status also counts as validated here.
        return getStatut() == FactureStatus.validee;
    }

    @Override
    public boolean isCancelled() {
        return getStatut() == FactureStatus.annule;
    }

    @Override
    public FactureStatus getStatut() {
        return FactureStatus.get(getDataAsString(FACTURE_STATUT));
    }

    @Override
    public String getDisplayableStatut(Context context) {
        return getStatut().getName(context);
    }

    @Override
    public boolean canAttachSignature() {
        // True as soon as one payment is related to the client; an empty payment list gives false.
        for(Reglement reg : getReglements().getList()){
            if(reg.isRelatedToClient()){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasFidelityManagement() {
        return false;
    }

    @Override
    public String getUuidCol() {
        return UUID_FACTURE;
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_FACTURE;
    }

    @Override
    public boolean printTva() {
        return true;
    }

    /**
     * The list always holds this invoice, plus the sale from getLinkedVente when one is found, with
     * the sale placed first.
     */
    @Override
    public List<LMBAbstractDocument> getAllRelatedDocs() {
        List<LMBAbstractDocument> relatedDocs = new ArrayList<>();
        LMBVente linkedVente = getLinkedVente();
        if (linkedVente != null) {
            relatedDocs.add(linkedVente);
        }
        relatedDocs.add(this);
        return relatedDocs;
    }


    public LMBVente getLinkedVente() {
        String uuidVente = getDataAsString(VENTE_UUID);
        // Looks up the sale whose uuid_lm equals the escaped uuid_vente value; the result can be
        // null, and getAllRelatedDocs handles that case.
        return UIFront.get(LMBVente.class, "uuid_lm=" + SQLUtils.sqlEscapeString(uuidVente), true);
    }

    public String getVenteCodeBarre() {
        return getDataAsString(VENTE_CODE_BARRE);
    }

    @Override
    public boolean hasRelatedDocs() {
        // getAllRelatedDocs always adds this invoice, so the list is never empty and this returns
        // true.
        return !getAllRelatedDocs().isEmpty();
    }

    @Override
    public String getDocTypeString() {
        return DocTypes.fac.name();
    }

    @Override
    public WrapperType getWrapperType() {
        return WrapperType.fac;
    }

    @Override
    public DocumentWrapper getDocWrapper(LMBImpression.TypeImpressions impressionType, boolean isDuplicata, int quantity, @Nullable LMBImpressionTicketModele modele, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
        // Every printing argument is handed to LMBFactureWrapperNew, which falls back to the
        // invoice ticket model when no model is given.
        return new LMBFactureWrapperNew(this, impressionType, isDuplicata, quantity, modele, motifDuplicataGetter);
    }

    /**
     * Article effects and cancellation are no-ops for invoices: neither method does anything.
     */
    @Override
    public void declencherArticlesEffets(LMBArticleEffetAssocie.Declenchement declenchement, ArticlesEffetsProcess.ListenerArticlesEffets e) {}

    @Override
    public void cancelDocument() {}

    @Override
    public List<DocumentOptions> getDocumentOptions() {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }

    @Override
    public boolean manageAM() {
        return false;
    }

    @Override
    public boolean acceptPayments() {
        return false;
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, OnResultAddDocLine res) {
        // Each addDocLineStdImpl overload returns 0 and leaves the lines untouched; invoice lines
        // are built through createLineFrom and requestNewDocLineArticle.
        return 0L;
    }


    @Override
    public long addDocLineStdImpl(LMDocument.SourceAddArticle source, LMBArticle article, BigDecimal quantity, DetailPuObject detailPu, BigDecimal puTtc, String comment, OnResultAddDocLine onResultAddDocLine) {
        return 0L;
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal quantity, OnResultAddDocLine result) {
        return 0L;
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal quantity, long qteNbDecimales, List taxes, OnResultAddDocLine result) {
        return 0L;
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal quantity, DetailPuObject detailPu, BigDecimal prixTtc, long qteNbDecimales, List taxes, OnResultAddDocLine result) {
        return 0L;
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal quantity, DetailPuObject detailPu, BigDecimal prixTtc, long qteNbDecimales, List<LMBTaxe> taxes, List<DocLineCarac> caracList, OnResultAddDocLine result) {
        return 0L;
    }

    @Override
    public long addDocLineStdImpl(LMBArticle article, BigDecimal quantity, DetailPuObject detailPu, BigDecimal prixTtc, String comment, OnResultAddDocLine result) {
        return 0L;
    }



    @Override
    public boolean canBePartiallyPaid() {
        // Invoices refuse partial payment, payments in general, fidelity management, marketing
        // animation and stock updates on validation, because each of these methods returns false.
        return false;
    }

    @Override
    public boolean updateStockOnValidationAllowed() {
        return false;
    }

    @Override
    public AMDocLine createAMLine(JSONObject json) {
        // Marketing animation is unsupported: both line factories, the key name and the table name
        // all return null.
        return null;
    }

    @Override
    public AMDocLine createAMLine(long idClient, long idAM, long idArticle, JSONObject articleJson) {
        return null;
    }

    @Override
    public String getAMKeyName() {
        return null;
    }

    @Override
    public String getAMTableName() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public JSONObject getNorme() {
        // The stored norme string is parsed through GetterUtil.getJson; initNormeNFDatas treats a
        // null result as no existing JSON.
        return GetterUtil.getJson(getDataAsString(NORME));
    }

    @Override
    public void initNormeNFDatas(Context context) {
        try {
            // Starts from the existing norme JSON when there is one, so any keys that are not
            // overwritten below are kept.
            JSONObject json = getNorme();
            if(json == null){
                json = new JSONObjectParcelable();
            }
            MappingManager mappingManager = MappingManager.getInstance();
            json.put("norme","NF525");
            // Software version and company identity, address, SIRET, APE and VAT code come from
            // the MappingManager configuration values.
            json.put(ConstantNF.VERSION_LOGICIEL.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION));
            json.put(ConstantNF.NOM_SOCIETE.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_NAME));
            json.put(ConstantNF.ADRESSE.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_ADDRESS));
            json.put(ConstantNF.CP.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_CP));
            json.put(ConstantNF.VILLE.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_CITY));
            json.put(ConstantNF.PAYS.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_COUNTRY));
            json.put(ConstantNF.SIRET.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_SIRET));
            json.put(ConstantNF.APE.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_APE));
            json.put(ConstantNF.CODE_TVA.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_TVA));
            // The operator is the seller's full name, and the client count is fixed at 1 for an
            // invoice.
            json.put(ConstantNF.NOM_OPERATEUR.toString(), getVendeur().getNomComplet());
            json.put(ConstantNF.NB_CLIENTS.toString(), 1);

            // Reached only when every put succeeded; on a JSONException the warning is logged and
            // the norme column keeps its previous value.
            setData(NORME, json);
        } catch(JSONException e){
            Log_Dev.nf.w(getClass(), "initNormeNFDatas", "Problème lors de la génération du JSON de norme " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void validateNFDatas() {
        // Does nothing when legislation is inactive; otherwise initNorme fills the NF data on this
        // invoice and save persists it right away.
        if(Legislation.isActive()){
            Legislation.getInstance().initNorme(this);
            save();
        }
    }

    @Override
    public SignatureDuplicataDoc getSignatureDuplicata(DuplicataNF duplicata) {
        return new SignatureDuplicataFacture(duplicata);
    }

    @Override
    public SignatureDoc generateSignature(ModelNF enteteNF) {
        return new SignatureFacture(enteteNF);
    }

    @Override
    public ModelNF generateEntete(Context context) {
        // The header is built from this invoice alone; the context argument is not used.
        return new FactureEntete(this, false);
    }

    @Override
    public String getPrefixeTable() {
        // Same value as NF_TABLE_NAME.
        return "facture";
    }

    @Override
    public String getEvtModelName() {
        return EVT_MODEL_NAME;
    }

    public boolean isFromVenteLocal() {
        // A sale matches on either its uuid or its barcode, and both values are escaped before
        // being placed into the query.
        String sqlVente = "SELECT 1 FROM ventes WHERE uuid_lm = " + SQLUtils.sqlEscapeString(getDataAsString(VENTE_UUID)) + " OR code_barre = " + SQLUtils.sqlEscapeString(getDataAsString(VENTE_CODE_BARRE));
        // True only when the query yields 1, which is what SELECT 1 returns for a matching ventes
        // row.
        return QueryExecutor.rawSelectInt(sqlVente) == 1;
    }

    /**
     * Each status holds a string resource id; getIdentifiant returns that id, and
     * getDisplayableLib gives the same localized text as getName.
     */
    public enum FactureStatus implements withDisplayableLib {
        brouillon(R.string.doc_state_brouillon),
        validee(R.string.doc_state_validated),
        annule(R.string.doc_state_cancel);

        private int id;

        FactureStatus(int id) {
            this.id = id;
        }

        public String getName(Context context) {
            return CommonsCore.getResourceString(context, id);
        }

        @Override
        public int getIdentifiant() {
            return id;
        }

        @Override
        public String getDisplayableLib(Context context) {
            return getName(context);
        }

        // Unknown or missing values fall back to validee
        public static FactureStatus get(String name) {
            try {
                // valueOf is case sensitive, so only the exact names brouillon, validee and annule
                // match; "ANNULE", for example, lands in the catch and gives validee.
                return FactureStatus.valueOf(name);
            } catch (Exception e) {
                return validee;
            }
        }
    }

    /**
     * Ticket wrapper for invoices, which differs from the parent only in how it picks its ticket
     * model.
     */
    public static class LMBFactureWrapperNew extends fr.zalritia.core.printer.wrappers.document.LMBDocumentWrapperNew {

        public LMBFactureWrapperNew(LMDocument document, LMBImpression.TypeImpressions typeImpression, boolean isDuplicata, int qteDuplicata, @Nullable LMBImpressionTicketModele modele, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
            super(document, typeImpression, isDuplicata, qteDuplicata, modele, motifDuplicataGetter);
        }

        @Override
        protected LMBImpressionTicketModele getTicketModele(){
            // A model that was supplied is used as is; otherwise the invoice model from
            // TicketModelManager is used.
            if(lmbImpressionTicketModele != null){
                return lmbImpressionTicketModele;
            } else {
                return TicketModelManager.getInstance().getFactureModele();
            }
        }
    }
}
