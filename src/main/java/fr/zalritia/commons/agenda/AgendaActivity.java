/*
 * Builds the agenda screen inside a host FragmentActivity. getContentLayout inflates the layout,
 * then wires a contents fragment, a calendar fragment and a day/week bar menu around the shared
 * dateSelected. The fragments and the add-event popup report back through the single onDataRefresh
 * callback, which updates dateSelected, the title and whichever fragment must follow. Switching
 * between day and week toggles the calendar's visibility and re-anchors the right edge of the
 * contents container with a ConstraintSet.
 */
package fr.zalritia.commons.agenda;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.componants.BarMenuSelector;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.agenda.LMBEvenement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activité gérant l'agenda (vue jour / semaine).
 */
public class AgendaActivity  {

    /**
     * Host used to build the fragments, the menu items, the popup and localized strings.
     */
    protected final FragmentActivity activity;

    private ConstraintLayout mainLayout;

    private TextView txtSelectedDate;
    private BarMenuSelector menuPeriode;
    private LinearLayout calendarContainer;
    private LinearLayout agendaSelectorContainer;

    /**
     * Starts at the current time in initContent and is replaced by fragment and popup callbacks.
     */
    private Date dateSelected;
    private AgendaCalendarFrag calendarFrag;
    private AgendaContenuFragment contenuFragment;

    /**
     * Codes carried in LMBRefreshData; the day and week codes also serve as the values of
     * codeModeAgenda and of the menu items.
     */
    static final int CODE_DAY = 100;
    static final int CODE_WEEK = 200;
    /**
     * Sent when the add-event popup completes, to reload both fragments on dateSelected.
     */
    static final int ON_NEW_DATE_SELECTED = 782;

    /**
     * Stays -1 until initContent sets day mode, and refreshDate treats anything other than week as
     * day.
     */
    private int codeModeAgenda = -1;

    public AgendaActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Must run before any other method, because initContent assigns every view and fragment field
     * used elsewhere.
     */
    public View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        mainLayout = (ConstraintLayout) inflater.inflate(R.layout.agenda_activity,
                container, false);
        initContent();
        return mainLayout;
    }


    private void initContent() {
        this.dateSelected = Calendar.getInstance().getTime();
        txtSelectedDate = Appium.findView(mainLayout, R.id.agenda_txt_titre_date, Appium.AppiumId.AGENDA_SELECTED_DATE);
        agendaSelectorContainer = Appium.findView(mainLayout, R.id.agenda_menu_date_container, Appium.AppiumId.AGENDA_DATE_MENU_CONTAINER);
        FrameLayout agendaContainer = Appium.findView(mainLayout, R.id.agenda_agenda_container, Appium.AppiumId.AGENDA_AGENDA_CONTAINER);
        calendarContainer = mainLayout.findViewById(R.id.agenda_calendar_container);

        // Both fragments receive the same onDataRefresh, so either one can move dateSelected and
        // refresh the other.
        contenuFragment = new AgendaContenuFragment(activity, agendaContainer, onDataRefresh);
        contenuFragment.show();

        calendarFrag = new AgendaCalendarFrag(activity, calendarContainer, onDataRefresh);
        calendarFrag.show();

        /** Initialisation des bouton **/
        Appium.findView(mainLayout, R.id.agenda_txt_add_event, Appium.AppiumId.AGENDA_ADD_NEW_EVENT).setOnClickListener(addNewEventListener);

        // The mode is set before refreshDate so the first title uses the day format, and the menu
        // is built last once the fragments it drives exist.
        codeModeAgenda = CODE_DAY;
        refreshDate();
        initMenuSelector();
    }

