/*
 * Builds a marketplace screen that lists module categories and, for the selected category, the
 * modules that can be added, configured or looked up online. getView inflates the layout and finds
 * the views, and it must run first because both adapters and the click listeners write to those
 * views. Categories load only after GetAllModules finishes. Drawing the first category row selects
 * it, which fills the module list. currentCateg is shared by the category highlight, the module
 * reload and the admin-close callback. Tapping a module button swaps the list for an admin panel,
 * and closing that panel swaps back and reloads the same category.
 */
package fr.zalritia.commons.activities.modules;

import android.app.Activity;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.LMBWebView;
import fr.zalritia.commons.graphics.componants.TextViewColored;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.internet.connecteurs.clientRC.GetOnClientRC;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.marketPlace.MarketplaceCateg;
import fr.zalritia.core.marketPlace.MarketplaceModule;
import fr.zalritia.core.marketPlace.modules.GetAllModules;
import fr.zalritia.core.marketPlace.modules.LMBModule;
import fr.zalritia.core.model.LMBMetaModel;

import java.util.List;

public class ModulesFragment<T extends LMBMetaModel & GetOnClientRC> {

    //On génère le layout pour accéder aux vues
    private int idLayoutFragment;
    /**
     * Row layout ids come from the caller, but the adapters still look up fixed view ids inside
     * them, so any layout passed here must contain those ids.
     */
    private int idLayoutCategAdapter;
    private int idLayoutModuleAdapter;

    /**
     * Null until a category is first selected; after that it drives which category row is
     * highlighted and which list is reloaded when an admin panel closes.
     */
    private MarketplaceCateg currentCateg;
    private LinearLayout mainLayout;
    private Activity activity;

    private ListView moduleslist;
    private TextView moduleTitle;
    private ListView mkpCategList;
    private LinearLayout adminModuleContainer;
    private View adminContainer;

    /**
     * Only stores its arguments; no view exists until getView is called.
     */
    public ModulesFragment(Activity activity, int idLayoutFragment, int idLayoutCategAdapter, int idLayoutModuleAdapter) {
        this.activity = activity;
        this.idLayoutFragment = idLayoutFragment;
        this.idLayoutCategAdapter = idLayoutCategAdapter;
        this.idLayoutModuleAdapter = idLayoutModuleAdapter;
    }

    /**
     * Each call inflates a new layout and rebinds every view field, so only the views from the
     * latest call are updated afterwards.
     */
    public View getView() {
        LayoutInflater inflater = activity.getLayoutInflater();
        mainLayout = (LinearLayout) inflater.inflate(idLayoutFragment, null, false);
        moduleslist = (ListView) mainLayout.findViewById(R.id.mkp_modules_list);
        moduleTitle = (TextView) mainLayout.findViewById(R.id.modules_selected_type);
        adminContainer = mainLayout.findViewById(R.id.module_admin_container);
        adminModuleContainer = (LinearLayout) mainLayout.findViewById(R.id.module_admin_module_container);
        View goBack = mainLayout.findViewById(R.id.module_go_back);
        // The offline notice is only shown; category loading below is still attempted.
        if (!HttpUtils.isConnected(activity)) {
            mainLayout.findViewById(R.id.txt_message_pas_internet).setVisibility(View.VISIBLE);
        }
        mkpCategList = (ListView) mainLayout.findViewById(R.id.mkp_categ_list);
        // The category adapter is created inside the completion callback, so its constructor reads
        // categories from the local database only once GetAllModules has finished.
        new GetAllModules<>().execute(() -> mkpCategList.setAdapter(new MkpCategAdapter()));
        // Returns to the module list without reloading it.
        goBack.setOnClickListener(v -> {
            moduleslist.setVisibility(View.VISIBLE);
            adminContainer.setVisibility(View.GONE);
        });
        return mainLayout;
    }

