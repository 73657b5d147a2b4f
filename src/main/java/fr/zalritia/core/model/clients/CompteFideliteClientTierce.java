/*
 * Holds a client account's points balance, its cumulative gained and spent points and its purchase
 * vouchers, built from a JSON object and passable between Android components as a Parcelable. The
 * JSON constructor reads each scalar field through GetterUtil, then turns the coupons array into
 * BonAchat objects while summing their amounts into couponsValue. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, because Parcel data carries no field
 * names.
 */
package fr.zalritia.core.model.clients;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.payment.BonAchat;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompteFideliteClientTierce implements Parcelable {

    private final long idCompte;
    private String numFidelite;
    private final long idClient;
    private final BigDecimal nbPoints;
    private final BigDecimal cumulGainPoints;
    private final BigDecimal cumulDepensesPoints;
    private final List<BonAchat> coupons;
    private JSONObject modele;
    private BigDecimal couponsValue;

    public static final String NUMERO_FIDELITE = "numero_fidelite";

    public CompteFideliteClientTierce(JSONObject specs) {
        modele = specs;
        idCompte = GetterUtil.getLong(specs, "id");
        numFidelite = GetterUtil.getString(specs, "numero_fidelite");
        idClient = GetterUtil.getLong(specs, "id_client");
        nbPoints = GetterUtil.getBigDecimal(specs, "solde_points");
        cumulGainPoints = GetterUtil.getBigDecimal(specs, "cumul_gain_points");
        cumulDepensesPoints = GetterUtil.getBigDecimal(specs, "cumul_depenses_points");
        // This call is what sets couponsValue, and Java does not allow a final field to be
        // assigned from a helper method, which is why couponsValue is not final.
        coupons = getBonAchatFrom(specs);
    }

    /**
     * Builds one BonAchat per element of the coupons array, in array order, and adds each montant
     * to couponsValue. For example, amounts 5.00 and 2.50 give two vouchers and a couponsValue of
     * 7.50. An empty array leaves the list empty and couponsValue at zero.
     */
    private List<BonAchat> getBonAchatFrom(JSONObject specs) {
        List<BonAchat> toRet = new ArrayList<>();
        couponsValue = BigDecimal.ZERO;
        JSONArray jsCoupons = GetterUtil.getJsonArray(specs, "coupons");
        for(int cpt = 0; cpt < jsCoupons.length(); cpt++){
            JSONObject specCoupon = Utils.JSONUtils.getJSONObject(jsCoupons, cpt);
            String barCode = GetterUtil.getString(specCoupon, "barcode");
            BigDecimal value = GetterUtil.getBigDecimal(specCoupon, "montant");

            couponsValue = couponsValue.add(value);
            toRet.add(new BonAchat(barCode, value));
        }
        return toRet;
    }

    public String getNumFidelite() {
        return numFidelite;
    }

    public void setNumFidelite(String numeroFidelite) {
        this.numFidelite = numeroFidelite;
    }

    public BigDecimal getNbPoints() {
        return nbPoints;
    }

    public BigDecimal getCumulGainPoints() {
        return cumulGainPoints;
    }

    public BigDecimal getCumulDepensesPoints() {
        return cumulDepensesPoints;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it affect this account and
     * what writeToParcel sends.
     */
    public List<BonAchat> getBonsAchats() {
        return coupons;
    }

    public BigDecimal getCouponsValue() {
        return couponsValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(idCompte);
        dest.writeString(numFidelite);
        dest.writeLong(idClient);
        // The BigDecimal values go through Java serialization, so the Parcel constructor must cast
        // them back in this same sequence.
        dest.writeSerializable(nbPoints);
        dest.writeSerializable(cumulGainPoints);
        dest.writeSerializable(cumulDepensesPoints);
        dest.writeTypedList(coupons);
        // couponsValue is sent as stored rather than recomputed, so a rebuilt instance keeps the
        // total without going through getBonAchatFrom.
        dest.writeSerializable(couponsValue);
    }

    /**
     * Reads in writeToParcel order. modele stays null on an instance rebuilt from a Parcel.
     */
    protected CompteFideliteClientTierce(Parcel in) {
        idCompte = in.readLong();
        numFidelite = in.readString();
        idClient = in.readLong();
        nbPoints = (BigDecimal) in.readSerializable();
        cumulGainPoints = (BigDecimal) in.readSerializable();
        cumulDepensesPoints = (BigDecimal) in.readSerializable();
        // Reads the list back with BonAchat.CREATOR, pairing with the writeTypedList call in
        // writeToParcel.
        coupons = in.createTypedArrayList(BonAchat.CREATOR);
        couponsValue = (BigDecimal) in.readSerializable();
        Log_Dev.client.i(CompteFideliteClientTierce.class, "<init>.parcel");
    }

    /**
     * Android uses this to rebuild instances from a Parcel. newArray only allocates an array of
     * nulls.
     */
    public static final Creator<CompteFideliteClientTierce> CREATOR = new Creator<CompteFideliteClientTierce>() {
        @Override
        public CompteFideliteClientTierce createFromParcel(Parcel in) {
            return new CompteFideliteClientTierce(in);
        }

        @Override
        public CompteFideliteClientTierce[] newArray(int size) {
            return new CompteFideliteClientTierce[size];
        }
    };

    public long getIdClient() {
        return idClient;
    }
}
