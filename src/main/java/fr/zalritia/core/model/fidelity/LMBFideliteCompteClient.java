/*
 * Row model of a customer's loyalty account: the programme id, card number, current balance and
 * lifetime total are kept as data fields, and the programme is loaded lazily by id. Point values
 * are stored as plain decimal strings. Reads cut them to the programme's number of decimals, while
 * adds and removes work on the full stored value. A manual grant adds points, attaches the reason
 * as volatile data, then saves and sends the account.
 */
package fr.zalritia.core.model.fidelity;

import android.os.Parcel;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.clients.Client;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * A customer's account in a loyalty programme (fidelite_comptes): its card number, its points and
 * the total of the points ever earned.
 */
public class LMBFideliteCompteClient extends LMBMetaModel {

    public static final String SQL_TABLE = "fidelite_comptes";
    public static final String PRIMARY = "id_fid_compte";
    public static final String ID_CLIENT = "id_client";
    public static final String ID_PROGRAMME = "id_fid_programme";
    public static final String NUMERO = "numero_fidelite";
    public static final String SOLDE = "solde_points";
    public static final String CUMUL = "cumul_points";

    /**
     * Cached programme, not among the getDBModel columns; it is set by the client-and-programme
     * constructor or filled on the first getProgramme call.
     */
    private LMBFideliteProgramme programme;

    public LMBFideliteCompteClient() {
        super();
    }

    public LMBFideliteCompteClient(HashMap<String, Object> datas) {
        super(datas);
    }

    /** A new account of the customer in the programme, with no points. */
    public LMBFideliteCompteClient(Client client, LMBFideliteProgramme programme) {
        super();
        this.programme = programme;
        // Both keys are read directly, so client and programme must be non-null; the balance and
        // total start at "0".
        setData(ID_CLIENT, client.getKeyValue());
        setData(ID_PROGRAMME, programme.getKeyValue());
        setData(SOLDE, "0");
        setData(CUMUL, "0");
    }

    protected LMBFideliteCompteClient(Parcel in) {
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
        return new String[]{PRIMARY, ID_CLIENT, ID_PROGRAMME, NUMERO, SOLDE, CUMUL};
    }

    @Override
    public String getEvtModelName() {
        return "fidelite_compte";
    }

    public long getIdProgramme() {
        return getDataAsLong(ID_PROGRAMME);
    }

    public LMBFideliteProgramme getProgramme() {
        // Looks the programme up via UIFront by the stored id; if that gives null, the lookup runs
        // again on the next call.
        if (programme == null) {
            programme = UIFront.getById(LMBFideliteProgramme.class, getIdProgramme());
        }
        return programme;
    }

    public String getNumeroFideliteProgramme() {
        return getDataAsString(NUMERO);
    }

    public void setNumeroFideliteProgramme(String numero) {
        setData(NUMERO, numero);
    }

    /**
     * Without a programme, points are read with no decimals.
     */
    private int scale() {
        return getProgramme() != null ? getProgramme().getNbDecimals() : 0;
    }

    public BigDecimal getNbFidelityPoints() {
        // RoundingMode.DOWN truncates toward zero. With 2 decimals a stored 12.349 reads as 12.34,
        // and with 0 decimals 12.9 reads as 12.
        return getDataAsBigDecimal(SOLDE).setScale(scale(), RoundingMode.DOWN);
    }

    public BigDecimal getCumulFidelityPoints() {
        return getDataAsBigDecimal(CUMUL).setScale(scale(), RoundingMode.DOWN);
    }

    /** Points earned: they add to the balance and to the total earned. */
    public void addFidelityPoints(BigDecimal points) {
        // Both sums use the untruncated stored values, so fractions below the shown decimals still
        // accumulate.
        setData(SOLDE, getDataAsBigDecimal(SOLDE).add(points).toPlainString());
        setData(CUMUL, getDataAsBigDecimal(CUMUL).add(points).toPlainString());
    }

    /** Points spent. */
    public void removeFidelityPoints(BigDecimal points) {
        // Only the balance drops; the lifetime total keeps counting earned points.
        setData(SOLDE, getDataAsBigDecimal(SOLDE).subtract(points).toPlainString());
    }

    /** Points given by hand by a seller, saved and sent with the reason. */
    public void addFidelityPointsManuallyTo(BigDecimal points, String motif) {
        addFidelityPoints(points);
        // motif is not one of the getDBModel columns; it is set after the points and before
        // saveAndSend so that call can carry it.
        setDataVolatile("motif", motif);
        saveAndSend();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBFideliteCompteClient> CREATOR = new Creator<LMBFideliteCompteClient>() {
        @Override
        public LMBFideliteCompteClient createFromParcel(Parcel in) {
            return new LMBFideliteCompteClient(in);
        }

        @Override
        public LMBFideliteCompteClient[] newArray(int size) {
            return new LMBFideliteCompteClient[size];
        }
    };
}
