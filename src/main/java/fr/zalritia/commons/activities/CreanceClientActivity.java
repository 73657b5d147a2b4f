/*
 * Builds a screen listing client credit notes, filtered by a date range and by minimum and maximum
 * amounts, where each note's code can be copied to the clipboard. The class is not an Android
 * Activity; it wraps a FragmentActivity and hands back an inflated layout from getContentLayout.
 * That method sets up the date pickers and price fields first, because refreshCreanceList reads
 * from, to and both price fields. Every change of a date or an amount leads back to
 * refreshCreanceList, which queries LMBClientAvoir and installs a new adapter with the results in
 * reversed order. openFicheClient has an empty body that subclasses can override.
 */
package fr.zalritia.commons.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.componants.PriceEditText;
import fr.zalritia.commons.graphics.componants.RCDatePicker;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CreanceClientActivity {

    /**
     * Host activity, which supplies resources, the layout inflater and system services; it is
     * protected so that subclasses can use it.
     */
    protected final FragmentActivity activity;

    private View mainLayout;
    private ListView creanceList;
    private PriceEditText edtPriceMin;
    private PriceEditText edtPriceMax;
    /**
     * Filter bounds passed to the credit note query; both start at the moment the screen is built.
     */
    private Date from;
    private Date to;

    /**
     * The column list below selects clients_avoirs.montant under the alias "amt", the same string
     * held by amtAlias.
     */
    private static final String amtAlias = "amt";
    private static final String[] avoirsCols = {
        "clients.id_client",
        "clients_avoirs.montant as amt",
        "nom_complet",
        "id_client_avoir",
        "code_avoir",
        "clients_avoirs.date_creation"
    };

    public CreanceClientActivity(FragmentActivity activity){
        this.activity = activity;
    }

    public String getPageTitle(){
        return activity.getResources().getString(R.string.titre_avoirs_disponibles);
    }

    /**
     * childFragmentManager is not used here; creanceList must be found before the selectors are
     * set up, because a picker or price callback may call refreshCreanceList.
     */
    public View getContentLayout(FragmentManager childFragmentManager, LayoutInflater inflater, ViewGroup container){
        mainLayout = inflater.inflate(R.layout.activity_creance_client, container, false);
        creanceList = mainLayout.findViewById(R.id.creance_client_list);

        initDateSelecteur();
        initPriceSelecteur();
        refreshCreanceList();

        return mainLayout;
    }

    private void initDateSelecteur() {
        Calendar cal = Calendar.getInstance();
        from = cal.getTime();
        to = cal.getTime();

        View layoutFrom = mainLayout.findViewById(R.id.date_picker_from);
        View layoutTo = mainLayout.findViewById(R.id.date_picker_to);

        TextView txtFrom = layoutFrom.findViewById(R.id.date_picker_text);
        TextView txtTo = layoutTo.findViewById(R.id.date_picker_text);

        // Gives focus to the start date text view when the screen opens.
        txtFrom.requestFocus();

        // The log call runs before the assignment, so it records the period as it was before this
        // pick; the list is then reloaded with the new bound.
        new RCDatePicker(activity, layoutFrom, txtFrom, Calendar.getInstance().getTime(), date -> {
            Log_User.logClick(Log_User.Element.CREANCES_CLIENTS_PERIODE, from, to);
            from = date;
            refreshCreanceList();
        });

        new RCDatePicker(activity, layoutTo, txtTo, Calendar.getInstance().getTime(), date -> {
            Log_User.logClick(Log_User.Element.CREANCES_CLIENTS_PERIODE, from, to);
            to = date;
            refreshCreanceList();
        });
    }

    private void initPriceSelecteur(){
        edtPriceMin = mainLayout.findViewById(R.id.edt_price_min);
        edtPriceMax = mainLayout.findViewById(R.id.edt_price_max);

        // Losing focus runs the same clamp-and-reload path as the Done or Next action, but without
        // logging or formatting the text.
        edtPriceMin.setOnLoseFocusListener(() -> refreshMontantMin());
        edtPriceMax.setOnLoseFocusListener(() -> refreshMontantMax());

        edtPriceMin.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                Log_User.logSaisie(Log_User.Element.CREANCES_CLIENTS_MONTANT_MIN, edtPriceMin.getText());
                Log_User.logSaisie(Log_User.Element.CREANCES_CLIENTS_MONTANT_MAX, edtPriceMax.getText());
                edtPriceMin.formatTheText();
                refreshMontantMin();
            }
            // Returning false leaves the action unconsumed, so the keyboard's default Done or Next
            // handling still runs.
            return false;
        });
        edtPriceMax.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT){
                Log_User.logSaisie(Log_User.Element.CREANCES_CLIENTS_MONTANT_MIN, edtPriceMin.getText());
                Log_User.logSaisie(Log_User.Element.CREANCES_CLIENTS_MONTANT_MAX, edtPriceMax.getText());
                edtPriceMax.formatTheText();
                refreshMontantMax();
            }
            return false;
        });
    }

    private void refreshMontantMin(){
        // Keeps min at or below max whenever max has text: with min 50 and max 20, min's text
        // becomes "20" before the reload.
        if(!edtPriceMax.getText().toString().isEmpty() && edtPriceMin.getPrice().compareTo(edtPriceMax.getPrice()) > 0){
            edtPriceMin.setText(edtPriceMax.getText());
        }
        refreshCreanceList();
        KeyboardUtils.hideKeyboard(activity, edtPriceMin);
    }

    private void refreshMontantMax(){
        // Mirror rule: with max 10 and min 30, max's text becomes "30", so the range never
        // inverts.
        if(!edtPriceMin.getText().toString().isEmpty() && edtPriceMax.getPrice().compareTo(edtPriceMin.getPrice()) < 0){
            edtPriceMax.setText(edtPriceMin.getText());
        }
        refreshCreanceList();
        KeyboardUtils.hideKeyboard(activity, edtPriceMax);
    }

    private void refreshCreanceList(){
        creanceList.setVisibility(View.VISIBLE);

        // Results arrive through the AvoirsResult callback; each call builds a new adapter, so the
        // list shows only the latest query.
        LMBClientAvoir.getAvoirsUseFromCentreProfit(from, to, edtPriceMin.getPrice(), edtPriceMax.getPrice(), new LMBClientAvoir.AvoirsResult(){
            @Override
            public void run(LMBClientAvoir.ResultAvoirs result) {
                // Reverses, in place, the order in which the query returned the notes.
                Collections.reverse(result.avoirs);
                creanceList.setAdapter(new CreanceListAdapter(result.avoirs));
            }
        });
    }

    /**
     * Puts the code on the clipboard under the label "barcode" and confirms with a popup; if the
     * clipboard service is unavailable, an error popup is shown instead.
     */
    protected void utiliserAvoir(String codeBarre){
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard != null){
            ClipData clipData = ClipData.newPlainText("barcode", codeBarre);
            clipboard.setPrimaryClip(clipData);
            MessagePopupNice.show(activity, activity.getResources().getString(R.string.creances_code_barre_copie), "");
        } else {
            MessagePopupNice.show(activity, activity.getResources().getString(R.string.creances_erreur_code_barre_copie), activity.getResources().getString(R.string.error));
        }
    }

    protected void openFicheClient(Client client){

    }

    /**
     * Binds one client to a click handler that hands it to openFicheClient.
     */
    private class OpenFicheClientListener implements View.OnClickListener{

        private final LMBClient client;

        private OpenFicheClientListener(LMBClient client){
            this.client = client;
        }

        @Override
        public void onClick(View v) {
            openFicheClient(client);
        }

    }

    private class CreanceListAdapter extends BaseAdapter {

        /**
         * Holds the list it was given, which is the reversed result list from the query.
         */
        private final List<LMBClientAvoir> avoirs;

        private CreanceListAdapter(List<LMBClientAvoir> avoirs){
            this.avoirs = avoirs;
        }

        @Override
        public int getCount() {
            return avoirs.size();
        }

        @Override
        public Object getItem(int position) {
            return avoirs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the credit note's key as the row id.
            return avoirs.get(position).getKeyValue();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LMBClientAvoir avoir = avoirs.get(position);
            View layout;
            CreanceLineHolder holder;
            // Rows follow the view holder pattern: a new view is inflated and its child views
            // looked up only when none is recycled, and the holder is kept in the view's tag.
            if(convertView == null){
                holder = new CreanceLineHolder();
                layout = activity.getLayoutInflater().inflate(R.layout.creance_client_avoir_line, parent, false);
                holder.codeBarre = layout.findViewById(R.id.creance_client_line_code_barre);
                holder.dateEmission = layout.findViewById(R.id.creance_client_line_date_emission);
                holder.dateEcheance = layout.findViewById(R.id.creance_client_line_date_echeance);
                holder.nomClient = layout.findViewById(R.id.creance_client_line_nom);
                holder.solde = layout.findViewById(R.id.creance_client_line_solde);
                holder.show = layout.findViewById(R.id.creance_client_line_show);
                layout.setTag(holder);
            } else {
                holder = (CreanceLineHolder) convertView.getTag();
                layout = convertView;
            }
            holder.codeBarre.setText(GetterUtil.getString(avoir.getData("code_avoir")));
            holder.dateEmission.setText(LMBDateDisplay.getDisplayableDateAndTime(avoir.getDataAsString("date_creation")));

            // An empty expiration value shows the "not provided" resource string instead of a
            // formatted date.
            String dateEcheance = avoir.getDataAsString("date_expiration");
            if(!dateEcheance.isEmpty()){
                dateEcheance = LMBDateDisplay.getDisplayableDateAndTime(dateEcheance);
            } else {
                dateEcheance = CommonsCore.getResourceString(activity, R.string.non_renseigne_fem);
            }
            holder.dateEcheance.setText(dateEcheance);


            // The client is looked up by id for every row on each bind; a missing client or a
            // blank name both show the placeholder name.
            LMBClient client = (LMBClient) UIFront.getById(new LMBSimpleSelectById(LMBClient.class, avoir.getClientID()));
            if(client != null){
                String name = client.getNom_complet();
                if(StringUtils.isNotBlank(name)){
                    holder.nomClient.setText(name);
                } else {
                    holder.nomClient.setText(activity.getResources().getString(R.string.client_nom_nd));
                }
            } else {
                holder.nomClient.setText(activity.getResources().getString(R.string.client_nom_nd));
            }
            // Zero and positive balances use the app colour and only negative ones turn red: -5 is
            // red, while 0 and 12 both use RCCommons.getColor().
            BigDecimal solde = GetterUtil.getBigDecimal(avoir.getData("montant"));
            holder.solde.setText(LMBPriceDisplay.getDisplayablePriceWithTextDevise(solde));
            if(solde.compareTo(BigDecimal.ZERO) == 0){
                holder.solde.setTextColor(ActivityCompat.getColor(activity, RCCommons.getColor()));
            } else {
                holder.solde.setTextColor(ActivityCompat.getColor(activity, solde.compareTo(BigDecimal.ZERO) < 0 ? R.color.red : RCCommons.getColor()));
            }
            holder.show.setText(activity.getResources().getString(R.string.utiliser));
            // The listener is bound again on each getView, so a recycled row copies the code of
            // the note it now shows.
            holder.show.setOnClickListener(v -> utiliserAvoir(GetterUtil.getString(avoir.getData("code_avoir"))));

            return layout;
        }

        /**
         * Resolves a document reference: it creates a blank document of the type named by
         * refTable, gives it the key parsed from refValue, and reads one value back.
         */
        private String getRefTicket(String refTable, String refValue) {
            LMDocument doc = DocumentUtils.docTypeToBlankDocument(refTable);
            doc.setKeyValue(GetterUtil.getLong(refValue));
            return QueryExecutor.rawSelectValue(select(doc));
        }

        private String select(LMDocument doc) {
            String text;
            // Builds a query for the reference column of the row whose key matches; with key 42 it
            // ends in "WHERE <key column> = 42".
            text = "SELECT " + doc.getRefColName() + " FROM " + doc.getSQLTable() + " WHERE " + doc.getKeyName() + " = " + doc.getKeyValue();
            return text;
        }

    }

    /**
     * Caches the child views of one row so that recycled rows skip the findViewById lookups.
     */
    private static class CreanceLineHolder {
        TextView codeBarre;
        TextView dateEmission;
        TextView dateEcheance;
        TextView nomClient;
        TextView solde;
        TextView show;
    }

}
