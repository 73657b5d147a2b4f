/*
 * Compound view that inflates layout_price_edit_text_boxed, which holds a PriceEditText and a
 * TextView showing the currency abbreviation. The inner field is set not to show the currency,
 * since the label shows it. Tapping the label focuses the field and opens the keyboard. Most
 * public methods forward to the inner field, but setDevise changes only the label, and the inner
 * field keeps its own devise.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.model.LMBDevise;

import java.math.BigDecimal;

/**
 * PriceEditText avec intégration de la devise
 */
public class PriceEditTextBoxed extends ConstraintLayout {

    private PriceEditText priceEditText;
    private TextView txtDevise;

    public PriceEditTextBoxed(@NonNull Context context) {
        super(context);
        initComponent(context, null);
    }

    public PriceEditTextBoxed(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initComponent(context, attrs);
    }

    public PriceEditTextBoxed(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context, attrs);
    }

    /**
     * Every constructor goes through here, so views are bound whether the view is inflated from
     * XML or created in code.
     */
    private void initComponent(Context context, @Nullable AttributeSet attrs) {
        /*récuperation des paramètres spécifiques, à complèter si necessaire*/
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.PriceEditTextBoxed,
                    0, 0);
            a.recycle();
        }

        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated children to this layout, which is why
        // findViewById works just after.
        inflater.inflate(R.layout.layout_price_edit_text_boxed, this);
        bindViews();
    }

    @Override
    protected void onFinishInflate() {
        // The child views are bound in bindViews, called from every constructor, so this view
        // also works when created in code.
        super.onFinishInflate();
    }

    private void bindViews() {
        priceEditText = findViewById(R.id.edt_price);
        // Keeps the currency out of the field's text because txtDevise shows it.
        priceEditText.setShowDevise(false);
        priceEditText.clearFocus();

        txtDevise = findViewById(R.id.txt_devise_price);
        // Initial label comes from the current devise until setDevise is called.
        txtDevise.setText(LMBDevise.getCurrentDevise().getAbrev());
        txtDevise.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                priceEditText.requestFocus();
                // Posting defers showing the keyboard until after this click handler, once
                // requestFocus has been processed.
                PriceEditTextBoxed.this.post(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboard(getContext(), priceEditText);
                    }
                });
            }
        });
    }

    public void removeFocusChangeListener(){
        priceEditText.removeFocusChangeListener();
    }

    public void setText(String text) {
        priceEditText.setText(text);
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        priceEditText.addTextChangedListener(textWatcher);
    }

    public BigDecimal getPrice() {
        return priceEditText.getPrice();
    }

    public void setDevise(LMBDevise lmbDevise) {
        // Updates only the label; the PriceEditText still formats and parses with its own devise.
        txtDevise.setText(lmbDevise.getAbrev());
    }

    public void formatTheText() {
        priceEditText.formatTheText();
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        priceEditText.setOnEditorActionListener(onEditorActionListener);
    }
}
