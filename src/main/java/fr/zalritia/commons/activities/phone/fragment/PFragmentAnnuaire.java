/*
 * Phone client-directory screen with a search bar, a results list driven by a subclass-supplied
 * AnnuaireTemplateNew, and buttons for advanced search, loyalty identification, LyfPay
 * identification and client creation. createView inflates the layout and calls initContent, which
 * binds the views, builds the template with a listener that toggles the no-network and
 * external-search indicators, wires the listeners and runs an empty search. Typed text is
 * debounced by 500 ms before searching, and Enter looks up a client by loyalty card number.
 * searchLocked lets a criteria search from refreshWith survive the next refreshDatas, which
 * otherwise clears the search bar.
 */
package fr.zalritia.commons.activities.phone.fragment;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.clients.AnnuaireTemplateNew;
import fr.zalritia.commons.activities.phone.PClientAdvanceResearch;
import fr.zalritia.commons.activities.phone.PhoneAccueilActivity;
import fr.zalritia.commons.activities.phone.ficheClient.PFicheClientActivity;
import fr.zalritia.commons.popup.PopupIdentifyClient;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.marketPlace.modules.ModuleLyfPay;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocument;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public abstract class PFragmentAnnuaire extends PhoneAccueilFragment {

    /**
     * Footer action that returns to the basket through the subclass's goToPanier.
     */
    private final View.OnClickListener goToPanier = v -> goToPanier();
    protected ListView clientList;
    private View addClient;
    protected LinearLayout listEmpty;
    private View cross;
    private EditText searchBar;
    private LinearLayout noInternet;
    private View externeEnCours;

    /**
     * Also called after a client is picked through the loyalty or LyfPay popups.
     */
    public abstract void goToPanier();

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    protected View createView(LayoutInflater i_inflater) {
        setFooterTxt(getResources().getString(R.string.retour_panier));
        setFooterListener(goToPanier);
        // Must be assigned before initContent, which finds every view through layout_2.
        layout_2 = (LinearLayout) i_inflater.inflate(R.layout.p_fragment_annuaire, null);
        initContent();
        return layout_2;
    }

    private LinearLayout layout_2;

    @Override
    public void refreshWith(HashMap<String, String> criteres) {
        // Locks the search so that the following refreshDatas keeps these criteria instead of
        // clearing them, and shows the cross so the user can clear them.
        searchLocked = true;
        annuaireTemplate.search(criteres);
        cross.setVisibility(View.VISIBLE);
    }

    /**
     * Set by refreshWith and reset by the next refreshDatas.
     */
    private boolean searchLocked = false;

    @Override
    public void refreshDatas() {
        // Without a lock a refresh empties the search bar; the lock is reset afterwards, so it
        // spares only one refresh.
        if (!searchLocked) {
            if (searchBar != null) {
                clearSearch();
            }
        }
        searchLocked = false;
    }

    /**
     * Acts only while the cross is visible. Clearing the text fires the watcher, which runs an
     * empty search after the delay.
     */
    private void clearSearch() {
        if (searchBar != null && cross.getVisibility() == View.VISIBLE) {
            searchBar.setText("");
            cross.setVisibility(View.GONE);
            KeyboardUtils.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
        }
    }

    protected abstract AnnuaireTemplateNew getAnnuaireTemplate(ListView i_listView, View i_emptyView, AnnuaireTemplateNew.AnnuaireListener annuaireListener);

    private AnnuaireTemplateNew annuaireTemplate;

    private void initContent() {
        clientList = (ListView) layout_2.findViewById(R.id.p_client_list);
        addClient = layout_2.findViewById(R.id.annuaire_add_new_client);
        listEmpty = (LinearLayout) layout_2.findViewById(R.id.p_client_list_empty);
        cross = layout_2.findViewById(R.id.p_client_clear);
        searchBar = (EditText) layout_2.findViewById(R.id.p_client_search);
        noInternet = (LinearLayout) layout_2.findViewById(R.id.fragment_annuaire_wifi);
        externeEnCours = layout_2.findViewById(R.id.recherche_externe_en_cours);

        // Every callback except onRechercheExterneEnCours hides the external-search indicator;
        // only onError shows the no-network banner. externeEnCours is null-checked because
        // findViewById may return null for it.
        AnnuaireTemplateNew.AnnuaireListener annuaireListener = new AnnuaireTemplateNew.AnnuaireListener() {
            @Override
            public void onError() {
                noInternet.setVisibility(View.VISIBLE);
                if (externeEnCours != null) {
                    externeEnCours.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingFound() {
                noInternet.setVisibility(View.GONE);
                if (externeEnCours != null) {
                    externeEnCours.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResults() {
                noInternet.setVisibility(View.GONE);
                if (externeEnCours != null) {
                    externeEnCours.setVisibility(View.GONE);
                }
            }

            @Override
            public void goToPanier() {
                PFragmentAnnuaire.this.goToPanier();
                if (externeEnCours != null) {
                    externeEnCours.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRechercheExterneEnCours() {
                if (externeEnCours != null) {
                    externeEnCours.setVisibility(View.VISIBLE);
                }
            }
        };
        // Built after the views are bound, since it receives clientList and listEmpty, and before
        // the first search below.
        annuaireTemplate = getAnnuaireTemplate(clientList, listEmpty, annuaireListener);


        initListeners();
        annuaireTemplate.search("");
    }

    @Override
    public void onVendeurChange() {
        refreshAccessVendeur();
    }

    private void initListeners() {
        searchBar.addTextChangedListener(searchBarWatcher);
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an ENTER key-down triggers the card lookup; editor actions with a null
                // event return false and keep the default handling.
                if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // sqlEscapeString quotes the text and doubles inner quotes, so 12'3
                        // becomes '12''3' in the where clause. The field is cleared whether or not
                        // a client matched.
                        String numCard = DatabaseUtils.sqlEscapeString(v.getText().toString());
                        LMBClient client = (LMBClient) UIFront.get(new LMBSimpleSelect<>(LMBClient.class, "numero_carte_fidelite = " + numCard), false);
                        if (client != null) {
                            PFicheClientActivity.open(getActivity(), client);
                        }
                        v.setText("");
                        return true;
                    }
                }
                return false;
            }
        });

        cross.setOnClickListener(crossListener);
        View recherche = layout_2.findViewById(R.id.client_recherche_avancee);
        recherche.setOnClickListener(onClickRechercheAvancee);
        // The loyalty identification button is wired only for GL applications and hidden
        // otherwise.
        if (ApplicationTemplate.isGL()) {
            layout_2.findViewById(R.id.p_fragment_annuaire_client_fid_search).setOnClickListener(onClickSearchClientFid);
        } else {
            layout_2.findViewById(R.id.p_fragment_annuaire_client_fid_search).setVisibility(View.GONE);
        }

        View lyfPayButton = layout_2.findViewById(R.id.btnLyfPay);
        // The LyfPay button shows only when the module is active and manages clients.
        if (ModuleLyfPay.isActif() && ModuleLyfPay.gestionClient()) {
            lyfPayButton.setVisibility(View.VISIBLE);
            lyfPayButton.setOnClickListener(new PerformedClickListener(Log_User.Element.ANNUAIRE_CLICK_LIFPAY) {
                @Override
                public void performClick(View v) {
                    KeyboardUtils.hideKeyboard(getActivity());
                    new PopupIdentifyClient.PopupIdentifyClientLyfPay(
                            getActivity(),
                            new PopupIdentifyClient.SelectClientAfterIdentify(
                                    getActivity(),
                                    new ListenerUtils.SelectClientListener() {
                                        @Override
                                        public void onSuccess(Client client) {
                                            goToPanier();
                                        }

                                        @Override
                                        public void onError(LMDocument.ResultSetClient resultSetClient) {

                                        }
                                    }
                            ))
                            .show();
                }
            });
        } else {
            lyfPayButton.setVisibility(View.GONE);
        }
        refreshAccessVendeur();
    }

    /**
     * Called at setup and on seller change; binds both add-client views to OnClickAddClient at
     * full opacity, and the permission is checked only on click.
     */
    private void refreshAccessVendeur(){
        if(addClient != null && layout_2 != null){
            addClient.setOnClickListener(OnClickAddClient);
            layout_2.findViewById(R.id.p_client_add).setOnClickListener(OnClickAddClient);
            addClient.setAlpha(1f);
        } else if(addClient != null){
            addClient.setOnClickListener(null);
        layout_2.findViewById(R.id.p_client_add).setOnClickListener(null);
            addClient.setAlpha(0.35f);
        }
    }

    private View.OnClickListener onClickSearchClientFid = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new PopupIdentifyClient(
                    getActivity(),
                    new PopupIdentifyClient.SelectClientAfterIdentify(getActivity(), new ListenerUtils.SelectClientListener() {
                        @Override
                        public void onSuccess(Client client) {
                            goToPanier();
                        }

                        @Override
                        public void onError(LMDocument.ResultSetClient resultSetClient) {
                        }
                    }))
                    .show();

        }
    };

    private View.OnClickListener onClickRechercheAvancee = v -> {
        Intent cli_ladvSearch = new Intent(getActivity(), PClientAdvanceResearch.class);
        // Started from the activity, so the result with request code 687 reaches the activity's
        // onActivityResult rather than this fragment's.
        getActivity().startActivityForResult(cli_ladvSearch, 687);
    };

    private final View.OnClickListener crossListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearSearch();
        }
    };

    private final View.OnClickListener OnClickAddClient = new PerformedClickListener(Log_User.Element.ANNUAIRE_ADD_CLIENT) {
        @Override
        public void performClick(View v) {
            // Opens client creation only if ActionAccess grants createClient; otherwise a toast
            // asks for authorization.
            if(ActionAccess.getInstance().createClient()){

                PhoneAccueilActivity.launchCreateClient(getActivity());
            } else {
                RCToast.makeText(getActivity(), getString(R.string.autorisation_requise));
            }
        }
    };

    private void executeClientSearch(String pattern) {
        // A blank pattern also drops any pending IME composing text before searching.
        if (searchBar != null && StringUtils.isBlank(pattern)) {
            searchBar.clearComposingText();
        }
        annuaireTemplate.search(pattern);
    }

    /**
     * Each change moves nextSearch 500 ms ahead and posts a check at 501 ms; a check that runs
     * before nextSearch has seen newer typing and returns. Keys at t=0 and t=300 set nextSearch to
     * 500 then 800, so the check at 501 returns and the one at 801 searches.
     */
    private final TextWatcher searchBarWatcher = new SimpleTextWatcher() {

        private long nextSearch = 0;
        private long marge = 500;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            nextSearch = System.currentTimeMillis() + marge;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() < nextSearch) {
                        return;
                    }
                    // Rereads the field rather than using s, so the search uses the text present
                    // when the delay ends; blank text searches "" and hides the cross.
                    String pattern = searchBar.getText().toString();
                    if (StringUtils.isNotBlank(pattern)) {
                        executeClientSearch(pattern);
                        cross.setVisibility(View.VISIBLE);
                    } else {
                        executeClientSearch("");
                        cross.setVisibility(View.GONE);
                    }
                }
            }, marge + 1);
        }
    };
}
