/*
 * Maps one row of the peripheriques_imprimantes_etiquettes table onto the generic model's
 * key/value data and offers typed getters and setters over those columns. Static helpers read the
 * favourite printer, whose uuid is held in a configuration variable rather than in the row, and
 * list the stored printers minus that favourite. The stored brand decides which concrete driver
 * instanciate builds and which model constants and connection types apply; only BROTHER has a
 * case. A connection status is also kept, in memory only, beside the stored columns.
 */
package fr.zalritia.core.etiquettePrinter;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.etiquettePrinter.models.BrotherEtiquettePrinter;
import fr.zalritia.core.etiquettePrinter.utils.LMBEtiquettePrinterUtils;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.tpe.PaymentDevice;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EtiquettePrinterModel extends LMBMetaModel implements WithLmUuid {

    /**
     * Column names used as keys into the model's data; FAVORIS, DATE_LAST_MAJ, SOURCE_LAST_MAJ and
     * ID_USER_LAST_MAJ are written by the driver class but are not listed in getDBModel.
     */
    public static final String LIB_IMPRIMANTE = "libelle_imprimante_etiquette";
    public static final String MARQUE_IMPRIMANTE = "marque_imprimante_etiquette";
    public static final String MODELE_IMPRIMANTE = "modele_imprimante_etiquette";
    public static final String TYPE_CONNEXION = "type_connexion";
    public static final String ADRESSE = "adresse";
    public static final String PRIMARY = "id_imprimante_etiquette";
    public static final String SQL_TABLE = "peripheriques_imprimantes_etiquettes";
    public static final String STATUT_APPAIRAGE = "statut_appairage";
    public static final String DATE_LAST_MAJ = "date_last_maj";
    public static final String SOURCE_LAST_MAJ = "source_last_maj";
    public static final String ID_USER_LAST_MAJ = "id_user_last_maj";
    public static final String ARCHIVE_PERIPH = "archive_periph";
    public static final String FAVORIS = "favoris";

    /**
     * Not part of the stored columns and not read from the parcel here, so every new or
     * unparcelled model starts at NOT_TESTED.
     */
    protected PaymentDevice.StatutConnexion statutConnexion = PaymentDevice.StatutConnexion.NOT_TESTED;


    public EtiquettePrinterModel() {
        super();
    }

    protected EtiquettePrinterModel(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds a model from a parcel through the base class; the in-memory connection status goes
     * back to its default.
     */
    public static final Parcelable.Creator<EtiquettePrinterModel> CREATOR = new Parcelable.Creator<EtiquettePrinterModel>() {
        @Override
        public EtiquettePrinterModel createFromParcel(Parcel in) {
            return new EtiquettePrinterModel(in);
        }

        @Override
        public EtiquettePrinterModel[] newArray(int size) {
            return new EtiquettePrinterModel[size];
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

    /**
     * Columns the base model handles for this table; the uuid column name comes from the base
     * class.
     */
    @Override
    public String[] getDBModel() {
        return new String[]{
                getUuidCol(),
                LIB_IMPRIMANTE,
                MARQUE_IMPRIMANTE,
                MODELE_IMPRIMANTE,
                TYPE_CONNEXION,
                ADRESSE,
                STATUT_APPAIRAGE
        };
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_IMPRIMANTES_ETIQUETTES;
    }

    @Override
    public String toString() {
        // Shows the stored label, so lists of printers display their names.
        return getDeviceName();
    }

    /**
     * Returns every stored printer except the favourite, compared by lm uuid; when no favourite is
     * found the full query result is returned as is. Example: rows A, B, C with favourite B give
     * A, C.
     */
    public static List<EtiquettePrinterModel> getAvailablePrinters() {
        List<EtiquettePrinterModel> printer = UIFront.getListOf(EtiquettePrinterModel.class, "SELECT * FROM peripheriques_imprimantes_etiquettes");
        List<EtiquettePrinterModel> filter = new ArrayList<>();
        EtiquettePrinterModel favorisImp = getFavoriPrinter();
        if (favorisImp != null) {
            for (EtiquettePrinterModel etiquettePrinterModel : printer) {
                if (!etiquettePrinterModel.getLmUuid().equals(favorisImp.getLmUuid())) {
                    filter.add(etiquettePrinterModel);
                }
            }
        } else {
            return printer;
        }
        return filter;
    }

    /**
     * Builds the where clause straight from the stored favourite uuid; getAvailablePrinters treats
     * a null result as no favourite.
     */
    public static EtiquettePrinterModel getFavoriPrinter() {
        String favorisUuid = RoverCashVariableInstance.FAVORIS_ETIQUETTE_PRINTER.get();
        return (EtiquettePrinterModel) UIFront.get(EtiquettePrinterModel.class, "uuid_lm = '" + favorisUuid + "'");
    }

    public static enum BRAND {
        BROTHER
    }

    public static enum CONNEXION_TYPE {
        BLUETOOTH,
        NETWORK,
        USB
    }

    /**
     * Looks up an existing driver by this model's lm uuid, whereas instanciate builds a new one.
     */
    public LMBAbstractEtiquettePrinter get() {
        return LMBEtiquettePrinterUtils.getEtiquettePrinter(getLmUuid());
    }

    /**
     * A blank uuid is never the favourite. matches reads the stored favourite as a regular
     * expression that must cover the whole uuid, which for letters, digits and hyphens amounts to
     * equality.
     */
    public boolean isFavori() {
        if (StringUtils.isBlank(getLmUuid())) {
            return false;
        }
        return RoverCashVariableInstance.FAVORIS_ETIQUETTE_PRINTER.get().matches(getLmUuid());
    }

    public EtiquettePrinterModel.BRAND getBrand() {
        // The stored text is upper-cased first, so "brother" maps to BROTHER, and any unknown
        // brand falls back to BROTHER.
        try {
            return EtiquettePrinterModel.BRAND.valueOf(getDataAsString(MARQUE_IMPRIMANTE).toUpperCase());
        } catch (IllegalArgumentException e) {
            return EtiquettePrinterModel.BRAND.BROTHER;
        }
    }

    public String getModel() {
        return getDataAsString(MODELE_IMPRIMANTE);
    }

    public String getDeviceName() {
        return getDataAsString(LIB_IMPRIMANTE);
    }

    public EtiquettePrinterModel.CONNEXION_TYPE getConnexionType() {
        // valueOf needs the exact constant name, such as "BLUETOOTH"; other text throws
        // IllegalArgumentException.
        return EtiquettePrinterModel.CONNEXION_TYPE.valueOf(getDataAsString(TYPE_CONNEXION));
    }

    public PaymentDevice.StatutConnexion getStatutConnexion() {
        return statutConnexion;
    }

    /**
     * Returns true only when the status really changes, so callers can react to changes alone;
     * setting the same value twice returns false the second time.
     */
    public boolean setStatutConnexion(PaymentDevice.StatutConnexion statutConnexion) {
        if (statutConnexion != this.statutConnexion) {
            this.statutConnexion = statutConnexion;
            return true;
        }
        return false;
    }

    public String getAddress() {
        return getDataAsString(ADRESSE);
    }


    @Override
    public String getEvtModelName() {
        return "peripherique_imprimante_etiquette";
    }


    public void setBrand(BRAND brand) {
        setData(MARQUE_IMPRIMANTE, brand);
    }

    public void setConnectionType(CONNEXION_TYPE connectionType) {
        setData(TYPE_CONNEXION, connectionType);
    }

    public void setModel(Enum<?> model) {
        setData(MODELE_IMPRIMANTE, model);
    }

    public void setDeviceName(String deviceName) {
        setData(LIB_IMPRIMANTE, deviceName);
    }

    public void setAddress(String address) {
        setData(ADRESSE, address);
    }

    public void setStatutAppairage(boolean statutAppairage) {
        setData(STATUT_APPAIRAGE, statutAppairage);
    }

    /**
     * Writes the shared configuration variable, not this row; the given uuid is used as is and
     * need not be this model's.
     */
    public void setFavorisPrinter(String uuid) {
        RoverCashVariableInstance.FAVORIS_ETIQUETTE_PRINTER.set(uuid);
    }

    public LMBAbstractEtiquettePrinter instanciate() {
        return instanciate(null);
    }

    /**
     * Picks the driver from the stored brand and hands it this model and the optional listener; a
     * brand without a case yields null.
     */
    public LMBAbstractEtiquettePrinter instanciate(LMBAbstractEtiquettePrinter.ConnexionListener connListener) {
        LMBAbstractEtiquettePrinter printer;
        switch (getBrand()) {
            case BROTHER:
                printer = new BrotherEtiquettePrinter(this, connListener);
                break;
            default:
                printer = null;
                break;
        }
        return printer;
    }

    /**
     * Model constants offered for the current brand; null when the brand has no case.
     */
    public Enum[] getModelEnum() {
        if (getBrand() != null) {
            switch (getBrand()) {
                case BROTHER:
                    return BrotherEtiquettePrinter.Model.values();
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Connection types allowed for the stored model text, as the Brother model list decides; null
     * when the brand has no case.
     */
    public List<CONNEXION_TYPE> getAllowedConnexionType() {
        if (getBrand() != null) {
            switch (getBrand()) {
                case BROTHER:
                    return BrotherEtiquettePrinter.Model.getAllowedConnexionType(getModel());
                default:
                    break;
            }
        }
        return null;
    }
}