    /**
     * Ce matode initialise la liste des modules selon la categorie passée en paramètre
     *
     * @param currentCateg
     */
    private void initListModulesForCateg(MarketplaceCateg currentCateg) {
        // Kept so the admin-close callback can reload this same category.
        this.currentCateg = currentCateg;
        moduleTitle.setText(currentCateg.getLib());
        long idMkpCateg = this.currentCateg.getKeyValue();
        String listModulesLib = formatModulesList();
        // Keeps only modules of this category that have disponible = 1 and whose ref_mkp_module is
        // in the list built by formatModulesList.
        List<MarketplaceModule> modules = UIFront.getListOf(new LMBSimpleSelect(MarketplaceModule.class, "id_mkp_categ = "+idMkpCateg+" AND disponible = 1 AND ref_mkp_module IN "+listModulesLib));
        moduleslist.setAdapter(new MarketplaceModuleAdapter(modules));
    }

    /**
     * Builds an SQL IN list from every LMBModule.RefModules constant, each quoted and escaped by
     * sqlEscapeString. For example, constants A and B give ('A', 'B').
     */
    private String formatModulesList() {
        StringBuilder b = new StringBuilder("(");
        LMBModule.RefModules[] refModules = LMBModule.RefModules.values();
        for (int i = 0 ; i < refModules.length ; i++) {
            // The separator is skipped after the last element, so there is no trailing comma.
            b.append(DatabaseUtils.sqlEscapeString(refModules[i].toString())).append(i < refModules.length -1 ? ", " : "");
        }
        return b.append(")").toString();
    }

    /**
     * Queries all categories once, when it is constructed, and does not query again.
     */
    private class MkpCategAdapter extends BaseAdapter {
        private List<MarketplaceCateg> mkpCategs;

        MkpCategAdapter() {
            mkpCategs = UIFront.getListOf(new LMBSimpleSelect(MarketplaceCateg.class));
        }

        @Override
        public int getCount() {
            return mkpCategs.size();
        }

        @Override
        public Object getItem(int i) {
            return mkpCategs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored.
            view = activity.getLayoutInflater().inflate(idLayoutCategAdapter, viewGroup, false);
            TextView text = (TextView) view.findViewById(R.id.line_title);
            text.setText(mkpCategs.get(i).getLib());

            // The first time row 0 is drawn with nothing selected, that category is loaded, so the
            // module list fills without a tap.
            if (currentCateg == null && i == 0) {
                initListModulesForCateg(mkpCategs.get(0));
            }
            // A row is highlighted when its key value equals the current category's key value.
            // Every other row is drawn in black.
            text.setTextColor(ContextCompat.getColor(activity, currentCateg.getKeyValue() == mkpCategs.get(i).getKeyValue() ? RCCommons.getColor() : R.color.noir));

            view.setOnClickListener(v -> {
                Log_User.logClick(Log_User.Element.CONFIG_MODULES_SWITCH_MENU, mkpCategs.get(i).getLib());
                adminContainer.setVisibility(View.GONE);
                moduleslist.setVisibility(View.VISIBLE);
                initListModulesForCateg(mkpCategs.get(i));
                // Redraws every category row so the highlight moves to the tapped category.
                notifyDataSetChanged();
            });

            return view;
        }
    }

    /**
     * Shows one row per module with an icon, an HTML description, an info link and an activate
     * button.
     */
    private class MarketplaceModuleAdapter extends BaseAdapter {
        List<MarketplaceModule> mkpModules;

        MarketplaceModuleAdapter(List<MarketplaceModule> mkpModules) {
            this.mkpModules = mkpModules;
        }

        @Override
        public int getCount() {
            return mkpModules.size();
        }

