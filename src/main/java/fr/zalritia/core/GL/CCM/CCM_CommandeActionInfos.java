/*
 * Describes a pending action on a customer order: its action type, order reference, amount and
 * base id, plus an optional cached order object. Instances come from a text code parsed by get, or
 * from an article id and an order through getInstanceFromArticleID. Subclasses decide validity and
 * whether the article may be edited, and may adjust amount or type when refreshed from an order.
 * Callers can then use generateArticle for the priced article, getQuantityForPanier for the sign
 * of the basket line, and addInfosToDocLine to annotate the document line.
 */
package fr.zalritia.core.GL.CCM;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;

import java.math.BigDecimal;

import javax.annotation.Nullable;

public abstract class CCM_CommandeActionInfos {

    public static final String CCM_INTENT_CODE = "ccm_code";

    /**
     * Cached order, set by refreshInfoWith or built lazily by getCommande; stays null after the
     * code-based constructor until one of those runs.
     */
    protected GLClientCommande commande;

    /**
     * Protected so a subclass can change the type after construction, as the deposit payment
     * subclass does.
     */
    protected CCMActionsType actionsType;
    private String refCommande;
    /**
     * Signed amount; generateArticle only uses its absolute value.
     */
    private BigDecimal amt;

    private String idSocle;

    //region Constructors
    public CCM_CommandeActionInfos(CCMActionsType actionsType, String refCommande, BigDecimal amt, String idSocle) {
        this.actionsType = actionsType;
        this.refCommande = refCommande;
        this.amt = amt;
        this.idSocle = idSocle;
    }

    /**
     * Copies reference, amount and base id from the order, then calls refreshInfoWith, which
     * dispatches to the subclass override, so a subclass can replace amount or type before its own
     * constructor body runs.
     */
    public CCM_CommandeActionInfos(CCMActionsType _actionsType, GLClientCommande _commande) {
        this.actionsType = _actionsType;
        this.refCommande = _commande.getRef();
        this.amt = _commande.getAmount();
        this.idSocle = _commande.getIdSocle();
        refreshInfoWith(_commande);
    }
    //endregion

    //region Getters
    public CCMActionsType getActionsType() {
        return actionsType;
    }

    public String getRefCommande() {
        return refCommande;
    }
    //endregion

    //region Methods Abstract
    public abstract ResultCheckValidity getValidity();

    public abstract boolean articleMustBeEdited();
    //endregion

    /**
     * Montant de la commande
     */
    public final BigDecimal getAmt() {
        return amt;
    }

    /**
     * Definit le monatant de la commande
     */
    public void setAmount(BigDecimal amt) {
        this.amt = amt;
    }

    /**
     * Quantité à appliquer sur le panier pour obtenir le bon total.
     */
    public BigDecimal getQuantityForPanier() {
        // A quantity of one keeps the article price as the line total; a subclass returns -1 to
        // reverse it.
        return BigDecimal.ONE;
    }

    public String getIdSocle() {
        return idSocle;
    }

    /**
     * Resets the amount to the order's current amount and caches the order, so getCommande returns
     * it instead of building a new one.
     */
    public void refreshInfoWith(GLClientCommande commande) {
        this.amt = commande.getAmount();
        this.commande = commande;
    }

    /**
     * Permet de parser un code commande
     *
     * @param code code au format TYPE-...
     * @return l'action correspondante, ou null si le format est invalide
     */
    @Nullable
    public static CCM_CommandeActionInfos get(String code) {
        // code must be non-null because the split runs outside the try; for a code whose first
        // segment is CCMRA, that type is selected and the factory receives every segment, the type
        // included.
        String[] parts = code.split("-");
        CCMActionsType ctype;
        // Any failure, such as an unknown type name from valueOf or an error inside the factory,
        // is logged and gives null.
        try {
            ctype = CCMActionsType.valueOf(parts[0]);
            return CCM_CommandeActionFactory.build(ctype, parts);
        } catch (Exception e) {
            Log_Dev.general.w(CCM_CommandeActionInfos.class, "get", "Erreur sur le format du code: " + code);
        }
        return null;
    }

    /**
     * Permet de generer l'article adapté à appliquer pour paramtrer le panier
     *
     * @return LMBArticle servant à la gestion de la commande
     */
    public LMBArticle generateArticle() {
        // Loads the article registered for this action type and prices it with the absolute
        // amount, so an amount of -30 gives a unit price of 30; the sign comes from
        // getQuantityForPanier.
        long id_article = getActionsType().getIdArticle();
        LMBArticle article = (LMBArticle) UIFront.getById(LMBArticle.class, id_article);
        if (article != null) {
            article.setPuTTC(getAmt().abs()); // Montant (Prix unitaire)
            article.setDatasMustBeEdited(articleMustBeEdited());
            return article;
        }
        // A missing article is only logged, and the caller receives null.
        Log_Dev.general.w(CCMActionsType.class, "generateFor", "L'article " + id_article + " du service " + getActionsType().name() + " n'existe pas");
        return null;
    }

    /**
     * Permet de bien instancier une commande au sein de l'application.
     */
    public GLClientCommande getCommande() {
        // Built once from the stored reference, amount and base id; later setAmount calls do not
        // change the cached order.
        if (commande == null) {
            commande = new GLClientCommande(null, refCommande, null, getAmt(), 0, getIdSocle());
        }
        return commande;
    }

    public void addInfosToDocLine(Context context, LMBDocLineStandard dli) {
        dli.setComment(CommonsCore.getResourceString(context, R.string.commande_number, refCommande));
    }

    /**
     * Scans the types in declaration order and returns for the first one whose article id matches
     * and that has a subclass; a matching type outside the listed cases lets the loop continue,
     * and null results when nothing fits.
     */
    public static CCM_CommandeActionInfos getInstanceFromArticleID(long id, GLClientCommande commande) {
        for (CCMActionsType type : CCMActionsType.values()) {
            if (type.getIdArticle() == id) {
                switch (type) {
                    // Both deposit payment types map to the same subclass, which may itself switch
                    // to CCMPB when refreshed.
                    case CCMPA:
                    case CCMPB:
                        return new CCM_CommandeActionInfosPaiementAcompte(type, commande);
                    case CCMRA:
                        return new CCM_CommandeActionInfosRendreAcompte(type, commande);
                    case CCMRC:
                        return new CCM_CommandeActionInfosRemboursement(type, commande);
                    default:
                        break;
                }
            }
        }
        return null;
    }

    /**
     * Validity result holding the string resource id of an error, with -1 meaning no error.
     */
    public static class ResultCheckValidity {
        private int idResError;

        public ResultCheckValidity() {
            this.idResError = -1;
        }

        public ResultCheckValidity(int idResError) {
            this.idResError = idResError;
        }

        public boolean isValid() {
            return idResError == -1;
        }

        public int getResErrorID() {
            return idResError;
        }
    }
}
