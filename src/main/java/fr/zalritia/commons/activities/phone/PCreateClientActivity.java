/*
 * Creates a new client or edits an existing one on a phone screen, then attaches the saved client
 * to the current sale. The mode depends only on whether ClientUtils holds a stored client:
 * startFor(Activity, Client) stores one before launching, which opens the edit mode, while the
 * other startFor overloads pass a flag and an optional mail as intent extras. getContentLayout
 * hands the form to ClientEditionBlocs, and its validate button calls save(). ClientEditionBlocs
 * then reports back through onValidated, which ends the activity with result 2, or through
 * onOpenFicheClient, which routes to openFicheClient.
 */
package fr.zalritia.commons.activities.phone;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.clients.ClientEditionBlocs;
import fr.zalritia.commons.activities.phone.ficheClient.PFicheClientActivity;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.document.LMDocument;

public  class PCreateClientActivity extends LMBPhoneActivity {

    private static final String CLIENT_TYPE_PARTICULAR = "client_type";
    private static final String CLIENT_MAIL = "client_mail";

    public static void startFor(Activity activity, boolean isParticular){
        // Passes a null mail, so getContentLayout skips the mail prefill.
        startFor(activity, isParticular, null);
    }

    public static void startFor(Activity activity, boolean isParticular, String mail){
        Intent intent = new Intent(activity, PCreateClientActivity.class);
        intent.putExtra(CLIENT_TYPE_PARTICULAR, isParticular);
        intent.putExtra(CLIENT_MAIL, mail);
        // Request code 254 is also the code openFicheClient uses when it launches the client card.
        activity.startActivityForResult(intent, 254);
    }

    public static void startFor(Activity activity, Client client){
        Intent intent = new Intent(activity, PCreateClientActivity.class);
        // The client travels through ClientUtils storage, not the intent. getContentLayout reads
        // it back, and its presence is what switches the screen to edit mode.
        ClientUtils.storeClient(client);
        activity.startActivityForResult(intent, CLIENT_EDIT);

    }


    @Override
    protected String getActivityTitle() {
        return "";
    }

    /**
     * Request code used only by the edit launch in startFor(Activity, Client).
     */
    public static final int CLIENT_EDIT = 100;

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        hideFooter();
        hideHeaderImgRight();
        setHeaderOnBackArrow();
        hideMenu();
        hideTxtBack();

        View root = inflater.inflate(R.layout.p_create_client_activity, container, false);

        final TextView validate = (TextView) root.findViewById(R.id.p_create_client_validate);

        String mail = getIntent().getStringExtra(CLIENT_MAIL);

        Client currClient = ClientUtils.getStoredClient();
        // A non-null stored client means edit mode, which changes the button label and title.
        // Otherwise a blank client comes from ClientUtils.instanciateClient().
        boolean isEdit = currClient != null;
        if(isEdit){
            validate.setText(getResources().getString(R.string.edit_fiche_client));
            setActivityTitle(getResources().getString(R.string.edit_client_title));

        } else {
            currClient = ClientUtils.instanciateClient();
            validate.setText(getResources().getString(R.string.create_fiche_client));
            setActivityTitle(getResources().getString(R.string.new_client));
        }

        LinearLayout datasContainer = (LinearLayout) root.findViewById(R.id.client_datas_container);
        final ClientEditionBlocs clientEditionBlocs = new ClientEditionBlocs(this, datasContainer, new ClientEditionBlocs.ValidateListener() {
            @Override
            public void onOpenFicheClient(Client client) {
                openFicheClient(client);
            }

            @Override
            public void onValidated(Client clientSaved) {
                // The saved client is set on the current sale. Only onSuccess closes the screen,
                // with result 2; onError leaves it open with nothing shown.
                ListenerUtils.setClientForCurrentVente(getActivity(), clientSaved, new ListenerUtils.SelectClientListener() {
                    @Override
                    public void onSuccess(Client client) {
                        PCreateClientActivity.this.setResult(2);
                        PCreateClientActivity.this.finish();
                    }

                    @Override
                    public void onError(LMDocument.ResultSetClient resultSetClient) {

                    }
                });
            }
        });

        // The blocs are built for currClient before setMailClient runs, so a mail extra is written
        // into a form that already exists.
        clientEditionBlocs.initBlocs(currClient, isEdit);

        // A null or empty mail leaves the mail field as initBlocs set it.
        if(mail != null && !mail.isEmpty())
            clientEditionBlocs.setMailClient(mail);

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clientEditionBlocs.save();
            }
        });


        return root;
    }

    public void openFicheClient(Client clientSaved) {
        // A GLClient is fetched again by its ref_interne while a progress HUD shows. Each of the
        // three callbacks dismisses the HUD, but only onFound opens the card and finishes; an
        // error or a missing client keeps this screen open.
        if(clientSaved instanceof GLClient){
            final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(getActivity()).showInView();
            GLHttpRequest.ClientRequest.get(clientSaved.getRef_interne(), new GLHttpRequest.ClientRequest.GetClientListener() {
                @Override
                public void onFound(GLClient glClient) {
                    progressHUD.dismiss();
                    PFicheClientActivity.open(getActivity(), glClient);
                    PCreateClientActivity.this.finish();
                }

                @Override
                public void onError(int i, String s) {
                    progressHUD.dismiss();
                }

                @Override
                public void onNotFound(int i) {
                    progressHUD.dismiss();
                }
            });
        } else {
            Intent intent = new Intent(getActivity(), PFicheClientActivity.class);
            // Other clients reach PFicheClientActivity through ClientUtils storage. The card is
            // started from getActivity() before this screen finishes.
            ClientUtils.storeClient(clientSaved);
            getActivity().startActivityForResult(intent, 254);
            finish();
        }

    }

}
