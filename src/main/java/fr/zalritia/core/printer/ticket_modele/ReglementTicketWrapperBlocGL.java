/*
 * Prints the payment section of a receipt into the JsonWrapper. Cash payments are first expanded
 * into their sub-payments. One pass then prints a line per payment, plus optional card label,
 * masked PAN and returned-cheque number lines. Gift cheques that have an operator are replaced by
 * per-operator totals, printed once where the first of them appears. Loyalty payments are held
 * back and printed after the loop, either as one line or as a cumulated line. The section ends
 * with a linked-payments line when that amount is non-zero.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.model.payment.reglements.ReglementCard;
import fr.zalritia.core.model.payment.reglements.ReglementChequeCadeau;
import fr.zalritia.core.model.payment.reglements.ReglementChequeRendu;
import fr.zalritia.core.model.payment.reglements.ReglementEspeces;
import fr.zalritia.core.model.payment.reglements.ReglementFidelite;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ReglementTicketWrapperBlocGL extends ReglementTicketWrapperBloc {

    /**
     * Nothing is read from the bloc parameters, so this layout has no options.
     */
    @Override
    public void manageParams() {
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam modelParam) {
        // Each ReglementEspeces is replaced by its own sub-payments, so the main loop sees every
        // cash sub-payment as a separate entry and can print each one.
        List<Reglement> reglements = new ArrayList<>();
        for (Reglement reglement : (List<Reglement>) document.getReglementList()) {
            if(reglement instanceof ReglementEspeces){
                reglements.addAll(((ReglementEspeces) reglement).getReglements());
            } else {
                reglements.add(reglement);
            }
        }
        // Loyalty payments are only accumulated here: their total amount and their count are
        // needed after the loop to choose between a single line and a cumulated line.
        List<ReglementFidelite> reglementFidelites = new ArrayList<>();
        BigDecimal totalBonAchat = BigDecimal.ZERO;
        int totalLigneFidelite  = 0;
        // Guards the per-operator gift cheque block so it is printed only once, however many
        // operator cheques the list holds.
        boolean hasShowChequeCadeaux = false;
        for (Reglement reglement2 : reglements) {
            if(reglement2 instanceof ReglementFidelite){
                reglementFidelites.add((ReglementFidelite) reglement2);
                totalBonAchat = totalBonAchat.add(reglement2.getAmount());
                totalLigneFidelite++;
                continue;
            }

            if(reglement2 instanceof ReglementChequeCadeau) {
                // Gift cheques without an operator skip this branch and are printed below like any
                // other payment.
                if (((ReglementChequeCadeau) reglement2).getOperateur() != null) {
                    // Chèque cadeau avec opérateur : les montants sont regroupés par opérateur

                    if (!hasShowChequeCadeaux) {
                        // Lignes cumulées par opérateur, affichées une seule fois
                        displayChequesCadeaux(wrapper, document);
                        hasShowChequeCadeaux = true;
                    }
                    // Operator cheques never get an individual line, because their amounts are
                    // already included in the grouped lines.
                    continue;
                }
            }

            String nomPay = reglement2.getLibelle();
            BigDecimal _amount;
            if (reglement2 instanceof ReglementEspeces) {
                // The foreign-currency amount is used when it is set and either non-zero or the
                // base amount is zero. For example, amountDevise 0 with amount 10 prints 10, while
                // amountDevise 15 with amount 10 prints 15.
                if (reglement2.getAmountDevise() != null && (reglement2.getAmountDevise().compareTo(BigDecimal.ZERO) != 0 || reglement2.getAmount().compareTo(BigDecimal.ZERO) == 0)) {
                    _amount = reglement2.getAmountDevise();
                } else {
                    _amount = reglement2.getAmount();
                }
            } else {
                _amount = reglement2.getAmount();
            }

            boolean printLine = true;
            if (reglement2 instanceof ReglementCard) {
                // Going through float builds a BigDecimal of scale 0 when the amount is zero. That
                // way equals matches ZERO even when _amount is 0.00, which would not equal ZERO
                // directly because the scales differ.
                BigDecimal amountSubCarte = new BigDecimal(_amount.floatValue());
                if(BigDecimal.ZERO.equals(amountSubCarte)){
                    // On n'imprime pas les lignes à 0 en CB
                    printLine = false;
                }
            }

            if (printLine) {
                List<ColLine> colLineList = new ArrayList<>();
                // Credit-note payments use their own line layout, and every other payment uses the
                // standard label-plus-amount line.
                if (reglement2 instanceof ReglementAvoir) {
                    displayAvoirPaymentLine(context, wrapper, _amount, reglement2);
                } else {
                    displayStandardPaymentLine(context, wrapper, nomPay, _amount, reglement2);
                }
            }

            // Type de carte (cCardType)
            if (reglement2.hasExtra("cCardType")) {
                List<String> cardTypes = Arrays.asList("l", "j", "J", "T", "f", "m", "e", "o");
                String cCardType = GetterUtil.getString(reglement2.getExtra("cCardType"));
                if (cardTypes.contains(cCardType)) {
                    // libellé optionnel
                    if (reglement2.hasExtra("cOptionLibelle")) {
                        String optionLibelle = GetterUtil.getString(reglement2.getExtra("cOptionLibelle")).trim();
                        if (StringUtils.isNotBlank(optionLibelle)) {
                            wrapper.addLine(new ColLine(optionLibelle, JsonWrapperReader.TextAlign.LEFT));
                        }
                    }

                    // PAN optionnel, masqué sauf les 6 premiers et 4 derniers caractères
                    if (reglement2.hasExtra("cPan")) {
                        String pan = GetterUtil.getString(reglement2.getExtra("cPan")).trim();
                        if (StringUtils.isNotBlank(pan)) {
                            String foot = "";
                            // Card type "j" prints the PAN through getCarte for incoming payments
                            // and through getCarteActivee otherwise, instead of the star mask
                            // below.
                            if (cCardType.equals("j")) {
                                if (reglement2.isEntrant()) {
                                    foot = "(" + getCarte(pan) + ")";
                                } else {
                                    foot = getCarteActivee(context, pan);
                                }
                            } else {
                                String txtStart = " (";
                                String txtEnd = ")";
                                try {
                                    // Keeps the first 6 and last 4 characters and replaces the
                                    // rest with stars. For example, a 16-character PAN gets 6
                                    // stars, giving 6 + 6 + 4 characters. Exceptions are caught
                                    // and logged so that receipt printing goes on.
                                    int starWidthMax = pan.length() - 10;
                                    String stars = new String(new char[starWidthMax]).replace("\0", "*");
                                    pan = pan.substring(0, 6) + stars + pan.substring(pan.length() - 4);
                                } catch (Exception e) {
                                    Log_Dev.general.w(DocumentWrapper.class, "addPaymentsLines", e.getMessage(), e);
                                }
                                foot = txtStart + pan + txtEnd;
                            }
                            wrapper.addLine(new ColLine(foot, JsonWrapperReader.TextAlign.LEFT));
                        }
                    }
                }
            }

            if (reglement2 instanceof ReglementChequeRendu) {
                String numeroChequeOrigine = ((ReglementChequeRendu) reglement2).getNumeroChequeOrigine();
                if (StringUtils.isNotBlank(numeroChequeOrigine)) {
                    ColLine colLine = new ColLine("N° " + numeroChequeOrigine, JsonWrapperReader.TextAlign.LEFT);
                    wrapper.addLine(colLine);
                }
            }

        }

        // A single loyalty payment is printed with its own label and the total amount. Two or more
        // are merged into one line whose text carries the count from totalLigneFidelite.
        if (reglementFidelites.size() > 0) {
            if (reglementFidelites.size() == 1) {
                ReglementFidelite reglementFidelite = reglementFidelites.get(0);
                displayStandardPaymentLine(context, wrapper, reglementFidelite.getLibelle(), totalBonAchat, reglementFidelite);
            } else {
                addTxtLineReglement(wrapper, CommonsCore.getResourceString(context, R.string.cumul_bon_achat, totalLigneFidelite),
                        LMBPriceDisplay.getDisplayablePriceWithDevise(totalBonAchat, isSpaceBeforeDevise()));
            }
        }

        // Linked payments are printed as a 60/40 label/amount row. The amount goes through format,
        // so in the demo profile it prints as zero.
        BigDecimal linkedAmt = document.getReglements().getLinkedPaymentsAmt();
        if (linkedAmt.compareTo(BigDecimal.ZERO) != 0) {
            List<ColLine> colLineList = new ArrayList<>();
            colLineList.add(new ColLine(CommonsCore.getResourceString(context, R.string.pay_meth_linked).toUpperCase(), JsonWrapperReader.TextAlign.LEFT, 60));
            colLineList.add(new ColLine(formatString(LMBPriceDisplay.getDisplayablePriceWithDevise(format(linkedAmt), isSpaceBeforeDevise())), JsonWrapperReader.TextAlign.RIGHT, 40));
            wrapper.addLines(colLineList);
        }
        return wrapper;
    }

    /**
     * On additionne les montants par opérateur de cartes cadeaux,
     * puis on affiche ces lignes consolidées à la place des lignes individuelles.
     */
    private void displayChequesCadeaux(JsonWrapper wrapper, LMDocument document) {
        HashMap<ReglementChequeCadeau.Operateurs, BigDecimal> hashMap = new HashMap<>();
        for (Reglement _reglement : document.getReglements().getList()) {
            if (_reglement instanceof ReglementChequeCadeau && ((ReglementChequeCadeau) _reglement).getOperateur() != null) {
                ReglementChequeCadeau cheque = ((ReglementChequeCadeau) _reglement);
                ReglementChequeCadeau.Operateurs operateurs = cheque.getOperateur();
                BigDecimal total = BigDecimal.ZERO;
                if (hashMap.containsKey(operateurs)) {
                    total = hashMap.get(operateurs);
                }
                hashMap.put(operateurs, total.add(_reglement.getAmount()));
            }
        }
        for (Map.Entry<ReglementChequeCadeau.Operateurs, BigDecimal> entry : hashMap.entrySet()) {
            String libelle = entry.getKey().toString();
            String prix = LMBPriceDisplay.getDisplayablePriceWithDevise(format(entry.getValue()), false);
            addTxtLineReglement(wrapper, libelle, prix);
        }
    }

    /**
     * Returns zero instead of the value when the demo profile is active, so printed amounts are
     * blanked in that mode.
     */
    protected BigDecimal format(BigDecimal value) {
        if (ProfileHolder.isActiveProfileDemo()) {
            return BigDecimal.ZERO;
        }
        return value;
    }
}
