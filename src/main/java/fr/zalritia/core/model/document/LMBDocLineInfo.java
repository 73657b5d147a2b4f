/*
 * Free-text document line holding an info text and a commentaire, attached to a document of any
 * type. The document's type string is kept in the line's data map under type_doc and is used to
 * resolve the parent table and key. The persistence map carries both texts and the norme JSON,
 * which is refreshed through Legislation when that is active. The EDI map reuses the persistence
 * map and adds a line-type marker. Deleting negates the stored document id instead of removing the
 * row. Parcelling carries the texts and the type, but not the norme.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.DocContentNormeNFBehavior;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBDocLineInfo extends LMBDocLine implements DocContentNormeNFBehavior {

    public static final String SQL_TABLE = "doc_lines_infos";
    public static final String PRIMARY = "id_doc_line_info";

    private String information;
    private String extraInformation;

    public static final String ID_DOC = "id_doc";
    public static final String TYPE_DOC = "type_doc";

    @Override
    public String getSqlTableName() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    public static final String INFO = "info";
    public static final String COMMENTAIRE = "commentaire";
    public static final String NORME = "norme";

    /**
     * Reads the texts and the norme from the keys "info", "commentaire" and "norme"; what a
     * missing key yields depends on GetterUtil.
     */
    public LMBDocLineInfo(LMBAbstractDocument doc, JSONObject jsonObject){
        super(doc.getKeyValue());
        information = GetterUtil.getString(jsonObject, INFO);
        extraInformation = GetterUtil.getString(jsonObject, COMMENTAIRE);
        norme = GetterUtil.getJson(jsonObject, NORME);
        setData(TYPE_DOC, doc.getDocTypeString());
    }

    @Override
    public Map<String, Object> getMapForPersistency() {
        // Starts from getMap() and adds both texts and the norme. When legislation is active, the
        // norme is refreshed first, so the stored value reflects that refresh.
        Map<String, Object> map = getMap();
        map.put(INFO, information);
        map.put(COMMENTAIRE, extraInformation);
        if(Legislation.isActive()) Legislation.getInstance().initNorme(this);
        map.put(NORME, norme);
        return map;
    }

    @Override
    public void insertRowInDatabase() {}

    @Override
    public void updateRowInDatabase() {}

    @Override
    public Map<String, Object> getSubMapForEDI() {
        // A new HashMap, so the "type_of_line" marker goes into a copy. Calling
        // getMapForPersistency here also refreshes the norme when legislation is active.
        Map<String, Object> map = new HashMap<>(getMapForPersistency());
        map.put("type_of_line", "information");
        return map;
    }

    /**
     * Leaves norme null until initNormeNFDatas or setNorme sets it.
     */
    public LMBDocLineInfo (LMBAbstractDocument doc, String information, String extraInformation){
        super(doc.getKeyValue());
        this.information = information;
        this.extraInformation = extraInformation;
        setData(TYPE_DOC, doc.getDocTypeString());
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public void setExtraInformation(String extraInformation) {
        this.extraInformation = extraInformation;
    }

    public String getInformation() {
        return information;
    }

    public String getExtraInformation() {
        return extraInformation;
    }

    /**
     * Reads id_doc as an int; after deleteRowInDatabase the stored value is negative.
     */
    public int getIdDoc(){
        return getDataAsInt(ID_DOC);
    }

    public void setIdDoc(Object id){
        this.setData(ID_DOC, id);
    }

    public String getTypeDoc(){
        return getDataAsString(TYPE_DOC);
    }


    @Override
    public void initContenuNF(LinkedHashMap<ConstantNF, String> mapDatas) {}


    /*=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=
    NORMES
    =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*/

        private JSONObject norme;

        /**
         * Builds a lighter norme than the invoice line, with no tariff or operation codes: only
         * the name "norme", the operator, GDH, profit-centre and caisse codes. On JSONException it
         * logs and keeps what was already added.
         */
        @Override
        public void initNormeNFDatas() {
            try {
                norme = LMBDocLine.NFUtils.getNorme(getNorme());
                LMBDocLine.NFUtils.addNormeName(norme, NORME);
                LMBDocLine.NFUtils.addCodeOperateur(norme, getVendeur());
                LMBDocLine.NFUtils.addGDH(norme);
                LMBDocLine.NFUtils.addCodeCentreProfit(norme);
                LMBDocLine.NFUtils.addCodeCaisse(norme);
            } catch (JSONException e) {
                Log_Dev.nf.w(getClass(), "initNormeNFDatas", "Problème lors de la génération du JSON de norme " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public String getNorme() {
            return norme != null? norme.toString() : "";
        }

        /**
         * The operation type is "info", the same string as the INFO key.
         */
        @Override
        public String getTypeOp() {
            return INFO;
        }

    /**
     * Equal only to another info line with the same two texts, compared null-safely; modePrix is
     * not used.
     */
    @Override
    public boolean isSameAs(LMBDocLine docLine, boolean modePrix) {
        if(docLine instanceof LMBDocLineInfo)
            return StringUtils.equals(information, ((LMBDocLineInfo)docLine).getInformation()) && StringUtils.equals(extraInformation, ((LMBDocLineInfo)docLine).getExtraInformation());
        return false;
    }

    @Override
    public void deleteRowInDatabase() {
        // The concatenation builds "SET id_doc = -id_doc", which negates the parent id. The row
        // stays in the table but no longer matches its document.
        QueryExecutor.rawQuery("UPDATE " + SQL_TABLE + " SET id_doc = -"+ID_DOC+" WHERE " + PRIMARY + " = " + getKeyValue());
    }

    @Override
    public String getSqlTableDocument() {
        // The table is resolved from type_doc, which every constructor shown here sets.
        return getSqlTableDocument(getTypeDoc());
    }

    @Override
    protected String getSqlKeyNameDocument() {
        return getSqlKeyNameDocument(getTypeDoc());
    }

    /*=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=
    OTHER
    =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=*/

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in this order: parent state, information, extraInformation, type string. The
        // Parcel constructor must read them back in the same order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.information);
        dest.writeString(this.extraInformation);
        dest.writeString(this.getTypeDoc());
    }

    protected LMBDocLineInfo(Parcel in) {
        super(in);
        this.information = in.readString();
        this.extraInformation = in.readString();
        this.setData(TYPE_DOC, in.readString());
    }

    public static final Parcelable.Creator<LMBDocLineInfo> CREATOR = new Parcelable.Creator<LMBDocLineInfo>() {
        @Override
        public LMBDocLineInfo createFromParcel(Parcel source) {
            return new LMBDocLineInfo(source);
        }

        @Override
        public LMBDocLineInfo[] newArray(int size) {
            return new LMBDocLineInfo[size];
        }
    };

    public void setNorme(JSONObject norme) {
        this.norme = norme;
    }

}
