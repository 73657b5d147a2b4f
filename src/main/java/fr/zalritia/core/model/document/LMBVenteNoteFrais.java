/*
 * Contract for sale-side objects that expose the barcode of their source document.
 */
package fr.zalritia.core.model.document;

public interface LMBVenteNoteFrais {

    String getCodeBarreDocumentOrigine();
}
