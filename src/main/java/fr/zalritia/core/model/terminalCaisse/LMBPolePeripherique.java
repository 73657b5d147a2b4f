/*
 * Models a pole of devices as a row of peripheriques_poles and resolves its stored references into
 * live objects. The printer and payment terminal are looked up by uuid among the devices known on
 * this terminal, and the cash drawer by id in the local database. PoleSelectionResult records
 * which of those devices were actually selected after a pole is chosen. It then builds the message
 * for the user, with a line only for each device the pole declares.
 */
package fr.zalritia.core.model.terminalCaisse;

import android.content.Context;
import android.os.Parcel;

import java.util.HashMap;

import fr.zalritia.core.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

/**
 * A pole of devices (peripheriques_poles): a printer, a payment terminal and a cash drawer that
 * go together, chosen at once by scanning the pole's identifier at checkout.
 */
public class LMBPolePeripherique extends LMBMetaModel {
    public static final String SQL_TABLE = "peripheriques_poles";
    public static final String PRIMARY = "id_peripherique_pole";
    public static final String LIB = "lib";
    public static final String IDENTIFIANT = "identifiant";
    public static final String IDENTIFIANT_TYPE = "identifiant_type";
    public static final String IMPRIMANTE_UUID_LM = "imprimante_uuid_lm";
    public static final String TERMINAL_PAIEMENT_UUID_LM = "terminal_paiement_uuid_lm";
    public static final String ID_TIROIR_CAISSE = "id_tiroir_caisse";
    public static final String UUID_LM = "uuid_lm";

    public LMBPolePeripherique() {
        super();
    }

    public LMBPolePeripherique(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBPolePeripherique(Parcel in) {
        super(in);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{PRIMARY, LIB, IDENTIFIANT, IDENTIFIANT_TYPE, IMPRIMANTE_UUID_LM, TERMINAL_PAIEMENT_UUID_LM, ID_TIROIR_CAISSE, UUID_LM};
    }

    public String getName() {
        return getDataAsString(LIB);
    }

    /** The pole's printer when it is known on this terminal. */
    public LMBAbstractTicketPrinter getPrinter() {
        String uuid = getDataAsString(IMPRIMANTE_UUID_LM);
        // A missing or empty uuid means no printer is assigned, and no lookup is made.
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        return LMBPrinterUtils.get(uuid);
    }

    /** The pole's payment terminal when it is known on this terminal. */
    public RCPaymentDevice getTPE() {
        String uuid = getDataAsString(TERMINAL_PAIEMENT_UUID_LM);
        // Same rule as the printer: a missing or empty uuid yields null without a lookup.
        return uuid == null || uuid.isEmpty() ? null : RCPaymentDevice.Utils.getByUUID(uuid);
    }

    /** The pole's cash drawer, null when none. */
    public LMBTiroirCaisse getTiroirCaisse() {
        long id = getDataAsLong(ID_TIROIR_CAISSE);
        // An id of 0 or below means no drawer, and no database read is done.
        return id > 0 ? UIFront.getById(LMBTiroirCaisse.class, id) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBPolePeripherique> CREATOR = new Creator<LMBPolePeripherique>() {
        @Override
        public LMBPolePeripherique createFromParcel(Parcel in) {
            return new LMBPolePeripherique(in);
        }

        @Override
        public LMBPolePeripherique[] newArray(int size) {
            return new LMBPolePeripherique[size];
        }
    };

    /** Which devices of a pole could be selected, for the message shown to the user. */
    public static class PoleSelectionResult {
        /**
         * Empty when there is no pole, so it can be shown without a null check.
         */
        public final String poleName;
        private final Context context;
        private final LMBPolePeripherique pole;
        /**
         * The three flags start false and are only ever set to true by the connect methods;
         * nothing clears them.
         */
        private boolean printerOk;
        private boolean tpeOk;
        private boolean tiroirOk;

        public PoleSelectionResult(Context context, LMBPolePeripherique pole) {
            this.context = context;
            this.pole = pole;
            this.poleName = pole == null ? "" : pole.getName();
        }

        /**
         * Called once the printer has been selected; getMessage reads the flag to choose between
         * the selected and not-selected text.
         */
        public void setPrinterConnectSucess() {
            printerOk = true;
        }

        public void setTPEConnectSucess() {
            tpeOk = true;
        }

        public void setTiroirCaisseConnectSucess() {
            tiroirOk = true;
        }

        public boolean isPrinterConnected() {
            return printerOk;
        }

        public boolean isTPEConnected() {
            return tpeOk;
        }

        public boolean isTiroirCaisseConnected() {
            return tiroirOk;
        }

        /** One line per device of the pole: selected or not. */
        public String getMessage() {
            StringBuilder message = new StringBuilder();
            // A line is written only for a device the pole declares, e.g. a pole with a printer
            // and a drawer but no payment terminal gives two lines.
            if (pole != null && pole.getDataAsString(IMPRIMANTE_UUID_LM) != null && !pole.getDataAsString(IMPRIMANTE_UUID_LM).isEmpty()) {
                message.append(context.getString(printerOk ? R.string.pole_imprimante_selectionnee : R.string.pole_imprimante_non_selectionnee)).append('\n');
            }
            if (pole != null && pole.getDataAsString(TERMINAL_PAIEMENT_UUID_LM) != null && !pole.getDataAsString(TERMINAL_PAIEMENT_UUID_LM).isEmpty()) {
                message.append(context.getString(tpeOk ? R.string.pole_tpe_selectionne : R.string.pole_tpe_non_selectionne)).append('\n');
            }
            // The drawer is declared by a positive id rather than a uuid, the same test
            // getTiroirCaisse uses.
            if (pole != null && pole.getDataAsLong(ID_TIROIR_CAISSE) > 0) {
                message.append(context.getString(tiroirOk ? R.string.pole_tiroir_selectionne : R.string.pole_tiroir_non_selectionne)).append('\n');
            }
            // trim drops the last newline; with no pole, or no declared device, the message is
            // empty.
            return message.toString().trim();
        }
    }
}
