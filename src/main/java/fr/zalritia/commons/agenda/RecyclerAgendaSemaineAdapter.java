/*
 * Week-view agenda adapter: each row stands for one hour on one day. Each event goes to the row
 * that matches both the day number from AgendaUtilSemaineDisplay and the event's hour of day.
 * refreshEvenements places events recursively and notifies each row it fills. A click logs the
 * event, then sends the host two refreshes, one opening the event's detail and one showing its
 * date.
 */
package fr.zalritia.commons.agenda;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.agenda.LMBEvenement;

import java.util.Calendar;
import java.util.List;

public class RecyclerAgendaSemaineAdapter extends RecyclerAgendaAdapter {


    public RecyclerAgendaSemaineAdapter(Activity activity, List<DayHeureObject> list, OnDataRefresh onDataRefresh) {
        super(activity, list, onDataRefresh);
    }


    @Override
    public void refreshEvenements(List<LMBEvenement> list) {
        setEventsInHours(list, 0);
    }

    @Override
    protected int getIdViewLineHeure() {
        return R.layout.view_line_heure_semaine_agenda;
    }

    /**
     * Every event is searched over all rows, matching both day number and hour, so list order does
     * not matter. An event with no matching row is skipped and placement continues with the next one.
     */
    private void setEventsInHours(List<LMBEvenement> list, int indexParcour){
        Calendar calendar = Calendar.getInstance();
        if(list.size() > indexParcour){
            LMBEvenement evenement = list.get(indexParcour);
            calendar.setTime(evenement.getDate());
            for(int i=0; i<dayHeureObjectList.size(); i++){
                DayHeureObject hour = dayHeureObjectList.get(i);
                // An event at 14:10 goes to the row whose getDay equals getDayNumber for its date
                // and whose getHeure is 14; only the first such row receives it.
                if(AgendaUtilSemaineDisplay.getDayNumber(calendar) == hour.getDay() && calendar.get(Calendar.HOUR_OF_DAY) == hour.getHeure()){
                    addEvenement(list, indexParcour, evenement, hour);
                    notifyItemChanged(i);
                    return;
                }
            }
            setEventsInHours(list, indexParcour+1);
        }
    }

    private void addEvenement(List<LMBEvenement> list, int indexParcour, LMBEvenement evenement, DayHeureObject hour) {
        hour.addEvenement(evenement);
        // This recursion runs before the caller's notifyItemChanged, so notifications come in
        // reverse order of placement.
        setEventsInHours(list, indexParcour+1);
    }

    @Override
    protected void onClickEvent(LMBEvenement evenement) {
        Log_User.logClick(Log_User.Element.AGENDA_CLICK_OPEN_EVENEMENT_SEMAINE, evenement);
        onDataRefresh.onDataRefresh(new LMBRefreshData(AgendaContenuFragment.CODE_DETAIL, evenement));
        // Sent after the detail request, so the host receives CODE_DETAIL first and CODE_SHOW_DATE
        // second.
        onDataRefresh.onDataRefresh(new LMBRefreshData(AgendaContenuFragment.CODE_SHOW_DATE, evenement.getDate()));
    }
}
