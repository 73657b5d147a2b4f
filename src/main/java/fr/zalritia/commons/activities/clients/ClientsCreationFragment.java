/*
 * Shows a form for creating a new client or editing an existing one, and leaves the field blocs to
 * ClientEditionBlocs. The host drives it through refresh with a code: an empty creation, a
 * creation with the mail prefilled, or the edit of a given client. Each code relabels the title
 * and the validate button and reloads the blocs through initBlocs. Validating checks the license
 * and then asks the blocs to save. Their listener sends an edited client back through
 * onDataRefresh with CLIENT, or passes a created client to the subclass through
 * onSelectForCurrentVente. initView must run before refresh, because refresh uses the views that
 * initView binds.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.popup.PopupMaxModelDone;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.utils.DisplayUtils;

public abstract class ClientsCreationFragment extends LMBRefreshFragments {

    /**
     * Codes that refresh reads from LMBRefreshData.code. CLIENT is also sent out through
     * onDataRefresh, with the client as payload, when a searched client is opened and after an
     * edit is validated.
     */
    public static final int NO_CLIENT = 145;
    public static final int CLIENT_MAIL = 146;
    public static final int CLIENT = 874;
    public static final int SELECT = 877;
    private TextView txtNomTitre, btnValidate;

    private View mainLayout;
    private ScrollView scrollViewContent;
    private ClientEditionBlocs clientEditionBlocs;

    /**
     * False for a creation and true only after a CLIENT refresh. It picks the button text, the
     * title, and the branch taken in onValidated.
     */
    private boolean editMode = false;
    /**
     * Starts as a fresh instance from ClientUtils and is replaced by clearChamps on every refresh.
     * Only the CLIENT code puts an existing client here.
     */
    private Client client;

    public ClientsCreationFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
        super(activity, container, onDataRefresh);
        client = ClientUtils.instanciateClient();
    }

    @Override
    public void refresh(LMBRefreshData refreshData) {
        // Runs before every case. It replaces client with a fresh instance and puts back the
        // creation labels; CLIENT_MAIL then starts a new creation with the mail prefilled. Any other
        // code only does this reset and the scroll.
        clearChamps();
        switch (refreshData.code) {
            case NO_CLIENT:
                editMode = false;
                initBlocs();
                break;
            case CLIENT_MAIL:
                editMode = false;
                initBlocs();
                // refreshData.obj must be a String here, or the cast throws ClassCastException.
                // The mail is set after initBlocs has loaded the blocs with the fresh client.
                clientEditionBlocs.setMailClient((String) refreshData.obj);
                break;
            case CLIENT:
                // refreshData.obj must be a Client. It is assigned before initBlocs so that the
                // title and the blocs show this client.
                client = (Client) refreshData.obj;
                editMode = true;
                initBlocs();
                break;
        }
        // Runs for every code, including unknown ones, so the form always reopens at its top.
        scrollViewContent.fullScroll(View.FOCUS_UP);
    }

    @Override
    public View initView() {
        mainLayout = getLayoutInflater().inflate(R.layout.fragment_clients_creation, container, false);
        txtNomTitre = mainLayout.findViewById(R.id.client_txt_nom);
        scrollViewContent = mainLayout.findViewById(R.id.annuaire_content_fragment);
        btnValidate = mainLayout.findViewById(R.id.annuaire_client_btn_valider);
        DisplayUtils.addRippleEffect(btnValidate);

        LinearLayout blocLinesContainer = mainLayout.findViewById(R.id.client_data_bloc_lines_container);
        clientEditionBlocs = new ClientEditionBlocs(getActivity(), blocLinesContainer, new ClientEditionBlocs.ValidateListener() {

            @Override
            public void onOpenFicheClient(Client searchedClient) {
                // Asks the host to show the found client under the CLIENT code, the same code
                // refresh treats as an edit.
                onDataRefresh.onDataRefresh(ClientsCreationFragment.CLIENT, searchedClient);
            }

            @Override
            public void onValidated(final Client client) {
                Log_User.logClick(Log_User.Element.FICHE_CLIENT_VALIDER);
                // editMode is read when validation happens, so it reflects the most recent refresh
                // and not the mode at view creation.
                if (editMode) {
                    onDataRefresh.onDataRefresh(CLIENT, client);
                } else {
                    onSelectForCurrentVente(client);
                }
            }
        });
        setAppiumIds();

        // The first fill runs with editMode false and the client built in the constructor, so the
        // view starts as an empty creation form.
        initBlocs();

        return mainLayout;
    }

    @Override
    public Integer getIdFragment() {
        return CLIENT_CREATION_FRAGMENT_ID;
    }

    private void initBlocs() {
        btnValidate.setText(editMode ?
                getActivity().getResources().getString(R.string.valider_la_modification) :
                getActivity().getResources().getString(R.string.valider_la_creation)
        );
        btnValidate.setOnClickListener(onClickValidate);
        // In edit mode the title is the client's display name. Otherwise it is the new-client
        // label.
        txtNomTitre.setText(editMode ? client.getNameToDisplayRC(activity, true) : getActivity().getResources().getString(R.string.nouvelle_fiche_client_caps));

        clientEditionBlocs.initBlocs(client, editMode);
    }

    public abstract void onSelectForCurrentVente(final Client client);

    private View.OnClickListener onClickValidate = view -> {
        // Saving is blocked only when the license refuses to create a new LMBClient and demo mode
        // is off. This check runs in creation and edit mode alike.
        if (!RoverCashLicense.getInstance().userIsAllowedToCreate(new LMBClient()) && !RoverCashConfig.isDemoModeActivated()) {
            new PopupMaxModelDone(getActivity(), new LMBClient()).show();
        } else {
            KeyboardUtils.hideKeyboard(getActivity());
            // The keyboard is hidden before saving. The outcome comes back through the
            // ValidateListener set in initView.
            clientEditionBlocs.save();
        }
    };

    /**
     * Resets only the client and the two labels. editMode and the blocs stay as they were until
     * the caller runs initBlocs.
     */
    private void clearChamps() {
        client = ClientUtils.instanciateClient();
        txtNomTitre.setText(getActivity().getResources().getString(R.string.nouvelle_fiche_client_caps));
        btnValidate.setText(getActivity().getResources().getString(R.string.valider_la_creation));
    }

    private void setAppiumIds(){
        Appium.setId(btnValidate, Appium.AppiumId.CLIENT_NOUVEAU_BUTTON_VALIDER);
    }
}
