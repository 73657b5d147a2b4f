/*
 * Keeps one application-supplied subclass as the process-wide injector. init stores it, then
 * pushes its factory builder, action access, payment helpers, document holder and TPE binding into
 * their static owners, in that order. The other providers are fetched on demand through get(),
 * which returns null until init has run. A later init replaces the injector and pushes those
 * values again.
 */
package fr.zalritia.core;

import android.content.Context;

import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appBridge.CoreBridge;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.config.variable.VariableValueManager;
import fr.zalritia.core.config.variable.datas.UniversalSearchEncaissementFunction;
import fr.zalritia.core.config.variable.datas.UniversalSearchFunction;
import fr.zalritia.core.connecteurs.esb2.event.EventDispacher;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryBuilder;
import fr.zalritia.core.database.DBMigrationManager;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.migration.CommonsMigrationManager;
import fr.zalritia.core.migration.GlobalMigrationManager;
import fr.zalritia.core.model.payment.PartageNoteController;
import fr.zalritia.core.model.payment.ReglementUtils;
import fr.zalritia.core.notifications.AppNotificationManager;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.process.effetArticle.ArticleEffetListener;
import fr.zalritia.tpe.RCTpe;

public abstract class CoreInjector {
    private static CoreInjector INJECTOR;

    /**
     * Returned by getApplication so shared code can tell which application variant it is running
     * in.
     */
    public enum Application{
        AirKitchen,
        RoverCash
    }

    public static void init(Context context, CoreInjector injector){
        // The injector is stored before any getter runs, so the implementations can already reach
        // it through get(). The context is only passed on to getTpeInjector.
        INJECTOR = injector;
        EventDispacher.getInstance().setFactoryBuilder(INJECTOR.getFactoryBuilder());
        Log_Dev.start.i(CoreInjector.class, "init", "Injection des factory pour le connecteur");
        ActionAccess.init(INJECTOR.getActionAccess());
        ReglementUtils.init(INJECTOR.getReglementsUtils());
        Log_Dev.start.i(CoreInjector.class, "init", "Injection reglementUtils");
        DocHolder.setCurrentHolder(INJECTOR.getDocHolder());
        Log_Dev.start.i(CoreInjector.class, "init", "Injection du DocHolder");
        RCTpe.init(INJECTOR.getTpeInjector(context));
        Log_Dev.start.i(CoreInjector.class, "init", "Injection TPE");
    }

    public static CoreInjector get(){
        return INJECTOR;
    }

    public ActionAccess getActionAccess(){
        // The default is an anonymous ActionAccess with no overrides. Subclasses override this
        // method to supply their own rules.
        return new ActionAccess() {};
    }

    public abstract FactoryBuilder getFactoryBuilder();

    public abstract ModelBridge getModelBridge();

    public abstract CoreBridge getCoreBridge();

    public abstract ActivityBridge getActivityBridge();

    public abstract ApplicationInitializer getApplicationInitialiser();

    public abstract DocHolder getDocHolder();

    public abstract ReglementUtils getReglementsUtils();

    public abstract Application getApplication();

    public abstract VariableValueManager getVariableValueManager();

    public abstract GlobalMigrationManager getGlobalMigrationManager();

    public abstract CommonsMigrationManager getCommonsMigrationManager();

    public abstract DBMigrationManager getDBMigrationManager();

    public abstract ArticleEffetListener getArticleEffetListener();

    public abstract UniversalSearchFunction.IUniversalSearchInstanciator getUniversalSearchInstanciator();

    public abstract UniversalSearchEncaissementFunction.IUniversalSearchEncaissementInstanciator getUniversalSearchEncaissementInstanciator();

    public abstract AppNotificationManager addAppNotificationManager();

    public abstract PartageNoteController getPartageNoteController();

    public abstract RCTpe.IApplication getTpeInjector(Context context);

    public abstract TicketModelManager getTicketModelManager();
}
