/*
 * Records one movement of money into or out of a till drawer, stored as a row of
 * tiroir_caisses_moves. The row holds the amount in the current currency and in the move's own
 * currency, the conversion rate, the user and a reference to the record that caused it. Static
 * create factories build moves from a drawer control, a payment record or a document payment, and
 * all of them go through the main constructor, which fills the shared columns and converts the
 * amount. Extra data such as denomination details, a motive and a controlled amount live in the
 * info_supp JSON column, which is read and rewritten whole on each change. When a move is saved
 * for the drawer the terminal currently holds, onSaved inserts, updates or deletes rows of
 * tiroir_caisses_contenu so the drawer contents follow the move.
 */
package fr.zalritia.core.model.terminalCaisse;

import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.caisseControle.DeviseDetail;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType.MOUVEMENT_TYPE;
import fr.zalritia.core.model.utils.CaisseControleUtils;
import fr.zalritia.core.monnayeur.MonnayeurModel;
import fr.zalritia.core.monnayeur.models.GloryMonnayeur;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.core.utils.SQLUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TiroirCaisseMove extends LMBMetaModel implements WithLmUuid {

    public static final String PRIMARY = "id_tiroir_caisse_move";
    public static final String ID_TIROIR_CAISSE_MOVE_TYPE = "id_tiroir_caisse_move_type";
    public static final String ID_TIROIR_CAISSE = "id_tiroir_caisse";
    public static final String ID_REGLEMENT_TYPE = "id_reglement_type";
    public static final String ID_REGLEMENT = "id_reglement";
    public static final String DATE = "date";
    public static final String ID_USER = "id_user";
    public static final String SOURCE_TYPE = "source_type";
    public static final String SOURCE_ID = "source_id";
    public static final String MONTANT = "montant";
    public static final String ID_DEVISE = "id_devise";
    public static final String MONTANT_DEVISE = "montant_devise";
    public static final String TAUX_CONVERSION = "taux_conversion";
    public static final String INFO_SUPP = "info_supp";
    public static final String NORME = "norme";

    /**
     * Says which kind of record SOURCE_ID points to. The constant's name is what the constructor
     * stores in SOURCE_TYPE, and getSource uses its model class to load that record; transfert
     * carries no model class.
     */
    public enum SourceRef {
        reglement(LMBReglements.class),
        controle(TiroirCaisseControle.class),
        caisseMove(TiroirCaisseMove.class),
        transfert(null);

        Class<? extends LMBMetaModel> model;

        SourceRef(Class<? extends LMBMetaModel> model) {
            this.model = model;
        }
    }


    public static final String SQL_TABLE = "tiroir_caisses_moves";

    /**
     * Cached currency of the move, filled by the constructor, by a parcel, or lazily by getDevise
     * from ID_DEVISE.
     */
    private LMBDevise devise;
    /**
     * Lazily parsed copy of the details entry of info_supp; setDetails keeps this cache and the
     * column in step.
     */
    private DeviseDetail details;

    public TiroirCaisseMove() {

    }

    /**
     * The drawer id comes from the terminal holder, or is -1 when no drawer is held; onSaved later
     * compares it with the held drawer. The user is the current seller, and a new UUID is
     * generated for each move.
     */
    public TiroirCaisseMove(Long typeId, Long idReglement, String date, long idDevise, BigDecimal amount,
                            Long reglementType, SourceRef sourceRef, Long sourceId) {
        this.setData(ID_TIROIR_CAISSE_MOVE_TYPE, typeId);
        this.setData(ID_TIROIR_CAISSE, TerminalCaisseHolder.getInstance().hasTiroir() ? TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue() : -1L);
        this.setData(DATE, date);
        this.setData(ID_REGLEMENT, idReglement);
        this.setData(ID_REGLEMENT_TYPE, reglementType);
        this.setData(ID_USER, VendeurHolder.getCurrentID());
        this.setData(getUuidCol(), LMBUUID.generateUUID(this));
        this.setData(SOURCE_TYPE, sourceRef.name());
        this.setData(SOURCE_ID, sourceId);
        this.setData(ID_DEVISE, idDevise);

        // With a known currency the amount is rounded HALF_UP to its decimals, so 10.005 in a
        // two-decimal currency becomes 10.01. MONTANT is that value converted into the current
        // currency, while MONTANT_DEVISE keeps the rounded amount in the move's own currency.
        devise = LMBDevise.getByID(idDevise);
        if (devise != null) {
            amount = amount.setScale(devise.getNbDecimals(), RoundingMode.HALF_UP);
            BigDecimal montant = LMBDevise.Convertir(amount, devise, LMBDevise.getCurrentDevise());
            this.setData(MONTANT, montant.toPlainString());
            this.setData(MONTANT_DEVISE, amount.toPlainString());
            this.setData(TAUX_CONVERSION, devise.getTauxChange().toPlainString());
        } else {
            Log_Dev.caisse.w(getClass(), "TiroirCaisseMove", "Devise null. ID : " + idDevise + "\n" +
                    "Value : " + amount.toPlainString() + "\n" + Utils.getLogStack());
            this.setData(MONTANT, amount.toPlainString());
            this.setData(MONTANT_DEVISE, amount.toPlainString());
            this.setData(TAUX_CONVERSION, BigDecimal.ONE.toPlainString());
        }
    }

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
        // Columns written to tiroir_caisses_moves.
        return new String[]{
                ID_TIROIR_CAISSE, ID_TIROIR_CAISSE_MOVE_TYPE, DATE, ID_USER, ID_REGLEMENT_TYPE,
                ID_REGLEMENT, MONTANT, MONTANT_DEVISE, ID_DEVISE,
                TAUX_CONVERSION, INFO_SUPP, getUuidCol(), SOURCE_TYPE, SOURCE_ID
        };

    }

    public static final Parcelable.Creator<TiroirCaisseMove> CREATOR = new Parcelable.Creator<TiroirCaisseMove>() {
        @Override
        public TiroirCaisseMove createFromParcel(Parcel source) {
            return new TiroirCaisseMove(source);
        }

        @Override
        public TiroirCaisseMove[] newArray(int size) {
            return new TiroirCaisseMove[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * After the base fields, the currency and then the details JSON are written; the Parcel
     * constructor reads them back in this same order, so the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(getDevise(), flags);
        dest.writeString(getDeviseDetails().toJson().toString());
    }

    protected TiroirCaisseMove(Parcel in) {
        super(in);
        this.devise = in.readParcelable(LMBDevise.class.getClassLoader());
        this.details = new DeviseDetail(Utils.JSONUtils.getJSONObject(in.readString()));
    }

    @Override
    public String getLmUuid() {
        return getDataAsString(getUuidCol());
    }

    /**
     * Loads the source record by SOURCE_ID through the model class of the source reference.
     */
    public LMBMetaModel getSource() {
        SourceRef sourceRef = getSourceRef();
        return UIFront.getById(sourceRef.model, getDataAsLong(SOURCE_ID));
    }

    /**
     * Any stored value that names no constant is treated as a control.
     */
    public SourceRef getSourceRef() {
        try {
            return SourceRef.valueOf(getDataAsString(SOURCE_TYPE));
        } catch (IllegalArgumentException e) {
            return SourceRef.controle;
        }
    }

    /**
     * Returns false when a cash machine is configured, when the last control was a closing, or,
     * under active legislation, when the move's day of the year differs from today's. A date that
     * fails to parse skips that date check. Otherwise the result is true only if this move has the
     * highest id among moves of the same currency dated at or after the last control.
     */
    public boolean canBeCorrected() {
        GloryMonnayeur gloryMonnayeur = MonnayeurModel.get();
        if (gloryMonnayeur != null) {
            return false;
        }

        TiroirCaisseControle lastControle = CaisseControleUtils.getLastCaisseControle();
        if (lastControle.getControleType() == TiroirCaisseControle.CaisseControleType.fermeture) {
            return false;
        }

        if (Legislation.isActive()) {
            Date moveDate = null;
            try {
                String date = getDate();
                moveDate = LMBDateFormatters.getFormatterForRequest().parse(date);
                if (DateUtils.getDayOfYear(new Date()) != DateUtils.getDayOfYear(moveDate)) {
                    return false;
                }
            } catch (Exception ignored) {
            }
        }

        // Seul le dernier mouvement depuis le dernier contrôle peut être corrigé
        String requestBase = "SELECT MAX(id_tiroir_caisse_move) FROM tiroir_caisses_moves WHERE id_devise = " + getIdDevise() + " AND Datetime(date) >= Datetime('" + lastControle.getDataAsString("date_controle") + "')";

        // Corrections and apports are compared only with cash in and cash out moves. For example,
        // with cash move 12 and card move 13 after the control, cash move 12 is the maximum of the
        // cash moves, so it stays correctable, whereas without this filter 13 would be the maximum
        // and 12 would not be.
        switch (getType()) {
            case correction:
            case apport:
                requestBase = requestBase + " AND id_reglement_type in " + SQLUtils.format(Arrays.asList(ReglementType.getEspeceEntrantID(), ReglementType.getEspeceSortantID()));
                break;
            default:
                break;
        }

        long l = QueryExecutor.rawSelectLong(requestBase);
        return getKeyValue() == l;
    }

    /**
     * Gives an empty string when the type id matches no MOUVEMENT_TYPE. For apport and prelevement
     * the label depends on whether the move came from a control (opening or closing) or not.
     */
    public String getDisplayableType(Resources res) {
        MOUVEMENT_TYPE type = getType();
        if (type == null) {
            return "";
        }
        switch (type) {
            case ouverture:
                return res.getString(R.string.move_type_controle_ouverture);
            case fermeture:
                return res.getString(R.string.move_type_controle_fermeture);
            case erreur:
                return res.getString(R.string.move_type_controle_fond);
            case apport:
                return res.getString(getSourceRef() == SourceRef.controle ? R.string.move_type_apport_ouverture : R.string.move_type_apport_fond);
            case prelevement:
                return res.getString(getSourceRef() == SourceRef.controle ? R.string.move_type_prelevement_fermeture : R.string.move_type_prelevement_fond);
            case correction:
                return res.getString(R.string.move_type_correction_operation);
        }
        return "";
    }

    /**
     * Parsed once from the details key of info_supp and then cached, so later writes to info_supp
     * that bypass setDetails are not seen here.
     */
    public DeviseDetail getDeviseDetails() {
        if (details == null) {
            JSONObject js = GetterUtil.getJson(GetterUtil.getJson(getData(INFO_SUPP)), InfosSuppParams.DETAILS);
            details = new DeviseDetail(js);
        }
        return details;
    }

    /**
     * Updates the cache and writes the same details into info_supp so both stay consistent; a JSON
     * error is printed and the column is still rewritten.
     */
    public void setDetails(DeviseDetail details) {
        this.details = details;
        JSONObject infos = GetterUtil.getJson(getData(INFO_SUPP));
        try {
            infos.put(InfosSuppParams.DETAILS, details.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setData(INFO_SUPP, infos);
    }

    /**
     * Read, change and write back the whole info_supp object, keeping its other keys.
     */
    public void addInfoSupp(String key, Object value) {
        JSONObject infos = GetterUtil.getJson(getData(INFO_SUPP));
        Utils.JSONUtils.put(infos, key, value);
        setData(INFO_SUPP, infos);
    }

    public Object getInfoSupp(String key) {
        JSONObject object = GetterUtil.getJson(getData(INFO_SUPP));
        return Utils.JSONUtils.get(object, key);
    }


    /**
     * Stores the amount counted during a control under controlled_amt in info_supp.
     */
    private void setControlledAmt(BigDecimal bigDecimal) {
        JSONObject infos = GetterUtil.getJson(getData(INFO_SUPP));
        try {
            infos.put(InfosSuppParams.CONTROLLED_AMT, bigDecimal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setData(INFO_SUPP, infos);
    }

    /**
     * Adds a difference to the stored controlled amount; for example 50 with a difference of -2
     * becomes 48.
     */
    public void addEcart(BigDecimal bigDecimal) {
        setControlledAmt(getControlledAmt().add(bigDecimal));
    }

    public BigDecimal getControlledAmt() {
        JSONObject infos = GetterUtil.getJson(getData(INFO_SUPP));
        return GetterUtil.getBigDecimal(infos, InfosSuppParams.CONTROLLED_AMT);
    }

    /**
     * Makes another move the source of this one.
     */
    public void setOperationOrigine(TiroirCaisseMove move) {
        setData(SOURCE_TYPE, SourceRef.caisseMove);
        setData(SOURCE_ID, move.getKeyValue());
    }

    /**
     * Keys used inside the info_supp JSON of a move.
     */
    static class InfosSuppParams {
        static final String DETAILS = "details";
        static final String MOTIF = "motif";
        static final String CONTROLLED_AMT = "controlled_amt";
    }

    public void setMotif(String motif) {
        JSONObject infos = GetterUtil.getJson(getData(INFO_SUPP));

        try {
            infos.put(InfosSuppParams.MOTIF, motif);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setData(INFO_SUPP, infos);
    }

    public String getMotif() {
        JSONObject infos = GetterUtil.getJson(getData(INFO_SUPP));
        return GetterUtil.getString(infos, InfosSuppParams.MOTIF);
    }

    public String getDate() {
        return getDataAsString(DATE);
    }

    public BigDecimal getMontant() {
        return getDataAsBigDecimal(MONTANT);
    }

    public BigDecimal getMontantDevise() {
        return getDataAsBigDecimal(MONTANT_DEVISE);
    }

    public LMBDevise getDevise() {
        if (devise == null) {
            devise = UIFront.getById(LMBDevise.class, getIdDevise());
        }
        return devise;
    }

    /**
     * Contents are updated only for moves of the drawer the terminal currently holds; a move built
     * with no drawer carries -1 and is never applied here.
     */
    @Override
    public void onSaved(long keyValue) {
        if (TerminalCaisseHolder.getInstance().hasTiroir() && getDataAsLong(ID_TIROIR_CAISSE) == TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue()) {
            manageCaisseContenu();
        }
    }

    /**
     * True for apport or prelevement moves.
     */
    public boolean isOperation() {
        return getDataAsLong(ID_TIROIR_CAISSE_MOVE_TYPE) == MOUVEMENT_TYPE.apport.getId() ||
                getDataAsLong(ID_TIROIR_CAISSE_MOVE_TYPE) == MOUVEMENT_TYPE.prelevement.getId();
    }

    public boolean isCorrection() {
        return getDataAsLong(ID_TIROIR_CAISSE_MOVE_TYPE) == MOUVEMENT_TYPE.correction.getId();
    }

    /**
     * Does nothing when both amounts are zero or when no payment type is set. A move that
     * references an origin payment removes that payment's content rows, with the UUID reference
     * taking precedence over the id reference. Otherwise cash moves feed the aggregated cash row,
     * non-cash moves tied to a payment each get their own row, and the rest are merged into one
     * row per drawer, currency and type that is not tied to any payment.
     */
    private void manageCaisseContenu() {
        if (getMontant().compareTo(BigDecimal.ZERO) != 0 || getMontantDevise().compareTo(BigDecimal.ZERO) != 0) {
            long idReglement = getDataAsLong(TiroirCaisseMove.ID_REGLEMENT);
            long idReglementType = getIdReglementType();
            if (idReglementType <= 0) {
                return;
            }
            ReglementType reglementType = ReglementType.get(getIdReglementType());

            JSONObject infoSupp = GetterUtil.getJson(getDataAsString(TiroirCaisseMove.INFO_SUPP));
            //On supprime le contenu lié au règlement d'origine
            if (infoSupp.has("uuid_reglement_origine")) {
                String uuid_reglement_origine = Utils.JSONUtils.getString(infoSupp, "uuid_reglement_origine");
                // The origin payment is found by its UUID first, and its content rows are then
                // deleted by that id.
                String requestGetIdReglementOrigine = "SELECT id_reglement FROM reglements WHERE uuid_reglement = "
                        + DatabaseUtils.sqlEscapeString(uuid_reglement_origine);
                long id_reglement_origine = QueryExecutor.rawSelectLong(requestGetIdReglementOrigine);
                QueryExecutor.rawQuery("DELETE FROM tiroir_caisses_contenu WHERE id_reglement = " + id_reglement_origine);
            } else if (infoSupp.has("id_reglement_origine")) {
                String id_reglement_origine = Utils.JSONUtils.getString(infoSupp, "id_reglement_origine");
                QueryExecutor.rawQuery("DELETE FROM tiroir_caisses_contenu WHERE id_reglement = " + DatabaseUtils.sqlEscapeString(id_reglement_origine));
            } else {
                // This covers cash types, and also payment-linked moves whose type is known but
                // not cash or is not found at all.
                if (idReglement > 0 || (reglementType != null && reglementType.isEspeces())) {
                    if (reglementType != null && reglementType.isEspeces()) {
                        updateContenuCaisseEspece();
                    } else {
                        TiroirCaisseContenu contenu = new TiroirCaisseContenu(this);
                        contenu.addCommentaire(getDeviseDetails().getComment(idReglementType));
                        QueryExecutor.insert(contenu);
                    }
                } else {
                    // Outgoing cash is folded into the incoming cash type so that both directions
                    // land in the same content row.
                    if (idReglementType == ReglementType.getEspeceSortantID()) {
                        idReglementType = ReglementType.getEspeceEntrantID();
                    }
                    // Rows with id_reglement -1 are the ones not tied to a specific payment.
                    String where = "id_tiroir_caisse = " + getDataAsLong(TiroirCaisseMove.ID_TIROIR_CAISSE);
                    where = where + " AND id_devise = " + getDataAsLong(TiroirCaisseMove.ID_DEVISE);
                    where = where + " AND id_reglement_type = " + idReglementType;
                    where = where + " AND id_reglement = -1";
                    LMBSimpleSelect<TiroirCaisseContenu> select = new LMBSimpleSelect<>(TiroirCaisseContenu.class, where);
                    TiroirCaisseContenu contenu = UIFront.get(select, false);
                    // The first move creates the row; later moves add their comment and are
                    // applied to the existing row through updateWithMove.
                    if (contenu == null) {
                        contenu = new TiroirCaisseContenu(this);
                        contenu.addCommentaire(getDeviseDetails().getComment(idReglementType));
                        QueryExecutor.insert(contenu);
                    } else {
                        contenu.addCommentaire(getDeviseDetails().getComment(idReglementType));
                        contenu.updateWithMove(this);
                        QueryExecutor.update(contenu, false);
                    }
                }
            }
        }
    }

    /**
     * Keeps one cash row per drawer and currency, always keyed on the incoming cash type whatever
     * the move's own type, so entries and withdrawals add up in the same row. A new row is forced
     * to that type, and an existing row is updated through updateWithMove, with the amounts before
     * and after logged.
     */
    public void updateContenuCaisseEspece() {
        Long idReglementType = ReglementType.getEspeceEntrantID();
        String where = "id_tiroir_caisse = " + getIdTiroirCaisse();
        where = where + " AND id_devise = " + getIdDevise();
        where = where + " AND id_reglement_type = " + String.valueOf(idReglementType);
        LMBSimpleSelect<TiroirCaisseContenu> select = new LMBSimpleSelect<>(TiroirCaisseContenu.class, where);
        TiroirCaisseContenu contenu = UIFront.get(select, false);

        if (contenu == null) {
            contenu = new TiroirCaisseContenu(this);
            contenu.setData("id_reglement_type", idReglementType);
            QueryExecutor.insert(contenu);
            Log_Dev.caisse.d(getClass(), "updateContenuCaisseEspece", "Ajout d'espèce dans le tiroir caisse, création du contenu " +
                    " / id_devise : " + getIdDevise() + " / montant " + getMontant() + " / montant_devise " + getMontantDevise());
        } else {
            BigDecimal avantMontantContenu = contenu.getMontant();
            BigDecimal avantMontantDeviseContenu = contenu.getMontantDevise();
            contenu.updateWithMove(this);
            QueryExecutor.update(contenu, false);
            Log_Dev.caisse.d(getClass(), "updateContenuCaisseEspece", "Ajout d'espèce dans le tiroir caisse, maj du contenu " +
                    " / id_devise : " + getIdDevise() + " / montant contenu avant " + avantMontantContenu + " / montant contenu après " + contenu.getMontant() +
                    " / montant devise contenu avant " + avantMontantDeviseContenu + " / montant devise contenu après " + contenu.getMontantDevise());
        }
    }

    private long getIdTiroirCaisse() {
        return getDataAsLong(ID_TIROIR_CAISSE);
    }

    @Override
    public String getEvtModelName() {
        return "tiroir_caisse_move";
    }

    public Long getIdDevise() {
        return getDataAsLong(ID_DEVISE);
    }

    public Long getIdReglementType() {
        return getDataAsLong(ID_REGLEMENT_TYPE);
    }

    public String getNorme() {
        return getDataAsString(NORME);
    }

    public void setNorme(Object toJson) {
        setData(NORME, toJson);
    }

    /**
     * Linear search of the type ids; returns null, with a warning, when the stored id matches
     * none.
     */
    public MOUVEMENT_TYPE getType() {
        Long idType = getDataAsLong(ID_TIROIR_CAISSE_MOVE_TYPE);
        for (MOUVEMENT_TYPE type : MOUVEMENT_TYPE.values()) {
            if (type.getId() == idType) {
                return type;
            }
        }
        Log_Dev.caisse.w(TiroirCaisseMove.class, "getType", "idType = " + idType);
        return null;
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_CAISSE_MOVE;
    }

    /**
     * Builds a move at the current time that is not tied to a payment (id -1).
     */
    public static TiroirCaisseMove create(BigDecimal amount, long idDevise, long reglementTypeId,
                                          MOUVEMENT_TYPE type, SourceRef sourceRef, Long sourceId) {
        if (Log_Dev.caisse.i()) {
            Log_Dev.caisse.i(TiroirCaisseMove.class, "create",
                    "Création mouvement " + amount.toPlainString() + " Devise : " + idDevise + " | TYPE = " + type.name());
        }

        // For example, -20 under the incoming cash type is recorded under the outgoing cash type,
        // while the amount stays -20.
        if (reglementTypeId == ReglementType.getEspeceEntrantID() && amount.compareTo(BigDecimal.ZERO) < 0) {
            //Cas d'un montant négatif sur une caisse en espèces
            reglementTypeId = ReglementType.getEspeceSortantID();
        }
        String dateTime = LMBDateFormatters.getFormatterForRequest().format(new Date());

        return new TiroirCaisseMove(type.id, -1L, dateTime, idDevise, amount, reglementTypeId, sourceRef, sourceId);
    }

    /**
     * Builds a move sourced from a control and stores as its controlled amount the control's
     * counted total for that currency and payment type.
     */
    public static TiroirCaisseMove create(BigDecimal amount, MOUVEMENT_TYPE type, TiroirCaisseControle controle, long reglementTypeId, long idDevise) {
        if (Log_Dev.caisse.d()) {
            Log_Dev.caisse.d(TiroirCaisseMove.class, "create", "Création mouvement " + amount.toPlainString() + " Devise : " + idDevise + " | TYPE = " + type.name());
        }
        if (controle == null) {
            Log_Dev.caisse.w(TiroirCaisseMove.class, "create", "TiroirCaisseControle null");
        }

        String dateTime = LMBDateFormatters.getFormatterForRequest().format(new Date());

        TiroirCaisseMove move = new TiroirCaisseMove(type.id, -1L, dateTime, idDevise, amount, reglementTypeId, SourceRef.controle, controle.getKeyValue());
        move.setControlledAmt(controle.getDetailsControlled().getDeviseDetail(idDevise).getTotal(reglementTypeId));
        return move;
    }

    /**
     * Same as the variant above, but it takes the currency object and uses its key.
     */
    public static TiroirCaisseMove create(BigDecimal amount, LMBDevise devise, MOUVEMENT_TYPE type, TiroirCaisseControle controle, long idReglementType) {
        if (Log_Dev.caisse.d()) {
            Log_Dev.caisse.d(TiroirCaisseMove.class, "create", "Création mouvement " + amount.toPlainString() + devise.getSymbole() + " | TYPE = " + type.name());
        }
        if (controle == null) {
            Log_Dev.caisse.w(TiroirCaisseMove.class, "create", "TiroirCaisseControle null");
        }
        if (devise == null) {
            Log_Dev.caisse.w(TiroirCaisseMove.class, "create", "Devise null");
        }

        String dateTime = LMBDateFormatters.getFormatterForRequest().format(new Date());

        TiroirCaisseMove move = new TiroirCaisseMove(type.id, -1L, dateTime, devise.getKeyValue(), amount, idReglementType, SourceRef.controle, controle.getKeyValue());
        move.setControlledAmt(controle.getDetailsControlled().getDeviseDetail(devise.getKeyValue()).getTotal(idReglementType));
        return move;
    }

    /**
     * Copies the payment's id, date, currency amount and type, uses the payment id as the source,
     * and takes info_supp from the payment's extra infos.
     */
    public static TiroirCaisseMove create(LMBReglements reglements, MOUVEMENT_TYPE type, SourceRef sourceRef) {
        TiroirCaisseMove move = new TiroirCaisseMove(type.id, reglements.getKeyValue(), reglements.getDate(),
                reglements.getDevise().getKeyValue(), reglements.getMontantDevise(), reglements.getIdReglementType(), sourceRef, reglements.getKeyValue());
        move.setData(TiroirCaisseMove.INFO_SUPP, reglements.getInfosSupp());
        return move;
    }

    /**
     * The move type, date and amount come from the payment, and info_supp is built from its extras
     * map. The legislation norme is filled in only when legislation is active and a document is
     * given.
     */
    public static TiroirCaisseMove create(LMDocument doc, Reglement reglement) {
        TiroirCaisseMove move = new TiroirCaisseMove(reglement.getIdCaisseMoveType(), reglement.getIdReglement(), reglement.getDateAjoutPayment(),
                reglement.getDevise().getKeyValue(), reglement.getAmountDevise(), reglement.getReglementType().getKeyValue(), SourceRef.reglement, reglement.getIdReglement());
        move.setData(TiroirCaisseMove.ID_REGLEMENT, reglement.getIdReglement());
        move.setData(TiroirCaisseMove.INFO_SUPP, JsonUtils.mapToJSON(reglement.getExtras()));

        if (Legislation.isActive() && doc != null) {
            Legislation.getInstance().initNorme(move, doc);
        }
        return move;
    }

}
