/*
 * Tracks the logged-in seller as a lazily created instance and falls back to VENDEUR_SYSTEM when
 * none is set. setCurrentVendeur detects a change of seller; on a change it traces a login, stores
 * the login date, invalidates the company and user caches and increments the connection counter.
 * The connected flag then follows whether a seller is set.
 */
package fr.zalritia.core.holder;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;

import java.time.LocalDateTime;

public class VendeurHolder {

    /**
     * Seller with id -1 that holds only the refund permission among those set here.
     */
    public static final LMBVendeur VENDEUR_SYSTEM = new LMBVendeur();
    static {
        VENDEUR_SYSTEM.setData("id_vendeur", -1);
        VENDEUR_SYSTEM.setData("pseudo", CommonsCore.getResourceString(R.string.vendeur));
        VENDEUR_SYSTEM.setData(LMBPermission.Permission.perm_remboursement_reglement.name(), 1);
    }

    private static VendeurHolder INSTANCE = null;
    public static VendeurHolder getInstance(){
        if(INSTANCE == null){
            INSTANCE = new VendeurHolder();
        }
        return INSTANCE;
    }

    private VendeurHolder(){
    }

    private LMBVendeur vendeur;
    private boolean isConnected = false;

    /**
     * Stores VENDEUR_SYSTEM into the field when it is empty, so isNull is false from then on.
     */
    public LMBVendeur getCurrent(){
        if(vendeur == null){
            vendeur = VENDEUR_SYSTEM;
        }
        return vendeur;
    }

    public void setCurrentVendeur(LMBVendeur currentVendeur){
        boolean chgVendeur;
        // A change is null to a seller, or one seller to another with a different key. Setting
        // null or the same key, for example 5 to 5, triggers none of the login steps.
        chgVendeur = (vendeur == null && currentVendeur != null) ||
                (vendeur != null && currentVendeur != null && vendeur.getKeyValue() != currentVendeur.getKeyValue());

        this.vendeur = currentVendeur;

        if(chgVendeur) {

            new HistoriqueAction.USER_LOGIN().trace();

            MappingManager mm = MappingManager.getInstance();
            mm.setVariableValue(RoverCashVariableInstance.DATE_LAST_LOGIN, LMBDateFormatters.getDateTimeFormatterForRequest().format(LocalDateTime.now()));
            EntrepriseCache.invalidateForAllProfiles();

            UserCache.getCache().invalidate();

            MappingManager mappingManager = MappingManager.getInstance();
            Integer b = mappingManager.getVariableValue(RoverCashVariableInstance.PROFILE_NB_CONNECTION);
            mappingManager.setVariableValue(RoverCashVariableInstance.PROFILE_NB_CONNECTION, b + 1);
        }
        // The connected flag is refreshed on every call, even when no change was detected.
        getInstance().setConnected(this.vendeur != null);

    }

    /**
     * Unlike getCurrent, this falls back to VENDEUR_SYSTEM without writing it into the field.
     */
    public boolean isCurrentVendeurAllowed(LMBPermission.Permission perm){
        return (vendeur != null ? vendeur : VENDEUR_SYSTEM).isAllowedTo(perm);
    }

    public static LMBVendeur getCurrentVendeur() {
        return getInstance().getCurrent();
    }

    public static String getCurrentID() {
        return String.valueOf(getCurrentId());
    }

    public static long getCurrentId() {
        if(getCurrentVendeur() == null) return -1;
        return getCurrentVendeur().getKeyValue();
    }

    public boolean isNull(){
        return this.vendeur == null;
    }

    public void setConnected(Boolean p) {
        Log_Dev.vendeur.i(getClass(), "setConnected", "Connecté ? "+ p);
        this.isConnected = p;

    }

    /**
     * Requires both the flag and a stored seller.
     */
    public boolean isConnected() {
        return this.isConnected && this.vendeur != null;
    }
}
