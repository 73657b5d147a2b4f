/*
 * Shows a month calendar that highlights the days holding agenda events, plus a detail panel for
 * one event with edit and delete actions. Each load asks LMBGetEventListTask for the events
 * between the first and last moment of a month. displayCalendarView then turns them into distinct
 * midnight dates to highlight. refresh receives either an event, which fills the panel and moves
 * to the event's month, or a date, which only reloads that month. Day taps, successful edits and
 * successful deletes send the relevant date upward through onDataRefresh instead of reloading
 * here.
 */
package fr.zalritia.commons.agenda;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.materialcalendarview.CalendarDay;
import fr.zalritia.commons.graphics.materialcalendarview.MaterialCalendarView;
import fr.zalritia.commons.graphics.materialcalendarview.OnMonthChangedListener;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.agenda.LMBEvenement;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AgendaCalendarFrag extends LMBRefreshFragments
{
    private View layout;
    private MaterialCalendarView calendarView;
    /**
     * Date kept selected on the calendar. It is reset by refresh and is the month the view jumps
     * to, unless a month swipe started the reload.
     */
    private Date dateDisplayed;

    private LinearLayout layoutDetail;
    private TextView txtDetailEvenement;
    private TextView txtDateEvenement;
    private TextView txtNotesEvenement;

    /**
     * Event shown in the detail panel and read by the edit and delete buttons; it becomes null
     * once the panel is cleared.
     */
    private LMBEvenement evenement;

    AgendaCalendarFrag(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
        super(activity, container, onDataRefresh);
    }

    @Override
    public void refresh(LMBRefreshData data)
    {
        // 20 / 21 : un événement est transmis, 10 / 11 : une date est transmise
        if(data.code == AgendaContenuFragment.CODE_DETAIL || data.code == AgendaContenuFragment.CODE_SHOW_DETAIL){
            // initDetailEvenement shows the panel again. Codes outside these two pairs change
            // nothing.
            layoutDetail.setVisibility(View.VISIBLE);
            evenement = (LMBEvenement) data.obj;
            initDetailEvenement(evenement);
            // The event's start date becomes the selected day, so the calendar opens on the month
            // that holds the event.
            dateDisplayed = evenement.getDate();
            initCalendar(dateDisplayed);
        }else if(data.code == AgendaContenuFragment.CODE_DATE || data.code == AgendaContenuFragment.CODE_SHOW_DATE){
            // A date code only moves the selection and reloads the highlights; the detail panel
            // keeps what it showed.
            dateDisplayed = (Date) data.obj;
            initCalendar(dateDisplayed);
        }
    }

    @Override
    public View initView() {
        layout = getLayoutInflater().inflate(R.layout.agenda_activity_calendar_frag, container, false);
        calendarView = Appium.findView(layout,  R.id.agenda_calendar, Appium.AppiumId.AGENDA_CALENDAR);
        calendarView.setSelectionColor(ContextCompat.getColor(activity, R.color.green));
        calendarView.setHeaderTextAppearance(R.style.TextAppearance_MaterialCalendarWidget_Header_Big);

        layoutDetail = layout.findViewById(R.id.layout_detail_event);
        txtDateEvenement = layout.findViewById(R.id.txt_date_event);
        txtDetailEvenement = layout.findViewById(R.id.txt_titre_event);
        txtNotesEvenement = layout.findViewById(R.id.txt_notes_event);

        // Starts on the current time until refresh supplies another date.
        dateDisplayed = Calendar.getInstance().getTime();
        calendarView.setOnDateChangedListener((widget, date, selected) -> {
            Log_User.logClick(Log_User.Element.AGENDA_CALENDRIER_CHANGEMENT_DE_DATE, date);
            // A tap hides the event panel and passes the date to the owner through onDataRefresh;
            // dateDisplayed is not changed here.
            layoutDetail.setVisibility(View.GONE);
            onDataRefresh.onDataRefresh(new LMBRefreshData(AgendaActivity.ON_NEW_DATE_SELECTED, date.getDate()));
        });

        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                Log_User.logClick(Log_User.Element.AGENDA_CALENDRIER_CHANGEMENT_DE_MOIS, date);
                // Reloads the highlights for the swiped-to month with monthUpdate true, so the
                // view is not pulled back to the month of dateDisplayed.
                initCalendar(date.getDate(), true);
            }
        });

        initCalendar(dateDisplayed);

        Appium.findView(layout, R.id.agenda_btn_modifier, Appium.AppiumId.AGENDA_DETAIL_MODIFIER).setOnClickListener(onClickModifier);
        Appium.findView(layout, R.id.agenda_btn_supprimer, Appium.AppiumId.AGENDA_DETAIL_SUPPRIMER).setOnClickListener(onClickSupprimer);

        return layout;
    }

    @Override
    public Integer getIdFragment() {
        return LMBRefreshFragments.AGENDA_CALENDAR_FRAGMENT_ID;
    }

    private void initCalendar(Date date)
    {
        initCalendar(date, false);
    }

    private void initCalendar(Date date, boolean monthUpdate)
    {
        // The query covers the whole month containing date, from day 1 at 00:00:00 to the last day
        // at 23:59:59. For any day of a 30-day month, that is day 1 through day 30.
        LMBGetEventListTask eventListTask = new LMBGetEventListTask(getActivity(), getDateDebutMois(date), getDateFinMois(date), new LMBGetEventListTask.OnGetEventResultListener()
        {
            @Override
            public void onFailNoConnection()
            {
                // With no connection or a failed request, the calendar is still redrawn, only with
                // no highlighted days.
                displayCalendarView(null, monthUpdate);
            }

            @Override
            public void onFailRequest() {
                displayCalendarView(null, monthUpdate);
            }

            @Override
            public void onTaskAccomplished(List<LMBEvenement> evenements) {
                displayCalendarView(evenements, monthUpdate);
            }
        });

        final LMBGetEventListTask finalEventListTask = eventListTask;
        // execute is called from a message posted on the layout's queue, so it runs when the UI
        // thread handles that message rather than inside this call.
        layout.post(new Runnable() {
            @Override
            public void run() {
                finalEventListTask.execute();
            }
        });

    }

    /**
     * A null list, from a failed load, yields no highlights. The selection is still set, and the
     * visible month too unless monthUpadte is true.
     */
    private void displayCalendarView(List<LMBEvenement> evenements, boolean monthUpadte){
        List<Date> listDateEnabled = new ArrayList<>();
        Calendar calEvt = Calendar.getInstance();
        if(evenements != null){
            for(LMBEvenement evenement : evenements)
            {
                Date dateEvt = evenement.getDate();
                calEvt.setTime(dateEvt);
                // Each event time is cut to midnight of its day, milliseconds included, so
                // Date.equals in the check below matches two events on the same day. For example,
                // events at 09:30 and 17:00 on one day give a single highlighted date.
                calEvt.set(calEvt.get(Calendar.YEAR), calEvt.get(Calendar.MONTH), calEvt.get(Calendar.DATE), 0,0,0);
                calEvt.set(Calendar.MILLISECOND, 0);
                Date jourEvt = calEvt.getTime();
                // A day already in the list is not added again.
                if(!listDateEnabled.contains(jourEvt)){
                    listDateEnabled.add(jourEvt);
                }
            }
        }
        // The selection is reapplied on every load, even after a month swipe.
        calendarView.setSelectedDate(dateDisplayed);
        calendarView.setHighlightedDates(listDateEnabled);
        // Lors d'un changement de mois, la vue reste sur le mois affiché
        if(!monthUpadte){
            calendarView.setCurrentDate(dateDisplayed);
        }
    }

    private Date getDateDebutMois(Date dateMonth) {
        Calendar calDebutMois = Calendar.getInstance();
        calDebutMois.setTime(dateMonth);
        // Keeps year and month and moves to day 1 at 00:00:00. set does not touch milliseconds, so
        // those of the input date remain.
        calDebutMois.set(calDebutMois.get(Calendar.YEAR), calDebutMois.get(Calendar.MONTH), calDebutMois.getActualMinimum(Calendar.DAY_OF_MONTH), 0,0,0);
        return calDebutMois.getTime();
    }

    private Date getDateFinMois(Date dateMonth) {
        Calendar calDebutMois = Calendar.getInstance();
        calDebutMois.setTime(dateMonth);
        // Moves to the last day from getActualMaximum, which is 28, 29, 30 or 31 as the month and
        // year require, at 23:59:59.
        calDebutMois.set(calDebutMois.get(Calendar.YEAR), calDebutMois.get(Calendar.MONTH), calDebutMois.getActualMaximum(Calendar.DAY_OF_MONTH), 23,59,59);
        return calDebutMois.getTime();
    }

    /**
     * Stores the event and fills the panel, or hides the panel when given null. The edit and
     * delete handlers pass null to clear it after success.
     */
    private void initDetailEvenement(LMBEvenement evenement){
        this.evenement = evenement;

        if(evenement == null){
            layoutDetail.setVisibility(View.GONE);
            return;
        }else{
            layoutDetail.setVisibility(View.VISIBLE);
        }

        Calendar calEvent = Calendar.getInstance();
        calEvent.setTime(evenement.getDate());

        StringBuilder sbDateEvent = new StringBuilder();
        String a = activity.getString(R.string.a);
        // A multi-day event shows full start and end dates, each with its time. A single-day event
        // shows one date and a start-to-end time range.
        if(evenement.isOnMoreThanOneDay())
        {
            Calendar calEventFin = Calendar.getInstance();
            calEventFin.setTime(evenement.getDateFin());

            String du = activity.getString(R.string.du).toLowerCase();
            String au = activity.getString(R.string.au).toLowerCase();


            sbDateEvent
                    .append(evenement.getJourDeLaSemaine(activity))
                    .append(" ")
                    .append(du)
                    .append(" ")
                    .append(calEvent.get(Calendar.DAY_OF_MONTH))
                    .append(" ")
                    .append(LMBEvenement.getMois(activity, evenement.getDate()))
                    .append(" ")
                    .append(calEvent.get(Calendar.YEAR))
                    .append(" ")
                    .append(a)
                    .append(" ")
                    .append(DisplayUtils.getStringHeureDeuxChiffres(calEvent.get(Calendar.HOUR_OF_DAY)))
                    .append(":")
                    .append(DisplayUtils.getStringHeureDeuxChiffres(calEvent.get(Calendar.MINUTE)))
                    .append(" ")
                    .append(au)
                    .append(" ")
                    .append(calEventFin.get(Calendar.DAY_OF_MONTH))
                    .append(" ")
                    .append(LMBEvenement.getMois(activity, evenement.getDateFin()))
                    .append(" ")
                    .append(calEventFin.get(Calendar.YEAR))
                    .append(" ")
                    .append(a)
                    .append(" ")
                    .append(DisplayUtils.getStringHeureDeuxChiffres(calEventFin.get(Calendar.HOUR_OF_DAY)))
                    .append(":")
                    .append(DisplayUtils.getStringHeureDeuxChiffres(calEventFin.get(Calendar.MINUTE)));
        }else{
            // In this branch the end time is derived from the start plus getDuree in minutes, not
            // from getDateFin.
            String de = activity.getString(R.string.de).toLowerCase();

            sbDateEvent
                    .append(evenement.getJourDeLaSemaine(activity))
                    .append(" ")
                    .append(calEvent.get(Calendar.DAY_OF_MONTH))
                    .append(" ")
                    .append(LMBEvenement.getMois(activity, evenement.getDate()))
                    .append(" ")
                    .append(calEvent.get(Calendar.YEAR))
                    .append(" ")
                    .append(de)
                    .append(" ")
                    .append(DisplayUtils.getStringHeureDeuxChiffres(calEvent.get(Calendar.HOUR_OF_DAY)))
                    .append(":")
                    .append(DisplayUtils.getStringHeureDeuxChiffres(calEvent.get(Calendar.MINUTE)))
                    .append(" ")
                    .append(a)
                    .append(" ")
                    .append(calculHeureFin(calEvent.get(Calendar.HOUR_OF_DAY), calEvent.get(Calendar.MINUTE), evenement.getDuree()));
        }

        txtDateEvenement.setText(sbDateEvent);
        txtDetailEvenement.setText(evenement.getDetail(activity));

        txtNotesEvenement.setText(evenement.getNote());
    }

    // Heure de fin "HH:mm" à partir de l'heure de début et d'une durée en minutes
    private String calculHeureFin(int heure, int minute, int durée){

        // Splits the duration into whole hours and leftover minutes, with one carry when the
        // minutes pass 59. For example, 14:50 plus 95 minutes gives 1 h and 35 min, which is 15:85
        // and then 16:25.
        int date1 = durée/60;
        int date2 = durée % 60;

        int heureFin = heure + date1;
        int minuteFin = minute + date2;

        if(minuteFin >= 60){
            minuteFin = minuteFin - 60;
            heureFin++;
        }

        return DisplayUtils.getStringHeureDeuxChiffres(heureFin) + ":" + DisplayUtils.getStringHeureDeuxChiffres(minuteFin);
    }

    private final View.OnClickListener onClickModifier = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log_User.logClick(Log_User.Element.AGENDA_CLICK_MODIFIER_EVENEMENT, evenement);
            // The popup edits this same event object. On success, the parent is told to select the
            // event's date, which after the edit is its new start, and the panel is cleared.
            AgendaAddEventPopup.open(getActivity(), evenement, new AgendaAddEventPopup.OnEventCreated() {
                @Override
                public void onEventCreated() {
                    onDataRefresh.onDataRefresh(new LMBRefreshData(AgendaActivity.ON_NEW_DATE_SELECTED, evenement.getDate()));
                    initDetailEvenement(null);
                }
            });
        }
    };

    private final View.OnClickListener onClickSupprimer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log_User.logClick(Log_User.Element.AGENDA_CLICK_SUPPRIMER_EVENEMENT, evenement);
            YesNoPopupNice yesNoPopupNice = YesNoPopupNice.open(getActivity(),
                    activity.getResources().getString(R.string.delete),
                    activity.getResources().getString(R.string.popup_delete_event));

            yesNoPopupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean yes) {
                    if(yes){
                        // Runs only after the user confirms; a "no" does nothing.
                        LMBPostEventTask.deleteEvent(getActivity(), evenement, new LMBPostEventTask.OnPostEventResultListener()
                        {
                            @Override
                            public void onFailNoConnection() {

                            }

                            @Override
                            public void onFailRequest() {
                                RCToast.makeText(getActivity(), activity.getResources().getString(R.string.popup_delete_event_error), Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onTaskAccomplished() {
                                // On success the parent reloads the deleted event's date. The
                                // panel is then cleared, which also sets evenement to null.
                                onDataRefresh.onDataRefresh(new LMBRefreshData(AgendaActivity.ON_NEW_DATE_SELECTED, evenement.getDate()));
                                initDetailEvenement(null);
                            }
                        });
                    }
                }
            });


        }
    };
}
