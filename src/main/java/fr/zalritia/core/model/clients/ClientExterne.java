package fr.zalritia.core.model.clients;

import android.os.Parcel;

import java.util.HashMap;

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
}