//    -------------------------------------------- GESTION DE L'AFFICHAGE
    private void changeModeAffichageFragments(MenuItem item){
        // Cloning the current constraints means only the right edge of the contents container
        // changes.
        ConstraintSet set = new ConstraintSet();
        set.clone(mainLayout);
        // Clearing first leaves the container with exactly one right constraint after connect.
        set.clear(R.id.agenda_agenda_container, ConstraintSet.RIGHT);
        if(CODE_DAY == item.codeRefresh){//show calendar, hide semaine
            codeModeAgenda = CODE_DAY;
            calendarContainer.setVisibility(View.VISIBLE);
            set.connect(R.id.agenda_agenda_container, ConstraintSet.RIGHT, R.id.guideline15, ConstraintSet.LEFT);
            // In day mode the contents end at guideline15, leaving room for the calendar on the
            // right.
            calendarFrag.show(new LMBRefreshData(-1));
        } else{ //hide calendar, show semaine
            // In week mode the calendar is gone and the contents stretch to the parent's right
            // edge.
            codeModeAgenda = CODE_WEEK;
            calendarContainer.setVisibility(View.GONE);
            calendarFrag.hide();
            set.connect(R.id.agenda_agenda_container, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        }
        // Runs after codeModeAgenda changes so the title switches format with the view.
        refreshDate();
        contenuFragment.show(new LMBRefreshData(item.getCodeRefresh(), dateSelected));
        set.applyTo(mainLayout);
    }

    private void refreshDate(){
        String dayName;
        String text;
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateSelected);
        // Week mode titles show the month name in bold followed by the year; day mode shows the
        // weekday in bold, then day number, month name and year.
        if(codeModeAgenda == CODE_WEEK) {
            dayName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, RoverCashLanguage.getCurrentLocale());
            text = String.valueOf(cal.get(Calendar.YEAR)) ;
        } else{
            dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, RoverCashLanguage.getCurrentLocale());
            text = cal.get(Calendar.DAY_OF_MONTH) + " " +
                    cal.getDisplayName(Calendar.MONTH, Calendar.LONG, RoverCashLanguage.getCurrentLocale())+ " " + cal.get(Calendar.YEAR) ;
        }
        // Only the first letter is upper-cased; the rest keeps the locale's casing.
        dayName = dayName.substring(0, 1).toUpperCase() + dayName.substring(1);
        SpannableStringBuilder sb = new SpannableStringBuilder(dayName + " " +  text);
        // The bold span covers indexes 0 to dayName.length(), so for a five-letter name only
        // characters 0 to 4 are bold and the space and date stay plain.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, dayName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtSelectedDate.setText(sb);
    }
    /** ***************************************** MENU ********************************************/
    /** -------------------- Menu jour/Semaine ------------------- **/

    private void initMenuSelector() {
        List<MenuItem> iems = new ArrayList<>();
        iems.add(new MenuItem(activity, R.string.calendar_day, CODE_DAY, "AgendaActivity_DAY"));
        iems.add(new MenuItem(activity, R.string.calendar_week, CODE_WEEK, "AgendaActivity_WEEk"));
        // BarMenuSelector labels each entry from MenuItem.toString.
        menuPeriode = new BarMenuSelector<>(activity, agendaSelectorContainer, iems, R.layout.agenda_bar_menu_tv);
        menuPeriode.setOnSelectedItemListener(onSelectedItemPeriodeListener);
        menuPeriode.init();
    }

    /** ******************************************************************************************
     * **********************************************************************************************
     * ************************************ Listeners *********************************************
     * **********************************************************************************************
     */

    private final View.OnClickListener addNewEventListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log_User.logClick(Log_User.Element.AGENDA_CLICK_NOUVEL_EVENEMENT);
            // The lambda reads dateSelected when the popup completes, not when the button was
            // clicked.
            AgendaAddEventPopup.open(activity, dateSelected, () -> onDataRefresh.onDataRefresh(new LMBRefreshData(ON_NEW_DATE_SELECTED, dateSelected)));

        }
    };

    /**
     * Items that are not MenuItem are ignored.
     */
    private final BarMenuSelector.OnSelectedItemListener onSelectedItemPeriodeListener = item -> {
        if(item instanceof MenuItem){
            MenuItem menuItem = (MenuItem) item;
            Log_User.logClick(Log_User.Element.AGENDA_CHANGEMENT_VUE_JOUR_SEMAINE, "CODE REFRESH = " + (CODE_DAY == menuItem.codeRefresh ? "CODE_DAY" : "CODE_WEEK"));
            changeModeAffichageFragments(menuItem);
        }
    };

    private final OnDataRefresh onDataRefresh = new OnDataRefresh() {
        @Override
        public void onDataRefresh(LMBRefreshData lmbRefreshData) {
            // Codes not listed here are ignored.
            switch (lmbRefreshData.code){
                case AgendaContenuFragment.CODE_SHOW_DATE:{ // jour sélectionné dans le calendrier
                    dateSelected = (Date) lmbRefreshData.obj;
                    // The day entry is selected by its localized label, the same string
                    // MenuItem.toString returns.
                    menuPeriode.setSelectedItem(CommonsCore.getResourceString(activity, R.string.calendar_day));
                    refreshDate();
                    calendarFrag.refresh(lmbRefreshData);
                    break;
                }
                case AgendaContenuFragment.CODE_DATE_WEEK:{
                    dateSelected = (Date) lmbRefreshData.obj;
                    refreshDate();
                    // Only the contents fragment is refreshed, since the calendar is hidden in
                    // week mode.
                    contenuFragment.refresh(new LMBRefreshData(CODE_WEEK, dateSelected));
                    break;
                }
                case ON_NEW_DATE_SELECTED:{
                    dateSelected = (Date) lmbRefreshData.obj;
                    refreshDate();
                    contenuFragment.refresh(new LMBRefreshData(AgendaContenuFragment.CODE_DATE, dateSelected));
                    // Both fragments reload on the new date with CODE_DATE, so a newly added event
                    // appears in each.
                    calendarFrag.refresh(new LMBRefreshData(AgendaContenuFragment.CODE_DATE, dateSelected));
                    break;
                }
                case AgendaContenuFragment.CODE_DETAIL:{
                    // dateSelected is left unchanged; only the calendar is told about the detail.
                    calendarFrag.refresh(lmbRefreshData);
                    break;
                }
                case AgendaContenuFragment.CODE_SHOW_DETAIL:{ // affichage du jour d'un évènement
                    LMBEvenement evenement = (LMBEvenement) lmbRefreshData.obj;
                    // The original date wins when present; the event's own date is used only when
                    // the original is null.
                    dateSelected = evenement.getDateOriginale() != null
                            ? evenement.getDateOriginale() : evenement.getDate();
                    menuPeriode.setSelectedItem(CommonsCore.getResourceString(activity, R.string.calendar_day));
                    refreshDate();
                    calendarFrag.refresh(lmbRefreshData);
                    break;
                }
            }
        }
    };

    /** *************** Items de menu ***********/
    private static class MenuItem implements BarMenuSelector.BarMenuItem{
        /**
         * Kept to resolve the label each time toString is called.
         */
        private final Context context;
        private final int lib;
        private final int codeRefresh;
        private final String appium;

        MenuItem(Context context, int lib, int codeRefresh, String appium) {
            this.context = context;
            this.lib = lib;
            this.codeRefresh = codeRefresh;
            this.appium = appium;
        }

        @Override
        public String getAppiumId() {
            return appium;
        }

        @Override
        public String toString() {
            // Resolved on every call, so the label follows the current resources.
            return CommonsCore.getResourceString(context, lib);
        }

        public int getCodeRefresh() {
            return codeRefresh;
        }

        /**
         * The same identifier serves both as the Appium id and as the action name.
         */
        @Override
        public String getActionName() {
            return appium;
        }
    }


}
