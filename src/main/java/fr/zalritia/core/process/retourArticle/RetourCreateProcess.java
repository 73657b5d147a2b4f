/*
 * Drives a product return against an earlier sale. It looks up the source sale and stops if
 * nothing can still be returned. It then records the return-deadline check, runs the external
 * control and reconciles the current sale's customer with the source sale's. Next it builds
 * candidate return lines on a worker thread and hands them to the listener. Once the caller
 * invokes onRetourExecuted, it validates return reasons, rescales discounts to the chosen
 * quantities, attaches the lines to the current sale or a new one, saves it and reports success.
 * The steps chain through callbacks and share state in the fields, so onRetourExecuted may only
 * run after the listener's executeRetour has received docLinesRetour.
 */
package fr.zalritia.core.process.retourArticle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.compta.Arrondis;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.liaisons.ArticleLinkedObject;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMBVentesMotifsRetour;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.model.document.details.DetailsRetour;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class RetourCreateProcess {

    /**
     * Callbacks through which the process reports progress, messages and results; onResult always
     * receives the same RetourResult instance, filled by whichever step ended the flow.
     */
    public interface IRetourCreateProcess {
        void showProgress(String message);

        void hideProgress();

        void onResult(RetourResult result);

        void showMessage(String message);

        /**
         * The callback's boolean is the user's answer; true continues the return and also sets
         * requestNewVente, false ends the flow with clientDifferent set.
         */
        void onDifferentClient(Utils.BooleanListener callBack);

        Context getContext();

        /**
         * Posted on the main looper once the lines are built; the caller is expected to set
         * quantities and reasons on the holders, then call onRetourExecuted.
         */
        void executeRetour(List<DocLinesHolder> listLinesRetour, RetourResult retourResult);
    }

    private DetailsRetour detailsRetour;

    private LMBVente venteSource;
    /**
     * Taken from the lookup result; only used in setDetailsRetour to reattach the matching origin
     * line to this document.
     */
    private LMBVente venteLocal;
    private LMBVente venteRetour;
    /**
     * Customer applied to the return sale: first the client loaded from the source sale, then
     * replaced by the ClientSource customer when checkSameClient associates one.
     */
    private Client elClient;
    /**
     * Shared by every step, so flags set early, such as isHorsDelai or clientDifferent, are still
     * present in the final onResult.
     */
    private RetourResult result = new RetourResult();
    private IRetourCreateProcess listener;
    private boolean modeDegrade;
    /**
     * Mirrors the user's answer when customers differ; when true, createVenteRetour puts the
     * current document on hold and starts a fresh sale instead of reusing it.
     */
    private boolean requestNewVente = false;
    private List<DocLinesHolder> docLinesRetour; //Nécessaire pour la finalisation du retour

    /**
     * Instances come from create, which also starts the asynchronous chain.
     */
    RetourCreateProcess() {
    }

    /**
     * Returns at once while the lookup runs in the background; the caller keeps the instance to
     * call onRetourExecuted later.
     */
    public static RetourCreateProcess create(String ref_interne, IRetourCreateProcess listener) {
        Log_Dev.retourArticle.i(RetourCreateProcess.class, "create", "Retour d'article - DEBUT");
        RetourCreateProcess rcp = new RetourCreateProcess();
        rcp.start(ref_interne, listener);
        return rcp;
    }

    private void start(String ref_interne, IRetourCreateProcess listener) {
        this.listener = listener;
        listener.showProgress(CommonsCore.getContext().getString(R.string.recherche_vente));
        GetVenteSource.start(ref_interne, new GetVenteSource.IGetVente() {
            @Override
            public void onResult(GetVenteSource.ResultGetVente resultGetVente) {
                // A 403 or a missing sale ends the flow with venteSourceNotFound, copying the
                // lookup's error message so the caller can display it.
                if (resultGetVente.errorCode == 403 || resultGetVente.venteFound == null) {
                    result.venteSourceNotFound = true;
                    result.errorMessage = resultGetVente.errorMessage;
                    listener.hideProgress();
                    listener.onResult(result);
                } else {
                    venteSource = resultGetVente.venteFound;
                    // The client is loaded before any check, so elClient is set even when the
                    // customers later turn out to match.
                    ClientUtils.loadClientFromDoc(venteSource, new ClientUtils.loadClientListener() {
                        @Override
                        public void onClientLoaded(Client client) {
                            elClient = client;
                            venteLocal = resultGetVente.venteLocal;
                            modeDegrade = resultGetVente.modeDegrade;

                            // When no line can still be returned, the flow ends here with
                            // aucunArticleRetour and no deadline check.
                            if (!resultGetVente.venteFound.hasAnyRetournableArticle(true)) {
                                result.aucunArticleRetour = true;
                                listener.hideProgress();
                                listener.onResult(result);
                            } else {
                                checkDelaiRetour();
                            }
                        }
                    }, true);
                }
            }
        });
    }

    /**
     * Vérification du délai de retour de la vente source
     */
    private void checkDelaiRetour() {
        CheckDelaiRetour.start(venteSource, new CheckDelaiRetour.ICheckDelaiRetour() {
            @Override
            public void onSuccess(boolean isHorsDelai, Date dateExpiration) {
                // Being past the deadline does not stop the flow; it is only recorded and control
                // moves on to the external control.
                result.isHorsDelai = isHorsDelai;
                controleExterne();
            }
        });
    }

    private void controleExterne() {
        // A failed control ends the flow with result.controleExterne holding the failure; on
        // success its detailsRetour is kept and later written into each return line as
        // details_retour.
        ControleExterne.start(null, venteSource, new ControleExterne.IControleExterne() {
            @Override
            public void onResult(ControleExterne.ResultControleExterne controleExterne) {
                result.controleExterne = controleExterne;
                if (controleExterne.success) {
                    detailsRetour = controleExterne.detailsRetour;
                    if(StringUtils.isNotBlank(controleExterne.getMessage())){
                        listener.showMessage(controleExterne.getMessage());
                    }
                    checkSameClient();
                } else {
                    listener.hideProgress();
                    listener.onResult(result);
                }
            }

            @Override
            public void progress(String step) {
                listener.showProgress(step);
            }
        });
    }


    /**
     * Vérification des clients.
     */
    private void checkSameClient() {

        // Three outcomes: nothing to do builds lines at once, a different customer asks the user,
        // a new customer loads the source customer and then builds lines.
        CheckSameClient.start(DocHolder.getInstance().getNonNullCurrentDoc(), venteSource, new CheckSameClient.ICheckSameClient() {
            @Override
            public void onNothingToDo() {
                executeRetour();
            }

            @Override
            public void onDifferentClient() {
                Log_Dev.retourArticle.i(RetourCreateProcess.class, "create", "Client différent entre la vente en cours et la vente source");
                result.clientDifferent = true;
                // Two asynchronous events race here: the user's answer (miseEnAttente, null until
                // answered) and the client load (clientFound). Whichever arrives last calls next()
                // and proceeds. Answer yes then client loaded: the first next() shows progress,
                // the second continues. Client loaded then yes: the first next() does nothing, the
                // second continues.
                ClientUtils.loadClientFromDoc(venteSource, new ClientUtils.loadClientListener() {

                    private boolean clientFound = false;
                    private Boolean miseEnAttente = null;

                    {
                        // Instance initializer: the question is asked while the listener object is
                        // built, before loadClientFromDoc starts, so the answer may arrive before
                        // or after the client.
                        listener.onDifferentClient(new Utils.BooleanListener() {
                            @Override
                            public void run(boolean demandeNouvelleVente) {
                                miseEnAttente = demandeNouvelleVente;
                                requestNewVente = demandeNouvelleVente;
                                if (miseEnAttente) {
                                    next();
                                } else {
                                    listener.hideProgress();
                                    listener.onResult(result);
                                }
                            }
                        });
                    }

                    @Override
                    public void onClientLoaded(Client client) {
                        //L'utilisateur a deja répondu "Non" à faire un autre retour..
                        if ((miseEnAttente != null && !miseEnAttente)) {
                            // A "no" has already sent onResult; returning keeps the customer from
                            // being applied and the return from being built.
                            return;
                        }
                        clientFound = true;
                        loadClientSource(client);
                        next();
                    }

                    private void next() {
                        if (!clientFound) {
                            // The user said yes but the client is still loading: show progress and
                            // wait for onClientLoaded to call next() again.
                            listener.showProgress(CommonsCore.getContext().getString(R.string.association_client));
                        } else {
                            if (miseEnAttente != null && miseEnAttente) {
                                checkRequestNewVente();
                            }
                        }
                    }
                }, true);
            }

            @Override
            public void onNewClient() {
                listener.showProgress(CommonsCore.getContext().getString(R.string.association_client));
                ClientUtils.loadClientFromDoc(venteSource, new ClientUtils.loadClientListener() {
                    public void onClientLoaded(Client client) {
                        loadClientSource(client);
                        executeRetour();
                    }
                }, true);
            }

            // ClientSource rebuilds a customer from the source sale's fields when client is null;
            // elClient then follows that customer.
            private void loadClientSource(Client client) {
                result.newClient = new ClientSource(venteSource, client);
                elClient = result.newClient.client;
            }
        });
    }

    /**
     * Reached only after the user agreed to continue and the source customer was loaded; both
     * branches lead to executeRetour.
     */
    private void checkRequestNewVente() {
        if (requestNewVente) {
            executeRetour();
        } else {
            ApplicationTemplate.isGL();
            executeRetour();
        }
    }

    private void executeRetour() {
        // Lines are built off the main thread; the listener is then called through a main-looper
        // Handler so it can update the UI.
        fr.zalritia.tpe.utils.Utils.ThreadUtils.createAndStart(getClass(), "executeRetour", new Runnable() {
            @Override
            public void run() {
                createDocLinesRetour();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.hideProgress();
                        listener.executeRetour(docLinesRetour, result);
                    }
                });
            }
        });
    }

    /**
     * Builds one holder per source line, then drops lines already fully returned and offsets the
     * rest by what has been returned so far.
     */
    private void createDocLinesRetour() {
        docLinesRetour = new ArrayList<>();

        //Création des lignes de retours
        for (LMBDocLineVente docLine : new ArrayList<>(venteSource.getContentList())) {
            // Iterates over a copy of the source lines, pairing each origin line with the return
            // line that createDocLineRetour derives from it.
            LMBDocLineVente docLineRetour = docLine.createDocLineRetour();
            docLinesRetour.add(new DocLinesHolder(docLine, docLineRetour));
        }

        Iterator<DocLinesHolder> ite = docLinesRetour.iterator();

        while (ite.hasNext()) {
            //Supression des lignes n'ayant aucune quantité restante à gérer
            DocLinesHolder docLinesHolder = ite.next();

            //Quantité de retour déjà traitée (ou en cours de traitement) dans la vente en cours
            BigDecimal qte = BigDecimal.ZERO;
            // Adds up quantities already placed in return lines of the current sale for the same
            // origin line, matched by uuid through their RETOUR DetailsQte; abs makes negative
            // return quantities count as returned units.
            if (DocHolder.getInstance().isVente()) {
                for (LMBDocLineVente vll : (List<LMBDocLineVente>) DocHolder.getInstance().<LMBDocLineVente>getContentList()) {
                    if (!vll.isRetour()) {
                        continue;
                    }
                    final DetailsQte detailsQte = vll.getDetailsQte();
                    if (detailsQte != null) {
                        if (detailsQte.getOrigine().equals(DetailsQte.Origine.RETOUR)) {
                            for (DetailsQte.InstanceRetour insRetour : detailsQte.getRetourList()) {
                                if (insRetour.getUuidLm().equals(docLinesHolder.docLineOrigine.getLmUuid())) {
                                    qte = qte.add(insRetour.getQte().abs());
                                }
                            }
                        }
                    }
                }
            }
            // For origin quantity 3 with 1 returned earlier and 1 in the current sale,
            // qteDejaRetournee is 2. That is below 3, so the line stays and 2 is added to its
            // return quantity. At 3 or more the line is dropped; at 0 it is left untouched.
            BigDecimal qteDejaRetournee = docLinesHolder.docLineOrigine.getQteRetour().add(qte);
            if (qteDejaRetournee.compareTo(docLinesHolder.docLineOrigine.getQuantity()) >= 0) {
                ite.remove();
            } else if (qteDejaRetournee.compareTo(BigDecimal.ZERO) > 0) {
                docLinesHolder.docLineRetour.setQuantity(docLinesHolder.docLineRetour.getQuantity().add(qteDejaRetournee));
            }
        }
    }

    /**
     * Runs after the user has set quantities. If return reasons are managed and one is missing,
     * checkMotifs has already reported and nothing happens. Otherwise the worker runs, in order:
     * quantities and discounts, target sale, customer, return details, adding the lines, then
     * saving.
     */
    public void onRetourExecuted() {
        if (RoverCashVariableInstance.GESTION_MOTIFS_RETOUR.get()) {
            if (!checkMotifs()) {
                return;
            }
        }

        listener.showProgress(null);
        fr.zalritia.tpe.utils.Utils.ThreadUtils.createAndStart(getClass(), "onRetourExecuted", new Runnable() {
            @Override
            public void run() {
                setQuantityDocLinesToReturn();

                createVenteRetour();
                venteRetour.setClient(elClient);
                setDetailsRetour();

                addDocLinesRetourToDoc();

                finish();
            }

            // Holders with a chosen qte of zero are removed, so later steps only see lines that
            // are actually returned.
            private void setQuantityDocLinesToReturn() {

                for (Iterator<DocLinesHolder> ite = docLinesRetour.iterator(); ite.hasNext(); ) {

                    //Supression des lignes n'ayant aucune quantité restante à gérer
                    DocLinesHolder currentRetour = ite.next();
                    if (currentRetour.qte.compareTo(BigDecimal.ZERO) == 0) {
                        ite.remove();
                    } else {
                        LMBDocLineVente lineRetour = currentRetour.docLineRetour;
                        if (lineRetour.haveRemiseLigne()) {
                            // Each line discount keeps its original as remiseOrigine and becomes a
                            // fixed negative amount for the returned share. For example, a 6 TTC
                            // discount on 3 units with 1 returned gives 6 / 3 * 1 = 2, stored as
                            // -2.
                            for (Remise r : lineRetour.getRemises(RemiseInstanceType.ligne)) {
                                r.setRemiseOrigine(r.toJson(), RemiseInstanceType.ligne);
                                final BigDecimal remiseMontantTTC = r.getMontantTTC();
                                BigDecimal prixUnitaireHT = Arrondis.divide(remiseMontantTTC, currentRetour.docLineOrigine.getQuantity());
                                prixUnitaireHT = Arrondis.multiply(prixUnitaireHT, currentRetour.qte);
                                prixUnitaireHT = prixUnitaireHT.abs().negate();
                                r.setValue(prixUnitaireHT);
                                r.setType(Remise.Type.MONTANT);
                                r.setQte(currentRetour.qte.abs());
                            }
                        }
                        if (lineRetour.haveRemiseGlobale()) {
                            // Global discounts are copied, converted to negative fixed amounts,
                            // moved onto the line discounts, and the globals are then cleared. A
                            // percent discount uses the same share formula as above; a fixed one
                            // with value 1.5 and qte -2 gives 1.5 * 2 = 3, stored as -3.
                            List<Remise> remiseGlobales = new ArrayList<>();
                            for (Remise r : lineRetour.getRemises(RemiseInstanceType.globale)) {
                                Remise copy = r.getCopie();
                                if (r.isRemisePercent()) {
                                    final BigDecimal remiseMontantTTC = r.getMontantTTC();
                                    copy.setType(Remise.Type.MONTANT);
                                    BigDecimal prixUnitaireHT = Arrondis.divide(remiseMontantTTC, currentRetour.docLineOrigine.getQuantity());
                                    prixUnitaireHT = Arrondis.multiply(prixUnitaireHT, currentRetour.qte.abs());
                                    copy.setValue(prixUnitaireHT.negate());
                                } else {
                                    BigDecimal valeur = Arrondis.multiply(r.getValue(), currentRetour.qte.abs());
                                    copy.setValue(valeur.negate());
                                }
                                copy.setRemiseOrigine(r.toJson(), RemiseInstanceType.globale);
                                remiseGlobales.add(copy);
                            }
                            for (Remise r : remiseGlobales) {
                                lineRetour.addRemise(RemiseInstanceType.ligne, r);
                            }
                            lineRetour.setRemises(RemiseInstanceType.globale, new ArrayList<Remise>());
                        }
                        // The quantity is set only after the discount math, which needs the origin
                        // quantity and the chosen qte separately.
                        lineRetour.setQuantity(currentRetour.qte);
                    }
                }
            }

            // Reuses the current sale unless a new one was requested or the current document is
            // not a sale. In that case the current document is put on hold and cleared, and a new
            // sale is requested.
            private void createVenteRetour() {
                LMDocument currendDoc = DocHolder.getInstance().getCurrentDoc();
                if (!requestNewVente && currendDoc != null && DocHolder.getInstance().isVente() && currendDoc instanceof LMBVente) {
                    venteRetour = (LMBVente) DocHolder.getInstance().getCurrentDoc();
                } else {
                    DocHolder.getInstance().setWaiting();
                    DocHolder.getInstance().clearCurrentDoc();
                    venteRetour = ModelBridge.getInstance().newVente();
                    DocHolder.getInstance().requestNewDocument(venteRetour);
                }
            }


            // Each return line gets a RETOUR DetailsQte linking the source sale, its origin line
            // and the reason id. This is what createDocLinesRetour matches when another return is
            // started in the same sale.
            private void setDetailsRetour() {
                for (DocLinesHolder currentRetour : docLinesRetour) {

                    long idMotif = currentRetour.getIdMotifRetour();
                    DetailsQte.InstanceRetour i = new DetailsQte.InstanceRetour(venteSource, currentRetour.docLineOrigine, currentRetour.docLineRetour, idMotif);
                    DetailsQte detailsQte = new DetailsQte(DetailsQte.Origine.RETOUR, new ArrayList<>(Arrays.asList(i)));
                    currentRetour.docLineRetour.setDetailsQte(detailsQte);
                    currentRetour.docLineRetour.updateRowInDatabase();

                    // The origin line in the local copy of the source sale is pointed back at that
                    // document.
                    if (venteLocal != null) {
                        LMBDocLineVente docLine = venteLocal.getDocLineWithUUID(currentRetour.docLineOrigine.getLmUuid());
                        if (docLine != null) {
                            docLine.setDocument(venteLocal);
                        }
                    }
                }
            }

            private void addDocLinesRetourToDoc() {
                //Ajout du bon nombre d'exemplaire avec la bonne quantité
                for (DocLinesHolder currentRetour : docLinesRetour) {
                    final LMBDocLineVente docLineRetour = currentRetour.docLineRetour;
                    // The external control's details plus the mode_degrade flag are stored as JSON
                    // under details_retour on each line.
                    final JSONObject jsonDetails = DetailsRetour.toJson(detailsRetour);
                    fr.zalritia.tpe.utils.Utils.JSONUtils.put(jsonDetails, "mode_degrade", modeDegrade);
                    docLineRetour.setData("details_retour", jsonDetails.toString());
                    docLineRetour.getArticle().setValorisationMustBeEdited(false);
                    // The origin line's sources are copied onto the return line, tagged with
                    // search reason "RETOUR".
                    for (LMDocument.SourceAddArticle source : currentRetour.docLineOrigine.getDetailsQte().getSources()) {
                        source.setMotifRecherche("RETOUR");
                        docLineRetour.addSource(source);
                    }


                    // Every outcome of the addition is logged and traces an
                    // ANNULATION_LIGNE_ARTICLE event, even before the document is finished;
                    // ADDED_HAS_OPTIONS returns true.
                    venteRetour.addDocLineStdImpl(docLineRetour, new OnResultAddDocLine("RetourCreateProcess - addDocLinesRetourToDoc") {

                        @Override
                        public void ADDED(LMBDocLineWithCarac docLine) {
                            Log_Dev.retourArticle.i(RetourCreateProcess.class, "addDocLinesRetourToDoc", "Ajout de la ligne de retour " + docLineRetour.getLibelle() + ", résultat : ADDED");
                            onDone();
                        }

                        @Override
                        public void DONE_MANAGE_ASSOCIATED_ARTICLES(ArticleLinkedObject associatedArticle, BigDecimal qteAssociated, LMBDocLineWithCarac asso) {
                            Log_Dev.retourArticle.i(RetourCreateProcess.class, "addDocLinesRetourToDoc", "Ajout de la ligne de retour " + docLineRetour.getLibelle() + ", résultat : DONE_MANAGE_ASSOCIATED_ARTICLES");
                            onDone();
                        }

                        @Override
                        public void UPDATED(LMBDocLineWithCarac docLineUpdated) {
                            Log_Dev.retourArticle.i(RetourCreateProcess.class, "addDocLinesRetourToDoc", "Ajout de la ligne de retour " + docLineRetour.getLibelle() + ", résultat : UPDATED");
                            onDone();
                        }

                        @Override
                        public boolean ADDED_HAS_OPTIONS(LMBDocLineWithCarac docLineNOT_ADDED_HAS_OPTIONS) {
                            Log_Dev.retourArticle.w(RetourCreateProcess.class, "addDocLinesRetourToDoc", "Ajout de la ligne de retour " + docLineRetour.getLibelle() + ", résultat : ADDED_HAS_OPTIONS");
                            onDone();
                            return true;
                        }

                        private void onDone() {
                            //Sauvegarde de l'annulation de ligne (On sauvagarde cela meme si le doc n'est pas fini)
                            JetNF.tracer(NFEvenement.ANNULATION_LIGNE_ARTICLE);
                        }
                    });
                }
            }

            // Links the source sale, saves the return sale and, when it has a customer, triggers
            // the automatic marketing check; success is then reported on the main thread.
            private void finish() {
                venteRetour.setDataVolatile("mode_degrade", modeDegrade);
                venteRetour.addVenteSource(venteSource);
                venteRetour.doSaveOrUpdate();

                if (venteRetour.getClient() != null) {
                    CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.contact, "Retour finish with client added");
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.success = true;
                        listener.hideProgress();
                        listener.onResult(result);
                    }
                });
            }
        });
    }


    /**
     * With no reasons configured, the check passes. Otherwise the first line with a nonzero
     * quantity and no positive reason id stops it: motifRetourEmpty is posted to the main thread
     * and false is returned. The flag is reset first so a retry starts clean.
     */
    private boolean checkMotifs() {
        result.motifRetourEmpty = false;
        List<LMBVentesMotifsRetour> listMotifs = LMBVentesMotifsRetour.getMotifs();
        if (listMotifs.isEmpty()) {
            return true;
        }

        for (DocLinesHolder docLinesHolder : docLinesRetour) {
            if (docLinesHolder.getQte().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            long idMotif = docLinesHolder.getIdMotifRetour();
            if (idMotif > 0) {
                continue;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    result.motifRetourEmpty = true;
                    listener.hideProgress();
                    listener.onResult(result);
                }
            });
            return false;
        }
        return true;
    }



    /**
     * Holds the customer to associate with a return; when no client was loaded, load rebuilds one
     * from the source sale's own fields.
     */
    public static class ClientSource {

        private Client client;

        public ClientSource(LMBVente venteSource, Client client) {
            this.client = client;
            if (client == null) {
                load(venteSource);
            }
        }

        /**
         * The display name falls back in order: nom_client data, then internal reference, then
         * loyalty card, then client id. For example, a sale with no name, no reference and card 42
         * gets the name "42".
         */
        private void load(LMBVente venteSource) {
            this.client = venteSource.getClient();
            if (this.client == null) {
                if (ApplicationTemplate.isGL()) {
                    this.client = new GLClient();
                } else {
                    this.client = new LMBClient();
                }
            }

            String libelle = venteSource.getDataAsString("nom_client");

            String ref_interne = venteSource.getContactRefInterne();
            if (StringUtils.isNotBlank(ref_interne)) {
                client.setRef_interne(ref_interne);
                client.setData("ref_interne", ref_interne);
                if (StringUtils.isBlank(libelle)) {
                    libelle = ref_interne;
                }
            }
            String fid = venteSource.getNumCarteFidelite();
            if (StringUtils.isNotBlank(fid)) {
                client.setNum_fidelite(fid);
                client.setData("num_fidelite", fid);
                client.setData("numero_carte_fidelite", fid);
                if (StringUtils.isBlank(libelle)) {
                    libelle = fid;
                }
            }
            long id_client = venteSource.getIdClient();
            if (id_client > 0) {
                client.setData("id_client", id_client);
                if (StringUtils.isBlank(libelle)) {
                    libelle = String.valueOf(id_client);
                }
            }

            client.setNom_complet(libelle);
        }

        /**
         * Returns an empty string when there is no client.
         */
        public String getLibelle() {
            return client != null ? client.getNom_complet() : "";
        }
    }
}
