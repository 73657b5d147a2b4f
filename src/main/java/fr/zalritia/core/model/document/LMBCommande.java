/*
 * Models an order (commande) persisted in the "commandes" table, with its lines in
 * "commandes_contenu", its characteristics in "commandes_caracs" and its links to quotes, sales,
 * delivery documents (BLC), preparation slips and other commandes in liaison tables. All field
 * values live in the inherited key/value data map, read and written through setData and the
 * getDataAs* getters, and the status is kept by name in commande_statut. A preparation-order
 * counter and its own status decide which lines go into the next preparation slip: generateNextBDP
 * serves the current order, moves to the next order that still has unsent lines and builds a slip
 * for it. A commande can be split into notes (other commandes linked to it); validating a note
 * merges its payments into the source and moves the source to division once the notes cover every
 * priced line. Saving is hooked so that getContentValues fills the reference and barcode first and
 * onSaved writes the reference back to the row.
 */
package fr.zalritia.core.model.document;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBMagasin;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBStock;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.articlesEffets.LMBVenteEffet;
import fr.zalritia.core.model.caracteristique.CommandeCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.extras.LMBExtraDelete;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.model.withDisplayableLib;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.modele.fr.duplicata.DuplicataNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureDoc;
import fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata.SignatureDuplicataDoc;
import fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata.SignatureDuplicataNote;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketEntete;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.process.ArticlesEffetsProcess;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.remises.RemisesInstanceObject;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.core.utils.SQLUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBCommande extends LMDocumentWithCarac<LMBDocLineCdc, CommandeCarac> implements WithBarCode, NormeNFBehavior {
    /**
     * Column and table names declared here are used both in getDBModel and inside the raw SQL
     * strings built below, so renaming a constant changes what those queries expect in the schema.
     * PRIMARY is the row key and also names the foreign key in the content table.
     */
    public static final String PRIMARY = "id_commande";
    public static final String EVT_MODEL_NAME = "caisse_commande";
    public static final String CMD_SOURCE_TYPE = "CDC";
    public static final String CONTENT_DOC_KEY_REF_NAME = "id_commande";
    public static final String SQL_TABLE = "commandes";
    /**
     * Returned by getPrefixeTable as the table prefix for the NF data of this document type.
     */
    public static final String NF_TABLE_NAME = "spe_nf_commande";

    public static final String VERSION = "version";
    public static final String LIB = "lib";
    public static final String NOTE = "note";
    public static final String REF_ERP = "ref_erp";
    public static final String REF_COMMANDE = "ref_commande";
    public static final String COMMANDE_STATUS = "commande_statut";
    public static final String LIBELLE = "commande";
    public static final String ID_STOCK_DEPART = "id_stock_depart";
    public static final String ID_MAGASIN = "id_magasin";
    public static final String ID_LIVRAISON_MODE = "id_livraison_mode";
    public static final String DATE_LIVRAISON = "date_livraison";
    public static final String LIVRAISON_ADRESSE = "livraison_adresse";
    public static final String LIVRAISON_CP = "livraison_cp";
    public static final String LIVRAISON_VILLE = "livraison_ville";
    public static final String LIVRAISON_ID_PAYS = "livraison_id_pays";
    public static final String LIVRAISON_ID_ETAT = "livraison_id_etat";
    public static final String LIVRAISON_ID_STOCK = "livraison_id_stock";
    public static final String LIVRAISON_NOTE = "livraison_note";
    public static final String LIVRAISON_ID_MAGASIN = "livraison_id_magasin";
    public static final String FACTURATION_ADRESSE = "facturation_adresse";
    public static final String FACTURATION_CP = "facturation_cp";
    public static final String FACTURATION_VILLE = "facturation_ville";
    public static final String FACTURATION_ID_PAYS = "facturation_id_pays";
    public static final String FACTURATION_ID_ETAT = "facturation_id_etat";
    public static final String FACTURATION_NOTE = "facturation_note";


    /**
     * Not listed in getDBModel; it only reaches the outgoing parameters through getParams, and
     * only when a quote is linked.
     */
    public static final String ID_DEVIS_SOURCE = "id_dev_source";
    public static final String TELEHONE_CLIENT = "telephone_client";

    /**
     * ORDRE_PREPARATION holds the current preparation order of the commande; it starts at -1 in
     * setDefaultValues, so no slip has been produced yet. STATUT_ORDRE_PREPARATION holds a
     * StatutOrdrePreparation name for that current order.
     */
    public static final String ORDRE_PREPARATION = "ordre_preparation";
    public static final String STATUT_ORDRE_PREPARATION = "statut_ordre_preparation";

    public static final String REF_CAISSE = "ref_caisse_origine";

    public static final String NORME = "norme";
    public static final String CAB = "cab";

    public static final String SIGNATURE_VALIDATION = "signature_validation";

    public static final String NB_COUVERT = "nb_couvert";

    public static final String ID_CAISSE_CREATION = "id_caisse_origine";
    public static final String ID_CAISSE_LIVRAISON = "id_caisse_livraison";

    /**
     * Statuses stored by name in commande_statut and parsed back with valueOf in getStatut, so
     * renaming a constant makes rows already saved under the old name read as null. encours and
     * apreparer display the same string resource.
     */
    public enum CmdStatus implements withDisplayableLib {
        ensaisie(R.string.status_cdc_active),
        enattente(R.string.status_vente_waiting),
        encours(R.string.status_vente_active),
        encoursdetraitement(R.string.status_en_cours_de_prepartion),
        traitee(R.string.status_cdc_validated),
        annulee(R.string.status_cdc_cancelled),
        prete(R.string.status_cdc_ready),
        apreparer(R.string.status_vente_active),
        divisionencour(R.string.status_cdc_in_division),
        division(R.string.status_cdc_division);


        /**
         * Android string resource id of the label; getId and getIdentifiant both return it and
         * getName resolves it through CommonsCore.
         */
        private int id;

        CmdStatus(int id) {
            this.id = id;
        }

        public String getName(Context context) {
            return CommonsCore.getResourceString(context, id);
        }

        public int getId() {
            return id;
        }

        @Override
        public int getIdentifiant() {
            return id;
        }

        @Override
        public String getDisplayableLib(Context context) {
            return getName(context);
        }
    }

    /**
     * Builds a new array on each call; getPossiblesStatus exposes these five only, so ensaisie,
     * prete, apreparer, divisionencour and division are never offered as choices there.
     */
    public CmdStatus[] getClassicCmdStatues() {
        return new CmdStatus[]{CmdStatus.enattente, CmdStatus.encours, CmdStatus.encoursdetraitement, CmdStatus.traitee, CmdStatus.annulee};
    }

    /**
     * A new empty commande gets the defaults of setDefaultValues with no client: delivery country
     * and state -1, stocks 0, status ensaisie, preparation order -1 and the current register
     * reference and id.
     */
    public LMBCommande() {
        super();
        setDefaultValues(null);
    }

    /**
     * Used when rebuilding from stored data: setDefaultValues is not called, so status,
     * preparation order and register fields keep the values found in the map.
     */
    public LMBCommande(HashMap<String, Object> datas) {
        super(datas);
    }

    public LMBCommande(LMBVendeur vendeur) {
        super(vendeur);
        setDefaultValues(null);
    }

    /**
     * Defaults are applied after the parent constructor, and with this client, so the billing
     * address is filled from it by setInfosClient.
     */
    public LMBCommande(Client client, LMBVendeur vendeur, Date date, LMDocument.MODE_CALCUL modeCalcul, Long idTarif) {
        super(client, vendeur, date, modeCalcul, idTarif);
        setDefaultValues(client);
    }

    public LMBCommande(Client client, LMBVendeur vendeur, RemisesInstanceObject remiseGlobale, Date dt, LMDocument.MODE_CALCUL modeCalcul, Long idTarif) {
        super(client, vendeur, remiseGlobale, dt, modeCalcul, idTarif);
        setDefaultValues(client);
    }

    /**
     * addDefaultValues runs first because it sets the delivery and stock defaults and copies the
     * client; the status, preparation order -1 and the register reference and id taken from the
     * current configuration are then written over the map whatever the parent constructor put
     * there.
     */
    protected void setDefaultValues(Client client) {
        addDefaultValues(client);
        setData(COMMANDE_STATUS, CmdStatus.ensaisie.name());

        setData(ORDRE_PREPARATION, -1);

        setData(REF_CAISSE, RoverCashVariableInstance.CAISSE_REF_INTERNE.get());
        setData(ID_CAISSE_CREATION, RoverCashVariableInstance.CAISSE_ID.get());
    }

    /**
     * Reloads listOfCaracs from the database for this commande, replacing whatever list was held;
     * GROUP BY id_carac keeps one row per characteristic. Each row is wrapped in a JSONObject so
     * GetterUtil can read it with its usual conversions.
     */
    @Override
    public void loadCaracs() {
        List<HashMap<String, Object>> listCaracHash = QueryExecutor.rawSelect("SELECT commandes_caracs.id_carac, commandes_caracs.valeur FROM commandes_caracs WHERE commandes_caracs.id_commande = " + getKeyValue() + " GROUP BY id_carac");
        listOfCaracs = new ArrayList<>();
        for (HashMap<String, Object> carac : listCaracHash) {
            JSONObject datas = new JSONObject(carac);
            long id_caracteritique = GetterUtil.getLong(datas, "id_carac");
            String libelle = GetterUtil.getString(datas, "libelle");
            String valeur = GetterUtil.getString(datas, "valeur");
            listOfCaracs.add(new CommandeCarac(id_caracteritique, libelle, valeur));
        }
        Log_Dev.vente.i(LMBCommande.class, "setListCaracs", "Liste des caracs de la vente " + SQLUtils.format(listOfCaracs));
    }


    @Override
    public void setCaracValue(LMBCaracteristique carac, String value) {
        // Wraps the characteristic and its value in a CommandeCarac and hands it to the
        // single-argument overload.
        setCaracValue(new CommandeCarac(carac, value));
    }

    @Override
    public String getCaracTableName() {
        return "commandes_caracs";
    }

    @Override
    public void cancel() {
        super.cancel();
        setCancelled();
        this.doSaveOrUpdate(true);
    }

    @Override
    public void declencherArticlesEffets(LMBArticleEffetAssocie.Declenchement declenchement, ArticlesEffetsProcess.ListenerArticlesEffets listener) {
        LMBVenteEffet.declencher(declenchement, this, listener);
    }

    /**
     * ***************************** GESTION DES NORMES ******************************/
    @Override
    public JSONObject getNorme() {
        try {
            return new JSONObjectParcelable(getDataAsString(NORME));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Starts from the stored norme JSON and adds the NF525 marker, software version, company
     * identity fields read from MappingManager, the seller's full name as operator and a client
     * count of 1. setData is reached only after every put succeeds, so any exception, such as a
     * missing seller, is logged and leaves the stored norme unchanged.
     */
    @Override
    public void initNormeNFDatas(Context context) {
        try {

            JSONObject norme = getNorme();
            if (norme == null) {
                norme = new JSONObjectParcelable();
            }
            MappingManager mappingManager = MappingManager.getInstance();

            norme.put("norme", "NF525");
            //Norme NF
            norme.put(ConstantNF.VERSION_LOGICIEL.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION));
            norme.put(ConstantNF.NOM_SOCIETE.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_NAME));
            norme.put(ConstantNF.ADRESSE.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_ADDRESS));
            norme.put(ConstantNF.CP.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_CP));
            norme.put(ConstantNF.VILLE.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_CITY));
            norme.put(ConstantNF.PAYS.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_COUNTRY));
            norme.put(ConstantNF.SIRET.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_SIRET));
            norme.put(ConstantNF.APE.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_APE));
            norme.put(ConstantNF.CODE_TVA.toString(), mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_TVA));

            norme.put(ConstantNF.NOM_OPERATEUR.toString(), this.getVendeur().getNomComplet());
            norme.put(ConstantNF.NB_CLIENTS.toString(), 1);
            setData(NORME, norme);

        } catch (Exception e) {
            Log_Dev.nf.w(this.getClass(), "initNormeNFDatas", "Problème lors de la génération du JSON de norme " + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public String getPrefixeTable() {
        return NF_TABLE_NAME;
    }

    @Override
    public boolean ticketForNF() {
        return true;
    }

    /**
     * The document number used for NF purposes is the number part of the barcode.
     */
    public String getNumDoc() {
        return getCodeBarreNumber();
    }

    @Override
    public SignatureDuplicataDoc getSignatureDuplicata(DuplicataNF pModelDuplicata) {
        return new SignatureDuplicataNote(pModelDuplicata);
    }

    @Override
    public SignatureDoc generateSignature(ModelNF pModelDoc) {
        return new SignatureDoc.SignatureNote(pModelDoc);
    }

    @Override
    public ModelNF generateEntete(Context pPdfContext) {
        // The NF header is the generic ticket header built for this document with its flag set to
        // false.
        return new TicketEntete<>(pPdfContext, this, false);
    }

    @Override
    public List<DocumentOptions> getDocumentOptions() {
        List<DocumentOptions> documentOptions = new ArrayList<>();
        documentOptions.add(DocumentOptions.OPTIONS_GENERALES);
        documentOptions.add(DocumentOptions.REMISE_GLOBALE);
        return documentOptions;
    }

    @Override
    public String getBarCodeColName() {
        return "code_barre";
    }

    @Override
    public String getBarCodeType() {
        // Barcode type and id come from the commande entry of the barcode index, which ties
        // generated barcodes to this document kind.
        return LMBCodeBarreIndex.CodeBarreTypes.commande.type;
    }

    @Override
    public String getIdBarCode() {
        return LMBCodeBarreIndex.CodeBarreTypes.commande.id;
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_COMMANDE;
    }


    /** ********************************************************
     * *************** GESTION DU STATUT DU DOC ***************
     * ******************************************************** */

    public LMBBonPreparation.BDPStatus getBdpStatutForOrdre(int ordre) {
        String statut = QueryExecutor.rawSelectValue("SELECT statut FROM bons_preparations WHERE source_id = " + getKeyValue() + " AND source_key = '" + LMDocument.DocTypes.cdc.name() + "' AND ordre_preparation = " + ordre);
        try {
            return LMBBonPreparation.BDPStatus.valueOf(statut);
        } catch (IllegalArgumentException | NullPointerException e) {
        }
        return null;
    }

    /** Indique s'il reste des lignes à envoyer*/
    private boolean isThereNextOrders() {
        return QueryExecutor.getMax(ORDRE_PREPARATION, " FROM commandes_contenu WHERE " + LMBCommande.CONTENT_DOC_KEY_REF_NAME + " = " + this.getKeyValue()) > getOrdrePreparation();
    }

    public void setOrdrePreparation(int ordrePreparation) {
        setData(ORDRE_PREPARATION, ordrePreparation);
    }

    public int getOrdrePreparation() {
        // Read as an int from the data map; a new commande holds -1 here.
        return getDataAsInt(ORDRE_PREPARATION);
    }

    /**
     * Moves the current order to getNextOrdre and marks it envoye. When no later order has unsent
     * lines, getNextOrdre returns the current value, so the order stays the same but its status is
     * still set to envoye.
     */
    public void incrementOrdrePreparation() {
        int ordre = getNextOrdre();
        setData(ORDRE_PREPARATION, ordre);
        setData(STATUT_ORDRE_PREPARATION, StatutOrdrePreparation.envoye.name());

        Log_Dev.vente.i(getClass(), "incrementOrdrePreparation", "Nouvel ordre: " + getOrdrePreparation());
    }

    /**
     * The order of steps matters: setOrderServed closes the current order while
     * getOrdrePreparation still points at it, so its lines and slip become served and termine;
     * only then does the counter advance. Example: current order 1 with its lines sent and order 2
     * lines added gives served order 1, current order 2 sent, and a slip for order 2.
     */
    public LMBBonPreparation generateNextBDP() {
        Log_Dev.vente.i(getClass(), "generateNextBDP", "Incrémentation de l'ordre de préparation de la commande. On génère le bon suivant");
        setData(STATUT_ORDRE_PREPARATION, StatutOrdrePreparation.envoye.name());
        setOrderServed(getOrdrePreparation());
        incrementOrdrePreparation();
        return generateBonPreparation(getOrdrePreparation());
    }

    private LMBBonPreparation generateBonPreparation(int ordre) {
        return generateBonPreparation(ordre, false);
    }

    /**
     * Préparation de ce qui est dans un ordre
     *
     * @param ordre        à préparer
     * @param onlyDisplay indique si c'est juste pour l'affichage ou si l'ordre doit être passé à envoyé
     */
    public LMBBonPreparation generateBonPreparation(int ordre, boolean onlyDisplay) {
        Log_Dev.vente.i(getClass(), "generateBonPreparation", "Génération du bon pour l'ordre " + ordre);

        LMBBonPreparation bon = new LMBBonPreparation(this, ordre);

        sortLineAccordingOrdrePreparation();
        List<LMBDocLineCdc> lignes = getContentList();

        bon.enableSave(false);
        for (LMBDocLineCdc ligne : lignes) {
            ArticleComposition.Regle origine = ligne.getOrigine();
            boolean isComposantOrVariableOrNull = origine == null || origine == ArticleComposition.Regle.ComposantVariable;
            // Lines with any other composition origin are left out of the slip, so they are
            // neither copied nor marked sent.
            if (ligne.getOrdrePreparation() == ordre && isComposantOrVariableOrNull) {

                // In display mode line statuses stay untouched; otherwise lines already servi keep
                // that status and every other matching line is marked envoye.
                if (!onlyDisplay && ligne.getStatut() != LMBDocLineCdc.LineStatut.servi) {
                    ligne.setEnvoye();
                }
                bon.addLineFrom(this, ligne, ligne.getQteNbDecimales());
            }
        }
        bon.enableSave(true);
        if (bon.isEmpty()) {
            return null;
        }

        save(true);
        return bon;
    }


    /**
     * Marks as envoye the lines of the given order that are still ajoutee and have a null or
     * ComposantVariable origin, then applies the same change to the content rows of the already
     * stored slip for that order, and saves with send. No new slip is built here.
     */
    public void envoieNiveau(int ordre) {
        List<LMBDocLineCdc> lignes = getContentList();
        for (LMBDocLineCdc ligne : lignes) {
            ArticleComposition.Regle origine = ligne.getOrigine();
            boolean isComposantOrVariableOrNull = origine == null || origine == ArticleComposition.Regle.ComposantVariable;
            if (ligne.getOrdrePreparation() == ordre && isComposantOrVariableOrNull && ligne.getStatut() == LMBDocLineCdc.LineStatut.ajoutee) {
                ligne.setEnvoye();
            }
        }
        setLineEnvoie(ordre);
        save(true);
    }

    /**
     * Two steps: find the slip id for this commande and order, then move that slip's content rows
     * from ajoutee to envoye; rows with any other status are left as they are.
     */
    private void setLineEnvoie(int ordre) {
        long idBdp = QueryExecutor.rawSelectLong("SELECT id_bdp FROM bons_preparations WHERE source_id = " + this.getKeyValue() + " AND source_key = " + DatabaseUtils.sqlEscapeString(LMDocument.DocTypes.cdc.name()) + " AND ordre_preparation = " + ordre);
        DatabaseMaster.getInstance().execSQL("UPDATE bons_preparations_contenu SET statut = '" + LMBDocLineCdc.LineStatut.envoye.name() + "' WHERE id_bdp = " + idBdp + " AND statut = '" + LMBDocLineCdc.LineStatut.ajoutee + "'");
    }


    /**
     * Retourne le prochain ordre de préparation
     *
     * @return le prochain ordre de préparations
     */
    protected int getNextOrdre() {
        int res = getOrdrePreparation();
        List<LMBDocLineCdc> docLines = this.getContentList();
        // The sort is done in place on the content list, so after any call to getNextOrdre,
        // including through hasNextOrdre or incrementOrdrePreparation, lines are ordered by
        // preparation order rather than by line number; sortLineAccordingLineNumbers restores the
        // line-number order.
        Collections.sort(docLines, new Comparator<LMBDocLineStandard>() {
            @Override
            public int compare(LMBDocLineStandard lmbDocLine, LMBDocLineStandard t1) {
                return lmbDocLine.getOrdrePreparation() - t1.getOrdrePreparation();
            }
        });

        for (LMBDocLineCdc docLine : docLines) {

            if (res < docLine.getOrdrePreparation() && !docLine.isComposant() && docLine.getStatut() == LMBDocLineCdc.LineStatut.ajoutee) {
                res = docLine.getOrdrePreparation();
                break;
            }
        }
        return res;
    }


    /**
     * Récupère l'ordre de préparation de la ligne portant le plus petit
     * ordre de préparation
     *
     * @return le min d'entre eux
     */
    public int getMinOrder() {
        return QueryExecutor.rawSelectInt("SELECT min(cc.ordre_preparation) FROM commandes_contenu cc WHERE cc.id_commande = " + getKeyValue() + " AND cc.ordre_preparation != -1");
    }

    /**
     * Indique si la commande peut encore avoir des BDPs de créés
     */
    public boolean hasNextOrdre() {
        return getNextOrdre() > getOrdrePreparation();
    }

    /**
     * The stored name is parsed by StatutOrdrePreparation.get, so an unrecognised name reads as
     * aucun.
     */
    public StatutOrdrePreparation getCurrentOrdreStatut() {
        return StatutOrdrePreparation.get(getDataAsString(STATUT_ORDRE_PREPARATION));
    }

    /**
     * Orders below the current one count as served, orders above as not started, and the current
     * order reports its stored status. Example with current order 2: order 1 gives servi, order 3
     * gives aucun, order 2 gives the stored status.
     */
    public StatutOrdrePreparation getStatutOrdreFor(int ordrePrepa) {
        if (ordrePrepa < getOrdrePreparation()) {
            return StatutOrdrePreparation.servi;
        } else if (ordrePrepa > getOrdrePreparation()) {
            return StatutOrdrePreparation.aucun;
        } else {
            return getCurrentOrdreStatut();
        }
    }

    /**
     * An order is served when it lies before the current one, or when it is the current one and
     * its stored status is servi.
     */
    public boolean orderIsServi(int ordrePrepa) {
        return ordrePrepa < getOrdrePreparation() || isCurrentOrdreServi(ordrePrepa);
    }

    public boolean isCurrentOrdreEnvoye(int ordrePrepa) {
        return ordrePrepa == getOrdrePreparation() && getCurrentOrdreStatut() == StatutOrdrePreparation.envoye;
    }

    public boolean isCurrentOrdreServi(int ordrePrepa) {
        return ordrePrepa == getOrdrePreparation() && getCurrentOrdreStatut() == StatutOrdrePreparation.servi;
    }

    /**
     * Status of the current preparation order, stored by name. get maps any name valueOf rejects
     * to aucun instead of throwing.
     */
    public enum StatutOrdrePreparation {
        aucun, envoye, servi;

        public static StatutOrdrePreparation get(String pName) {
            try {
                return valueOf(pName);
            } catch (IllegalArgumentException e) {
                return aucun;
            }
        }

    }

    /**
     * Lines of the given order that are envoye become servi and are written to their rows one by
     * one. If that order is the current one, its status becomes servi and its slip termine. The
     * slip contents then move from envoye to servi, and the commande is persisted with
     * doSaveOrUpdate.
     */
    public void setOrderServed(int ordre) {
        List<LMBDocLineCdc> listLines = getContentList();
        for (LMBDocLineCdc ligne : listLines) {
            if (ligne.getOrdrePreparation() == ordre && ligne.getStatut() == LMBDocLineCdc.LineStatut.envoye) {
                ligne.setServi();
                ligne.updateRowInDatabase();
            }
        }

        if (getOrdrePreparation() == ordre) {
            setData(STATUT_ORDRE_PREPARATION, StatutOrdrePreparation.servi);
            setStatutForCurrentBdp(LMBBonPreparation.BDPStatus.termine);
        }

        setLineServed(ordre);
        doSaveOrUpdate();
    }

    /**
     * Targets the slip of the current preparation order, so it must run before the counter moves;
     * generateNextBDP calls it through setOrderServed before incrementOrdrePreparation for that
     * reason.
     */
    private void setStatutForCurrentBdp(LMBBonPreparation.BDPStatus status) {
        DatabaseMaster.getInstance().execSQL("UPDATE bons_preparations SET statut = '" + status + "' WHERE source_id = " + this.getKeyValue() + " AND source_key = " + DatabaseUtils.sqlEscapeString(LMDocument.DocTypes.cdc.name()) + " AND ordre_preparation = " + getOrdrePreparation());
    }

    /**
     * Same two-step lookup as setLineEnvoie, here moving the slip content rows of the given order
     * from envoye to servi.
     */
    private void setLineServed(int ordre) {
        long idBdp = QueryExecutor.rawSelectLong("SELECT id_bdp FROM bons_preparations WHERE source_id = " + this.getKeyValue() + " AND source_key = " + DatabaseUtils.sqlEscapeString(LMDocument.DocTypes.cdc.name()) + " AND ordre_preparation = " + ordre);
        DatabaseMaster.getInstance().execSQL("UPDATE bons_preparations_contenu SET statut = '" + LMBDocLineCdc.LineStatut.servi.name() + "' WHERE id_bdp = " + idBdp + " AND statut = '" + LMBDocLineCdc.LineStatut.envoye + "'");
    }

    /**
     * Indique si la commande contient une ligne pas servie.
     */
    public boolean containLineNotServed() {
        List<LMBDocLineCdc> cdcs = getContentList();
        for (LMBDocLineCdc ligne : cdcs) {
            if (ligne.getQteLivree().compareTo(ligne.getQuantity()) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * renvoie les lignes non entièrement servies
     *
     * @return liste des lignes non entièrement servie
     */
    public List<LMBDocLineStandard> getLinesNotServed() {
        List<LMBDocLineCdc> lines = getContentList();
        List<LMBDocLineStandard> result = new ArrayList<>();
        for (LMBDocLineStandard line : lines) {
            if (line instanceof LMBDocLineCdc) {
                LMBDocLineCdc ligneCdc = (LMBDocLineCdc) line;
                if (ligneCdc.getQteLivree().compareTo(line.getQuantity()) < 0) {
                    result.add(line);
                }
            }
        }
        return result;
    }

    /**
     * Indique si la commande contient une ligne entièrement servie, hors menus.
     */
    public boolean containLineServed() {
        List<LMBDocLineCdc> cdcs = getContentList();
        for (LMBDocLineCdc ligne : cdcs) {
            if (!ligne.isMenu() && (ligne.getQteLivree().compareTo(ligne.getQuantity()) == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contient au moins une ligne et toutes les lignes sont servies
     */
    public boolean containOnlyLineServed() {
        return getContentList().size() > 0 && !containLineNotServed();
    }


    /**
     * Looks the line up by its line number; when that number does not give a LMBDocLineCdc nothing
     * is changed.
     */
    public void updateOrdrePreparationOf(int numLine, int ordre) {
        LMBDocLine doclineExist = this.getLine(numLine);
        if (doclineExist instanceof LMBDocLineCdc) {
            updateOrdrePreparation((LMBDocLineCdc) doclineExist, ordre);
        }
    }

    /**
     * The new order is written straight to the line's row; the commande itself is not saved.
     */
    public void updateOrdrePreparation(LMBDocLineCdc ligne, int ordre) {
        ligne.setOrdrePreparation(ordre);
        ligne.updateRowInDatabase();
    }

    /**
     * Starts from -1, so a commande with no lines, or whose lines are all at -1, returns -1.
     */
    public int getLastOrder() {
        int max = -1;
        for (LMBDocLineCdc line : getContentList()) {
            max = Math.max(max, line.getOrdrePreparation());
        }
        return max;
    }

    @Override
    public String getNicePrefix() {
        // Yields "CDC-"; getReferenceWithoutPrefix strips this same prefix.
        return LMBCommande.CMD_SOURCE_TYPE + "-";
    }

    @Override
    public String getSourceType() {
        return LMBCommande.CMD_SOURCE_TYPE;
    }

    @Override
    public String getReference() {
        return getDataAsString(LMBCommande.REF_COMMANDE);
    }

    public String getReferenceWithoutPrefix() {
        return getReferenceWithoutPrefix(getReference());
    }

    /**
     * Removes every occurrence of "CDC-", not only a leading one; "CDC-00042" becomes "00042". A
     * null reference throws NullPointerException.
     */
    public static String getReferenceWithoutPrefix(String ref) {
        return ref.replace(LMBCommande.CMD_SOURCE_TYPE + "-", "");
    }

    public String getReferenceExterne() {
        return getDataAsString("ref_externe");
    }

    /**
     * True only when the cab column holds exactly "cab_origine_rc".
     */
    public boolean isFromRC() {
        return this.getDataAsString(LMBCommande.CAB).equals("cab_origine_rc");
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return EVT_MODEL_NAME;
    }

    @Override
    public String getContentTableName() {
        return "commandes_contenu";
    }

    @Override
    public LMBDocLineCdc fromJsonObject(JSONObject json) {
        return new LMBDocLineCdc(this, getModeCalcul(), json);
    }

    @Override
    public String getDisplayableLabel() {
        return CommonsCore.getResourceString(R.string.label_commande);
    }

    @Override
    public String getHeaderTicketLib(Context context) {
        return CommonsCore.getResourceString(context, R.string.commande);
    }

    /**
     * encours is stored here as the enum itself, while setEnTraitement and setDefaultValues store
     * the name string.
     */
    @Override
    public void setEnCours() {
        this.setData(COMMANDE_STATUS, CmdStatus.encours);
    }

    public boolean isEnCours() {
        return this.getStatut() == CmdStatus.encours;
    }

    /**
     * Commande En attende d'une préparation
     */
    public void setWaiting() {
        this.setData(COMMANDE_STATUS, CmdStatus.enattente);
    }

    public void setEnTraitement() {
        this.setData(COMMANDE_STATUS, CmdStatus.encoursdetraitement.name());
    }


    @Override
    public String getContentKeyName() {
        return "id_commande_contenu";
    }

    @Override
    public String getContentParentKeyName() {
        return "parent_id_commande_contenu";
    }

    @Override
    public String getContentDocKeyRefName() {
        return LMBCommande.CONTENT_DOC_KEY_REF_NAME;
    }

    @Override
    public String getAMTableName() {
        return "am_commandes";
    }

    @Override
    public String getAMKeyName() {
        return "id_am_commande";
    }

    @Override
    public AMDocLine createAMLine(long id_line, long id_animationMarketing, long id_animationMarketing_item, JSONObject line) {
        return new AMDocLine.Commande(id_line, getKeyValue(), id_animationMarketing, id_animationMarketing_item, line);
    }

    @Override
    public AMDocLine createAMLine(JSONObject line) {
        return new AMDocLine.Commande(line);
    }

    /**
     * Columns declared for the commandes row, including the uuid column given by getUuidCol.
     * ID_DEVIS_SOURCE is not among them and only travels through getParams.
     */
    @Override
    public String[] getDBModel() {
        return new String[]{REF_COMMANDE, "ref_lmb", "ref_externe_1", "id_vendeur", "id_client", "nom_client",
                FACTURATION_ADRESSE, FACTURATION_CP, FACTURATION_VILLE, FACTURATION_ID_PAYS,
                FACTURATION_ID_ETAT, "date_saisie", "date_validation", COMMANDE_STATUS, ID_STOCK_DEPART,
                ID_LIVRAISON_MODE, DATE_LIVRAISON, LIVRAISON_ADRESSE, LIVRAISON_CP, LIVRAISON_VILLE,
                LIVRAISON_ID_PAYS, LIVRAISON_ID_ETAT, LIVRAISON_ID_STOCK, LIVRAISON_ID_MAGASIN, REF_ERP,
                "montant_ht", "montant_ttc", "ca_ht", "ca_ttc", "detail_taxes", "montant_reglements",
                "detail_reglements", "reglements_annules", "signature_base64", NOTE, "codec_remise_globale",
                "detail_fidelites", LIB, LIVRAISON_NOTE, FACTURATION_NOTE, "code_barre", NORME, "id_tarif",
                ORDRE_PREPARATION, TELEHONE_CLIENT, ID_MAGASIN, "contact_ref_interne", getUuidCol(), "mode",
                SIGNATURE_VALIDATION, "is_degrade", "details_actions_lmb", "am_codes", "client_uuid_lm", CAB,
                "ref_externe", REF_CAISSE, ID_CAISSE_CREATION, ID_CAISSE_LIVRAISON, "source_logiciel",
                STATUT_ORDRE_PREPARATION, VERSION};
    }

    /**
     * Fonction appelée lors de l'ajout d'une ligne article. Le tarif et la quantité sont récupérés par défaut et on ne demande pas de commentaire particulier.
     *
     * @param standardArticle LMArticle à ajouter
     */
    @Override
    public long addDocLineStdImpl(LMBArticle standardArticle, OnResultAddDocLine currentScreen) {
        return addDocLineStdImpl(standardArticle, BigDecimal.ONE, currentScreen);
    }

    /**
     * Fonction appelée lors de l'ajout d'une ligne article. Le tarif par défaut de la facture est récupéré.
     *
     * @param standardArticle LMArticle à ajouter
     * @param bigQty          Quantité à ajouter
     */
    @Override
    public long addDocLineStdImpl(LMBArticle standardArticle, BigDecimal bigQty, OnResultAddDocLine currentScreen) {
        DetailLineHelper detailHelper = new DetailLineHelper(standardArticle, bigQty, getIdTarif());

        return addDocLineStdImpl(standardArticle, detailHelper.getPuTtc(), detailHelper.getDetailPu(), bigQty, currentScreen);
    }

    /**
     * Builds a LMBDocLineCdcTest keyed by this commande's key value rather than by the commande
     * object, with the next line number, then adds it like any other line.
     */
    public long addDocLineStdImplTest(LMBArticle standardArticle, DetailLineHelper detailHelper, BigDecimal bigQty, String comment, List<LMBTaxe> listTaxes, OnResultAddDocLine currentScreen) {
        LMBDocLineCdc docLine = new LMBDocLineCdcTest(getKeyValue(), getModeCalcul(), standardArticle, detailHelper, bigQty, comment, listTaxes, getNextNumLine(), getIdTarif());
        return addDocLineStdImpl(docLine, currentScreen);
    }

    /**
     * fonction appelée lors de l'ajout d'une ligne
     *
     * @param standardArticle LMArticle à ajouter
     * @param pragmaticPrice  Prix pratiqué au client
     * @param bigQty          Quantité de la ligne
     */

    @Override
    public long addDocLineStdImpl(LMBArticle standardArticle, BigDecimal pragmaticPrice, DetailPuObject _detailPu, BigDecimal bigQty, long idParent, List<DocLineCarac> listCarac, OnResultAddDocLine currentScreen) {
        return addDocLineStdImpl(standardArticle, pragmaticPrice, _detailPu, bigQty, idParent, standardArticle.getTaxes(), listCarac, currentScreen);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle standardArticle, BigDecimal pragmaticPrice, DetailPuObject _detailPu, BigDecimal bigQty, long idParent, List<LMBTaxe> listTaxes, List<DocLineCarac> listCarac, OnResultAddDocLine currentScreen) {
        // Lines start with a delivered quantity of zero and an empty comment; the preparation
        // order comes from getOrdrePreparation(LMBArticle), and the parent line id is set after
        // construction so composition children hang under their parent.
        LMBDocLineCdc docLine = new LMBDocLineCdc(this, getModeCalcul(), standardArticle, pragmaticPrice, _detailPu, bigQty, BigDecimal.ZERO, "", listTaxes, listCarac, getOrdrePreparation(standardArticle), getNextNumLine(), getIdTarif());
        docLine.setIdParentLine(idParent);
        return addDocLineStdImpl(docLine, currentScreen);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle standardArticle, BigDecimal pragmaticPrice, DetailPuObject _detailPu, BigDecimal bigQty, String commentPerso, OnResultAddDocLine currentScreen) {
        // Unlike the overloads with an explicit list, this one takes the article's default sale
        // characteristics and the caller's comment.
        LMBDocLineCdc line = new LMBDocLineCdc(this, getModeCalcul(), standardArticle, pragmaticPrice, _detailPu, bigQty, BigDecimal.ZERO, commentPerso, standardArticle.getTaxes(), standardArticle.getDefaultVenteCaracs(), getOrdrePreparation(standardArticle), getNextNumLine(), getIdTarif());
        return addDocLineStdImpl(line, currentScreen);
    }

    @Override
    public long addDocLineStdImpl(SourceAddArticle source, LMBArticle standardArticle, BigDecimal pragmaticPrice, DetailPuObject _detailPu, BigDecimal bigQty, String commentPerso, OnResultAddDocLine currentScreen) {
        // The source of the addition is not used; it delegates to the overload with a comment.
        return addDocLineStdImpl(standardArticle, pragmaticPrice, _detailPu, bigQty, commentPerso, currentScreen);
    }

    @Override
    public long addDocLineStdImpl(LMBArticle standardArticle, BigDecimal pragmaticPrice, DetailPuObject _detailPu, BigDecimal bigQty, String commentPerso, List<LMBTaxe> listTaxes, List<DocLineCarac> listCarac, int numLigne, OnResultAddDocLine currentScreen) {
        // Same as the comment overload but with explicit taxes, characteristics and line number
        // instead of the next free number.
        LMBDocLineCdc line = new LMBDocLineCdc(this, getModeCalcul(), standardArticle, pragmaticPrice, _detailPu, bigQty, BigDecimal.ZERO, commentPerso, listTaxes, listCarac, getOrdrePreparation(standardArticle), numLigne, getIdTarif());
        return addDocLineStdImpl(line, currentScreen);
    }

    /**
     * A line with any quantity already in progress (sum above zero) cannot be removed and false is
     * returned. After a successful removal, if this commande is a note its links where the line is
     * the target are deleted, and links where the line is the source are always deleted.
     */
    @Override
    public boolean removeDocLine(LMBDocLineCdc ligne, boolean updateAfter) {
        BigDecimal qtyUtilise = ligne.getSumQteInProgress();
        if (qtyUtilise.compareTo(BigDecimal.ZERO) > 0) {
            return false;
        }

        boolean res = super.removeDocLine(ligne, updateAfter);
        if (res) {
            if (isNote()) {
                DocLineLiaisons.CdcCdcContenu.deleteFromCible(ligne.getKeyValue());
            }
            DocLineLiaisons.CdcCdcContenu.deleteLiaisonFromSource(ligne.getKeyValue());
        }
        return res;
    }

    /**
     * Permet d'ajouter une ligne explictement.
     *
     * @param commande La commande  d'origine.
     */
    public void addDocLineFromCommande(LMBCommande commande, LMBDocLineCdc ligneOrigine, BigDecimal nouvQty) {
        if (!isNote()) {
            DocLiaisons.CommandeNotes.createCdcCdcLiaison(commande, this);
        }
        addLineFrom(commande, ligneOrigine, nouvQty, ligneOrigine.getQteNbDecimales(), new OnLineAddedListener() {
            @Override
            public void lineAdded(LMBDocLineWithCarac before, LMBDocLineWithCarac after) {
                DocLineLiaisons.CdcCdcContenu.createLiaison((LMBDocLineCdc) before, (LMBDocLineCdc) after, getKeyValue());
            }
        });
    }

    /**
     * Permet d'ajouter une ligne explictement.
     *
     * @param commande La commande  d'origine.
     */
    public void addDocLineFromCommande(LMBCommande commande, LMBDocLineCdc ligneOrigine, BigDecimal nouvQty, int nbDecimales) {
        if (!isNote()) {
            DocLiaisons.CommandeNotes.createCdcCdcLiaison(commande, this);
        }
        addLineFrom(commande, ligneOrigine, nouvQty, nbDecimales, new OnLineAddedListener() {
            @Override
            public void lineAdded(LMBDocLineWithCarac before, LMBDocLineWithCarac after) {
                after.setQteNbDecimales(nbDecimales);
                DocLineLiaisons.CdcCdcContenu.createLiaison((LMBDocLineCdc) before, (LMBDocLineCdc) after, getKeyValue());
            }
        });
    }

    /**
     * Permet d'ajouter une ligne explictement.
     *
     * @param commande La commande  d'origine.
     */
    public void addDocLineFromCommandeWithoutCompos(LMBCommande commande, LMBDocLineCdc ligneOrigine, BigDecimal nouvQty, int nbDecimales) {
        if (!isNote()) {
            DocLiaisons.CommandeNotes.createCdcCdcLiaison(commande, this);
        }
        addLineWithoutCompo(ligneOrigine, nouvQty, nbDecimales, ligneOrigine.getIdParentLine(), new OnLineAddedListener() {
            @Override
            public void lineAdded(LMBDocLineWithCarac before, LMBDocLineWithCarac after) {
                DocLineLiaisons.CdcCdcContenu.createLiaison((LMBDocLineCdc) before, (LMBDocLineCdc) after, getKeyValue());
            }
        });
    }

    /**
     * Loads the article's preparation order when it is still negative. While the commande is not
     * validated, menu articles get -1 and other articles get at least the current order plus one,
     * so new lines never land in an order already sent: with current order 2, an article at 1
     * gives 3 and one at 5 gives 5. A validated commande uses the article's order unchanged.
     */
    protected int getOrdrePreparation(LMBArticle ligneArticle) {
        if (ligneArticle.getOrdrePreparation() < 0) {
            ligneArticle.loadOrdrePreparation();
        }
        if (!isValidated()) {
            if (ArticleComposition.isMenu(ligneArticle.getKeyValue())) {
                return -1;
            } else {
                return Math.max(getOrdrePreparation() + 1, ligneArticle.getOrdrePreparation());
            }
        }
        return ligneArticle.getOrdrePreparation();
    }

    public long getIdLivraisonMode() {
        return getDataAsLong(ID_LIVRAISON_MODE);
    }

    /**
     * Sorts the content list in place by line number, which undoes the preparation-order sort left
     * by getNextOrdre or generateBonPreparation.
     */
    public void sortLineAccordingLineNumbers() {
        Collections.sort(getContentList(), (lhs, rhs) -> Integer.compare(lhs.getNumLine(), rhs.getNumLine()));
    }

    /**
     * Lines with a parent id of zero or less are top-level lines; components of compositions are
     * left out.
     */
    public List<LMBDocLineCdc> getLinesExceptComposition() {
        List<LMBDocLineCdc> list = getContentList();
        List<LMBDocLineCdc> returnList = new ArrayList<>();
        for (LMBDocLineCdc docLine : list) {
            if (docLine.getIdParentLine() <= 0) {
                returnList.add(docLine);
            }
        }
        return returnList;
    }

    /***************ADRESSE DE LIVRAISON****************/

    private void addDefaultValues(Client c) {
        final Integer idVoid = -1;
        setData(LIVRAISON_ID_PAYS, idVoid);    //Pays
        setData(LIVRAISON_ID_ETAT, idVoid);        //Etat

        if (c != null) {
            setInfosClient(c);
        }
        setData(ID_STOCK_DEPART, 0);
        setData(LIVRAISON_ID_STOCK, 0);
    }

    /**
     * Stores the delivery mode id; for a delivery mode both stock ids become -1. The delivery
     * country is always reset to the configured country.
     */
    public void setModeLivraison(LMBModeLivraison modeLivraison) {
        setData(ID_LIVRAISON_MODE, modeLivraison.getKeyValue());
        if (modeLivraison.isLivraison()) {
            setData(ID_STOCK_DEPART, -1);
            setData(LIVRAISON_ID_STOCK, -1);
        }
        setLivraisonIdPays(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ID_COUNTRY).longValue());
    }

    public void setMagasinID(long pID) {
        setData(ID_MAGASIN, pID);
    }

    public long getMagasinID() {
        return getDataAsLong(ID_MAGASIN);
    }

    public void setMagasinLivraisonID(long pID) {
        setData(LIVRAISON_ID_MAGASIN, pID);
    }

    public long getMagasinLivraisonID() {
        return getDataAsLong(LIVRAISON_ID_MAGASIN);
    }

    public LMBMagasin getMagasinLivraison() {
        return UIFront.getById(new LMBSimpleSelectById(LMBMagasin.class, getMagasinLivraisonID()));
    }

    /**
     * The store key is written to ID_MAGASIN and to both stock ids, and the delivery address,
     * postal code and city are emptied with state and country set to -1.
     */
    public void setMagasinLivraison(LMBMagasin pMagasin) {
        setData(ID_MAGASIN, pMagasin.getKeyValue());
        setData(ID_STOCK_DEPART, pMagasin.getKeyValue());
        setData(LIVRAISON_ID_STOCK, pMagasin.getKeyValue());
        setLivraisonVille("");
        setLivraisonAdresse("");
        setLivraisonCp("");
        setLivraisonIdEtat(-1);
        setLivraisonIdPays(-1);
    }

    public LMBModeLivraison getModeLivraison() {
        return UIFront.getById(new LMBSimpleSelectById(LMBModeLivraison.class, getDataAsLong(ID_LIVRAISON_MODE)));
    }

    public void setIdStockDepart(long pID) {
        setData(ID_STOCK_DEPART, pID);
    }

    public void setLivraisonIdStock(long pID) {
        setData(LIVRAISON_ID_STOCK, pID);
    }

    public long getIdStockDepart() {
        return getDataAsLong(ID_STOCK_DEPART);
    }

    public LMBStock getStockDepart() {
        return UIFront.getById(new LMBSimpleSelectById(LMBStock.class, getDataAsLong(ID_STOCK_DEPART)));
    }

    public LMBMagasin getMagasin() {
        return UIFront.getById(new LMBSimpleSelectById(LMBMagasin.class, getDataAsLong(ID_MAGASIN)));
    }

    public LMBStock getStock() {
        return UIFront.getById(new LMBSimpleSelectById(LMBStock.class, getDataAsLong(LIVRAISON_ID_STOCK)));
    }

    /**
     * Adds the linked quote id when one exists and always adds the current preparation-order
     * status to the parameters built by the parent.
     */
    @Override
    public Map<String, Object> getParams() {

        Map<String, Object> params = super.getParams();

        if (this.hasRelatedDevis()) {
            params.put(LMBCommande.ID_DEVIS_SOURCE, this.getRelatedDevis().getKeyValue());
        }

        params.put(LMBCommande.STATUT_ORDRE_PREPARATION, getDataAsString(LMBCommande.STATUT_ORDRE_PREPARATION));
        return params;
    }

    /**
     * Has side effects: before building the values it sets the reference from getNiceId and
     * generates a barcode if none is held yet, so any call, including the debug log in save,
     * changes the data map.
     */
    @Override
    public ContentValues getContentValues() {
        setData(LMBCommande.REF_COMMANDE, getNiceId());
        initCodeBarre();
        return super.getContentValues();
    }

    /**
     * Only standard lines can be copied; any other origin gives null. The copy takes article,
     * price, price detail, comment, taxes, characteristics, line number and tariff from the
     * origin, uses the article's preparation order, keeps unit, line and multi-line discounts, and
     * stops the article from asking for edition.
     */
    @Override
    protected LMBDocLineCdc createLineFrom(LMBDocLineWithCarac origine, BigDecimal quantite, int nbDecimales) {
        if (origine instanceof LMBDocLineStandard) {
            LMBDocLineStandard line = (LMBDocLineStandard) origine;
            LMBDocLineCdc ligneCdcInisStandard = new LMBDocLineCdc(this, getModeCalcul(), line.getArticle(), line.getPuTtc(), line.getDetailPu(),
                    quantite, BigDecimal.ZERO, line.getComment(), line.getTaxes(), line.getDocLineCaracs(), line.getArticle().getOrdrePreparation(), line.getNumLine(), line.getIdTarif());
            ligneCdcInisStandard.setRemises(line.duplicateRemise(RemiseInstanceType.unitaire, RemiseInstanceType.ligne, RemiseInstanceType.multilignes));
            ligneCdcInisStandard.setLibelle(origine.getLibelle());
            ligneCdcInisStandard.setQteNbDecimales(nbDecimales);
            ligneCdcInisStandard.getArticle().setDatasMustBeEdited(false);
            return ligneCdcInisStandard;
        }
        return null;

    }

    @Override
    public void send(LMBEvent.Type action) {
        super.send(action);
    }

    /**
     * After the parent handling the reference is recomputed from getNiceId and written straight to
     * the row with an UPDATE on the new id. A commande still ensaisie is also recorded as the
     * active document.
     */
    @Override
    public void onSaved(long id) {
        super.onSaved(id);
        setData(LMBCommande.REF_COMMANDE, getNiceId());

        if (getStatut() == CmdStatus.ensaisie) {
            DocHolder.saveActiveDoc(this, id);
        }

        QueryExecutor.rawQuery("UPDATE " + getSQLTable() + " SET " + LMBCommande.REF_COMMANDE + " = '" + getNiceId() + "' WHERE " + LMBCommande.PRIMARY + " = '" + id + "'");
    }

    /**
     * A commande still ensaisie is recorded again as the active document after each update.
     */
    @Override
    public void onUpdated(boolean send) {
        super.onUpdated(send);
        if (getStatut() == CmdStatus.ensaisie) {
            DocHolder.saveActiveDoc(this, getKeyValue());
        }

    }

    /**
     * On retourne ici le modèle par défaut que l'on souhaite pour les commandes.
     */
    @Override
    public DocumentWrapper getDocWrapper(LMBImpression.TypeImpressions pTypeImpression, boolean isCopie, int pNbImpressions, LMBImpressionTicketModele ticketModele, TicketInfosNF.MotifDuplicataGetter pMotifDuplicataGetter) {
        return new LMDocument.LMBDocumentWrapperNew(this, pTypeImpression, isCopie, pNbImpressions, ticketModele, pMotifDuplicataGetter) {
            @Override
            protected LMBImpressionTicketModele getTicketModele() {
                if(lmbImpressionTicketModele != null){
                    return lmbImpressionTicketModele;
                }else {
                    return TicketModelManager.getInstance().getTicketCommandeModel();
                }
            }
        };
    }


    /**
     * Counts linked delivery documents whose status is neither livre nor annule.
     */
    public boolean hasBlcInProgress() {
        String sql = "SELECT count(*) FROM blcs blc";
        sql += " JOIN liaisons_commandes_blcs l ON blc.id_blc = l.id_blc AND l.id_commande = " + this.getKeyValue();
        sql += " WHERE blc.blc_statut != " + DatabaseUtils.sqlEscapeString(LMBBlc.BlcStatut.livre.name());
        sql += " AND blc.blc_statut != " + DatabaseUtils.sqlEscapeString(LMBBlc.BlcStatut.annule.name());
        return QueryExecutor.rawSelectInt(sql) > 0;
    }

    public boolean hasRelatedBlcs() {
        return !this.getRelatedBlcs().isEmpty();
    }

    /**
     * Linked delivery documents through liaisons_commandes_blcs; the integer argument selects the
     * liaison type passed to getLiaisons.
     */
    public List<LMBBlc> getRelatedBlcs() {
        return this.getLiaisons(new MultipleLiaison<>(new LMBBlc(), "liaisons_commandes_blcs", 2, "id_commande", "id_blc"));
    }

    /**
     * Loads every preparation slip whose source is this commande with source_key cdc, whatever its
     * order or status.
     */
    public List<LMBBonPreparation> getRelatedBons() {
        long idCommande = this.getKeyValue();
        String type = LMDocument.DocTypes.cdc.name();
        return UIFront.getListOf(LMBBonPreparation.class,
                "SELECT * " +
                        " FROM bons_preparations" +
                        " WHERE source_id = " + idCommande +
                        " AND source_key = " + DatabaseUtils.sqlEscapeString(type),
                true
        );
    }

    /**
     * Each linked delivery document is reloaded by id; missing or cancelled ones are skipped. The
     * ordered quantities of lines for the same article key are summed and then truncated by
     * intValue, so 1.5 plus 1 gives 2.
     */
    public int getQteArticlePrepare(LMBArticle article) {
        BigDecimal qteArticlePrepare = BigDecimal.ZERO;
        for (LMBBlc blc : getRelatedBlcs()) {
            blc = UIFront.getById(new LMBSimpleSelectById(LMBBlc.class, blc.getKeyValue()));
            if (blc == null || blc.getDocLines() == null) {
                continue;
            }
            if(blc.getStatut() == LMBBlc.BlcStatut.annule) {
                continue;
            }
            for (LMBDocLine line : blc.getDocLines()) {
                if (line instanceof LMBDocLineBlc) {
                    LMBDocLineBlc nouvBlc = (LMBDocLineBlc) line;
                    if (nouvBlc.getArticle().getKeyValue() == article.getKeyValue()) {
                        qteArticlePrepare = qteArticlePrepare.add(nouvBlc.getQtyCommandee());
                    }
                }
            }
        }

        return qteArticlePrepare.intValue();
    }

    public boolean hasRelatedDevis() {
        return this.getRelatedDevis() != null;
    }

    public LMBDevis getRelatedDevis() {
        return (LMBDevis) this.getLiaison(new UnitaryLiaison<>(new LMBDevis(), "liaisons_devis_commandes", 3, "id_commande", "id_devis"));
    }

    public boolean hasRelatedVente() {
        return this.getRelatedVente() != null;
    }

    public LMBVente getRelatedVente() {
        return (LMBVente) this.getLiaison(getUnitaryLiaisonVente());
    }

    /**
     * Built as its own method so the same link definition serves getRelatedVente and any caller
     * that needs it.
     */
    public LMBAbstractDocument.UnitaryLiaison getUnitaryLiaisonVente() {
        return new LMBAbstractDocument.UnitaryLiaison(ModelBridge.getInstance().newVente(), "liaisons_commandes_ventes", 4, "id_commande", "id_vente");
    }

    /**
     * Notes split from this commande are the targets of liaisons_cdc_cdc rows where this commande
     * is the source; getCancelledNotes uses the same columns with another liaison type.
     */
    public List<? extends LMBCommande> getRelatedNotes() {
        return this.getLiaisons(new LMBAbstractDocument.MultipleLiaison(ModelBridge.getInstance().newCommande(), "liaisons_cdc_cdc", 5, "id_cdc_source", "id_cdc_cible"));
    }

    public List<LMBCommande> getCancelledNotes() {
        return this.getLiaisons(new LMBAbstractDocument.MultipleLiaison(ModelBridge.getInstance().newCommande(), "liaisons_cdc_cdc", 6, "id_cdc_source", "id_cdc_cible"));
    }

    /**
     * Reads the same link in the other direction: this commande is the target and the source
     * commande is returned.
     */
    public LMBCommande getCommandeSource() {
        return (LMBCommande) this.getLiaison(new LMBAbstractDocument.UnitaryLiaison(ModelBridge.getInstance().newCommande(), "liaisons_cdc_cdc", 5, "id_cdc_cible", "id_cdc_source"));
    }

    /**
     * A commande is a note when it is the target of such a link, and a source when it is the
     * origin of one.
     */
    @Override
    public boolean isNote() {
        return this.hasLiaison(new LMBAbstractDocument.UnitaryLiaison(ModelBridge.getInstance().newCommande(), "liaisons_cdc_cdc", 5, "id_cdc_cible", "id_cdc_source"));
    }

    public boolean isSource() {
        return this.hasLiaison(new LMBAbstractDocument.MultipleLiaison(ModelBridge.getInstance().newCommande(), "liaisons_cdc_cdc", 5, "id_cdc_source", "id_cdc_cible"));
    }

    /**
     * Collects the quote if any, this commande, linked delivery documents, the sale if any, then
     * preparation slips, in that order.
     */
    @Override
    public List<LMBAbstractDocument> getAllRelatedDocs() {
        List<LMBAbstractDocument> docs = new ArrayList<>();
        if (this.getRelatedDevis() != null) {
            docs.add(this.getRelatedDevis());
        }
        docs.add(this);
        docs.addAll(this.getRelatedBlcs());
        LMBVente relatedVente = this.getRelatedVente();
        if (relatedVente != null) {
            docs.add(relatedVente);
        }
        docs.addAll(this.getRelatedBons());
        return docs;
    }

    /**
     * Preparation slips and notes do not count here, only delivery documents, the quote and the
     * sale.
     */
    @Override
    public boolean hasRelatedDocs() {
        return hasRelatedBlcs() || hasRelatedDevis() || hasRelatedVente();
    }

    @Override
    public void cancelDocument() {
        setCancelled();
        saveAndSend();
    }

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        // Adds removal of the quote link rows to the parent's extra deletes.
        List<LMBExtraDelete> extraDeletes = super.getExtraDeletes();
        extraDeletes.add(new LMBExtraDelete("liaisons_devis_commandes", "id_commande", getKeyValue()));
        return extraDeletes;
    }

    /**
     * Appends the other document's payments to this commande's list and adds their paid value to
     * montant_reglements. Calling it twice with the same document counts those payments twice.
     */
    private void updateDocPaymentAmtWith(LMDocument document) {
        reglements.getList().addAll(document.getReglements().getList());
        setData("montant_reglements", getDataAsBigDecimal("montant_reglements").add(document.getReglements().getPaidValue()));
    }

    /**
     * Met à jour les quantités livrées et les règlements
     *
     * @param document document avec les lignes servies
     */
    public void updateDeliveredQuantitiesWith(LMDocument document) {
        List<? extends LMBDocLine> lignesBlc = document.getContentList();
        int size = lignesBlc.size();
        Map<LMBDocLine, Boolean> mapBlcAfficheTest = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            mapBlcAfficheTest.put(lignesBlc.get(i), false);
        }
        List<LMBDocLineCdc> lignes = getContentList();
        int nbLignes = lignes.size();

        updateDocPaymentAmtWith(document);
        for (int i = 0; i < nbLignes; i++) {
            LMBDocLineCdc ligne = lignes.get(i);
            for (int j = 0; j < size; j++) {
                LMBDocLineStandard ligneBlc = (LMBDocLineStandard) lignesBlc.get(j);
                boolean testCest = mapBlcAfficheTest.get(lignesBlc.get(j));
                if (!testCest && ligneBlc.isSameAsLazy(ligne)) {
                    LMBDocLineCdc.Traitements traitement = document instanceof LMBBlc ? LMBDocLineCdc.Traitements.livraison : LMBDocLineCdc.Traitements.division;
                    ligne.updateDeliveryQte(document.getKeyValue(), traitement, ligneBlc);
                    mapBlcAfficheTest.put(lignesBlc.get(j), true);
                }
            }
        }

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the parent's parcel writing is performed here.
        super.writeToParcel(parcel, flags);
    }

    /**
     * Restores the parent state, then reads the characteristic list with the CommandeCarac
     * creator.
     */
    private LMBCommande(Parcel in) {
        super(in);
        listOfCaracs = in.createTypedArrayList(CommandeCarac.CREATOR);
    }

    @Override
    public CommandeCarac getValueFor(LMBCaracteristique carac) {
        return null;
    }
    //************************** TRANSFORMATION D'UNE VENTE EN COMMANDE *************************/

    public static LMBCommande createCDCFrom(LMBDevis source) {
        Client c = source.getClient();
        LMBVendeur v = source.getVendeur();
        Date date = Calendar.getInstance().getTime();
        LMBCommande commande = new LMBCommande(c, v, source.getRemiseInstances(), date, source.getModeCalcul(), source.getIdTarif());
        commande.addLinesFrom(source);
        commande.doSaveOrUpdate();
        return commande;
    }

    /**
     * As for a quote, but once the commande is saved the sale's content rows are deleted straight
     * from its content table, keyed by the sale's key column, so the lines end up only in the
     * commande.
     */
    public static LMBCommande createCDCFrom(LMBVente source) {
        Client c = source.getClient();
        LMBVendeur v = source.getVendeur();
        Date date = Calendar.getInstance().getTime();
        LMBCommande commande = new LMBCommande(c, v, source.getRemiseInstances(), date, source.getModeCalcul(), source.getIdTarif());
        commande.addLinesFrom(source);
        commande.doSaveOrUpdate();
        QueryExecutor.rawQuery("DELETE FROM " + source.getContentTableName() + " WHERE " + source.getKeyName() + " = " + source.getKeyValue());
        return commande;
    }

    /**
     * Also copies the info lines and the signature, and runs validateNFDatas, which saves when the
     * legislation is active, before doSaveOrUpdate.
     */
    public static LMBCommande createCommandeFrom(LMDocument source) {
        Client c = source.getClient();
        LMBVendeur v = source.getVendeur();
        Date date = Calendar.getInstance().getTime();
        LMBCommande commande = new LMBCommande(c, v, source.getRemiseInstances(), date, source.getModeCalcul(), source.getIdTarif());
        commande.addLinesFrom(source);
        commande.setDocLineInfos(source.getInfoLines());
        commande.setData("signature_base64", source.getData("signature_base64"));
        commande.validateNFDatas();
        commande.doSaveOrUpdate();
        return commande;
    }

    /**
     * Runs createCommandeFrom and then saves once more with the default send behaviour.
     */
    public static LMBCommande tranformIntoCommande(LMDocument source) {
        LMBCommande commande = createCommandeFrom(source);
        commande.save();
        return commande;
    }

    //Getters & Setters
    public void setLib(String pLib) {
        setData(LMBCommande.LIB, pLib);
    }

    public String getLib() {
        return getDataAsString(LMBCommande.LIB);
    }

    public void setNote(String pNote) {
        setData(LMBCommande.NOTE, pNote);
    }

    public String getNote() {
        return getDataAsString(LMBCommande.NOTE);
    }

    @Override
    public LMBDocLineCdc requestNewDocLineArticle(LMBArticle article, BigDecimal pu, DetailPuObject detail, BigDecimal quantity, String commentLigne) {
        // Unlike the addDocLineStdImpl overloads, the article's preparation order is used as is,
        // without the current-order adjustment.
        return new LMBDocLineCdc(this, getModeCalcul(), article, pu, detail, quantity, BigDecimal.ZERO, commentLigne, article.getTaxes(), article.getDefaultVenteCaracs(), article.getOrdrePreparation(), getNextNumLine(), getIdTarif());
    }

    @Override
    public String getDocTypeString() {
        return DocTypes.cdc.name();
    }

    @Override
    public WrapperType getWrapperType() {
        return WrapperType.cdc;
    }


    /**
     * A commande is validated, and accepted, only when its status is traitee.
     */
    @Override
    public boolean isValidated() {
        return getStatut() == CmdStatus.traitee;
    }

    /**
     * Besides the traitee status, the delivery date becomes now in request format and the delivery
     * register is the current one.
     */
    @Override
    public void setValidated() {
        super.setValidated();
        this.setData(COMMANDE_STATUS, CmdStatus.traitee);
        this.setData(DATE_LIVRAISON, LMBDateFormatters.getFormatterForRequest().format(new Date()));
        this.setData(ID_CAISSE_LIVRAISON, RoverCashVariableInstance.CAISSE_ID.get());
    }


    /**
     * @param ordrePrepa ordre de préparation
     * @return le statut désiré pour la ligne dans la commande à partir de l'ordre demandé
     */
    public LMBDocLineCdc.LineStatut getWantedLineStatutForOrdre(int ordrePrepa) {
        if (ordrePrepa < getOrdrePreparation()) {
            return LMBDocLineCdc.LineStatut.servi;
        } else if (ordrePrepa > getOrdrePreparation()) {
            return LMBDocLineCdc.LineStatut.ajoutee;
        } else {
            StatutOrdrePreparation statutOrdrePreparation = getCurrentOrdreStatut();
            return statutOrdrePreparation == StatutOrdrePreparation.servi ? LMBDocLineCdc.LineStatut.servi: LMBDocLineCdc.LineStatut.envoye;
        }
    }

    /**
     * After the parent validation the NF data is set and the commande becomes encours. For a note,
     * a sale is created through DocumentUtils, the note becomes traitee, its payments are merged
     * into the source commande, the source moves to division once allNotesAreValidated holds, and
     * the source is saved with send.
     */
    @Override
    public void validate() {
        super.validate();
        validateNFDatas();
        setEnCours();

        if (isNote()) {
            this.validateCommandeAndCreateVenteRC(true);
            this.setValidated();
            LMBCommande source = this.getCommandeSource();
            source.updateDocPaymentAmtWith(this);
            if (source.allNotesAreValidated()) {
                source.setData(COMMANDE_STATUS, CmdStatus.division);
            }
            source.save(true);
        }
    }

    public void setCommandeStatus(CmdStatus statut) {
        setData(COMMANDE_STATUS, statut);
    }

    /**
     * Every line with a positive amount must be fully covered by validated notes, compared at two
     * decimals with half-up rounding: a line of 3 with notes of 1 and 2.004 sums to 3.004, which
     * rounds to 3.00 and matches. Lines with zero or negative amounts are ignored, and a commande
     * without lines returns true.
     */
    public boolean allNotesAreValidated() {
        List<LMBDocLineCdc> lignes = this.getContentList();
        for (LMBDocLineCdc ligne : lignes) {
            if (ligne.getMontantTtc().compareTo(BigDecimal.ZERO) > 0 && getSumQteInNotes(ligne, true).setScale(2, RoundingMode.HALF_UP).compareTo(ligne.getQuantity().setScale(2, RoundingMode.HALF_UP)) != 0) {
                return false;
            }
        }
        return true;
    }

    public BigDecimal getSumQteInNotes(LMBDocLineCdc ligne, boolean considerValide) {
        return getSumQteInNotes(this.getKeyValue(), considerValide, ligne.getKeyValue());
    }

    /**
     * Sums the quantities of note lines linked to source line lineId. Only notes tied to
     * idCommande by a liaison of type 5 count, and the commande itself is excluded. When
     * considerValide is true, only notes whose status column holds the traitee status are
     * counted.
     */
    public static BigDecimal getSumQteInNotes(Long idCommande, boolean considerValide, Long lineId) {

        String sqlSum = "SELECT SUM(notes_contenu.qte) FROM commandes_contenu notes_contenu";

        // The join keeps only note lines linked to the given source line through the content
        // liaison table.
        sqlSum += " JOIN liaison_cdc_cdc_contenu liaison ON notes_contenu.id_commande_contenu = liaison.id_cdc_contenu_cible AND liaison.id_cdc_contenu_source = " + lineId;

        String sqlSubQ = " WHERE liaison.id_cdc_contenu_cible IN ( " +
                "SELECT cdc_cible_contenu.id_commande_contenu FROM commandes_contenu cdc_cible_contenu";

        sqlSubQ += " JOIN liaisons_cdc_cdc liaison_cdc ON cdc_cible_contenu." + LMBCommande.CONTENT_DOC_KEY_REF_NAME + " = liaison_cdc.id_cdc_cible AND liaison_cdc.id_cdc_source = " + idCommande + " AND liaison_cdc.id_liaison_type = 5";

        // When considerValide is true the status filter is added inside the subquery, before it is
        // closed, so it restricts which notes are counted.
        sqlSubQ += " JOIN " + LMBCommande.SQL_TABLE + " cmd ON liaison_cdc.id_cdc_cible = cmd." + LMBCommande.PRIMARY + " AND cmd." + LMBCommande.PRIMARY + " != " + idCommande + (considerValide ? " AND cmd." + LMBCommande.COMMANDE_STATUS + " = " + DatabaseUtils.sqlEscapeString(CmdStatus.traitee.name()) : "") + " )";

        sqlSum += sqlSubQ;

        Object sum = QueryExecutor.rawSelectValue(sqlSum);

        return GetterUtil.getBigDecimal(sum);
    }

    protected void validateCommandeAndCreateVenteRC(boolean creationVente) {
        // Passes this commande to the shared validation that creates the sale, with the creation
        // choice taken from the argument.
        DocumentUtils.validateCommandeAndCreateVente(this, true, creationVente, false);
    }

    /**
     * Requires a linked sale: its lines are cleared and copied again from this commande, then
     * saving is enabled on the sale.
     */
    public void refreshVenteDoclines(){
        LMBVente vente = this.getRelatedVente();
        vente.getContentList().clear();
        vente.addLinesFrom(this);
        vente.enableSave(true);
    }

    /**
     * A barcode is generated only when none is held and the commande has content, a client id
     * above zero or a client name; a new empty commande without a client gets none.
     */
    public void initCodeBarre() {
        if ((getCodeBarre() == null || getCodeBarre().isEmpty()) && (!isEmpty() || getIdClient() > 0 || !getDataAsString("nom_client").isEmpty())) {
            setCodeBarre(CodeBarreManager.generateBarCode(this));
        }
    }

    /**
     * Barcode first, then, only under active legislation, the norme data is initialised and the
     * commande saved.
     */
    @Override
    public void validateNFDatas() {
        initCodeBarre();
        if (Legislation.isActive()) {
            Legislation.getInstance().initNorme(this);
            save();
        }

    }

    public boolean isAccepted() {
        return getStatut() == CmdStatus.traitee;
    }

    public void setAccepted() {
        this.setData(COMMANDE_STATUS, CmdStatus.traitee);
    }

    @Override
    public boolean isCancelled() {
        return getStatut() == CmdStatus.annulee;
    }

    public boolean isDivision() {
        return getStatut() == CmdStatus.division;
    }

    public boolean isDivisionEnCour() {
        return getStatut() == CmdStatus.divisionencour;
    }

    /**
     * True when any line still has an ordered quantity above its delivered one.
     */
    public boolean stillCanBeDelivered() {
        List<LMBDocLineCdc> lignes = getContentList();
        int size = lignes.size();
        for (int i = 0; i < size; i++) {
            LMBDocLine ligne = lignes.get(i);
            if (ligne instanceof LMBDocLineCdc) {
                LMBDocLineCdc ligneCmd = (LMBDocLineCdc) ligne;
                if (ligneCmd.getQuantity().compareTo(ligneCmd.getQteLivree()) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A positive new quantity is refused when some quantity is already in progress and exceeds it:
     * with 3 in progress, 2 returns false and 4 is accepted. A zero or negative quantity always
     * goes to the parent.
     */
    @Override
    public boolean updateQtyOf(LMBDocLineCdc ligne, BigDecimal nouvQty) {

        if (nouvQty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal qtyUtilise = ligne.getSumQteInProgress();
            if ((qtyUtilise.compareTo(BigDecimal.ZERO) > 0) && (qtyUtilise.compareTo(nouvQty) > 0)) {
                return false;
            }
        }

        return super.updateQtyOf(ligne, nouvQty);
    }

    /**
     * A traitee commande cannot be cancelled; otherwise it can be unless a linked delivery
     * document is already livre.
     */
    public boolean canBeCancelled() {
        if (getStatut() == CmdStatus.traitee) {
            return false;
        }
        String anyBlcLivre = "SELECT count(*) FROM liaisons_commandes_blcs l JOIN blcs blc ON l.id_blc = blc.id_blc WHERE blc.blc_statut = " + DatabaseUtils.sqlEscapeString(LMBBlc.BlcStatut.livre.name());
        anyBlcLivre += " AND l.id_commande = " + this.getKeyValue();
        return QueryExecutor.rawSelectInt(anyBlcLivre) == 0;
    }

    /**
     * Writes annulee straight to the commandes row and to the data map, then cancels every linked
     * delivery document not already livre. Other fields of the commande are not saved.
     */
    public void cancelLinkedBlcs() {
        QueryExecutor.rawQuery("UPDATE " + LMBCommande.SQL_TABLE + " SET " + LMBCommande.COMMANDE_STATUS + " = " + DatabaseUtils.sqlEscapeString(CmdStatus.annulee.name()) + " WHERE " + LMBCommande.PRIMARY + " = " + this.getKeyValue());
        this.setCancelled();
        String cancelQuery = "UPDATE blcs SET blc_statut = " + DatabaseUtils.sqlEscapeString(LMBBlc.BlcStatut.annule.name());
        cancelQuery += " WHERE id_blc IN (";
        cancelQuery += " SELECT id_blc FROM liaisons_commandes_blcs";
        cancelQuery += " WHERE id_commande = " + this.getKeyValue() + ")";
        cancelQuery += " AND blc_statut != " + DatabaseUtils.sqlEscapeString(LMBBlc.BlcStatut.livre.name());
        QueryExecutor.rawQuery(cancelQuery);
    }

    @Override
    public void setCancelled() {
        this.setData(COMMANDE_STATUS, CmdStatus.annulee);
    }

    /**
     * An unknown stored name is logged and null is returned, so status comparisons with == simply
     * fail and getDisplayableStatut shows "Inconnu".
     */
    @Override
    public CmdStatus getStatut() {
        try {
            return CmdStatus.valueOf(getDataAsString(COMMANDE_STATUS));
        } catch (IllegalArgumentException e) {
            Log_Dev.vente.w(getClass(), "getStatut", "Echec: " + getDataAsString(COMMANDE_STATUS));
        }
        return null;
    }

    @Override
    public String getDisplayableStatut(Context context) {
        CmdStatus statut = getStatut();
        if (statut != null) {
            return statut.getName(context);
        } else {
            return "Inconnu";
        }
    }


    /**
     * Billing address, postal code, city, country and state are taken from the client; without a
     * client all five are set to empty strings.
     */
    @Override
    protected void setInfosClient(Client c) {
        super.setInfosClient(c);
        if (c != null) {
            //Facturation
            setData(LMBCommande.FACTURATION_ADRESSE, c.getAdresse());       //Adresse
            setData(LMBCommande.FACTURATION_CP, c.getCp());            //CP
            setData(LMBCommande.FACTURATION_VILLE, c.getVille());         //VILLE
            setData(LMBCommande.FACTURATION_ID_PAYS, c.getId_pays());        //Pays
            setData(LMBCommande.FACTURATION_ID_ETAT, c.getId_etat());        //Etat
        } else {
            setData(LMBCommande.FACTURATION_ADRESSE, "");           //Adresse
            setData(LMBCommande.FACTURATION_CP, "");        //CP
            setData(LMBCommande.FACTURATION_VILLE, "");     //VILLE
            setData(LMBCommande.FACTURATION_ID_PAYS, "");    //Pays
            setData(LMBCommande.FACTURATION_ID_ETAT, "");    //Etat
        }


    }


    //Getter & Setter adresse de livraison
    public String getLivraisonAdresse() {
        return getDataAsString(LMBCommande.LIVRAISON_ADRESSE);
    }

    public void setLivraisonAdresse(String pAdresse) {
        setData(LMBCommande.LIVRAISON_ADRESSE, pAdresse);
    }

    @Override
    public void setCodeBarre(String code) {
        setData("code_barre", code);
    }

    @Override
    public String getCodeBarre() {
        return getDataAsString("code_barre");
    }

    public String getLivraisonCp() {
        return getDataAsString(LMBCommande.LIVRAISON_CP);
    }

    public void setLivraisonCp(String pCp) {
        setData(LMBCommande.LIVRAISON_CP, pCp);
    }

    public String getLivraisonVille() {
        return getDataAsString(LMBCommande.LIVRAISON_VILLE);
    }

    public String getTelephoneClient() {
        return getDataAsString(LMBCommande.TELEHONE_CLIENT);
    }
    public void setTelephoneClient(String mTelephone) {
        setData(LMBCommande.TELEHONE_CLIENT, mTelephone);
    }

    public void setLivraisonVille(String pVille) {
        setData(LMBCommande.LIVRAISON_VILLE, pVille);
    }

    public void setLivraisonIdPays(long pIDPays) {
        setData(LMBCommande.LIVRAISON_ID_PAYS, pIDPays);
    }

    public long getLivraisonIdPays() {
        return getDataAsLong(LMBCommande.LIVRAISON_ID_PAYS);
    }

    public void setLivraisonIdEtat(long pIDEtat) {
        setData(LMBCommande.LIVRAISON_ID_ETAT, pIDEtat);
    }

    public long getLivraisonIdEtat() {
        return getDataAsLong(LMBCommande.LIVRAISON_ID_ETAT);
    }

    public String getRefCaisse() {
        return getDataAsString(LMBCommande.REF_CAISSE);
    }


    @Override
    public final LMDocument.ResultSetClient setClient(Client client) {
        // Always calls the parent with false as second argument, and being final it cannot be
        // overridden.
        return super.setClient(client, false);
    }

    public String getLivraisonNote() {
        return getDataAsString(LMBCommande.LIVRAISON_NOTE);
    }

    public void setLivraisonNote(String pLivraisonNote) {
        setData(LMBCommande.LIVRAISON_NOTE, pLivraisonNote);
    }

    /**
     * Facturation note
     */
    public String getFacturationNote() {
        return getDataAsString(LMBCommande.FACTURATION_NOTE);
    }

    public void setFacturationNote(String pFacturationNote) {
        setData(LMBCommande.FACTURATION_NOTE, pFacturationNote);
    }

    public Date getDateLivraison() {
        // Stored as text in request format; setDateLivraison writes with the same formatter used
        // here to read it back.
        return LMBDateDisplay.StringToDate(getDataAsString(LMBCommande.DATE_LIVRAISON));
    }

    public void setDateLivraison(Date pDate) {
        setData(LMBCommande.DATE_LIVRAISON, LMBDateFormatters.getFormatterForRequest().format(pDate));
    }


    /**
     * Sums the amounts of linked delivery documents that are livre, subtracts the payments held on
     * linked delivery documents that are not livre, then subtracts the commande's own paid value.
     * Example: 100 invoiced, 30 paid on open documents and 20 on the commande leave 50.
     */
    public BigDecimal getCloturationToPayValue() {
        String query = "SELECT SUM(blc.montant_ttc) FROM blcs blc";
        query += " JOIN liaisons_commandes_blcs l ON blc.id_blc = l.id_blc AND l.id_commande = " + this.getKeyValue();
        query += " WHERE blc.blc_statut = " + DatabaseUtils.sqlEscapeString(LMBBlc.BlcStatut.livre.name());
        BigDecimal totalInvoiced = QueryExecutor.rawSelectBigDecimal(query);

        query = "SELECT SUM(blc.montant_reglements) FROM blcs blc";
        query += " JOIN liaisons_commandes_blcs l ON blc.id_blc = l.id_blc AND l.id_commande = " + this.getKeyValue();
        query += " WHERE blc.blc_statut != " + DatabaseUtils.sqlEscapeString(LMBBlc.BlcStatut.livre.name());
        BigDecimal totalPaid = QueryExecutor.rawSelectBigDecimal(query);

        return totalInvoiced.subtract(totalPaid).subtract(this.getReglements().getPaidValue());

    }

    @Override
    public String getRefColName() {
        return REF_COMMANDE;
    }

    @Override
    public String getStatusesColName() {
        return COMMANDE_STATUS;
    }

    @Override
    public List<CmdStatus> getPossiblesStatus() {
        return Arrays.asList(getClassicCmdStatues());
    }

    @Override
    public LMBDocLineWithCarac createDocLine(JSONObject json) {
        return new LMBDocLineCdc(this, getModeCalcul(), json);
    }

    /**
     * Overwrites ref_externe with the reference stripped of its prefix and adds the departure
     * stock id; logging failures are ignored so they never block the export.
     */
    @Override
    public Map<String, Object> getMapForEDI() {
        Map<String, Object> mapForEDI = super.getMapForEDI();
        mapForEDI.put("ref_externe", getReferenceWithoutPrefix());
        mapForEDI.put("id_stock", getIdStockDepart());
        try {
            if (Log_Dev.commande.i()) {
                Log_Dev.commande.i(getClass(), "getMapForEDI", JsonUtils.mapToJSON(mapForEDI).toString());
            }
        } catch (Exception ignored) {}
        return mapForEDI;
    }

    /**
     * At debug level, every seller change is logged with the calling stack before being applied.
     */
    @Override
    public void setVendeur(LMBVendeur vendeur) {
        if(Log_Dev.commande.d()) {
            if (vendeur != null) {
                Log_Dev.commande.d(getClass(), "setVendeur", "Commande " + this + " : " + "[ID_VENDEUR : " + vendeur.getKeyValue() + "]" + "\n======\n" + Utils.getLogStack());
            } else {
                Log_Dev.commande.d(getClass(), "setVendeur", "Commande " + this + " : NULL" + "\n======\n" + Utils.getLogStack());
            }
        }

        super.setVendeur(vendeur);
    }

    /**
     * Every write to id_vendeur through setData is logged with the calling stack at debug level,
     * so seller changes made by any path show up in logs.
     */
    @Override
    public LMBMetaModel setData(String key, Object value) {
        if(Log_Dev.commande.d()){
            if("id_vendeur".equals(key)){
                Log_Dev.commande.d(getClass(),"setData","Commande " + this + " : " + "[ID_VENDEUR : " + value +"]" + "\n======\n" + Utils.getLogStack());
            }
        }
        return super.setData(key, value);
    }

    @Override
    public void setDatas(HashMap<String, Object> datas) {
        // Same seller logging for bulk data loads.
        if(Log_Dev.commande.d()){
            for(String key : datas.keySet()){
                if("id_vendeur".equals(key)){
                    Log_Dev.commande.d(getClass(),"setDatas","Commande " + this + " : " +"[ID_VENDEUR : " + datas.get(key) +"]" + "\n======\n" + Utils.getLogStack());
                }
            }
        }
        super.setDatas(datas);
    }

    @Override
    public void setVersion(Long version) {
        setData(LMBCommande.VERSION, version);
    }

    @Override
    public Long getVersion() {
        return getDataAsLong(LMBCommande.VERSION);
    }


    @Override
    public LMBEvent.Type save(boolean send) {
        // The debug log calls getContentValues, which also sets the reference and may generate a
        // barcode before the save.
        if(Log_Dev.commande.d()){
            Log_Dev.commande.d(getClass(), "save", getContentValues().toString());
        }
        return super.save(send);
    }


    /**
     * Fixed capabilities of commandes: validation requires a signature, a signature can be
     * attached, there is no loyalty or duplicate handling, payments are accepted and may be
     * partial but cannot be deleted, notes are numbered, VAT is not printed, and validation does
     * not update stock.
     */
    @Override
    public boolean needSignatureForValidate() {
        return true;
    }

    @Override
    public boolean canAttachSignature() {
        return true;
    }

    @Override
    public boolean hasFidelityManagement() {
        return false;
    }

    @Override
    public boolean hasDuplicataManagement() {
        return false;
    }

    @Override
    public boolean acceptPayments() {
        return true;
    }

    @Override
    public boolean hasNumNote() {
        return true;
    }

    @Override
    public boolean printTva() {
        return false;
    }

    @Override
    public boolean updateStockOnValidationAllowed() {
        return false;
    }

    @Override
    public boolean canDeleteReglements() {
        return false;
    }

    @Override
    public boolean canBePartiallyPaid() {
        return true;
    }

    @Override
    public int getIdRefType() {
        return 6;
    }

    @Override
    public LMBCommande getCommande() {
        return this;
    }

    /**
     * Rebuilds commandes from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<LMBCommande> CREATOR = new Parcelable.Creator<LMBCommande>() {
        @Override
        public LMBCommande createFromParcel(Parcel in) {
            return new LMBCommande(in);
        }

        @Override
        public LMBCommande[] newArray(int size) {
            return new LMBCommande[size];
        }
    };
}
