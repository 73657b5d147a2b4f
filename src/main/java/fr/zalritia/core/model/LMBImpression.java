/*
 * Records each print, email, preview or postview of a wrapped ticket or document as a row of
 * historique_impressions, with every column value kept in the data map inherited through setData.
 * The static saveInfosImpression overloads all end in the eight-argument version. That version
 * builds the record from the wrapper, derives the print number, drops bitmap and signature images
 * from the ticket JSON, then saves and sends it. Static helpers read the table back:
 * getNbImpressionFor takes the highest numero_impression for an object and version, isDuplicata
 * and hasEntry turn that into a yes/no answer, and getTicketJSON returns the content of the first
 * print.
 */
package fr.zalritia.core.model;

import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LMBImpression extends LMBMetaModel implements WithLmUuid {

    public static final String SQL_TABLE = "historique_impressions";
    public static final String PRIMARY = "id_impression";

    public static final String TYPE_OBJET = "type_objet";
    public static final String JSON = "json";
    public static final String INFOS_SUPP = "infos_supp";

    public static final String UUID_LM_OBJET = "uuid_lm_objet";
    public static final String ID_VENDEUR = "id_vendeur";
    public static final String REF_DOC = "ref_doc";

    public static final String DATE = "date";
    public static final String VERSION = "version";
    public static final String NUMERO_IMPRESSION = "numero_impression";

    public static final String TYPE_DESTINATION = "type_destination"; //[impression,email,preview,postview]
    public static final String DETAIL_DESTINATION = "detail_destination";

    public static final String NORME = "norme";
    public static final String UUID_PRINTER = "uuid_printer";
    public static final String STATUT = "statut";
    /**
     * Held as a plain field rather than in the data map, so it is not one of the getDBModel
     * columns and only leaves this object through getMapForEDI.
     */
    private String codeBarreObjet = "";

    /**
     * Stored by name in type_destination through setTypeImpression.
     */
    public enum TypeImpressions{
        impression, email, preview, postview;

        public boolean isPreview() {
            return this == preview;
        }

        public boolean isPostview() {
            return this == postview;
        }
    }

    /**
     * The name is stored in statut, and isSuccess compares against impression_ok.
     */
    enum PrintingStatut{
        impression_ok, impression_ko;
    }

    public LMBImpression() {
    }

    /**
     * Fills type, object uuid, version, date, extra infos and the whole unfiltered ticket JSON
     * from the wrapper. A null wrapper type is stored as an empty string, which getTypeObjet later
     * maps to DUMMY. No seller, print number or status is set here, unlike in saveInfosImpression.
     */
    public LMBImpression(LMBWrapper wrapper) {
        setTypeObjet(wrapper.getTypeObjet() != null ? wrapper.getTypeObjet().name() : "");
        setUuidLMObjet(wrapper.getUuidObjet());
        setVersion(wrapper.getVersion());
        setDateNow();
        setTypeImpression(TypeImpressions.impression);
        setInfosSupp(wrapper.getInfosSupp());
        setData(JSON, wrapper.getJsonWrapper().getArray());
    }

    public void setTypeObjet(String typeObjet) {
        setData(TYPE_OBJET, typeObjet);
    }
    public void setUuidLMObjet(String uuidLMObjet) {
        setData(UUID_LM_OBJET, uuidLMObjet);
    }
    public String getUuidLMObjet() {
        return getDataAsString(UUID_LM_OBJET);
    }

    public void setCodeBarreObjet(String codeBarreObjet) {
        this.codeBarreObjet = codeBarreObjet;
    }

    public String getCodeBarreObjet() {
        return codeBarreObjet;
    }

    public void setVersion(Long version) {
        setData(VERSION, version);
    }
    public void setDate(String date) {
        setData(DATE, date);
    }
    public void setIdVendeur(long idVendeur) {
        // A value of -1 is only logged as an error; it is still stored.
        if(idVendeur == -1){
            Log_Dev.printers.e(LMBImpression.class, "setIdVendeur", "Création d'un historique_impressions avec id_vendeur = -1");
        }
        setData(ID_VENDEUR, idVendeur);
    }
    public void setTypeImpression(TypeImpressions typeImpression) {
        setData(TYPE_DESTINATION, typeImpression);
    }
    public void setDetailDestination(String detailDestination) {
        setData(DETAIL_DESTINATION, detailDestination);
    }
    public void setNumImpression(int numImpression) {
        setData(NUMERO_IMPRESSION, numImpression);
    }
    public void setNorme(String norme) {
        setData(NORME, norme);
    }

    /**
     * Stored names that are not WrapperType constants, such as the empty string, give DUMMY after
     * a warning instead of throwing, so printAgain still has a type to dispatch on.
     */
    public WrapperType getTypeObjet() {
        WrapperType result;
        try {
            result = WrapperType.valueOf(getDataAsString(TYPE_OBJET));
        } catch (IllegalArgumentException e) {
            Log_Dev.general.w(getClass(),"getTypeObject", getDataAsString(TYPE_OBJET));
            return WrapperType.DUMMY;
        }
        return result;
    }

    public void setInfosSupp(JSONObject infosSupp) {
        setData(INFOS_SUPP, infosSupp);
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
        return new String[]{
                TYPE_OBJET,
                UUID_LM_OBJET,
                DATE,
                ID_VENDEUR,
                NUMERO_IMPRESSION,
                TYPE_DESTINATION,
                DETAIL_DESTINATION,
                JSON,
                NORME,
                INFOS_SUPP,
                STATUT,
                UUID_PRINTER,
                REF_DOC,
                VERSION};
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    @Override
    public Map<String, Object> getMapForEDI() {
        Map<String, Object> result = super.getMapForEDI();
        // A blank barcode adds no code_barre_objet key to the EDI map.
        if(StringUtils.isNotBlank(getCodeBarreObjet())){
            result.put("code_barre_objet", getCodeBarreObjet());
        }
        return result;
    }

    @Override
    public String getEvtModelName() {
        return SQL_TABLE;
    }

    public void printAgain(GetResponse<Boolean> resp){
        // Reprinting is delegated to the reprint handler attached to the stored wrapper type.
        getTypeObjet().reprint.printAgain(this, resp);
    }

    public void setDateNow() {
        // Uses the same request formatter as the other date columns, so stored dates share one
        // format.
        setDate(LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
    }

    public void setVendeur(LMBVendeur currentVendeur) {
        setIdVendeur(currentVendeur.getKeyValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The whole data map is serialised after the parent's data; the Parcel constructor reads
        // it back in that same order.
        dest.writeSerializable(getAllDatas());
    }

    protected LMBImpression(Parcel in) {
        super(in);
        setDatas((HashMap) in.readSerializable());
    }

    public static final Parcelable.Creator<LMBImpression> CREATOR = new Parcelable.Creator<LMBImpression>() {
        @Override
        public LMBImpression createFromParcel(Parcel source) {
            return new LMBImpression(source);
        }

        @Override
        public LMBImpression[] newArray(int size) {
            return new LMBImpression[size];
        }
    };

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_IMPRESSIONS;
    }

    /**
     * The count is the highest stored numero_impression for this uuid and version, across every
     * object type and destination. Because failed prints are stored with number 0, they do not
     * raise it.
     */
    public static int getNbImpressionFor(String uuidLmObjet, Long version) {
        String maxField = "numero_impression";
        String from = " FROM "+SQL_TABLE+" WHERE "+UUID_LM_OBJET+" = " + DatabaseUtils.sqlEscapeString(uuidLmObjet) + " AND " + VERSION + " = " + version;
        return (int) QueryExecutor.getMax(maxField, from);
    }

    /**
     * Same maximum, limited to rows of one wrapper type.
     */
    public static int getNbImpressionFor(String uuidLmObjet, Long version, WrapperType wrapperType) {
        String maxField = "numero_impression";
        String from = " FROM "+SQL_TABLE+" WHERE "+UUID_LM_OBJET+" = " + DatabaseUtils.sqlEscapeString(uuidLmObjet) + " AND " + VERSION + " = " + version + " AND " + TYPE_OBJET + " = '" + wrapperType.name() + "'";
        return (int) QueryExecutor.getMax(maxField, from);
    }

    /**
     * Only documents implementing NormeNFBehavior with duplicata management turned on can be
     * duplicatas. For example, a first successful print stores number 1, so the next call sees a
     * maximum of 1 > 0 and returns true.
     */
    public static boolean isDuplicata(LMDocument document, Long version){
        if(!(document instanceof NormeNFBehavior)){
            return false;
        }
        return ((NormeNFBehavior) document).hasDuplicataManagement() && getNbImpressionFor(document.getLmUuid(), version) > 0;
    }

    /**
     * Checks version 1.
     */
    public static boolean isDuplicata(LMDocument doc){
        return isDuplicata(doc, 1L);
    }


    /**
     * The overloads below default the version to 1.
     */
    public static int getNbImpressionFor(WithLmUuid obj) {
        return getNbImpressionFor(obj.getLmUuid(), 1L);
    }
    public static int getNbImpressionFor(String uuidLmObjet) {
        return getNbImpressionFor(uuidLmObjet, 1L);
    }
    /**
     * Unlike the document overload, this skips the NF duplicata-management check, so any earlier
     * print of the version counts.
     */
    public static boolean isDuplicata(String uuidLmObjet, Long version) {
        return getNbImpressionFor(uuidLmObjet, version) > 0;
    }
    public static boolean isDuplicata(String uuidLmObjet) {
        return getNbImpressionFor(uuidLmObjet, 1L) > 0;
    }


    /**
     * Reads the JSON saved with the first print (numero_impression = 1) of this type, object and
     * version. When it was written by saveInfosImpression, bitmap and signature images were
     * already removed.
     */
    public static final JSONArray getTicketJSON(WrapperType type, String uuidLMObjet, Long version){
        //SELECT json FROM historique_impressions WHERE type_objet = "type_objet" AND uuid_lm_objet = "0fc79af0" AND numero_impression = 1 AND version = 1
        String query = "SELECT " + JSON + " FROM " + SQL_TABLE + " WHERE " + TYPE_OBJET + " = " + DatabaseUtils.sqlEscapeString(type.name())
                + " AND " + UUID_LM_OBJET + " = " + DatabaseUtils.sqlEscapeString(uuidLMObjet) + " AND " + NUMERO_IMPRESSION + " = 1"
                + " AND " + VERSION + " = " + version;
        String json = GetterUtil.getString(QueryExecutor.rawSelectValue(query));
        Log_Dev.ticket.d(LMBImpression.class, "getTicketJSON", "JSON : " + json);
        return GetterUtil.getJsonArray(json);
    }

    public boolean isSuccess() {
        // The enum name is used as a regex, but it has only letters and an underscore, so this
        // amounts to an exact match on impression_ok.
        return getDataAsString(STATUT).matches(PrintingStatut.impression_ok.name());
    }

    /**
     * Counts rows for the uuid and type, whatever their version, status or destination.
     */
    public static boolean hasEntry(LMDocument doc){
        return hasEntry(doc.getDocTypeString(), doc.getLmUuid());
    }

    public static boolean hasEntry(WrapperType type, String uuid){
        return hasEntry(type.name(), uuid);
    }

    public static boolean hasEntry(String type, String uuid){
        String uuidEscape = DatabaseUtils.sqlEscapeString(uuid);
        long count = QueryExecutor.getCountOf(SQL_TABLE, UUID_LM_OBJET + " = " + uuidEscape + " AND " + TYPE_OBJET + " = " + DatabaseUtils.sqlEscapeString(type));
        Log_Dev.printers.i(LMBImpression.class, "hasEntry", uuidEscape +" > Count : "+count);
        return count  > 0;
    }

    /**
     * True only for an ADDITION record whose order is cancelled or processed. If the order status
     * is missing or not a CmdStatus name, valueOf throws and the catch returns true.
     */
    public boolean isAdditionVenteValidee() {
        if (!getDataAsString(LMBImpression.TYPE_OBJET).equals(WrapperType.ADDITION.name())) {
            return false;
        }
        String cmdStatut = QueryExecutor.rawSelectValue("SELECT commande_statut FROM commandes"
                + " WHERE uuid_lm = " + DatabaseUtils.sqlEscapeString(getUuidLMObjet()));
        try {
            LMBCommande.CmdStatus statut = LMBCommande.CmdStatus.valueOf(cmdStatut);
            return (statut == LMBCommande.CmdStatus.annulee || statut == LMBCommande.CmdStatus.traitee);
        } catch (Exception e) {
            return true;
        }
    }


    /**
     * Passes a null ticketInfosNF, so the three-uuid-less overload below takes the uuid from the
     * wrapper and the count from the database.
     */
    public static void saveInfosImpression(LMBAbstractPrinter printer, final LMBWrapper wrapper, boolean success, LMBVendeur vendeur) {
        saveInfosImpression(printer, wrapper, null, TypeImpressions.impression, success, "", vendeur);
    }

    /**
     * Lets the caller give the uuid instead of taking it from the wrapper; the print number then
     * comes from the database.
     */
    public static void saveInfosImpression(LMBAbstractPrinter printer, final LMBWrapper wrapper, final String uuidObjet, boolean success, LMBVendeur vendeur) {
        saveInfosImpression(printer, wrapper, uuidObjet, null, TypeImpressions.impression, success, "", vendeur);
    }

    public static void saveInfosImpression(LMBAbstractPrinter printer, final LMBWrapper wrapper, TicketInfosNF ticketInfosNF, TypeImpressions typeImpression, boolean success, String signature, LMBVendeur vendeur) {
        saveInfosImpression(printer, wrapper, wrapper.getUuidObjet(), ticketInfosNF, typeImpression, success, signature, vendeur );
    }

    /**
     * Used without a printer: status is set as a success and no signature is stored.
     */
    public static void saveInfosImpression(final LMBWrapper wrapper, TypeImpressions typeImpressions, LMBVendeur vendeur) {
        saveInfosImpression(null, wrapper, wrapper.getUuidObjet(), null, typeImpressions, true, null, vendeur);
    }

    /**
     * DUMMY wrappers produce no record. Any exception is caught and logged, so a failed save does
     * not reach the printing caller.
     */
    public static void saveInfosImpression(LMBAbstractPrinter printer, final LMBWrapper wrapper, final String uuidObjet, TicketInfosNF ticketInfosNF, TypeImpressions typeImpression, boolean success, String signature, LMBVendeur vendeur) {
        if(!wrapper.getTypeObjet().equals(WrapperType.DUMMY)) {
            try {
                LMBImpression lmbImpression = new LMBImpression();
                String typeObjet = wrapper.getTypeObjet().name();
                String codeBarre = wrapper.getCodeBarreObjet();
                lmbImpression.setTypeObjet(typeObjet);
                lmbImpression.setVersion(wrapper.getVersion());
                lmbImpression.setUuidLMObjet(uuidObjet);
                lmbImpression.setCodeBarreObjet(codeBarre);
                lmbImpression.setDateNow();
                // Failed prints keep number 0. On success the number is the NF ticket's print
                // count plus 1 when ticketInfosNF is given (2 earlier prints give 3); otherwise it
                // is the database maximum for this uuid and version plus 1.
                int numeroImpression = 0;
                if(success){
                    numeroImpression = ticketInfosNF != null ? ticketInfosNF.getNbImpression() : getNbImpressionFor(uuidObjet, wrapper.getVersion());
                    numeroImpression = numeroImpression + 1;
                }
                lmbImpression.setNumImpression(numeroImpression);
                lmbImpression.setTypeImpression(typeImpression);
                lmbImpression.setDetailDestination(GetterUtil.getString(wrapper.getDetailDestination()));

                // Falls back to the current seller from VendeurHolder when none is passed.
                lmbImpression.setVendeur(vendeur != null ? vendeur : VendeurHolder.getCurrentVendeur());

                lmbImpression.setInfosSupp(wrapper.getInfosSupp());
                JSONArray json = wrapper.getJsonWrapper().getArray();
                JSONArray filteredJSON = new JSONArray();
                //Copie du ticket sans les images bitmap et signature (non enregistrée)
                for(int i = 0;i<json.length();i++){
                    JSONObject content = Utils.JSONUtils.getJSONObject(json, i);
                    String fonction = GetterUtil.getString(content, "fonction");
                    if(fonction.equals("Img")) {
                        JSONArray params = Utils.JSONUtils.getJSONArray(content, "params");
                        JSONObject param = Utils.JSONUtils.getJSONObject(params, 0);
                        String type = GetterUtil.getString(param, "type");
                        if (type.equals("bitmap") || type.equals("signature")) continue;
                    }
                    filteredJSON.put(content);

                }
                lmbImpression.setData(STATUT, success ? PrintingStatut.impression_ok.name() : PrintingStatut.impression_ko.name());
                // The printer is null for the preview/email overload, and then no printer uuid is
                // stored.
                if (printer != null) {
                    lmbImpression.setData(UUID_PRINTER, printer.getUUID());
                }
                lmbImpression.setData(REF_DOC, wrapper.getRefDoc());
                lmbImpression.setData(JSON, filteredJSON);
                // The norme column holds the signature only when it is not blank; otherwise the
                // empty object "{}" is stored.
                JSONObject norme = new JSONObject();
                if(StringUtils.isNotBlank(signature)){
                    norme.put(ConstantNF.SIGNATURE.toString(), signature);
                }
                lmbImpression.setNorme(norme.toString());

                lmbImpression.saveAndSend();
                Log_Dev.printers.i(LMBImpression.class, "saveInfosImpression", SQL_TABLE + " généré avec " + (success ? "succés" : "échec") + " : typeObjet = '" + typeObjet + "' uuidObjet = '" + uuidObjet + "' numImpression = '" + numeroImpression + "'.");
            } catch (Exception e) {
                Log_Dev.printers.e(LMBImpression.class, "saveInfosImpression", e);
            }
        }
    }
}
