/*
 * Declares what printing and sales code reads from a document: client, seller, payments, amounts,
 * lines, barcode and key. Optional capabilities default to neutral values (false flags, zero
 * amounts, empty lists), so an implementor overrides only what it supports. Some defaults build on
 * others: getDocLines and getNbLignes go through getContentList, and getReference goes through
 * getDocument.
 */
package fr.zalritia.core.model.document;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.remises.Remise;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public interface IDocument {

    WrapperType getWrapperType();

    Client getClient();

    LMBVendeur getVendeur();

    Reglements getReglements();

    JSONArray getDetailsInterventionSuperviseur();

    String getKeyName();
    long getKeyValue();
    String getDocTypeString();

    default boolean isVente() {
        return false;
    }

    default boolean isNote() {
        return false;
    }

    default boolean isCommande() {
        return false;
    }

    default boolean isCancelled() {
        return false;
    }

    BigDecimal getMontantHT();

    BigDecimal getMontantTTC();

    default BigDecimal getRemiseMontantApplique() {
        return BigDecimal.ZERO;
    }

    default BigDecimal getMontantRemise() {
        return BigDecimal.ZERO;
    }

    default BigDecimal getTotalRemiseApplied() {
        return BigDecimal.ZERO;
    }

    /**
     * Arrays.asList() with no arguments gives a fixed-size empty list, so callers cannot add to
     * this default result.
     */
    default List<?> getContentList() {
        return Arrays.asList();
    }

    default List<?> getDocLines() {
        return getContentList();
    }

    default List<Remise> getRemises() {
        return Arrays.asList();
    }

    default String getReference() {
        return getDocument().getReference();
    }

    default String getDuplicataLabel(Context ctx) {
        return CommonsCore.getResourceString(ctx, R.string.duplicata);
    }

    String getCodeBarre();

    default int getNbLignes() {
        return getContentList().size();
    }

    /**
     * When the implementor is not an LMDocument the cast throws ClassCastException, which is
     * caught and printed, so null is returned; the getReference default therefore needs an
     * LMDocument implementor.
     */
    default LMDocument getDocument() {
        try {
            return (LMDocument) this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
