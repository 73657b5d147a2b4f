/*
 * onCreate loads a sample sale and a credit note, then builds the screen in code. The screen has a
 * title, one row per test from getListTestsImpression held by TestImpressionAdapter, a copies
 * spinner, and close and print buttons. Printing picks the favourite printer and a document and
 * hands both to the subclass. The subclass reads the checked tests, their models, spinnerQuantite
 * and avoirTest through the protected fields.
 */
package fr.zalritia.commons.activities.configurationsNew;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Print tests (opened from the ticket options of the payment screen in debug builds): the tickets
 * the application can print are listed with a check box, a ticket model choice when it has several
 * and, for the sales ticket, a number of copies. Print queues the checked ones on the favourite
 * printer, built from the current sale or, when there is none, from the last validated sale
 * (venteTest) and the last credit note (avoirTest). Which tickets and how to build them is the
 * application's part (getListTestsImpression, generateAndQueueWrappersSelected).
 */
public abstract class TestImpressionPopupActivity extends RCPopupActivity {

    /**
     * Copy choices, where each spinner index equals its value, so selection 1 means one copy.
     */
    private static final Integer[] QUANTITES = {0, 1, 2, 3, 4, 5};

    /** One ticket that can be tested: its label, its wrapper class and the models it can use. */
    public static class WrapperTest {
        private final String lib;
        private final Class<?> wrapperClass;
        private final List<LMBImpressionTicketModele> modeles;

        public WrapperTest(String lib, Class<?> wrapperClass) {
            // With no model list the test gets no spinner and prints with the default model.
            this(lib, wrapperClass, new ArrayList<>());
        }

        public WrapperTest(String lib, Class<?> wrapperClass, List<LMBImpressionTicketModele> modeles) {
            this.lib = lib;
            this.wrapperClass = wrapperClass;
            // A null list becomes empty, so getModeles never returns null.
            this.modeles = modeles != null ? modeles : new ArrayList<>();
        }

        public String getLib() {
            return lib;
        }

        public Class<?> getWrapperClass() {
            return wrapperClass;
        }

        public List<LMBImpressionTicketModele> getModeles() {
            return modeles;
        }
    }

    /** The rows of the tests: what is checked and which model is chosen for each. */
    public class TestImpressionAdapter {
        private final List<WrapperTest> tests;
        /**
         * WrapperTest does not override equals, so these maps match by identity; lookups work
         * because they use the same instances as tests.
         */
        private final Map<WrapperTest, CheckBox> checks = new HashMap<>();
        private final Map<WrapperTest, Spinner> modeles = new HashMap<>();

        TestImpressionAdapter(List<WrapperTest> tests) {
            this.tests = tests;
        }

        void fill(LinearLayout container) {
            for (WrapperTest test : tests) {
                LinearLayout row = new LinearLayout(TestImpressionPopupActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                CheckBox check = new CheckBox(TestImpressionPopupActivity.this);
                check.setText(test.getLib());
                // Zero width with weight 1 lets the check box take the free width and leaves the
                // model spinner at the right end.
                check.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(check);
                checks.put(test, check);
                // A spinner only appears for two or more models. Its first entry is the default
                // label: models A and B give the choices default, A, B.
                if (test.getModeles().size() > 1) {
                    Spinner spinner = new Spinner(TestImpressionPopupActivity.this);
                    List<Object> choix = new ArrayList<>();
                    choix.add(getString(R.string.test_impression_modele_defaut));
                    choix.addAll(test.getModeles());
                    spinner.setAdapter(new ArrayAdapter<>(TestImpressionPopupActivity.this, android.R.layout.simple_spinner_dropdown_item, choix));
                    row.addView(spinner);
                    modeles.put(test, spinner);
                }
                container.addView(row);
            }
        }

        public List<WrapperTest> getCheckedTickets() {
            List<WrapperTest> checked = new ArrayList<>();
            for (WrapperTest test : tests) {
                // A test that fill did not lay out has no check box and counts as unchecked.
                CheckBox check = checks.get(test);
                if (check != null && check.isChecked()) {
                    checked.add(test);
                }
            }
            return checked;
        }

        /** The model chosen for the test, or null for the default model. */
        public LMBImpressionTicketModele getModeleSelected(WrapperTest test) {
            Spinner spinner = modeles.get(test);
            if (spinner == null) {
                // Without a spinner, a single model is used as is and no model means the default.
                return test.getModeles().size() == 1 ? test.getModeles().get(0) : null;
            }
            Object selected = spinner.getSelectedItem();
            // The default label is a String, not a model, so choosing it gives null.
            return selected instanceof LMBImpressionTicketModele ? (LMBImpressionTicketModele) selected : null;
        }
    }

    protected Spinner spinnerQuantite;
    protected TestImpressionAdapter testImpresstionAdapter;
    protected LMDocument venteTest;
    protected LMBClientAvoir avoirTest;

    protected abstract List<WrapperTest> getListTestsImpression();

    /** Queues the checked tickets on printer; false when nothing was queued. */
    protected abstract boolean generateAndQueueWrappersSelected(LMBAbstractTicketPrinter printer, LMDocument doc);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The most recent validated sale by entry date serves as the fallback document for
        // printing.
        venteTest = UIFront.get(new LMBSimpleSelect(LMBVente.class, "vente_statut = 'validee'", "date_saisie DESC"), true);
        // The "1 = 1" clause filters nothing, so any credit note the query returns first is kept.
        avoirTest = UIFront.get(LMBClientAvoir.class, "1 = 1");
        // The samples are loaded before buildView, so getListTestsImpression, called while
        // building, can already use them.
        setContentView(buildView());
    }

    private View buildView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp are turned into pixels: with a density of 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.test_impression_titre);
        title.setTextSize(20);
        layout.addView(title);

        LinearLayout tests = new LinearLayout(this);
        tests.setOrientation(LinearLayout.VERTICAL);
        testImpresstionAdapter = new TestImpressionAdapter(getListTestsImpression());
        testImpresstionAdapter.fill(tests);
        layout.addView(tests);

        TextView quantiteLib = new TextView(this);
        quantiteLib.setText(R.string.test_impression_quantite);
        layout.addView(quantiteLib);
        spinnerQuantite = new Spinner(this);
        spinnerQuantite.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, QUANTITES));
        // Index 1 holds the value 1, so one copy is preselected.
        spinnerQuantite.setSelection(1);
        layout.addView(spinnerQuantite);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button fermer = new Button(this);
        fermer.setText(R.string.fermer);
        fermer.setOnClickListener(v -> finish());
        buttons.addView(fermer);
        Button imprimer = new Button(this);
        imprimer.setText(R.string.imprimer);
        imprimer.setOnClickListener(v -> imprimer());
        buttons.addView(imprimer);
        layout.addView(buttons);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        return scroll;
    }

    private void imprimer() {
        LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
        // With no favourite printer nothing is queued and only a toast is shown.
        if (printer == null) {
            Toast.makeText(this, R.string.aucune_imprimante_active, Toast.LENGTH_SHORT).show();
            return;
        }
        // A sale open in DocHolder takes precedence over the sample sale.
        LMDocument doc = DocHolder.getInstance().isNotNull() ? DocHolder.getInstance().getCurrentDoc() : venteTest;
        if (!generateAndQueueWrappersSelected(printer, doc)) {
            Toast.makeText(this, R.string.test_impression_aucun_ticket, Toast.LENGTH_SHORT).show();
        }
    }
}
