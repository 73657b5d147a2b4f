/*
 * Keeps the register's currency and the payment terminal's currency in a lazily created singleton
 * and converts amounts between them. The register currency comes from the CURRENT_CAISSE_DEVISE_ID
 * variable and falls back to a built-in default record. The terminal currency comes from
 * DEVISE_ENCAISSEMENT_DEFAUT and falls back to the register currency. reset or refresh drops the
 * singleton so the next call reloads both from the database.
 */
package fr.zalritia.core.holder;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.LMBDevise;

import java.math.BigDecimal;

/**
 * Singleton pour afficher les prix avec la bonne devises
 * Cet holder permet de se mettre en mémoire la devise de la caisse et de s'en servir pour lire le ID et la nome de la devise sans devoir aller le recherche dans la variable
 */
public class DeviseHolder {
    /**
     * Created on first getInstance call and dropped by reset or refresh.
     */
    private static DeviseHolder INSTANCE;

    private LMBDevise currentAppDevise;
    private LMBDevise currentTerminalDevise;

    /**
     * Resolves both currencies at construction, so the fields are filled before any static helper
     * reads them.
     */
    private DeviseHolder() {
        getCurrentDevise();
        getCurrentTerminalDevise();
    }

    public static DeviseHolder getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new DeviseHolder();
        }
        return INSTANCE;
    }

    /**
     * Reads the field directly; the constructor has already set it, either from the database or
     * from the default record.
     */
    public static int getNbDeviseDecimals() {
        DeviseHolder instance = getInstance();
        return instance.currentAppDevise.getNbDecimals();
    }

    public static long getCurrentId() {
        DeviseHolder instance = getInstance();
        return instance.getCurrentTerminalDevise().getKeyValue();
    }

    public LMBDevise getCurrentDevise() {
        if(currentAppDevise == null) {
            try {
                // A missing variable makes longValue() throw, which the catch turns into the
                // default currency.
                long idDevise = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_CAISSE_DEVISE_ID).longValue();
                currentAppDevise = (LMBDevise) UIFront.getById(new LMBSimpleSelectById(LMBDevise.class, idDevise));
                if(currentAppDevise == null) {
                    setDefaultDevise();
                }
            } catch (Exception e) {
                setDefaultDevise();
            }
        }

        return currentAppDevise;
    }

    public LMBDevise getCurrentTerminalDevise() {
        if(currentTerminalDevise == null) {
            try {
                // A null id or a missing record both fall through to the register currency, so the
                // two fields may then hold the same object.
                Long idDevise = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.DEVISE_ENCAISSEMENT_DEFAUT);
                if(idDevise != null) {
                    currentTerminalDevise = (LMBDevise) UIFront.getById(new LMBSimpleSelectById(LMBDevise.class, idDevise.longValue()));
                }
                if(currentTerminalDevise == null) {
                    currentTerminalDevise = getCurrentDevise();
                }
            } catch (Exception e) {
                currentTerminalDevise = getCurrentDevise();
            }
        }
        return currentTerminalDevise;
    }

    public static void reset(){
        INSTANCE = null;
    }

    /**
     * Converts with convertir on the register currency, passing the terminal currency as the
     * argument.
     */
    public static BigDecimal convertAmtForShowing(BigDecimal montant){
        LMBDevise devise = getInstance().getCurrentDevise();
        LMBDevise deviseTerminal = getInstance().getCurrentTerminalDevise();
        return devise.convertir(montant, deviseTerminal);
    }


    public static BigDecimal convertAmtForShowing(BigDecimal montant, int nbDecimals){
        LMBDevise devise = getInstance().getCurrentDevise();
        LMBDevise deviseTerminal = getInstance().getCurrentTerminalDevise();
        return devise.convertir(montant, deviseTerminal, nbDecimals);
    }

    /**
     * Reverses the roles of convertAmtForShowing: convertir is called on the terminal currency and
     * passed the register currency.
     */
    public static BigDecimal convertAmtForCalcul(BigDecimal montant){
        LMBDevise deviseTerminal = getInstance().getCurrentDevise();
        LMBDevise deviseCaisse = getInstance().getCurrentTerminalDevise();
        return deviseCaisse.convertir(montant, deviseTerminal);
    }

    /**
     * In-memory default record with exchange rate 1 and 2 decimals; it is not saved to the
     * database.
     */
    private void setDefaultDevise() {
        currentAppDevise = new LMBDevise();
        currentAppDevise.setData("libs", "Euros");
        currentAppDevise.setData("taux_change", 1);
        currentAppDevise.setData("active", 1);
        currentAppDevise.setData("billets", "500,200,100,50,20,10,5");
        currentAppDevise.setData("symbole_is_after_price", 1);
        currentAppDevise.setData("nb_decimals", 2);
        currentAppDevise.setData("symbole", "EUR");
        currentAppDevise.setData("pieces", "2,1,0.5,0.2,0.1,0.05,0.02,0.01");
        currentAppDevise.setData("id_devise", 1);
        currentAppDevise.setData("abrev", "€");
    }

    /**
     * Clears the static singleton, not this object, so only later getInstance calls see reloaded
     * values.
     */
    public void refresh() {
        INSTANCE = null;
    }
}
