/*
 * Edits an existing basket line in a popup. initObject reads the line data from the launching
 * intent and records the line's unit price, tax and quantity, and loadContent fills the form from
 * that line. initTarifSpinner offers the active tariffs when special tariffs are managed.
 * saveParams writes each edited value back through modifLineDatas and the current document.
 * priceChanged and qteChanged compare against the values recorded in initObject, so initObject
 * must run before any save.
 */
package fr.zalritia.commons.popup.lineEdition;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.ArticleCaracsFieldsManager;
import fr.zalritia.commons.activities.panier.doclineHolder.ExpandMenuHolder;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.articles.EncaissementLibre;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Activité d'édition de ligne de panier
 *
 */
public class PopUpModifLine extends PopUpEncaissementLine {
    /**
     * Active tariffs shown in the spinner, or an empty list for a free-entry article or when
     * special tariffs are off; saveParams reads its size, so initTarifSpinner must have set it
     * first.
     */
    private List<LMBTarifs> lstTarifs;
    /**
     * Unit price and tax as they were when the popup opened; they serve to detect changes and are
     * passed to onUpdatePuOrTvaOf as the old values.
     */
    private BigDecimal prevPU;
    private LMBTaxe prevTaxe;

    /**
     * The first selection callback comes from the spinner applying the selection made in
     * initTarifSpinner, not from a user choice, so it is ignored and the field keeps the line's
     * own price.
     */
    private boolean isFirstSelect = true;
    private final AdapterView.OnItemSelectedListener onTarifSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (isFirstSelect) {
                isFirstSelect = false;
                return;
            }
            LMBTarifs tarif = lstTarifs.get(position);
            // Replaces the price field with the article's TTC price for the chosen tariff id;
            // toPlainString writes it without exponent notation.
            pu.setText(modifLineDatas.article.getPuTTC(Long.valueOf(tarif.getKeyValue())).toPlainString());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Passed to ModifLineDatas.getDatas; it returns true here and a subclass may override it.
     */
    protected  boolean checkOptions(){
        return true;
    }

    @Override
    protected void initObject() {
        // When getDatas returns null, the previous price, tax and quantity stay unset.
        super.modifLineDatas = ModifLineDatas.getDatas(getIntent(), checkOptions());
        if (modifLineDatas == null) {
            return;
        }
        prevPU = modifLineDatas.mainLine.getPuTtc();
        prevTaxe = modifLineDatas.mainLine.getTva();
        prevQty = modifLineDatas.mainLine.getQuantity();
    }

    @Override
    protected LMBArticle getArticle() {
    // When the line's article has the free-entry key, the shared EncaissementLibre instance is
    // returned instead, so the price-edit and serial-number checks read that instance; returns
    // null when there is no line data.
    return modifLineDatas != null ? modifLineDatas.article.getKeyValue() == EncaissementLibre.getEncaissementLibre().getKeyValue()?
            EncaissementLibre.getEncaissementLibre() : modifLineDatas.article : null;
    }

    @Override
    protected LMBDocLineStandard getDocLine() {
        return modifLineDatas.mainLine;
    }

