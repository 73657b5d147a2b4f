/*
 * Models a gift card payment that stores an operation reference and the card operator in its
 * extras. At creation the operator comes from the mode's CarteCadeauParamsManager, and it is read
 * back through Operateur.get, which maps unknown values to divers. The display label adds the
 * operator's name for every operator other than divers.
 */
package fr.zalritia.core.model.payment.reglements;

import android.app.Activity;
import android.os.Parcel;

import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ReglementCarteCadeau extends Reglement {

    public static final String NUMERO_OPERATION = "numero_operation";
    public static final String OPERATEUR = "operateur";

    /**
     * Two constants share the same display name, and isProsodie groups them together.
     */
    public enum Operateur {
        prosodie("Prosodie"), prosodie_demat("Prosodie"), illicado("Illicado"),
        divers("");

        public String name;
        Operateur(String name){
            this.name = name;
        }

        public boolean isProsodie(){
            return this == prosodie || this == prosodie_demat;
        }

        /**
         * valueOf throws for null or unknown names, so any such value returns divers.
         */
        public static Operateur get(String name){
            try {
                return Operateur.valueOf(name);
            } catch (Exception e){
                return divers;
            }
        }
    }

    public ReglementCarteCadeau(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    /**
     * The mode's params manager must be a CarteCadeauParamsManager, otherwise the cast throws;
     * refGC is stored as numero_operation.
     */
    public ReglementCarteCadeau(ReglementMode reglementMode, String refGC, BigDecimal amount) {
        super(reglementMode, amount);
        setExtra(NUMERO_OPERATION, refGC);
        setExtra(OPERATEUR, ((ReglementParamsManager.CarteCadeauParamsManager)reglementMode.getReglementParamsManager()).getOperateur().name());
    }

    protected ReglementCarteCadeau(Parcel in) {
        super(in);
    }

    public Operateur getOperateur(){
        return Operateur.get(GetterUtil.getString(getExtras(), OPERATEUR));
    }

    @Override
    public String getDisplayableLib(Activity a, int index) {
        Operateur o = getOperateur();
        // For example, label "Carte" at index 1 with a named operator gives "Carte 1 (name)";
        // divers adds nothing.
        return getLibelle() + " " + index +  (o != Operateur.divers ? " ("+o.name+")" : "" );
    }

    public static final Creator<ReglementCarteCadeau> CREATOR = new Creator<ReglementCarteCadeau>() {
        @Override
        public ReglementCarteCadeau createFromParcel(Parcel in) {
            return new ReglementCarteCadeau(in);
        }

        @Override
        public ReglementCarteCadeau[] newArray(int size) {
            return new ReglementCarteCadeau[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public String getReglementIdGL() {
        return "3270";
    }
}
