/*
 * Models payments made with a customer credit note (avoir), either one issued by the sale
 * (AvoirGenerate, with a negative amount) or one redeemed (AvoirUse). The linked LMBClientAvoir is
 * cached in a field, while its uuid and barcode are copied into the payment extras through
 * setAvoir, so the link is still there when only the extras are kept. getAvoir fills the cache on
 * first need: it builds an object for a 13-character code beginning with 51, otherwise it looks
 * the note up by uuid, then by escaped code, and finally builds it from the extras. Parcel writing
 * and reading both put the superclass state first and the avoir last.
 */
package fr.zalritia.core.model.payment.reglements;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Parcel;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectByUuid;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class ReglementAvoir extends Reglement {

    /**
     * Extras key that holds a copy of the credit note's barcode; getCodeAvoir reads it when no
     * avoir is cached.
     */
    public static final String CODE_BARRE_AVOIR = "code_barre_avoir";

    protected LMBClientAvoir avoir;

    public ReglementAvoir() {}

    /**
     * Builds the avoir straight from the extras of the JSON payload, so getAvoir returns it
     * without a database lookup.
     */
    public ReglementAvoir(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
        this.avoir = new LMBClientAvoir(getExtras());
    }

    /**
     * Leaves avoir null; getAvoir resolves it later from the uuid or code extras.
     */
    public ReglementAvoir(ReglementMode reglementMode, BigDecimal amount) {
        super(reglementMode, amount);
    }

    /**
     * avoir must be non-null because its montant is read first. The payment amount equals the
     * credit note amount, then setAvoir copies the note's uuid, code and params into the extras.
     */
    public ReglementAvoir(ReglementMode mode, LMBClientAvoir avoir) {
        this(mode, avoir.getMontant());

        setAvoir(avoir);
    }

    /**
     * Reads the avoir after the superclass fields, matching writeToParcel; changing either order
     * corrupts the rebuilt object.
     */
    protected ReglementAvoir(Parcel in) {
        super(in);
        this.avoir = in.readParcelable(LMBClientAvoir.class.getClassLoader());
    }

    @Override
    public String getDisplayableLib(Activity a, int index) {
        return "N° "+getCodeAvoir();
    }


    /**
     * Matches codes of exactly 13 characters starting with "51". For these, getAvoir does not
     * query the local database and builds the note from the payment's own amount and code.
     */
    private boolean isFromCylande(){
        String code = getCodeAvoir();
        return code.length() == 13 && code.startsWith("51");
    }

    /**
     * Returns the cached avoir or resolves it. When every step fails, the field stays null, so the
     * next call runs all the lookups again.
     */
    public LMBClientAvoir getAvoir() {
        if(avoir == null){
            LMBClientAvoir test = null;
            if(isFromCylande()){
                test = new LMBClientAvoir();
                test.setMontant(getAmount());
                test.setCodeBarre(getCodeAvoir());
                Log_Dev.reglement.i(getClass(), "getAvoir", "Avoir cylande trouvé");
                setAvoir(avoir);
            } else {

                String uuidAvoir = getAvoirUUID();
                // A blank uuid skips the uuid query. This includes the literal "null", which
                // getAvoirUUID turns into an empty string.
                if(StringUtils.isNotBlank(uuidAvoir)){
                    test = UIFront.getByUuid(new LMBSimpleSelectByUuid<>(LMBClientAvoir.class, uuidAvoir), false);
                }
                if(test == null){
                    Log_Dev.reglement.i(getClass(), "getAvoir", "Le clientAvoir n'a pas été trouvé > uuidAvoir : ["+uuidAvoir+"]");
                }
                if(test == null) {
                    String code = getCodeAvoir();
                    if (StringUtils.isNotBlank(code)) {
                        // The code is quoted and escaped before it is concatenated into the where
                        // clause.
                        String escapedCode = DatabaseUtils.sqlEscapeString(code);
                        test = UIFront.get(LMBClientAvoir.class, "code_avoir = " + escapedCode);
                    }
                    if(test == null){
                        Log_Dev.reglement.i(getClass(), "getAvoir", "Le clientAvoir n'a pas été trouvé > codeAvoir : ["+code+"]");
                    }
                }
            }
            if(test != null) {
                setAvoir(test);
            } else {
                // Last resort: build the credit note from the payment extras. If the constructor
                // throws, the failure is only logged and the method returns null.
                try {
                    avoir = new LMBClientAvoir(getExtras());
                    Log_Dev.reglement.i(getClass(), "getAvoir", "Avoir regénéré depuis la bdd");
                } catch (Exception e){
                    Log_Dev.reglement.w(getClass(), "getAvoir", "Le clientAvoir n'a pas été trouvé");
                }
            }

        }
        return avoir;
    }

    /**
     * Reads the uuid from the extras key named by getUuidCol and treats a stored "null" string as
     * empty. It falls back to the cached avoir's uuid only when the extras give nothing.
     */
    public String getAvoirUUID(){
        String uuidAvoir = GetterUtil.getString(getExtras(), getUuidCol(), "");
        uuidAvoir = uuidAvoir.equalsIgnoreCase("null")? "" : uuidAvoir;
        if(StringUtils.isBlank(uuidAvoir) && avoir != null) {
            uuidAvoir = avoir.getLmUuid();
        }
        return uuidAvoir;
    }

    /**
     * A cached avoir's own code takes precedence over the value stored in the extras.
     */
    public String getCodeAvoir(){
        if(avoir != null){
            return avoir.getCodeAvoir();
        } else {
            String code = GetterUtil.getString(getExtras(), CODE_BARRE_AVOIR);
            return code.equalsIgnoreCase("null") ? "" : code;
        }
    }



    /**
     * Keeps the field and the extras in step. Passing null clears both copied keys; a non-null
     * avoir writes its uuid and code, then hands its params to setExtras.
     */
    public void setAvoir(LMBClientAvoir avoir) {
        this.avoir = avoir;
        if(avoir == null){
            setExtra(getUuidCol(), null);
            setExtra(CODE_BARRE_AVOIR, null);
        } else {
            setExtra(getUuidCol(), avoir.getLmUuid());
            setExtra(CODE_BARRE_AVOIR, avoir.getCodeAvoir());
            setExtras(avoir.getParams());
        }
    }

    @Override
    public String getReglementIdGL() {
        return "7000";
    }

    public static class AvoirGenerate extends ReglementAvoir {

        public interface ResultCreateAvoirGenerate {
            void onResult(AvoirGenerate a);
        }

        public AvoirGenerate(ReglementMode m, JSONObject jsonObject) {
            super(m, jsonObject);
        }

        /**
         * Creates and saves a new credit note for amount, ignoring the sign of the input. For
         * example, 20.00 or -20.00 both give a payment of -20.00 and a credit note montant of
         * 20.00. A null client is stored as id_client "-1".
         */
        public AvoirGenerate(LMDocument doc, Client client, BigDecimal amount) {
            setReglementMode(ReglementMode.getAvoirGeneration());
            amount = Reglements.absolute(amount);
            setAmount(amount.negate());
            setAmountDevise(amount.negate());
            setDevise(DeviseHolder.getInstance().getCurrentDevise());
            String idClient = "-1";
            if(client != null){
                idClient = GetterUtil.getString(client.getKeyValue());
            }
            LMBClientAvoir avoir = new LMBClientAvoir();
            avoir.setData("id_client", idClient);
            avoir.setData("montant", amount);
            avoir.setData("date_creation", LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
            avoir.setData("source_type", doc.getSourceType());
            avoir.setData("source_id", doc.getLmUuid());
            // The avoir is linked to this payment before it is inserted.
            avoir.setCreationReglement(this);
            QueryExecutor.insert(avoir);
            // The barcode is generated from the avoir after the insert and saved with a second
            // update, so the row briefly exists without a code_avoir.
            String barCode = CodeBarreManager.generateBarCode(avoir);
            avoir.setData("code_avoir", barCode);
            QueryExecutor.update(avoir, false);

            Log_Dev.client.i(ReglementAvoir.class, "AvoirGenerate", "Avoir d'un montant de "+this.amount.toPlainString()+" généré pour le client : " + (client!= null ? client.getNom_complet() : "PAS DE CLIENT") + " avec le code barre " + barCode);
            Log_Dev.client.d(ReglementAvoir.class, "AvoirGenerate", "UUID de l'avoir : " + avoir.getLmUuid());

            setAvoir(avoir);
        }

        protected AvoirGenerate(Parcel in) {
            super(in);
        }

        public static final Creator<AvoirGenerate> CREATOR = new Creator<AvoirGenerate>() {
            @Override
            public AvoirGenerate createFromParcel(Parcel in) {
                return new AvoirGenerate(in);
            }

            @Override
            public AvoirGenerate[] newArray(int size) {
                return new AvoirGenerate[size];
            }
        };
    }

    public static class AvoirUse extends ReglementAvoir {
        public AvoirUse(ReglementMode m, JSONObject jsonObject) {
            super(m, jsonObject);
        }

        public AvoirUse(ReglementMode m, BigDecimal amount, String code) {
            super(m, amount);
            setExtra(CODE_BARRE_AVOIR, code);
        }

        /**
         * Redeems an existing credit note for its full montant, then overwrites the uuid extra
         * with the value from getUUIDLM.
         */
        public AvoirUse(LMBClientAvoir avoir) {
            super(ReglementMode.getAvoirUse(), avoir);
            System.err.println("ReglementAvoir :: create AvoirUse");
            setExtra(getUuidCol(), avoir.getUUIDLM());
        }


        protected AvoirUse(Parcel in) {
            super(in);
        }

        public static final Creator<AvoirUse> CREATOR = new Creator<AvoirUse>() {
            @Override
            public AvoirUse createFromParcel(Parcel in) {
                return new AvoirUse(in);
            }

            @Override
            public AvoirUse[] newArray(int size) {
                return new AvoirUse[size];
            }
        };
    }

    /**
     * Appends the avoir after the superclass data; this must stay in step with the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(avoir, flags);
    }

}
