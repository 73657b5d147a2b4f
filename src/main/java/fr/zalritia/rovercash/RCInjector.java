/*
 * Supplies the RoverCash implementations that the shared core asks for: migration managers,
 * initialiser, ticket model and variable managers, payment utilities, document holder, and bridges
 * to activities, models and core settings. The factory methods build a new object on every call,
 * while the three bridges are static instances shared by all callers. The activity bridge picks
 * many screens at call time from CommonsCore.isTabMode(), returning a tablet class in tab mode and
 * a phone class otherwise. Its answer therefore follows the current mode rather than the mode at
 * startup.
 */
package fr.zalritia.rovercash;

import fr.zalritia.commons.CommonsInjector;
import fr.zalritia.commons.activities.configuration.ConnecteurStateActivity;
import fr.zalritia.commons.activities.login.LoginLandscapeActivity;
import fr.zalritia.commons.activities.login.LoginPortraitActivity;
import fr.zalritia.commons.activities.phone.AbstractPhoneModifLineActivity;
import fr.zalritia.commons.activities.phone.configuration.windows.PHistoriqueVendeurActivity;
import fr.zalritia.commons.activities.phone.ficheClient.PFicheClientActivity;
import fr.zalritia.commons.activities.popup.RetourActivity;
import fr.zalritia.commons.popup.lineEdition.PopUpModifLine;
import fr.zalritia.commons.process.articleEffet.CommonsArticleEffetListener;
import fr.zalritia.core.ApplicationInitializer;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appBridge.CoreBridge;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.config.variable.VariableValueManager;
import fr.zalritia.core.connecteurs.esb2.config.NewAppData;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryBuilder;
import fr.zalritia.core.database.DBMigrationManager;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.migration.CommonsMigrationManager;
import fr.zalritia.core.migration.GlobalMigrationManager;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.payment.PartageNoteController;
import fr.zalritia.core.model.payment.ReglementUtils;
import fr.zalritia.core.printer.ticket_modele.RCTicketModelManager;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.process.effetArticle.ArticleEffetListener;
import fr.zalritia.rovercash.maintenance.RCTestsMenu;
import fr.zalritia.rovercash.roverCashUtils.RCReglementUtils;
import fr.zalritia.rovercash.selfCheckout.SCOActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PRetourActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PhoneWebViewActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPFicheArticle;
import fr.zalritia.rovercash.smartphone.ui.activity.accueil.RCPPaiementActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.accueil.RCPhoneAccueilActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.caisse.RCPhoneCaisseActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PConfigModules;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration_new.RCPhoneConfigurationActivity;
import fr.zalritia.rovercash.tablet.ui.activity.ClientsActivity;
import fr.zalritia.rovercash.tablet.ui.activity.EncaissementActivity;
import fr.zalritia.rovercash.tablet.ui.activity.ModulesActivity;
import fr.zalritia.rovercash.tablet.ui.activity.RCPrintTicketPopupActivity;
import fr.zalritia.rovercash.tablet.ui.activity.SynchronizeApplicationActivity;
import fr.zalritia.rovercash.tablet.ui.activity.TabletWebViewActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.rovercash.tablet.ui.activity.articleEdition.RCArticleEditionActivity;
import fr.zalritia.rovercash.tablet.ui.activity.caisse.RCCaisseActivity;
import fr.zalritia.rovercash.tablet.ui.activity.configurations.ConfigurationActivity;
import fr.zalritia.rovercash.tablet.ui.activity.ficheArticle.RCFicheArticleActivity;
import fr.zalritia.rovercash.tablet.ui.activity.historique.HistoriqueActivity;
import fr.zalritia.rovercash.tablet.ui.activity.historique.vendeur.HistoriqueVendeurActivity;

public class RCInjector extends CommonsInjector {

    /**
     * Returns the RoverCash migration subclass; the global and commons managers below use their
     * base classes unchanged.
     */
    @Override
    public DBMigrationManager getDBMigrationManager() {
        return new RCDBMigrationManager();
    }

    @Override
    public GlobalMigrationManager getGlobalMigrationManager() {
        return new GlobalMigrationManager();
    }

    @Override
    public CommonsMigrationManager getCommonsMigrationManager() {
        return new CommonsMigrationManager();
    }

    /**
     * RCInitialiser and RCVariableValueManager are specific to this app, while FactoryBuilder and
     * PartageNoteController below are the shared base types.
     */
    @Override
    public ApplicationInitializer getApplicationInitialiser() {
        return new RCInitialiser();
    }

    @Override
    public TicketModelManager getTicketModelManager() {
        return new RCTicketModelManager();
    }

    @Override
    public VariableValueManager getVariableValueManager() {
        return new RCVariableValueManager();
    }

    @Override
    public FactoryBuilder getFactoryBuilder() {
        return new FactoryBuilder();
    }

    /**
     * Payment utilities come from the RoverCash subclass RCReglementUtils.
     */
    @Override
    public ReglementUtils getReglementsUtils() {
        return new RCReglementUtils();
    }

    @Override
    public PartageNoteController getPartageNoteController() {
        return new PartageNoteController();
    }

