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
        setEventsInHours(list, 0, 0);
    }

    @Override
    protected int getIdViewLineHeure() {
        return R.layout.view_line_heure_agenda;
    }

    /**
     * Places events in list order. Each search starts at the row where the previous event landed,
     * so the list must be sorted by time. For events at 9h then 8h, the 8h search starts at the 9h
     * row, finds nothing, and placement stops. An event whose hour has no row stops placement of
     * every following event the same way.
     */
    private void setEventsInHours(List<LMBEvenement> list, int indexParcourEvenements, int indexParcourList){
        Calendar calendar = Calendar.getInstance();
        if(list.size() > indexParcourEvenements){
            LMBEvenement evenement = list.get(indexParcourEvenements);
            calendar.setTime(evenement.getDate());
            for(int i=indexParcourList; i<dayHeureObjectList.size(); i++){
                DayHeureObject hour = dayHeureObjectList.get(i);
                if(calendar.get(Calendar.HOUR_OF_DAY) == hour.getHeure()){
                    addEvenement(list, indexParcourEvenements, evenement, hour, i);
                    // Notification happens after the recursion returns, so later events' rows are
                    // notified first.
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    private void addEvenement(List<LMBEvenement> list, int indexParcourEvenements, LMBEvenement evenement, DayHeureObject hour, int indexInList) {
        hour.addEvenement(evenement);
        setEventsInHours(list, indexParcourEvenements+1, indexInList);
    }

    @Override
    protected void onClickEvent(LMBEvenement evenement) {
        Log_User.logClick(Log_User.Element.AGENDA_CLICK_OPEN_EVENEMENT_JOUR, evenement);
        onDataRefresh.onDataRefresh(new LMBRefreshData(20, evenement));
    }

}
