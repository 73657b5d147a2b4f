/*
 * Models one payment attached to a sales document: an amount in the app's currency, an amount in a
 * chosen currency, a payment mode from which the payment type is derived, a bar code, a cash
 * drawer id and a free-form map of extras. An instance is built in one of three ways: fresh,
 * taking the terminal's drawer and a new UUID; from a JSON detail through fromJSON, which resolves
 * the mode and hands the object to the type's manager; or from an Android Parcel whose read order
 * mirrors writeToParcel. When the payment is added to a document it inserts a payment row and,
 * unless its mode is outside the till, a drawer move; when it is removed it deletes the rows keyed
 * by its id. Extras hold ticket texts, the payment identity, generosite_client entries and every
 * infos_supp field, and toJSONDetail writes them back as a single infos_supp object.
 */
package fr.zalritia.core.model.payment.reglements;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.caisseControle.LMBTerminalModeOuverture;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.document.DetailObject;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.PartageNoteController;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType;
import fr.zalritia.core.printer.wrappers.LMBGieTicketWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.core.utils.SQLUtils;
import fr.zalritia.core.utils.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reglement extends DetailObject implements  Parcelable, WithBarCode, WithLmUuid {

    /**
     * Keys of the JSON detail built by toJSONDetail and read by the JSON constructor and fromJSON;
     * TICKET_CLIENT, TICKET_MERCHANT, TICKET_SIGNATURE and CODE_BARRE are also looked up in the
     * extras map.
     */
    public static final String REGLEMENT_MODE_LIB = "lib_reglement_mode";
    public static final String REGLEMENT_MODE_ABREV = "abrev_reglement_mode";
    public static final String REGLEMENT_MODE_REF = "ref_reglement_mode";
    public static final String REGLEMENT_MODE_ID = "id_reglement_mode";
    public static final String AMOUNT = "montant";
    public static final String AMOUNT_DEVISE = "montant_devise";
    public static final String DATE_AJOUT_PAYMENT = "date_ajout_payment";
    public static final String REF_REGLEMENT_TYPE = "ref_reglement_type";
    public static final String CODE_BARRE = "code_barre";
    public static final String TICKET_CLIENT = "ticket_client";
    public static final String TICKET_MERCHANT = "ticket_merchant";
    public static final String TICKET_SIGNATURE = "signature";
    public static final String ID_DEVISE = "id_devise";
    public static final String ID_CAISSE_MOVE_TYPE = "id_caisse_move_type";
    public static final String ID_CAISSE_TIROIR = "id_caisse_tiroir";
    public static final String ID_VENDEUR_ANNULATION = "id_vendeur_annulation";
    public static final String ID_REGLEMENT = "id_reglement";
    public static final String OPERATEUR = "operateur";
    public static final String INFOS_SUPP = "infos_supp";
    public static final String CONVERSION_SCALE = "taux_conversion";
    public static final String REF_INTERNE = "ref_interne";

    /**
     * Extras key under which setReglementIdentite stores the identity JSON and from which
     * getReglementIdentity parses it back.
     */
    private static final String REGLEMENT_IDENTITE = "reglements_identite";

    /**
     * Amount in the app's currency; the setter rounds it HALF_UP to DeviseHolder's number of
     * decimals, while the four-argument constructor assigns it as given.
     */
    protected BigDecimal amount;
    protected BigDecimal amountDevise;

    /**
     * -1 means no payment row exists yet; onAddedTo inserts rows only in that case, and
     * onRemovedFrom deletes rows only when the id is positive.
     */
    protected long idReglement = -1;
    protected String dateAjoutPayment = "";
    protected String codeBarre = "";
    /**
     * Kept in step with reglementMode by setReglementMode; its ordinal, or -1 for null, is what
     * travels through the Parcel.
     */
    protected ReglementsTypes reglementsTypes;
    /**
     * Created lazily by getExtras; setExtra never stores blank string values in it.
     */
    private HashMap<String, Object> extras;
    private long idVendeurAnnulation = -1;
    /**
     * -1 when the terminal has no cash drawer; toJSONDetail then leaves the drawer field out.
     */
    private long idTiroirCaisse = -1;
    protected LMBDevise devise;
    /**
     * Resolved lazily from reglementsTypes by getReglementType, then cached.
     */
    private ReglementType reglementType;

    protected ReglementMode reglementMode;
    protected String lmbUuid;

    protected long idCaisseMoveType;
    /**
     * Cached parsed form of the REGLEMENT_IDENTITE extra, filled on first read.
     */
    private ReglementIdentity reglementIdentity;


    /**
     * Assigns a fresh UUID and takes the drawer id from the terminal; a terminal without a drawer
     * logs a warning and keeps -1 instead of failing the construction.
     */
    public Reglement() {
        super();
        LMBUUID.generateUUID(this);
        try {
            idTiroirCaisse = TerminalCaisseHolder.getInstance().getTiroirId();
        } catch (TerminalCaisseHolder.NoTiroirCaisseException e) {
            Log_Dev.caisse.w(Reglement.class, "Reglement", "Pas de tiroir caisse sur le terminal");
            idTiroirCaisse = -1;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change on one side must be
     * mirrored on the other or every later field is read from the wrong place. The UUID comes from
     * the parcel rather than a new generation; idVendeurAnnulation is not carried and falls back
     * to -1, and the identity is rebuilt lazily from extras.
     */
    protected Reglement(Parcel parcel) {
        super();
        amount = (BigDecimal) parcel.readSerializable();
        amountDevise = (BigDecimal) parcel.readSerializable();
        devise = parcel.readParcelable(LMBDevise.class.getClassLoader());
        dateAjoutPayment = parcel.readString();
        codeBarre = parcel.readString();
        // String extras shaped like JSON objects or arrays are turned back into JSON here.
        extras = getExtrasFromParcel((HashMap<String, Object>) parcel.readSerializable());
        idReglement = parcel.readLong();
        reglementMode = ReglementMode.get(parcel.readLong());
        int id = parcel.readInt();
        // -1 restores null; any other value indexes ReglementsTypes.values() by ordinal, so the
        // enum's order must match the one used when the parcel was written.
        reglementsTypes = (id == -1 ? null : ReglementsTypes.values()[id]);
        reglementType = (ReglementType) parcel.readParcelable(ReglementType.class.getClassLoader());
        lmbUuid = parcel.readString();
        idCaisseMoveType = parcel.readLong();
        idTiroirCaisse = parcel.readLong();
    }

    /**
     * Rebuilds a stored payment from its JSON detail using a mode chosen by the caller, usually
     * fromJSON. Amounts pass through the rounding setters, infos_supp entries become extras, and
     * the UUID is read from the uuid column, falling back to uuid_reglement; a blank value leaves
     * lmbUuid as it was.
     */
    public Reglement(ReglementMode reglementMode, JSONObject obj) {
        super(obj);
        idTiroirCaisse = GetterUtil.getLong(obj, ID_CAISSE_TIROIR);
        idReglement = GetterUtil.getLong(obj, ID_REGLEMENT);
        setAmount(GetterUtil.getBigDecimal(obj, AMOUNT));
        setAmountDevise(GetterUtil.getBigDecimal(obj, AMOUNT_DEVISE));
        setDevise(LMBDevise.getByID(GetterUtil.getLong(obj, ID_DEVISE)));
        setCodeBarre(obj.optString(CODE_BARRE));
        setIdCaisseMoveType(GetterUtil.getLong(obj, ID_CAISSE_MOVE_TYPE));
        setInfoSupp(GetterUtil.getJson(obj, INFOS_SUPP));
        setDateAjoutPayment(GetterUtil.getString(obj, DATE_AJOUT_PAYMENT, ""));
        saveLmUuidToDB(GetterUtil.getString(obj, getUuidCol(), GetterUtil.getString(obj, "uuid_reglement", "")));
        // A missing cancelling seller defaults to -1, which toJSONDetail skips.
        idVendeurAnnulation = GetterUtil.getLong(obj, ID_VENDEUR_ANNULATION, -1L);
        // Set last so that reglementsTypes is derived from the given mode.
        setReglementMode(reglementMode);
    }

    public long getIdReglement() {
        return idReglement;
    }

    public void setIdReglement(long idReglement) {
        this.idReglement = idReglement;
    }

    /**
     * Uses the same amount for both fields, in the current currency.
     */
    public Reglement(ReglementMode reglementMode, BigDecimal amount) {
        this(reglementMode, amount, amount, LMBDevise.getCurrentDevise());
    }

    /**
     * Through this() it gets a new UUID and the terminal's drawer, and its move type is set to the
     * regular payment move. Both amounts are stored as given, without the setters' rounding.
     */
    public Reglement(ReglementMode reglementMode, BigDecimal amount, BigDecimal amountDevise, LMBDevise devise) {
        this();
        this.amount = amount;
        this.amountDevise = amountDevise;
        this.devise = devise;
        setIdCaisseMoveType(TiroirCaisseMoveType.MOUVEMENT_TYPE.reglement.getId());
        setReglementMode(reglementMode);
    }

    public void setIdTiroirCaisse(long idTiroirCaisse) {
        this.idTiroirCaisse = idTiroirCaisse;
    }

    public long getIdTiroirCaisse() {
        return idTiroirCaisse;
    }

    /**
     * Also overwrites reglementsTypes from the mode's type, so the mode must not be null; the
     * cached reglementType is left unchanged.
     */
    public void setReglementMode(ReglementMode reglementMode) {
        this.reglementMode = reglementMode;
        this.reglementsTypes = reglementMode.getReglementType().getReglementTypes();
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        // Example: with 2 decimals, 10.005 becomes 10.01 and 10.004 becomes 10.00. A null amount
        // throws.
        this.amount = amount.setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP);
    }

    /**
     * Same HALF_UP rounding to the app's decimals as setAmount.
     */
    public void setAmountDevise(@Nonnull BigDecimal amountDevise) {
        this.amountDevise = amountDevise.setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP);
    }

    public LMBDevise getDevise() {
        return this.devise;
    }

    public void setDevise(LMBDevise devise) {
        this.devise = devise;
    }

    public void setIdCaisseMoveType(Long idTiroirMoveType) {
        this.idCaisseMoveType = idTiroirMoveType;
    }


    /**
     * Appends the share count to the mode label; for example, a label of CB and a count of 3 give
     * "CB 3".
     */
    public String getDisplayableLib(Activity context, int nombrePartage) {
        return getLibelle() + " " + GetterUtil.getString(Integer.valueOf(nombrePartage));
    }

    public long getIdCaisseMoveType() {
        return idCaisseMoveType;
    }

    /**
     * Rounds up (CEILING) on read, whereas the setter rounds HALF_UP: with 2 decimals, a stored
     * 1.231 reads as 1.24. Values set through setAmountDevise already have that scale, so this
     * matters mostly for values assigned by the constructor. Null stays null.
     */
    public BigDecimal getAmountDevise() {
        return (amountDevise == null ? null : amountDevise.setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.CEILING));
    }

    public String getDateAjoutPayment() {
        return dateAjoutPayment;
    }

    /**
     * Parses the add date with the request formatter; an empty or malformed date prints a stack
     * trace and gives null.
     */
    public Date getDate() {
        try {
            return LMBDateFormatters.getFormatterForRequest().parse(getDateAjoutPayment());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setDateAjoutPayment(String dateAjoutPayment) {
        this.dateAjoutPayment = dateAjoutPayment;
    }

    public void setVendeurAnnulation(long idVendeur) {
        this.idVendeurAnnulation = idVendeur;
    }

    /**
     * Copies each infos_supp entry into extras through setExtra, so keys are trimmed and blank
     * strings are dropped.
     */
    public void setInfoSupp(JSONObject infosSupp) {
        Map<String, Object> map = JsonUtils.jsonToMap(infosSupp);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            setExtra(entry.getKey(), entry.getValue());
        }
    }

    public String getReglementIdGL() {
        return "1000";
    }

    /**
     * Ticket texts are read from extras, where infos_supp or setExtra put them; a missing key goes
     * through GetterUtil.getString.
     */
    public String getTicketSignature() {
        return GetterUtil.getString(getExtras(), TICKET_SIGNATURE);
    }


    public String getTicketClient() {
        return GetterUtil.getString(getExtras(), TICKET_CLIENT);
    }

    public String getTicketMerchant() {
        return GetterUtil.getString(getExtras(), TICKET_MERCHANT);
    }

    /**
     * Looked up by the enum constant's name on the first call, then cached; this needs
     * reglementsTypes to be set, which setReglementMode guarantees.
     */
    public ReglementType getReglementType() {
        if (reglementType == null) {
            reglementType = ReglementType.get(reglementsTypes.name());
        }
        return reglementType;
    }

    /**
     * Goes through the cached ReglementType rather than reading the reglementsTypes field
     * directly.
     */
    public ReglementsTypes getReglementsTypes() {
        return getReglementType().getReglementTypes();
    }

    public ReglementMode getReglementMode() {
        return this.reglementMode;
    }

    public String getRefReglementType() {
        return getReglementType().getRefReglementType();
    }

    public String getLibelle() {
        return getReglementMode().getLibelle();
    }

    public String getAbrev() {
        return getReglementType().getAbrev();
    }

    public boolean isRemovableFromReglements() {
        return getReglementMode().isRemovableFromReglements();
    }

    /**
     * Inserts the payment row and drawer move only when this payment has no id yet, so re-adding a
     * payment that already has an id creates no duplicate rows; the document is notified in both
     * cases.
     */
    public void onAddedTo(LMDocument document) {
        Log_Dev.reglement.d(Reglement.class, "onAddedTo", "DocumentID : " + document.getKeyValue() + " - " + toJSONDetail());
        if (idReglement == -1) {
            idReglement = initCaisseMouvement(document, this);
        } else {
            Log_Dev.reglement.w(Reglement.class, "onAddedTo", "Pas de initCaisseMouvement car idReglement = " + idReglement);
        }

        document.onReglementAdded(this);
    }

    /**
     * Payments never saved (id -1 or 0) are ignored. Otherwise the payment row, its drawer moves
     * and its drawer contents are deleted by id, and only then is the note-sharing controller
     * told.
     */
    public void onRemovedFrom(LMDocument document) {
        if (idReglement <= 0) {
            return;
        }

        QueryExecutor.rawQuery("DELETE FROM reglements WHERE id_reglement = " + idReglement);
        QueryExecutor.rawQuery("DELETE FROM tiroir_caisses_moves WHERE id_reglement = " + idReglement);
        QueryExecutor.rawQuery("DELETE FROM tiroir_caisses_contenu WHERE id_reglement = " + idReglement);
        PartageNoteController.OnReglementRemovedFromDocument(document, this);
    }

    /**
     * Generates a bar code at validation only when none is set; an existing code is kept.
     */
    public void onDocumentValidated(){
        if(codeBarre == null || codeBarre.isEmpty() ){
            setCodeBarre(CodeBarreManager.generateBarCode(this));
        }
    }

    /**
     * Blank strings are dropped rather than stored and the key is trimmed, so "a " and "a" name
     * one entry; null values are stored as null.
     */
    public void setExtra(String key, Object value) {
        if (value instanceof String && StringUtils.isBlank((String) value)) {
            return;
        }
        getExtras().put(key.trim(), value);
    }

    public HashMap<String, Object> getExtras() {
        if (extras == null) {
            extras = new HashMap<>();
        }
        return extras;
    }

    /**
     * Trims the key the same way setExtra does.
     */
    public Object getExtra(String key) {
        return getExtras().get(key.trim());
    }

    /**
     * Each entry goes through setExtra, so the same filtering applies; existing keys that are
     * absent from the map remain.
     */
    public void setExtras(Map<String, ? extends Object> map) {
        for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
            setExtra(entry.getKey(), entry.getValue());
        }
    }


    /**
     * True only for a present, non-null value that, if it is a string, is not blank.
     */
    public boolean hasExtra(String key) {
        if (!getExtras().containsKey(key)) {
            return false;
        }
        Object o = getExtra(key);
        if (o == null) {
            return false;
        }
        if (o instanceof String) {
            return StringUtils.isNotBlank((String) o);
        }
        return true;
    }

    public boolean isEntrant() {
        return getReglementType().isEntrant();
    }

    /**
     * True when either ticket text is non-blank.
     */
    public boolean hasTicketGIE() {
        return StringUtils.isNotBlank(getTicketClient()) || StringUtils.isNotBlank(getTicketMerchant());
    }

    /**
     * The client ticket wrapper comes before the merchant one; an empty list means neither ticket
     * has text.
     */
    public List<LMBGieTicketWrapper> getGieWrappers(Context context) {
        List<LMBGieTicketWrapper> list = new ArrayList<>();

        if (StringUtils.isNotBlank(getTicketClient())) {
            list.add(new LMBGieTicketWrapper.GieTicketClientWrapper(this));
        }
        if (StringUtils.isNotBlank(getTicketMerchant())) {
            list.add(new LMBGieTicketWrapper.GieTicketMerchantWrapper(context, this));
        }
        return list;
    }

    /**
     * Android's entry point for unparcelling; it delegates to the Parcel constructor.
     */
    public static final Creator<Reglement> CREATOR = new Creator<Reglement>() {
        @Override
        public Reglement createFromParcel(Parcel parcel) {
            return new Reglement(parcel);
        }

        @Override
        public Reglement[] newArray(int i) {
            return new Reglement[i];
        }
    };

    /**
     * Always zero for this base type.
     */
    public BigDecimal getAmountTropPercu() {
        return BigDecimal.ZERO;
    }

    /**
     * Any exception stops filling, is logged, and returns what was built so far. A null devise
     * leaves out only the currency fields. The amount uses the app's decimals, the
     * currency amount uses the currency's own decimals. The drawer id is written only when 0 or
     * above, and the cancelling seller only when positive.
     */
    public JSONObject toJSONDetail() {
        JSONObject infosComplementaires = new JSONObject();
        try {
            // The type name written here is what fromJSON reads back as ref_reglement_type when no
            // usable mode id is present.
            infosComplementaires.put(REF_REGLEMENT_TYPE, reglementsTypes.name());
            // Rounds again even though the setter already did, so amounts assigned by the
            // constructor also get the app's scale here.
            infosComplementaires.put(AMOUNT, getAmount().setScale(DeviseHolder.getNbDeviseDecimals(), RoundingMode.HALF_UP).toPlainString());
            if (amountDevise != null && devise != null) {
                // Example: for a currency with 0 decimals, 12.50 becomes 13.
                infosComplementaires.put(AMOUNT_DEVISE, amountDevise.setScale(devise.getNbDecimals(), RoundingMode.HALF_UP).toPlainString());
            }
            if (devise != null) {
                infosComplementaires.put(ID_DEVISE, devise.getKeyValue());
                infosComplementaires.put(CONVERSION_SCALE, devise.getTauxChange());
            }
            infosComplementaires.put(DATE_AJOUT_PAYMENT, this.dateAjoutPayment);
            infosComplementaires.put(CODE_BARRE, getCodeBarre());
            // The mode id lets fromJSON look the mode up directly on reload.
            infosComplementaires.put(REGLEMENT_MODE_ID, reglementMode.getKeyValue());
            infosComplementaires.put(ID_CAISSE_MOVE_TYPE, idCaisseMoveType);
            infosComplementaires.put(REGLEMENT_MODE_LIB, reglementMode.getLibelle());
            infosComplementaires.put(REGLEMENT_MODE_ABREV, reglementMode.getAbrev());
            if (reglementMode.getRefReglementMode() != null) {
                infosComplementaires.put(REGLEMENT_MODE_REF, reglementMode.getRefReglementMode().name());
            }
            // The key name comes from getUuidCol, which is the key the JSON constructor reads
            // first.
            infosComplementaires.put(getUuidCol(), getLmUuid());

            infosComplementaires.put(ID_REGLEMENT, idReglement);
            if (idTiroirCaisse >= 0) {
                infosComplementaires.put(ID_CAISSE_TIROIR, idTiroirCaisse);
            }
            // Extras are nested as one infos_supp object, which the JSON constructor spreads back
            // into extras through setInfoSupp.
            if (!getExtras().isEmpty()) {
                JSONObjectParcelable infosSp = new JSONObjectParcelable(getExtras());
                try {
                    infosComplementaires.put(INFOS_SUPP, infosSp);
                } catch (JSONException ignore) {
                }
            }
            if (idVendeurAnnulation > 0) {
                infosComplementaires.put(ID_VENDEUR_ANNULATION, idVendeurAnnulation);
            }
        } catch (Exception e) {
            Log_Dev.reglement.w(Reglement.class, "toJSONDetail", "Detail incomplet : " + e);
        }
        return infosComplementaires;
    }

    /**
     * Chooses the payment mode, then lets the type's manager build the instance. A positive mode
     * id is used directly. Otherwise the mode reference is mapped by ReglementsMigration; if that
     * gives nothing, ref_reglement_type is used instead, and a mode of the resulting type is
     * looked up among the modes open on the terminal. When neither reference is present, or when
     * anything throws, it falls back to cb_entrant and the mode whose abbreviation is CB.
     */
    public static Reglement fromJSON(JSONObject object) {
        ReglementMode reglementMode;
        ReglementsTypes reglementsTypes;

        if (object.has(REGLEMENT_MODE_ID) && GetterUtil.getLong(object, REGLEMENT_MODE_ID) > 0) {
            long idReglementMode = GetterUtil.getLong(object, REGLEMENT_MODE_ID);
            reglementMode = ReglementMode.get(idReglementMode);
            reglementsTypes = reglementMode.getReglementTypes();
        } else {
            try {
                ReglementType rt = ReglementsMigration.get(GetterUtil.getString(object, REGLEMENT_MODE_REF));
                LMBTerminalModeOuverture current = TerminalCaisseHolder.getInstance().getTerminalModeOuverture();
                List<Long> ids = new ArrayList<>();
                for (ReglementMode reg : current.getListModesReglements()) {
                    ids.add(reg.getKeyValue());
                }
                // Limits the lookups below to the modes allowed by the terminal's current opening
                // mode.
                String restriction = " AND id_reglement_mode IN " + SQLUtils.format(ids);
                if (rt == null) {
                    String ref_reglement_type = GetterUtil.getString(object, REF_REGLEMENT_TYPE);
                    ReglementType type = ReglementType.get(ref_reglement_type);
                    if (ref_reglement_type != null) {
                        reglementMode = UIFront.get(new LMBSimpleSelect<>(ReglementMode.class,
                                "id_reglement_type = " + type.getKeyValue() + restriction), false);
                        reglementsTypes = ReglementsTypes.valueOf(type.getRefReglementType());
                    } else {
                        reglementsTypes = ReglementsTypes.cb_entrant;
                        // This fallback selects by abbreviation only, without the terminal
                        // restriction.
                        reglementMode = UIFront.get(new LMBSimpleSelect<>(ReglementMode.class,
                                "abrev like 'CB'"), false);
                    }
                } else {
                    reglementsTypes = ReglementsTypes.valueOf(rt.getRefReglementType());
                    reglementMode = UIFront.get(new LMBSimpleSelect<>(ReglementMode.class,
                            "id_reglement_type = " + rt.getKeyValue() + restriction), false);
                }
            } catch (Exception e) {
                reglementsTypes = ReglementsTypes.cb_entrant;
                reglementMode = UIFront.get(new LMBSimpleSelect<>(ReglementMode.class,
                        "abrev like 'CB'"), false);
            }
        }

        // The chosen type's manager builds the instance from the selected mode and the full JSON
        // object.
        return reglementsTypes.reglementManager.getReglement(reglementMode, object);
    }


    public void deleteTropPercu() {
    }

    public boolean isConfirmationRequiseTropPercu() {
        return false;
    }

    /**
     * Inserts the payment row and stores its new id on the payment before the drawer move is
     * created from that payment. A payment whose mode is outside the till gets no drawer move.
     * Returns the key of the inserted row object.
     */
    public static Long initCaisseMouvement(LMDocument document, Reglement reglement) {

        LMBReglements lmbReglements = new LMBReglements(document, reglement);
        reglement.setIdReglement(QueryExecutor.insert(lmbReglements));
        if (!reglement.getReglementMode().isHorsCaisse()) {
            QueryExecutor.insert(TiroirCaisseMove.create(document, reglement));
        }
        return lmbReglements.getKeyValue();
    }

    @Override
    public String toString() {
        // reglementMode must be set, since its label is read here.
        return "Reglement{" +
                "idReglement=" + idReglement +
                ", amount=" + amount +
                ", dateAjoutPayment='" + dateAjoutPayment + '\'' +
                ", codeBarre='" + codeBarre + '\'' +
                ", reglementMode=" + reglementMode.getLibelle() +
                ", idTiroirCaisse=" + idTiroirCaisse +
                '}';
    }

    //--------------------------------------------------------------------------------------------
    // WithBarCode
    //--------------------------------------------------------------------------------------------
    @Override
    public void setCodeBarre(String codeBarre) {
        this.codeBarre = codeBarre;
    }

    @Override
    public String getBarCodeColName() {
        return CODE_BARRE;
    }

    @Override
    public String getBarCodeType() {
        return LMBCodeBarreIndex.CodeBarreTypes.rgm.type;
    }

    @Override
    public String getIdBarCode() {
        return LMBCodeBarreIndex.CodeBarreTypes.rgm.id;
    }

    /**
     * When the field is blank and extras hold a code_barre, that value is copied into the field
     * and returned from then on.
     */
    @Override
    public String getCodeBarre() {
        if(StringUtils.isBlank(codeBarre)
                && hasExtra(CODE_BARRE)){
            codeBarre = (String) getExtra(CODE_BARRE);
        }
        return codeBarre;
    }

    /**
     * Parsed from extras on the first call and cached; null when no identity was stored.
     */
    public ReglementIdentity getReglementIdentity() {
        if (reglementIdentity == null && getExtras().containsKey(REGLEMENT_IDENTITE)) {
            reglementIdentity = ReglementIdentity.fromJson(GetterUtil.getJson(getExtras().get(REGLEMENT_IDENTITE)));
        }
        return reglementIdentity;
    }

    /**
     * Keeps both the object and its JSON form in extras, so the identity survives toJSONDetail and
     * parcelling; identite must not be null.
     */
    public void setReglementIdentite(ReglementIdentity identite) {
        reglementIdentity = identite;
        setExtra(REGLEMENT_IDENTITE, identite.toJson());
    }

    //--------------------------------------------------------------------------------------------
    // Fin WithBarCode
    //--------------------------------------------------------------------------------------------

    @Override
    protected int getCurrentVersion() {
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor exactly. reglementMode must be non-null
     * because only its key is written; the mode is looked up again by that key on read.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeSerializable(amount);
        parcel.writeSerializable(amountDevise);
        parcel.writeParcelable(devise, i);
        parcel.writeString(dateAjoutPayment);
        parcel.writeString(codeBarre);
        parcel.writeSerializable(getExtrasSerializable());
        parcel.writeLong(idReglement);
        parcel.writeLong(reglementMode.getKeyValue());
        parcel.writeInt((reglementsTypes == null ? -1 : reglementsTypes.ordinal()));
        parcel.writeParcelable(reglementType, i);
        parcel.writeString(lmbUuid);
        parcel.writeLong(idCaisseMoveType);
        parcel.writeLong(idTiroirCaisse);
    }

    /**
     * Works on a copy, so the live extras are untouched; each non-Serializable value in the copy
     * is replaced by the result of Utils.getSerializable.
     */
    private HashMap<String, Object> getExtrasSerializable() {
        HashMap<String, Object> clone = new HashMap<>(getExtras());
        for (String key : clone.keySet()) {
            Object value = clone.get(key);
            if (!(value instanceof Serializable)) {
                clone.put(key, Utils.getSerializable(value));
            }
        }
        return clone;
    }

    /**
     * Replaces, in place, string values shaped like {...} or [...] with parsed JSON; for example,
     * '{"a":1}' becomes a JSONObject. Strings that fail to parse stay strings.
     */
    private HashMap<String, Object> getExtrasFromParcel(HashMap<String, Object> extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                String value_s = (String) value;
                if (value_s.startsWith("{") && value_s.endsWith("}")) { // Possiblement un JSONObject
                    try {
                        extras.put(key, new JSONObject(value_s));
                    } catch (Exception ignored) {
                    }
                }
                if (value_s.startsWith("[") && value_s.endsWith("]")) { // Possiblement un JSONArray
                    try {
                        extras.put(key, new JSONArray(value_s));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return extras;
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_RGM;
    }

    @Override
    public String getLmUuidFromDB() {
        return lmbUuid;
    }

    @Override
    public String getLmUuidFromData() {
        return lmbUuid;
    }

    /**
     * Blank values are ignored, so an existing UUID is never cleared here.
     */
    @Override
    public void saveLmUuidToDB(String lmUuid) {
        if (StringUtils.isNotBlank(lmUuid)) {
            this.lmbUuid = lmUuid;
        }
    }

    /**
     * Generates a new UUID and keeps it, replacing the previous one.
     */
    @Override
    public String recreateUuidLm() {
        lmbUuid = LMBUUID.generateUUID(this);
        return lmbUuid;
    }

    public String getRefForNF(Context context) {
        // Pas de référence particulière, à redéfinir dans les sous classes si besoin
        return "";
    }

    /**
     * Delegates the decision to the payment type, passing this payment.
     */
    public boolean isRelatedToClient() {
        return getReglementsTypes().isRelatedToClient(this);
    }

    /**
     * Reads the generosite_client extra as a JSON array and keeps only non-empty objects; returns
     * an empty list when the extra is absent, null or blank.
     */
    public List<GenerositeClient> getGenerositesClient() {
        if (hasExtra("generosite_client")) {
            List<GenerositeClient> generosites = new ArrayList<>();
            JSONArray array = GetterUtil.getJsonArray(getExtra("generosite_client"));
            for (int o = 0; o < array.length(); o++) {
                JSONObject jsonObject = fr.zalritia.tpe.utils.Utils.JSONUtils.getJSONObject(array, o);
                if (jsonObject.length() > 0) {
                    generosites.add(new GenerositeClient(jsonObject));
                }
            }
            return generosites;
        }
        return new ArrayList<>();
    }

    /**
     * One entry of the generosite_client array: an amount and an operateur value, each read from
     * its JSON field as a string and then converted.
     */
    public static final class GenerositeClient {

        private BigDecimal montant;
        private String operateur;

        public GenerositeClient(JSONObject o) {
            this.montant = GetterUtil.getBigDecimal(fr.zalritia.tpe.utils.Utils.JSONUtils.getString(o, "montant"));
            this.operateur = GetterUtil.getString(fr.zalritia.tpe.utils.Utils.JSONUtils.getString(o, "operateur"));
        }

        public BigDecimal getMontant() {
            return montant;
        }

        public String getOperateur() {
            return operateur;
        }

        /**
         * Sums the amounts of all entries and gives zero when there are none; for example, 1.50
         * and 2.00 give 3.50.
         */
        public static BigDecimal getMontantTotal(Reglement reglement) {
            BigDecimal total = BigDecimal.ZERO;
            for (GenerositeClient generositeClient : reglement.getGenerositesClient()) {
                total = total.add(generositeClient.getMontant());
            }
            return total;
        }

        /**
         * Returns the operateur of the first entry only, or an empty string when there are no
         * entries.
         */
        public static String getOperateur(Reglement reglement) {
            String operateur = "";
            for (GenerositeClient generositeClient : reglement.getGenerositesClient()) {
                operateur = generositeClient.getOperateur();
                break;
            }
            return operateur;
        }

    }

}
