/*
 * Wraps one row of peripheriques_imprimantes held in LMBMetaModel's data. getDBModel lists its
 * columns. Typed getters parse the brand, the connection type, the identification type, the 0/1
 * flags and the JSON array of preparation zones; bad values fall back to BASIC, null or an empty
 * list. get() returns the printer already known under the row's uuid, or else builds one through
 * instanciate(). instanciate() chooses the class from the brand and, for BASIC, from the
 * connection type. The connection status lives only in a field.
 */
package fr.zalritia.core.printer;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.printer.hp.LMBHPTicketPrinter;
import fr.zalritia.core.printer.pax.printer.LMBPAXTicketPrinter;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.LMBAdvantechTicketPrinter;
import fr.zalritia.core.printer.printers.LMBAlbertTicketPrinter;
import fr.zalritia.core.printer.printers.LMBAuresTicketPrinter;
import fr.zalritia.core.printer.printers.LMBBluetoothTicketPrinter;
import fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter;
import fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter;
import fr.zalritia.core.printer.printers.LMBIngenicoPrinter;
import fr.zalritia.core.printer.printers.LMBMyPOSTicketPrinter;
import fr.zalritia.core.printer.printers.LMBNetworkTicketPrinter;
import fr.zalritia.core.printer.printers.LMBSeikoTicketPrinter;
import fr.zalritia.core.printer.printers.LMBXPrinterTicketPrinter;
import fr.zalritia.core.printer.printers.bixolon.LMBBixolonTicketPrinter;
import fr.zalritia.core.printer.printers.mirivo.LMBMirivoTicketPrinter;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiT2MiniTicketPrinter;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiT2TicketPrinter;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiTTicketPrinter;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiVTicketPrinter;
import fr.zalritia.core.printer.starPrinter.LMBStarTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.PaymentDevice;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Ligne de peripheriques_imprimantes : une imprimante ticket, sa marque, sa connexion et ses
 * reglages (JSON). {@link #instanciate()} construit l'imprimante de sa marque. L'etat de la
 * connexion n'est garde qu'en memoire.
 */
public class PrinterModel extends LMBMetaModel implements WithLmUuid {

    /**
     * Column names that callers share. The other columns in getDBModel are read here by their
     * literal names.
     */
    public static final String SQL_TABLE = "peripheriques_imprimantes";
    public static final String PRIMARY = "id_imprimante";
    public static final String LIB_IMPRIMANTE = "lib_imprimante";
    public static final String MARQUE_IMPRIMANTE = "marque_imprimante";
    public static final String MODELE_IMPRIMANTE = "modele_imprimante";
    public static final String TYPE_CONNEXION = "type_connexion";
    public static final String ADRESSE = "adresse";
    public static final String DEVICE_IDENTIFICATION = "device_identification";
    public static final String DEVICE_IDENTIFICATION_TYPE = "device_identification_type";
    public static final String PREPARATIONS_ZONES = "preparations_zones";

    /**
     * Held only in memory: it is not a column in getDBModel. It is NOT_TESTED on every new model,
     * including one rebuilt from a Parcel, because field initializers run after super(in) returns.
     */
    protected PaymentDevice.StatutConnexion statutConnexion = PaymentDevice.StatutConnexion.NOT_TESTED;

    public PrinterModel() {
        super();
    }

    protected PrinterModel(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds a model through the Parcel constructor, so the connection status starts over.
     */
    public static final Parcelable.Creator<PrinterModel> CREATOR = new Parcelable.Creator<PrinterModel>() {
        @Override
        public PrinterModel createFromParcel(Parcel in) {
            return new PrinterModel(in);
        }

        @Override
        public PrinterModel[] newArray(int size) {
            return new PrinterModel[size];
        }
    };

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        // The uuid column name comes from getUuidCol() rather than from a constant of this class.
        return new String[]{
                PRIMARY,
                getUuidCol(),
                LIB_IMPRIMANTE,
                MARQUE_IMPRIMANTE,
                MODELE_IMPRIMANTE,
                TYPE_CONNEXION,
                ADRESSE,
                "tiroir_caisse_actif",
                "gestion_liasse",
                "afficheur_actif",
                "cheque_lecture",
                "cheque_impression",
                "display_params",
                "printing_params",
                "sdk_params",
                DEVICE_IDENTIFICATION,
                DEVICE_IDENTIFICATION_TYPE,
                PREPARATIONS_ZONES,
                "statut_appairage",
                "statut_utilisation"
        };
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_IMPRIMANTES;
    }

    @Override
    public String getEvtModelName() {
        return "peripherique_imprimante";
    }

    public String getDeviceName() {
        return getDataAsString(LIB_IMPRIMANTE);
    }

    public String getAddress() {
        return getDataAsString(ADRESSE);
    }

    /** Une marque inconnue donne BASIC. */
    public LMBAbstractTicketPrinter.DEVICE_MARQUE getMarque() {
        try {
            // upperCase lets a lowercase value such as "epson" match EPSON. A null column gives
            // null, and valueOf then throws, so null, empty and unknown brands all become BASIC.
            return LMBAbstractTicketPrinter.DEVICE_MARQUE.valueOf(StringUtils.upperCase(getDataAsString(MARQUE_IMPRIMANTE)));
        } catch (Exception e) {
            return LMBAbstractTicketPrinter.DEVICE_MARQUE.BASIC;
        }
    }

    /** Null quand la colonne est vide ou inconnue. */
    public LMBAbstractTicketPrinter.CONNEXION_TYPE getConnexionType() {
        try {
            // Unlike getMarque there is no upper-casing, so the stored text must equal the
            // constant name exactly; setConnexionType writes exactly that name.
            return LMBAbstractTicketPrinter.CONNEXION_TYPE.valueOf(getDataAsString(TYPE_CONNEXION));
        } catch (Exception e) {
            return null;
        }
    }

    public PrinterModel setConnexionType(LMBAbstractTicketPrinter.CONNEXION_TYPE type) {
        // A null type is stored as an empty string, which getConnexionType reads back as null.
        setData(TYPE_CONNEXION, type == null ? "" : type.name());
        return this;
    }

    public PaymentDevice.StatutConnexion getStatutConnexion() {
        return statutConnexion;
    }

    /** Vrai seulement si l'etat a change. */
    public boolean setStatutConnexion(PaymentDevice.StatutConnexion statutConnexion) {
        // Lets callers react only to a real change. Example: on a fresh model, setting NOT_TESTED
        // returns false because the status is already NOT_TESTED.
        if (statutConnexion != this.statutConnexion) {
            this.statutConnexion = statutConnexion;
            return true;
        }
        return false;
    }

    public String getDeviceIdentificationValue() {
        return getDataAsString(DEVICE_IDENTIFICATION);
    }

    public void setIdentification(DeviceIdentification identification) {
        // A null identification clears the column to an empty string and leaves the stored
        // identification type as it was.
        setData(DEVICE_IDENTIFICATION, identification == null ? "" : identification.getValue());
    }

    public DeviceIdentification.DeviceIdentificationType getDeviceIdentificationType() {
        try {
            // Parsed like the connection type: an exact constant name, otherwise null.
            return DeviceIdentification.DeviceIdentificationType.valueOf(getDataAsString(DEVICE_IDENTIFICATION_TYPE));
        } catch (Exception e) {
            return null;
        }
    }

    public void setDeviceIdentificationType(DeviceIdentification.DeviceIdentificationType type) {
        setData(DEVICE_IDENTIFICATION_TYPE, type == null ? "" : type.name());
    }

    public boolean isDisplayerEnabled() {
        // The flags are stored as integers and only 1 counts as enabled, so 0 or 2 both read as
        // false; the three getters below follow the same rule.
        return getDataAsInt("afficheur_actif") == 1;
    }

    public boolean isDrawerEnabled() {
        return getDataAsInt("tiroir_caisse_actif") == 1;
    }

    public boolean isVoucherReadEnabled() {
        return getDataAsInt("cheque_lecture") == 1;
    }

    public boolean isVoucherPrintEnabled() {
        return getDataAsInt("cheque_impression") == 1;
    }

    /** Vrai si l'imprimante de ce modele sait lire ou imprimer les cheques. */
    public boolean hasFonctionnaliteCheque() {
        // Goes through get(), so it may build a printer object just to answer. It is false when no
        // printer class applies to this row.
        LMBAbstractTicketPrinter printer = get();
        return printer != null && printer.hasFonctionnaliteCheque();
    }

    /** Les zones de preparation servies par l'imprimante (tableau JSON d'ids). */
    public List<Long> getPreparationZones() {
        List<Long> zones = new ArrayList<>();
        try {
            // A blank column reads as an empty array. Malformed JSON or a non-numeric entry is
            // logged, and the ids parsed before it are returned; for example, [3,"x",5] yields
            // [3].
            JSONArray array = new JSONArray(StringUtils.defaultIfBlank(getDataAsString(PREPARATIONS_ZONES), "[]"));
            for (int i = 0; i < array.length(); i++) {
                zones.add(array.getLong(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zones;
    }

    /** L'imprimante deja chargee sous cet uuid, sinon une nouvelle, construite depuis ce modele. */
    public LMBAbstractTicketPrinter get() {
        String uuid = getDataAsString(getUuidCol());
        // A blank uuid skips the lookup. When the lookup gives null, a new instance is built, and
        // nothing here registers it, so repeated calls build new objects.
        LMBAbstractTicketPrinter printer = StringUtils.isBlank(uuid) ? null : LMBPrinterUtils.get(uuid);
        return printer != null ? printer : instanciate();
    }

    public void launchMatchProcess() {
        LMBAbstractTicketPrinter printer = get();
        // Does nothing for a basic printer whose connection type has no class.
        if (printer != null) {
            printer.launchMatchProcess();
        }
    }

    /**
     * Construit l'imprimante de la marque enregistree. Null pour une imprimante basique sans
     * connexion reseau ni Bluetooth.
     */
    public LMBAbstractTicketPrinter instanciate() {
        // The brand decides first. An unknown brand has already become BASIC in getMarque, so it
        // reaches the default branch.
        switch (getMarque()) {
            case STAR:
                return new LMBStarTicketPrinter(this);
            case BIXOLON:
                return new LMBBixolonTicketPrinter(CommonsCore.getContext(), this);
            case EPSON:
                return new LMBEpsonTicketPrinter(this);
            case XPRINTER:
                return new LMBXPrinterTicketPrinter(this);
            case SEIKO:
                return new LMBSeikoTicketPrinter(this);
            case SUNMI:
                // Meme choix que DeviceModel.Sunmi : le modele de l'appareil dit l'imprimante.
                String model = GetterUtil.getString(Build.MODEL);
                // Build.MODEL is the model of the device this code runs on, not of the row. Order
                // matters: a model that starts with T2 and contains "mini" goes to the T2 Mini
                // class, because that test comes first. A model that matches none of the tests
                // gets the T class.
                if (model.startsWith("V")) {
                    return new LMBSunmiVTicketPrinter(this);
                } else if (model.contains("mini")) {
                    return new LMBSunmiT2MiniTicketPrinter(this);
                } else if (model.startsWith("T2")) {
                    return new LMBSunmiT2TicketPrinter(this);
                }
                return new LMBSunmiTTicketPrinter(this);
            case ADVANTECH:
                return new LMBAdvantechTicketPrinter(this);
            case EMULATOR:
                return new LMBEmulatorTicketPrinter(this);
            case MY_POS:
                return new LMBMyPOSTicketPrinter(this);
            // AEVI maps to the Albert printer class.
            case AEVI:
                return new LMBAlbertTicketPrinter(this);
            case PAX:
                return new LMBPAXTicketPrinter(this);
            case HP:
                return new LMBHPTicketPrinter(this);
            case MIRIVO:
                return new LMBMirivoTicketPrinter(this);
            case AURES:
                return new LMBAuresTicketPrinter(this);
            case INGENICO:
                return new LMBIngenicoPrinter(this);
            case BASIC:
            default:
                // Basic printers depend on the stored connection type: NETWORK, BT and EMULATOR
                // each map to a class. A null or any other type returns null, and get(),
                // hasFonctionnaliteCheque and launchMatchProcess all allow for that null.
                LMBAbstractTicketPrinter.CONNEXION_TYPE type = getConnexionType();
                if (type == LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK) {
                    return new LMBNetworkTicketPrinter(this);
                } else if (type == LMBAbstractTicketPrinter.CONNEXION_TYPE.BT) {
                    return new LMBBluetoothTicketPrinter(this);
                } else if (type == LMBAbstractTicketPrinter.CONNEXION_TYPE.EMULATOR) {
                    return new LMBEmulatorTicketPrinter(this);
                }
                return null;
        }
    }
}
