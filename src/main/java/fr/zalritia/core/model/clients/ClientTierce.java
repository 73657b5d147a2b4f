/*
 * Models a client held by an external service, built from a value map or a Parcel, whose loyalty
 * data live in an optional CompteFideliteClientTierce. Coupon value, vouchers, points and the
 * active-account check delegate to that account. When it is null they fall back to zero, an empty
 * list or false. Legal form, country and characteristics are resolved by id through UIFront
 * lookups. Reload and save go through ClientTierceUtils, and two clients are compared by
 * ref_interne, not by id.
 */
package fr.zalritia.core.model.clients;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.caracteristique.ClientCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.BonAchat;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientTierce extends ClientExterne {

    /**
     * Filled from outside through setFideliteCompte, for example by ClientTierceFideliteUtils
     * after a remote call. Null means the client has no loyalty account.
     */
    private CompteFideliteClientTierce compteFideliteClientTierce;

    public ClientTierce() {
        super();
    }

    public ClientTierce(HashMap<String, Object> values) {
        super(values);
        loadMetaObject();
    }

    public void loadCaracsFromJson() {
        // The "caracs" data is read as a JSON array of objects holding id_carac and valeur. Each
        // id is resolved through UIFront and paired with its value. lstCaracs is replaced by a
        // fresh list, so earlier entries are dropped.
        JSONArray array = RoverCashVariable.JSONArrayUtils.castValue(getDataAsString("caracs"));
        lstCaracs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = Utils.JSONUtils.getJSONObject(array, i);
            LMBCaracteristique carac = (LMBCaracteristique) UIFront.getById(new LMBSimpleSelectById(LMBCaracteristique.class, Utils.JSONUtils.getLong(jsonObject, "id_carac")));
            ClientCarac clientCarac = new ClientCarac(carac, Utils.JSONUtils.getString(jsonObject, "valeur"));
            lstCaracs.add(clientCarac);
        }
    }

    @Override
    public long getKeyValue() {
        // The key is the id_client data, which onSelectedForDoc and the remote loyalty URLs also
        // use.
        return getDataAsLong("id_client");
    }

    @Override
    public String getLibCateg() {
        return "N.A";
    }

    @Override
    public void onSelectedForDoc(LMDocument doc, boolean selected) {
        // The client id is written into the document's id_client before the inherited selection
        // handling runs.
        doc.setData("id_client", getKeyValue());
        super.onSelectedForDoc(doc, selected);
    }

    public CompteFideliteClientTierce getFideliteCompte() {
        return compteFideliteClientTierce;
    }

    public void setFideliteCompte(CompteFideliteClientTierce compteFideliteClientTierce) {
        this.compteFideliteClientTierce = compteFideliteClientTierce;
    }

    public BigDecimal getCouponsValue() {
        if (compteFideliteClientTierce != null) {
            // The coupon total comes from the loyalty account. Without an account it is zero.
            return compteFideliteClientTierce.getCouponsValue();
        }
        return BigDecimal.ZERO;
    }

    @Override
    public List<BonAchat> getBonsAchats() {
        if (compteFideliteClientTierce != null) {
            return compteFideliteClientTierce.getBonsAchats();
        }
        return new ArrayList<>();
    }

    @Override
    public boolean hasActiveFidelityAccount() {
        // Holding an account object is enough to count as active; no field of the account is
        // checked.
        return compteFideliteClientTierce != null;
    }

    @Override
    public BigDecimal getNbFidelityPoints() {
        if (compteFideliteClientTierce == null) {
            return BigDecimal.ZERO;
        }
        return compteFideliteClientTierce.getNbPoints();
    }

    @Override
    public LMBFormeJuridique getFormeJuridique() {
        // Only a positive id is looked up. Zero or a negative id gives null without a query.
        if (id_forme_juridique > 0) {
            return (LMBFormeJuridique) UIFront.getById(new LMBSimpleSelectById(LMBFormeJuridique.class, id_forme_juridique));
        }
        return null;
    }

    @Override
    public boolean isSameAs(Client client) {
        // Two clients match only when both have a non-null, equal ref_interne. A null on either
        // side gives false, even if both are null.
        if (client == null) {
            return false;
        }
        String ref_interne = getRef_interne();
        if (ref_interne == null) {
            return false;
        }
        String ref_interne1 = client.getRef_interne();
        if (ref_interne1 == null) {
            return false;
        }
        return ref_interne.equals(ref_interne1);
    }

    @Override
    public LMBPays getPays() {
        return (LMBPays) UIFront.getById(new LMBSimpleSelectById(LMBPays.class, getId_pays()));
    }

    @Override
    public void getHistoriqueCommandes(Date from, Date to, DocumentListResult listener) {

    }

    @Override
    public void getHistoriqueVentes(Date from, Date to, DocumentListResult listener) {

    }

    @Override
    public void reloadOriginal(final saveListener listener) {
        // Reloading fetches a fresh copy by id instead of restoring local state. On failure the
        // listener gets an empty title and the service message.
        ClientTierceUtils.getClientTierce(CommonsCore.getContext(), getKeyValue(), new ClientTierceUtils.GetClientTierceListener() {
            @Override
            public void onFailed(int code, String message) {
                listener.onFailed("", message);
            }

            @Override
            public void onSuccess(ClientTierce clientTierce) {
                listener.onDone(clientTierce);
            }
        });
    }

    @Override
    public void save(Context ctx, boolean isCorrServ, final saveListener listener) {
        // Saving is handed to ClientTierceUtils.saveClientTierce, which reports through the same
        // listener.
        ClientTierceUtils.saveClientTierce(ctx, this, listener);
    }

    @Override
    public void updateNumFideliteCompte(String barCodeMax) {
        // Only the number on the held account changes here. The client's own num_fidelite is left
        // as it was.
        compteFideliteClientTierce.setNumFidelite(barCodeMax);
    }

    @Override
    public Client reInstanciate() {
        // Returns a new, empty ClientTierce, not a copy of this one.
        return new ClientTierce();
    }


    /**
     * START PARCELABLE
     */
    public static final Parcelable.Creator<ClientTierce> CREATOR = new Parcelable.Creator<ClientTierce>() {
        @Override
        public ClientTierce createFromParcel(Parcel in) {
            // Rebuilds through the protected Parcel constructor, which only calls the parent. The
            // loyalty account field is not read, so it starts null.
            return new ClientTierce(in);
        }

        @Override
        public ClientTierce[] newArray(int size) {
            return new ClientTierce[size];
        }
    };

    protected ClientTierce(Parcel in) {
        super(in);
    }
}
