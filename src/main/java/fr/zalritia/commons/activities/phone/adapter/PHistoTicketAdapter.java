/*
 * Renders a mixed history list whose items are payment records (LMBReglements), GL client orders,
 * sales (LMBVente) or Strings used as date headers. getView inflates p_histo_line only when no
 * recycled row is given, caches its views in a PHistoLineHolder stored as the view tag, then
 * dispatches on the item's runtime type to one generate method. Each generate method sets section
 * visibility before filling text, because a recycled row may still carry the layout of a different
 * item type. Payment and sale rows fetch seller and client names with direct SQL lookups on the
 * vendeurs and clients tables, once per bound row.
 */
package fr.zalritia.commons.activities.phone.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.PHistoriqueClient;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PHistoTicketAdapter extends BaseAdapter {

    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Kept as given, not copied, and shown in list order. A String entry becomes a date header
     * row.
     */
    private final List<Object> fullList;

    /**
     * One time-only formatter per adapter, shared by every payment, sale and order row for the
     * hour column.
     */
    private final SimpleDateFormat timeFormatter = LMBDateFormatters.getTimeFormatter();

    public PHistoTicketAdapter(List<Object> list, Activity activity, LayoutInflater inflater) {
        this.fullList = list;
        this.inflater = inflater;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return fullList.size();
    }

    @Override
    public Object getItem(int position) {
        return fullList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the list cannot tell items apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PHistoLineHolder holder;
        // A fresh row is inflated and its views looked up once. A recycled row reuses the holder
        // from its tag, so lookups are not repeated on scroll.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.p_histo_line, parent, false);
            holder = new PHistoLineHolder();
            holder.dateSection = convertView.findViewById(R.id.p_date_section);
            holder.histoSection = convertView.findViewById(R.id.p_histo_section);
            holder.clientSection = convertView.findViewById(R.id.client_section);
            holder.vendeurSection = convertView.findViewById(R.id.vendeur_section);
            holder.statutSection = convertView.findViewById(R.id.statut_section);
            holder.magasinSection = convertView.findViewById(R.id.magasin_section);
            holder.heure = convertView.findViewById(R.id.p_histo_heure);
            holder.magasin = convertView.findViewById(R.id.p_histo_magasin);
            holder.vendeur= convertView.findViewById(R.id.p_histo_vendeur);
            holder.ticket = convertView.findViewById(R.id.p_histo_ticket);
            holder.client = convertView.findViewById(R.id.p_histo_client);
            holder.amt = convertView.findViewById(R.id.p_histo_amt);
            holder.statut = convertView.findViewById(R.id.p_histo_statut);
            convertView.setTag(holder);
        }else {
            holder = (PHistoLineHolder)convertView.getTag();
        }

        // The order of checks matters only if an item matched several types. Anything not matched
        // here falls through to the return below.
        if(fullList.get(position) instanceof LMBReglements){
            return generateMouvLine((LMBReglements) fullList.get(position), convertView, holder);
        }else if(fullList.get(position) instanceof GLClientCommande){
            return generateGLCommandeLine((GLClientCommande) fullList.get(position), convertView, holder);
        }else if(fullList.get(position) instanceof LMBVente){
            return generateVenteLine((LMBVente) fullList.get(position), convertView, holder);
        }else if(fullList.get(position) instanceof String){
            return generateDateLine((String) fullList.get(position), convertView, holder);
        }

        return null;
    }

    /**
     * Builds a payment row showing time, seller, linked ticket and client, and the amount with the
     * payment type. The store and status sections are hidden.
     */
    private View generateMouvLine(LMBReglements reglement, View convertView, PHistoLineHolder holder) {
        holder.dateSection.setVisibility(View.GONE);
        holder.histoSection.setVisibility(View.VISIBLE);
        holder.statutSection.setVisibility(View.GONE);
        holder.magasinSection.setVisibility(View.GONE);
        holder.clientSection.setVisibility(View.VISIBLE);
        holder.vendeurSection.setVisibility(View.VISIBLE);

        // A blank document built from type_doc gives the class that the linked id_doc is loaded
        // from, for its barcode. The cast to WithBarCode below assumes that document type
        // implements it.
        LMDocument document = DocumentUtils.docTypeToBlankDocument(reglement.getDataAsString("type_doc"));
        holder.heure.setText(LMBDateDisplay.getDisplayableDate(timeFormatter, reglement.getDataAsString("date_reglement")));

        // The seller id comes from the payment's ID_USER field, not from an id_vendeur field as on
        // sale rows.
        String vendeurName =  QueryExecutor.rawSelectValue("SELECT pseudo FROM vendeurs WHERE id_vendeur = " + reglement.getDataAsLong(LMBReglements.ID_USER));

        holder.vendeur.setText(activity.getResources().getString(R.string.escape_string, vendeurName));

        // An id_doc of -1 or below means no linked document, so the ticket and client text are
        // cleared.
        if(reglement.getDataAsLong("id_doc") > -1) {
            document = UIFront.getById(document.getClass(), reglement.getDataAsLong("id_doc"), false);
            // The ticket reference is derived from the CAISSE_REF_INTERNE config value and the
            // linked document's barcode, in the same way as sale rows.
            String ref = CodeBarreManager.getCodeBarreNumber(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_REF_INTERNE), ((WithBarCode)document).getCodeBarre());
            holder.ticket.setText(ref);

            long clientId = reglement.getDataAsLong("id_client");
            // A client id of -1 marks a counter sale, so the client_comptoir label is shown
            // instead of running a lookup.
            if(clientId != -1) {
                String clientName = QueryExecutor.rawSelectValue("SELECT nom_complet FROM clients WHERE id_client = " + clientId);
                holder.client.setText(activity.getResources().getString(R.string.escape_string, clientName));
            }else{
                holder.client.setText(activity.getResources().getString(R.string.escape_string, activity.getResources().getString(R.string.client_comptoir)));
            }
        } else {
            holder.ticket.setText("");
            holder.client.setText("");
        }

        String reglementTypeName;
        // The type label is chosen here. For a cb_entrant payment whose infos_supp has type_carte,
        // the card type is capitalized, for example "visa" becomes "Visa". Every other case falls
        // back to the payment type's libelle.
        ReglementType reglementType = ReglementType.get(reglement.getIdReglementType());

        if(reglementType.getReglementTypes() != null && reglementType.getReglementTypes()==ReglementsTypes.cb_entrant){
            JSONObject infoSupp = reglement.getInfosSupp();
            if(infoSupp.has("type_carte")){
                reglementTypeName = StringUtils.capitalize(GetterUtil.getString(infoSupp, "type_carte"));
            }else{
                reglementTypeName = reglementType.getLibelle();
            }
        } else{
            //Par défaut : le nom du type de paiement
            reglementTypeName = reglementType.getLibelle();
        }

        // A non-blank label is wrapped in parentheses, e.g. "Visa" gives "(Visa)". A blank one
        // gives "", so only the amount is shown.
        String typeReglement = StringUtils.isNotBlank(reglementTypeName) ? "(" + reglementTypeName + ")" : "";

        BigDecimal amt = reglement.getDataAsBigDecimal("montant_devise");
        holder.amt.setText(activity.getResources().getString(R.string.text_space_text, LMBPriceDisplay.getDisplayablePriceWithDevise(amt, reglement.getDevise()), typeReglement));

        // Both branches set a colour, so a recycled row never keeps red from an earlier negative
        // amount.
        if(amt.compareTo(new BigDecimal(0)) <0)
            holder.amt.setTextColor(ContextCompat.getColor(activity, R.color.red));
        else
            holder.amt.setTextColor(ContextCompat.getColor(activity, R.color.noir));

        return convertView;
    }

    /**
     * Builds a sale row showing validation time, ticket reference, client, seller, store and total
     * including tax (montant_ttc).
     */
    private View generateVenteLine(LMBVente vente, View convertView, PHistoLineHolder holder) {
        holder.dateSection.setVisibility(View.GONE);
        holder.histoSection.setVisibility(View.VISIBLE);
        holder.statutSection.setVisibility(View.GONE);
        holder.magasinSection.setVisibility(View.VISIBLE);

        // The client column is hidden when the host activity is PHistoriqueClient.
        if(activity instanceof PHistoriqueClient){
            holder.clientSection.setVisibility(View.GONE);
        } else {
            holder.clientSection.setVisibility(View.VISIBLE);
        }

        // Under the GL template the seller section is hidden. Its text is still filled further
        // down.
        if(ApplicationTemplate.isGL()) {
            holder.vendeurSection.setVisibility(View.GONE);
        } else {
            holder.vendeurSection.setVisibility(View.VISIBLE);
        }

        holder.heure.setText(LMBDateDisplay.getDisplayableDate(timeFormatter, vente.getDataAsString("date_validation")));

        String ref = CodeBarreManager.getCodeBarreNumber(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_REF_INTERNE), vente.getCodeBarre());

        holder.ticket.setText(ref);
        String clientName = vente.getDataAsString("nom_client");
        // A blank client name falls back to the client_comptoir label. A non-blank name is shown
        // as stored, without the escape_string format.
        if(StringUtils.isBlank(clientName)){
            holder.client.setText(activity.getResources().getString(R.string.escape_string, activity.getResources().getString(R.string.client_comptoir)));
        }else{
            holder.client.setText(clientName);
        }


        String nomMagasin = vente.getLib_magasin();
        // This can hide the store section that was made visible above. Outside the GL template it
        // is always hidden, and under GL it is hidden when lib_magasin is blank.
        if(ApplicationTemplate.isGL() && StringUtils.isNotBlank(nomMagasin)){
            holder.magasin.setText(activity.getResources().getString(R.string.escape_string, nomMagasin));
        } else {
            holder.magasinSection.setVisibility(View.GONE);
        }

        String vendeurName =  QueryExecutor.rawSelectValue("SELECT pseudo FROM vendeurs WHERE id_vendeur = " + vente.getDataAsLong("id_vendeur"));

        holder.vendeur.setText(activity.getResources().getString(R.string.escape_string, vendeurName));

        // Unlike payment rows, no currency is passed and no text colour is set here.
        holder.amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getDataAsBigDecimal("montant_ttc")));

        return convertView;
    }

    /**
     * Builds a GL order row showing only time, reference, status label and total. The client,
     * seller and store sections are hidden.
     */
    private View generateGLCommandeLine(GLClientCommande glCommande, View convertView, PHistoLineHolder holder) {
        holder.dateSection.setVisibility(View.GONE);
        holder.clientSection.setVisibility(View.GONE);
        holder.vendeurSection.setVisibility(View.GONE);
        holder.histoSection.setVisibility(View.VISIBLE);
        holder.statutSection.setVisibility(View.VISIBLE);
        holder.magasinSection.setVisibility(View.GONE);

        // Formats the order's date object directly, whereas payment and sale rows parse a stored
        // date string.
        holder.heure.setText(timeFormatter.format(glCommande.getDate()));

        String ref = glCommande.getRef();

        holder.ticket.setText(ref);


        holder.statut.setText(activity.getResources().getString(R.string.escape_string, glCommande.getStatutClientCommande().getLibelle(activity)));

        // The raw decimal is shown without currency formatting. For example 12.50 shows as
        // "12.50", and 1E+3 shows as "1000".
        holder.amt.setText(glCommande.getMontantTotal().toPlainString());

        return convertView;
    }

    /**
     * Builds a header row. The String is shown as-is, and the whole history section is hidden.
     */
    private View generateDateLine(String date, View convertView, PHistoLineHolder holder) {
        holder.dateSection.setText(date);
        holder.dateSection.setVisibility(View.VISIBLE);
        holder.histoSection.setVisibility(View.GONE);

        return convertView;

    }

    /**
     * Caches one row's views. The *Section fields are the containers that get shown or hidden, and
     * the other fields hold the text.
     */
    private class PHistoLineHolder {
        private TextView dateSection;
        private View histoSection;
        private View vendeurSection;
        private View statutSection;
        private TextView magasin;
        private View magasinSection;

        private View clientSection;
        private TextView heure;
        private TextView vendeur;
        private TextView ticket;
        private TextView statut;
        private TextView client;
        private TextView amt;
    }
}
