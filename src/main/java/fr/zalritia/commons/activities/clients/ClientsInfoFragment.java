/*
 * Displays one client's details read-only as a ListView: a header row with the name, followed by
 * icon-headed blocs of label/value lines. The adapter builds its blocs once, choosing which ones
 * to include from the app template, the client's confidentiality and the user's access rights.
 * Each row view is built again whenever the list asks for it. Two lines, credit balance and
 * wallet, show a dash first and fill in their amount when an asynchronous result arrives. The
 * buttons report back through onDataRefresh or the abstract onSelectForCurrentVente: selecting the
 * client for the current sale, opening the options menu on GL, or opening the full record.
 */
package fr.zalritia.commons.activities.clients;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.typeface.FideliteImagesCompoundView;
import fr.zalritia.commons.graphics.view.blocViewContent.FillFieldBloc;
import fr.zalritia.commons.graphics.view.fillField.DisplayFieldLine;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.caracteristique.ClientCarac;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClientAvoir;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class ClientsInfoFragment extends LMBRefreshFragments {
    private final Client client;
    private ListView clientInfoListView;
    private TextView txtFicheComplete;
    private final boolean isExterne;
    private Button btnSelectClient;

    public ClientsInfoFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh, Client client, boolean isExterne) {
        super(activity, container, onDataRefresh);
        this.client = client;
        this.isExterne = isExterne;
    }

    @Override
    public void refresh(LMBRefreshData refreshData) {
        // REFRESH_PERMISSIONS only re-evaluates the full-record link. Any other code makes the
        // ListView call getView again, which rebuilds each row from the blocs list built in the
        // adapter constructor.
        if (refreshData.code != REFRESH_PERMISSIONS) {
            ((BaseAdapter) clientInfoListView.getAdapter()).notifyDataSetChanged();
        } else {
            refreshPermission();
        }
    }

    /**
     * Code sent through onDataRefresh, with the client as payload, when the GL menu button is
     * tapped.
     */
    public static final int OPEN_MENU_OPTIONS = 666;

    @Override
    public View initView() {
        View mainLay = getLayoutInflater().inflate(R.layout.fragment_clients_affichage, container, false);

        txtFicheComplete = mainLay.findViewById(R.id.layout_fiche_complete);

        //contenu de la liste
        clientInfoListView = mainLay.findViewById(R.id.info_client_list_view);
        btnSelectClient = mainLay.findViewById(R.id.btn_select_client);
        // The listener is given a log element and the client's full name, and selecting hands the
        // client to the subclass.
        btnSelectClient.setOnClickListener(new PerformedClickListener(Log_User.Element.CLIENT_ANNUAIRE_SELECTIONNER, client.getNom_complet()) {
            @Override
            public void performClick(View v) {
                onSelectForCurrentVente(client);
            }
        });
        setAppiumIds();
        // Sets the link's visibility before the branch below. The GL branch then hides it, and the
        // other branch either adds a click listener or hides it.
        refreshPermission();
        if (ApplicationTemplate.isGL()) {
            View menuButton = mainLay.findViewById(R.id.img_menu_client);
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(v -> onDataRefresh.onDataRefresh(OPEN_MENU_OPTIONS, client));

            txtFicheComplete.setVisibility(View.GONE);
        } else {
            if (ActionAccess.getInstance().displayFullFicheClient()) {
                txtFicheComplete.setOnClickListener(new PerformedClickListener(Log_User.Element.CLIENT_ANNUAIRE_FICHE_COMPLETE, client.getNom_complet()) {
                    @Override
                    public void performClick(View v) {
                        // The full-record request is sent with no code or payload.
                        onDataRefresh.onDataRefresh();
                    }
                });
            } else {
                //si l'utilisateur n'as pas le droit d'accéder a la fiche complete (avec modification de client) alors on désactive les clics
                txtFicheComplete.setVisibility(View.GONE);
            }
        }
        // The adapter is created last, after the buttons and permissions are set up, and it reads
        // the client while it builds its blocs.
        clientInfoListView.setAdapter(new InfoClientAdapter());


        return mainLay;
    }

    @Override
    public Integer getIdFragment() {
        return CLIENT_INFO_FRAGMENT_ID;
    }

    private void refreshPermission() {
        // The link stays visible only when all three hold: not GL, full-record display allowed,
        // and the current seller can administer clients.
        boolean canModiFiche = !ApplicationTemplate.isGL() && ActionAccess.getInstance().displayFullFicheClient()
                && VendeurHolder.getInstance().getCurrent().canAdminClients();
        txtFicheComplete.setVisibility(canModiFiche ? View.VISIBLE : View.GONE);
    }

    private void setAppiumIds() {
        Appium.setId(txtFicheComplete, Appium.AppiumId.CLIENTS_AFFICHER_FICHE_CLIENT);
        Appium.setId(btnSelectClient, Appium.AppiumId.CLIENTS_SELECT_CLIENT);
    }

    /**
     * One label/value row. The value goes to the parent's third constructor argument, and the
     * optional detail appears under it.
     */
    private static class InfoClientLine extends DisplayFieldLine {

        private final String detail;

        public InfoClientLine(String title, String value) {
            this(title, value, null);
        }

        public InfoClientLine(String title, String value, String detail) {
            super(title, null, value);
            this.detail = detail;
        }

        @Override
        public int getResLayoutId() {
            return R.layout.fragment_client_info_line;
        }

        @Override
        public int getTitleResId() {
            return R.id.client_data_line_title;
        }

        @Override
        public int getValueResId() {
            return R.id.client_data_line_field_container;
        }

        @Override
        public void initOtherContent(Context context) {
            if (StringUtils.isBlank(getDefaultValue())) {
                // A blank value shows a "not filled in" hint instead of empty text.
                valueTv.setHint(CommonsCore.getResourceString(context, R.string.non_renseigne_masc));
            }

            TextView fieldDetailContainer = fieldView.findViewById(R.id.client_data_detail_field_container);
            // A null or empty detail hides its view entirely, so the row takes no space for it.
            if (detail == null || detail.isEmpty()) {
                fieldDetailContainer.setVisibility(View.GONE);
            } else {
                fieldDetailContainer.setText(this.detail);
            }
        }
    }

    /**
     * Starts with "-" as its value and replaces it with the credit balance once getSoldeAvoirs
     * reports a result.
     */
    private class SoldeAvoirLine extends InfoClientLine {
        public SoldeAvoirLine() {
            super(CommonsCore.getResourceString(activity, R.string.avoirs), "-");
        }

        @Override
        public void initOtherContent(Context context) {
            super.initOtherContent(context);
            client.getSoldeAvoirs(null, new LMBClientAvoir.SoldeResult() {
                @Override
                public void onResult(BigDecimal solde) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread through runOnUiThread, because Android views
                            // may only be changed there and the result may arrive on another
                            // thread.
                            valueTv.setText(LMBPriceDisplay.getDisplayablePrice(solde, true));
                        }
                    });
                }
            });
        }
    }

    /**
     * Same pattern as SoldeAvoirLine, but the amount comes from getSoldePorteMonnaie.
     */
    private class PorteMonnaieLine extends InfoClientLine {
        public PorteMonnaieLine() {
            super(CommonsCore.getResourceString(activity, R.string.porte_monnaie), "-");
        }

        @Override
        public void initOtherContent(Context context) {
            super.initOtherContent(context);
            client.getSoldePorteMonnaie(new LMBClientAvoir.SoldeResult() {
                @Override
                public void onResult(BigDecimal solde) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            valueTv.setText(LMBPriceDisplay.getDisplayablePrice(solde, true));
                        }
                    });
                }
            });
        }
    }

    /**
     * A bloc with an icon in its corner and no title. Its lines are added with addFieldFillLine
     * before initBloc inflates it.
     */
    private static class InfoClientBloc extends FillFieldBloc {

        private final Drawable icone;

        public InfoClientBloc(Drawable drawable) {
            super(null);
            icone = drawable;
        }

        @Override
        protected int getBlocViewResId() {
            return R.layout.fragment_client_info_bloc;
        }

        @Override
        public int getContainerResId() {
            return R.id.fragment_client_bloc_container;
        }

        @Override
        public void initOtherBlocContents() {
            ImageView coinIcone = ((ImageView) mLayout.findViewById(R.id.client_data_bloc_icone));
            // mLayout is the inflated bloc view, and the icon passed to the constructor is placed
            // in it.
            coinIcone.setImageDrawable(icone);
        }

        @Override
        public int getTitleResId() {
            // Returns 0 instead of a title resource id.
            return 0;
        }
    }

    private InfoClientBloc getCategorieBloc() {
        InfoClientBloc blocCateg;
        blocCateg = new InfoClientBloc(ContextCompat.getDrawable(getActivity(), R.drawable.copy));

        String categ;
        try {
            // A NullPointerException raised while reading the category becomes the literal "N.A".
            categ = client.getLibCateg();
        } catch (NullPointerException e) {
            categ = "N.A";
        }
        blocCateg.addFieldFillLine(new InfoClientLine(CommonsCore.getResourceString(activity, R.string.client_categorie), categ));
        return blocCateg;
    }

    private InfoClientBloc getFideliteBloc() {
        Drawable coin = ContextCompat.getDrawable(getActivity(), R.drawable.heart_green);
        InfoClientBloc blocFidelite = new InfoClientBloc(coin);

        // GL clients get masked loyalty number, points, vouchers, status and statutory counters.
        // Other clients get category, billing type, optional points and credit balance.
        if (client instanceof GLClient) {
            String numFidelite = client.getNum_fidelite();
            if (StringUtils.isNotBlank(numFidelite)) {
                int taille = numFidelite.length();
                String numFideliteMasque = "";
                // only the last 4 characters stay visible
                int nbEtoiles = Math.max(0, taille - 4);
                for (int i = 0; i < nbEtoiles; i++) numFideliteMasque += "*";
                // For example, "123456789" has 9 characters, so nbEtoiles is 5 and the result is
                // "*****6789". A number of 4 characters or fewer gets no stars and is shown whole.
                numFideliteMasque += numFidelite.substring(nbEtoiles, taille);

                String title = CommonsCore.getResourceString(activity, R.string.fiche_client_numero_fidelite);
                blocFidelite.addFieldFillLine(new InfoClientLine(title, numFideliteMasque));
            }
            String title = CommonsCore.getResourceString(activity, R.string.solde);
            String unite = client.getNbFidelityPoints().toPlainString() + " " + client.getLibPts(activity);
            blocFidelite.addFieldFillLine(new InfoClientLine(title, unite));

            title = activity.getString(R.string.bon_achats);
            // The nb_bons string is formatted with the coupon count and the total coupon value as
            // a displayable price.
            unite = activity.getString(R.string.nb_bons, ((GLClient) client).getNbCoupons(), LMBPriceDisplay.getDisplayablePrice(((GLClient) client).getCouponsValue(), true));
            blocFidelite.addFieldFillLine(new InfoClientLine(title, unite));

            title = CommonsCore.getResourceString(activity, R.string.statut_client);
            unite = ((GLClient) client).getNameFidelite();
            String detail = ((GLClient) client).getInfoStatutFromLoyalty(activity);
            // The third argument puts the loyalty status explanation under the status name.
            blocFidelite.addFieldFillLine(new InfoClientLine(title, unite, detail));

            // The four statutory rows are added only when the GL client has a statutory loyalty
            // account.
            if (((GLClient) client).hasFidStatutaire()) {
                GLClient.GLFideliteCompteClient.FidStatutaire fidStatutaire = ((GLClient) client).getFidStatutaire();

                title = CommonsCore.getResourceString(activity, R.string.solde_statutaire);
                unite = fidStatutaire.getAmount().toPlainString() + " " + GLClient.getLibPtsStatutaire();
                blocFidelite.addFieldFillLine(new InfoClientLine(title, unite));

                title = CommonsCore.getResourceString(activity, R.string.nb_visit);
                unite = String.valueOf(fidStatutaire.getVisit());
                blocFidelite.addFieldFillLine(new InfoClientLine(title, unite));

                title = CommonsCore.getResourceString(activity, R.string.reste_solde_statutaire);
                unite = fidStatutaire.getAmountRemaining().toPlainString() + " " + GLClient.getLibPtsStatutaire();
                blocFidelite.addFieldFillLine(new InfoClientLine(title, unite));

                title = CommonsCore.getResourceString(activity, R.string.reste_nb_visit);
                unite = String.valueOf(fidStatutaire.getVisitRemaining());
                blocFidelite.addFieldFillLine(new InfoClientLine(title, unite));
            }
        } else {
            String title = CommonsCore.getResourceString(activity, R.string.category);
            String unite = client.getLibCateg();
            blocFidelite.addFieldFillLine(new InfoClientLine(title, unite));

            title = CommonsCore.getResourceString(activity, R.string.facturation);
            unite = client.getTypeFacturationLibelle(activity);
            blocFidelite.addFieldFillLine(new InfoClientLine(title, unite));

            // Points appear only when the fidelity account is active.
            if (client.hasActiveFidelityAccount()) {
                title = CommonsCore.getResourceString(activity, R.string.fidelite);
                unite = activity.getString(R.string.x_pts, client.getNbFidelityPoints().toPlainString());
                blocFidelite.addFieldFillLine(new InfoClientLine(title, unite));
            }

            blocFidelite.addFieldFillLine(new SoldeAvoirLine());
        }
        // The wallet row is added for both kinds of client whenever the PORTE_MONNAIE_ACTIF
        // variable is on.
        if (RoverCashVariableInstance.PORTE_MONNAIE_ACTIF.get()) {
            blocFidelite.addFieldFillLine(new PorteMonnaieLine());
        }
        return blocFidelite;
    }

    private InfoClientBloc getContactBloc() {
        Drawable coin = ContextCompat.getDrawable(getActivity(), R.drawable.phone);
        InfoClientBloc blocContact = new InfoClientBloc(coin);

        String title, unite;
        title = CommonsCore.getResourceString(activity, R.string.display_tel);
        blocContact.addFieldFillLine(new InfoClientLine(title, client.getTel1Formatted()));

        // The second phone number appears only when it is not blank. The first phone number and
        // the mail are always listed, and a blank value gets the hint.
        if (StringUtils.isNotBlank(client.getTel2())) {
            title = CommonsCore.getResourceString(activity, R.string.display_tel_fix);
            unite = client.getTel2Formatted();
            blocContact.addFieldFillLine(new InfoClientLine(title, unite));
        }

        title = CommonsCore.getResourceString(activity, R.string.mail);
        unite = client.getMailFormatted();
        blocContact.addFieldFillLine(new InfoClientLine(title, unite));

        return blocContact;
    }

    private InfoClientBloc getAdressBloc() {
        Drawable coin = ContextCompat.getDrawable(getActivity(), R.drawable.envelope_full);
        InfoClientBloc blocAdress = new InfoClientBloc(coin);

        String title, unite;

        String adresse = client.getAdresse();

        title = CommonsCore.getResourceString(activity, R.string.address);
        // Only the street address is trimmed, and a null address becomes "". Postal code and city
        // are passed as they are.
        unite = adresse != null ? client.getAdresse().trim() : "";
        blocAdress.addFieldFillLine(new InfoClientLine(title, unite));

        title = CommonsCore.getResourceString(activity, R.string.postal_code);
        unite = client.getCp();
        blocAdress.addFieldFillLine(new InfoClientLine(title, unite));

        title = CommonsCore.getResourceString(activity, R.string.city);
        unite = client.getVille();
        blocAdress.addFieldFillLine(new InfoClientLine(title, unite));

        // The country is loaded by its id. If no country is found, the value is an empty string.
        LMBPays pays = (LMBPays) UIFront.getById(new LMBSimpleSelectById(LMBPays.class, client.getId_pays()));

        title = CommonsCore.getResourceString(activity, R.string.country);
        unite = pays != null ? pays.getLib(activity) : "";
        blocAdress.addFieldFillLine(new InfoClientLine(title, unite));

        return blocAdress;
    }


    private InfoClientBloc getCaracsBloc(List<ClientCarac> listOfCaracs) {
        Drawable coin = ContextCompat.getDrawable(getActivity(), R.drawable.bookmark_128);
        InfoClientBloc blocAdress = new InfoClientBloc(coin);

        String title, unite;

        for (ClientCarac carac : listOfCaracs) {
            title = carac.getLib();
            // A carac with no definition or no type is shown with its raw value.
            if (carac.getCarac() != null && carac.getCarac().getTypeCarac() != null) {
                switch (carac.getCarac().getTypeCarac()) {
                    case DATE:
                        try {
                            // DATE values are parsed with the request formatter and redisplayed as
                            // a readable date. If parsing fails, the stored string is shown
                            // unchanged.
                            Date date = LMBDateFormatters.getFormatterForRequest(true).parse(carac.getValue());
                            unite = LMBDateDisplay.getDisplayableDate(date, true);
                            blocAdress.addFieldFillLine(new InfoClientLine(title, unite));
                        } catch (ParseException e) {
                            blocAdress.addFieldFillLine(new InfoClientLine(title, carac.getValue()));
                        }
                        break;

                    default:
                        blocAdress.addFieldFillLine(new InfoClientLine(title, carac.getValue()));
                        break;
                }
            } else {
                blocAdress.addFieldFillLine(new InfoClientLine(title, carac.getValue()));
            }
        }

        return blocAdress;
    }

    private class InfoClientAdapter extends BaseAdapter {

        private List<InfoClientBloc> blocs;

        /**
         * Blocs are added in display order: category (GL only), loyalty (always), contact (only
         * for a non-confidential client), address (also requires canDisplayInfos), and caracs
         * (only with the carac right and at least one carac).
         */
        InfoClientAdapter() {
            this.blocs = new ArrayList<>();
            if (ApplicationTemplate.isGL()) {
                blocs.add(getCategorieBloc());
            }

            blocs.add(getFideliteBloc());

            if (!client.isConfidentiel()) {
                blocs.add(getContactBloc());

                if (client.canDisplayInfos()) {
                    blocs.add(getAdressBloc());
                }
            }
            List<ClientCarac> listOfCaracs = client.getListOfCaracs();
            if (ActionAccess.getInstance().caracClients() && listOfCaracs.size() > 0) {
                blocs.add(getCaracsBloc(listOfCaracs));
            }

    }

    @Override
    public int getCount() {
        // One extra row for the name header at position 0. For example, with 3 blocs the count is
        // 4.
        return blocs.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Positions after the header are shifted down by one, so position 2 shows blocs.get(1).
        // The view argument is not reused, and every call builds a fresh view.
        if (i == 0) {
            return getLibClientLine();
        } else
            return blocs.get(i - 1).initBloc(activity);
    }

    private View getLibClientLine() {
        // Inflated with no parent; the ListView attaches it when the row is returned.
        @SuppressLint("InflateParams") View view = activity.getLayoutInflater().inflate(R.layout.fragment_client_lib_line, null, false);
        // Loyalty images appear only when the template is GL and the client really is a GLClient.
        if (ApplicationTemplate.isGL() && client instanceof GLClient) {
            FideliteImagesCompoundView fideliteImages = view.findViewById(R.id.client_loyalty);
            fideliteImages.display((GLClient) client);
        }
        ((TextView) view.findViewById(R.id.client_txt_nom)).setText(client.getNameToDisplayRC(activity, true));
        return view;
    }
}

/**
 * Called with this fragment's client when the select button is pressed.
 */
public abstract void onSelectForCurrentVente(final Client client);
}
