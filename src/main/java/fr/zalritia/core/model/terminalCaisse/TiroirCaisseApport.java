/*
 * Binds the generic drawer operation of TiroirCaisseOperation to the apport tables. Each override
 * supplies a name: the table, key, uuid, type and infos columns. getContenuForeignKey names the
 * column that links content rows back to an apport. TiroirCaisseApportContenu does the same for
 * MoveContenu, with one row per payment type and currency in tiroir_caisses_apports_contenu.
 * CREATOR rebuilds apports from a Parcel.
 */
package fr.zalritia.core.model.terminalCaisse;

import android.os.Parcel;

import java.util.HashMap;

/**
 * Money brought into the drawer (tiroir_caisses_apports), with its contents by payment type and currency
 * (tiroir_caisses_apports_contenu).
 */
public class TiroirCaisseApport extends TiroirCaisseOperation {
    public static final String SQL_TABLE = "tiroir_caisses_apports";
    public static final String PRIMARY = "id_tiroir_caisse_apport";
    public static final String UUID_COL = "uuid_tiroir_caisse_apport";
    public static final String TYPE_COL = "apport_type";
    public static final String INFOS_COL = "apport_infos";

    public TiroirCaisseApport() {
        super();
    }

    public TiroirCaisseApport(HashMap<String, Object> datas) {
        super(datas);
    }

    /**
     * Starts an apport of the given operation type, handled by TiroirCaisseOperation's
     * constructor.
     */
    public TiroirCaisseApport(TiroirCaisseOperationType type) {
        super(type);
    }

    protected TiroirCaisseApport(Parcel in) {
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
    protected String getUuidCol() {
        return UUID_COL;
    }

    @Override
    protected String getTypeCol() {
        return TYPE_COL;
    }

    @Override
    protected String getInfosCol() {
        return INFOS_COL;
    }

    /**
     * Uses the content class's ID_OPERATION, so both sides share one column name,
     * id_tiroir_caisse_apport, which is also this table's key.
     */
    @Override
    protected String getContenuForeignKey() {
        return TiroirCaisseApportContenu.ID_OPERATION;
    }

    @Override
    public String getEvtModelName() {
        return "tiroir_caisse_apport";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TiroirCaisseApport> CREATOR = new Creator<TiroirCaisseApport>() {
        @Override
        public TiroirCaisseApport createFromParcel(Parcel in) {
            return new TiroirCaisseApport(in);
        }

        @Override
        public TiroirCaisseApport[] newArray(int size) {
            return new TiroirCaisseApport[size];
        }
    };

    /** Amount of one payment type and currency of the apport, carried by a drawer move. */
    public static class TiroirCaisseApportContenu extends MoveContenu {
        public static final String SQL_TABLE = "tiroir_caisses_apports_contenu";
        public static final String PRIMARY = "id_tiroir_caisse_apport_contenu";
        public static final String ID_OPERATION = "id_tiroir_caisse_apport";

        public TiroirCaisseApportContenu() {
            super();
        }

        public TiroirCaisseApportContenu(HashMap<String, Object> datas) {
            super(datas);
        }

        /**
         * Builds a content row for one payment type from a drawer move, through MoveContenu's
         * constructor.
         */
        public TiroirCaisseApportContenu(TiroirCaisseMove move, long idReglementType) {
            super(move, idReglementType);
        }

        /**
         * The column tying this row to its apport; it carries the same name as the apport's key.
         */
        @Override
        protected String getIdOperationCol() {
            return ID_OPERATION;
        }

        @Override
        public String getSQLTable() {
            return SQL_TABLE;
        }

        @Override
        public String getKeyName() {
            return PRIMARY;
        }
    }
}