        @Override
        public Object getItem(int i) {
            return mkpModules.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = activity.getLayoutInflater().inflate(idLayoutModuleAdapter, null, false);
            MarketplaceModule module = mkpModules.get(i);
            ImageView icon = (ImageView) view.findViewById(R.id.module_logo);
            // The icon is the drawable named after the module's ref_mkp_module. getIdentifier
            // returns 0 when no such drawable exists, and the catch then leaves the icon as the
            // layout defines it.
            int moduleDrawable = activity.getResources().getIdentifier(module.getDataAsString("ref_mkp_module"), "drawable", activity.getPackageName());
            try {
                icon.setImageDrawable(ContextCompat.getDrawable(activity, moduleDrawable));
            } catch (Resources.NotFoundException nfE) {
                nfE.getMessage();
            }

            TextView descr = (TextView) view.findViewById(R.id.module_line_description);
            descr.setText(Html.fromHtml(formatDescription(module)));

            view.findViewById(R.id.module_line_info).setOnClickListener(v -> {
                Log_User.logClick(Log_User.Element.CONFIG_MODULES_MORE_INFO, module.getLib());
                LMBWebView.startForUrl(activity, module.getUrl());
            });
            TextViewColored button = (TextViewColored) view.findViewById(R.id.module_line_activate);
            // Activated modules get a blue button and all others get the app colour.
            int buttonColor = module.isActivated() ? R.color.blue : RCCommons.getColor();
            button.setSolidColor(buttonColor);
            // Button label: "activated" if the module exists and is activated, "activate" if it
            // exists but is not activated, and "add" if it does not exist.
            if (module.exist()) {
                button.setText(activity.getResources().getString(module.isActivated() ? R.string.modules_activated : R.string.modules_line_activate));
            } else {
                button.setText(activity.getResources().getString(R.string.add));
            }
            button.setOnClickListener(new ActivateModuleListener (module) );

            return view;
        }

        /**
         * Construit la description HTML du module : éditeur, site web et description
         *
         * @param mkpModule
         * @return
         */
        private String formatDescription(MarketplaceModule mkpModule) {
            // Each part is its own paragraph, with a bold localized label followed by the module's
            // value.
            StringBuilder descr = new StringBuilder();
            descr.append("<p>").append("<b>").append(activity.getResources().getString(R.string.modules_editor)).append(": ").append("</b>")
                    .append(mkpModule.getLib())
                    .append("</p>");
            descr.append("<p>").append("<b>").append(activity.getResources().getString(R.string.modules_web_site)).append(": ").append("</b>")
                    .append(mkpModule.getUrl())
                    .append("</p>");
            descr.append("<p>").append("<b>").append(activity.getResources().getString(R.string.modules_description)).append(": ").append("</b>")
                    .append(mkpModule.getDescription())
                    .append("</p>");
            return descr.toString();
        }
    }

    /**
     * Each listener is bound to the module of one row.
     */
    private class ActivateModuleListener implements View.OnClickListener {

        private MarketplaceModule module;

        private ActivateModuleListener(MarketplaceModule module){
            this.module = module;
        }

        @Override
        public void onClick(View v) {
            // Only an existing, activated module is logged as opening its parameters; every other
            // case is logged as an add.
            if(module.exist() && module.isActivated()){
                Log_User.logClick(Log_User.Element.CONFIG_MODULES_PARAMETER, module.getLib());
            } else {
                Log_User.logClick(Log_User.Element.CONFIG_MODULES_ADD, module.getLib());
            }
            // When the admin view finishes, the callback hides it and reloads the current
            // category, so the button states reflect the change.
            ModuleAdminView moduleAdmin = ModuleAdminView.getAdminFor(activity, adminModuleContainer, module, () -> {
                adminContainer.setVisibility(View.GONE);
                moduleslist.setVisibility(View.VISIBLE);
                initListModulesForCateg(currentCateg);
            });
            // If getAdminFor returns null, nothing opens and the module list stays visible.
            if(moduleAdmin != null) {
                moduleAdmin.launchAdmin();

                adminContainer.setVisibility(View.VISIBLE);
                moduleslist.setVisibility(View.GONE);

                // The presentation logo uses the same drawable lookup by ref_mkp_module as the
                // list rows.
                ImageView icon = (ImageView) mainLayout.findViewById(R.id.module_logo_presentation);
                int moduleRef = activity.getResources().getIdentifier(module.getDataAsString("ref_mkp_module"), "drawable", activity.getPackageName());
                try {
                    icon.setImageDrawable(ContextCompat.getDrawable(activity, moduleRef));
                } catch (Exception e) {
                }
            }
        }
    }
}
