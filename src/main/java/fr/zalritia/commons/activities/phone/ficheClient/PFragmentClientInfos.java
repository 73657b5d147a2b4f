/*
 * Builds a list of labelled client details (category, phones, mail, address, loyalty number,
 * balances, tariff and characteristics) and shows it in a ListView. The client comes from the
 * "selected_client" argument, or from ClientUtils.getStoredClient() when that is missing, and
 * getInfosList turns it into ClientInfoField rows whose own views the adapter returns. Phone rows
 * carry PhoneActionListener buttons and the mail row carries onClickSendMail, and both read the
 * shared client field when clicked. refresh swaps the client and rebuilds the adapter, so
 * onCreateView must first have run with arguments, since listView is assigned only there.
 */
package fr.zalritia.commons.activities.phone.ficheClient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.PhoneActions;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.PhoneMessagePopup;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.caracteristique.ClientCarac;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PFragmentClientInfos extends Fragment {

    /**
     * Current client, set from the arguments, the stored client or refresh. The click listeners
     * read it at click time, so they follow refresh.
     */
    private Client client;

    /**
     * Assigned only when arguments are present, and refresh dereferences it.
     */
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root.
        View res = getLayoutInflater().inflate(R.layout.p_fragment_client_infos, null, false);

        // The list is filled only when arguments exist; with no arguments the client is still
        // resolved below, but the list stays empty until refresh.
        if (getArguments() != null) {
            client = getArguments().getParcelable("selected_client");
            // A missing parcelable falls back to the stored client before getInfosList, which
            // dereferences client throughout.
            if (client == null) {
                client = ClientUtils.getStoredClient();
            }
            listView = (ListView) res.findViewById(R.id.infos_client_list);
            ClientInfosAdapter adapter = new ClientInfosAdapter(getInfosList());
            listView.setAdapter(adapter);
        }
        // Covers the no-arguments path, where the earlier fallback was skipped.
        if (client == null) {
            client = ClientUtils.getStoredClient();
        }
        return res;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Replaces the client and sets a fresh adapter rather than notifying, because each adapter
     * keeps the row list it was built with.
     */
    public void refresh(Client i_client) {
        client = i_client;
        ClientInfosAdapter clientInfosAdapter = new ClientInfosAdapter(getInfosList());
        listView.setAdapter(clientInfosAdapter);
    }

    /**
     * Builds rows in display order: category if the feature is on, first phone, second phone,
     * mail, address, loyalty number, balance, tariff when special tariffs are managed, then one
     * row per characteristic. Confidential clients get no phone, mail or address rows.
     */
    private List<ClientInfoField> getInfosList() {
        // Uses the application context when attached to an activity, otherwise getContext().
        Context ctx = getActivity() == null ? getContext() : getActivity().getApplicationContext();

        List<ClientInfoField> clientInfoFields = new ArrayList<>();

        boolean shouldHideTel = client.isConfidentiel();

        // Kept as the value when getLibCateg throws NullPointerException; the row still appears if
        // categories are enabled.
        String libCateg = "N.A";
        try {
            libCateg = client.getLibCateg();
        } catch (NullPointerException e) {
            // no category: keep the default label
        }
        if (Fonctionnalites.clients.clientCategories.get()) {
            clientInfoFields.add(new ClientInfoField(
                    ctx,
                    ctx.getResources().getString(R.string.client_categorie),
                    libCateg));
        }
        // The first phone gets two actions, message (isCall false) then call (isCall true); a
        // blank number gets no row.
        if (!shouldHideTel && StringUtils.isNotBlank(client.getTel1())) {
            ClientInfoField tel1Field = new ClientInfoField(
                    ctx,
                    CommonsCore.getResourceString(ctx, R.string.display_tel),
                    client.getTel1());
            tel1Field.addAction(new ClientInfoField.FieldAction(
                    ContextCompat.getDrawable(ctx, R.drawable.chat_bubble_64),
                    ContextCompat.getColor(ctx, R.color.blue_dark),
                    new PhoneActionListener(false, client.getTel1())));
            tel1Field.addAction(new ClientInfoField.FieldAction(
                    ContextCompat.getDrawable(ctx, R.drawable.phone_white),
                    ContextCompat.getColor(ctx, R.color.blue_grey),
                    new PhoneActionListener(true, client.getTel1())));

            clientInfoFields.add(tel1Field);
        }
        // The second phone gets only a call action.
        if (!shouldHideTel && StringUtils.isNotBlank(client.getTel2())) {
            ClientInfoField tel2Field = new ClientInfoField(
                    ctx,
                    ctx.getResources().getString(R.string.display_tel_fix),
                    client.getTel2());
            tel2Field.addAction(new ClientInfoField.FieldAction(
                    ContextCompat.getDrawable(ctx, R.drawable.phone_white),
                    ContextCompat.getColor(ctx, R.color.blue_grey),
                    new PhoneActionListener(true, client.getTel2())));

            clientInfoFields.add(tel2Field);
        }
        if (!shouldHideTel && StringUtils.isNotBlank(client.getMail())) {
            ClientInfoField mailField = new ClientInfoField(
                    ctx,
                    CommonsCore.getResourceString(ctx, R.string.fiche_client_address_mail),
                    client.getMail());
            mailField.addAction(new ClientInfoField.FieldAction(
                    ContextCompat.getDrawable(ctx, R.drawable.envelope_empty),
                    R.color.black_metal,
                    onClickSendMail));

            clientInfoFields.add(mailField);
        }
        // Parts are joined as street plus newline, postcode plus space, and city plus space, so
        // "12 Main St", "75000", "Paris" gives "12 Main St\n75000 Paris ". The row is added even
        // when all three are blank, with an empty value.
        String addresse = "";
        if (!shouldHideTel) {
            addresse += StringUtils.isNotBlank(client.getAdresse()) ? client.getAdresse() + "\n" : "";
            addresse += StringUtils.isNotBlank(client.getCp()) ? client.getCp() + " " : "";
            addresse += StringUtils.isNotBlank(client.getVille()) ? client.getVille() + " " : "";
            clientInfoFields.add(new ClientInfoField(
                    ctx,
                    CommonsCore.getResourceString(ctx, R.string.address),
                    addresse));
        }

        // Every character but the last four is replaced by '*', so "1234567890" becomes
        // "******7890". Values of four characters or fewer are shown whole.
        if (client instanceof GLClient) {
            // Only GL clients have their loyalty number masked; the else branch shows other
            // clients' numbers as they are.
            String devise_id = ((GLClient) client).getNum_fidelite();
            if (StringUtils.isNotBlank(devise_id)) {
                int lenght = devise_id.length();
                String finalRef = "";
                for (int i = 0; i < lenght - 4; i++) {
                    finalRef += "*";
                }
                // Math.max keeps the substring start at 0 for values shorter than four characters,
                // for which the loop adds no '*'.
                finalRef += devise_id.substring(Math.max(0, lenght - 4), lenght);
                devise_id = finalRef;
            }
            clientInfoFields.add(new ClientInfoField(
                    ctx,
                    ctx.getResources().getString(R.string.fiche_client_numero_fidelite),
                    devise_id));
        } else {
            clientInfoFields.add(new ClientInfoField(
                    ctx,
                    ctx.getResources().getString(R.string.fiche_client_numero_fidelite),
                    client.getNum_fidelite()));
        }

        // Only GL clients get the coupon text, the count and formatted total inside dispo_; other
        // clients show an empty value but still get the points text on the left.
        String solde = "";
        if (client instanceof GLClient) {
            solde = getString(R.string.dispo_, getString(R.string.nb_bons, ((GLClient) client).getNbCoupons(), LMBPriceDisplay.getDisplayablePrice(((GLClient) client).getCouponsValue(), true)));
        }
        ClientInfoField soldeField = new ClientInfoField(
                ctx,
                ctx.getResources().getString(R.string.fiche_client_solde),
                solde);
        // toPlainString avoids scientific notation, so a BigDecimal of 1E+2 shows as "100".
        soldeField.addTextInLeft(client.getNbFidelityPoints().toPlainString() + " " + client.getLibPts(ctx));
        clientInfoFields.add(soldeField);

        // Adds a tariff row only when special tariffs are managed and the client has a tariff.
        if (LMBTarifs.isGestionTarifSpecial()) {
            LMBTarifs tarif = client.getClientTarif();
            if(tarif != null){
                clientInfoFields.add(new ClientInfoField(
                        ctx,
                        ctx.getResources().getString(R.string.tarifs_info),
                        tarif.toString()));
            }
        }

        for (ClientCarac cc : client.getListOfCaracs()) {
            clientInfoFields.add(new ClientInfoField(
                    ctx,
                    cc.getLib(),
                    cc.getValue()));
        }

        return clientInfoFields;
    }

    /**
     * A non-empty mail opens a chooser for a text/plain ACTION_SEND with the address in
     * EXTRA_EMAIL; otherwise a popup says the client has no mail.
     */
    private View.OnClickListener onClickSendMail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!client.getMail().isEmpty()) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{client.getMail()});
                startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email_title)));
            } else {
                new PhoneMessagePopup("", PFragmentClientInfos.this.getActivity().getResources().getString(R.string.client_no_mail), false)
                        .show(PFragmentClientInfos.this.getActivity());
            }
        }
    };

    /**
     * Returns each field's prebuilt view and ignores convertView, so rows are never recycled;
     * getItem and getItemId carry no data.
     */
    private static class ClientInfosAdapter extends BaseAdapter {
        private List<ClientInfoField> clientInfoFields;

        ClientInfosAdapter(List<ClientInfoField> clientInfoFields) {
            this.clientInfoFields = clientInfoFields;
        }

        @Override
        public int getCount() {
            return clientInfoFields.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return clientInfoFields.get(position).getView();
        }

    }

    /**
     * isCall chooses launchCall over sendMessage, and a blank number shows the no-phone popup
     * instead of either.
     */
    private class PhoneActionListener implements View.OnClickListener {
        private boolean isCall;
        private String number;

        /**
         * Failure callback passed to PhoneActions; when invoked it shows an "operation impossible"
         * error popup.
         */
        PhoneActions.callListener listener = () -> MessagePopupNice.show(getContext(),
                getActivity().getResources().getString(R.string.operation_impossible),
                CommonsCore.getResourceString(getContext(), R.string.error));

        PhoneActionListener(boolean isCall, String number) {
            this.isCall = isCall;
            this.number = number;
        }

        @Override
        public void onClick(View v) {
            if (StringUtils.isBlank(number)) {
                new PhoneMessagePopup("", getActivity().getResources().getString(R.string.client_no_tel), false).show(getActivity());
            } else {
                if (isCall) {
                    PhoneActions.launchCall(getActivity(), number, listener);
                } else {
                    PhoneActions.sendMessage(getActivity(), number, listener);
                }
            }
        }
    }

    /**
     * Credit-balance row that shows "-" until getSoldeAvoirs delivers a value.
     */
    private class SoldeAvoirField extends ClientInfoField {

        public SoldeAvoirField() {
            super(PFragmentClientInfos.this.getActivity(),
                    PFragmentClientInfos.this.getActivity().getResources().getString(R.string.client_solde_avoirs),
                    "-");
        }

        @Override
        protected void initContent() {
            super.initContent();
            PFragmentClientInfos.this.client.getSoldeAvoirs(null, new LMBClientAvoir.SoldeResult() {
                @Override
                public void onResult(BigDecimal solde) {
                    // Posted through runOnUiThread so valueEdt, the inherited value view, is
                    // updated on the UI thread whatever thread delivers the result.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            valueEdt.setText(LMBPriceDisplay.getDisplayablePrice(solde, true));
                        }
                    });
                }
            });
        }
    }
}
