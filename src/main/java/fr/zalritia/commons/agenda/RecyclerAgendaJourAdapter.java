/*
 * Day-view agenda adapter: rows use the day line layout, and events are matched to rows by hour of
 * day alone, ignoring the date. refreshEvenements walks the given list recursively, appends each
 * event to the first row with the same hour and notifies that row. Clicks log the event and ask
 * the host to open its detail.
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

public class RecyclerAgendaJourAdapter extends RecyclerAgendaAdapter {
    public RecyclerAgendaJourAdapter(Activity activity, List<DayHeureObject> list, OnDataRefresh onDataRefresh) {
        super(activity, list, onDataRefresh);
    }

    @Override
    public void refreshEvenements(List<LMBEvenement> list) {
        // Placement only appends to row lists; events the rows already hold are kept.
        setEventsInHours(list, 0, 0);
    }

    @Override
    protected int getIdViewLineHeure() {
        return R.layout.view_line_heure_agenda;
    }

    /**
     * Places events in list order. Each search scans every row, so the list need not be sorted by
     * time. An event whose hour has no row is skipped and placement continues with the next event.
     */
    private void setEventsInHours(List<LMBEvenement> list, int indexParcourEvenements, int indexParcourList){
        Calendar calendar = Calendar.getInstance();
        if(list.size() > indexParcourEvenements){
            LMBEvenement evenement = list.get(indexParcourEvenements);
            calendar.setTime(evenement.getDate());
            for(int i=0; i<dayHeureObjectList.size(); i++){
                DayHeureObject hour = dayHeureObjectList.get(i);
                // The first row with that hour wins: an event at 09:40 goes to the first row whose
                // getHeure is 9, and binding then puts it in that row's half-hour container.
                if(calendar.get(Calendar.HOUR_OF_DAY) == hour.getHeure()){
                    addEvenement(list, indexParcourEvenements, evenement, hour, i);
                    // The recursive call for the rest of the list runs inside addEvenement before
                    // this notification, so rows are notified from the last placed event back to
                    // the first.
                    notifyItemChanged(i);
                    return;
                }
            }
            setEventsInHours(list, indexParcourEvenements+1, indexParcourList);
        }
    }

    private void addEvenement(List<LMBEvenement> list, int indexParcourEvenements, LMBEvenement evenement, DayHeureObject hour, int indexInList) {
        hour.addEvenement(evenement);
        setEventsInHours(list, indexParcourEvenements+1, indexInList);
    }

    @Override
    protected void onClickEvent(LMBEvenement evenement) {
        Log_User.logClick(Log_User.Element.AGENDA_CLICK_OPEN_EVENEMENT_JOUR, evenement);
        onDataRefresh.onDataRefresh(new LMBRefreshData(AgendaContenuFragment.CODE_DETAIL, evenement));
    }

}
