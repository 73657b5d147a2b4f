/*
 * Persists payment records in the reglements table as column maps. Three constructors fill a row
 * from an in-memory payment, from a cash-control entry tied to a given drawer, or from a payment
 * together with the document it settles. Rows built without a document get -1 for client, user and
 * document ids and an empty document type. The document constructor then overwrites those values.
 * Accessors read typed values back, the currency is loaded once and cached, and infos_supp is kept
 * as JSON that is parsed again on each read and rewritten on each addition.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.caisse.ControleReglement;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBReglements extends LMBMetaModel {

    public static final String SQL_TABLE = "reglements";
    public static final String PRIMARY = "id_reglement";

    public static final String UUID_REGLEMENT = "uuid_reglement";
    public static final String ID_REGLEMENT_TYPE = "id_reglement_type";
    public static final String ID_REGLEMENT_MODE = "id_reglement_mode";
    public static final String LIB = "lib";
    public static final String ABREV = "abrev";
    public static final String ID_CLIENT = "id_client";
    public static final String ID_USER = "id_user";
    public static final String DATE_REGLEMENT = "date_reglement";
    public static final String MONTANT = "montant";
    public static final String MONTANT_DEVISE = "montant_devise";
    public static final String ID_DEVISE = "id_devise";
    public static final String TAUX_CONVERSION = "taux_conversion";
    public static final String INFOS_SUPP = "infos_supp";
    public static final String ID_DOC = "id_doc";
    public static final String TYPE_DOC = "type_doc";
    public static final String ID_CAISSE_TIROIR = "id_caisse_tiroir";
    public static final String TMP_ID_CAISSE_CONTROLE = "tmp_id_caisse_controle";

    /**
     * Filled on the first getDevise call and reused by later calls.
     */
    private LMBDevise devise;

    public LMBReglements(HashMap<String, Object> data) {
        super(data);
    }

    /**
     * Copies the payment's identity, type, mode, labels, date, amounts and currency data. Its
     * extras map is serialized to JSON through mapToJSON. Client, user and document ids start at
     * -1 and the document type at "", as placeholders until a document is known.
     */
    public LMBReglements(Reglement reglement) {
        setData(UUID_REGLEMENT, reglement.getLmUuid());

        setData(ID_REGLEMENT_TYPE, reglement.getReglementType().getKeyValue());

        setData(ID_REGLEMENT_MODE, reglement.getReglementMode().getKeyValue());
        setData(LIB, reglement.getLibelle());
        setData(ABREV, reglement.getAbrev());
        setData(ID_CLIENT, -1);
        setData(ID_USER, -1);
        setData(DATE_REGLEMENT, reglement.getDateAjoutPayment());
        setData(MONTANT, reglement.getAmount());
        setData(MONTANT_DEVISE, reglement.getAmountDevise());
        setData(ID_DEVISE, reglement.getDevise().getKeyValue());
        setData(TAUX_CONVERSION, reglement.getDevise().getTauxChange());
        setData(INFOS_SUPP, JsonUtils.mapToJSON(reglement.getExtras()));
        setData(ID_DOC, -1);
        setData(TYPE_DOC, "");
        setData(ID_CAISSE_TIROIR, reglement.getIdTiroirCaisse());
    }

    /**
     * The date is the current time in the request format. Both amount columns get the same
     * montant, the rate comes from the entry's currency, and the drawer comes from the argument.
     * Mode, lib, abrev and infos_supp are not set here.
     */
    public LMBReglements(ControleReglement reglement, long id_caisse_tiroir) {
        setData(UUID_REGLEMENT, reglement.getUuidReglement());

        setData(ID_REGLEMENT_TYPE, reglement.getReglementTypeID());
        setData(ID_CLIENT, -1);
        setData(ID_USER, -1);
        setData(DATE_REGLEMENT, LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        setData(MONTANT, reglement.getMontant());
        setData(MONTANT_DEVISE, reglement.getMontant());
        setData(ID_DEVISE, reglement.getDeviseID());
        setData(TAUX_CONVERSION, reglement.getDevise().getTauxChange());
        setData(ID_DOC, -1);
        setData(TYPE_DOC, "");
        setData(ID_CAISSE_TIROIR, id_caisse_tiroir);
    }

    /**
     * Runs the payment constructor first, then replaces its -1 and "" placeholders with the
     * document's client, seller, key and type string.
     */
    public LMBReglements(LMDocument document, Reglement reglement) {
        this(reglement);
        setData(ID_CLIENT, document.getIdClient());
        setData(ID_USER, document.getIdVendeur());
        setData(ID_DOC, document.getKeyValue());
        setData(TYPE_DOC, document.getDocTypeString());
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    public Long getIdDevise() {
        return getDataAsLong(LMBReglements.ID_DEVISE);
    }

    public void setIdDevise(long id_devise) {
        setData(LMBReglements.ID_DEVISE, id_devise);
    }

    public Long getIdReglementType() {
        return getDataAsLong(LMBReglements.ID_REGLEMENT_TYPE);
    }

    /**
     * Looks the currency up by the stored id only once, then keeps returning the cached instance.
     */
    public LMBDevise getDevise() {
        if (devise == null) {
            devise = UIFront.getById(LMBDevise.class, getIdDevise());
        }
        return devise;
    }

    public String getUUID() {
        return getDataAsString(UUID_REGLEMENT);
    }

    public BigDecimal getMontant() {
        return getDataAsBigDecimal(MONTANT);
    }

    public BigDecimal getMontantDevise() {
        return getDataAsBigDecimal(MONTANT_DEVISE);
    }

    public void setMontantDevise(BigDecimal montant) {
        setData(MONTANT_DEVISE, montant);
    }

    public String getDate() {
        return getDataAsString(DATE_REGLEMENT);
    }

    /**
     * Resolves the stored type id through ReglementType and asks that type whether it is a cheque.
     */
    public boolean isCheque() {
        return ReglementType.get(getIdReglementType()).isCheque();
    }

    /**
     * Parses the stored text every time. Content that fails to parse gives an empty object, so
     * callers always get an object, but editing it changes nothing until it is stored again.
     */
    public JSONObject getInfosSupp() {
        JSONObject result = null;
        try {
            result = new JSONObject(getDataAsString(INFOS_SUPP));
        } catch (JSONException e) {
            result = new JSONObject();
        }
        return result;
    }

    public Object getInfoSupp(String key) {
        return Utils.JSONUtils.get(getInfosSupp(), key);
    }

    /**
     * Read-modify-write on the JSON: parse the current value, add the key, and store the object
     * back. For example, {"a":1} with addInfoSupp("b", 2) becomes {"a":1,"b":2}.
     */
    public void addInfoSupp(String key, Object value) {
        JSONObject infosSupp = getInfosSupp();
        Utils.JSONUtils.put(infosSupp, key, value);
        setData(INFOS_SUPP, infosSupp);
    }

    /**
     * Sixteen persisted columns; tmp_id_caisse_controle is declared but is not among them.
     */
    @Override
    public String[] getDBModel() {
        return new String[]{
                UUID_REGLEMENT,
                ID_REGLEMENT_TYPE,
                ID_REGLEMENT_MODE,
                LIB,
                ABREV,
                ID_CLIENT,
                ID_USER,
                DATE_REGLEMENT,
                MONTANT,
                MONTANT_DEVISE,
                ID_DEVISE,
                TAUX_CONVERSION,
                INFOS_SUPP,
                ID_DOC,
                TYPE_DOC,
                ID_CAISSE_TIROIR
        };
    }

    /**
     * Logs the full column map as JSON after the base class has handled the new id.
     */
    @Override
    public void onSaved(long id) {
        super.onSaved(id);
        Log_Dev.reglement.d(LMBReglements.class, "onSaved", JsonUtils.mapToJSON(getParams()).toString());
    }

    public LMBReglements(){}

    protected LMBReglements(Parcel in) {
        super(in);
    }


    /**
     * Only delegates, so the parcel holds what the base class writes, and the protected
     * constructor reads it back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Recreates instances through the protected parcel constructor, matching the delegating
     * writeToParcel.
     */
    public static final Creator<LMBReglements> CREATOR = new Creator<LMBReglements>() {
        @Override
        public LMBReglements createFromParcel(Parcel source) {
            return new LMBReglements(source);
        }

        @Override
        public LMBReglements[] newArray(int size) {
            return new LMBReglements[size];
        }
    };
}
