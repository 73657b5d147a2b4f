/*
 * Records a payment split into instalments, keeping its instalment count, payment id and operator
 * name in the inherited extras JSON and reading them back through getters. getReglementIdGL
 * derives the payment identifier from the stored operator, so the operateur extra must be present
 * in instances built from extras.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.marketPlace.payment.EcheancesConfig;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ReglementEcheances extends Reglement {
    public ReglementEcheances(ReglementMode _reglementMode, JSONObject extras) {
        super(_reglementMode, extras);
    }

    private static final String PAYMENT_ID = "payment_id";
    private static final String NB_ECHEANCES = "nb_echeances";

    /**
     * The operator is resolved from EcheancesConfig for this mode and stored by its enum name,
     * which getOperateur turns back into an Operateur through Operateur.get.
     */
    public ReglementEcheances(ReglementMode _reglementMode, BigDecimal montantRegle, int nb_echeances, String paymentId) {
        super(_reglementMode, montantRegle);
        setExtra(NB_ECHEANCES, nb_echeances);
        setExtra(PAYMENT_ID, paymentId);
        setExtra("operateur", EcheancesConfig.getOperateur(_reglementMode).name());
    }

    public ReglementParamsManager.EcheancesParamsManager.Operateur getOperateur(){
        // Reads the name written by the constructor; an instance built from JSON extras relies on
        // that JSON carrying "operateur".
        return ReglementParamsManager.EcheancesParamsManager.Operateur.get(GetterUtil.getString(getExtras(), "operateur"));
    }

    public int getNbEcheances(){
        return GetterUtil.getInt(getExtras(), NB_ECHEANCES);
    }

    public String getPaymentID(){
        return GetterUtil.getString(getExtras(), PAYMENT_ID);
    }

    @Override
    public String getReglementIdGL() {
        // Unlike ReglementCompteClient's fixed id, this one changes with the operator chosen for
        // the mode.
        return getOperateur().reglementID;
    }

    /**
     * State comes entirely from Reglement's parcel; the count, id and operator travel inside its
     * extras.
     */
    protected ReglementEcheances(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ReglementEcheances> CREATOR = new Parcelable.Creator<ReglementEcheances>() {
        @Override
        public ReglementEcheances createFromParcel(Parcel in) {
            return new ReglementEcheances(in);
        }

        @Override
        public ReglementEcheances[] newArray(int size) {
            return new ReglementEcheances[size];
        }
    };
}
