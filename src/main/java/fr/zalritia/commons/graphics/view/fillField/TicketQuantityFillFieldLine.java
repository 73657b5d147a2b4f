/*
 * Builds a row with a title and a spinner of copy counts from 0 to 10, and keeps the chosen count
 * in the inherited value field. On save, it passes the resolved ticket model and that count to the
 * subclass. initField creates the views and the listener, and generateView then applies visibility
 * through refresh, which setExpanded also calls. The listener ignores the spinner's first
 * callback; after that it logs each user pick and calls onIncremented only when the count goes up.
 * getTicketModele falls back from the line's own model to the first model of the subclass's type,
 * then to the default model.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.activities.encaissement.displayDatas.TicketOptionManager;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;

/**
 * The number of copies of a ticket to print (0 to 10) chosen in a spinner, for one ticket model;
 * its title comes from the option manager (or the model). Saving hands the model and the number
 * to onValidate when above 0.
 */
public abstract class TicketQuantityFillFieldLine extends FillFieldLine<Integer> {

    /**
     * initField lists 0 to MAX_COPIES, so the spinner has MAX_COPIES + 1 entries and each position
     * equals its count.
     */
    private static final int MAX_COPIES = 10;

    protected final Activity activity;
    protected final TicketOptionManager optionManager;
    private final LMBImpressionTicketModele modele;
    protected Spinner spinnerQuantity;
    private boolean expanded = true;
    /**
     * Stays true until the spinner's first onItemSelected, which Android fires on layout rather
     * than from the user; that call only stores the value.
     */
    private boolean firstSelection = true;

    public TicketQuantityFillFieldLine(Activity activity, TicketOptionManager optionManager, Log_User.Element element) {
        this(activity, null, optionManager, 0, element);
    }

    public TicketQuantityFillFieldLine(Activity activity, TicketOptionManager optionManager, int qty, Log_User.Element element) {
        this(activity, null, optionManager, qty, element);
    }

    /**
     * modele may be null, as it is from the two shorter constructors; getTicketModele and the
     * title then fall back.
     */
    public TicketQuantityFillFieldLine(Activity activity, LMBImpressionTicketModele modele, TicketOptionManager optionManager, int qty, Log_User.Element element) {
        super(null, qty, element);
        this.activity = activity;
        this.modele = modele;
        this.optionManager = optionManager;
    }

    protected abstract LMBImpressionTicketModele.ImpressionTicketModelType getTicketModelType();

    protected abstract void onValidate(LMBImpressionTicketModele model, int qtyToPrint);

    /** Called when the user raises the number. */
    protected void onIncremented(int qty) {
    }

    /** The ticket model printed: the line's, else the first of its type, else the default one. */
    public LMBImpressionTicketModele getTicketModele() {
        if (modele != null) {
            return modele;
        }
        if (getTicketModelType() != null) {
            List<LMBImpressionTicketModele> modeles = TicketModelManager.getAllTicketModel(getTicketModelType());
            if (!modeles.isEmpty()) {
                return modeles.get(0);
            }
        }
        return TicketModelManager.getInstance().getDefaultTicketModel();
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        // This reads the field, not getTicketModele, so a line without its own model shows the
        // option manager's title even when a typed or default model is what gets printed.
        title.setText(modele != null ? modele.toString() : optionManager.getTitle(activity));
        line.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        List<Integer> quantities = new ArrayList<>();
        for (int i = 0; i <= MAX_COPIES; i++) {
            quantities.add(i);
        }
        spinnerQuantity = new Spinner(activity);
        spinnerQuantity.setAdapter(new LMBAdvancedSpinnerAdapter<>(quantities));
        // Clamps the start value into 0..10 and does not animate: 15 selects 10, -2 selects 0, and
        // null selects 0.
        spinnerQuantity.setSelection(Math.max(0, Math.min(MAX_COPIES, value == null ? 0 : value)), false);
        spinnerQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int previous = value == null ? 0 : value;
                value = position;
                if (firstSelection) {
                    firstSelection = false;
                    return;
                }
                if (element != null) {
                    Log_User.logSaisie(element, position);
                }
                // Only a rise calls onIncremented: going from 2 to 3 calls onIncremented(3), while
                // going from 3 to 1 calls nothing.
                if (position > previous) {
                    onIncremented(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        line.addView(spinnerQuantity);
        return line;
    }

    @Override
    public View generateView(LayoutInflater inflater, ViewGroup container) {
        View view = super.generateView(inflater, container);
        // refresh only acts once fieldView is non-null, so it runs after the parent has built the
        // view.
        refresh();
        return view;
    }

    @Override
    public Integer getValue() {
        return value == null ? 0 : value;
    }

    @Override
    public void save(Integer qty) {
        // Nothing is printed for null or 0, and the model is resolved only here, at save time.
        if (qty != null && qty > 0) {
            onValidate(getTicketModele(), qty);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        refresh();
    }

    private void refresh() {
        if (fieldView != null) {
            // GONE takes no space; the row is hidden when collapsed or when the option manager
            // says it is not visible.
            fieldView.setVisibility(expanded && optionManager.isVisible() ? View.VISIBLE : View.GONE);
        }
    }
}
