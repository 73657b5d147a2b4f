/*
 * Turns a string identifier into a newly built LMBFactory for that kind of record, or into null
 * when the identifier is not known. The whole mapping is one switch in getFactory, and each case
 * hands back its result at once. Several identifiers can share one factory type through stacked
 * case labels. No state is kept between lookups, so one builder can serve any number of calls.
 * Only the commande identifier is routed through an overridable method instead of a direct
 * constructor, which lets a subclass change that single mapping while keeping the rest.
 */
package fr.zalritia.core.connecteurs.esb2.factory;

import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AMCampagneFactory;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AMConditionsTypesFactory;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AMEffetTypeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AMListeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AnimationMarketingFactory;
import fr.zalritia.core.connecteurs.esb2.factory.annuaire.AvoirFactory;
import fr.zalritia.core.connecteurs.esb2.factory.annuaire.CompteFideliteFactory;
import fr.zalritia.core.connecteurs.esb2.factory.annuaire.HistoFideliteFactory;
import fr.zalritia.core.connecteurs.esb2.factory.annuaire.LMBClientFactory;
import fr.zalritia.core.connecteurs.esb2.factory.annuaire.PaysFavorisFactory;
import fr.zalritia.core.connecteurs.esb2.factory.annuaire.ProgrammeFideliteFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.CatalogueFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.CatalogueLiaisonTypeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.DeclinaisonGroupeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBArticleEffetFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBArticleFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBArticleFavorisFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBArticlesValorisationsFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBAvisFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBBrandFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBCaracteristiqueFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBCategorieFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBPromoFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBStockFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBTarifsFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.ListeArticleFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.CentreLicenceFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.CustomerDisplayFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.DeviseFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.EtiquettePrinterFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBCaisseModeOuvertureFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBHistoAction;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBLicencesFonctionnalitesFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBMagasinFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBModeLivraisonFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBPeripheriquesPoleFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBPermissionFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBRaisonSortieStockFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBSortieStockFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBTaxesFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBTiroirCaisseFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBVendeurFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.MonnayeurFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.MotifOuvertureTiroirFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.PadFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.PaymentDeviceConfigMonetiqueFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.PaymentDeviceFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.PieceFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.PieceTypeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.PrinterFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.ScanRapideFactories;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.TicketModelFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.TiroirCaisseControleFactory;
import fr.zalritia.core.connecteurs.esb2.factory.inventaire.InventaireFactory;
import fr.zalritia.core.connecteurs.esb2.factory.reglement.ReglementModeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.reglement.ReglementTypeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBBonPreparationFactory;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBCommandeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBDevisFactory;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBTicketMotifDuplicataFactory;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBVenteFactory;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBVentesMotifsAbandonFactory;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBVentesMotifsRetourFactory;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBZoneVenteFactory;
import fr.zalritia.core.connecteurs.esb2.factory.vente.VenteCodeRemiseFactory;

/**
 * Has no fields: getFactory does the lookup, and getCommandeFactory is the one hook a subclass can
 * override.
 */
public class FactoryBuilder {

    /**
     * Takes no arguments and sets nothing, so every instance behaves identically and it does not
     * matter which one a caller uses.
     */
    public FactoryBuilder() {

    }