    /**
     * Extends the commons activity bridge; each override here replaces its class choice for a
     * RoverCash screen.
     */
    private static final ActivityBridge RCActivityBridge = new CommonsActivityBridge() {
        @Override
        public Class getModifLineActivityClass() {
            // On a tablet a line is edited in a popup; on a phone it is edited in a full activity.
            return CommonsCore.isTabMode()?PopUpModifLine.class:AbstractPhoneModifLineActivity.PhoneModifLineActivity.class;
        }

        // The home screen has separate tablet and phone getters instead of one mode test.
        @Override
        protected Class getTabletAccueilActivityClass() {
            return AccueilActivity.class;
        }

        @Override
        protected Class getPhoneAccueilActivityClass() {
            return RCPhoneAccueilActivity.class;
        }

        @Override
        public Class getLoginActivity() {
            return CommonsCore.isTabMode()? LoginLandscapeActivity.class :LoginPortraitActivity.class;
        }

        @Override
        public Class getScoActivity() {
            return SCOActivity.class;
        }

        @Override
        public Class getCaisseActivity() {
            // Like the other mode-tested getters, the caisse screen is chosen again on every call.
            return CommonsCore.isTabMode()? RCCaisseActivity.class : RCPhoneCaisseActivity.class;
        }

        @Override
        public Class getEditOrCreateArticeActivity() {
            return RCArticleEditionActivity.class;
        }

        @Override
        public Class getMaintenanceActivity() {
            return RCTestsMenu.class;
        }

        @Override
        public Class getWebViewActivity() {
            if (CommonsCore.isTabMode())
                return TabletWebViewActivity.class;
            else
                return PhoneWebViewActivity.class;
        }

        // The launch screen is RCLaunchActivity, which picks its own layout for each mode.
        @Override
        public Class getLaunchActivity() {
            return RCLaunchActivity.class;
        }

        @Override
        public Class getSynchroActivity() {
            return SynchronizeApplicationActivity.class;
        }

        @Override
        public Class getHistoriqueVendeurActivity() {
            if (CommonsCore.isTabMode())
                return HistoriqueVendeurActivity.class;
            else
                return PHistoriqueVendeurActivity.class;
        }

        @Override
        public Class getModulesActivity() {
            if (CommonsCore.isTabMode())
                return ModulesActivity.class;
            else
                return PConfigModules.class;
        }

        @Override
        public Class getEncaissementActivity() {
            if (CommonsCore.isTabMode())
                return EncaissementActivity.class;
            else
                return RCPPaiementActivity.class;
        }

        @Override
        public Class getFicheArticleActivity() {
            if (CommonsCore.isTabMode())
                return RCFicheArticleActivity.class;
            else
                return RCPFicheArticle.class;
        }

        @Override
        public Class getRetourActivity() {
            if (CommonsCore.isTabMode())
                return RetourActivity.class;
            else
                return PRetourActivity.class;
        }

        @Override
        public Class getConfigurationsActivity() {
            if (CommonsCore.isTabMode()){
                return ConfigurationActivity.class;
            } else {
                return RCPhoneConfigurationActivity.class;
            }
        }

        // History, clients and the getters below return one class regardless of mode; for example,
        // PFicheClientActivity is returned even in tab mode.
        @Override
        public Class getHistoriqueActivity() {
            return HistoriqueActivity.class;
        }

        @Override
        public Class getClientsActivity() {
            return ClientsActivity.class;
        }

        @Override
        public Class getVenteOptionEditionActivity() {
            // No activity is provided for vente option edition, so callers receive null.
            return null;
        }

        @Override
        public Class getConnecteurStateActivity() {
            return ConnecteurStateActivity.class;
        }

        @Override
        public Class getTestImpressionActivity() {
            // Points to the RoverCash test-print popup, which lists the RoverCash ticket types and
            // queues them.
            return RCTestImpressionPopupActivity.class;
        }

        @Override
        public Class getPFicheClientActivity() {
            return PFicheClientActivity.class;
        }

        @Override
        public Class getPrintTicketPopupActivity() {
            return RCPrintTicketPopupActivity.class;
        }

    };

    /**
     * Maps each core model role to its concrete class; RCDocHolder uses getCommande to load an
     * active order.
     */
    private static final ModelBridge RCModelBridge = new ModelBridge() {

        @Override
        public Class<? extends LMBMetaModel> getArticle() {
            return LMBArticle.class;
        }

        @Override
        public Class<? extends LMBMetaModel> getClient() {
            return LMBClient.class;
        }

        @Override
        public Class<? extends LMBMetaModel> getCommande() {
            return LMBCommande.class;
        }

        @Override
        public Class<? extends LMBMetaModel> getCategArticle() {
            return LMBCategArticle.class;
        }
    };

    @Override
    public ActivityBridge getActivityBridge() {
        return RCActivityBridge;
    }

    @Override
    public ModelBridge getModelBridge() {
        return RCModelBridge;
    }

    /**
     * Identifies the app to the core by the CODE_RC application code.
     */
    private static final CoreBridge RCCoreBridge = new CoreBridge() {
        @Override
        public String getCodeApplication() {
            return NewAppData.CODE_APPLICATION.CODE_RC.getCode();
        }

    };

    @Override
    public CoreBridge getCoreBridge() {
        return RCCoreBridge;
    }

    /**
     * Tells the core that it is running as the RoverCash application.
     */
    @Override
    public CoreInjector.Application getApplication() {
        return CoreInjector.Application.RoverCash;
    }

    /**
     * Article effects are handled by the commons listener, with no RoverCash override.
     */
    @Override
    public ArticleEffetListener getArticleEffetListener() {
        return new CommonsArticleEffetListener();
    }

    /**
     * Each call builds a new holder, whose constructor registers a variable listener and computes
     * the default document type.
     */
    @Override
    public DocHolder getDocHolder() {
        return new RCDocHolder();
    }
}
