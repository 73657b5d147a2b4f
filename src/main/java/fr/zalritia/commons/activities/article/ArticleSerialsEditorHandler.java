/*
 * Keeps an article's serial or lot quantities in step with the stock field and the
 * serial-management controls of an edit screen. The constructor connects one listener object to
 * the spinner, the toggle and the stock field. For an article whose key is not -1, it also loads
 * the positive serial stock lines into newSerialsQty and the stock into qtyBefore. Pressing Enter
 * in the stock field or changing the type calls onChanged, which clamps each holder's
 * after-quantity to the chosen type and may open the inventory serials popup. Validating that
 * popup replaces the list and qtyBefore. checkSerials returns false, sometimes reopening the
 * popup, until a type is chosen and the after-quantities sum to the stock field.
 */
package fr.zalritia.commons.activities.article;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.popup.PopupGestionSerialInventaireNew;
import fr.zalritia.commons.activities.popup.PopupGestionSerialVenteNew;
import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapterHandlePrompt;
import fr.zalritia.commons.graphics.typeface.ToggleLabelCompoundView;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.utils.SerialNumberUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ArticleSerialsEditorHandler {

    private LMBArticle article;
    private Activity context;
    private EditText edtStock;
    private ToggleLabelCompoundView toggleGestionSN;
    private Spinner spinnerGestionSN;

    /**
     * Stock recorded at load or at the last popup validation; onChanged compares it with the field
     * to decide whether the popup is needed.
     */
    private BigDecimal qtyBefore = BigDecimal.ZERO;
    /**
     * One holder per serial or lot line; its after-quantity is what gets edited, clamped and
     * summed.
     */
    private List<SerialNumberUtils.EditSerialHolder> newSerialsQty = new ArrayList<>();

    public ArticleSerialsEditorHandler(Activity context, LMBArticle article, EditText edtStock, Spinner spinnerGestionSN, ToggleLabelCompoundView toggleGestionSN) {
        this.article = article;
        this.context = context;
        this.edtStock = edtStock;
        this.toggleGestionSN = toggleGestionSN;
        this.spinnerGestionSN = spinnerGestionSN;
        init();
    }

    private void init() {
        OnValideStock onValideNumberChanged = new OnValideStock();

        List<ItemGestionSN> lTypeGestionSN = new ArrayList<>();
        // Spinner values are 1 for serial numbers and 2 for lots; getSelectedGestionSN returns 0
        // when neither is selected.
        lTypeGestionSN.add(new ItemGestionSN(1, context.getString(R.string.create_article_numero_serie)));
        lTypeGestionSN.add(new ItemGestionSN(2, context.getString(R.string.numero_lot)));
        LMBAdvancedSpinnerAdapterHandlePrompt<ItemGestionSN> gestionStockSNAdapter = new LMBAdvancedSpinnerAdapterHandlePrompt<>(context.getString(R.string.choose), lTypeGestionSN);
        gestionStockSNAdapter.hidePrompt();
        spinnerGestionSN.setAdapter(gestionStockSNAdapter);

        spinnerGestionSN.setOnItemSelectedListener(onValideNumberChanged);
        toggleGestionSN.setOnToggledListener(onValideNumberChanged);
        edtStock.setOnEditorActionListener(onValideNumberChanged);

        // When the article's key value is -1, loading is skipped, so stock stays zero and the list
        // stays empty.
        if(article != null && article.getKeyValue() != -1L) {
            qtyBefore = GetterUtil.getBigDecimal(article.getStock());
            for (StocksHolder.LMBStockArticleSN lmbStockArticleSN : StocksHolder.getStocksArticleSN(article)) {
                // Only lines with a positive quantity are kept, and that quantity is passed for
                // all three quantity arguments.
                if(lmbStockArticleSN.qte.compareTo(BigDecimal.ZERO) > 0) {
                    SerialNumberUtils.EditSerialHolder holder = new SerialNumberUtils.EditSerialHolder(
                            lmbStockArticleSN.idStockArticle,
                            lmbStockArticleSN.qte,
                            lmbStockArticleSN.qte,
                            lmbStockArticleSN.qte,
                            lmbStockArticleSN.serial,
                            String.valueOf(lmbStockArticleSN.gestionSN)
                    );
                    newSerialsQty.add(holder);
                }
            }
            toggleGestionSN.setToggled(article.haveGestionSN());

            // getIndexOf returns -1 when the article's type matches neither item.
            int indexGestSN = ItemGestionSN.getIndexOf(lTypeGestionSN, article.getGestionSN());
            spinnerGestionSN.setSelection(indexGestSN);
        }

        // The spinner is shown only while serial management is toggled on.
        spinnerGestionSN.setVisibility(toggleGestionSN.isToggled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the value of the selected item, or 0 when the selection is not an ItemGestionSN.
     */
    public int getSelectedGestionSN(){
        Object serialGestionItem = spinnerGestionSN.getSelectedItem();
        if(serialGestionItem instanceof ItemGestionSN){
            return ((ItemGestionSN) serialGestionItem).value;
        }
        return 0;
    }

    private class OnValideStock implements TextView.OnEditorActionListener, AdapterView.OnItemSelectedListener, ToggleButtonAnimation.OnButtonToggledListener {

        /**
         * Skips the first onItemSelected, which the Spinner delivers for its initial selection, so
         * loading opens no popup. It is reset when turning the toggle off moves the selection.
         */
        private boolean isSpinnerInited = false;

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only Enter triggers a check; returning false lets the field handle the action as
            // usual.
            if(KeyboardUtils.pressedEnter(actionId, event)) {
                onChanged(false);
            }
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(isSpinnerInited){
                // A type change always opens the popup, while Enter in the stock field opens it
                // only when the quantity has changed.
                onChanged(true);
            }
            isSpinnerInited = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void OnButtonToggled(ToggleButtonAnimation toggleButton, boolean isChecked) {
            spinnerGestionSN.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if(!isChecked){
                // Moving to position 0 will fire onItemSelected, so the flag is reset to ignore
                // that call. When the spinner is already at 0 no event comes, so the flag is left
                // set.
                if(spinnerGestionSN.getSelectedItemPosition() != 0){
                    isSpinnerInited = false;
                }
                spinnerGestionSN.setSelection(0);
            }
        }
    }

    public boolean serialsHasChanged(){
        return SerialNumberUtils.EditSerialHolder.hasChanged(newSerialsQty);
    }

    /**
     * Zero or negative stock needs no serials, so all after-quantities are cleared and no popup
     * opens.
     */
    private void showPopupSerials(LMBArticle article){
        BigDecimal newQty = GetterUtil.getBigDecimal(edtStock.getText().toString());
        if(newQty.compareTo(BigDecimal.ZERO) <= 0){
            for (SerialNumberUtils.EditSerialHolder editSerialHolder : newSerialsQty) {
                editSerialHolder.setQteAfter(BigDecimal.ZERO);
            }
            return;
        }
        PopupGestionSerialInventaireNew.showForEditArticle(context, newQty, newSerialsQty, getSelectedGestionSN(), article);
        // The listener is added after the popup is shown; on validation it adopts the popup's list
        // and records the quantity the popup was opened with.
        PopupGestionSerialInventaireNew.addOnClosePopupSerialsListener(new PopupGestionSerialVenteNew.OnClosePopupSerialsListener() {
            @Override
            public void onValidate(List<SerialNumberUtils.EditSerialHolder> newSerialHolders) {
                qtyBefore = newQty;
                newSerialsQty = newSerialHolders;
            }
        });
    }

    private void onChanged(boolean showPopup){
        // With the toggle off, the type counts as 0 whatever the spinner shows.
        int typeGestionSN = toggleGestionSN.isToggled() ? getSelectedGestionSN() : 0;
        if(typeGestionSN == 0){
            for (SerialNumberUtils.EditSerialHolder editSerialHolder : newSerialsQty) {
                editSerialHolder.setQteAfter(BigDecimal.ZERO);
            }
            return;
        }else if(typeGestionSN == 2){
            for (SerialNumberUtils.EditSerialHolder editSerialHolder : newSerialsQty) {
                editSerialHolder.setQteAfter(BigDecimal.ONE.max(editSerialHolder.getQteAfter()));
            }
        }else if(typeGestionSN == 1){
            for (SerialNumberUtils.EditSerialHolder editSerialHolder : newSerialsQty) {
                editSerialHolder.setQteAfter(BigDecimal.ONE.min(editSerialHolder.getQteAfter()));
            }
        }

        BigDecimal newQty = GetterUtil.getBigDecimal(edtStock.getText().toString());
        BigDecimal qtyBeforeClone = GetterUtil.getBigDecimal(qtyBefore);

        // Example: loaded stock 5, field changed to 7, then Enter: 5 differs from 7, so the popup
        // opens, and after validation qtyBefore is 7. Pressing Enter again at 7 opens nothing.
        if(showPopup || qtyBeforeClone.compareTo(newQty) != 0){
            showPopupSerials(article);
        }
    }

    /**
     * Example with management on: stock 3 and after-quantities 1, 1 and 0 sum to 2, so the popup
     * reopens and the result is false. With management off, every after-quantity is zeroed and the
     * result is true.
     */
    public boolean checkSerials(){
        if(toggleGestionSN != null && toggleGestionSN.isToggled()){
            if(getSelectedGestionSN() == 0){
                return false;
            }
            BigDecimal newQty = GetterUtil.getBigDecimal(edtStock.getText().toString());
            BigDecimal sumAfterSn = BigDecimal.ZERO;
            for (SerialNumberUtils.EditSerialHolder editSerialHolder : newSerialsQty) {
                sumAfterSn = sumAfterSn.add(editSerialHolder.getQteAfter());
            }

            // Uses compareTo, so scale does not count: 2 and 2.00 are equal. When the amounts
            // differ, the popup is reopened.
            if(newQty.compareTo(sumAfterSn) != 0){
                showPopupSerials(article);
                return false;
            }
        }else{
            for (SerialNumberUtils.EditSerialHolder editSerialHolder : newSerialsQty) {
                editSerialHolder.setQteAfter(BigDecimal.ZERO);
            }
        }
        return true;
    }

    /**
     * Returns the list object held at the time of the call; validating the popup later swaps in a
     * new list, so an earlier reference stays on the old one.
     */
    public List<SerialNumberUtils.EditSerialHolder> getSerialsQty(){
        return newSerialsQty;
    }

    public static class ItemGestionSN {
        public int value;
        /**
         * Holds the label, which toString() returns for display.
         */
        public String toString;

        ItemGestionSN(int value, String label) {
            this.value = value;
            this.toString = label;
        }

        @Override
        public String toString() {
            return toString;
        }

        /**
         * Linear search for the first item whose value matches; returns -1 when none does.
         */
        static int getIndexOf(List<ItemGestionSN> items, int gestionSN) {
            int index = 0;
            for (ItemGestionSN item : items) {
                try {
                    if(item.value == gestionSN){
                        return index;
                    }
                }catch (Exception e){
                    e.getMessage();
                }
                index ++;
            }
            return -1;
        }
    }

}
