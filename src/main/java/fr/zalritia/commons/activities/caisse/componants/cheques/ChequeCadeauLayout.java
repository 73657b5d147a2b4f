/*
 * Builds a titled group of gift cheque views, sorted by ascending amount, and adds a count line
 * such as "2 x 10" after each run of equal amounts. Clicking the header selects or unselects every
 * cheque in the group. Clicking one cheque toggles only that cheque, clears the group flag, and
 * sets the flag again once every cheque is selected. The nested subclass starts with an empty list
 * and shows an entry line for adding a cheque by hand, and its group stays visible with group
 * selection turned off.
 */
package fr.zalritia.commons.activities.caisse.componants.cheques;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.utils.DisplayUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Cette classe sert à afficher un groupe de chèques cadeaux sous un même titre, triés par montant.
 */
public class ChequeCadeauLayout {
    private LayoutInflater inflater;
    protected View layout_2;
    /**
     * The shared list is sorted in place by updateLayout, so the caller sees the new order.
     */
    private List<BaseChequeScreen.ChequeView> tickets;
    private String titre;
    /**
     * Group flag shown through imgSelected. It becomes true after a header select or when every
     * cheque is selected.
     */
    private boolean selected;

    public ChequeCadeauLayout(String titre, List<BaseChequeScreen.ChequeView> tickets, LayoutInflater inflater) {
        this.tickets = tickets;
        this.titre = titre;
        this.inflater = inflater;

        // Inflated without a parent; the caller must add getView() to its hierarchy.
        layout_2 = inflater.inflate(R.layout.cheque_cadeau_layout, null, false);
        setSelected(false);

        TextView txtTitre = layout_2.findViewById(R.id.title_type_tickets);
        txtTitre.setText(titre);

        updateLayout();
    }

    public void updateLayout() {
        layout_2.setVisibility(tickets != null && !tickets.isEmpty() ? View.VISIBLE : View.GONE);
        // Uses BigDecimal.compareTo, so 5.0 and 5.00 count as equal. The sort is needed so equal
        // amounts form the contiguous runs counted below.
        Collections.sort(tickets, new Comparator<BaseChequeScreen.ChequeView>() {
            @Override
            public int compare(BaseChequeScreen.ChequeView o1, BaseChequeScreen.ChequeView o2) {
                return o1.getMontant().compareTo(o2.getMontant());
            }
        });
        FrameLayout line_type_cheque = (FrameLayout) layout_2.findViewById(R.id.line_type_cheque);
        ViewGroup container_tickets = (ViewGroup) layout_2.findViewById(R.id.container_tickets);
        // Each cheque is set to the opposite of the current group flag, then the flag flips. For
        // example, an unselected group of three with one cheque already selected ends with all
        // three selected.
        line_type_cheque.setOnClickListener(view -> {
            if(!selected) {
                Log_User.logClick(Log_User.Element.CAISSE_CONTROLE_CHEQUE_SELECT_TYPE, titre);
            } else {
                Log_User.logClick(Log_User.Element.CAISSE_CONTROLE_CHEQUE_UNSELECT_TYPE, titre);
            }
            for (BaseChequeScreen.ChequeView ticket : tickets) {
                ticket.getView().findViewById(R.id.txtDesignation).setSelected(!selected);
                ticket.setSelectedWithUpdate(!selected);
            }
            setSelected(!selected);
        });
        // Cleared before re-adding so a repeated updateLayout does not duplicate the cheque and
        // count lines.
        container_tickets.removeAllViews();
        // Après chaque série de chèques de même montant, on affiche leur nombre
        int nbIdentique = 0;
        // Tracks the current run. Amounts 10, 10, 20 give the rows 10, 10, "2 x 10", 20, then "1 x
        // 20" from the final call after the loop.
        BigDecimal last = null;
        for (BaseChequeScreen.ChequeView elem : tickets) {
            // compareTo rather than equals, so a difference in scale alone does not break a run.
            if (last != null && last.compareTo(elem.getMontant()) != 0) {
                addNumber(inflater, nbIdentique, last, container_tickets);
                nbIdentique = 0;
            }
            nbIdentique++;
            last = elem.getMontant();
            View element = elem.getView();
            element.setOnClickListener(new PerformedClickListener.TodoPerformedClick() {
                @Override
                public void performClick(View v) {
                    if(!elem.isSelected()) {
                        Log_User.logClick(Log_User.Element.CAISSE_CLICK_ADD_CHEQUE, elem.getMontant(), elem.getLibOperator(), elem.getBarCode());
                    } else {
                        Log_User.logClick(Log_User.Element.CAISSE_CLICK_REMOVE_CHEQUE, elem.getMontant(), elem.getLibOperator(), elem.getBarCode());
                    }
                    // Any single click clears the group flag, and checkAllSelected below restores
                    // it if no cheque is left unselected.
                    if(selected) {
                        setSelected(false);
                    }
                    // Reads the selection before toggling it, so the designation ends up in the
                    // same state as the cheque.
                    element.findViewById(R.id.txtDesignation).setSelected(!elem.isSelected());
                    elem.setSelectedWithUpdate(!elem.isSelected());
                    checkAllSelected();
                }
            });

            LinearLayout.LayoutParams oLLParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Gives each cheque an 8dp bottom gap.
            oLLParams.setMargins(0, 0, 0, (int) DisplayUtils.convertDpToPixel(8, layout_2.getContext()));
            element.setLayoutParams(oLLParams);
            System.err.println(">>> ADD VIEW " + ((TextView) (element.findViewById(R.id.txtDesignation))).getText());
            container_tickets.addView(element);
        }
        // last is still null only for an empty list, and then no count line is added.
        if (last != null) {
            addNumber(inflater, nbIdentique, last, container_tickets);
        }
    }

