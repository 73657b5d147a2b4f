/*
 * Lets the user register a label printer by picking a brand, then a model, then a connection type
 * in three chained spinners, and then trying to connect to it. Each choice fills the next spinner:
 * the brand sets which model enum is offered, and the model sets which connection types are
 * allowed. When the user validates, a network printer first asks for an address, while any other
 * type connects at once. Both paths end in the shared connexionListener, which saves the printer
 * and refreshes the caller's list on success, or shows a failure popup.
 */
package fr.zalritia.commons.activities.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.process.AddNewEtiquettePrinterProcess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel;
import fr.zalritia.core.etiquettePrinter.LMBAbstractEtiquettePrinter;
import fr.zalritia.core.model.LMBEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopupAddEtiquettePrinter {

    private final Context context;
    private AlertDialog alertDialog = null;
    private LMBSVProgressHUD progressHUD;
    private final AddNewEtiquettePrinterProcess.AddNewEtiquettePrinterListener listener;

    private Spinner modeConnexionSpinner;
    private Spinner brandSpinner;
    private Spinner modelSpinner;

    /**
     * These hold the current spinner choices and go back to null when a spinner reports nothing
     * selected. The add button only proceeds when all three are non-null.
     */
    private EtiquettePrinterModel.BRAND brand;
    private Enum model;
    private EtiquettePrinterModel.CONNEXION_TYPE modeConnexion;

    private EtiquettePrinterModel toAdd;

    public PopupAddEtiquettePrinter(Context context, AddNewEtiquettePrinterProcess.AddNewEtiquettePrinterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void dismiss(){
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void show() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.popup_add_etiquette_printer, null, false);
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(root, 0, 0, 0, 0);
        modeConnexionSpinner = root.findViewById(R.id.spinner_mode_connexion);
        brandSpinner = root.findViewById(R.id.spinner_brands);
        modelSpinner = root.findViewById(R.id.spinner_models);
        Button btnAdd = root.findViewById(R.id.btn_valider_ajout);

        initSpinner();

        // The spinner listeners attached just above read toAdd only when a selection callback
        // runs, not when they are attached. The object must therefore exist before any selection
        // is delivered.
        toAdd = new EtiquettePrinterModel();

        btnAdd.setOnClickListener(v -> {
            if(model != null
                && brand != null
                && modeConnexion != null){
                toAdd.setConnectionType(modeConnexion);
                // The name is built from the brand and model that the spinner listeners already
                // stored in toAdd, joined by one space.
                toAdd.setDeviceName(toAdd.getBrand() + " " + toAdd.getModel());
                // The choice dialog closes before the address prompt or the connection attempt
                // starts. alertDialog still refers to it, so the dismiss() call in onSuccess
                // targets this same, already closed dialog.
                dismiss();
                if(modeConnexion == EtiquettePrinterModel.CONNEXION_TYPE.NETWORK) {
                    chooseIp();
                } else {
                    progressHUD =  new LMBSVProgressHUD(context);
                    progressHUD.showInView();
                    toAdd.instanciate(connexionListener);
                }
            } else {
                RCToast.makeText(context, CommonsCore.getResourceString(context, R.string.please_give_necessary_infos));
            }
        });

        alertDialog.show();
    }

    public void initSpinner(){
        final List<EtiquettePrinterModel.BRAND> brands = Arrays.asList(EtiquettePrinterModel.BRAND.values());
        // These two lists are shared with the listeners and reused for every choice. The position
        // passed to each onItemSelected indexes into the list that is currently bound to that
        // spinner.
        final List<Enum> models = new ArrayList<>(); //On passe une liste vide puisque le spinner sera remplis quand la brand sera choisit
        final List<EtiquettePrinterModel.CONNEXION_TYPE> modeConnexionList = new ArrayList<>(); //On passe une liste vide puisque le spinner sera remplis quand la brand et le model seront choisit

        brandSpinner.setAdapter(new LMBAdvancedSpinnerAdapter<>(brands));
        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                brand = brands.get(position);
                toAdd.setBrand(brand);
                // Clearing and refilling the list before binding a new adapter keeps the model
                // spinner's positions in line with the current brand's models. Without it, models
                // from an earlier brand would remain in the list.
                models.clear();
                Enum[] tmpModels = toAdd.getModelEnum();
                // When the brand yields no model enum, the model spinner is re-bound to an empty list.
                if (tmpModels != null) {
                    models.addAll(Arrays.asList(tmpModels));
                }
                modelSpinner.setAdapter(new LMBAdvancedSpinnerAdapter<>(models));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                brand = null;
            }
        });

        modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                model = models.get(position);
                toAdd.setModel(model);
                // The connection types are rebuilt for each model in the same way. For example,
                // picking a model that allows two types leaves exactly those two entries, so
                // modeConnexionList.get(position) matches what is shown.
                modeConnexionList.clear();
                modeConnexionList.addAll(toAdd.getAllowedConnexionType());
                modeConnexionSpinner.setAdapter(new LMBAdvancedSpinnerAdapter<>(modeConnexionList));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                model = null;
            }
        });

        modeConnexionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                modeConnexion = modeConnexionList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                modeConnexion = null;
            }
        });
    }

    public void chooseIp() {
        InputPopupNice input = new InputPopupNice(CommonsCore.getResourceString(context, R.string.select_monnayeur_type_ip));
        input.setHint("192.168.1.XXX");
        input.setOnValidateListener(dataCatch -> {
            progressHUD = new LMBSVProgressHUD(context);
            progressHUD.showInView();
            // The typed text is stored as the address exactly as entered; the hint is only a
            // display example.
            toAdd.setAddress(dataCatch);
            toAdd.instanciate(connexionListener);
        });
        input.show(context);
    }

    /**
     * Both the direct path and the network path after chooseIp() pass this same listener to
     * instanciate().
     */
    LMBAbstractEtiquettePrinter.ConnexionListener connexionListener = new LMBAbstractEtiquettePrinter.ConnexionListener() {
        @Override
        public void onSuccess() {
            toAdd.save();
            toAdd.send(LMBEvent.Type.UPDATE);
            if(progressHUD != null) progressHUD.dismiss();
            ((Activity) context).runOnUiThread(listener::refreshPrinterList);
            dismiss();
        }

        @Override
        public void onFailed(String info) {
            // On failure nothing is saved, and the choice dialog stays closed. The popup offers
            // only one button, which just closes it.
            if(progressHUD != null) progressHUD.dismiss();
            YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(info, context.getResources().getString(R.string.echec));
            yesNoPopupNice.setYesButtonText(context.getResources().getString(R.string.validate));
            yesNoPopupNice.hideNoButton();
            yesNoPopupNice.setOnValidateListener(view -> yesNoPopupNice.dismiss());
            yesNoPopupNice.show(context);
        }
    };
}