    @Override
    protected void loadContent() {
        // Quantity cannot be edited for menu or preparation lines, so the label, the field and its
        // lock are all hidden.
        if (modifLineDatas.isMenu()|| modifLineDatas.isPreparation()) {
            findViewById(R.id.qt).setVisibility(View.GONE);
            qty.setVisibility(View.GONE);
            qtyCadenas.setVisibility(View.GONE);
        }
        // The stored TTC price is converted to the display currency and formatted with the line's
        // own number of decimals.
        BigDecimal prixAffiche = DeviseHolder.convertAmtForShowing(modifLineDatas.mainLine.getPuTtc());
        String comment = modifLineDatas.mainLine.getComment();

        txtCategorie.setText(modifLineDatas.article.getStrCategorie());
        libelle.setText(modifLineDatas.mainLine.getLibelle());
        pu.setText(LMBPriceDisplay.getDisplayableSimplePrice(prixAffiche, modifLineDatas.mainLine.getPriceNbDecimales()));
        commentaire.setText(comment);

        updateQty(modifLineDatas.getQuantity());

        // Characteristic fields are built when the line or any global option needs them;
        // saveParams writes characteristics back only when articleCaracsFieldsManager is set.
        if (modifLineDatas.mainLine.hasOptionPersonnalisation() || OptionPersonnalisationVente.anyOptionPersonnalisationGlobale(false)) {
            initCaracs();
        }

        // If the article allows price editing or the seller may change line prices, the price
        // field is preselected as the active field and highlighted.
        if (getArticle().isVeEditPrix() || VendeurHolder.getCurrentVendeur().canAdminModifierPrixLigne()) {
            isChangeSelectedTextView = true;
            lastTextViewClicked = pu;
            lastTextViewClicked.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.noir));
            lastTextViewClicked.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dr_arrondi_bleu));
        }
    }

    @Override
    protected LMBTaxe getTva() {
        return modifLineDatas.mainLine.getTva();
    }
    @Override
    protected void initTarifSpinner(){
        super.initTarifSpinner();
        // With a single active tariff the spinner is not shown, and saveParams skips the tariff
        // update because the list size is not above one.
        if (getArticle().getKeyValue() != EncaissementLibre.getEncaissementLibre().getKeyValue() && LMBTarifs.isGestionTarifSpecial()) {
            lstTarifs = LMBTarifs.getListTarifsActifs();
            if(lstTarifs.size() > 1) {
                tarifSpinner.setVisibility(View.VISIBLE);

                LMBAdvancedSpinnerAdapter<LMBTarifs> spinnerAdapter = new LMBAdvancedSpinnerAdapter<>(lstTarifs);
                spinnerAdapter.setBaseLayoutID(R.layout.spinner_base_popup_modif);

                tarifSpinner.setAdapter(spinnerAdapter);

                // Preselects the tariff whose key matches the line's tariff id; if none matches,
                // the spinner keeps its default position.
                for (int i = 0; i < tarifSpinner.getCount(); i++) {
                    if (((LMBTarifs) tarifSpinner.getItemAtPosition(i)).getKeyValue() == modifLineDatas.mainLine.getIdTarif()) {
                        tarifSpinner.setSelection(i);
                        break;
                    }
                }
                tarifSpinner.setOnItemSelectedListener(onTarifSelected);
            }
        } else {
            lstTarifs = new ArrayList<>();
        }
    }

    @Override
    protected boolean saveParams(String libelle, BigDecimal prix, BigDecimal quantite) {

        // A quantity of zero is saved as one; for example, entering 0 stores 1 before checkQteLine
        // adjusts it.
        BigDecimal qte = quantite.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : quantite;
        String comment = commentaire.getText().toString();
        BigDecimal qteChecked = ExpandMenuHolder.checkQteLine(this, qte);
        LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
        try {
            // The tax is applied or removed on every save, whether or not it was changed.
            if(taxe != null){
                modifLineDatas.updateTVA(taxe);
            }else{
                modifLineDatas.removeTVA();
            }
            if (!modifLineDatas.mainLine.getLibelle().equals(libelle)) {
                modifLineDatas.updateLib(libelle);
            }

            // priceChanged also returns true when discounts are being reset.
            if (priceChanged(prix)) {
                modifLineDatas.updatePuTTC(prix);
            }

            // Characteristic errors are thrown here, after tax, label and price have already been
            // applied, so those updates remain when false is returned.
            if (articleCaracsFieldsManager != null) {
                List<DocLineCarac> linesCaracs = articleCaracsFieldsManager.getLinesCaracs(modifLineDatas.mainLine);
                modifLineDatas.mainLine.setDocLineCaracs(linesCaracs);
                modifLineDatas.mainLine.updateRowInDatabase();
            }

            // diffQty is taken before updateQtyOf, so it measures against the quantity before the
            // update; going from 2 to 5 gives 3, and three serial numbers are assigned
            // automatically for a sale. intValue drops any fractional part.
            if (modifLineDatas.canEditQte() && qteChanged(qteChecked)) {
                new HistoriqueAction.PANIER_DOWNGRADE_QTE_LINE(currentDoc, modifLineDatas.mainLine, qteChecked).trace();
                BigDecimal diffQty = qteChecked.subtract(modifLineDatas.mainLine.getQuantity());
                currentDoc.updateQtyOf(modifLineDatas.mainLine, qteChecked);
                if (currentDoc instanceof LMBVente && getArticle().haveGestionSN() && getArticle().getGestionSNAutomatique() &&  diffQty.compareTo(BigDecimal.ZERO) > 0) {
                    //Modif qty à la hausse : gestion automatique des numéros de série
                    ((LMBVente) currentDoc).gestionSerialAutomatique((LMBDocLineVente) modifLineDatas.mainLine, diffQty.intValue());
                }
            }

            // A removed tax counts as a change only if there was a tax before; when both are null,
            // nothing changed.
            boolean tvaChanged = taxe == null ? prevTaxe != null : !taxe.isSameAs(prevTaxe);
            modifLineDatas.onUpdatePuOrTvaOf(priceChanged(prix), tvaChanged, prevPU, prevTaxe);

            if (!modifLineDatas.mainLine.getComment().equals(comment)) {
                modifLineDatas.mainLine.setComment(comment);
            }

            // The spinner choice is applied only when the spinner was filled with more than one
            // tariff.
            if (LMBTarifs.isGestionTarifSpecial(true) && lstTarifs.size() > 1) {
                long idTarif = ((LMBTarifs)tarifSpinner.getSelectedItem()).getKeyValue();
                modifLineDatas.updateTarif(idTarif);
            }

            if (isResetRemises) {
                modifLineDatas.removeRemises();
            }

            return true;
        } catch (ArticleCaracsFieldsManager.FieldEmptyException e) {
            e.printStackTrace();
            RCToast.makeText(getActivity(), getActivity().getString(fr.zalritia.core.R.string.champ_option_obligatoire_pas_saisie), Toast.LENGTH_SHORT);
            return false;
        } catch (ArticleCaracsFieldsManager.CaracCheckException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected boolean priceChanged(BigDecimal newPU) {
        // Compared with the price recorded in initObject.
        return isResetRemises || !RoverCashVariable.BigDecimalUtils.equals(prevPU, newPU);
    }

    @Override
    protected boolean qteChanged(BigDecimal newQty) {
        return !RoverCashVariable.BigDecimalUtils.equals(prevQty, newQty);
    }
}
