/*
 * Carries the outcome of a return to the listener: the flag for the step that stopped it, the
 * deadline and customer-difference flags, the external control result and any associated source
 * customer. Every flag starts false and every reference starts null.
 */
package fr.zalritia.core.process.retourArticle;

public class RetourResult {

    public GetVenteSource.ResultGetVente.ErrorMessage errorMessage;
    public boolean venteSourceNotFound;
    public boolean isHorsDelai;
    public boolean motifRetourEmpty;
    public boolean aucunArticleRetour; //La vente ne contient aucun article encore retournable
    public boolean success;
    public ControleExterne.ResultControleExterne controleExterne;
    public boolean clientDifferent;
    public RetourCreateProcess.ClientSource newClient;

    public RetourResult(){
        venteSourceNotFound = false;
        isHorsDelai = false;
        motifRetourEmpty = false;
        aucunArticleRetour = false;
        success = false;
        controleExterne = null;
        clientDifferent = false;
        newClient = null;
    }
}
