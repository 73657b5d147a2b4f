package fr.zalritia.core.internet.connecteurs.clientRC;

/**
 * Objet que le serveur de comptes fournit en liste : l'adresse de l'api qui le donne.
 */
public interface GetOnClientRC {
	String getApi();
}
