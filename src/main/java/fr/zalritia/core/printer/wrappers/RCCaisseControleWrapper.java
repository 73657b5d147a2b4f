package fr.zalritia.core.printer.wrappers;

import android.content.Context;
import android.database.DatabaseUtils;

import fr.zalritia.core.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.utils.ColLine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Rapport d'un controle de caisse (ouverture, controle, fermeture) : son type, la caisse, la
 * date, puis pour chaque mode de reglement compte le montant compte, et le total par devise.
 * Avec une devise donnee, seules ses lignes sont imprimees.
 */
public class RCCaisseControleWrapper extends LMBWrapper {

    private static final int idVersion = 1;

    private final TiroirCaisseControle controle;
    private final long idDevise;

    public RCCaisseControleWrapper(TiroirCaisseControle controle) {
        this(controle, -1L);
    }

    public RCCaisseControleWrapper(TiroirCaisseControle controle, long idDevise) {
        this.controle = controle;
        this.idDevise = idDevise;
    }

    /** Les mouvements enregistres par ce controle, un par mode de reglement et devise. */
    private List<TiroirCaisseMove> getMoves() {
        String sql = "SELECT * FROM " + TiroirCaisseMove.SQL_TABLE
                + " WHERE " + TiroirCaisseMove.SOURCE_TYPE + " = " + DatabaseUtils.sqlEscapeString(TiroirCaisseMove.SourceRef.controle.name())
                + " AND " + TiroirCaisseMove.SOURCE_ID + " = " + controle.getKeyValue();
        if (idDevise > 0) {
            sql += " AND " + TiroirCaisseMove.ID_DEVISE + " = " + idDevise;
        }
        sql += " ORDER BY " + TiroirCaisseMove.ID_DEVISE + ", " + TiroirCaisseMove.ID_REGLEMENT_TYPE;
        List<TiroirCaisseMove> moves = UIFront.getListOf(TiroirCaisseMove.class, sql);
        return moves == null ? new ArrayList<TiroirCaisseMove>() : moves;
    }

    @Override
    public void initJsonWrapper(Context context) {
        jsonWrapper = new JsonWrapper(idVersion, controle.getKeyValue(), "CTRL");
        jsonWrapper.jumpLine();
        jsonWrapper.addLine(new ColLine(controle.getControleType().getLib(context).toUpperCase(), JsonWrapperReader.TextAlign.CENTER),
                JsonWrapper.PrintModes.MODE_TEXT, JsonWrapper.TextStyle.BOLD);
        jsonWrapper.jumpLine();
        jsonWrapper.addDashLines();
        addTerminalCaisse(context);
        jsonWrapper.addLine(new ColLine(context.getString(R.string.date_pp, controle.getDataAsString("date_controle")), JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addDashLines();

        Long currentDevise = null;
        BigDecimal totalDevise = BigDecimal.ZERO;
        for (TiroirCaisseMove move : getMoves()) {
            if (currentDevise != null && !currentDevise.equals(move.getIdDevise())) {
                addTotal(context, currentDevise, totalDevise);
                totalDevise = BigDecimal.ZERO;
            }
            currentDevise = move.getIdDevise();
            BigDecimal montant = move.getMontantDevise();
            totalDevise = totalDevise.add(montant);
            ReglementType reglement = UIFront.getById(new LMBSimpleSelectById<>(ReglementType.class, move.getIdReglementType()));
            List<ColLine> line = new ArrayList<>();
            line.add(new ColLine(reglement == null ? "" : reglement.getLibelle(), JsonWrapperReader.TextAlign.LEFT, 60f));
            line.add(new ColLine(price(montant, currentDevise), JsonWrapperReader.TextAlign.RIGHT, 40f));
            jsonWrapper.addLines(line);
        }
        if (currentDevise != null) {
            addTotal(context, currentDevise, totalDevise);
        }
        jsonWrapper.jumpLine();
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    private void addTotal(Context context, Long devise, BigDecimal total) {
        jsonWrapper.addDashLines();
        List<ColLine> line = new ArrayList<>();
        line.add(new ColLine(context.getString(R.string.total).toUpperCase(), JsonWrapperReader.TextAlign.LEFT, 60f));
        line.add(new ColLine(price(total, devise), JsonWrapperReader.TextAlign.RIGHT, 40f));
        jsonWrapper.addLines(line, JsonWrapper.TextStyle.BOLD);
        jsonWrapper.jumpLine();
    }

    private String price(BigDecimal montant, Long idDevise) {
        LMBDevise devise = idDevise == null ? null : LMBDevise.getByID(idDevise);
        return devise == null ? LMBPriceDisplay.getDisplayablePriceWithDevise(montant) : LMBPriceDisplay.getDisplayablePriceWithDevise(montant, devise);
    }

    @Override
    protected Long getIdTiroirCaisse() {
        return controle.getDataAsLong("id_tiroir_caisse");
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.CaisseControl;
    }

    @Override
    public String getRefDoc() {
        return "";
    }

    @Override
    public long getIdObjet() {
        return controle.getKeyValue();
    }

    @Override
    public String getUuidObjet() {
        return controle.getLmUuid();
    }
}
