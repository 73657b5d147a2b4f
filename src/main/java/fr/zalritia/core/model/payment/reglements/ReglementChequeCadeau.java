/*
 * Models a gift-cheque payment whose details are read from fixed positions in its barcode. The
 * operator comes from six characters at offset 3, the validity date from six digits at offset 28,
 * and the amount from six digits at offset 38. canBeUsed chains these checks in order: operator
 * known, operator supported by the mode's CheqCadeauParamsManager, date present, date parseable,
 * date not past. It returns the first failing TicketStatut, or OK. The instance getOperateur
 * caches the matched operator and records its name as an extra, while the static variant does the
 * same lookup with no side effects.
 */
package fr.zalritia.core.model.payment.reglements;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.utils.DateUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ReglementChequeCadeau extends ReglementTicket {
    private final static String REF_OPERATEUR = "ref_operateur";
    /**
     * Start of the six-character amount field read by getMontantFromBarcode.
     */
    public static final int PRICE_BEGINNING_INDEX = 38;
    /**
     * The barcode must hold at least 34 characters for the date field to exist.
     */
    private static final int DATE_INDEX = 28, DATE_LENGHT = 6;
    private static final int TYPO_INDEX = 3, TYPO_LENGHT = 6;


    /**
     * Both constructors only delegate to ReglementTicket.
     */
    public ReglementChequeCadeau(ReglementMode reglementMode, JSONObject reglement_infos) {
        super(reglementMode, reglement_infos);
    }

    public ReglementChequeCadeau(ReglementMode reglementMode, BigDecimal montant) {
        super(reglementMode, montant);
    }

    /**
     * The code is the six-character value expected at TYPO_INDEX in the barcode. Entries with an
     * empty code are not expected to be matched by a six-character barcode field.
     */
    public static enum Operateurs {
        kyrielles("KYRIELLES","361444"),
        havas("HAVAS","361447"),
        ancv("ANCV",""),
        tir_groupe("TIR GROUPE", "361032"),
        pass("PASS CADEAU", "361438"),
        best("BEST", "360878"),
        cadhoc("CADHOC", "361445"),
        cadocheque("CADOCHEQUE", "361441"),
        kadeos("KADEOS", "361442"),
        culture("CULTURE", "361448"),
        ancien( "ANCIEN CHEQUES CEDEAUX","" ),
        autre("","");

        String lib;
        String code;

        Operateurs(String lib,String code) {
            this.lib = lib;
            this.code = code;
        }

        public String getLib() {
            return lib;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Cache for getOperateur, left null until a barcode yields a match.
     */
    private Operateurs operateurs;

    @Override
    public TicketStatut canBeUsed() {
        String codeBarre = getCodeBarreTicket();
        String motif = "["+codeBarre+"]\n";
        Operateurs operateur = getOperateur();
        // A null operator means the barcode was empty, too short or matched no code.
        if(operateur == null){
            Log_Dev.reglement.i(getClass(), "canBeUsed", motif + "Opérateur null");
            return TicketStatut.UNKNOW;
        }
        ReglementParamsManager.CheqCadeauParamsManager paramsManager = ((ReglementParamsManager.CheqCadeauParamsManager) reglementMode.getReglementParamsManager());
        // The ticket is rejected only when neither its own operator nor the catch-all autre is
        // supported, so supporting autre admits every operator.
        if(!paramsManager.support(operateur) && !paramsManager.support(Operateurs.autre)){
            // The list of supported operators is built only when info logging is enabled.
            if(Log_Dev.reglement.i()){
                String motifTmp = motif + "L'opérateur "+operateur+" n'est pas supporté : ";
                List<Operateurs> operateursList = paramsManager.getSupportedOperateurs();
                if(operateursList.isEmpty()){
                    motifTmp += "empty";
                } else {
                    for (Operateurs op : operateursList) {
                        motifTmp += "  - "+op.lib+" ["+op.code+"]\n";
                    }
                }
                Log_Dev.reglement.i(getClass(), "canBeUsed", motifTmp);
            }
            return TicketStatut.UNSUPORTED;
        }
        if(codeBarre.length() < DATE_INDEX+DATE_LENGHT){
            Log_Dev.reglement.i(getClass(), "canBeUsed", motif + "Date absente");
            return TicketStatut.UNSUPORTED;
        }
        // Prefixing "20" turns the six yyMMdd digits into the yyyyMMdd form parsed below.
        String date = "20"+codeBarre.substring(DATE_INDEX, DATE_INDEX+DATE_LENGHT);
        motif += "Date : "+date+"\n";
        try {
            Date dateDate = new SimpleDateFormat("yyyyMMdd").parse(date);
            Date yesterdayEndDate = DateUtils.getDateAtLastHourOfDay(dateDate);
            // The ticket counts as expired once the moment derived from its date is before the
            // current time.
            if(yesterdayEndDate.before(Calendar.getInstance().getTime())){
                Log_Dev.reglement.i(getClass(), "canBeUsed", motif);
                return TicketStatut.DATE_IN_PAST;
            }
        } catch (ParseException e) {
            Log_Dev.reglement.i(getClass(), "canBeUsed", motif+e.getMessage());
            return TicketStatut.UNSUPORTED;
        }
        return TicketStatut.OK;
    }

    /**
     * Falls back to autre when the barcode is null, empty, too short (the substring throws and is
     * swallowed) or matches no code. Each code is tested as a string against the extracted text
     * used as a regular expression.
     */
    public static Operateurs getOperateur(String barcodeReglement) {
        Operateurs res = Operateurs.autre;
        try {
            if(barcodeReglement != null && barcodeReglement.length() > 0){
                String typo = barcodeReglement.substring(TYPO_INDEX, TYPO_INDEX + TYPO_LENGHT);
                for (Operateurs ope : Operateurs.values()) {
                    if(ope.code.matches(typo)){
                        res = ope;
                        break;
                    }
                }

            }
        } catch (Exception ignored) {}
        return res;
    }

    @Override
    public String getRefForNF(Context context) {
        return getCodeBarreTicket();
    }

    /**
     * Unlike the static lookup, this returns null rather than autre when nothing matches. A miss
     * is not cached, so the search runs again on the next call.
     */
    public Operateurs getOperateur() {
        if(operateurs == null){
            if(getCodeBarreTicket().length() > 0){
                try{
                    String typo = getCodeBarreTicket().substring(TYPO_INDEX, TYPO_INDEX + TYPO_LENGHT);
                    for (Operateurs ope : Operateurs.values()) {
                        if(ope.code.matches(typo)){
                            // Stores the operator name as an extra so it travels with the
                            // payment's other data.
                            setExtra(REF_OPERATEUR, ope.name());
                            operateurs = ope;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log_Dev.reglement.w(getClass(), "getOperateur", e.getMessage(), e);
                    return null;
                }
            }
        }
        return operateurs;
    }

    /**
     * Splits the six characters at PRICE_BEGINNING_INDEX into four integer digits and two
     * decimals, so "001550" becomes "0015.50", which is 15.50. A null or short barcode, or
     * non-numeric text, leaves the result at ZERO.
     */
    public static BigDecimal getMontantFromBarcode(String barCode) {
        BigDecimal result = BigDecimal.ZERO;
        try {
            String sub = barCode.substring(PRICE_BEGINNING_INDEX);
            String sub2 = sub.substring(0, 4);
            String subEnd = sub.substring(4, 6);
            String finalCode = sub2 + "." + subEnd;
            result = new BigDecimal(finalCode);
        } catch (Exception ignored) { }
        return result;
    }

    //PARCELABLE

    public static final Parcelable.Creator<ReglementChequeCadeau> CREATOR = new Parcelable.Creator<ReglementChequeCadeau>() {
        @Override
        public ReglementChequeCadeau createFromParcel(Parcel in) {
            return new ReglementChequeCadeau(in);
        }

        @Override
        public ReglementChequeCadeau[] newArray(int size) {
            return new ReglementChequeCadeau[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ReglementChequeCadeau(Parcel in) {
        super(in);
    }
}
