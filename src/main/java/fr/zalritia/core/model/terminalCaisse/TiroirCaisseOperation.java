package fr.zalritia.core.model.terminalCaisse;

import android.content.Context;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import fr.zalritia.core.R;
import fr.zalritia.core.caisse.OperationsDeCaisse;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;

/**
 * A money movement of the drawer decided by the user (apport: money brought in; prelevement: money
 * taken out), with its type and the references the type asks for. Its contents are the amounts by
 * payment type and currency, each carried by a drawer move; saving the operation saves the moves
 * (which update the drawer content) then the contents.
 */
public abstract class TiroirCaisseOperation extends LMBMetaModel {
    public static final String ID_USER = "id_user";
    public static final String DATE = "date";
    public static final String COMMENTAIRE = "commentaire";
    public static final String CONTENU = "contenu";

    protected final List<TiroirCaisseContenu> contenus = new ArrayList<>();
    protected TiroirCaisseOperationType operationType;

    protected TiroirCaisseOperation() {
        super();
    }

    protected TiroirCaisseOperation(HashMap<String, Object> datas) {
        super(datas);
    }

    protected TiroirCaisseOperation(TiroirCaisseOperationType type) {
        super();
        this.operationType = type;
        setData(getUuidCol(), UUID.randomUUID().toString());
        setData(getTypeCol(), type == null ? null : type.name());
    }

    protected TiroirCaisseOperation(Parcel in) {
        super(in);
    }

    /** Column of the operation's uuid. */
    protected abstract String getUuidCol();

    /** Column of the operation's type. */
    protected abstract String getTypeCol();

    /** Column of the infos entered for the type (JSON). */
    protected abstract String getInfosCol();

    /** Column of the contents pointing at the operation. */
    protected abstract String getContenuForeignKey();

    @Override
    public String[] getDBModel() {
        return new String[]{getKeyName(), getUuidCol(), getTypeCol(), getInfosCol(), ID_USER, DATE, COMMENTAIRE};
    }

    public TiroirCaisseOperationType getOperationType() {
        if (operationType == null) {
            try {
                operationType = TiroirCaisseOperationType.valueOf(getDataAsString(getTypeCol()));
            } catch (Exception ignored) {
            }
        }
        return operationType;
    }

    /**
     * Checks the infos against the type; when they pass they are kept on the operation (references
     * in the infos column, the comment in commentaire).
     */
    public TiroirCaisseOperationType.ResultEvaluate addInfos(TiroirCaisseOperationType type, TiroirCaisseOperationType.Infos infos) {
        if (infos == null) {
            infos = new TiroirCaisseOperationType.Infos();
        }
        TiroirCaisseOperationType.ResultEvaluate result = type.evaluate(infos);
        if (result.success) {
            operationType = type;
            setData(getTypeCol(), type.name());
            setData(getInfosCol(), infos.toJson().toString());
            setData(COMMENTAIRE, infos.commentaire);
        }
        return result;
    }

    public void setUserID(long idUser) {
        setData(ID_USER, idUser);
    }

    public void setDate(Date date) {
        setData(DATE, LMBDateFormatters.getFormatterForRequest().format(date == null ? new Date() : date));
    }

    public void addContenu(TiroirCaisseContenu contenu) {
        if (contenu != null) {
            contenus.add(contenu);
        }
    }

    public List<TiroirCaisseContenu> getContenus() {
        return contenus;
    }

    /** The moves carried by the contents, in the order they were added. */
    public List<TiroirCaisseMove> getTiroirCaisseMoves() {
        List<TiroirCaisseMove> moves = new ArrayList<>();
        for (TiroirCaisseContenu contenu : contenus) {
            if (contenu instanceof OperationContenu) {
                TiroirCaisseMove move = ((OperationContenu) contenu).getMove();
                if (move != null) {
                    moves.add(move);
                }
            }
        }
        return moves;
    }

