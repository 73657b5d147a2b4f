/*
 * Models a cash payment that can carry an overpayment. setTropPercu stores the received and
 * returned cash, each with its currency, in the extras under RECU and RENDU, and lowers the amount
 * by the overpayment. getReglements later splits such a payment into a positive received entry and
 * a negative returned entry. deleteTropPercu adds the returned sum back and drops both records.
 * Removing the payment from a document erases its database rows and posts a reversing cash-drawer
 * move.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ReglementEspeces extends Reglement {

    /**
     * Keys of the extras written by setTropPercu; RECU and RENDU each hold a JSON object with
     * "montant" and "id_devise".
     */
    public static final String RECU = "recu";
    public static final String RENDU = "rendu";
    /**
     * Key inside the RENDU object, written only by the four-argument setTropPercu.
     */
    public static final String CONFIRMATION_RENDU_RAPIDE_TROP_PERCU = "confirmation_rendu_rapide_trop_percu";


    public ReglementEspeces(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementEspeces(ReglementMode reglementMode, BigDecimal amount) {
        super(reglementMode, amount);
    }

    public ReglementEspeces(ReglementMode reglementMode, BigDecimal amount, BigDecimal amountDevise, LMBDevise deviseKey) {
        super(reglementMode, amount, amountDevise, deviseKey);
    }

    /**
     * The received record takes getAmountDevise() before the amount is lowered, so it keeps the
     * full cash handed over. Only the absolute value of montantDeTropPercu is subtracted: an
     * amount of 50 with 20 or -20 gives 30 either way. The currency amount is then recomputed from
     * that 30, converted from the current currency into this payment's currency.
     */
    public void setTropPercu(BigDecimal montant, BigDecimal montantDeTropPercu, LMBDevise deviseRendu, Object autorisationPercuTropRapide){
        JSONObject info_supp = new JSONObject();

        BigDecimal montantRecu = getAmountDevise();

        JSONObject recu = new JSONObject();
        Utils.JSONUtils.put(recu, "montant", montantRecu);
        Utils.JSONUtils.put(recu, "id_devise", getDevise().getKeyValue());
        Utils.JSONUtils.put(info_supp, RECU, recu);

        JSONObject rendu = new JSONObject();
        Utils.JSONUtils.put(rendu, "montant", montant);
        Utils.JSONUtils.put(rendu, "id_devise", deviseRendu.getKeyValue());
        Utils.JSONUtils.put(rendu, CONFIRMATION_RENDU_RAPIDE_TROP_PERCU, autorisationPercuTropRapide);
        Utils.JSONUtils.put(info_supp, RENDU, rendu);



        setInfoSupp(info_supp);
        BigDecimal montantModifie = getAmount().subtract(montantDeTropPercu.abs());
        setAmount(montantModifie);
        setAmountDevise(LMBDevise.Convertir(montantModifie, LMBDevise.getCurrentDevise(), getDevise()));


    }

    /**
     * Returns the payment alone when either record is missing, or when reading them throws, so
     * callers always get at least one entry. Otherwise each new entry takes its amount converted
     * into the current currency as its amount, and the stored figure as its currency amount.
     */
    public List<Reglement> getReglements() {
        try {
            HashMap<String, Object> extras = getExtras();
            if(!extras.containsKey(RECU) || !extras.containsKey(RENDU)) {
                return Arrays.asList(this);
            }

            DeviseHolder deviseHolder = DeviseHolder.getInstance();
            LMBDevise deviseCurrent = deviseHolder.getCurrentDevise();

            JSONObject jRecu = GetterUtil.getJson(extras, RECU);
            LMBDevise deviseRecu = LMBDevise.getByID(GetterUtil.getLong(jRecu, "id_devise"));
            BigDecimal amtRecu = GetterUtil.getBigDecimal(jRecu, "montant").abs();
            BigDecimal amtRecuDevise = LMBDevise.Convertir(amtRecu, deviseRecu, deviseCurrent).abs();

            ReglementEspeces regRecu = new ReglementEspeces(getReglementMode(), amtRecuDevise, amtRecu, deviseRecu);


            JSONObject jRendu = GetterUtil.getJson(extras, RENDU);
            LMBDevise deviseRendu = LMBDevise.getByID(GetterUtil.getLong(jRendu, "id_devise"));
            // abs().negate() forces the returned amount negative whatever sign was stored, so a
            // stored 20 or -20 becomes -20. Its converted value is forced negative the same way.
            BigDecimal amtRendu = GetterUtil.getBigDecimal(jRendu, "montant").abs().negate();
            BigDecimal amtRenduDevise = LMBDevise.Convertir(amtRendu, deviseRendu, deviseCurrent).abs().negate();

            // The returned entry uses the mode given by getRenduRapideTropPercu, not this
            // payment's own mode.
            ReglementEspeces regRendu = new ReglementEspeces(getReglementMode().getRenduRapideTropPercu(), amtRenduDevise, amtRendu, deviseRendu);


            return Arrays.asList(regRecu, regRendu);
        } catch (Exception e){
            Log_Dev.reglement.e(getClass(), "getReglements",e.getMessage(),e);
        }
        return Arrays.asList(this);
    }

    @Override
    public boolean isConfirmationRequiseTropPercu(){
        // Reads the flag saved inside the RENDU object by the four-argument setTropPercu.
        return GetterUtil.getBoolean(GetterUtil.getJson(getExtra(RENDU)), CONFIRMATION_RENDU_RAPIDE_TROP_PERCU);
    }

    @Override
    public BigDecimal getAmountTropPercu(){
        return GetterUtil.getBigDecimal(GetterUtil.getJson(getExtra(RENDU)), "montant");
    }

    @Override
    public void deleteTropPercu(){
        JSONObject jRendu = GetterUtil.getJson(getExtra(RENDU));
        setAmountDevise(getAmountDevise().add(GetterUtil.getBigDecimal(jRendu, "montant").abs()));
        setAmount(getAmount().add(GetterUtil.getBigDecimal(jRendu, "montant").abs()));
        getExtras().remove("montant");
        getExtras().remove(RECU);
        getExtras().remove(RENDU);
    }

    protected ReglementEspeces(Parcel in) {
        super(in);
    }

    @Override
    public void onRemovedFrom(LMDocument doc) {
        QueryExecutor.rawQuery("DELETE FROM reglements WHERE id_reglement = " + idReglement);
        QueryExecutor.rawQuery("DELETE FROM tiroir_caisses_moves WHERE id_reglement = " + idReglement);

        TiroirCaisseMove cm = new TiroirCaisseMove(getIdCaisseMoveType(),
                getIdReglement(),
                getDateAjoutPayment(),
                getDevise().getKeyValue(),
                getAmount().negate(),
                getReglementType().getKeyValue(),
                TiroirCaisseMove.SourceRef.reglement,
                getIdReglement());
        cm.updateContenuCaisseEspece();
    }

    @Override
    public String getReglementIdGL() {
        // Fixed code, whereas ReglementMobileMoney derives its code from the operator.
        return "1000";
    }

    /**
     * Same steps as the four-argument overload, but writes no CONFIRMATION_RENDU_RAPIDE_TROP_PERCU
     * key into the returned record.
     */
    public void setTropPercu(BigDecimal montant, BigDecimal montantDeTropPercu, LMBDevise deviseRendu){
        JSONObject info_supp = new JSONObject();

        BigDecimal montantRecu = getAmountDevise();

        JSONObject recu = new JSONObject();
        Utils.JSONUtils.put(recu, "montant", montantRecu);
        Utils.JSONUtils.put(recu, "id_devise", getDevise().getKeyValue());
        Utils.JSONUtils.put(info_supp, RECU, recu);

        JSONObject rendu = new JSONObject();
        Utils.JSONUtils.put(rendu, "montant", montant);
        Utils.JSONUtils.put(rendu, "id_devise", deviseRendu.getKeyValue());
        Utils.JSONUtils.put(info_supp, RENDU, rendu);



        setInfoSupp(info_supp);
        BigDecimal montantModifie = getAmount().subtract(montantDeTropPercu.abs());
        setAmount(montantModifie);
        setAmountDevise(LMBDevise.Convertir(montantModifie, LMBDevise.getCurrentDevise(), getDevise()));
    }

    /**
     * Builds a fresh snapshot on each call; a snapshot does not follow later changes to the
     * extras.
     */
    public TropPercuRapide getTropPercuRapide(){
        return new TropPercuRapide();
    }

    /**
     * Inner class, so its constructor reads the enclosing payment's extras, amount and currency
     * once and copies them into public fields.
     */
    public class TropPercuRapide {
        public BigDecimal amtRecu;
        public BigDecimal amtRendu;
        public long deviseRecu;
        public long deviseRendu;

        public TropPercuRapide(){
            HashMap<String, Object> extras = getExtras();

            JSONObject jRecu = GetterUtil.getJson(extras, RECU);
            JSONObject jRendu = GetterUtil.getJson(extras, RENDU);

            // Fallbacks when a record or key is absent: the received amount takes getAmount() and
            // the returned amount takes zero. Both currencies take the payment's currency, or the
            // current currency when the payment has none.
            LMBDevise defaultDevise = getDevise() == null?LMBDevise.getCurrentDevise():getDevise();
            long defaultIdDevise = defaultDevise.getKeyValue();

            amtRecu = GetterUtil.getBigDecimal(jRecu, "montant", getAmount());
            deviseRecu = GetterUtil.getLong(jRecu, "id_devise", defaultIdDevise);

            amtRendu = GetterUtil.getBigDecimal(jRendu, "montant", BigDecimal.ZERO);
            deviseRendu = GetterUtil.getLong(jRendu, "id_devise", defaultIdDevise);

        }
    }

    /**
     * Rebuilds through the Parcel constructor; this class writes nothing beyond what the
     * superclass writes.
     */
    public static final Parcelable.Creator<ReglementEspeces> CREATOR = new Parcelable.Creator<ReglementEspeces>() {
        @Override
        public ReglementEspeces createFromParcel(Parcel in) {
            return new ReglementEspeces(in);
        }

        @Override
        public ReglementEspeces[] newArray(int size) {
            return new ReglementEspeces[size];
        }
    };
}
