/*
 * Builds the printed ticket for a cash drawer movement (apport, correction, prelevement, or any
 * other operation type, which is labelled as a control) as a JsonWrapper of lines. initJsonWrapper
 * drives the layout in a fixed order: a title, then the seller and date header, then one block per
 * cash currency, then one block per run of non-cash moves, then any type-specific references, and
 * finally the cut. Each block shows an opening balance, the operation amount and a final balance.
 * The opening balance comes from one of three sources: control amounts when useMontantControle is
 * set, the supplied totals list when it is non-empty, and otherwise the theoretical totals held by
 * the control. The moves list must not be empty, because the header reads its first move.
 * saveInfosImpression records the print against the operation, or against every move when there is
 * no operation.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.caisse.CaisseReglementDeviseTotal;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.OperationsDeCaisse;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.caisseControle.DeviseDetail;
import fr.zalritia.core.model.caisseControle.MouvementDetail;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseContenu;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes into the jsonWrapper and vendeurPrinting fields inherited from LMBWrapper, and identifies
 * the printed object through baseTiroirCaisseMove.
 */
public class RCCaisseMovesWrapper extends LMBWrapper {
    /**
     * Passed as the first argument of the JsonWrapper built in initJsonWrapper.
     */
    private static final int idVersion = 1;

    /**
     * Supplies opening balances when useMontantControle is true, or when totalDevisesMoves is
     * empty.
     */
    private final ControleDeCaisse controle;
    private final OperationsDeCaisse.OperationType operationType;
    private final TiroirCaisseOperation.TiroirCaisseOperationType tiroirCaisseOperationType;
    /**
     * Read only by addInfosTypeOperation, which runs only when both this field and
     * tiroirCaisseOperationType are non-null.
     */
    private final TiroirCaisseOperation.TiroirCaisseOperationType.Infos tiroirCaisseOperationInfos;
    /**
     * Split into cash moves (incoming or outgoing cash payment type) and all other moves; its
     * first element also supplies the seller and the date, so it must hold at least one move.
     */
    private final List<TiroirCaisseMove> moves;
    /**
     * Per-currency and per-payment-type opening totals; the lookup result is dereferenced
     * directly, so when the list is non-empty it needs an entry for every pair that gets printed.
     */
    private final List<CaisseReglementDeviseTotal> totalDevisesMoves;
    /**
     * Source of the object id, the UUID and the drawer id reported to the base class.
     */
    private final TiroirCaisseMove baseTiroirCaisseMove;
    /**
     * An empty value suppresses the control number line; both secondary constructors pass "".
     */
    private final String numControle;
    /**
     * Set only through the second constructor; when true, opening balances are the control's
     * counted amounts instead of theoretical or supplied totals.
     */
    private boolean useMontantControle = false;
    /**
     * When non-null, print records are saved once against its UUID instead of once per move.
     */
    private final TiroirCaisseOperation operation;

    /**
     * Stores every argument as given; no list is copied or checked here.
     */
    public RCCaisseMovesWrapper(ControleDeCaisse controle, OperationsDeCaisse.OperationType operationType, TiroirCaisseOperation.TiroirCaisseOperationType tiroirCaisseOperationType, TiroirCaisseOperation.TiroirCaisseOperationType.Infos infos,
                                List<CaisseReglementDeviseTotal> totalDevisesMoves, List<TiroirCaisseMove> moves, TiroirCaisseMove baseTiroirCaisseMove, String numControle,
    TiroirCaisseOperation operation) {
        this.controle = controle;
        this.operationType = operationType;
        this.tiroirCaisseOperationType = tiroirCaisseOperationType;
        this.tiroirCaisseOperationInfos = infos;
        this.totalDevisesMoves = totalDevisesMoves;
        this.moves = moves;
        this.baseTiroirCaisseMove = baseTiroirCaisseMove;
        this.numControle = numControle;
        this.operation = operation;
    }

    /**
     * Leaves the operation type and its infos null, so the ticket has no operation type line and
     * no references block, and has no control number.
     */
    public RCCaisseMovesWrapper(ControleDeCaisse controle, OperationsDeCaisse.OperationType operationType, List<CaisseReglementDeviseTotal> totalDevisesMoves, List<TiroirCaisseMove> moves, TiroirCaisseMove baseTiroirCaisseMove, boolean useMontantControle,
                                TiroirCaisseOperation operation) {
        this(controle, operationType, null, null, totalDevisesMoves, moves, baseTiroirCaisseMove, "", operation);
        this.useMontantControle = useMontantControle;
    }

