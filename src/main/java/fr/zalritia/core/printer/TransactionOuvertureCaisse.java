package fr.zalritia.core.printer;

import org.json.JSONObject;

/**
 * Ce qui a motive l'ouverture du tiroir-caisse (un document encaisse, une operation de caisse) ;
 * ses details sont journalises avec l'ouverture.
 */
public interface TransactionOuvertureCaisse {

    JSONObject getDetails();
}
