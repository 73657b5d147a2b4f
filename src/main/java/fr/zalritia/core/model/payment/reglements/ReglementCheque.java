/*
 * Models a cheque payment as a ticket payment that keeps the cheque number, bank, holder and due
 * date in its extras. The number is also the reference returned by getRefForNF. The other
 * constants are keys for prompt and validity-check settings.
 */
package fr.zalritia.core.model.payment.reglements;

import android.content.Context;
import android.os.Parcel;

import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ReglementCheque extends ReglementTicket {

    public static final String PORTER = "porteur";
    public static final String DATE = "date_echeance";
    public static final String BANK_NBR = "banque";
    public static final String CHEQ_NBR = "num_cheque";
    public static final String DEMANDER_INFOS_CHEQUE = "demander_infos_cheque";
    public static final String CONTROLE_VALIDITE_CHEQUE = "controle_validite_cheque";
    public static final String MESSAGE_CONTROLE_IMPOSSIBLE = "message_controle_impossible";
    public static final String AUTORISER_FORCAGE_CHEQUE = "autoriser_forcage_cheque";
    public static final String DEMANDER_ECHEANCE = "demander_echeance";
    public static final String MESSAGE_FORCAGE_CHEQUE = "message_forcage_cheque";


    public ReglementCheque(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode,jsonObject);
    }

    /**
     * Blank arguments are not stored, so the key stays absent instead of holding an empty string;
     * for example, a null banque leaves no banque extra.
     */
    public ReglementCheque(ReglementMode reglementMode, BigDecimal amount, String numero, String banque, String porteur, String dateEcheance) {
        super(reglementMode,amount);
        if(StringUtils.isNotBlank(numero)){
            setExtra(CHEQ_NBR,numero);
        }
        if(StringUtils.isNotBlank(banque)){
            setExtra(BANK_NBR,banque);
        }
        if(StringUtils.isNotBlank(porteur)){
            setExtra(PORTER,porteur);
        }
        if(StringUtils.isNotBlank(dateEcheance)){
            setExtra(DATE,dateEcheance);
        }
    }

    /**
     * Reads num_cheque. When no number was entered, it returns what GetterUtil.getString gives for
     * an absent value.
     */
    public String getNumero() {
        return GetterUtil.getString(getExtra(CHEQ_NBR));
    }

    /**
     * The cheque number is this payment's reference, so a cheque saved without one has only that
     * default as its reference.
     */
    @Override
    public String getRefForNF(Context c){
        return getNumero();
    }

    protected ReglementCheque(Parcel in) {
        super(in);
    }

    public static final Creator<ReglementCheque> CREATOR = new Creator<ReglementCheque>() {
        @Override
        public ReglementCheque createFromParcel(Parcel in) {
            return new ReglementCheque(in);
        }

        @Override
        public ReglementCheque[] newArray(int size) {
            return new ReglementCheque[size];
        }
    };

    @Override
    public String getReglementIdGL(){
        return "2000";
    }

}
