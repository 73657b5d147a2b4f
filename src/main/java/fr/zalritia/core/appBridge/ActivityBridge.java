/*
 * Abstract bridge, resolved through CoreInjector, that tells core code which activity class to
 * open for each screen, so core code needs no direct reference to the app's concrete classes.
 */
package fr.zalritia.core.appBridge;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.printer.wrappers.SyntheseVentesWrapper;

import java.util.Date;

public abstract class ActivityBridge {

    /**
     * Returns whatever implementation CoreInjector currently supplies; nothing is cached here.
     */
    public static ActivityBridge getInstance(){
        return CoreInjector.get().getActivityBridge();
    }

    public abstract Class getLaunchActivity();

    public abstract Class getLoginActivity();

    public abstract Class getSynchroActivity();

    public abstract Class getVenteOptionEditionActivity();

    /**
     * Returns null unless a subclass overrides it, so callers must handle null.
     */
    public Class getScoActivity(){
        return null;
    }

    /**
     * Builds a new wrapper for the given period on each call; subclasses may override it.
     */
    public SyntheseVentesWrapper getSyntheseVenteWrapper(Date m_debut, Date m_fin) {
        return new SyntheseVentesWrapper(m_debut, m_fin);
    }

    protected abstract Class getTabletAccueilActivityClass();

    protected abstract Class getPhoneAccueilActivityClass();

    public Class getVariableInstanceChildClass() {
        return null;
    }

    /**
     * Chooses the tablet or phone home screen from CommonsCore.isTabMode() on every call, so the
     * result follows the current mode.
     */
    public Class getAccueilActivityClass(){
        if(CommonsCore.isTabMode()){
            return getTabletAccueilActivityClass();
        } else {
            return getPhoneAccueilActivityClass();
        }
    }

    public abstract Class getEditOrCreateArticeActivity();

    public abstract Class getFicheArticleActivity();

    public abstract Class getHistoriqueActivity();

    public abstract Class getHistoriqueVendeurActivity();

    public abstract Class getPrintTicketPopupActivity();

    public abstract Class getClientsActivity();

    public abstract Class getModulesActivity();

    public abstract Class getConnecteurStateActivity();

    public abstract Class getPFicheClientActivity();

    public abstract Class getModifLineActivityClass();

    public abstract Class getCaisseActivity();

    public abstract Class getTestImpressionActivity();

    public abstract Class getWebViewActivity();

    public abstract Class getConfigurationsActivity();

    public abstract Class getMaintenanceActivity();

    public abstract Class getRetourActivity();

    public abstract Class getEncaissementActivity();

}
