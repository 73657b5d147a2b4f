package fr.zalritia.commons.utils;

import android.content.Context;
import android.text.InputType;

import java.math.BigDecimal;

import fr.zalritia.commons.graphics.componants.InputDeviseLockable;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.remise.VenteCodeRemise;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.utils.GetterUtil;

/**
 * A discount offered to the seller in the discount list: a discount code (rate or amount, typed,
 * chosen among its proposed values, or fixed) or a discount already applied (RemiseComposant), with
 * the value it will apply and its input.
 */
public abstract class VenteCodeRemiseComposant {

    public interface VenteCodeEditionListener {
        void onValidated(VenteCodeRemiseComposant sender, String value, boolean forceAddingRemise);
    }

    protected final Context context;
    protected final VenteCodeRemise venteCodeRemise;
    protected String value = "";
    protected InputDeviseLockable inputDevise;

    protected VenteCodeRemiseComposant(Context context, VenteCodeRemise venteCodeRemise) {
        this.context = context;
        this.venteCodeRemise = venteCodeRemise;
    }

    /** The composant of a discount code: a list of values, a single fixed value, or a typed value. */
    public static VenteCodeRemiseComposant getComposant(Context context, VenteCodeRemise venteCodeRemise) {
        int nbValues = venteCodeRemise.getValues().size();
        if (nbValues > 1) {
            return new VenteCodeRemiseListe(context, venteCodeRemise);
        }
        if (nbValues == 1) {
            return new VenteCodeRemiseFixe(context, venteCodeRemise);
        }
        return new VenteCodeRemiseSaisie(context, venteCodeRemise);
    }

    /** The composant of a discount already applied. */
    public static RemiseComposant getComposant(Context context, Remise remise) {
        RemiseComposant composant = new RemiseComposant(context, remise);
        composant.setValue(GetterUtil.getString(remise.getValue()));
        return composant;
    }

    public VenteCodeRemise getVenteCodeRemise() {
        return venteCodeRemise;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public String getCodeRemise() {
        return venteCodeRemise.getCodeRemise();
    }

    public String getLib() {
        return venteCodeRemise.getDataAsString(VenteCodeRemise.LIB);
    }

    /** The ceiling of the code ("max 20 %"). */
    public String getInfos() {
        return "max " + venteCodeRemise.getPlafond().stripTrailingZeros().toPlainString() + " " + getDevise();
    }

    /** "%" for a rate, the currency's symbol for an amount. */
    public String getDevise() {
        if (venteCodeRemise.getRegle() == VenteCodeRemise.Regle.montant) {
            LMBDevise devise = LMBDevise.getCurrentDevise();
            return devise == null ? "" : devise.getSymbole();
        }
        return "%";
    }

    public boolean isSameAs(VenteCodeRemiseComposant other) {
        return other != null && other.getClass() == getClass() && other.venteCodeRemise != null
                && other.venteCodeRemise.getKeyValue() == venteCodeRemise.getKeyValue();
    }

    /** A positive value, at most the code's ceiling. */
    public boolean checkValue() {
        BigDecimal amount = GetterUtil.getBigDecimal(value.replace(',', '.'), BigDecimal.ZERO);
        return amount.compareTo(BigDecimal.ZERO) > 0 && amount.compareTo(venteCodeRemise.getPlafond()) <= 0;
    }

    public InputDeviseLockable getInputDevise() {
        return inputDevise;
    }

    public void setInputDevise(InputDeviseLockable inputDevise) {
        this.inputDevise = inputDevise;
    }

    /** Shows the value in the input, as this kind of discount is entered. */
    public void setSpecificDetails() {
        if (inputDevise == null) {
            return;
        }
        inputDevise.setDevise(getDevise());
        if (!value.isEmpty()) {
            inputDevise.setValue(value);
        }
    }

    /** A code whose value is typed. */
    public static class VenteCodeRemiseSaisie extends VenteCodeRemiseComposant {
        VenteCodeRemiseSaisie(Context context, VenteCodeRemise venteCodeRemise) {
            super(context, venteCodeRemise);
        }

        @Override
        public void setSpecificDetails() {
            super.setSpecificDetails();
            if (inputDevise != null) {
                inputDevise.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }
    }

    /** A code whose value is chosen among its proposed values. */
    public static class VenteCodeRemiseListe extends VenteCodeRemiseComposant {
        VenteCodeRemiseListe(Context context, VenteCodeRemise venteCodeRemise) {
            super(context, venteCodeRemise);
            setValue(venteCodeRemise.getValues().get(0).toPlainString());
        }
    }

    /** A code with a single value, applied as is. */
    public static class VenteCodeRemiseFixe extends VenteCodeRemiseComposant {
        VenteCodeRemiseFixe(Context context, VenteCodeRemise venteCodeRemise) {
            super(context, venteCodeRemise);
            setValue(venteCodeRemise.getValues().get(0).toPlainString());
        }

        @Override
        public void setValue(String value) {
            super.setValue(venteCodeRemise.getValues().get(0).toPlainString());
        }

        @Override
        public void setSpecificDetails() {
            super.setSpecificDetails();
            if (inputDevise != null) {
                inputDevise.setEnabled(false);
            }
        }
    }

    /** A discount already on the sale (from a code or a marketing animation). */
    public static class RemiseComposant extends VenteCodeRemiseComposant {
        private Remise remise;

        RemiseComposant(Context context, Remise remise) {
            super(context, new VenteCodeRemise());
            this.remise = remise;
        }

        public Remise getRemise() {
            return remise;
        }

        public void setRemise(Remise remise) {
            this.remise = remise;
        }

        @Override
        public String getCodeRemise() {
            return remise.getCodeRemise();
        }

        @Override
        public String getLib() {
            return remise.getLibelle();
        }

        @Override
        public String getInfos() {
            return remise.getInfos(context);
        }

        @Override
        public String getDevise() {
            if (remise.getType() == Remise.Type.MONTANT) {
                LMBDevise devise = LMBDevise.getCurrentDevise();
                return devise == null ? "" : devise.getSymbole();
            }
            return "%";
        }

        @Override
        public boolean isSameAs(VenteCodeRemiseComposant other) {
            return other instanceof RemiseComposant && ((RemiseComposant) other).remise.isSameAs(remise);
        }

        @Override
        public boolean checkValue() {
            return GetterUtil.getBigDecimal(value.replace(',', '.'), BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0;
        }
    }
}
