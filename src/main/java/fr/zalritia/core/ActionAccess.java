/*
 * Decides which cash-register features and admin actions the UI may offer, as yes/no answers. Most
 * checks combine a feature flag from Fonctionnalites with a right of the current seller taken from
 * VendeurHolder. Others depend on the application template, the licence level, the active profile
 * or mapped configuration variables. One shared instance is registered through init and read
 * through getInstance, so init must run before any caller asks. Every method is overridable,
 * letting a subclass tighten or loosen single rules.
 */
package fr.zalritia.core;

import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new.CatalogueModeUtils;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.profile.ProfileHolder;

public abstract class ActionAccess {

    /**
     * Shared instance set by init; it stays null until init has run, so getInstance returns null
     * before that.
     */
    protected static ActionAccess INSTANCE;

    public static ActionAccess getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces any earlier instance; the last call wins.
     */
    public static void init(ActionAccess instance){
        INSTANCE = instance;
    }

    public boolean miseEnAttenteVente(){
        // Both the feature flag and the seller's right are required. The flag is tested first, so
        // the seller is only queried when the feature is on.
        return Fonctionnalites.vente.miseEnAttente.get() && VendeurHolder.getCurrentVendeur().canAdminMiseEnAttenteVente();
    }

    public boolean inventaire(){
        return Fonctionnalites.stock.gestionInventaires.get() && VendeurHolder.getCurrentVendeur().canAdminInventaires();
    }

    public boolean operationsDeCaisse(){
        return Fonctionnalites.caisse.caisseOuvertureFermeture.get() && VendeurHolder.getCurrentVendeur().canAdminOperationsCaisse();
    }

    public boolean monnayeur(){
        // Depends only on whether the terminal's cash drawer is shared, not on any seller right.
        return TerminalCaisseHolder.getInstance().isCaissePartage();
    }

    public boolean gestionRfid(){
        return Fonctionnalites.catalogue.gestionRfid.get();
    }

    public boolean historiqueClient(){
        return VendeurHolder.getInstance().getCurrent().canAdminHistorique();
    }

    public boolean avoirs() {
        return !ApplicationTemplate.isGL();
    }

    public boolean createClient(){
        return VendeurHolder.getInstance().getCurrent().canAdminClients();
    }

    public boolean caracClients(){
        return !ApplicationTemplate.isGL() && Fonctionnalites.clients.clientCarac.get();
    }

    public boolean stock(){
        return Fonctionnalites.stock.gestionStock.get();
    }

    public boolean remise() {
        LMBVendeur current = VendeurHolder.getInstance().getCurrent();
        // Grants access as soon as the seller has at least one discount returned for the -1L
        // argument; an empty list denies it.
        return !current.getRemiseAvailable(-1L).isEmpty();
    }

    public boolean interventionSuperviseur(){
        // Always allowed under the GL template; otherwise the licence must rank above rc_standard.
        return ApplicationTemplate.isGL() || RoverCashLicense.getInstance().isHigherThan(RoverCashLicense.Licences.rc_standard);
    }

    public boolean manageSaveManager(){
        // Needs a licence above oem and is refused on the demo profile whatever the licence.
        return RoverCashLicense.getInstance().isHigherThan(RoverCashLicense.Licences.oem) && !ProfileHolder.isActiveProfileDemo();
    }
    //region Catalogue
    public boolean gestionEtiquettePrinter(){
        return true;
    }

    public boolean editArticle(){
        return editArticle(VendeurHolder.getCurrentVendeur());
    }

    public boolean editArticle(LMBVendeur vendeur){
        // A null seller gets false instead of a failure; the no-argument overload passes the
        // current seller here.
        return vendeur != null && vendeur.canAdminCatalogueGererArticle();
    }

    public boolean createArticle(){
        return createArticle(VendeurHolder.getCurrentVendeur());
    }

    public boolean createArticle(LMBVendeur vendeur){
        return vendeur != null && vendeur.canAdminCatalogueGererArticle();
    }

    public boolean createCateg(){
        return createCateg(VendeurHolder.getCurrentVendeur());
    }

    public boolean createCateg(LMBVendeur vendeur){
        // Besides the catalogue right, creation is refused in esclave catalogue mode and on the
        // demo profile. The same three conditions guard brands and characteristics.
        return vendeur != null && vendeur.canAdminCatalogueGererArticle() && !CatalogueModeUtils.isEsclaveCatalogueMode() && !ProfileHolder.isActiveProfileDemo();
    }

    public boolean createMarque(){
        return createMarque(VendeurHolder.getCurrentVendeur());
    }

    public boolean createMarque(LMBVendeur vendeur){
        return vendeur != null && vendeur.canAdminCatalogueGererArticle() && !CatalogueModeUtils.isEsclaveCatalogueMode() && !ProfileHolder.isActiveProfileDemo();
    }

    public boolean createCarac(){
        return createMarque(VendeurHolder.getCurrentVendeur());
    }

    public boolean createCarac(LMBVendeur vendeur){
        return vendeur != null && vendeur.canAdminCatalogueGererArticle() && !CatalogueModeUtils.isEsclaveCatalogueMode() && !ProfileHolder.isActiveProfileDemo();
    }

    public boolean gestionAfficheur(){
        return true;
    }
    //endregion

    //region Documents
    public boolean manageDevis(){
        return Fonctionnalites.documents.devis.get();
    }

    public boolean manageCaisseDatas(){
        return true;
    }

    public boolean annulerCommande(){
        return VendeurHolder.getInstance().getCurrent().canAdminDeleteTicket();
    }
    //endregion

    //region Encaissements
    public boolean limiterMontantMaxReglement(){
        // True means the limit applies: the feature is on and the seller lacks the right to exceed
        // the maximum payment amount.
        return Fonctionnalites.encaissement.paiementSecurite.get() && !VendeurHolder.getCurrentVendeur().canAdminDepasserMontantMaxReglement();
    }

    public boolean limiterMontantMaxRemboursement(){
        return Fonctionnalites.encaissement.paiementSecurite.get() && !VendeurHolder.getCurrentVendeur().canAdminDepasserMontantMaxRemboursement();
    }
    //endregion

    //region FicheClient
    public boolean canSearchClientLocal(){
        // Outside the LMB profile, local client search is always allowed and the variable is not
        // read.
        if(!ProfileHolder.isActiveProfileLMB()){
            return true;
        }
        // The Boolean is unboxed on return, so a null value for this variable would throw
        // NullPointerException.
        Boolean boolACCES_CLIENT_LOCAL = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.SYNCHRO_CLIENT);
        return boolACCES_CLIENT_LOCAL;
    }

    public boolean canSearchClientExterne(){
        // Outside the LMB profile, back-office client search is always refused; inside it, the
        // mapped variable decides.
        if(!ProfileHolder.isActiveProfileLMB()){
            return false;
        }
        return MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ACCES_CLIENTS_BO);
    }

    public boolean canSearchClientTierce(){
        if(!ProfileHolder.isActiveProfileLMB()){
            return false;
        }
        return MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CLIENT_USE_BDD_TIERS);
    }

    public boolean displayFullFicheClient(){
        return true;
    }
    //endregion

    public boolean image(){
        return true;
    }

    public boolean polePerifs(){
        return true;
    }

    public boolean imprimantes() {
        return true;
    }
}
