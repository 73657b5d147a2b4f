/*
 * Shows every configuration variable declared in RoverCashVariableInstance, split into three tabs
 * by scope, and lets the user search, view and edit their current values. getView inflates the
 * layout, then runs initContent, initListeners and loadContent in that order. loadContent
 * recreates the dump file, collects the variables by reflection, splits them by scope while
 * appending each key and value to that file, and shows the GLOBAL list. ongletActif records the
 * selected tab so a search filters the matching list. Edits go through MappingManager, and the
 * send button serializes all values to JSON and uploads them through LMBSendFTP after a
 * confirmation.
 */
package fr.zalritia.commons.maintenance;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashScope;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.sending.LMBSendFTP;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.task.TaskManager;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DisplayConfigsWindow extends TestWindow {
    /**
     * Computed once, when the class is loaded, from the app's external folder.
     */
    private static final String PATH_CONFIGS_DIR = AppFileStorage.getAppExternalFolder().getAbsolutePath() + "/configs";
    private static final String CONFIGS_FILE = "myConfigs.txt";
    private static final String GLOBAL = "GLOBAL";
    private static final String ENTREPRISE = "ENTREPRISE";
    private static final String USER = "USER";

    private View layout_2;
    private Activity activity;
    private File file;
    private ListView listViewConfigs;
    private TextView txtGlobale, txtEntreprise, txtUser;
    private EditText edtRechercheConfig;
    /**
     * Holds GLOBAL, ENTREPRISE or USER; searchConfigs switches on it, so it must always match the
     * highlighted tab.
     */
    private String ongletActif;
    private List<RoverCashVariable> rcVariables;
    private MappingManager mp;
    private List<RoverCashVariable> listGlobal;
    private List<RoverCashVariable> listEntreprise;
    private List<RoverCashVariable> listUser;

    public DisplayConfigsWindow(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public View getView() {
        // Inflated with a null parent, and rebuilt on each call, which rebinds every view field
        // below.
        layout_2 = LayoutInflater.from(activity).inflate(R.layout.genius_gestion_configs, null);

        initContent();
        initListeners();
        loadContent();

        return layout_2;
    }

    private void initContent() {
        listViewConfigs = layout_2.findViewById(R.id.test_lstview_configs);
        txtGlobale = layout_2.findViewById(R.id.test_txt_onglet_global);
        txtEntreprise = layout_2.findViewById(R.id.test_txt_onglet_entreprise);
        txtUser = layout_2.findViewById(R.id.test_txt_onglet_user);
        edtRechercheConfig = layout_2.findViewById(R.id.test_edt_recherche_config);
        // Starts on GLOBAL to match the list that initAdapter installs; the next two lines apply
        // the same selected style that setOngletActif gives a clicked tab.
        ongletActif = GLOBAL;
        txtGlobale.setTextColor(Color.WHITE);
        txtGlobale.setBackground(ContextCompat.getDrawable(activity, R.drawable.dr_contour_rounded_green));
        rcVariables = new ArrayList<>();
        mp = MappingManager.getInstance();
        // Field initializers run before the constructor body, so onClickSenConfig is already set
        // when this runs.
        layout_2.findViewById(R.id.send_config).setOnClickListener(onClickSenConfig);
    }

    private void initListeners() {
        txtGlobale.setOnClickListener(onClickGlobale);
        txtEntreprise.setOnClickListener(onClickEntreprise);
        txtUser.setOnClickListener(onClickUser);
        edtRechercheConfig.setOnEditorActionListener(searchBarEditorActionListener);
    }

    private void loadContent() {
        // initFile also stores the file in the field that writeToFile appends to, so it must run
        // before initLists, or writeToFile has no file to open.
        File file = initFile();
        // writeToFile always appends, so the old dump is deleted first to keep only this load's
        // lines.
        if (file.exists()) {
            file.delete();
        }
        initRcConfigVariables();
        initLists();
        initAdapter();
    }

    private void initRcConfigVariables() {
        rcVariables = new ArrayList<>();

        // Only IllegalAccessException is caught, so a field that cannot be read, such as one not
        // made accessible, is skipped; for a static field the argument to get is ignored.
        for (Field field : RoverCashVariableInstance.class.getDeclaredFields()) {
            try {
                RoverCashVariable rcv = (RoverCashVariable) field.get(RoverCashVariable.class);
                rcVariables.add(rcv);
            } catch (IllegalAccessException e) {
                // inaccessible fields are skipped
            }
        }
    }

    /**
     * Writes a blank line and the scope name as a section header, then keeps each variable of that
     * scope in rcVariables order. Each kept variable also adds a line "key ; value", or "key ; "
     * when its value is null; a key X holding 5 gives "X ; 5".
     */
    private List<RoverCashVariable> initList(RoverCashScope scope) {
        writeToFile("");
        writeToFile(scope.toString());
        List<RoverCashVariable> list = new ArrayList<>();

        for (RoverCashVariable variable : rcVariables) {
            if (variable.getScope() == scope) {
                list.add(variable);

                if (mp.getVariableValue(variable) != null) {
                    writeToFile(variable.getKey() + " ; " + mp.getVariableValue(variable).toString());
                } else {
                    writeToFile(variable.getKey() + " ; ");
                }
            }
        }

        return list;
    }

    private void initLists() {
        // The call order also fixes the section order in the dump file: GLOBAL, then ENTREPRISE,
        // then USER.
        listGlobal = initList(RoverCashScope.GLOBAL);
        listEntreprise = initList(RoverCashScope.ENTREPRISE);
        listUser = initList(RoverCashScope.USER);
    }

    private void initAdapter() {
        // Labels carry the list sizes, for example "Globale (12)" when twelve variables have the
        // global scope.
        txtGlobale.setText("Globale (" + listGlobal.size() + ")");
        txtEntreprise.setText("Entreprise (" + listEntreprise.size() + ")");
        txtUser.setText("User (" + listUser.size() + ")");
        listViewConfigs.setAdapter(new DisplayConfigsListAdapter(listGlobal));
    }

    /**
     * mkdirs creates any missing directories, and the assignment sets the shared file field as a
     * side effect.
     */
    private File initFile() {
        File fichier = new File(PATH_CONFIGS_DIR);
        fichier.mkdirs();

        return file = new File(fichier, CONFIGS_FILE);
    }

    /**
     * A new stream is opened in append mode on each call, so each call adds exactly one line. IO
     * errors are printed and swallowed, which can leave the dump partial without affecting the
     * screen.
     */
    private void writeToFile(String content) {
        try {
            FileOutputStream fo = new FileOutputStream(file, true);
            PrintWriter pw = new PrintWriter(fo);

            pw.println(content);
            pw.flush();
            pw.close();
            fo.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private TextView.OnEditorActionListener searchBarEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Reacts to the keyboard's Done action or to a hardware Enter key-down; event is null
            // for IME actions, hence the check. Returning false leaves the default handling in
            // place.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                KeyboardUtils.hideKeyboard(activity, edtRechercheConfig);
                searchConfigs(GetterUtil.getString(textView.getText()));

            }
            return false;
        }
    };

    /**
     * Filters only the active tab's full list; the tab counts stay unchanged. An empty key keeps
     * every variable, because any string contains the empty string, so an empty search restores
     * the whole list.
     */
    private void searchConfigs(String key) {
        switch (ongletActif) {
            case ENTREPRISE:
                ArrayList<RoverCashVariable> listEntrepriseFiltre = filter(listEntreprise, key);
                listViewConfigs.setAdapter(new DisplayConfigsListAdapter(listEntrepriseFiltre));
                break;

            case USER:
                ArrayList<RoverCashVariable> listUserFiltre = filter(listUser, key);
                listViewConfigs.setAdapter(new DisplayConfigsListAdapter(listUserFiltre));
                break;

            case GLOBAL:
                ArrayList<RoverCashVariable> listGlobalFiltre = filter(listGlobal, key);
                listViewConfigs.setAdapter(new DisplayConfigsListAdapter(listGlobalFiltre));
                break;
        }
    }

    /**
     * Case-sensitive substring match on the key that keeps the input order: key "ABC" keeps
     * "X_ABC_Y" but not "x_abc_y".
     */
    private ArrayList<RoverCashVariable> filter(List<RoverCashVariable> listToFilter, String key) {
        ArrayList<RoverCashVariable> liste = new ArrayList<>();

        for (RoverCashVariable variable : listToFilter) {
            String var = variable.getKey();
            if (var.contains(key))
                liste.add(variable);
        }

        return liste;
    }

    private View.OnClickListener onClickSenConfig = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The upload runs only when the user confirms the popup.
            YesNoPopupNice.open(activity, "Tu devrais pas faire ça..", "Le faire quand même ?").setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean isValidate) {
                    if (isValidate) {
                        MappingManager mp = MappingManager.getInstance();
                        JSONObject jsonConfigs = new JSONObject();
                        // Covers all rcVariables, whatever the current tab or search. A null value
                        // is sent as an empty string and every other value as its toString. A key
                        // whose put fails is logged and left out.
                        for (RoverCashVariable variable : rcVariables) {
                            Object value = mp.getVariableValue(variable);
                            if (value == null)
                                value = "";
                            try {
                                jsonConfigs.put(variable.getKey(), value.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // The progress callbacks are empty, so the screen gives no sign of when
                        // the upload ends or whether it succeeded.
                        LMBSendFTP.upload(v.getContext(), jsonConfigs.toString(), new TaskManager.OnProgressListener() {
                            @Override
                            public void onStartTask(TaskManager.ManagedTask task) {

                            }

                            @Override
                            public void onProgress(int current, int total) {

                            }

                            @Override
                            public void onEnd(boolean hasSucceed) {

                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Rebuilds the state from a JSON object. It starts from a new MappingManager, keeps only keys
     * that RoverCashVariableInstance resolves to a variable, and stores each value through the
     * variable's castValue. Unknown keys and keys that throw are skipped. The lists, the dump
     * sections and the GLOBAL adapter are then rebuilt.
     */
    private void load(JSONObject config) {
        mp = MappingManager.newInstance();
        rcVariables = new ArrayList<>();
        Iterator<String> chaineIt = config.keys();
        while (chaineIt.hasNext()) {
            try {
                String key = chaineIt.next();
                Object chaine = config.get(key);
                RoverCashVariable variable = RoverCashVariableInstance.getRoverCashVariableByKey(key);
                if (variable != null) {
                    rcVariables.add(variable);
                    mp.setVariableValue(variable, variable.castValue(chaine));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        initLists();
        initAdapter();
    }

    /**
     * Each tab click shows that scope's full, unfiltered list and drops any search result, while
     * the search text stays in the field.
     */
    private View.OnClickListener onClickGlobale = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setOngletActif(v);
            listViewConfigs.setAdapter(new DisplayConfigsListAdapter(listGlobal));
        }
    };

    private View.OnClickListener onClickEntreprise = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setOngletActif(v);
            listViewConfigs.setAdapter(new DisplayConfigsListAdapter(listEntreprise));
        }
    };

    private View.OnClickListener onClickUser = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setOngletActif(v);
            listViewConfigs.setAdapter(new DisplayConfigsListAdapter(listUser));
        }
    };

    /**
     * Wraps the given list as is, without a copy; item ids are simply positions.
     */
    public class DisplayConfigsListAdapter extends BaseAdapter {
        private List<RoverCashVariable> rcVariablesList;

        public DisplayConfigsListAdapter(List<RoverCashVariable> rcVariables) {
            this.rcVariablesList = rcVariables;
        }

        @Override
        public int getCount() {
            return rcVariablesList.size();
        }

        @Override
        public Object getItem(int position) {
            return rcVariablesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderConfigs holderConfigs;
            // A recycled row is reused only when it carries its holder tag; otherwise a new row is
            // inflated and tagged.
            if (convertView != null && convertView.getTag() != null) {
                holderConfigs = (HolderConfigs) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.genius_gestion_configs_list_item, parent, false);
                holderConfigs = new HolderConfigs();
                holderConfigs.txtConfigsKey = convertView.findViewById(R.id.config_list_item_key);
                holderConfigs.txtConfigsValue = convertView.findViewById(R.id.config_list_item_value);
                convertView.setTag(holderConfigs);
            }

            // The value is read again from MappingManager on every bind, so an edit appears once
            // notifyDataSetChanged redraws the rows.
            MappingManager mp = MappingManager.getInstance();
            RoverCashVariable roverCashVariable = rcVariablesList.get(position);

            if (mp.getVariableValue(roverCashVariable) != null) {
                holderConfigs.txtConfigsValue.setText(mp.getVariableValue(roverCashVariable).toString());
            } else {
                holderConfigs.txtConfigsValue.setText("");
            }

            holderConfigs.txtConfigsKey.setText(roverCashVariable.getKey());

            final HolderConfigs finalHolderConfigs = holderConfigs;
            // The listener is replaced on every bind, so a recycled row edits the variable at its
            // current position and not a previous one.
            holderConfigs.txtConfigsValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputPopupNice inputPopup = new InputPopupNice(CommonsCore.getResourceString(activity, R.string.new_value), CommonsCore.getResourceString(activity, R.string.validate));
                    inputPopup.setOnValidateListener(new InputPopupNice.OnInputPopupValidatedListener() {
                        @Override
                        public void onValidated(String input) {
                            // The input goes through the variable's castValue before it is stored
                            // in the MappingManager instance captured at bind time; the dump file
                            // is not rewritten.
                            mp.setVariableValue(roverCashVariable, roverCashVariable.castValue(input));
                            Toast.makeText(finalHolderConfigs.txtConfigsValue.getContext(), CommonsCore.getResourceString(activity, R.string.config_edited), Toast.LENGTH_SHORT).show();
                            notifyDataSetChanged();
                        }
                    });
                    // Prefills the popup with the current value, or with an empty string when
                    // there is none.
                    Object currentValue = MappingManager.getInstance().getVariableValue(roverCashVariable);
                    inputPopup.setDefaultValue(currentValue != null ? currentValue.toString() : "");
                    inputPopup.show(activity);
                }
            });
            return convertView;
        }

        private class HolderConfigs {
            private TextView txtConfigsKey;
            private TextView txtConfigsValue;
        }
    }

    /**
     * Resets all three tabs to the unselected style, then highlights v, which must be a TextView.
     * An id that matches no tab leaves ongletActif unchanged.
     */
    private void setOngletActif(View v) {
        txtGlobale.setTextColor(Color.BLACK);
        txtEntreprise.setTextColor(Color.BLACK);
        txtUser.setTextColor(Color.BLACK);

        txtGlobale.setBackground(ContextCompat.getDrawable(activity, R.drawable.dr_border_grey_solid_white));
        txtEntreprise.setBackground(ContextCompat.getDrawable(activity, R.drawable.dr_border_grey_solid_white));
        txtUser.setBackground(ContextCompat.getDrawable(activity, R.drawable.dr_border_grey_solid_white));

        ((TextView) v).setTextColor(Color.WHITE);
        v.setBackground(ContextCompat.getDrawable(activity, R.drawable.dr_contour_rounded_green));

        int id = v.getId();
        if (id == R.id.test_txt_onglet_global) {
            ongletActif = GLOBAL;
        } else if (id == R.id.test_txt_onglet_entreprise) {
            ongletActif = ENTREPRISE;
        } else if (id == R.id.test_txt_onglet_user) {
            ongletActif = USER;
        }
    }
}
