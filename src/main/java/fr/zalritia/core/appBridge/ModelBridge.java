/*
 * Lets core code create model objects through overridable class getters. Each newX method calls
 * its getX method and instantiates the returned class by reflection, so an app subclass can supply
 * its own model subclasses.
 */
package fr.zalritia.core.appBridge;

import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new.CatalogueMode;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBVente;

public abstract class ModelBridge {

    public static ModelBridge getInstance(){
        return CoreInjector.get().getModelBridge();
    }

    /**
     * Uses the public no-argument constructor; on failure it prints the stack trace and returns
     * null, so every newX method can return null.
     */
    private static <T extends LMBMetaModel> T newInstance(Class<T> baseClass){
        T result = null;
        try {
            result = baseClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Class<? extends LMBMetaModel> getArticle(){
        return LMBArticle.class;
    }
    /**
     * The class from getArticle must extend LMBArticle or this cast throws ClassCastException; the
     * same rule holds for the other newX methods.
     */
    public LMBArticle newArticle(){
        return (LMBArticle) newInstance(getArticle());
    }

    public Class<? extends CatalogueMode> getCatalogueMode(){
        return CatalogueMode.class;
    }
    /**
     * Instantiates getCatalogueMode() directly instead of through newInstance, again returning
     * null if creation fails.
     */
    public CatalogueMode newCatalogueMode(){
        CatalogueMode result = null;
        try {
            result = getCatalogueMode().newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Class<? extends LMBMetaModel> getClient(){
        return LMBClient.class;
    }
    public LMBClient newClient(){
        return (LMBClient) newInstance(getClient());
    }

    public Class<? extends LMBMetaModel> getCommande(){
        return LMBCommande.class;
    }
    public LMBCommande newCommande(){
        return (LMBCommande) newInstance(getCommande());
    }

    public Class<? extends LMBMetaModel> getVente(){
        return LMBVente.class;
    }
    public LMBVente newVente(){
        return (LMBVente) newInstance(getVente());
    }

    public Class<? extends LMBMetaModel> getCategArticle(){
        return LMBCategArticle.class;
    }
    public LMBCategArticle newCategArticle(){
        return (LMBCategArticle) newInstance(getCategArticle());
    }
}