    /** Saves and sends each move, then saves the contents with the operation's id and their move's id. */
    @Override
    public void onSaved(long newId) {
        super.onSaved(newId);
        for (TiroirCaisseContenu contenu : contenus) {
            if (contenu instanceof OperationContenu) {
                TiroirCaisseMove move = ((OperationContenu) contenu).getMove();
                if (move != null) {
                    if (move.getKeyValue() <= 0) {
                        move.setData(TiroirCaisseMove.SOURCE_ID, newId);
                        QueryExecutor.insert(move);
                        move.send(LMBEvent.Type.CREATE);
                    }
                    contenu.setData(OperationContenu.ID_TIROIR_CAISSE_MOVE, move.getKeyValue());
                }
            }
            contenu.setData(getContenuForeignKey(), newId);
            QueryExecutor.insert(contenu);
        }
    }

    /** The operation with its contents (sent to the back office or to the shared drawer API). */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        JSONArray jsonContenus = new JSONArray();
        for (TiroirCaisseContenu contenu : contenus) {
            jsonContenus.put(new JSONObject(contenu.getParams()));
        }
        params.put(CONTENU, jsonContenus);
        return params;
    }

    /** A content of an operation, made from the drawer move that carries its amount. */
    public interface OperationContenu {
        String ID_TIROIR_CAISSE_MOVE = "id_tiroir_caisse_move";

        TiroirCaisseMove getMove();
    }

    /** A content row of an operation's own table, keyed to its operation, made from the drawer move that carries its amount. */
    public abstract static class MoveContenu extends TiroirCaisseContenu implements OperationContenu {
        private transient TiroirCaisseMove move;

        protected MoveContenu() {
            super();
        }

        protected MoveContenu(HashMap<String, Object> datas) {
            super(datas);
        }

        protected MoveContenu(TiroirCaisseMove move, long idReglementType) {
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

        /** The column of the operation's key. */
        protected abstract String getIdOperationCol();

        @Override
        public TiroirCaisseMove getMove() {
            return move;
        }

        @Override
        public String[] getDBModel() {
            return new String[]{getKeyName(), getIdOperationCol(), ID_REGLEMENT_TYPE, MONTANT, ID_DEVISE, INFOS_SUPP, ID_TIROIR_CAISSE_MOVE};
        }
    }

    /**
     * Types of apports (money brought in) and prelevements (money taken out), each with the
     * permission needed to use it and the references it asks for.
     */
    public enum TiroirCaisseOperationType {
        apport_externe(true, R.string.operation_type_apport_externe),
        apport_retrait_bancaire(true, R.string.operation_type_apport_retrait_bancaire),
        apport_transfert_caisse(true, R.string.operation_type_apport_transfert_caisse),
        apport_transfert_ouverture(true, R.string.operation_type_apport_transfert_ouverture),
        prelevement_achat(false, R.string.operation_type_prelevement_achat),
        prelevement_externe(false, R.string.operation_type_prelevement_externe),
        prelevement_remise_bancaire(false, R.string.operation_type_prelevement_remise_bancaire),
        prelevement_transfert_caisse(false, R.string.operation_type_prelevement_transfert_caisse),
        correction(true, R.string.operation_type_correction);

        public static final OperationsDeCaisse.ResultType MISSING_NUMERO_RETRAIT = new OperationsDeCaisse.ResultType("MISSING_NUMERO_RETRAIT", R.string.operation_missing_numero_retrait);
        public static final OperationsDeCaisse.ResultType MISSING_NUMERO_REMISE = new OperationsDeCaisse.ResultType("MISSING_NUMERO_REMISE", R.string.operation_missing_numero_remise);
        public static final OperationsDeCaisse.ResultType MISSING_FOURNISSEUR = new OperationsDeCaisse.ResultType("MISSING_FOURNISSEUR", R.string.operation_missing_fournisseur);
        public static final OperationsDeCaisse.ResultType MISSING_TIROIR_DESTINATION = new OperationsDeCaisse.ResultType("MISSING_TIROIR_DESTINATION", R.string.operation_missing_tiroir_destination);

        private final boolean apport;
        private final int libId;

        TiroirCaisseOperationType(boolean apport, int libId) {
            this.apport = apport;
            this.libId = libId;
        }

        public boolean isApport() {
            return apport;
        }

        public String getLibelle(Context context) {
            return context.getString(libId);
        }

        /** perm_caisse_&lt;type&gt;; null for the types anyone may use (opening, correction). */
        public LMBPermission.Permission getPermission() {
            try {
                return LMBPermission.Permission.valueOf("perm_caisse_" + name());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * The types a seller may choose from the operation screen: apports or prelevements the
         * seller has the permission of (the opening transfer and corrections are not offered).
         */
        public static List<TiroirCaisseOperationType> getTypesClassic(boolean apport, LMBVendeur vendeur) {
            List<TiroirCaisseOperationType> types = new ArrayList<>();
            for (TiroirCaisseOperationType type : values()) {
                if (type.apport != apport || type == correction || type == apport_transfert_ouverture) {
                    continue;
                }
                LMBPermission.Permission permission = type.getPermission();
                if (permission == null || vendeur == null || vendeur.isAllowedTo(permission)) {
                    types.add(type);
                }
            }
            return types;
        }

        /** Whether the infos hold what this type requires. */
        public ResultEvaluate evaluate(Infos infos) {
            if (infos == null) {
                infos = new Infos();
            }
            switch (this) {
                case apport_retrait_bancaire:
                    return isBlank(infos.numeroRetrait) ? ResultEvaluate.failed(MISSING_NUMERO_RETRAIT) : ResultEvaluate.ok();
                case prelevement_remise_bancaire:
                    return isBlank(infos.numeroRemise) ? ResultEvaluate.failed(MISSING_NUMERO_REMISE) : ResultEvaluate.ok();
                case prelevement_achat:
                    return isBlank(infos.fournisseur) ? ResultEvaluate.failed(MISSING_FOURNISSEUR) : ResultEvaluate.ok();
                case apport_transfert_caisse:
                case prelevement_transfert_caisse:
                    return infos.idTiroirCaisseTransfert < 0 ? ResultEvaluate.failed(MISSING_TIROIR_DESTINATION) : ResultEvaluate.ok();
                default:
                    return ResultEvaluate.ok();
            }
        }

        private static boolean isBlank(String s) {
            return s == null || s.trim().isEmpty();
        }

        /** Outcome of evaluate: success, or the reason of the failure. */
        public static class ResultEvaluate {
            public boolean success;
            public OperationsDeCaisse.ResultType type;

            public ResultEvaluate(boolean success, OperationsDeCaisse.ResultType type) {
                this.success = success;
                this.type = type;
            }

            public static ResultEvaluate ok() {
                return new ResultEvaluate(true, OperationsDeCaisse.ResultType.SUCCESS);
            }

            public static ResultEvaluate failed(OperationsDeCaisse.ResultType type) {
                return new ResultEvaluate(false, type);
            }
        }

        /** What the user entered for the operation. */
        public static class Infos {
            public String commentaire = "";
            public String numeroRetrait = "";
            public String numeroRemise = "";
            public String fournisseur = "";
            public String refAchat = "";
            public long idTiroirCaisseTransfert = -1L;

            /**
             * Stores the texts entered for a type: [comment] for the external types, [number] for
             * bank withdrawals and deposits, [supplier, reference] for purchases, [drawer id] for
             * transfers.
             */
            public void addTo(TiroirCaisseOperationType type, String... values) {
                if (type == null || values == null || values.length == 0) {
                    return;
                }
                String first = values[0] == null ? "" : values[0];
                switch (type) {
                    case apport_retrait_bancaire:
                        numeroRetrait = first;
                        break;
                    case prelevement_remise_bancaire:
                        numeroRemise = first;
                        break;
                    case prelevement_achat:
                        fournisseur = first;
                        refAchat = values.length > 1 && values[1] != null ? values[1] : "";
                        break;
                    case apport_transfert_caisse:
                    case prelevement_transfert_caisse:
                        try {
                            idTiroirCaisseTransfert = Long.parseLong(first.trim());
                        } catch (NumberFormatException e) {
                            idTiroirCaisseTransfert = -1L;
                        }
                        break;
                    default:
                        commentaire = first;
                        break;
                }
            }

            public JSONObject toJson() {
                JSONObject json = new JSONObject();
                try {
                    json.put("commentaire", commentaire);
                    json.put("numero_retrait", numeroRetrait);
                    json.put("numero_remise", numeroRemise);
                    json.put("fournisseur", fournisseur);
                    json.put("ref_achat", refAchat);
                    if (idTiroirCaisseTransfert >= 0) {
                        json.put("id_tiroir_caisse_transfert", idTiroirCaisseTransfert);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return json;
            }
        }
    }
}
