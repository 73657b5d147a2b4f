/*
 * Prints the ticket of a cash drawer movement. initJsonWrapper builds the whole ticket in one
 * pass: the bold centred type, the register, the date, a two-column line with the payment type and
 * amount, and the reason if any, then a cut and end. The other methods give the print record its
 * ids: the movement key and uuid, its drawer id and an empty document reference.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.utils.ColLine;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Ticket d'un mouvement de caisse (apport, prelevement, correction) : son type, la caisse, la
 * date, le mode de reglement et le montant, et le motif s'il y en a un.
 */
public class OperationCaisseWrapper extends LMBWrapper {

    private static final int idVersion = 1;

    private final TiroirCaisseMove move;

    public OperationCaisseWrapper(TiroirCaisseMove move) {
        this.move = move;
    }

    @Override
    public void initJsonWrapper(Context context) {
        // Each call replaces the previous jsonWrapper, so the ticket is rebuilt from scratch.
        jsonWrapper = new JsonWrapper(idVersion, move.getKeyValue(), "OPE");
        jsonWrapper.jumpLine();
        jsonWrapper.addLine(new ColLine(move.getDisplayableType(context.getResources()).toUpperCase(), JsonWrapperReader.TextAlign.CENTER),
                JsonWrapper.PrintModes.MODE_TEXT, JsonWrapper.TextStyle.BOLD);
        jsonWrapper.jumpLine();
        jsonWrapper.addDashLines();
        addTerminalCaisse(context);
        jsonWrapper.addLine(new ColLine(move.getDate(), JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addDashLines();

        // The payment type is looked up by id. When none is found its column stays empty, but the
        // amount is still printed.
        ReglementType reglement = UIFront.getById(new LMBSimpleSelectById<>(ReglementType.class, move.getIdReglementType()));
        List<ColLine> line = new ArrayList<>();
        // A 60/40 split puts the payment label on the left and the amount right-aligned.
        line.add(new ColLine(reglement == null ? "" : reglement.getLibelle(), JsonWrapperReader.TextAlign.LEFT, 60f));
        // Without a currency the base amount is shown; with one, the amount in that currency is
        // shown with the currency.
        line.add(new ColLine(move.getDevise() == null ? LMBPriceDisplay.getDisplayablePriceWithDevise(move.getMontant())
                : LMBPriceDisplay.getDisplayablePriceWithDevise(move.getMontantDevise(), move.getDevise()), JsonWrapperReader.TextAlign.RIGHT, 40f));
        jsonWrapper.addLines(line);

        if (StringUtils.isNotBlank(move.getMotif())) {
            jsonWrapper.addLine(new ColLine(move.getMotif(), JsonWrapperReader.TextAlign.LEFT, true));
        }
        jsonWrapper.jumpLine();
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    @Override
    public void saveInfosImpression(LMBAbstractPrinter printer, boolean forReprint) {
        // The print record is tied to the movement uuid.
        LMBImpression.saveInfosImpression(printer, this, move.getLmUuid(), forReprint, vendeurPrinting);
    }

    @Override
    protected Long getIdTiroirCaisse() {
        return move.getDataAsLong(TiroirCaisseMove.ID_TIROIR_CAISSE);
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.OPERATION;
    }

    @Override
    public String getRefDoc() {
        // A movement has no document reference, so an empty string is returned.
        return "";
    }

    @Override
    public long getIdObjet() {
        return move.getKeyValue();
    }

    @Override
    public String getUuidObjet() {
        return move.getLmUuid();
    }
}
