/*
 * Holds the stored description of a Bluetooth customer display: its Bluetooth name, uuid, address,
 * version and label, kept in the peripheriques_afficheurs_clients table through the LMBMetaModel
 * base. The static getCurrent method builds a single shared CustomerDisplay on first use. It reads
 * the configured uuid from RC_AFFICHEUR, loads the matching row through UIFront and pairs it with
 * the paired Bluetooth device of the same name. fromJson builds an instance from JSON. toJson
 * serialises whichever model the current displayer holds. Parcel support comes from CREATOR and
 * the protected Parcel constructor.
 */
package fr.zalritia.core.model.afficheurClient;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.printer.displayer.customerDisplay.CustomerDisplay;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDisplayModel extends LMBMetaModel {

    /**
     * Shared cache for every instance. getCurrent fills it lazily and setCurrentDisplayer replaces
     * it.
     */
    private static CustomerDisplay DISPLAYER = null;
    public static final String SQL_TABLE = "peripheriques_afficheurs_clients";
    public static final String PRIMARY = "id_afficheur";
    public static final String BT_NAME = "bt_name";
    public static final String UUID = "uuid";
    public static final String ADDRESS = "address";
    public static final String LIBELLE_AFFICHEUR = "libelle_afficheur";
    public static final String VERSION = "version_afficheur";

    @Override
    public String getSQLTable() {
        // Same value as SQL_TABLE.
        return "peripheriques_afficheurs_clients";
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        // Columns handled by the base model. LIBELLE_AFFICHEUR is not listed here, although
        // fromJson and toJson both handle it.
        return new String[] {
            PRIMARY,
            BT_NAME,
            UUID,
            VERSION,
            ADDRESS,
        };
    }

    @Override
    public String getEvtModelName() {
        return "afficheur_client";
    }

    public void setBt_name(String bt_name) {
        setData(BT_NAME, bt_name);
    }

    public void setUuid(String uuid) {
        setData(UUID, uuid);
    }

    public void setVersion(String version) {
        setData(VERSION, version);
    }

    public String getLibelleAfficheur(){
        return getDataAsString(LIBELLE_AFFICHEUR);
    }

    public String getBTName(){
        return getDataAsString(BT_NAME);
    }

    public String getVersion(){
        return getDataAsString(VERSION);
    }

    public String getUuid(){
        return getDataAsString( UUID);
    }

    public String getAddress() {
        return getDataAsString(ADDRESS);
    }

    public void setAddress(String address) {
        setData(ADDRESS, address);
    }

    protected CustomerDisplayModel(Parcel in) {
        super(in);
    }

    public CustomerDisplayModel() {
    }

    public static CustomerDisplay getCurrent() {
        // The lookup runs only while nothing is cached and a uuid is configured. A failed lookup
        // leaves the cache null, so the next call retries. Once a displayer is cached, a later
        // change of RC_AFFICHEUR is ignored until setCurrentDisplayer replaces or clears it.
        if(DISPLAYER == null && StringUtils.isNotBlank(RoverCashVariableInstance.RC_AFFICHEUR.get())) {
            String uuid = RoverCashVariableInstance.RC_AFFICHEUR.get();

            // Quotes are doubled so the value stays a SQL string literal
            CustomerDisplayModel dm = (CustomerDisplayModel) UIFront.get(CustomerDisplayModel.class, UUID + " = '"+uuid.replace("'", "''")+"'");
            if(dm != null) {
                // The device is matched by its paired Bluetooth name, not by the stored address.
                BluetoothDevice device = BluetoothUtils.getPairedDeviceByName(dm.getBTName());
                if(device != null) {
                    DISPLAYER = new CustomerDisplay(dm, device);
                } else {
                    Log_Dev.afficheur_client.d(CustomerDisplayModel.class, "getCurrent", "BT device not found");
                }
            }
        }
        return DISPLAYER;
    }

    public static void setCurrentDisplayer(CustomerDisplay displayer) {
        // Passing null clears the cache, so the next getCurrent rebuilds the displayer from the
        // configuration.
        DISPLAYER = displayer;
    }

    public static CustomerDisplayModel fromJson(JSONObject data) {
        CustomerDisplayModel model = new CustomerDisplayModel();
        model.setData(BT_NAME, GetterUtil.getString(data, BT_NAME));
        // The label is filled from the bt_name key of the JSON, the same source as BT_NAME.
        model.setData(LIBELLE_AFFICHEUR, GetterUtil.getString(data, BT_NAME));
        model.setData(VERSION, GetterUtil.getString(data, VERSION));
        model.setData(UUID, GetterUtil.getString(data, UUID));
        model.setData(ADDRESS, GetterUtil.getString(data, ADDRESS));
        return model;
    }

    public static final Parcelable.Creator<CustomerDisplayModel> CREATOR = new Parcelable.Creator<CustomerDisplayModel>() {
        @Override
        public CustomerDisplayModel createFromParcel(Parcel in) {
            return new CustomerDisplayModel(in);
        }

        @Override
        public CustomerDisplayModel[] newArray(int size) {
            return new CustomerDisplayModel[size];
        }
    };

    @Override
    public String toString() {
        return "\n" +
                "CustomerDisplayModel{" +
                "BT_NAME : " + getBTName() +
                "\nUUID : " + getUuid() +
                "\nADDRESS : " + getAddress() +
                "\nLIBELLE_AFFICHEUR : " + getLibelleAfficheur() +
                "\nVERSION : " + getVersion() +
                "\n" +
                '}';
    }

    public JSONObject toJson() throws JSONException {
        // Describes the model of the current displayer, not this instance, and returns null when
        // getCurrent finds none. Each getCurrent call may run the database lookup again while
        // nothing is cached.
        JSONObject result = null;
        if(getCurrent() != null) {
            CustomerDisplayModel model = getCurrent().getModel();
            result = new JSONObject();
            result.put(BT_NAME, getCurrent().getModel().getBTName());
            result.put(LIBELLE_AFFICHEUR, model.getLibelleAfficheur());
            result.put(VERSION, model.getVersion());
            result.put(UUID, model.getUuid());
            result.put(ADDRESS, model.getAddress());
        }
        return result;
    }
}
