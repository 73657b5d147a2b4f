/*
 * TextView that displays prices. The plain setText route passes through LMBPriceDisplay, and typed
 * overloads take the price from an article, a document or a document line. The showDevise field,
 * changed by several overloads, decides whether later plain text gets the currency. Overloads
 * calling super.setText bypass that route with their own formatting. onDraw reapplies the stored
 * text size and shrinks the text once if it overflows the measured width.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import fr.zalritia.commons.R;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBPromo;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocument.MODE_CALCUL;

import java.math.BigDecimal;

public class PriceTextView extends AppCompatTextView {

    private boolean showDevise = true;
    private String customAttr;
    private int textSize;
    private boolean calculated = false;

    public PriceTextView(Context ctx) {
        this(ctx, null);
    }

    public PriceTextView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, R.attr.textViewTypeFace);
    }

    public PriceTextView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        // Reformats any text set from the layout into the price display format.
        setText(LMBPriceDisplay.getDisplayablePriceFrom(getText().toString()));


        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.TypeFaceTextView, defStyle, R.style.TextViewDefault);
        customAttr = ta.getString(R.styleable.TypeFaceTextView_typeFaceAttr);

        TypedArray tas = ctx.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
        // Falls back to -1 when the layout gives no textSize, and onDraw then leaves the size
        // alone.
        textSize = tas.getDimensionPixelSize(0, -1);

        ta.recycle();
        tas.recycle();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every CharSequence setText, including setText(String) calls here, is reformatted using
        // the current showDevise.
        super.setText(LMBPriceDisplay.getDisplayablePriceFrom(text.toString(), showDevise), type);
    }

    public void setText(String text, boolean showDevise) {
        // Text is shown as is when showDevise is false and gets the devise added when it is true.
        super.setText(showDevise ? LMBPriceDisplay.getDisplayablePriceWithDevise(text) : text, BufferType.NORMAL);
    }

    public void setText(LMBArticle article, LMBPromo promo) {
        setText(article, showDevise, false, 1f, promo);
    }

    public void setText(LMBArticle article) {
        setText(article, true, false);
    }

    public void setText(LMBArticle article, boolean withTax, boolean cross) {
        setText(article, withTax, cross, 1f);
    }

    public void setText(LMBArticle article, boolean withTax) {
        setText(article, withTax, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reapplies the stored size on each draw: the layout's size, or the shrunk size once
        // computed.
        if (textSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        int width = getMeasuredWidth();
        float textWidth = getPaint().measureText(getText().toString());

        // Shrinks once, to width divided by character count, applied as px. The division is on
        // ints, e.g. 205 px for 10 characters gives 20.
        if (!calculated && textWidth > width) {
            float size = width / getText().toString().length();

            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            textSize = (int) size;
            requestLayout();
        }
        // Set after the first draw whatever happened, so later text changes are never shrunk
        // again.
        calculated = true;
    }

    public void setText(LMBArticle article, boolean withTax, boolean cross, float taxMultiplicator, LMBPromo promo) {
        // withTax only sets showDevise for later setText(CharSequence) calls. The price here
        // bypasses that formatting. A given promo replaces the article's own, and the price is
        // multiplied by taxMultiplicator.
        showDevise = withTax;
        BigDecimal price = promo != null ? article.getCurrentPrice(promo) : article.getCurrentPrice();
        super.setText(LMBPriceDisplay.getDisplayablePrice(price.multiply(new BigDecimal(String.valueOf(taxMultiplicator)))), BufferType.NORMAL);
    }

    public void setText(LMBArticle article, boolean withTax, boolean cross, float taxMultiplicator) {
        setText(article, withTax, cross, taxMultiplicator, null);
    }

    public void setText(LMDocument document) {
        setText(document, true);
    }

    public void setText(LMDocument document, boolean showDevise) {
        // A null document leaves the current text unchanged.
        if (document == null) {
            return;
        }
        BigDecimal price = MODE_CALCUL.getCurrent().equals(MODE_CALCUL.TTC) ?
                document.getMontantTTC() : document.getMontantHT();
        // Set before setText(String) because that call reaches the overridden
        // setText(CharSequence, BufferType), which reads it.
        this.showDevise = showDevise;
        setText(price.toPlainString());

    }

    public void setText(LMBDocLineStandard line, boolean useDisplayablePrice) {
        setText(line, true, useDisplayablePrice);
    }

    public void setText(LMBDocLineStandard line, boolean showDevise, boolean useDisplayablePrice) {
        this.showDevise = showDevise;
        BigDecimal price = MODE_CALCUL.getCurrent() == MODE_CALCUL.TTC ?
                line.getPuTtc() : line.getPuHt();
        // The true branch uses the shared price format. The false branch formats to the line's own
        // decimal count and adds the devise whatever showDevise holds.
        if (useDisplayablePrice) {
            setText(price.toPlainString());

        } else {
            super.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(LMBNumberDisplay.getDisplayableNumber(price, line.getPriceNbDecimales())), BufferType.NORMAL);
        }
    }

    public void setPriceArticle(LMBArticle article) {
        // Uses the tarif currently held by DocHolder.
        setPriceArticle(article, DocHolder.getInstance().getCurrentIdTarif());
    }

    public void setPriceArticle(LMBArticle article, long idTarif) {
        // Shows the article's price for that tarif, rounded to the article's decimal count, with
        // the currency symbol.
        super.setText(LMBPriceDisplay.getDisplayablePriceWithSymboleDevise(article.getCurrentPrice(idTarif), article.getPriceNbDecimales())
                , BufferType.NORMAL);
    }
}
