/*
 * The concrete operation for money taken out of the drawer: it names the table, key and uuid, type
 * and infos columns that TiroirCaisseOperation reads and writes. The contents' foreign key column
 * is where the parent's onSaved stores this prelevement's new id, after inserting each content's
 * drawer move. Contents are stored one row per payment type and currency in their own table, each
 * pointing back at the prelevement.
 */
package fr.zalritia.core.model.terminalCaisse;

import android.os.Parcel;

import java.util.HashMap;

/**
 * Money taken out of the drawer (tiroir_caisses_prelevements), with its contents by payment type and currency
 * (tiroir_caisses_prelevements_contenu).
 */
public class TiroirCaissePrelevement extends TiroirCaisseOperation {
    public static final String SQL_TABLE = "tiroir_caisses_prelevements";
    public static final String PRIMARY = "id_tiroir_caisse_prelevement";
    public static final String UUID_COL = "uuid_tiroir_caisse_prelevement";
    /**
     * Holds the TiroirCaisseOperationType name; getOperationType turns it back into the type with
     * valueOf, so renaming an enum constant makes saved rows read back with a null type.
     */
    public static final String TYPE_COL = "prelevement_type";
    public static final String INFOS_COL = "prelevement_infos";

    public TiroirCaissePrelevement() {
        super();
    }

    public TiroirCaissePrelevement(HashMap<String, Object> datas) {
        super(datas);
    }

    /**
     * The parent gives the new prelevement a random uuid and writes the type's name, or null for a
     * null type.
     */
    public TiroirCaissePrelevement(TiroirCaisseOperationType type) {
        super(type);
    }

    protected TiroirCaissePrelevement(Parcel in) {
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
        // In onSaved each content gets the prelevement's new id under this column before it is
        // inserted, so it must be the same column as the contents' getIdOperationCol.
        return TiroirCaissePrelevementContenu.ID_OPERATION;
    }

    @Override
    public String getEvtModelName() {
        return "tiroir_caisse_prelevement";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel goes through the Parcel constructor, which fills no contents, so a rebuilt
     * prelevement starts with an empty contents list.
     */
    public static final Creator<TiroirCaissePrelevement> CREATOR = new Creator<TiroirCaissePrelevement>() {
        @Override
        public TiroirCaissePrelevement createFromParcel(Parcel in) {
            return new TiroirCaissePrelevement(in);
        }

        @Override
        public TiroirCaissePrelevement[] newArray(int size) {
            return new TiroirCaissePrelevement[size];
        }
    };

    /** Amount of one payment type and currency of the prelevement, carried by a drawer move. */
    public static class TiroirCaissePrelevementContenu extends MoveContenu {
        public static final String SQL_TABLE = "tiroir_caisses_prelevements_contenu";
        public static final String PRIMARY = "id_tiroir_caisse_prelevement_contenu";
        /**
         * Same column name as the prelevement's PRIMARY; it is written by the parent's onSaved and
         * listed in the contents' database model.
         */
        public static final String ID_OPERATION = "id_tiroir_caisse_prelevement";

        public TiroirCaissePrelevementContenu() {
            super();
        }

        public TiroirCaissePrelevementContenu(HashMap<String, Object> datas) {
            super(datas);
        }

        /**
         * Copies the move's currency, its amount in that currency and the payment type; the move
         * itself is kept only in this object (transient) until the prelevement's onSaved inserts
         * it.
         */
        public TiroirCaissePrelevementContenu(TiroirCaisseMove move, long idReglementType) {
            super(move, idReglementType);
        }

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
