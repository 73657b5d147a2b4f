/*
 * Models a mobile-money payment whose operation number and operator are kept in the extras. The
 * operator selects the accounting code through the Operateur enum, and unrecognised values map to
 * divers.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ReglementMobileMoney extends Reglement {

    public static final String NUMERO_OPERATION = "numero_operation";
    public static final String OPERATEUR = "operateur";


    public enum Operateur{
        /**
         * name is a display label and reglementId the code returned by getReglementIdGL; lyfpay
         * and divers carry an empty code.
         */
        lyfpay("LyfPay"),wechat("WeChat", "7640"),alipay("AliPay", "3350"),divers("");

        public String name, reglementId;

        Operateur(String code){
            this(code, "");
        }
        Operateur(String code, String reglementId){
            this.name = code;
            this.reglementId = reglementId;
        }

        /**
         * valueOf throws for null or for any text that is not a constant name, so such input,
         * including "unknown", yields divers.
         */
        public static Operateur get(String code){
            try {
                return Operateur.valueOf(code);
            }catch (Exception e){
                return divers;
            }
        }
    }

    public ReglementMobileMoney(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementMobileMoney(ReglementMode reglementMode, String numeroOperation, BigDecimal amount) {
        super(reglementMode, amount);
        setExtra(NUMERO_OPERATION, numeroOperation);
        // Stores the name() of the operator reported by the mode's params manager. Any failure
        // here, such as a params manager of another type, stores "unknown" instead.
        try{
            ReglementParamsManager.MobileMoneyParamsManager mobileMoneyParamsManager =  ((ReglementParamsManager.MobileMoneyParamsManager)reglementMode.getReglementParamsManager());
            setExtra(OPERATEUR, mobileMoneyParamsManager.getOperateur().name());
        }
        catch (Exception e) {
            setExtra(OPERATEUR, "unknown");
        }

    }

    public Operateur getOperateur(){
        return Operateur.get(GetterUtil.getString(getExtras(), OPERATEUR));
    }

    @Override
    public String getReglementIdGL() {
        // Example: an extra of "wechat" gives "7640", while "unknown" falls back to divers and
        // gives an empty string.
        return getOperateur().reglementId;
    }


    public String getNumeroOperation(){
        return GetterUtil.getString(getExtras(), NUMERO_OPERATION);
    }

    public String getMerchantNumber(){
        String mNumber =  GetterUtil.getString(getExtras(), "merchant_number");
        if(StringUtils.isBlank(mNumber)){
            mNumber = "YOUR_MERCHANT_NUMBER";
        }
        return mNumber;
    }

    ////////////////////////////////////////////////////////////////////////
    // Opérations sur les parcels
    ////////////////////////////////////////////////////////////////////////

    protected ReglementMobileMoney(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ReglementMobileMoney> CREATOR = new Parcelable.Creator<ReglementMobileMoney>() {
        @Override
        public ReglementMobileMoney createFromParcel(Parcel in) {
            return new ReglementMobileMoney(in);
        }

        @Override
        public ReglementMobileMoney[] newArray(int size) {
            return new ReglementMobileMoney[size];
        }
    };
}
