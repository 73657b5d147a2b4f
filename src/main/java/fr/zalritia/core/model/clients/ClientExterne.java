package fr.zalritia.core.model.clients;

import android.os.Parcel;

import java.util.HashMap;

import fr.zalritia.core.model.document.LMDocument;

/**
 * A customer kept in an outside system (a partner's or the GL one), read and saved through its
 * web services rather than the clients table.
 */
public abstract class ClientExterne extends Client {

    public ClientExterne() {
        super();
    }

    public ClientExterne(HashMap<String, Object> values) {
        super(values);
    }

    protected ClientExterne(Parcel in) {
        super(in);
    }

    /**
     * The document is made out to the customer: its name and its reference in the outside system
     * (ref_client_externe) are written on it.
     */
    @Override
    public void onSelectedForDoc(LMDocument doc, boolean count) {
        doc.setData("nom_client", getDisplayableName());
        doc.setData("ref_client_externe", getRef_interne());
    }

    /** Purchases of outside customers are kept by their own system, not on the terminal. */
    @Override
    public void createClientAchats(LMDocument vente) {
    }

    /** The characteristics come with the customer from the outside system; nothing to save here. */
    @Override
    public void saveCaracs(long id) {
    }

    /** The characteristics come with the customer from the outside system; nothing to read here. */
    @Override
    public void loadCaracs() {
    }
}