    /**
     * Only raises the group flag; the click handlers are what lower it.
     */
    public void checkAllSelected() {
        if(areAllChequeSelected()) {
            setSelected(true);
        }
    }




    private void addNumber(LayoutInflater inflater, int nbIdentique, BigDecimal last, ViewGroup container_tickets) {
        View layout_NumberTicket = inflater.inflate(R.layout.cheque_cadeau_layout_number, null, false);
        TextView txtNumber = layout_NumberTicket.findViewById(R.id.txtNumber);
        // toPlainString keeps amounts out of exponent notation, giving text such as "3 x 15.50".
        txtNumber.setText(nbIdentique + " x " + last.toPlainString());
        container_tickets.addView(layout_NumberTicket);
    }

    private boolean areAllChequeSelected() {
        // True when no unselected cheque is found, which includes an empty list.
        return !tickets.stream().filter(chequeView -> !chequeView.isSelected()).findFirst().isPresent();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        layout_2.findViewById(R.id.imgSelected).setVisibility(this.selected ? View.VISIBLE : View.GONE);
    }

    public View getView() {
        return layout_2;
    }

    public static class AjouterChequeCadeauLayout extends ChequeCadeauLayout{

        public interface OnAjouterCheque{
            void addCheque(LMBReglements reglements);
        }

        public AjouterChequeCadeauLayout(LayoutInflater inflater, OnAjouterCheque listener) {
            // The super constructor calls the overriding updateLayout, which only uses layout_2,
            // and layout_2 is already assigned at that point.
            super(CommonsCore.getResourceString(inflater.getContext(), R.string.ajout_cheque_title), new ArrayList<>(), inflater);
            View layout_line = inflater.inflate(R.layout.fermeture_caisse_controle_cheques_item, null, false);
            LinearLayout.LayoutParams oLLParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            oLLParams.setMargins(0, 0, 0, (int) DisplayUtils.convertDpToPixel(8, layout_2.getContext()));
            layout_line.setLayoutParams(oLLParams);
            ((ViewGroup) layout_2.findViewById(R.id.container_tickets)).addView(layout_line);
            layout_line.findViewById(R.id.imgSelected).setVisibility(View.GONE);
            layout_line.findViewById(R.id.imgNotSelected).setVisibility(View.GONE);
            layout_line.findViewById(R.id.txtMontant).setVisibility(View.GONE);
            layout_line.findViewById(R.id.txtDesignation).setVisibility(View.GONE);


            TextView editTxtMontant = (TextView) layout_line.findViewById(R.id.editTxtMontant);
            editTxtMontant.setVisibility(View.VISIBLE);
            layout_line.findViewById(R.id.editTxtDesignation).setVisibility(View.GONE);

            TextView editTxtDesignation = (TextView) layout_line.findViewById(R.id.editTxtDesignation);
            editTxtDesignation.setVisibility(View.VISIBLE);
            View btnAjouterCheque = layout_line.findViewById(R.id.btn_ajouter_cheque);
            btnAjouterCheque.setVisibility(View.VISIBLE);
            btnAjouterCheque.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_CLICK_ADD_CHEQUE) {
                @Override
                public void performClick(View v) {
                    // A zero amount or a blank designation cancels the add without clearing the
                    // fields.
                    BigDecimal montant = LMBPriceDisplay.getPriceValueFrom(editTxtMontant.getText().toString());
                    if (montant.compareTo(BigDecimal.ZERO) == 0) return;
                    String designation = editTxtDesignation.getText().toString();
                    if (StringUtils.isBlank(designation)) return;

                    LMBReglements newCheque = new LMBReglements();
                    newCheque.setIdDevise(1l);
                    newCheque.setMontantDevise(montant);
                    // The typed designation is stored as the cheque's info under the key
                    // code_barre_ticket.
                    newCheque.addInfoSupp("code_barre_ticket", designation);
                    listener.addCheque(newCheque);
                    // The fields are reset only after the cheque has been handed to the listener.
                    editTxtMontant.setText("0,00 €");
                    editTxtDesignation.setText("");

                }
            });
        }

        @Override
        public void updateLayout() {
            // Runs the base layout first, then keeps the group visible even when empty and
            // disables header selection by removing its click handler and hiding its check.
            super.updateLayout();

            layout_2.setVisibility(View.VISIBLE);
            layout_2.findViewById(R.id.line_type_cheque).setOnClickListener(null);
            layout_2.findViewById(R.id.line_type_cheque_check).setVisibility(View.GONE);
        }
    }
}