    /**
     * Matches id_fonc exactly and case-sensitively, since a String switch compares with equals:
     * "taxe" finds LMBTaxesFactory but "Taxe" or "taxe " falls through to null. Each listed case
     * constructs a new factory on every call, and commande does the same through
     * getCommandeFactory unless a subclass changes that method, so callers never receive a shared
     * instance from the constructor-based cases.
     */
    public LMBFactory getFactory(String id_fonc) {

        // A null id_fonc makes the String switch throw NullPointerException before any label is
        // compared, so callers must pass a non-null identifier; only unknown non-null values reach
        // the null return below.
        switch (id_fonc) {
            case "peripherique_imprimante":
                return new PrinterFactory();
            // A label with no return of its own falls through to the next one, so caisse_terminal
            // and tiroir_caisse both produce LMBTiroirCaisseFactory.
            case "caisse_terminal":
            case "tiroir_caisse":
                return new LMBTiroirCaisseFactory();
            case "vente":
                return new LMBVenteFactory();
            case "devise":
                return new DeviseFactory();
            case "user":
                return new LMBVendeurFactory();
            case "client":
                return new LMBClientFactory();
            // taxes and taxe are aliases: both produce the same factory type.
            case "taxes":
            case "taxe":
                return new LMBTaxesFactory();
            case "tiroir_caisse_controle":
                return new TiroirCaisseControleFactory();
            case "centre_licence":
                return new CentreLicenceFactory();
            case "article":
                return new LMBArticleFactory();
            case "marque":
                return new LMBBrandFactory();
            case "caracteristique":
                return new LMBCaracteristiqueFactory();
            case "art_categ":
                return new LMBCategorieFactory();
            case "stock":
                return new LMBStockFactory();
            case "articles_favoris":
                return new LMBArticleFavorisFactory();
            // These two scan_rapide identifiers produce two different nested classes of
            // ScanRapideFactories, so they are not aliases of each other.
            case "paiement_scan_rapide":
                return new ScanRapideFactories.PaimentQRCodeFactory();
            case "panier_scan_rapide":
                return new ScanRapideFactories.RechercheUniverselleFactory();
            case "reglement_type":
                return new ReglementTypeFactory();
            case "reglement_mode":
                return new ReglementModeFactory();
            case "afficheur_client":
                return new CustomerDisplayFactory();
            case "avis":
                return new LMBAvisFactory();
            case "avoir_client":
                return new AvoirFactory();
            case "peripherique_pole":
                return new LMBPeripheriquesPoleFactory();
            case "magasin":
                return new LMBMagasinFactory();
            case "article_effet":
                return new LMBArticleEffetFactory();
            case "tiroir_caisse_motif_ouverture":
                return new MotifOuvertureTiroirFactory();
            case "impression_ticket_modele":
                return new TicketModelFactory();
            case "inventaire":
                return new InventaireFactory();
            case "sortie_stock":
                return new LMBSortieStockFactory();
            case "raison_sortie":
                return new LMBRaisonSortieStockFactory();
            case "compte_fidelite":
                return new CompteFideliteFactory();
            case "histo_fidelite":
                return new HistoFideliteFactory();
            case "programme_fidelite":
                return new ProgrammeFideliteFactory();
            case "code_remise":
                return new VenteCodeRemiseFactory();
            case "catalogue":
                return new CatalogueFactory();
            case "ventes_motifs_retour":
                return new LMBVentesMotifsRetourFactory();
            case "pays_favoris":
                return new PaysFavorisFactory();
            case "bon_preparation":
                return new LMBBonPreparationFactory();
            case "mode_livraison":
                return new LMBModeLivraisonFactory();
            case "ticket_motif_duplicata":
                return new LMBTicketMotifDuplicataFactory();
            case "permission":
                return new LMBPermissionFactory();
            case "pad":
                return new PadFactory();
            case "ventes_motifs_abandon":
                return new LMBVentesMotifsAbandonFactory();
            case "article_promotion":
                return new LMBPromoFactory();
            case "devis":
                return new LMBDevisFactory();
            case "licence_fonctionnalite":
                return new LMBLicencesFonctionnalitesFactory();
            case "caisses_terminaux_modes_ouverture":
                return new LMBCaisseModeOuvertureFactory();
            case "peripherique_monnayeur":
                return new MonnayeurFactory();
            case "configuration_monetique":
                return new PaymentDeviceConfigMonetiqueFactory();
            // The one identifier resolved through a method call instead of a constructor, so a
            // FactoryBuilder subclass can supply its own commande factory without copying this
            // switch.
            case "commande":
                return getCommandeFactory();
            case "liste_article":
                return new ListeArticleFactory();
            case "tarif":
                return new LMBTarifsFactory();
            case "catalogue_liaisons_type":
                return new CatalogueLiaisonTypeFactory();
            case "valorisation":
                return new LMBArticlesValorisationsFactory();
            case "pieces_types":
                return new PieceTypeFactory();
            case "historique_events_actions":
                return new LMBHistoAction();
            case "peripherique_imprimante_etiquette":
                return new EtiquettePrinterFactory();
            case "peripherique_tpe":
                return new PaymentDeviceFactory();
            // The braces only open a block scope; each of these cases still returns immediately,
            // exactly like the unbraced ones, with no fall-through into the next label.
            case "zone_vente": {
                return new LMBZoneVenteFactory();
            }
            case "animation_marketing": {
                return new AnimationMarketingFactory();
            }
            case "am_liste": {
                return new AMListeFactory();
            }
            case "am_condition_type": {
                return new AMConditionsTypesFactory();
            }
            case "am_effet_type": {
                return new AMEffetTypeFactory();
            }
            case "am_campagne": {
                return new AMCampagneFactory();
            }
            case "declinaison_groupe": {
                return new DeclinaisonGroupeFactory();
            }
            // pieces and pieces_types are separate identifiers with separate factories,
            // PieceFactory and PieceTypeFactory.
            case "pieces":
                return new PieceFactory();
        }

        // Reached only when no label matched, including for the empty string or a near miss:
        // getFactory("articles") lands here even though article is listed. Callers get null, not
        // an exception, and must check for it before use.
        return null;

    }

    /**
     * Builds the factory for the commande identifier. Being protected lets a subclass return
     * another LMBFactory. getFactory passes the result straight back, so an override returning
     * null makes commande behave like an unknown identifier.
     */
    protected LMBFactory getCommandeFactory(){
        return new LMBCommandeFactory();
    }

}
