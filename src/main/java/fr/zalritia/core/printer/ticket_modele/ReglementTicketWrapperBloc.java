/*
 * Turns a document's payments into text lines on a JsonWrapper for a printed ticket. manageParams
 * reads the size and bold params into a style list that nearly every added line is drawn with, and
 * toJson writes the same two keys back. manageJSONWrapper takes the payments from a
 * ModelParamNoteFrais param or from the document, replaces each cash payment by its inner
 * payments, and sends each one to a display routine chosen by its concrete type. Card, cheque and
 * returned-cheque details are printed after each payment, then a linked-payments total when it is
 * non-zero. formatString and isSpaceBeforeDevise are overridable hooks that leave amounts as they
 * are here.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.model.payment.reglements.ReglementCard;
import fr.zalritia.core.model.payment.reglements.ReglementCheque;
import fr.zalritia.core.model.payment.reglements.ReglementChequeCadeau;
import fr.zalritia.core.model.payment.reglements.ReglementChequeRendu;
import fr.zalritia.core.model.payment.reglements.ReglementEcheances;
import fr.zalritia.core.model.payment.reglements.ReglementEspeces;
import fr.zalritia.core.model.payment.reglements.ReglementMobileMoney;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReglementTicketWrapperBloc extends TicketWrapperBloc {

    /**
     * Param keys shared by manageParams (read) and toJson (write), so a saved bloc reloads with
     * the same settings.
     */
    private static final String BOLD = "bold";
    private static final String SIZE = "size";
    /**
     * Filled by manageParams and passed to most addLine/addLines calls, so manageParams has to run
     * before manageJSONWrapper or those lines get an empty style list.
     */
    private List<JsonWrapper.TextStyle> styleList = new ArrayList<>();

    /**
     * Constant names double as the stored param values, which is why Size.valueOf and
     * size.toString() can round-trip them.
     */
    enum Size {size1, size2, size3}
    private Size size = Size.size1;
    private boolean isBold = false;

    @Override
    public void manageParams() {
        // A value that matches no Size constant makes valueOf throw IllegalArgumentException,
        // which falls back to size1.
        try {
            size = Size.valueOf(GetterUtil.getString(params, SIZE));
        } catch (IllegalArgumentException e) {
            size = Size.size1;
        }
        isBold = GetterUtil.getBoolean(params, BOLD);

        // Exactly one size style is added: TAILLE2 or TAILLE3 for the larger sizes, NONE
        // otherwise.
        switch (size) {
            case size2:
                styleList.add(JsonWrapper.TextStyle.TAILLE2);
                break;
            case size3:
                styleList.add(JsonWrapper.TextStyle.TAILLE3);
                break;
            case size1:
            default:
                styleList.add(JsonWrapper.TextStyle.NONE);
                break;
        }

        // Bold is stacked on top of the size style, so a bold size2 bloc holds [TAILLE2, BOLD].
        if(isBold){
            styleList.add(JsonWrapper.TextStyle.BOLD);
        }
    }

    /**
     * Serializes only the two display params. A JSONException is printed and the partly filled
     * object is still returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(BOLD, isBold);
            json.put(SIZE, size.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public BlocType getType() {
        return BlocType.Reglements;
    }

    /**
     * Builds the payment section in a fixed order: one block per payment, then the linked-payments
     * line. modelParam is stored first because getReglements reads it.
     */
    @Override
    public JsonWrapper manageJSONWrapper(final Context context, JsonWrapper jsonWrapper, LMDocument doc, LMBModelParam modelParam) {
        this.modelParam = modelParam;
        Map<ReglementChequeCadeau.Operateurs, BigDecimal> ccPayMap = new HashMap<>();

        // Cash payments are replaced by their own inner payment list, so each inner payment is
        // printed as a separate line.
        List<Reglement> modelParamReglements = new ArrayList<>();
        for (Reglement regl : getReglements(doc)) {
            if (regl instanceof ReglementEspeces) {
                modelParamReglements.addAll(((ReglementEspeces) regl).getReglements());
            } else {
                modelParamReglements.add(regl);
            }
        }

        for (Reglement reglement : modelParamReglements) {

            if (reglement != null) {
                String reglementLibelle = reglement.getLibelle();
                // The amount in the payment's currency is preferred and the base amount is used
                // only when it is null. In the card check below, the float round trip gives a zero
                // with scale 0, so 0.00 still counts as zero, whereas BigDecimal.equals would see
                // a different scale.
                BigDecimal reglementAmountToDisplay = GetterUtil.defaultIfNull(reglement.getAmountDevise(), reglement.getAmount());

                // Card payments with a zero amount are not printed
                if (!(reglement instanceof ReglementCard) || !BigDecimal.ZERO.equals(new BigDecimal(reglementAmountToDisplay.floatValue()))) {
                    // Credit-note payments have their own layout, and cheques get their number on
                    // an extra indented line when it is not blank.
                    if (reglement instanceof ReglementAvoir) {
                        displayAvoirPaymentLine(context, jsonWrapper, reglementAmountToDisplay, reglement);
                    } else if (reglement instanceof ReglementCheque) {
                        displayStandardPaymentLine(context, jsonWrapper, reglementLibelle, reglementAmountToDisplay, reglement);

                        String numeroCheque = ((ReglementCheque) reglement).getNumero();
                        if (StringUtils.isNotBlank(numeroCheque)) {
                            jsonWrapper.addLine(new ColLine(" " + numeroCheque, JsonWrapperReader.TextAlign.LEFT), styleList);
                        }
                    } else if (reglement instanceof ReglementEspeces) {
                        ReglementMode reglementMode = reglement.getReglementMode();
                        // Quick change is printed only when the mode allows overpayment and names
                        // a change mode. Otherwise the cash payment is printed like any other.
                        if (reglementMode != null && reglementMode.getAutoriserTropPercu() && reglementMode.getRenduRapideTropPercu() != null) {

                            ReglementMode renduRapide = reglementMode.getRenduRapideTropPercu();
                            if (renduRapide != null) {
                                // Prints the received amount in its own currency, then the change
                                // given in the change mode's label and currency, skipping the
                                // change line when the change is zero.
                                ReglementEspeces.TropPercuRapide trpc = ((ReglementEspeces) reglement).getTropPercuRapide();
                                displayStandardPaymentLine(context, jsonWrapper, reglementLibelle, trpc.amtRecu, LMBDevise.getByID(trpc.deviseRecu), reglement);
                                if (!trpc.amtRendu.equals(BigDecimal.ZERO)) {
                                    displayStandardPaymentLine(context, jsonWrapper, renduRapide.getLibelle(), trpc.amtRendu, LMBDevise.getByID(trpc.deviseRendu), reglement);
                                }
                            } else {
                                Log_Dev.reglement.w(getClass(), "displayStandardPaymentLine", "Aucun mode pour rendu rapide trop perçu");
                            }
                        } else {
                            displayStandardPaymentLine(context, jsonWrapper, reglementLibelle, reglementAmountToDisplay, reglement);
                        }
                    } else {
                        displayStandardPaymentLine(context, jsonWrapper, reglementLibelle, reglementAmountToDisplay, reglement);
                    }
                }

                // Card details depend on the cCardType extra. Only the listed type codes print an
                // option label and a card number.
                if (reglement.hasExtra("cCardType")) {
                    List<String> cardTypes = Arrays.asList("l", "j", "J", "T", "f", "m", "e", "o");

                    String type = GetterUtil.getString(reglement.getExtra("cCardType"));
                    if (cardTypes.contains(type)) {
                        if (reglement.hasExtra("cOptionLibelle")) {
                            String libelleOption = GetterUtil.getString(reglement.getExtra("cOptionLibelle")).trim();
                            if (StringUtils.isNotBlank(libelleOption)) {
                                jsonWrapper.addLine(new ColLine(libelleOption, JsonWrapperReader.TextAlign.LEFT), styleList);
                            }
                        }
                        if (reglement.hasExtra("cPan")) {
                            String pan = GetterUtil.getString(reglement.getExtra("cPan")).trim();
                            if (StringUtils.isNotBlank(pan)) {
                                // Type "j" builds the masked number with getCarte. An incoming
                                // payment shows it in parentheses, and an outgoing one uses the
                                // activated-card resource text.
                                if (type.equals("j")) {
                                    String description;
                                    if (reglement.isEntrant()) {
                                        description = "(" + getCarte(pan) + ")";
                                    } else {
                                        description = getCarteActivee(context, pan);
                                    }
                                    jsonWrapper.addLine(new ColLine(description, JsonWrapperReader.TextAlign.LEFT), styleList);
                                } else {
                                    try {
                                        // Keeps the first 6 and last 4 characters and stars the
                                        // rest: a 16-character number gets 16 − 10 = 6 stars,
                                        // giving 6 digits, 6 stars, 4 digits.
                                        int nbAddAst = pan.length() - 10; //Pas les 6 e debut et 4 a la fin
                                        String newStar = new String(new char[nbAddAst]).replace("\0", "*");
                                        pan = pan.substring(0, 6) + newStar + pan.substring(pan.length() - 4);
                                    } catch (Exception e) {
                                        // If masking throws, the exception message is logged and
                                        // the line below is still printed with the number as it
                                        // stood.
                                        Log_Dev.general.w(getClass(), "manageJSONWrapper", e.getMessage());
                                    }
                                    pan = " (" + pan + ")";
                                    jsonWrapper.addLine(new ColLine(pan, JsonWrapperReader.TextAlign.LEFT), styleList);
                                }
                            }
                        }
                    }
                }

                // Returned cheques add the original cheque number, prefixed "N° ", when it is
                // present.
                if (reglement instanceof ReglementChequeRendu) {
                    String ref = ((ReglementChequeRendu) reglement).getNumeroChequeOrigine();
                    if (StringUtils.isNotBlank(ref)) {
                        jsonWrapper.addLine(new ColLine("N° "+ref, JsonWrapperReader.TextAlign.LEFT), styleList);
                    }
                }

            }
        }

        for (Map.Entry<ReglementChequeCadeau.Operateurs, BigDecimal> item : ccPayMap.entrySet()) {
            addTxtLineReglement(jsonWrapper, item.getKey().toString(), LMBPriceDisplay.getDisplayablePriceWithDevise(item.getValue(), isSpaceBeforeDevise()));
        }


        // Linked payments are summed by the document's payment list, and a line appears only when
        // that sum is not zero under compareTo, so 0.00 is treated as zero too.
        BigDecimal lkdAmount = doc.getReglements().getLinkedPaymentsAmt();
        if (lkdAmount.compareTo(BigDecimal.ZERO) != 0) {
            List<ColLine> lines = new ArrayList<>();
            // The label loses its accents and is upper-cased, then split 60/40 with the amount
            // like the other amount lines.
            ColLine lineLibelle = new ColLine(StringUtils.stripAccents(CommonsCore.getResourceString(context, R.string.pay_meth_linked)).toUpperCase(), JsonWrapperReader.TextAlign.LEFT, 60f);
            ColLine lineAmount = new ColLine(formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(lkdAmount, isSpaceBeforeDevise())), JsonWrapperReader.TextAlign.RIGHT, 40f);
            lines.add(lineLibelle);
            lines.add(lineAmount);
            jsonWrapper.addLines(lines, styleList);
        }

        return jsonWrapper;
    }

    /**
     * A ModelParamNoteFrais param supplies its own payment list, which replaces the document's
     * list.
     */
    protected List<Reglement> getReglements(LMDocument doc) {
        if (modelParam instanceof LMBModelParam.ModelParamNoteFrais) {
            return ((LMBModelParam.ModelParamNoteFrais) modelParam).getReglements();
        } else {
            return doc.getReglementList();
        }
    }

    /**
     * Wraps the masked number from getCarte in the document_wrapper_carte_activee resource string.
     */
    protected String getCarteActivee(Context context, String pan) {
        return context.getString(R.string.document_wrapper_carte_activee, getCarte(pan));
    }

    /**
     * Takes 6 leading characters, pan.length() − 10 stars cut from a 20-star string, and the last
     * 4 characters. A 16-character number gives 6 + 6 + 4 = 16 characters.
     */
    protected String getCarte(String pan) {
        String limSize = "********************";
        String carte = pan.substring(0, 6);
        carte += limSize.substring(0, pan.length() - 10);
        carte += pan.substring(pan.length() - 4, pan.length());
        return carte;
    }

    /**
     * Hook applied to every printed amount. This class returns the string unchanged.
     */
    protected String formatString(String str) {
        return str;
    }

    /**
     * Hook passed to LMBPriceDisplay for every amount. false here means no space before the
     * currency sign.
     */
    protected boolean isSpaceBeforeDevise() {
        return false;
    }

    /**
     * Writes one row: label left in 60% of the width, formatted amount right in 40%, with the
     * bloc's styles.
     */
    protected void addTxtLineReglement(JsonWrapper jsonWrapper, String libelle, String montant) {
        List<ColLine> lines = new ArrayList<>();
        ColLine lineLibelle = new ColLine(libelle, JsonWrapperReader.TextAlign.LEFT, 60f);
        ColLine lineAmount = new ColLine(formatString(montant), JsonWrapperReader.TextAlign.RIGHT, 40f);
        lines.add(lineLibelle);
        lines.add(lineAmount);
        jsonWrapper.addLines(lines, styleList);
    }

    /**
     * A credit-note payment prints a label/amount row followed by an indented number line.
     */
    protected void displayAvoirPaymentLine(Context context, JsonWrapper jsonWrapper, BigDecimal reglementAmountToDisplay, Reglement reglement) {
        List<ColLine> lines = new ArrayList<>();

        ReglementAvoir reglementAvoir = ((ReglementAvoir) reglement);
        // Without a linked credit note, the "bon avoir" label is used and the number comes from
        // the code_barre_avoir extra.
        if(reglementAvoir.getAvoir() == null){
            ColLine firstLine = new ColLine(CommonsCore.getResourceString(context, R.string.document_wrapper_galeries_bon_avoir), JsonWrapperReader.TextAlign.LEFT, 60f);
            ColLine secondLine = new ColLine(formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(reglementAmountToDisplay, isSpaceBeforeDevise())), JsonWrapperReader.TextAlign.RIGHT, 40f);
            lines.add(firstLine);
            lines.add(secondLine);
            jsonWrapper.addLines(lines, styleList);

            ColLine moreInfosLine = new ColLine(" " + CommonsCore.getResourceString(context, R.string.document_wrapper_galeries_numero_avoir, GetterUtil.getString(reglement.getExtra("code_barre_avoir"))), JsonWrapperReader.TextAlign.LEFT);
            jsonWrapper.addLine(moreInfosLine, styleList);
        }else {
            // With a linked credit note, a non-negative amount gets the avoir label and a negative
            // one the "bon avoir" label. In both cases the barcode comes from the credit note
            // itself.
            if (reglementAmountToDisplay.compareTo(BigDecimal.ZERO) >= 0) {
                ColLine firstLine = new ColLine(CommonsCore.getResourceString(context, R.string.avoir), JsonWrapperReader.TextAlign.LEFT, 60f);
                lines.add(firstLine);
            } else {
                ColLine firstLine = new ColLine(CommonsCore.getResourceString(context, R.string.document_wrapper_galeries_bon_avoir), JsonWrapperReader.TextAlign.LEFT, 60f);
                lines.add(firstLine);
            }
            ColLine secondLine = new ColLine(formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(reglementAmountToDisplay, isSpaceBeforeDevise())), JsonWrapperReader.TextAlign.RIGHT, 40f);
            lines.add(secondLine);
            jsonWrapper.addLines(lines, styleList);

            ColLine moreInfosLine = new ColLine(" " + CommonsCore.getResourceString(context, R.string.document_wrapper_galeries_numero_avoir, reglementAvoir.getAvoir().getCodeBarre()), JsonWrapperReader.TextAlign.LEFT);
            jsonWrapper.addLine(moreInfosLine, styleList);
        }
    }

    /**
     * Uses the payment's currency, or the current currency when that is null, before calling the
     * full version.
     */
    protected void displayStandardPaymentLine(Context context, JsonWrapper jsonWrapper, String libelle, BigDecimal amount, Reglement reglement) {
        displayStandardPaymentLine(context, jsonWrapper, libelle, amount, GetterUtil.defaultIfNull(reglement.getDevise(), LMBDevise.getCurrentDevise()), reglement);
    }

    /**
     * Prints a payment row in one of two layouts, then adds instalment details and the getRefForNF
     * line when they apply.
     */
    private void displayStandardPaymentLine(Context context, JsonWrapper jsonWrapper, String libelle, BigDecimal amount, LMBDevise devise, Reglement reglement) {
        // Mobile money shows the capitalized operator name instead of the given label, then the
        // operation number on an indented line in parentheses.
        if (reglement instanceof ReglementMobileMoney) {
            List<ColLine> lines = new ArrayList<>();

            ReglementMobileMoney reglementMobileMoney = ((ReglementMobileMoney) reglement);
            String numeroOperation = reglementMobileMoney.getNumeroOperation();
            String operateurName = StringUtils.capitalize(reglementMobileMoney.getOperateur().toString());

            ColLine firstLine = new ColLine(operateurName, JsonWrapperReader.TextAlign.LEFT, 60f);
            lines.add(firstLine);

            ColLine secondLine = new ColLine(formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(amount, isSpaceBeforeDevise())), JsonWrapperReader.TextAlign.RIGHT, 40f);
            lines.add(secondLine);
            jsonWrapper.addLines(lines, styleList);

            ColLine moreInfosLine = new ColLine(" " + CommonsCore.getResourceString(context, R.string.between_parenthesis, numeroOperation), JsonWrapperReader.TextAlign.LEFT);
            jsonWrapper.addLine(moreInfosLine, styleList);
        } else {
            // A single row in the current currency is enough when the payment is in the current
            // currency or has no non-zero amount in its own currency.
            if (devise.getKeyValue() == LMBDevise.getCurrentDevise().getKeyValue() || reglement.getAmountDevise() == null || reglement.getAmountDevise().compareTo(BigDecimal.ZERO) == 0) {
                addTxtLineReglement(jsonWrapper, libelle, LMBPriceDisplay.getDisplayablePriceWithDevise(amount, isSpaceBeforeDevise(), LMBDevise.getCurrentDevise()));
            } else {
                // Foreign currency shows the foreign amount followed by its value converted to the
                // terminal's currency in parentheses, then a separate exchange-rate row.
                BigDecimal amountDevise = reglement.getAmountDevise();
                BigDecimal amountConv = devise.convertir(amountDevise, DeviseHolder.getInstance().getCurrentTerminalDevise());

                String primaryLibelle = libelle;
                String secondaryLibelle = LMBPriceDisplay.getDisplayablePriceWithDevise(amountDevise, isSpaceBeforeDevise(), devise);
                String inclusTaxe = LMBPriceDisplay.getDisplayablePriceWithDevise(amountConv, isSpaceBeforeDevise(), LMBDevise.getCurrentDevise());
                secondaryLibelle += " (" + inclusTaxe + ")";

                addTxtLineReglement(jsonWrapper, primaryLibelle, secondaryLibelle);
                BigDecimal currentTauxChange = DeviseHolder.getInstance().getCurrentTerminalDevise().getTauxChange();
                // The rate is rounded up to scale 5 and divided by the terminal's rate. In
                // divide(BigDecimal, int), the 2 is the legacy ROUND_CEILING rounding mode, so the
                // quotient keeps scale 5 and rounds up: 1.1 / 1 prints as 1.10000.
                BigDecimal tauxChange = devise.getTauxChange().setScale(5, RoundingMode.CEILING).divide(currentTauxChange, 2);
                String taux = CommonsCore.getResourceString(context, R.string.taux_change_libelle, devise.getAbrev(), tauxChange.toString(), LMBDevise.getCurrentDevise().getAbrev());
                addTxtLineReglement(jsonWrapper, CommonsCore.getResourceString(context, R.string.taux_de_change), taux);
            }

            // Instalment payments add an indented count when it is above zero and an indented
            // transaction id. These lines are added without the bloc's style list.
            if (reglement instanceof ReglementEcheances) {
                ReglementEcheances reglementEcheances = (ReglementEcheances) reglement;
                int nbEcheances = reglementEcheances.getNbEcheances();
                if (nbEcheances > 0) {
                    String infosPlus = "   " + context.getString(R.string.alma_ticket_nb_echeances, String.valueOf(nbEcheances));
                    ColLine colLineInfos = new ColLine(infosPlus, JsonWrapperReader.TextAlign.LEFT);
                    jsonWrapper.addLine(colLineInfos);
                }

                String idTransaction = reglementEcheances.getPaymentID();
                // replace drops every "payment_" substring, so "payment_abc" prints as "abc". An
                // id left blank after that is skipped.
                idTransaction = idTransaction.replace("payment_", "");
                if (StringUtils.isNotBlank(idTransaction)) {
                    String infosPlus = "   " + context.getString(R.string.alma_ticket_id_transaction, idTransaction);
                    ColLine colLineInfos = new ColLine(infosPlus, JsonWrapperReader.TextAlign.LEFT, true);
                    jsonWrapper.addLine(colLineInfos);
                }
            }

            // Any payment type can add a reference line here. It is printed only when not blank.
            String refForNF = reglement.getRefForNF(context);
            if (StringUtils.isNotBlank(refForNF)) {
                ColLine colLineInfos = new ColLine(refForNF, JsonWrapperReader.TextAlign.LEFT, true);
                jsonWrapper.addLine(colLineInfos);
            }
        }
    }
}
