/*
 * Holds the two flags that consumption rules share: whether points convert cumulatively, and
 * whether points earned on the current sale may be spent on it. Both are written to and read from
 * a Parcel after the FidelityRule fields. Subclasses supply the conversion, and getAjoutType tells
 * where the advantage goes, reglement unless a subclass overrides it.
 */
package fr.zalritia.core.model.fidelity.FidelityConsumptionRules;

import android.os.Parcel;

import fr.zalritia.core.model.fidelity.FidelityRule;

public abstract class FideliteConsumptionRule extends FidelityRule {

    public enum TypeAjout {
        reglement,
        article,
        remise_globale
    }

    public static final String ALLOW_USE_CURRENT_POINTS = "allow_use_current_sale_points";
    public static final String CUMULABLE = "cumulable";


    protected boolean cumulable;
    protected boolean allowUseCurrent;


    public FideliteConsumptionRule(boolean cumulable, boolean allowUseCurrent){
        this.cumulable = cumulable;
        this.allowUseCurrent = allowUseCurrent;
    }

    public boolean isCumulable(){
        return this.cumulable;
    }

    public boolean pointsCanBeUseOnCurrentSale(){
        return this.allowUseCurrent;
    }

    public TypeAjout getAjoutType(){
        return TypeAjout.reglement;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Each boolean is boxed and written as a Serializable, so the Parcel constructor must read
        // two Serializables in this same order and cast them back to Boolean.
        dest.writeSerializable(this.cumulable);
        dest.writeSerializable(this.allowUseCurrent);
    }

    protected FideliteConsumptionRule(Parcel in) {
        super(in);
        this.cumulable = (Boolean) in.readSerializable();
        this.allowUseCurrent = (Boolean) in.readSerializable();
    }
}
