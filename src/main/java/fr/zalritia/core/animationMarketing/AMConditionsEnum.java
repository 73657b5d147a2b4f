/*
 * Lists the marketing-animation conditions, each tied to the check object that evaluates it, a
 * trigger group and a hasContentTable flag. The check objects come from ConditionsCheckClients,
 * ConditionsCheckArticles, ConditionsCheckEnsembles and AMConditionsCheck. Several constants reuse
 * one check class and differ only by a constructor argument, either a boolean or a Field value.
 * Each check object is created once, when the enum is loaded, and is shared by every use of its
 * constant, so any state it keeps is shared as well. The two-argument constructor sets
 * hasContentTable to false.
 */
package fr.zalritia.core.animationMarketing;

//Enumeration des conditions possibles pour animation marketing
public enum AMConditionsEnum {

    /**
     * CLIENT and CLIENT_PAS_DANS_LISTE share ConditionClient and differ only by the true or false
     * argument. The PROGRAMME_FIDELITE, CLIENT_IDENTIFIE and CLIENT_FIDELISE_GL pairs below work
     * the same way.
     */
    CLIENT(new ConditionsCheckClients.ConditionClient(true), AMConditionTrigger.contact, true),
    CLIENT_REF_INTERNE(new ConditionsCheckClients.ConditionClientRefInterne(), AMConditionTrigger.contact, true),
    CLIENT_COMPTEUR(new ConditionsCheckClients.ConditionClientCompteur(), AMConditionTrigger.contact, true),
    CLIENT_COMPTEUR_REF_INTERNE(new ConditionsCheckClients.ConditionClientCompteurRefInterne(), AMConditionTrigger.contact, true),
    CLIENT_COMPTEUR_INDIVIDUEL_REF_INTERNE(new ConditionsCheckClients.ConditionClientCompteurRefInterneIndividuel(), AMConditionTrigger.contact, true),
    CLIENT_PERIODE(new ConditionsCheckClients.ConditionClientPeriode(), AMConditionTrigger.contact, true),
    CLIENT_PERIODE_REF_INTERNE(new ConditionsCheckClients.ConditionClientPeriodeRefInterne(), AMConditionTrigger.contact, true),
    CLIENT_CATEGORIE(new ConditionsCheckClients.ConditionClientCategorie(), AMConditionTrigger.contact, true),
    CLIENT_CARAC(new ConditionsCheckClients.ConditionClientCarac(), AMConditionTrigger.contact, true),
    CLIENT_CARAC_BORNES(new ConditionsCheckClients.ConditionClientCaracBornes(), AMConditionTrigger.contact, true),

    PROGRAMME_FIDELITE(new ConditionsCheckClients.ConditionProgrammeFidelite(true), AMConditionTrigger.contact, true),
    NOT_PROGRAMME_FIDELITE(new ConditionsCheckClients.ConditionProgrammeFidelite(false), AMConditionTrigger.contact, true),
    CLIENT_PAS_DANS_LISTE(new ConditionsCheckClients.ConditionClient(false), AMConditionTrigger.contact, true),

    /**
     * These four use the two-argument constructor, so hasContentTable is false for them.
     */
    CLIENT_IDENTIFIE(new ConditionsCheckClients.ConditionClientIdentification(true), AMConditionTrigger.contact),
    CLIENT_NON_IDENTIFIE(new ConditionsCheckClients.ConditionClientIdentification(false), AMConditionTrigger.contact),
    CLIENT_FIDELISE_GL(new ConditionsCheckClients.ConditionClientFideliseGL(true), AMConditionTrigger.contact),
    NOT_CLIENT_FIDELISE_GL(new ConditionsCheckClients.ConditionClientFideliseGL(false), AMConditionTrigger.contact),

    //Condition produits
    ARTICLE(new ConditionsCheckArticles.ConditionArticle(), AMConditionTrigger.article, true),
    NOT_ARTICLE(new ConditionsCheckArticles.ConditionNotArticle(), AMConditionTrigger.article, true),
    ARTICLE_SAME(new ConditionsCheckArticles.ConditionArticlesSame(), AMConditionTrigger.article, true),
    ALL_ARTICLES(new ConditionsCheckArticles.ConditionAllArticles(), AMConditionTrigger.article, true),

    ARTICLE_REF_INTERNE(new ConditionsCheckArticles.ConditionsArticleRefInterne(), AMConditionTrigger.article, true),
    PRODUIT_CATEGORIE(new ConditionsCheckArticles.ConditionProduitCategorie(), AMConditionTrigger.article, true),
    EKAT(new ConditionsCheckArticles.AMConditionCheckEKAT(), AMConditionTrigger.article, true),
    PRODUIT_NOT_CATEGORIE(new ConditionsCheckArticles.ConditionProduitNotCateg(), AMConditionTrigger.article, true),
    PRODUIT_MARQUE(new ConditionsCheckArticles.ConditionProduitMarque(), AMConditionTrigger.article, true),
    ARTICLE_CARAC(new ConditionsCheckArticles.ConditionArticleCarac(), AMConditionTrigger.article, true),
    ARTICLE_NOT_CARAC(new ConditionsCheckArticles.ConditionArticleNotCarac(), AMConditionTrigger.article, true),
    ARTICLE_OPTION_PERSONNALISATION(new ConditionsCheckArticles.ConditionArticleOption(), AMConditionTrigger.article, true),
    ARTICLE_NOT_OPTION_PERSONNALISATION(new ConditionsCheckArticles.ConditionArticleNotOption(), AMConditionTrigger.article, true),
    ARTICLE_PROMOTION(new ConditionsCheckArticles.ConditionArticlePromo(), AMConditionTrigger.article, true),
    ARTICLE_NOT_PROMOTION(new ConditionsCheckArticles.ConditionNotPromo(), AMConditionTrigger.article, true),

