/*
 * Base type for a line that belongs to a document. It keeps the owning document's id and,
 * optionally, the document object itself. Parcelling writes the key and then idDocument, and
 * LMBDocLine(Parcel) reads them back in that order, so subclasses call super.writeToParcel and
 * super(in) before handling their own fields. Seller and client lookups use the attached document
 * first, then a raw query on the table and key column that the subclass names. NFUtils holds
 * static helpers that each put one field into a norm JSON object, using ConstantNF names as keys.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaContent;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LMBDocLine extends LMBMetaContent implements Parcelable, Cloneable {

    /**
     * Id of the owning document. getClientID returns 0 when this is 0 or negative, and getVendeur
     * queries the database only when it is positive.
     */
    protected long idDocument;
    /**
     * Optional in-memory owning document; when it is set, getVendeur and getClientID read from it
     * instead of querying. It is not written to the parcel, so it is null after unparcelling.
     */
    protected LMDocument document;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Key value first, then idDocument; LMBDocLine(Parcel) reads the same two longs in the
        // same order.
        dest.writeLong(getKeyValue());
        dest.writeLong(this.idDocument);
    }

    public LMBDocLine(long idDocument, JSONObject data){
        super(data);
        this.idDocument = idDocument;
    }


    protected LMBDocLine(Parcel in) {
        super();
        setKeyValue(in.readLong());
        this.idDocument = in.readLong();
    }

    protected LMBDocLine(long idDocument) {
        super();
        this.idDocument = idDocument;
    }

    public long getIdDocument() {
        return idDocument;
    }

    /**
     * Keeps only entries that are LMBDocLine instances and drops any other Parcelable without
     * notice; null or empty input gives a new empty list, never null.
     */
    public static List<LMBDocLine> parcelableArrayToDocLineTypedList(Parcelable[] parcelables) {
        if (parcelables != null && parcelables.length != 0) {
            List<LMBDocLine> result = new ArrayList<>(parcelables.length);
            for (int i = 0; i < parcelables.length; i++) {
                Parcelable cur = parcelables[i];
                if (cur instanceof LMBDocLine) {
                    result.add(((LMBDocLine) cur));
                }
            }
            return result;
        } else {
            return new ArrayList<>(0);
        }
    }

    public void addSource(LMDocument.SourceAddArticle source) {
    }


    /**
     * Parses nf as JSON and reads its GDH field; when nf is not valid JSON, a warning is logged
     * and the empty string is returned.
     */
    public String getGDH(String nf) {
        String gdh = "";

        try {
            JSONObject jsonObject = new JSONObject(nf);
            gdh = GetterUtil.getString(jsonObject, ConstantNF.GDH.toString());
        } catch (JSONException e) {
            Log_Dev.nf.w(getClass(), "getGDH", "Erreur getGDH : " + e.getMessage(), e);
        }

        return gdh;
    }

    /**
     * Default for lines without a quantity; subclasses that carry one override it.
     */
    public BigDecimal getQuantity() {
        return BigDecimal.ZERO;
    }

    protected abstract String getSqlKeyNameDocument();

    public abstract String getSqlTableDocument();

    public void setIdDocument(long idDocument) {
        this.idDocument = idDocument;
    }

    /**
     * Also overwrites idDocument with the document's key so the two stay in step; document must be
     * non-null because it is dereferenced.
     */
    public void setDocument(LMDocument document) {
        this.idDocument = document.getKeyValue();
        this.document = document;
    }

    public LMDocument getDocument() {
        return document;
    }

    /**
     * Tries the attached document's seller, then (only when idDocument > 0) loads id_vendeur from
     * the subclass's document table, and finally the current seller from VendeurHolder. Any
     * exception from the query is printed and the lookup falls through. Example: no document and
     * idDocument 0 skips the query and returns the current seller.
     */
    public LMBVendeur getVendeur() {
        if (document != null) {
            return document.getVendeur();
        }
        if (this.idDocument > 0) {
            try {
                String query = "SELECT " + "id_vendeur" + " FROM " + getSqlTableDocument()
                        + " WHERE " + getSqlKeyNameDocument() + " = " + idDocument;

                long vendeurId = GetterUtil.getLong(QueryExecutor.rawSelectValue(query));
                LMBVendeur vendeur = UIFront.getById(LMBVendeur.class, vendeurId);
                if (vendeur != null) return vendeur;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return VendeurHolder.getInstance().getCurrent();
    }

    /**
     * Builds a blank document of that type only to read its table name; the key-name variant below
     * works the same way.
     */
    public static String getSqlTableDocument(String docType) {
        LMDocument doc = DocumentUtils.docTypeToBlankDocument(docType);
        return doc.getSQLTable();
    }

    public static String getSqlKeyNameDocument(String docType) {
        LMDocument doc = DocumentUtils.docTypeToBlankDocument(docType);
        return doc.getKeyName();
    }

    @Override
    public Map<String, Object> getMapForPersistency() {
        Map<String, Object> map = new HashMap<>();
        map.put(getSqlKeyNameDocument(), idDocument);
        return map;
    }

    /**
     * Each helper changes the JSON object it is given and throws JSONException if the put fails.
     */
    public static class NFUtils {

        public static JSONObject getNorme(String norme) throws JSONException {
            // A null or blank string gives a new empty object; any other string is parsed and
            // throws JSONException if it is not valid JSON.
            return StringUtils.isNotBlank(norme) ? new JSONObjectParcelable(norme) : new JSONObjectParcelable();
        }

        public static void addCodeTarif(JSONObject normeJSON, long codeTarif) throws JSONException  {
            normeJSON.put(ConstantNF.CODE_TARIF.toString(), codeTarif);
        }

        public static void addTypeOp(JSONObject normeJSON, String typeOp) throws JSONException {
            normeJSON.put(ConstantNF.TYPE_OP.toString(), typeOp);
        }
        public static void addCodeOp(JSONObject normeJSON, String typeOp) throws JSONException {
            normeJSON.put(ConstantNF.CODE_OP.toString(), typeOp);
        }

        public static void addNormeName(JSONObject normeJSON, String key) throws JSONException  {
            normeJSON.put(key, "NF525");
        }

        public static void addCodeOperateur(JSONObject normeJSON, LMBVendeur vendeur) throws JSONException  {
            normeJSON.put(ConstantNF.CODE_OPERATEUR.toString(), vendeur.getNomComplet());
        }

        public static void addGDH(JSONObject normeJSON) throws JSONException {
            // Searches the whole serialized text for the key name; if that text appears anywhere
            // in the object, no timestamp is added, so an existing GDH is never replaced.
            if(!normeJSON.toString().contains(ConstantNF.GDH.toString())) {
                normeJSON.put(ConstantNF.GDH.toString(), SignatureNF.NF_DATE_FORMATER.format(Calendar.getInstance().getTime()));
            }
        }

        public static void addCodeCentreProfit(JSONObject normeJSON) throws JSONException  {
            String codeCentreProfit = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.COMPANY_CODE_CENTRE_PROFIT);
            normeJSON.put(ConstantNF.CODE_CENTRE_PROFIT.toString(), codeCentreProfit);
        }

        public static void addCodeCaisse(JSONObject normeJSON) throws JSONException {
            // When no cash drawer is available, the code field is simply not added.
            LMBTiroirCaisse tiroirCaisse = TerminalCaisseHolder.getInstance().getTiroirCaisse();
            if(tiroirCaisse != null) {
                normeJSON.put(ConstantNF.CODE_CAISSE.toString(), tiroirCaisse.getKeyValue());
            }
        }

    }

    public LMBArticle getArticle() {
        return null;
    }
    public DetailsQte getDetailsQte() {
        return null;
    }

    public boolean containsOperationCCM(String codeOperation) {
        return false;
    }

    public abstract boolean isSameAs(LMBDocLine other, boolean quiet);

    public void initContenuNF(LinkedHashMap<ConstantNF, String> contenu){}

    /**
     * Returns the attached document's client id when there is one. Otherwise it returns 0 for an
     * id of 0 or less, and reads id_client from the document table for a positive id.
     */
    public long getClientID(){
        if(getDocument() != null){
            return getDocument().getIdClient();
        }
        long idDoc = getIdDocument();
        if(idDoc <= 0){
            return 0;
        }
        String query =  "SELECT id_client FROM "+getSqlTableDocument()+" WHERE "+getSqlKeyNameDocument()+" = "+idDoc;
        return QueryExecutor.rawSelectLong(query);
    }

    public boolean isTestDocLine(){
        return false;
    }
}
