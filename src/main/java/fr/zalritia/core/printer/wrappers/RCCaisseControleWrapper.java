/*
 * Builds the printed report of a cash-drawer control into jsonWrapper: a bold centred title from
 * the control type, the drawer, the control date, then one block per counted currency with a line
 * per payment kind and a bold total. A positive currency id limits the body to that currency's
 * block, and any other value prints every block. The remaining overrides identify the printed
 * object by the control's key and uuid and give the drawer id stored in the control's data.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.caisseControle.DeviseDetail;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.utils.ColLine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rapport d'un controle de caisse (ouverture, controle, fermeture) : son type, la caisse, la
 * date, puis pour chaque mode de reglement compte le montant compte, et le total par devise.
 * Avec une devise donnee, seules ses lignes sont imprimees.
 */
public class RCCaisseControleWrapper extends LMBWrapper {

    /**
     * Layout version number passed to every JsonWrapper this class builds.
     */
    private static final int idVersion = 1;

    private final TiroirCaisseControle controle;
    /**
     * Currency filter: only values above zero filter, so the one-argument constructor's -1 means
     * all currencies.
     */
    private final long idDevise;

    public RCCaisseControleWrapper(TiroirCaisseControle controle) {
        this(controle, -1L);
    }

    public RCCaisseControleWrapper(TiroirCaisseControle controle, long idDevise) {
        this.controle = controle;
        this.idDevise = idDevise;
    }

    @Override
    public void initJsonWrapper(Context context) {
        // The control's key identifies the print, tagged "CTRL".
        jsonWrapper = new JsonWrapper(idVersion, controle.getKeyValue(), "CTRL");
        jsonWrapper.jumpLine();
        jsonWrapper.addLine(new ColLine(controle.getControleType().getLib(context).toUpperCase(), JsonWrapperReader.TextAlign.CENTER),
                JsonWrapper.PrintModes.MODE_TEXT, JsonWrapper.TextStyle.BOLD);
        jsonWrapper.jumpLine();
        jsonWrapper.addDashLines();
        addTerminalCaisse(context);
        jsonWrapper.addLine(new ColLine(context.getString(R.string.date_pp, controle.getDataAsString("date_controle")), JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addDashLines();

        // What was counted, by currency then payment kind (the control's own detail).
        for (DeviseDetail deviseDetail : controle.getDetailsControlled().getDeviseDetails()) {
            // With idDevise 2 only the detail whose currency id is 2 is printed; with -1 every
            // detail is printed.
            if (idDevise > 0 && deviseDetail.getIdDevise() != idDevise) {
                continue;
            }
            // Copying into a TreeMap prints the payment kinds in ascending id order, whatever the
            // order of the source map.
            Map<Long, BigDecimal> totals = new TreeMap<>(deviseDetail.getTotals());
            for (Map.Entry<Long, BigDecimal> total : totals.entrySet()) {
                // A payment kind id with no matching row gives a null reglement, so the line
                // prints an empty label but still shows its amount.
                ReglementType reglement = UIFront.getById(new LMBSimpleSelectById<>(ReglementType.class, total.getKey()));
                List<ColLine> line = new ArrayList<>();
                // The 60/40 width split matches the total row in addTotal so the amounts line up.
                line.add(new ColLine(reglement == null ? "" : reglement.getLibelle(), JsonWrapperReader.TextAlign.LEFT, 60f));
                line.add(new ColLine(price(total.getValue(), deviseDetail.getIdDevise()), JsonWrapperReader.TextAlign.RIGHT, 40f));
                jsonWrapper.addLines(line);
            }
            // The total comes from the detail itself and is not summed from the lines printed
            // above.
            addTotal(context, deviseDetail.getIdDevise(), deviseDetail.getTotal());
        }
        jsonWrapper.jumpLine();
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    /**
     * Each currency block ends with a dashed separator, a bold TOTAL row and a blank line, which
     * keeps consecutive currencies apart.
     */
    private void addTotal(Context context, Long devise, BigDecimal total) {
        jsonWrapper.addDashLines();
        List<ColLine> line = new ArrayList<>();
        line.add(new ColLine(context.getString(R.string.total).toUpperCase(), JsonWrapperReader.TextAlign.LEFT, 60f));
        line.add(new ColLine(price(total, devise), JsonWrapperReader.TextAlign.RIGHT, 40f));
        jsonWrapper.addLines(line, JsonWrapper.TextStyle.BOLD);
        jsonWrapper.jumpLine();
    }

    private String price(BigDecimal montant, Long idDevise) {
        // A null currency id, or an id LMBDevise.getByID does not resolve, falls back to the
        // default price formatting.
        LMBDevise devise = idDevise == null ? null : LMBDevise.getByID(idDevise);
        return devise == null ? LMBPriceDisplay.getDisplayablePriceWithDevise(montant) : LMBPriceDisplay.getDisplayablePriceWithDevise(montant, devise);
    }

    @Override
    protected Long getIdTiroirCaisse() {
        // Drawer id read from the control's "id_tiroir_caisse" column.
        return controle.getDataAsLong("id_tiroir_caisse");
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.CaisseControl;
    }

    @Override
    public String getRefDoc() {
        // Controls have no document reference, so an empty string is returned.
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
