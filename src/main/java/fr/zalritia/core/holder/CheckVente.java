package fr.zalritia.core.holder;

/**
 * Kind of document the till is making (sale, order, delivery note, quote).
 */
public interface CheckVente {
    boolean isVente();

    boolean isCommande();

    boolean isBonLivraison();

    boolean isDevis();
}