    /**
     * Of these four, only MAGASIN has hasContentTable false. TARIF sits under the contact trigger,
     * while the other three sit under other.
     */
    MAGASIN(new AMConditionsCheck.ConditionMagasin(), AMConditionTrigger.other),
    TARIF(new AMConditionsCheck.ConditionTarif(), AMConditionTrigger.contact, true),
    VENTE_CARAC(new AMConditionsCheck.AMConditionsVenteCarac(), AMConditionTrigger.other, true),
    TYPE_VENTE(new AMConditionsCheck.ConditionTypeVente(), AMConditionTrigger.other, true),

    /**
     * These ensemble checks are grouped under the montant trigger and carry a content table.
     */
    ENSEMBLE_ARTICLE(new ConditionsCheckEnsembles.ConditionEnsembleArticle(), AMConditionTrigger.montant, true),
    ENSEMBLE_CATEGORIE(new ConditionsCheckEnsembles.ConditionEnsembleCategorie(), AMConditionTrigger.montant, true),
    ENSEMBLE_MARQUE(new ConditionsCheckEnsembles.ConditionEnsembleMarque(), AMConditionTrigger.montant, true),

    /**
     * The HT and TTC variants share one check class: the boolean is false for the HT constant and
     * true for the TTC one. The PANIER_MONTANT pair below follows the same rule.
     */
    ARTICLE_PU_HT(new ConditionsCheckArticles.ConditionLigneArticleTotal(false), AMConditionTrigger.montant),
    ARTICLE_PU_TTC(new ConditionsCheckArticles.ConditionLigneArticleTotal(true), AMConditionTrigger.montant),

    PANIER_MONTANT_HT(new AMConditionsCheck.ConditionMontantPanier(false), AMConditionTrigger.montant),
    PANIER_MONTANT_TTC(new AMConditionsCheck.ConditionMontantPanier(true), AMConditionTrigger.montant),
    /**
     * Passing false explicitly has the same effect as the two-argument constructor used by the
     * amount conditions just above.
     */
    ARTICLES_MONTANT(new AMConditionsCheck.ConditionArticleMontant(true), AMConditionTrigger.montant, false),

    //Condition temporelles
    HAPPY_HOUR(new AMConditionsCheck.ConditionHappyHour(), AMConditionTrigger.other, true),
    HAPPY_DAY(new AMConditionsCheck.ConditionHappyDay(), AMConditionTrigger.other, true),

    //Condition spécifique
    COUPON(new AMConditionsCheck.ConditionCoupon(), AMConditionTrigger.other, true),
    CODE_PROMO_MULTIPLE(new AMConditionsCheck.ConditionCodePromoMultiple(), AMConditionTrigger.other, true),
    ACCORD_CLIENT(new AMConditionsCheck.ConditionAccordClient(), AMConditionTrigger.contact),
    NO_CONDITION(new AMConditionsCheck.NoCondition(), AMConditionTrigger.other),
    PAYMENT_METHOD(new AMConditionsCheck.ConditionPaymentMethod(), AMConditionTrigger.paiement, true),
    PAYMENT_CARD_TYPE(new AMConditionsCheck.ConditionPaymentCardType(), AMConditionTrigger.paiement, true),

    /**
     * The three incomplete-field conditions share ConditionChampsIncomplet and choose the field to
     * test with a ConditionChampsIncomplet.Field value.
     */
    ADRESSE_INCOMPLETE(new ConditionsCheckClients.ConditionChampsIncomplet(ConditionsCheckClients.ConditionChampsIncomplet.Field.ADRESSE), AMConditionTrigger.contact),
    NO_TELEPHONE(new ConditionsCheckClients.ConditionChampsIncomplet(ConditionsCheckClients.ConditionChampsIncomplet.Field.TELEPHONE), AMConditionTrigger.contact),
    NO_EMAIL(new ConditionsCheckClients.ConditionChampsIncomplet(ConditionsCheckClients.ConditionChampsIncomplet.Field.MAIL), AMConditionTrigger.contact),

    AM_COMPTEUR(new AMConditionsCheck.ConditionAmCompteur(), AMConditionTrigger.other, true),
    /**
     * This lone semicolon closes the constant list, so a new condition goes above it with its own
     * trailing comma.
     */
    ;


    /**
     * Public, so callers reach the checker straight from the constant. Because it is an enum
     * field, it holds one object per constant.
     */
    public AMConditionsCheck conditionsCheck;
    /**
     * The AMConditionTrigger group, set once by the constructor.
     */
    private AMConditionTrigger trigger;
    /**
     * Public flag set from the third constructor argument. It is true for every constant with the
     * article trigger and for the ensemble conditions, and false wherever the two-argument
     * constructor is used.
     */
    public boolean hasContentTable;

    AMConditionsEnum(AMConditionsCheck conditionsCheck, AMConditionTrigger trigger, boolean hasContentTable){
        this.conditionsCheck = conditionsCheck;
        this.trigger = trigger;
        this.hasContentTable = hasContentTable;
    }

    AMConditionsEnum(AMConditionsCheck conditionsCheck, AMConditionTrigger trigger){
        this(conditionsCheck, trigger, false);
    }
}
