/*
 * Keeps one ticket layout model per ticket type, cached in a map and shared by all print paths
 * through the instance that getInstance returns. init preloads the models whose ids the
 * configuration lists. Each getter then calls refreshMap, which fills a missing type from the
 * configured default id, then from any stored model of that type, then from a built-in layout that
 * is also inserted into the database. Subclasses supply the cash-register ticket type, its default
 * model and some header and payment blocs that the built-in layouts use. majIfExite and
 * deleteIfExiste keep the cache in step when a stored model is edited or removed.
 */
package fr.zalritia.core.printer.ticket_modele;

import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class TicketModelManager {

    /**
     * Fallback manager created once when the class loads, so every call that finds no injected
     * manager gets this same object and its cache.
     */
    private static TicketModelManager DEFAULT_INSTANCE = new RCTicketModelManager();

    /**
     * Returns the injector's manager when there is one; otherwise logs a warning and returns
     * DEFAULT_INSTANCE so callers never get null.
     */
    public static TicketModelManager getInstance(){
        TicketModelManager instance = CoreInjector.get().getTicketModelManager();
        if(instance == null) {
            Log_Dev.ticket.w(TicketModelManager.class, "getInstance", "L'instance est nulle ! Utilisation de l'instance par défault pour éviter le crash, a corriger !!!!!");
            instance = DEFAULT_INSTANCE;
        }

        return instance;
    }

    /**
     * Cache from ticket type to the model used for it; each type holds at most one entry, and a
     * later put for the same type replaces the earlier one.
     */
    private HashMap<LMBImpressionTicketModele.ImpressionTicketModelType, LMBImpressionTicketModele> ticketModeleHashMap;

    public TicketModelManager(){
        ticketModeleHashMap = new HashMap<LMBImpressionTicketModele.ImpressionTicketModelType, LMBImpressionTicketModele>();

    }

    /**
     * INIT DE TOUS LES MODÈLES UTILISE (CONFIG)
     */
    public void init(){
        // Replaces the whole cache, so models cached earlier are dropped and reloaded on their
        // next lookup.
        ticketModeleHashMap = new HashMap<>();

        ConfigImpressionTicketModeles config = RoverCashVariableInstance.IMPRESSION_TICKET_MODELES.get();
        JSONArray allID = config.getAllIdDefault();
        // With no configured ids the cache stays empty, and each getter then fills its own type
        // lazily through refreshMap.
        if(allID.length() == 0){
            return;
        }
        Log_Dev.ticket.d(TicketModelManager.class, "init", "Configuration des modèles trouvé : "+config.toString());
        // Turns the JSON array into an SQL IN list, for example [3,7] becomes (3,7).
        String listAsString = allID.toString().replace("[", "(").replace("]", ")");
        List<LMBImpressionTicketModele> rawlist = UIFront.getListOf(LMBImpressionTicketModele.class, " SELECT * FROM impression_tickets_modeles WHERE id_impression_ticket_modele IN "+listAsString);
        // A null result leaves the cache empty; when one type appears several times in the list,
        // the last model read for it wins.
        if(rawlist != null){
            Log_Dev.ticket.d(TicketModelManager.class, "init", rawlist.size()+" modèles de tickets trouvé en BDD");
            for(LMBImpressionTicketModele element : rawlist) {
                setModel(element);
            }
        }
    }

    /**
     * Runs the model's own init before caching it, so every model stored by this path is
     * initialized; it replaces any entry already held for that type.
     */
    private void setModel(LMBImpressionTicketModele element){
        Log_Dev.ticket.d(TicketModelManager.class, "init", "Un modèle de tickets trouvé en BDD pour le type : "+element.getModelType());
        element.init();
        ticketModeleHashMap.put(element.getModelType(), element);
    }

    /**
     * Subclass hooks: the cash-register ticket type with its built-in layout, plus the header,
     * expense-note and payment blocs placed inside the built-in layouts below.
     */
    public abstract LMBImpressionTicketModele.ImpressionTicketModelType getCaisseTicketModelType();
    public abstract LMBImpressionTicketModele getDefaultTicketModel();
    public abstract TicketWrapperBloc instanceEnteteBloc();
    public abstract TicketWrapperBloc instanceEnteteNoteFraisBloc();
    public abstract TicketWrapperBloc instanceLigneNoteFraisBloc();
    public abstract TicketWrapperBloc instanceReglementBloc();

    /**
     * Get le model de ticket par défaut
     * @return
     */
    public LMBImpressionTicketModele getTicketModele(){
        // The default model is built on each call because it is an argument, even when the cache
        // already holds the type; refreshMap only uses it when nothing is found in the database.
        refreshMap(getCaisseTicketModelType(), getDefaultTicketModel());
        return ticketModeleHashMap.get(getCaisseTicketModelType());
    }

    /**
     * Get le model de ticket monetique client pour le roverCash
     * @return
     */
    public LMBImpressionTicketModele getTicketMonetiqueClientModele(){
        // Same lookup as getTicketModele, for the customer card-payment receipt type.
        refreshMap(getCaisseTicketMonetiqueClientModelType(), getDefaultTicketMonetiqueClientModel());
        return ticketModeleHashMap.get(getCaisseTicketMonetiqueClientModelType());
    }

    /**
     * Built-in card-payment layout for the customer receipt, made of a single block with the
     * payment terminal information.
     */
    public LMBImpressionTicketModele getDefaultTicketMonetiqueClientModel(){
        List<TicketWrapperBloc> blocs = new ArrayList<>();
        blocs.add(new InformationsMonetiquesWrapperBloc());

        return LMBImpressionTicketModele.instanceDefaultModel("Ticket Monetique Client RC par défault", "DEFAULT_TICKET_MONETIQUE_CLIENT_RC", LMBImpressionTicketModele.ImpressionTicketModelType.monetique_client_RC, blocs);
    }

    public LMBImpressionTicketModele.ImpressionTicketModelType getCaisseTicketMonetiqueClientModelType() {
        return LMBImpressionTicketModele.ImpressionTicketModelType.monetique_client_RC;
    }

    /**
     * Get le model de ticket monetique commercant pour le roverCash
     * @return
     */
    public LMBImpressionTicketModele getTicketMonetiqueCommercantModele(){
        // Same lookup for the merchant card-payment receipt type.
        refreshMap(getCaisseTicketMonetiqueCommercantModelType(), getDefaultTicketMonetiqueCommercantModel());
        return ticketModeleHashMap.get(getCaisseTicketMonetiqueCommercantModelType());
    }

    /**
     * Identical block list to the customer receipt; only the name, key and type differ.
     */
    public LMBImpressionTicketModele getDefaultTicketMonetiqueCommercantModel(){
        List<TicketWrapperBloc> blocs = new ArrayList<>();
        blocs.add(new InformationsMonetiquesWrapperBloc());

        return LMBImpressionTicketModele.instanceDefaultModel("Ticket Monetique Commerçant RC par défault", "DEFAULT_TICKET_MONETIQUE_COMMERCANT_RC", LMBImpressionTicketModele.ImpressionTicketModelType.monetique_commercant_RC, blocs);
    }

    public LMBImpressionTicketModele.ImpressionTicketModelType getCaisseTicketMonetiqueCommercantModelType() {
        return LMBImpressionTicketModele.ImpressionTicketModelType.monetique_commercant_RC;
    }

    /**
     * Get le model de ticket_modele facture
     * @return
     */
    public LMBImpressionTicketModele getFactureModele(){
        // The application template picks the built-in invoice layout: the GL variant when isGL is
        // true, the RC variant otherwise; both are stored under the facture type.
        refreshMap(LMBImpressionTicketModele.ImpressionTicketModelType.facture, ApplicationTemplate.isGL() ? getDefaultGLFactureModel() : getDefaultFactureModel());
        return ticketModeleHashMap.get(LMBImpressionTicketModele.ImpressionTicketModelType.facture);
    }

    /**
     * Get le model de ticket cadeau
     * @return
     */
    public LMBImpressionTicketModele getTicketCadeauModel(){
        refreshMap(LMBImpressionTicketModele.ImpressionTicketModelType.ticket_cadeau, getDefaultTicketCadeauModel());
        return ticketModeleHashMap.get(LMBImpressionTicketModele.ImpressionTicketModelType.ticket_cadeau);
    }

    /**
     * Get le model de ticket de commande Rover Cash
     * @return
     */
    public LMBImpressionTicketModele getTicketCommandeModel(){
        // Order ticket for the RC application, distinct from the plain commande type below.
        refreshMap(LMBImpressionTicketModele.ImpressionTicketModelType.commande_RC, getDefaultTicketCommandeModele());
        return ticketModeleHashMap.get(LMBImpressionTicketModele.ImpressionTicketModelType.commande_RC);
    }

    /**
     * Get le model de ticket commande
     * @return
     */
    public LMBImpressionTicketModele getCommandeModel(){
        // The commande type falls back to the built-in layout named "Addition".
        refreshMap(LMBImpressionTicketModele.ImpressionTicketModelType.commande, getDefaultAdditionModel());
        return ticketModeleHashMap.get(LMBImpressionTicketModele.ImpressionTicketModelType.commande);
    }

    /**
     * Get le model de ticket note de frais
     * @return
     */
    public LMBImpressionTicketModele getNoteFraisModel(){
        refreshMap(LMBImpressionTicketModele.ImpressionTicketModelType.note_de_frais, getDefaultNoteFraisModel());
        return ticketModeleHashMap.get(LMBImpressionTicketModele.ImpressionTicketModelType.note_de_frais);
    }

    /**
     * Get le modèle de ticket en attente
     * @return
     */
    public LMBImpressionTicketModele getTicketEnAttenteModel(){
        refreshMap(LMBImpressionTicketModele.ImpressionTicketModelType.ticket_en_attente, getDefaultTicketEnAttenteModele());
        return ticketModeleHashMap.get(LMBImpressionTicketModele.ImpressionTicketModelType.ticket_en_attente);
    }

    /**
     * Get tous les models actifs dans la BDD du type passer en paramètre
     * @param type
     * @return
     */
    public static List<LMBImpressionTicketModele> getAllTicketModel(LMBImpressionTicketModele.ImpressionTicketModelType type){
        // A null type gives an empty list rather than a query.
        if(type == null){
            return new ArrayList<>();
        }

        List<LMBImpressionTicketModele> liste;
        ConfigImpressionTicketModeles.ConfigModele configModele = RoverCashVariableInstance.IMPRESSION_TICKET_MODELES.get().getConfigModelFor(type);
        if(configModele != null) {
            // When the type has a configuration, only the ids it lists as available are returned,
            // e.g. [2,5] becomes IN (2,5), whether or not those rows are active.
            String listAsString = configModele.getModelesDispo().toString().replace("[", "(").replace("]", ")");

            liste = UIFront.getListOf(LMBImpressionTicketModele.class, " SELECT * FROM impression_tickets_modeles WHERE id_impression_ticket_modele IN "+listAsString);

        }
        else{
            // Without a configuration, every active model whose type column matches the enum name
            // is returned.
            liste = UIFront.getListOf(LMBImpressionTicketModele.class, " SELECT * FROM impression_tickets_modeles WHERE actif = 1 " +
                            " AND ref_impression_ticket_modele_type = '"+type.toString()+"'");

        }
        return liste;
    }

    /**
     * Does nothing when the type is already cached, so later configuration changes only show after
     * init or deleteIfExiste clears the entry.
     */
    void refreshMap(LMBImpressionTicketModele.ImpressionTicketModelType type, LMBImpressionTicketModele defaultValue){
        if(!ticketModeleHashMap.containsKey(type)){
            LMBImpressionTicketModele model;
            ConfigImpressionTicketModeles.ConfigModele configModele = RoverCashVariableInstance.IMPRESSION_TICKET_MODELES.get().getConfigModelFor(type);
            if(configModele != null) {
                // First choice is the model whose id the configuration gives as the default for
                // this type.
                model = UIFront.getById(LMBImpressionTicketModele.class, configModele.getModeleDefaut().longValue());
                if(model == null){
                    Log_Dev.ticket.w(TicketModelManager.class, "refreshMap", "Erreur de configuration, pas de modele de ticket "+type.toString()+" trouvé pour l'id "+configModele.getModeleDefaut());
                    // A configured id with no matching row is logged, then any stored model of the
                    // same type is used instead.
                    model = UIFront.get(LMBImpressionTicketModele.class, "ref_impression_ticket_modele_type = '"+type.toString()+"'");
                }
            }
            else{

                model = UIFront.get(LMBImpressionTicketModele.class, "ref_impression_ticket_modele_type = '"+type.toString()+"'");
            }


            // Any model found in the database is cached without calling its init, unlike models
            // stored through setModel.
            if(model != null) {
                ticketModeleHashMap.put(type, model);
            }
            else {
                // When the database has no model of this type, the built-in layout is cached and
                // also inserted, so a later lookup after the cache is reset can find it in the
                // table.
                ticketModeleHashMap.put(type, defaultValue);

                QueryExecutor.insert(defaultValue);
            }
        }
    }

    /*
    * met à jour une modele de ticket si le modele appartient encore à un type de ticket
    * */
    public void majIfExite(LMBImpressionTicketModele modele){
        // Updates the cache only when the edited model is still its type's configured default.
        ConfigImpressionTicketModeles configAll = RoverCashVariableInstance.IMPRESSION_TICKET_MODELES.get();
        ConfigImpressionTicketModeles.ConfigModele configModele = configAll.getConfigModelFor(modele.getModelType());

        // When the legislation mode is active, every edit is traced as an event carrying the JSON
        // of the configured default as read before the change (empty when missing) and the new
        // JSON.
        if(Legislation.isActive()){
            LMBImpressionTicketModele original = configModele != null ? UIFront.getById(LMBImpressionTicketModele.class, configModele.getModeleDefaut().longValue()) : null;
            JetNF.tracer(NFEvenement.MODIF_INFO_TICKET, "", original != null ? original.getModeleJSON() : "", modele.getModeleJSON());
        }

        // Models that are not the configured default are not cached, so editing them changes
        // nothing here.
        if(configModele != null && configModele.getModeleDefaut().equals(modele.getKeyValue())){
            setModel(modele);
        }
    }

    /*
    * supprime une modele de la map si il était le model par defaut pour un type
    * */
    public void deleteIfExiste(long idModel){
        // Removes the cached entry holding the given model id, so that the next getter for that
        // type reloads it through refreshMap.
        for(Map.Entry entry : ticketModeleHashMap.entrySet()){
            if(entry.getValue() != null && ((LMBImpressionTicketModele)entry.getValue()).getKeyValue() == idModel){
                ticketModeleHashMap.remove(entry.getKey());
                // Leaving the loop right after the removal avoids the
                // ConcurrentModificationException that the iterator would throw on its next step.
                break;
            }
        }
    }

    /**
     * Built-in RC invoice: logo, RC company identity, invoice info and header, separator, article
     * lines, totals, then payments.
     */
    private LMBImpressionTicketModele getDefaultFactureModel(){
        List<TicketWrapperBloc> blocs = new ArrayList<>();

        blocs.add(new LogoTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new RCIdentiteEntrepriseTicketWrapperBloc());

        blocs.add(new GLFactureInfosWrapperBloc());


        blocs.add(new EnteteFactureWrapperBloc());

        blocs.add(new SeparateurTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new LigneArticleFactureWrapperBlocGL());
        blocs.add(new TotalFactureWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new ReglementFactureWrapperBlocGL());


        return LMBImpressionTicketModele.instanceDefaultModel("Ticket facture par défaut", "DEFAULT_TICKET_FACTURE", LMBImpressionTicketModele.ImpressionTicketModelType.facture, blocs);
    }

    /**
     * Same sequence as the RC invoice, except that the GL invoice identity block replaces the RC
     * company identity block.
     */
    private LMBImpressionTicketModele getDefaultGLFactureModel(){
        List<TicketWrapperBloc> blocs = new ArrayList<>();

        blocs.add(new LogoTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new GLIdentiteEntrepriseFactureWrapperBloc());

        blocs.add(new GLFactureInfosWrapperBloc());


        blocs.add(new EnteteFactureWrapperBloc());

        blocs.add(new SeparateurTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new LigneArticleFactureWrapperBlocGL());
        blocs.add(new TotalFactureWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new ReglementFactureWrapperBlocGL());



        return LMBImpressionTicketModele.instanceDefaultModel("Ticket facture par défaut", "DEFAULT_TICKET_FACTURE", LMBImpressionTicketModele.ImpressionTicketModelType.facture, blocs);
    }

    /**
     * Gift ticket: header and article lines followed by a barcode and company identity, with no
     * totals or payment section.
     */
    private LMBImpressionTicketModele getDefaultTicketCadeauModel(){
        List<TicketWrapperBloc> blocs = new ArrayList<>();

        blocs.add(new LogoTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new LibTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());
        // The header block comes from the subclass, so each concrete manager decides how the
        // header looks.
        blocs.add(instanceEnteteBloc());

        blocs.add(new SautLigneTicketWrapperBloc());
        blocs.add(new SeparateurTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new LigneArticleV1TicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new CodeBarreTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new RCIdentiteEntrepriseTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        return LMBImpressionTicketModele.instanceDefaultModel("Ticket cadeau par défault", "DEFAULT_TICKET_CADEAU", LMBImpressionTicketModele.ImpressionTicketModelType.ticket_cadeau, blocs);
    }

    /**
     * Full sales slip with totals, subclass payment block, barcode, signature, company identity
     * and a closing message, stored under the commande type.
     */
    private LMBImpressionTicketModele getDefaultAdditionModel(){
        List<TicketWrapperBloc> blocs = new ArrayList<>();

        blocs.add(new LogoTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new LibTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());
        blocs.add(instanceEnteteBloc());

        blocs.add(new SautLigneTicketWrapperBloc());
        blocs.add(new SeparateurTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new LigneArticleV1TicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new SeparateurTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new TotalTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(instanceReglementBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new CodeBarreTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new SignatureNFTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new RCIdentiteEntrepriseTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new MessageAMTicketWrapperBloc());

        return LMBImpressionTicketModele.instanceDefaultModel("Addition par défault", "DEFAULT_ADDITION", LMBImpressionTicketModele.ImpressionTicketModelType.commande, blocs);
    }

    /**
     * Expense note: the header and line blocs come from the subclass and the lines sit between two
     * separators, followed by totals, payments and VAT.
     */
    private LMBImpressionTicketModele getDefaultNoteFraisModel(){
        List<TicketWrapperBloc> blocs = new ArrayList<>();

        blocs.add(new LogoTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new LibTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(instanceEnteteNoteFraisBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new SeparateurTicketWrapperBloc());
        blocs.add(instanceLigneNoteFraisBloc());
        blocs.add(new SeparateurTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());
        blocs.add(new TotalTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(instanceReglementBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new TVATicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new CodeBarreTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new SignatureNFTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new RCIdentiteEntrepriseTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        return LMBImpressionTicketModele.instanceDefaultModel("Ticket note de frais par défault", "DEFAULT_TICKET_NOTE_FRAIS", LMBImpressionTicketModele.ImpressionTicketModelType.note_de_frais, blocs);
    }

    /**
     * Held-ticket layout: only logo, title, header, barcode and company identity, with no article
     * lines or totals.
     */
    private LMBImpressionTicketModele getDefaultTicketEnAttenteModele(){
        List<TicketWrapperBloc> blocs = new ArrayList<>();

        blocs.add(new LogoTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new LibTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(instanceEnteteBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new CodeBarreTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new RCIdentiteEntrepriseTicketWrapperBloc());

        return LMBImpressionTicketModele.instanceDefaultModel("Ticket en attente par défault", "DEFAULT_TICKET_EN_ATTENTE", LMBImpressionTicketModele.ImpressionTicketModelType.ticket_en_attente, blocs);
    }

    /**
     * RC order ticket: order header and customer, article lines, totals, payments, VAT, barcode,
     * signature, company identity, an order signature area and a closing message.
     */
    private LMBImpressionTicketModele getDefaultTicketCommandeModele(){
        List<TicketWrapperBloc> blocs = new ArrayList<>();

        blocs.add(new LogoTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new LibTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new RCEnteteCommandeWrapperBloc());
        blocs.add(new ClientTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());
        blocs.add(new SeparateurTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new LigneArticleV1TicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new SeparateurTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new TotalTicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(instanceReglementBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new SeparateurTicketWrapperBloc());
        blocs.add(new TVATicketWrapperBloc());
        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new CodeBarreTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new SignatureNFTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new RCIdentiteEntrepriseTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new SignatureCommandeWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        blocs.add(new MessageAMTicketWrapperBloc());

        blocs.add(new SautLigneTicketWrapperBloc());

        return LMBImpressionTicketModele.instanceDefaultModel("Ticket de commande RoverCash par défaut", "DEFAULT_COMMANDE_RC", LMBImpressionTicketModele.ImpressionTicketModelType.commande_RC, blocs);
    }
}
