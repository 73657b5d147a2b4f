/*
 * Lays out a tariff name, an editable unit price and a read-only converted price in one row. The
 * edit holds the price before tax for a producer and the price with tax for others. Each edit
 * reruns refreshOtherPrice, which converts the typed value through rate() from the current tax.
 * getPuTTC and getPuHT convert the same way and round half-up to nbDecimales.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.utils.GetterUtil;

/**
 * An article's price for one tariff: the tariff's name, the typed price and the other price
 * computed with the VAT rate (the price before tax is typed for a producer, the price with tax
 * otherwise).
 */
public class ArticlePriceCompoundView extends LinearLayout {

    private final LMBTarifs tarif;
    private final int nbDecimales;
    private final boolean producteur;
    private LMBTaxe taxe;
    private final EditText edtPrice;
    private final TextView txtOtherPrice;

    public ArticlePriceCompoundView(Context context, boolean readOnly, LMBTarifs tarif, BigDecimal puTTC, int nbDecimales, LMBTaxe taxe, boolean producteur) {
        super(context);
        this.tarif = tarif;
        // A negative decimal count is treated as 0.
        this.nbDecimales = Math.max(0, nbDecimales);
        this.producteur = producteur;
        this.taxe = taxe;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView lib = new TextView(context);
        lib.setText(String.valueOf(tarif));
        addView(lib, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        edtPrice = new EditText(context);
        edtPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edtPrice.setEnabled(!readOnly);
        BigDecimal ttc = puTTC == null ? BigDecimal.ZERO : puTTC;
        // For a producer the given price with tax becomes a price before tax: 12.00 at a rate of
        // 20 shows 10.00.
        edtPrice.setText(scale(producteur ? toHT(ttc) : ttc).toPlainString());
        addView(edtPrice, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        txtOtherPrice = new TextView(context);
        addView(txtOtherPrice, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // The watcher is added only once txtOtherPrice exists and after the initial setText, so
        // that text does not trigger it; the explicit refresh below fills the other price instead.
        edtPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshOtherPrice();
            }
        });
        refreshOtherPrice();
    }

    private BigDecimal rate() {
        // With no tax or no rate the rate is 0, so both prices are equal.
        return taxe == null || taxe.getTvaValue() == null ? BigDecimal.ZERO : taxe.getTvaValue();
    }

    private BigDecimal toHT(BigDecimal ttc) {
        // ht = ttc * 100 / (100 + rate), kept to four extra decimals before the final scale: 12 at
        // 20 gives 1200 / 120 = 10.000000 with 2 decimals.
        return ttc.multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(100).add(rate()), nbDecimales + 4, RoundingMode.HALF_UP);
    }

    private BigDecimal toTTC(BigDecimal ht) {
        // ttc = ht * (100 + rate) / 100: 10 at 20 gives 12.000000 before scale.
        return ht.multiply(BigDecimal.valueOf(100).add(rate())).divide(BigDecimal.valueOf(100), nbDecimales + 4, RoundingMode.HALF_UP);
    }

    private BigDecimal scale(BigDecimal value) {
        return value.setScale(nbDecimales, RoundingMode.HALF_UP);
    }

    private BigDecimal typed() {
        // A comma is accepted as the decimal separator, so "12,5" reads as 12.5; blank text counts
        // as zero.
        String text = edtPrice.getText().toString().trim().replace(',', '.');
        return text.isEmpty() ? BigDecimal.ZERO : GetterUtil.getBigDecimal(text);
    }

    private void refreshOtherPrice() {
        // A producer sees the price with tax here, others the price before tax, each marked with
        // its kind.
        txtOtherPrice.setText((producteur ? getPuTTC() : getPuHT()).toPlainString() + (producteur ? " TTC" : " HT"));
    }

    public BigDecimal getPuTTC() {
        return scale(producteur ? toTTC(typed()) : typed());
    }

    public BigDecimal getPuHT() {
        return scale(producteur ? typed() : toHT(typed()));
    }

    public LMBTarifs getTarif() {
        return tarif;
    }

    public LMBTaxe getSelectedTVA() {
        return taxe;
    }

    public void setTaxe(LMBTaxe taxe) {
        this.taxe = taxe;
        // Refreshes the shown price at once with the new rate.
        refreshOtherPrice();
    }

    /** Recomputes the price before tax with that rate. */
    public void calculatePrixHT(LMBTaxe taxe) {
        setTaxe(taxe);
    }
}
