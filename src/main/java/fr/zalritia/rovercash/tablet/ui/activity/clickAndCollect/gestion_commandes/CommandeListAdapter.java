/*
 * Shows click-and-collect orders in a RecyclerView with a text filter and a single selected row.
 * lmbCommandes holds the full list and commandesFiltre the visible subset; when no filter is
 * active, both point to the same list instance. selectedCommande marks the highlighted order:
 * binding that row shows its arrow and fires the callback, and tapping another row moves the
 * selection. Client names are cached by client UUID. When neither the cache nor the order supplies
 * a name, a background thread loads the client and posts the result to the main thread, where the
 * row is updated only if it still shows that order.
 */
package fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.gestion_commandes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CommandeListAdapter extends RecyclerView.Adapter<CommandeListAdapter.CommandeHolder> {
    private Context context;
    private List<LMBCommande> lmbCommandes;
    /**
     * This initial list is replaced by the constructor, which assigns the caller's list.
     */
    private List<LMBCommande> commandesFiltre = new ArrayList<>();
    private LMBCommande selectedCommande = null;
    private OnCommandeSelected onCommandeSelected;
    /**
     * Maps client UUID to display name. It is filled both during binding and by asynchronous
     * loads, and it is never cleared in this class.
     */
    private Map<String, String> clients = new HashMap<>();

    public CommandeListAdapter(Context context, List<LMBCommande> lmbCommandes, OnCommandeSelected onCommandeSelected) {
        this.context = context;
        // Both fields reference the caller's list, so the unfiltered view shares that list rather
        // than copying it.
        this.commandesFiltre = lmbCommandes;
        this.lmbCommandes = lmbCommandes;
        this.onCommandeSelected = onCommandeSelected;
    }

    @Override
    public CommandeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        CommandeHolder commandeHolder = new CommandeHolder(layoutInflater.inflate(R.layout.view_commande_click_n_collect, parent, false));

        DisplayUtils.addRippleEffect(R.color.gris_clair_fonce_fonce, commandeHolder.itemView);

        return commandeHolder;
    }

    public void setCommandes(List<LMBCommande> commandes) {
        this.commandesFiltre = commandes;
        this.lmbCommandes = commandes;
        // Resetting the filter with null makes both fields point to the new list, re-checks the
        // selection and refreshes every row.
        setFiltre(null);
    }

    /**
     * Replaces the first matching entry in the full list and sends no notification. With no filter
     * active the visible list is the same object, so it sees the change on the next refresh.
     */
    public void updateCommande(LMBCommande commande) {
        for (int i = 0; i < lmbCommandes.size(); i++){
            if(lmbCommandes.get(i).getKeyValue() == commande.getKeyValue()) {
                lmbCommandes.set(i, commande);
                break;
            }
        }
    }

    public void setFiltre(String filtre) {
        commandesFiltre = new ArrayList<>();
        // A blank filter shows everything, so commandesFiltre reuses lmbCommandes instead of the
        // fresh empty list.
        if (StringUtils.isBlank(filtre)) {
            commandesFiltre = lmbCommandes;
        } else {
            // The filter is lowercased and trimmed. Reference, external reference and client name
            // match on substring, but the barcode must match exactly: " AB1 " becomes "ab1", which
            // matches reference "cmd-ab12" but not barcode "ab12".
            filtre = filtre.toLowerCase().trim();
            // All comparisons are collected into one string and written to the log once, after the
            // loop.
            String log = "[" + filtre + "]";
            for (LMBCommande lmbCommande : lmbCommandes) {
                String ref = lmbCommande.getReference().toLowerCase().trim();
                String refExterne = lmbCommande.getReferenceExterne().toLowerCase().trim();
                String nomClient = lmbCommande.getNomClient().toLowerCase().toLowerCase().trim();
                String codeBarre = lmbCommande.getCodeBarre().toLowerCase().trim();
                log += "\nCompare with : [Ref : "+ref+"] [Ref. ext : "+refExterne+"] [Client : "+nomClient+"] [CodeBarre : "+codeBarre+"]";
                if (ref.contains(filtre) || refExterne.contains(filtre) || nomClient.contains(filtre) || codeBarre.equals(filtre)) {
                    log += "\nFound "+lmbCommande.getReference()+" - "+lmbCommande.getReferenceExterne();
                    commandesFiltre.add(lmbCommande);
                }
            }
            Log_Dev.commande.i(CommandeListAdapter.class, "setFiltre", log);
        }
        // A selection that is still visible is kept; otherwise the first match is chosen. When
        // nothing matches, the previous selection is left unchanged.
        if (!commandesFiltre.contains(selectedCommande) && !commandesFiltre.isEmpty()) {
            selectedCommande = commandesFiltre.get(0);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CommandeHolder commandeHolder, int position) {
        final LMBCommande lmbCommande = commandesFiltre.get(position);

        // With no selection, whichever row binds first becomes selected. This is how a row gets
        // picked after unSelectCommande.
        if (selectedCommande == null) selectedCommande = lmbCommande;
        // The callback fires each time the selected row is bound, so the listener can receive the
        // same order repeatedly on refreshes and scrolling.
        if (selectedCommande.getLmUuid().equals(lmbCommande.getLmUuid())) {
            onCommandeSelected.onSelected(lmbCommande);
            commandeHolder.arrow.setVisibility(View.VISIBLE);
        }else{
            commandeHolder.arrow.setVisibility(View.INVISIBLE);
        }

        // Date
        Date date = lmbCommande.getCreationDate();
        // The date part is wrapped in bold tags and the time stays plain; Html.fromHtml below
        // turns the tags into styling.
        String dateString = "<b>" + LMBDateFormatters.getFrenchDateFormatter().format(date) + "</b>" + " " + LMBDateFormatters.getTimeFormatter().format(date);
        String dateText = CommonsCore.getResourceString(context, R.string.command_date, new Object[]{dateString});
        commandeHolder.date.setText(Html.fromHtml(dateText));

        // Reference ticket
        String refTextFormate = CommonsCore.getResourceString(context, R.string.ref_number, new Object[]{lmbCommande.getReferenceWithoutPrefix()});
        commandeHolder.ref.setText(refTextFormate);

        // Reference externe
        String refExterneFormat = CommonsCore.getResourceString(context, R.string.ref_externe, new Object[]{lmbCommande.getReferenceExterne()});
        commandeHolder.refExterne.setText(refExterneFormat);
        // Visibility is reset on every bind so that a recycled row always shows the external
        // reference.
        commandeHolder.refExterne.setVisibility(View.VISIBLE);

        // Statut de la commande

        if(lmbCommande.getModeLivraison()!=null && lmbCommande.getModeLivraison().isLivraison()) {
            String statutText = lmbCommande.getStatut().getName(context);
            String statutTextFormate = CommonsCore.getResourceString(context, R.string.statut_bold, new Object[]{statutText});
            commandeHolder.statut.setText(Html.fromHtml(statutTextFormate));
            commandeHolder.statut.setVisibility(View.VISIBLE);
        } else {
            commandeHolder.statut.setVisibility(View.GONE);
        }

        //Nom du client
        String nomClient = getNomClient(lmbCommande.getClientUuidLm());

        if(StringUtils.isBlank(nomClient)) nomClient = lmbCommande.getNomClient();

        if(StringUtils.isBlank(nomClient)) {
            Log_Dev.commande.i(CommandeListAdapter.class, "onBindViewHolder", "Start load client on commande "+lmbCommande.getReference());
            // Loading runs off the main thread. Meanwhile the row is filled with the current blank
            // name by the call after this block.
            Utils.ThreadUtils.createAndStart(CommandeListAdapter.class, "getNomClient", new Runnable() {
                @Override
                public void run() {
                    ClientUtils.loadClientFromDoc(lmbCommande, new ClientUtils.loadClientListener() {
                        @Override
                        public void onClientLoaded(Client lmbClient) {
                            if(lmbClient != null){
                                Log_Dev.commande.i(CommandeListAdapter.class, "onBindViewHolder", "Loaded client "+lmbClient+" on commande "+lmbCommande.getReference());
                                lmbCommande.setClient(lmbClient);
                                // The cache and the views are updated on the main thread, because
                                // the load callback may arrive on a background thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        clients.put(lmbCommande.getClientUuidLm(), lmbClient.getDisplayableName());
                                        // The holder may have been recycled for another order by
                                        // now. The name is written only if its position is valid
                                        // and still holds the same order UUID; the cache is
                                        // updated either way.
                                        int pos = commandeHolder.getAdapterPosition();
                                        if (pos != RecyclerView.NO_POSITION && pos < commandesFiltre.size()
                                                && commandesFiltre.get(pos).getLmUuid().equals(lmbCommande.getLmUuid())) {
                                            setNomClient(commandeHolder, lmbClient.getDisplayableName());
                                        }
                                    }
                                });
                            }else{
                                Log_Dev.commande.w(CommandeListAdapter.class, "onBindViewHolder", "Loaded client NULL on commande "+lmbCommande.getReference());
                            }
                        }
                    });
                }
            });
        } else {
            // Caches the resolved name so later binds of any order for this client skip the
            // lookup.
            clients.put(lmbCommande.getClientUuidLm(), nomClient);
        }

        setNomClient(commandeHolder, nomClient);

        // Nombre d'articles
        String nbArticle = CommonsCore.getResourceString(context, R.string.number_article, new Object[]{RoverCashVariable.BigDecimalUtils.getSimpleStr(lmbCommande.getNbArticles())});
        commandeHolder.nbArticle.setText(nbArticle);

        // Montant TTC
        commandeHolder.montant.setText(LMBPriceDisplay.getDisplayablePrice(lmbCommande.getMontantTTC(), true));

        // Statut du règlement

        boolean isPayee = lmbCommande.isPaid();
        // Text and colour both come from isPaid: green for paid, dark red for to-pay.
        int isPayeeColor = CommonsCore.getResourceColor(context, isPayee ? R.color.green_check : R.color.red_error_dark);
        commandeHolder.statutReglement.setText(isPayee ? R.string.paid : R.string.to_pay);
        commandeHolder.statutReglement.setTextColor(isPayeeColor);

        // Row clicks are wired only when a callback exists.
        if(onCommandeSelected != null) {
            commandeHolder.itemView.setOnClickListener(view -> {
                // Tapping the row that is already selected does nothing, which avoids a redundant
                // callback and a full refresh.
                if (!selectedCommande.getLmUuid().equals(lmbCommande.getLmUuid())) {
                    selectCommand(lmbCommande);
                }
            });
        }
    }

    /**
     * Uppercases the first space-separated word and keeps the rest as is, so "dupont jean" is
     * shown as "DUPONT jean".
     */
    private void setNomClient(CommandeHolder commandeHolder, String nomClient){
        // Premier mot du nom en majuscules
        String first = nomClient.split(" ")[0];
        nomClient = nomClient.substring(first.length());
        nomClient = first.toUpperCase() + nomClient;
        String nomClientText = CommonsCore.getResourceString(context, R.string.client_name, new Object[]{nomClient});
        commandeHolder.client.setText(nomClientText);
    }

    /**
     * Returns an empty string when the UUID is blank or not yet cached, so the caller falls back
     * to the order's own name.
     */
    private String getNomClient(String clientUuidLm){
        if(StringUtils.isNotBlank(clientUuidLm) && clients.containsKey(clientUuidLm)) {
            return clients.get(clientUuidLm);
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return commandesFiltre.size();
    }

    /**
     * Clears the selection and refreshes all rows; the next row to bind then becomes selected
     * again.
     */
    public void unSelectCommande() {
        selectedCommande = null;
        notifyDataSetChanged();
    }

    class CommandeHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView heure;
        TextView ref;
        TextView refExterne;
        TextView statut;
        TextView client;
        TextView nbArticle;
        TextView montant;
        TextView statutReglement;
        ImageView arrow;

        CommandeHolder(View itemView) {
            super(itemView);

            date = (TextView) itemView.findViewById(R.id.txtDate);
            heure = (TextView) itemView.findViewById(R.id.txtHeure);
            ref = (TextView) itemView.findViewById(R.id.txtRef);
            refExterne = (TextView) itemView.findViewById(R.id.txtRefExterne);
            statut = (TextView) itemView.findViewById(R.id.txtStatut);
            client = (TextView) itemView.findViewById(R.id.txtClient);
            nbArticle = (TextView) itemView.findViewById(R.id.txtNbArticles);
            montant = (TextView) itemView.findViewById(R.id.txtMontant);
            statutReglement = (TextView) itemView.findViewById(R.id.txtStatutReglement);
            arrow =  (ImageView) itemView.findViewById(R.id.arrow);
        }
    }

    /**
     * The full refresh is needed to move the arrow. Rebinding the newly selected row fires the
     * callback again after this direct call.
     */
    private void selectCommand(LMBCommande lmbCommande) {
        this.selectedCommande = lmbCommande;
        onCommandeSelected.onSelected(selectedCommande);
        notifyDataSetChanged();
    }

    /**
     * Receives the order that became selected, either from a row tap or from binding the currently
     * selected row.
     */
    public interface OnCommandeSelected {
        void onSelected(LMBCommande lmbCommande);
    }
}