    /**
     * Same as the main constructor but with no control number.
     */
    public RCCaisseMovesWrapper(ControleDeCaisse controle, OperationsDeCaisse.OperationType operationType, TiroirCaisseOperation.TiroirCaisseOperationType tiroirCaisseOperationType, TiroirCaisseOperation.TiroirCaisseOperationType.Infos infos,
                                List<CaisseReglementDeviseTotal> totalDevisesMoves, List<TiroirCaisseMove> moves, TiroirCaisseMove baseTiroirCaisseMove, TiroirCaisseOperation operation) {
        this(controle, operationType, tiroirCaisseOperationType, infos, totalDevisesMoves, moves, baseTiroirCaisseMove, "", operation);
    }

    @Override
    public String getRefDoc() {
        return "";
    }

    @Override
    public void initJsonWrapper(Context context) {
        // Creates a fresh wrapper on every call, so calling this again rebuilds the ticket from
        // scratch instead of appending.
        jsonWrapper = new JsonWrapper(idVersion, -1, "CTRL");
        jsonWrapper.jumpLine();

        // Only these three types get a title; any other type goes straight to the blank line and
        // the dashes.
        switch (operationType){
            case apport:
                jsonWrapper.addLine(
                        new ColLine(context.getResources().getString(R.string.rapport_apport).toUpperCase(), JsonWrapperReader.TextAlign.CENTER),
                        JsonWrapper.PrintModes.MODE_TEXT,
                        JsonWrapper.TextStyle.BOLD);
                break;
            case correction:
                jsonWrapper.addLine(
                        new ColLine(context.getResources().getString(R.string.rapport_correction).toUpperCase(), JsonWrapperReader.TextAlign.CENTER),
                        JsonWrapper.PrintModes.MODE_TEXT,
                        JsonWrapper.TextStyle.BOLD);
                break;
            case prelevement:
                jsonWrapper.addLine(
                        new ColLine(context.getResources().getString(R.string.rapport_prelevement).toUpperCase(), JsonWrapperReader.TextAlign.CENTER),
                        JsonWrapper.PrintModes.MODE_TEXT,
                        JsonWrapper.TextStyle.BOLD);
                break;
            default:
                break;
        }
        jsonWrapper.jumpLine();
        jsonWrapper.addDashLines();
        jsonWrapper.jumpLine();

        // The operation type line appears only when a type was given; the second constructor never
        // gives one.
        if (tiroirCaisseOperationType != null) {
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.caisse_operation_type, tiroirCaisseOperationType.getLibelle(context)), JsonWrapperReader.TextAlign.LEFT));
        }

        addTerminalCaisse(context);
        addVendeurInfo(context);
        jsonWrapper.addDashLines();
        // Cash blocks always print before non-cash blocks, whatever order the moves came in.
        addDetailControleEspeces(context);
        addDetailControleNonEspeces(context);
        jsonWrapper.jumpLine();

        // Both values are required because addInfosTypeOperation reads fields of the infos object
        // for most types.
        if (tiroirCaisseOperationType != null && tiroirCaisseOperationInfos != null) {
            addInfosTypeOperation(context);
            jsonWrapper.jumpLine();
        }

        // The cut is added before end(), so it is the last printable element of the ticket.
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    @Override
    public void saveInfosImpression(LMBAbstractPrinter printer, boolean forReprint) {
        // Either one record keyed on the operation UUID, or one record per move UUID, each with
        // the same printer and reprint flag.
        if (operation != null) {
            LMBImpression.saveInfosImpression(printer, this, operation.getLmUuid(), forReprint, vendeurPrinting);
        }
        else {
            for (TiroirCaisseMove move : moves) {
                LMBImpression.saveInfosImpression(printer, this, move.getLmUuid(), forReprint, vendeurPrinting);
            }
        }
    }

    private void addVendeurInfo(Context context) {
        // The seller of the first move is shown for the whole ticket; the id is inserted into the
        // SQL text as a number.
        String vendeurPseudo = QueryExecutor.rawSelectValue("SELECT pseudo FROM vendeurs WHERE id_vendeur = " + moves.get(0).getDataAsLong("id_user"));
        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.caissier_pp, vendeurPseudo), JsonWrapperReader.TextAlign.LEFT));

        // The control number line appears only for the main constructor with a non-empty value.
        if (!numControle.isEmpty()) {
            String numCtrl = CommonsCore.getResourceString(context, R.string.lmb_caisse_controle_num_controle, numControle);
            jsonWrapper.addLine(new ColLine(numCtrl, JsonWrapperReader.TextAlign.LEFT));
        }

        SimpleDateFormat dateFormat = LMBDateFormatters.getFormatterForRequest();
        // Preset to the current time so that, if the first move's date cannot be parsed, the
        // ticket prints the time of printing instead.
        Date dateMvts = new Date();
        try {
            dateMvts = dateFormat.parse(moves.get(0).getDataAsString("date"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.date_pp, LMBDateDisplay.getDisplayableDateAndTime(dateMvts, false)), JsonWrapperReader.TextAlign.LEFT));
    }


    private void addDetailControleEspeces(Context context) {
        // Collects cash moves together with their distinct currency ids, in the order each
        // currency first appears.
        fr.zalritia.core.printer.wrappers.RCCaisseMovesWrapper.MovesAndDevises especesMouvs = getEspecesMouvs();
        List<Long> devises = especesMouvs.devises;

        // One block per currency; for example, cash moves in currencies 1, 2, 1 give one block for
        // currency 1 holding two moves, then one for currency 2.
        for (Long idDevise : devises) {
            String device = "";
            LMBDevise devise = LMBMetaModel.MetaModelCache.getByID(LMBDevise.class, idDevise);

            switch (this.operationType) {
                case apport:
                    if (devises.size() > 0) {
                        device = CommonsCore.getResourceString(context, R.string.lmb_caisse_apport_esp, devise.getLib(context).toUpperCase());
                    }
                    else {
                        device = CommonsCore.getResourceString(context, R.string.lmb_caisse_apport);
                    }
                    break;
                case correction:
                    if (devises.size() > 0) {
                        device = CommonsCore.getResourceString(context, R.string.lmb_caisse_correction_esp, devise.getLib(context).toUpperCase());
                    }
                    else {
                        device = CommonsCore.getResourceString(context, R.string.lmb_caisse_correction);
                    }
                    break;
                case prelevement:
                    if (devises.size() > 0) {
                        device = CommonsCore.getResourceString(context, R.string.lmb_caisse_prelevement_esp, devise.getLib(context).toUpperCase());
                    }
                    else {
                        device = CommonsCore.getResourceString(context, R.string.lmb_caisse_prelevement);
                    }
                    break;
                default:
                    // Operation types other than the three named ones use the control label with
                    // the currency name.
                    device = CommonsCore.getResourceString(context, R.string.lmb_caisse_controle, devise.getLib(context).toUpperCase());
                    break;
            }

            // Passes only this currency's cash moves, so every move in the block shares one
            // currency.
            addDeviseDetails(context, getMouvsByDevise(especesMouvs.moves, idDevise), device);
        }
    }

    /**
     * Unlike the cash path, grouping here depends on order, so non-adjacent moves with the same
     * key end up in separate blocks.
     */
    private void addDetailControleNonEspeces(Context context) {
        List<TiroirCaisseMove> mouvementsNonEspeces = getNonEspecesMouvs();
        List<List<TiroirCaisseMove>> groupsMouvements = new ArrayList<>();

        // Consecutive moves sharing payment type and currency are printed as one group
        List<TiroirCaisseMove> tmp = new ArrayList<>();
        for (TiroirCaisseMove mouv : mouvementsNonEspeces) {
            // Because every move in tmp shares one key, a match against any of them means the move
            // continues the current group; for example, types A, A, B, A give the groups [A, A],
            // [B], [A].
            TiroirCaisseMove res = getInGroupMouvementDetail(tmp, mouv.getIdReglementType(), mouv.getIdDevise());
            if (res != null) {
                tmp.add(mouv);
            }
            else {
                if (!tmp.isEmpty()) {
                    groupsMouvements.add(tmp);
                    tmp = new ArrayList<>();
                }
                tmp.add(mouv);
            }
        }
        // Always adds the last group, even an empty one when there are no non-cash moves;
        // addDetailControle then prints only a blank line for it.
        groupsMouvements.add(tmp);

        for (List<TiroirCaisseMove> groupMouvement : groupsMouvements) {
            addDetailControle(context, groupMouvement);
        }
    }

    /**
     * Returns the first move in the list with the same payment type and currency, or null when
     * none matches or the list is empty.
     */
    private TiroirCaisseMove getInGroupMouvementDetail(List<TiroirCaisseMove> tmp, long idReglementType, long idDevise) {
        for (TiroirCaisseMove mouvement : tmp) {
            if (mouvement.getIdReglementType() == idReglementType && mouvement.getIdDevise() == idDevise) {
                return mouvement;
            }
        }
        return null;
    }

    /**
     * An empty list prints nothing at all, not even the blank line.
     */
    private void addDeviseDetails(Context context, List<TiroirCaisseMove> mouvements, String libControle) {
        if (mouvements.size() > 0) {
            // The currency of the first move is used for every amount in the block; the caller
            // passes moves of a single currency.
            LMBDevise device = mouvements.get(0).getDevise();

            jsonWrapper.jumpLine();
            jsonWrapper.addLine(new ColLine(libControle, JsonWrapperReader.TextAlign.LEFT), JsonWrapper.PrintModes.MODE_TEXT, JsonWrapper.TextStyle.BOLD);

            for (TiroirCaisseMove mouvementDetail : mouvements) {
                // Prints the denomination breakdown of each move before the dashes and balance
                // lines.
                printDetailsEspeces(mouvementDetail, mouvementDetail.getDeviseDetails());
            }
            jsonWrapper.addDashLines();

            List<ColLine> colLines = new ArrayList<>();
            colLines.add(new ColLine(CommonsCore.getResourceString(context, R.string.solde_initial), JsonWrapperReader.TextAlign.LEFT, 50));
            // Sum of absolute amounts, so both incoming and outgoing cash count positively as the
            // operation amount.
            BigDecimal totalMouvsFormat = getMouvsTotal(mouvements);

            // first is the opening balance and second is the final balance of this currency's
            // cash.
            Pair<BigDecimal, BigDecimal> soldeInitialTheoResult = getSoldeBeforeAfter(device, totalMouvsFormat);

            colLines.add(new ColLine(LMBPriceDisplay.getDisplayablePriceWithDevise(soldeInitialTheoResult.first, device), JsonWrapperReader.TextAlign.RIGHT, 50));
            jsonWrapper.addLines(colLines);

            colLines = new ArrayList<>();
            colLines.add(new ColLine(getLibMontantOpe(context), JsonWrapperReader.TextAlign.LEFT, 50));
            String mouvementStr = LMBPriceDisplay.getDisplayablePriceWithDevise(totalMouvsFormat, device);
            colLines.add(new ColLine(mouvementStr, JsonWrapperReader.TextAlign.RIGHT, 50));
            jsonWrapper.addLines(colLines);

            colLines = new ArrayList<>();
            // The final balance line uses a 70/30 column split, while the two lines above it use
            // 50/50.
            colLines.add(new ColLine(CommonsCore.getResourceString(context, R.string.solde_final), JsonWrapperReader.TextAlign.LEFT, 70));
            String totalTheoFormat = LMBPriceDisplay.getDisplayablePriceWithDevise(soldeInitialTheoResult.second, device);

            colLines.add(new ColLine(totalTheoFormat, JsonWrapperReader.TextAlign.RIGHT, 30));

            // Logs the same three values that appear on the ticket, for cash support.
            Log_Dev.caisse.i(RCCaisseMovesWrapper.class, "addDeviseDetails", "Ticket - Solde initiale : " + soldeInitialTheoResult.first);
            Log_Dev.caisse.i(RCCaisseMovesWrapper.class, "addDeviseDetails", "Ticket - " + getLibMontantOpe(context) + " : " + mouvementStr);
            Log_Dev.caisse.i(RCCaisseMovesWrapper.class, "addDeviseDetails", "Ticket - Solde final : " + soldeInitialTheoResult.second);
            jsonWrapper.addLines(colLines);
        }
    }

    /**
     * The opening balance always uses the incoming cash payment type id, even for outgoing cash
     * moves, so cash balances are read under a single key per currency.
     */
    private Pair<BigDecimal, BigDecimal> getSoldeBeforeAfter(LMBDevise device, BigDecimal totalMouvsFormat) {
        BigDecimal total;
        // Source priority: control amounts first, then the supplied totals when there are any, and
        // otherwise the control's theoretical totals.
        if (useMontantControle) {
            total = controle.getControleReglementType(ReglementType.getEspeceEntrantID()).getTotalByDevise(device.getKeyValue());
        }
        else if (totalDevisesMoves.size() > 0) {
            total = CaisseReglementDeviseTotal.getElementInList(totalDevisesMoves, device.getKeyValue(), ReglementType.getEspeceEntrantID()).getTotal();
        }
        else {
            total = controle.getTheoriqueReglementType(ReglementType.getEspeceEntrantID()).getTotalByDevise(device.getKeyValue());
        }

        BigDecimal soldeFinalTheo;
        // Example: with an opening balance of 100 and moves totalling 30, apport gives 130 and
        // prelevement gives 70, while correction and any other type ignore the arithmetic and take
        // the drawer's current theoretical cash for the currency.
        switch (operationType) {
            case apport:
                soldeFinalTheo = total.add(totalMouvsFormat);
                break;
            case prelevement:
                soldeFinalTheo = total.subtract(totalMouvsFormat);
                break;
            case correction:
            default:
                soldeFinalTheo = TiroirCaisseContenu.getEspecesTheo(device.getKeyValue());
                break;
        }
        return new Pair<>(total, soldeFinalTheo);
    }

    /**
     * Prints one non-cash block: a title from the group's payment type, one line per move, then
     * the opening balance, the operation amount and the final balance.
     */
    private void addDetailControle(Context context, List<TiroirCaisseMove> mouvements) {
        // The blank line is emitted before the empty check, so an empty group still adds one blank
        // line.
        jsonWrapper.jumpLine();

        if (mouvements.size() <= 0) {
            return;
        }

        TiroirCaisseMove mouvement = mouvements.get(0);
        // The payment type and currency of the first move stand for the whole group, since
        // grouping guarantees that every move shares them.
        ReglementType reglement = UIFront.getById(new LMBSimpleSelectById<>(ReglementType.class, mouvement.getIdReglementType()));
        LMBDevise devise = LMBMetaModel.MetaModelCache.getByID(LMBDevise.class, mouvement.getIdDevise());

        String nameWrapper = "";

        switch (this.operationType) {
            case apport:
                nameWrapper = CommonsCore.getResourceString(context, R.string.lmb_caisse_apport, reglement.getLibelle().toUpperCase());
                break;
            case correction:
                nameWrapper = CommonsCore.getResourceString(context, R.string.lmb_caisse_correction, reglement.getLibelle().toUpperCase());
                break;
            case prelevement:
                nameWrapper = CommonsCore.getResourceString(context, R.string.lmb_caisse_prelevement, reglement.getLibelle().toUpperCase());
                break;
            default:
                nameWrapper = CommonsCore.getResourceString(context, R.string.lmb_caisse_controle, reglement.getLibelle().toUpperCase());
                break;
        }

        jsonWrapper.addLine(new ColLine(nameWrapper, JsonWrapperReader.TextAlign.LEFT), JsonWrapper.PrintModes.MODE_TEXT, JsonWrapper.TextStyle.BOLD);

        BigDecimal total = BigDecimal.ZERO;
        for (TiroirCaisseMove mouv : mouvements) {
            List<ColLine> colMouvementList = new ArrayList<>();
            String libPrice = "";

            total = total.add(mouv.getMontant());

            // The operator name falls back to an empty string when the move has no such info; each
            // move is printed as a quantity of 1.
            String nomOperateur = GetterUtil.getString(mouv.getInfoSupp("operateur_reglement"), "");
            libPrice = CommonsCore.getResourceString(context, R.string.qte_x_type_reglement, 1, reglement.getLibelle().toUpperCase(), nomOperateur);
            colMouvementList.add(new ColLine(libPrice, JsonWrapperReader.TextAlign.LEFT, 70));

            // The absolute value prints outgoing moves as positive amounts, followed by the
            // currency symbol.
            String totalPriceStr = LMBPriceDisplay.getDisplayablePrice(mouv.getMontantDevise().abs()) + " " + devise.getSymbole();
            colMouvementList.add(new ColLine(totalPriceStr, JsonWrapperReader.TextAlign.RIGHT, 30));
            jsonWrapper.addLines(colMouvementList);
        }
        jsonWrapper.addDashLines();

        List<ColLine> colSoldeList = new ArrayList<>();
        colSoldeList.add(new ColLine(CommonsCore.getResourceString(context, R.string.solde_initial), JsonWrapperReader.TextAlign.LEFT, 50));

        BigDecimal totalReglement = BigDecimal.ZERO;

        // Same three-source priority as the cash path, but keyed on this group's own payment type
        // instead of the incoming cash type.
        if (useMontantControle) {
            totalReglement = controle.getControleReglementType(mouvement.getIdReglementType()).getTotalByDevise(devise.getKeyValue());
        }
        else if (totalDevisesMoves.size() > 0) {
            totalReglement = CaisseReglementDeviseTotal.getElementInList(totalDevisesMoves, devise.getKeyValue(), mouvement.getIdReglementType()).getTotal();
        }
        else {
            totalReglement = controle.getTheoriqueReglementType(mouvement.getIdReglementType()).getTotalByDevise(devise.getKeyValue());
        }

        String totalReglementStr = LMBPriceDisplay.getDisplayablePriceWithDevise(totalReglement, devise);
        colSoldeList.add(new ColLine(totalReglementStr, JsonWrapperReader.TextAlign.RIGHT, 50));
        jsonWrapper.addLines(colSoldeList);

        List<ColLine> colMontantControle = new ArrayList<>();
        colMontantControle.add(new ColLine(getLibMontantOpe(context), JsonWrapperReader.TextAlign.LEFT, 50));
        BigDecimal totalMouvsFormat = getMouvsTotal(mouvements);
        String totalMouvsFormatStr = LMBPriceDisplay.getDisplayablePriceWithDevise(totalMouvsFormat, devise);
        colMontantControle.add(new ColLine(totalMouvsFormatStr, JsonWrapperReader.TextAlign.RIGHT, 50));
        jsonWrapper.addLines(colMontantControle);

        List<ColLine> colSoldeFinalList = new ArrayList<>();
        colSoldeFinalList.add(new ColLine(CommonsCore.getResourceString(context, R.string.solde_final), JsonWrapperReader.TextAlign.LEFT, 70));

        // Example: an opening balance of 50 and moves totalling 20 give 30 for prelevement; every
        // other type reads the drawer's theoretical amount for this currency and payment type.
        BigDecimal totalTheoReglement = getSoldeFinal(mouvement, totalReglement, totalMouvsFormat);
        String soldeTheo = LMBPriceDisplay.getDisplayablePriceWithDevise(totalTheoReglement, devise);
        colSoldeFinalList.add(new ColLine(soldeTheo, JsonWrapperReader.TextAlign.RIGHT, 30));

        // These log lines carry the cash method's name as their tag, although they describe a
        // non-cash block.
        Log_Dev.caisse.i(RCCaisseMovesWrapper.class, "addDeviseDetails", "Ticket - Solde initiale : " + totalReglement);
        Log_Dev.caisse.i(RCCaisseMovesWrapper.class, "addDeviseDetails", "Ticket - " + getLibMontantOpe(context) + " : " + totalMouvsFormatStr);
        Log_Dev.caisse.i(RCCaisseMovesWrapper.class, "addDeviseDetails", "Ticket - Solde final : " + totalTheoReglement);

        jsonWrapper.addLines(colSoldeFinalList);
    }

    /**
     * Label of the operation amount line, upper-cased; types outside the three named ones get the
     * control amount label.
     */
    private String getLibMontantOpe(Context context) {

        switch (this.operationType) {
            case apport:
                return CommonsCore.getResourceString(context, R.string.montant_apport).toUpperCase();
            case correction:
                return CommonsCore.getResourceString(context, R.string.montant_correction).toUpperCase();
            case prelevement:
                return CommonsCore.getResourceString(context, R.string.montant_preleve).toUpperCase();
            default:
                return CommonsCore.getResourceString(context, R.string.montant_controle).toUpperCase();
        }
    }

    /**
     * For non-cash moves, apport does not add to the opening balance as the cash path does; it
     * shares the drawer lookup with correction and control.
     */
    private BigDecimal getSoldeFinal(TiroirCaisseMove mouvement, BigDecimal totalReglement, BigDecimal total) {
        if (operationType == OperationsDeCaisse.OperationType.prelevement) {
            return totalReglement.subtract(total);
        }
        return TiroirCaisseContenu.getTheo(mouvement.getIdDevise(), mouvement.getIdReglementType());
    }

    /**
     * Adds absolute currency amounts, so moves of -20 and 5 give 25 rather than -15.
     */
    private BigDecimal getMouvsTotal(List<TiroirCaisseMove> mouvements) {
        BigDecimal succ = BigDecimal.ZERO;
        for (TiroirCaisseMove mouv : mouvements) {
            BigDecimal montantDevise = mouv.getMontantDevise().abs();
            succ = succ.add(montantDevise);
        }
        return succ;
    }

    /**
     * A null breakdown prints nothing; otherwise each denomination with a positive quantity gets a
     * line such as "3 x price" on the left and detail.getTotal() on the right.
     */
    private void printDetailsEspeces(TiroirCaisseMove mouvement, DeviseDetail deviseDetails) {
        if (deviseDetails != null) {
            List<MouvementDetail> allMouvs = deviseDetails.getAllMouvs();

            for (MouvementDetail detail : allMouvs) {

                if (detail.qte > 0) {
                    List<ColLine> colLinesDetails = new ArrayList<>();
                    // The unit amount is shown as an absolute value, so outgoing denominations
                    // print as positive.
                    String printDetail = detail.qte + " x " + LMBPriceDisplay.getDisplayablePriceWithDevise(detail.amt.abs(), mouvement.getDevise());
                    colLinesDetails.add(new ColLine(printDetail, JsonWrapperReader.TextAlign.LEFT, 50));
                    String printTotalDetail = LMBPriceDisplay.getDisplayablePriceWithDevise(detail.getTotal(), mouvement.getDevise());
                    colLinesDetails.add(new ColLine(printTotalDetail, JsonWrapperReader.TextAlign.RIGHT, 50));

                    jsonWrapper.addLines(colLinesDetails);
                }
            }
        }
    }

    /**
     * A move is cash when its payment type is either the incoming or the outgoing cash id; each
     * currency id is added to the list only once.
     */
    private MovesAndDevises getEspecesMouvs() {
        MovesAndDevises movements = new MovesAndDevises();
        for (TiroirCaisseMove mouv : moves) {
            if (ReglementType.getEspeceEntrantID() == mouv.getIdReglementType() || ReglementType.getEspeceSortantID() == mouv.getIdReglementType()) {
                movements.addMove(mouv);

                if (!movements.devises.contains((mouv.getIdDevise()))) {
                    movements.addDevise(mouv.getIdDevise());
                }
            }
        }
        return movements;
    }

    /**
     * The exact complement of getEspecesMouvs over the same list, keeping the original order.
     */
    private List<TiroirCaisseMove> getNonEspecesMouvs() {
        List<TiroirCaisseMove> movements = new ArrayList<>();
        for (TiroirCaisseMove mouv : moves) {
            if (ReglementType.getEspeceEntrantID() != mouv.getIdReglementType() && ReglementType.getEspeceSortantID() != mouv.getIdReglementType()) {
                movements.add(mouv);
            }
        }
        return movements;
    }

    /**
     * Filters by currency while keeping the input order; the parameter hides the moves field, so
     * only the list passed in is searched.
     */
    private List<TiroirCaisseMove> getMouvsByDevise(List<TiroirCaisseMove> moves, Long idDevise) {
        List<TiroirCaisseMove> mouvsDevise = new ArrayList<>();
        for (TiroirCaisseMove mouv : moves) {
            if (idDevise.equals(mouv.getIdDevise())) {
                mouvsDevise.add(mouv);
            }
        }
        return mouvsDevise;
    }

    @Override
    protected Long getIdTiroirCaisse() {
        // The drawer id is read from the base move's data, not from the terminal holder.
        return baseTiroirCaisseMove.getDataAsLong("id_tiroir_caisse");
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.OPERATION;
    }

    @Override
    public long getIdObjet() {
        // The id and UUID reported for the print record both come from the base move, whichever
        // constructor was used.
        return baseTiroirCaisseMove.getKeyValue();
    }

    @Override
    public String getUuidObjet() {
        return baseTiroirCaisseMove.getLmUuid();
    }

    /**
     * Prints references specific to the operation type; any type not matched below adds no line.
     */
    private void addInfosTypeOperation(Context context) {
        StringBuilder stringBuilder = new StringBuilder();

        if (tiroirCaisseOperationType == TiroirCaisseOperation.TiroirCaisseOperationType.apport_retrait_bancaire) {
            stringBuilder.append(CommonsCore.getResourceString(context, R.string.reference_retrait))
                    .append(" : ").append(tiroirCaisseOperationInfos.numeroRetrait);
            jsonWrapper.addLine(new ColLine(stringBuilder.toString(), JsonWrapperReader.TextAlign.LEFT));
        }
        else if (tiroirCaisseOperationType == TiroirCaisseOperation.TiroirCaisseOperationType.prelevement_remise_bancaire) {
            stringBuilder.append(CommonsCore.getResourceString(context, R.string.reference_remise))
                    .append(" : ").append(tiroirCaisseOperationInfos.numeroRemise);
            jsonWrapper.addLine(new ColLine(stringBuilder.toString(), JsonWrapperReader.TextAlign.LEFT));

        }
        else if (tiroirCaisseOperationType == TiroirCaisseOperation.TiroirCaisseOperationType.apport_transfert_caisse ||
                tiroirCaisseOperationType == TiroirCaisseOperation.TiroirCaisseOperationType.prelevement_transfert_caisse) {
            String destination = "";
            // For transfers, the destination label depends on the direction: a prelevement uses
            // the drawer's prelevement destination, and anything else uses its apport destination.
            if (operationType == OperationsDeCaisse.OperationType.prelevement) {
                destination = TerminalCaisseHolder.getInstance().getTiroirCaisse().getLibCaissePrelevementDestination();
            }
            else {
                destination = TerminalCaisseHolder.getInstance().getTiroirCaisse().getLibCaisseApportDestination();
            }
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.destinataire_value, destination), JsonWrapperReader.TextAlign.LEFT));

            // The source is always the current terminal's drawer label, whatever the direction of
            // the transfer.
            String provenance = TerminalCaisseHolder.getInstance().getTiroirCaisse().getLib();
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.provenance_value, provenance), JsonWrapperReader.TextAlign.LEFT));

        }
        else if (tiroirCaisseOperationType == TiroirCaisseOperation.TiroirCaisseOperationType.prelevement_achat) {
            stringBuilder.append(CommonsCore.getResourceString(context, R.string.fournisseur))
                    .append(" : ").append(tiroirCaisseOperationInfos.fournisseur);
            jsonWrapper.addLine(new ColLine(stringBuilder.toString(), JsonWrapperReader.TextAlign.LEFT));

            // Purchase tickets print the supplier and the purchase reference as two separate
            // lines.
            String refAchat = CommonsCore.getResourceString(context, R.string.reference) + " : " + tiroirCaisseOperationInfos.refAchat;
            jsonWrapper.addLine(new ColLine(refAchat, JsonWrapperReader.TextAlign.LEFT));

        }
        else if (tiroirCaisseOperationType == TiroirCaisseOperation.TiroirCaisseOperationType.apport_externe ||
                tiroirCaisseOperationType == TiroirCaisseOperation.TiroirCaisseOperationType.prelevement_externe) {
            String commentaire = tiroirCaisseOperationInfos.commentaire;
            // A blank or null comment adds no line at all, so external operations can print
            // nothing in this block.
            if (StringUtils.isNotBlank(commentaire)) {
                stringBuilder.append(CommonsCore.getResourceString(context, R.string.commentaire))
                        .append(" : ").append(commentaire);
                jsonWrapper.addLine(new ColLine(stringBuilder.toString(), JsonWrapperReader.TextAlign.LEFT));
            }
        }
    }

    /**
     * Holds the cash moves in input order together with their distinct currency ids; the caller
     * keeps the ids unique by checking contains before adding.
     */
    private static class MovesAndDevises {
        List<Long> devises = new ArrayList<>();
        List<TiroirCaisseMove> moves = new ArrayList<>();

        void addMove(TiroirCaisseMove mouv) {
            this.moves.add(mouv);
        }

        void addDevise(long idDevise) {
            this.devises.add(idDevise);
        }
    }
}
