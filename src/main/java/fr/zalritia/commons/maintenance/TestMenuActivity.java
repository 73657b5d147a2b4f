/*
 * Builds a menu screen of buttons, one heading per Type in the enum's order, each button under its
 * tool's type. A click either replaces the content view with a TestWindow's view or runs the
 * tool's listener. windowShown records which of the two screens is displayed, so that back returns
 * to the menu instead of leaving the activity. Each time the menu is shown, getMenuComponantsList
 * runs again, rebuilding the tools, the save manager and the table list. Activity results are
 * handed to the current save manager.
 */
package fr.zalritia.commons.maintenance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.database.QueryExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maintenance and test menu: its tools by category (getMenuComponantsList, which the app extends).
 * A tool is an action or a TestWindow shown in place of the menu until back is pressed.
 */
public class TestMenuActivity extends RCFragmentActivity {

    /** Shows the memory in use on the app's screens. */
    public static boolean afficheRam = false;

    /**
     * Headings follow this declaration order, and a heading is shown even when no tool has its
     * type.
     */
    public enum Type {
        GESTION, MAINTENANCE, DEV
    }

    /**
     * Each constructor sets exactly one of listener and window, leaving the other null.
     */
    public static class TestMenuComponant {
        final String lib;
        final Type type;
        final View.OnClickListener listener;
        final TestWindow window;

        public TestMenuComponant(String lib, Type type, View.OnClickListener listener) {
            this.lib = lib;
            this.type = type;
            this.listener = listener;
            this.window = null;
        }

        public TestMenuComponant(String lib, Type type, TestWindow window) {
            this.lib = lib;
            this.type = type;
            this.listener = null;
            this.window = window;
        }
    }

    /**
     * Created again by every getMenuComponantsList call; onActivityResult checks it for null.
     */
    private TestSauvegardeManager sauvegardeManager;
    /**
     * True while a tool's view replaces the menu; read by executeOnBackPressed.
     */
    private boolean windowShown = false;

    @Override
    public boolean vendeurHasToBeLogged() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMenu();
    }

    /**
     * Called on each showMenu, so every return to the menu makes new window instances and a new
     * save manager. The Sauvegardes listener reads the field when clicked, so it always uses the
     * latest manager.
     */
    protected List<TestMenuComponant> getMenuComponantsList() {
        List<TestMenuComponant> list = new ArrayList<>();
        sauvegardeManager = new TestSauvegardeManager(this);
        // The table list is read when the menu is built, so a table created later appears after
        // going back to the menu.
        list.add(new TestMenuComponant("Voir la base de données", Type.MAINTENANCE, new VoirBddWindow(this, getTables())));
        list.add(new TestMenuComponant("Configurations", Type.MAINTENANCE, new DisplayConfigsWindow(this)));
        list.add(new TestMenuComponant("Sauvegardes", Type.MAINTENANCE, v -> sauvegardeManager.start()));
        list.add(new TestMenuComponant("Génération d'une base de démo", Type.DEV, new DemoBddGenerationWindow(this)));
        list.add(new TestMenuComponant("Génération d'un zip de bulk", Type.DEV, new GenerationZipBulkMessageWindow(this)));
        list.add(new TestMenuComponant("Importation catalogue", Type.DEV, new ImportationCatalogueTest(this)));
        list.add(new TestMenuComponant("Pledg", Type.DEV, new PledgWindow(this)));
        return list;
    }

    /**
     * Table names from sqlite_master, sorted by name; a null name would become the text "null".
     */
    private static String[] getTables() {
        List<String> tables = new ArrayList<>();
        for (HashMap<String, Object> row : QueryExecutor.rawSelect("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name")) {
            tables.add(String.valueOf(row.get("name")));
        }
        return tables.toArray(new String[0]);
    }

    private void showMenu() {
        windowShown = false;
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Fetched once and scanned again for each type, so tools keep their list order within
        // their heading.
        List<TestMenuComponant> componants = getMenuComponantsList();
        for (Type type : Type.values()) {
            TextView title = new TextView(this);
            title.setText(type.name());
            title.setTextSize(20);
            list.addView(title);
            for (final TestMenuComponant componant : componants) {
                if (componant.type != type) {
                    continue;
                }
                Button button = new Button(this);
                button.setText(componant.lib);
                // A tool with a window shows it; the listener is used only when there is no
                // window.
                button.setOnClickListener(v -> {
                    if (componant.window != null) {
                        showWindow(componant.window);
                    } else if (componant.listener != null) {
                        componant.listener.onClick(v);
                    }
                });
                list.addView(button);
            }
        }
        // The scroll view keeps every button reachable when the menu is taller than the screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    /**
     * getView is called on every opening, so the tool's view is built fresh each time.
     */
    private void showWindow(TestWindow window) {
        windowShown = true;
        setContentView(window.getView());
    }

    @Override
    protected boolean executeOnBackPressed() {
        // With a tool shown, back rebuilds the menu and consumes the event; otherwise the parent's
        // handling applies.
        if (windowShown) {
            showMenu();
            return true;
        }
        return super.executeOnBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sauvegardeManager != null) {
            sauvegardeManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the rows of a table of the database, chosen in a list.
     */
    public static class VoirBddWindow extends TestWindow {

        /**
         * At most this many rows are read and shown per table.
         */
        private static final int MAX_ROWS = 200;
        private final String[] tables;

        public VoirBddWindow(Activity activity, String[] tables) {
            super(activity);
            this.tables = tables;
        }

        @Override
        public View getView() {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            Spinner spinner = new Spinner(activity);
            // A Spinner reports its first item as selected once laid out, so the first table is
            // filled without a click; with no tables, nothing is filled.
            spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, tables));
            final TableLayout table = new TableLayout(activity);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    fill(table, tables[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Nested horizontal and vertical scroll views let both wide and long tables be
            // browsed.
            HorizontalScrollView horizontal = new HorizontalScrollView(activity);
            horizontal.addView(table);
            ScrollView vertical = new ScrollView(activity);
            vertical.addView(horizontal);
            layout.addView(spinner);
            layout.addView(vertical);
            return layout;
        }

        private void fill(TableLayout table, String tableName) {
            // Clears the previous table's rows before showing the new one.
            table.removeAllViews();
            // The name comes from the list of the database's own tables.
            List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT * FROM " + tableName + " LIMIT " + MAX_ROWS);
            if (rows.isEmpty()) {
                TextView empty = new TextView(activity);
                empty.setText("0 ligne");
                table.addView(empty);
                return;
            }
            // Columns come from the first row's keys; the header and every row use this same list,
            // so cells stay under their headings.
            List<String> columns = new ArrayList<>(rows.get(0).keySet());
            table.addView(row(columns));
            for (HashMap<String, Object> values : rows) {
                List<String> cells = new ArrayList<>();
                for (String column : columns) {
                    // A null value is shown as the text "null".
                    cells.add(String.valueOf(values.get(column)));
                }
                table.addView(row(cells));
            }
        }

        private TableRow row(List<String> cells) {
            TableRow row = new TableRow(activity);
            for (String cell : cells) {
                TextView text = new TextView(activity);
                // Padding in pixels: 8 left and right, 4 above and below.
                text.setPadding(8, 4, 8, 4);
                text.setText(cell);
                row.addView(text);
            }
            return row;
        }
    }
}
