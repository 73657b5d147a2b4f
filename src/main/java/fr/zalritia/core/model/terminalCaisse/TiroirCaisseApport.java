package fr.zalritia.core.model.terminalCaisse;

import android.os.Parcel;

import org.json.JSONObject;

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
    public static class TiroirCaisseApportContenu extends TiroirCaisseContenu implements OperationContenu {
        public static final String SQL_TABLE = "tiroir_caisses_apports_contenu";
        public static final String PRIMARY = "id_tiroir_caisse_apport_contenu";
        public static final String ID_OPERATION = "id_tiroir_caisse_apport";

        private transient TiroirCaisseMove move;

        public TiroirCaisseApportContenu() {
            super();
        }

        public TiroirCaisseApportContenu(HashMap<String, Object> datas) {
            super(datas);
        }

        public TiroirCaisseApportContenu(TiroirCaisseMove move, long idReglementType) {
            super();
            this.move = move;
            setData(ID_REGLEMENT_TYPE, idReglementType);
            setData(ID_DEVISE, move.getIdDevise());
            setData(MONTANT, move.getMontantDevise().toPlainString());
            JSONObject infos = new JSONObject();
            try {
                infos.put("montant", move.getMontant().toPlainString());
                infos.put("uuid_tiroir_caisse_move", move.getLmUuid());
            } catch (Exception e) {
                e.printStackTrace();
            }
            setData(INFOS_SUPP, infos.toString());
        }

        @Override
        public TiroirCaisseMove getMove() {
            return move;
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
            return new String[]{PRIMARY, ID_OPERATION, ID_REGLEMENT_TYPE, MONTANT, ID_DEVISE, INFOS_SUPP, ID_TIROIR_CAISSE_MOVE};
        }
    }
}
