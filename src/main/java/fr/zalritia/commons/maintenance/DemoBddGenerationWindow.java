/*
 * Offers a maintenance screen for choosing which database tables and configuration keys are passed
 * to demo generation, then runs that generation for the apps from
 * DemoGenerationProcess.getRCDemos. getView builds the table and config selections once, shows
 * them in two grids whose adapter toggles entries in the shared lists, and lists the app urls.
 * startGenerateDemos reads the same lists, keeps the selected keys and hands them to
 * DemoGenerationProcess, whose listener drives a progress HUD. On success it waits three seconds,
 * clears the active profile's database and restarts the app. On failure it dismisses the HUD and
 * shows the failing app's url.
 */
package fr.zalritia.commons.maintenance;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.process.DemoGenerationProcess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.profile.ProfileHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemoBddGenerationWindow extends TestWindow{

    private View layout;

    private ProgressBar progressBar;

    private List<DemoGenerationProcess.LMBApp> apps;

    /**
     * One Item per table in sqlite_master; it is also the adapter's backing list, so toggles in
     * the grid change what startGenerateDemos reads.
     */
    private List<Item> selectedTables;

    private List<Item> selectedConfigs;

    /**
     * Tables that start unselected in the list; the user can still tick them.
     */
    private List<String> disabledTables = new ArrayList<>(Arrays.asList("android_metadata", "esb_reception_queue", "esb_emission_queue",
            "pays","pays_etats", "villes", "livraison_modes", "liaison_types", "devises", "civilites",
            "catalogue_liaisons_types", "articles_valorisation", "annuaire_formes_juridiques",
            "taxes_articles", "sqlite_sequence", "params_ventes_taxes", "permissions",
            "users_permissions", "code_barre_index"));

    /**
     * Configuration keys that start unselected, matched against MappingManager keys.
     */
    private List<String> disabledConfigs = new ArrayList<>(Arrays.asList("rovercash_profiles", "active_licence_serveur",
            "rovercash_license", "rovercash_lite_id_license", "printer_paired_devices", "id_terminal",
            "canal_has_been_reseted", "app_need_config_reboot", "rovercash_max_results_to_display",
            "caisse_state", "date_formatter", "current_language_iso", "rovercash_screen_mode",
            "app_sync_mode", "rovercash_version","modes_ouverture_autorises", "impression_ticket_params",
            "licence", "has_nf_for_app", "email_client", "mdp_client"));

    DemoBddGenerationWindow(Activity activity) {
        super(activity);
    }


    @Override
    public View getView() {
        layout = activity.getLayoutInflater().inflate(R.layout.demo_bdd_generation, null, false);

        layout.findViewById(R.id.demo_button_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGenerateDemos();
            }
        });

        // apps is reloaded on each call and feeds both the url list at the bottom and the
        // generation process.
        apps = DemoGenerationProcess.getRCDemos();
        progressBar = (ProgressBar) layout.findViewById(R.id.demo_bdd_progress_2);

        // The bar stays hidden; progress is shown through the HUD opened in startGenerateDemos.
        progressBar.setVisibility(View.GONE);

        layout.findViewById(R.id.generate_demo_list_tables).setVisibility(View.VISIBLE);
        // Both lists are built only on the first call, since selectedConfigs is filled inside the
        // same check, so later calls keep the user's choices. Tables carry no value, while configs
        // carry their current MappingManager value for display.
        if (selectedTables == null) {
            selectedTables = new ArrayList<>();
            List<HashMap<String, Object>> tablesRaw =
                    QueryExecutor.rawSelect("SELECT * FROM sqlite_master where type='table' ORDER BY tbl_name ASC");
            for (HashMap<String, Object> tableRaw : tablesRaw) {
                String table = tableRaw.get("tbl_name").toString();
                selectedTables.add(new Item(table, null, !disabledTables.contains(table)));
            }

            selectedConfigs = new ArrayList<>();
            for (Map.Entry<String, Object> entry : MappingManager.getValues().entrySet()) {
                selectedConfigs.add(new Item(entry.getKey(), entry.getValue(), !disabledConfigs.contains(entry.getKey())));
            }

        }
        // Each call inflates a new layout, so its grids get adapters over the kept lists.
        GridView gridView = (GridView) layout.findViewById(R.id.generate_demo_list_tables);
        gridView.setAdapter(new TableGridViewAdapter(selectedTables));
        GridView gridViewConfigs = (GridView) layout.findViewById(R.id.generate_demo_list_configs);
        gridViewConfigs.setAdapter(new TableGridViewAdapter(selectedConfigs));

        // Builds one url per line, each followed by a newline; with no apps the text stays empty.
        String demoName = "";
        for (DemoGenerationProcess.LMBApp app : apps) {
            demoName += app.url + "\n";
        }

        ((TextView) layout.findViewById(R.id.generate_demo_names)).setText(demoName);

        return layout;
    }

    /**
     * Keeps only the selected keys, in list order, from both lists.
     */
    private void startGenerateDemos() {

        List<String> tables = new ArrayList<>();
        for (Item item : selectedTables) {
            if (item.selected) {
                tables.add(item.key);
            }
        }

        List<String> configs = new ArrayList<>();
        for (Item item : selectedConfigs) {
            if (item.selected) {
                configs.add(item.key);
            }
        }

        LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity);
        progressHUD.showInView();
        // The listener callbacks drive the HUD: upload and display messages replace its text, and
        // display posts to the UI thread first.
        DemoGenerationProcess demoGenerationProcess = new DemoGenerationProcess(activity, apps, tables, configs, new DemoGenerationProcess.GenerationListener() {

            @Override
            public void updalodingDemo(String demoName) {
                progressHUD.setMessage(demoName);
            }

            @Override
            public void done() {
                progressHUD.setMessage("Succès !! Preparation de la purge ^^");
                // Waits 3000 ms before clearing the active profile's database and restarting the
                // app, leaving the success message on screen meanwhile.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressHUD.dismiss();
                        LMBDatabase.getInstance().clear(activity, ProfileHolder.getActive());
                        CommonsCore.restartApp(activity);
                    }
                }, 3000);

            }

            @Override
            public void display(final String mss) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHUD.setMessage(mss);
                    }
                });
            }

            @Override
            public void onFail(DemoGenerationProcess.LMBApp demoName) {
                progressHUD.dismiss();
                // Shows the failing app's url together with the error resource string.
                MessagePopupNice.show(activity, demoName.url, CommonsCore.getResourceString(activity, R.string.error));
            }

        });

        demoGenerationProcess.start(activity);

    }

    /**
     * A key with an optional value and a selection flag; selected is boxed, but every construction
     * here passes a value derived from a boolean.
     */
    private class Item {
        public String key;
        public Object value;
        public Boolean selected;

        public Item(String key, Object value, Boolean selected) {
            this.key = key;
            this.value = value;
            this.selected = selected;
        }
    }

    private class TableGridViewAdapter extends BaseAdapter {

        private List<Item> items;

        public TableGridViewAdapter(List<Item> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Item getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; rows are addressed by position only.
            return 0;
        }

        /**
         * Swaps in a new Item at the same index instead of changing the old one, then asks the
         * grid to rebind so the row redraws with the new flag.
         */
        private void changeItem(int index, Item item, boolean selected) {
            this.items.remove(index);
            this.items.add(index, new Item(item.key, item.value, selected));
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Item item = getItem(position);
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.generation_demo_table_item, parent, false);

            TextView textView = (TextView) rowView.findViewById(R.id.txtTable);
            // Selected keys show bold and black, unselected ones plain and red, and a value adds "
            // : " and italics; e.g. the unselected table pays shows as plain red "pays", and a
            // selected config key with value 5 shows the key in bold followed by ": 5" in italics.
            String html = item.selected ? "<b>" + item.key + "</b>" : item.key;
            html += item.value != null ? " : <i>" + item.value + "</i>" : "";
            textView.setText(Html.fromHtml(html));
            textView.setTextColor(item.selected ? Color.BLACK : Color.RED);
            // The label and the checkbox both toggle the row, through the item and position
            // captured when the row was bound.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeItem(position, item, !item.selected);
                }
            });
            CustomCheckbox checkbox = (CustomCheckbox) rowView.findViewById(R.id.checkboxTable);
            checkbox.setChecked(item.selected);
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeItem(position, item, !item.selected);
                }
            });

            return rowView;
        }
    }
}
