/*
 * Test window that builds JSON create messages for sales into a scratch table,
 * esb_emission_queue_temp, and exports that table as a CSV attached to an email. getView creates
 * the table if missing, sets the default period to today bounded by the configured day start and
 * end values, loads the refs of sales validated in that period into the spinner, and wires four
 * buttons. These buttons generate one sale, generate all sales in batches on a background thread,
 * clear the table, or export it. refVentes, from and to are shared by the period listener,
 * refreshList and the batch thread.
 */
package fr.zalritia.commons.maintenance;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.historique.RCCreneaux;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.PeriodSelectorComponent;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.query.DateFilter;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.MailUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class GenerateCreateMessageVente extends TestWindow {

    private List<String> refVentes;
    private Spinner spinnerVentes;
    private EditText txtMessage;
    private Date from;
    private Date to;


    public GenerateCreateMessageVente(Activity activity) {
        super(activity);
    }

    @Override
    public View getView() {

        // Run on every getView and idempotent, so later inserts, deletes and exports always find
        // the table.
        DatabaseMaster.getInstance().execSQL("CREATE TABLE IF NOT EXISTS 'esb_emission_queue_temp' " +
                "('id' INTEGER PRIMARY KEY AUTOINCREMENT," +
                "'ref_msg_type' TEXT," +
                "'id_objet_rc' INTEGER," +
                "'message' TEXT," +
                "'date_creation' TEXT," +
                "'date_envoi' TEXT)");

        View layout_5 = activity.getLayoutInflater().inflate(R.layout.generate_create_vente_test_window, null, false);
        spinnerVentes = layout_5.findViewById(R.id.spinner_vente_to_create);
        txtMessage = layout_5.findViewById(R.id.txt_message_generated);
        PeriodSelectorComponent periodSelectorComponent = layout_5.findViewById(R.id.vente_periode);

        from = Calendar.getInstance().getTime();
        to = Calendar.getInstance().getTime();

        MappingManager mp = MappingManager.getInstance();

        // Both dates start at the current time and are passed through getDateWithCreneau with the
        // configured day start and day end values.
        from = RCCreneaux.getDateWithCreneau(from, mp.getVariableValue(RoverCashVariableInstance.JOURNEE_HEURE_DEBUT));
        to = RCCreneaux.getDateWithCreneau(to, mp.getVariableValue(RoverCashVariableInstance.JOURNEE_HEURE_FIN));

        // A new period replaces from and to and reloads the refs and the spinner.
        periodSelectorComponent.setOnSelectDateListener((from1, to1) -> {
            Log_User.logClick(Log_User.Element.HISTORIQUE_VENTE_PERIODE, from1, to1);
            from = from1;
            to = to1;
            refreshList();
        });

        refreshList();

        layout_5.findViewById(R.id.btn_generer_message).setOnClickListener(v -> {
            String ref = GetterUtil.getString(spinnerVentes.getSelectedItem());
            if (StringUtils.isNotBlank(ref)) {
                // sqlEscapeString quotes the ref as an SQL literal. A missing sale comes back null
                // and is reported by addVentesToTemp, and a single-element list makes its message
                // show in txtMessage.
                LMBVente vToGenerate = UIFront.get(LMBVente.class, "ref_ticket = " + DatabaseUtils.sqlEscapeString(ref), true);
                addVentesToTemp(Arrays.asList(vToGenerate));
            } else {
                RCToast.makeText(activity, "Veuillez sélectionner une vente", Toast.LENGTH_SHORT);
            }

        });

        layout_5.findViewById(R.id.btn_generate_all_message).setOnClickListener(v -> {
            LMBSVProgressHUD hud = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.loading));
            hud.showInView();

            // Runs off the UI thread, and every HUD update is posted back to it.
            new Thread(() -> {
                if (refVentes.size() != 0) {
                    int itemInBatch = 100;
                    int nbVente = 0;

                    // process the sales in batches of 100 refs
                    while (nbVente < refVentes.size()) {
                        if ((nbVente + itemInBatch) > refVentes.size()) {
                            itemInBatch = refVentes.size() - nbVente;
                        }

                        int endIndex = nbVente + itemInBatch;
                        List<String> list = refVentes.subList(nbVente, endIndex);
                        // Joins the escaped refs with commas and no trailing separator: refs A and
                        // B give 'A', 'B'.
                        StringBuilder refsBuilder = new StringBuilder();
                        int i = 0;
                        for (String l : list) {
                            refsBuilder.append(DatabaseUtils.sqlEscapeString(l));
                            if (i < list.size() - 1) {
                                refsBuilder.append(", ");
                            }
                            i++;
                        }

                        String refs = refsBuilder.toString();
                        List<LMBVente> ventes = UIFront.getListOf(LMBVente.class, "SELECT * from ventes WHERE ref_ticket IN (" + refs + ")", true);
                        addVentesToTemp(ventes);

                        // endIndex is a new local on each pass and effectively final, so the
                        // lambda can capture it.
                        activity.runOnUiThread(() -> hud.setMessage(endIndex + "/" + refVentes.size()));
                        nbVente = endIndex;
                    }

                    activity.runOnUiThread(hud::dismiss);
                } else {
                    RCToast.makeText(activity, "Aucune vente dans la période de temps donnée", Toast.LENGTH_SHORT);
                    activity.runOnUiThread(hud::dismiss);
                }
            }).start();

        });

        layout_5.findViewById(R.id.clear_table).setOnClickListener(v -> {
            DatabaseMaster.getInstance().execSQL("DELETE FROM 'esb_emission_queue_temp'");
        });

        layout_5.findViewById(R.id.btn_send_mail).setOnClickListener(v -> {
            exportTempsMessage();
        });

        return layout_5;
    }

    private void refreshList(){

        refVentes = QueryExecutor.rawSelectValues("SELECT ref_ticket from ventes where " + new DateFilter("ventes", "date_validation", from, to, true).generateSqlitePart());
        LMBAdvancedSpinnerAdapter<String> adapterLMBPorteeSpinner = new LMBAdvancedSpinnerAdapter<String>("Ticket", refVentes);
        spinnerVentes.setAdapter(adapterLMBPorteeSpinner);
    }

    /**
     * Each non-null sale is refreshed with onLoadedFromDatabase, wrapped in a CREATE event and
     * inserted; a null sale only shows a toast.
     */
    private void addVentesToTemp(List<LMBVente> list) {
        for (LMBVente vente : list) {

            if (vente != null) {

                vente.onLoadedFromDatabase();

                // The anonymous subclass overrides getSQLTable to return the scratch table's name.
                LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE,
                        vente) {

                    @Override
                    public String getSQLTable() {
                        return "esb_emission_queue_temp";
                    }
                };
                // A list of one sale also shows its JSON message; this covers the single-sale
                // button and a last batch holding exactly one ref.
                if (list.size() == 1) {
                    activity.runOnUiThread(() -> {

                        try {
                            txtMessage.setText(event.generateJSONMessage());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }



                QueryExecutor.insert(event);

            }else{
                RCToast.makeText(activity, "Vente nulle", Toast.LENGTH_SHORT);
            }

        }
    }

    /**
     * On a background thread, exports the scratch table to esb_emission_queue.csv in the app's
     * external folder, with the HUD showing done/total. It then attaches the file through a
     * content URI and opens a mail, and finally dismisses the HUD on the UI thread.
     */
    public void exportTempsMessage() {
        final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.loading));
        progressHUD.showInView();
        new Thread(() -> {

            File file = FileUtils.createFile(AppFileStorage.getAppExternalFolderPath() + File.separator + "esb_emission_queue.csv", true);
            LMBDatabase.exportToCSV(file, "esb_emission_queue_temp", new LMBDatabase.ExportListener() {
                @Override
                public void onUpdate(int done, int total) {
                    activity.runOnUiThread(() -> {
                        progressHUD.setMessage(done + "/" + total);
                    });
                }
            });

            ArrayList<Uri> attachments = new ArrayList<>();

            // FileProvider requires this authority, the package name plus ".provider", to match a
            // provider declared in the app manifest.
            Uri fileUri = FileProvider.getUriForFile(
                    activity,
                    activity.getApplicationContext().getPackageName() + ".provider",
                    file);

            attachments.add(fileUri);

            MailUtils.MailContent mail = new MailUtils.MailContent();
            mail.objet = RCCommons.getAppName(activity) + " - " + "Fichiers esb_emission_queue_temp.csv de sauvegarde";
            mail.attachments = attachments;
            mail.to = new String[]{"support@mailbox.example"};

            MailUtils.sendMail(activity, mail);

            activity.runOnUiThread(progressHUD::dismiss);

        }).start();
    }
}
