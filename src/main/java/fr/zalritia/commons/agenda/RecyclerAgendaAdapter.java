/*
 * Base adapter for agenda grids where each row is one DayHeureObject, an hour slot holding its
 * events. Subclasses supply the row layout, place events into the row objects through
 * refreshEvenements, and handle clicks. Binding then turns each row's event list into text views,
 * split between a first-half-hour container and a second-half-hour container. dayHeureObjectList
 * is shared with subclasses, which add events to its rows and notify the changed positions.
 */
package fr.zalritia.commons.agenda;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.model.agenda.LMBEvenement;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.Calendar;
import java.util.List;

public abstract class RecyclerAgendaAdapter extends RecyclerView.Adapter<RecyclerAgendaAdapter.AgendaHeureHolder>{

    private final Activity activity;
    private final LayoutInflater layoutInflater;
    protected final OnDataRefresh onDataRefresh;

    /**
     * Subclasses add events to these row objects and then call notifyItemChanged so that the row
     * is bound again.
     */
    protected List<DayHeureObject> dayHeureObjectList;

    public RecyclerAgendaAdapter(Activity activity, List<DayHeureObject> list, OnDataRefresh onDataRefresh){
        this.activity = activity;
        layoutInflater = LayoutInflater.from(activity);
        dayHeureObjectList = list;
        this.onDataRefresh = onDataRefresh;
    }

    @NonNull
    @Override
    public AgendaHeureHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View lineItem = layoutInflater.inflate(getIdViewLineHeure(), parent , false);
        return new AgendaHeureHolder(lineItem);
    }

    @Override
    public void onBindViewHolder(@NonNull AgendaHeureHolder holder, int position) {
        // Rows flagged to display the hour show the label and use the day event layout below;
        // other rows hide the label and use the week event layout.
        if(dayHeureObjectList.get(position).isDisplayHeure()) {
            holder.txtHeure.setVisibility(View.VISIBLE);
            holder.txtHeure.setText(activity.getResources().getString(R.string.heure_dynamic_minutes, DisplayUtils.getStringHeureDeuxChiffres(dayHeureObjectList.get(position).getHeure())));
        }
        else {
            holder.txtHeure.setVisibility(View.GONE);
        }
        // Holders are recycled, so both containers are cleared before refilling; otherwise views
        // from a previously bound row would stay.
        holder.layoutEvenementsHeure.removeAllViews();
        holder.getLayoutEvenementsDemiHeure.removeAllViews();

        List<LMBEvenement> list = dayHeureObjectList.get(position).getEvenementList();
        // One Calendar serves every event in the row and is reset by setTime for each one.
        Calendar calendar = Calendar.getInstance();
        for (LMBEvenement evenement: list) {
            TextView txtView = (TextView) layoutInflater.inflate(dayHeureObjectList.get(position).isDisplayHeure() ? R.layout.view_evenement_jour : R.layout.view_evenement_semaine, null);
            txtView.setOnClickListener(view -> {
                onClickEvent(evenement);
            });
            txtView.setText(evenement.getLibelleAganda(activity));

            calendar.setTime(evenement.getDate());
            // Minutes 0 to 29 go into the hour container and 30 to 59 into the half-hour one, so
            // an event at 14:45 lands in the second container of its row.
            if(calendar.get(Calendar.MINUTE) < 30){
                holder.layoutEvenementsHeure.addView(txtView);
            }
            else {
                holder.getLayoutEvenementsDemiHeure.addView(txtView);
            }
        }
    }

    protected abstract int getIdViewLineHeure();

    @Override
    public int getItemCount() {
        return dayHeureObjectList.size();
    }

    protected abstract void onClickEvent(LMBEvenement evenement);

    public abstract void refreshEvenements(List<LMBEvenement> list);

    /**
     * Holds the hour label and the two event containers, looked up by id in the inflated row, so
     * the layout from getIdViewLineHeure must contain all three ids.
     */
    public static class AgendaHeureHolder extends RecyclerView.ViewHolder{
        private final TextView txtHeure;
        private final LinearLayout layoutEvenementsHeure;
        private final LinearLayout getLayoutEvenementsDemiHeure;

        public AgendaHeureHolder(@NonNull View itemView) {
            super(itemView);
            layoutEvenementsHeure = itemView.findViewById(R.id.layout_evenements_heure);
            getLayoutEvenementsDemiHeure = itemView.findViewById(R.id.layout_evenements_demi_heure);
            txtHeure = itemView.findViewById(R.id.txt_heure);
        }
    }
}
