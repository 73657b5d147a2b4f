/*
 * Lays out a start and an end date-and-time field and reports the chosen period to an
 * OnSelectDateListener. Inflation sets both ends to today at the start and end hours read from the
 * mapping variables. It moves the end one day forward when it would not come after the start. Date
 * pickers then feed refreshDate, while a background task fills the two slot spinners, whose
 * selections rewrite the time of from or to. Every path turns a day plus a slot string into a Date
 * through getDateSelected, then passes the shared from and to fields to the listener; each handler
 * reads and overwrites those fields.
 */
package fr.zalritia.commons.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.historique.BimestrialCalendar;
import fr.zalritia.commons.activities.historique.RCCreneaux;
import fr.zalritia.commons.graphics.componants.RCDatePicker;
import fr.zalritia.commons.graphics.materialcalendarview.CalendarDay;
import fr.zalritia.commons.graphics.spinners.SpinnerCreneauxAdapter;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PeriodSelectorComponent extends LinearLayout {

    /**
     * Shared by every instance; refreshDate parses the visible date texts with it, so those texts
     * must follow this formatter's pattern or refreshDate only logs a warning.
     */
    protected static final SimpleDateFormat formatter = LMBDateFormatters.getDateFormatter();
    private Context context;

    public PeriodSelectorComponent(Context context) {
        super(context);
        initComponent(context,null);

    }

    public PeriodSelectorComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context,attrs);
    }

    public PeriodSelectorComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context,attrs);
    }

    private Spinner timeSpinnerFrom, timeSpinnerTo;
    private View viewFrom, viewTo;
    private TextView textFrom, textTo;
    /**
     * Starts as a no-op so every callback can call it before setOnSelectDateListener has been
     * used.
     */
    private OnSelectDateListener onSelectDateListener = (dateFrom,dateTo) -> {};
    private Date from, to;

    public void setOnSelectDateListener(OnSelectDateListener onSelectDateListener) {
        this.onSelectDateListener = onSelectDateListener;
    }

    /**
     * Only replaces the field; the pickers and spinners are not updated, and onFinishInflate
     * overwrites any value set before it runs.
     */
    public void setFrom(Date from) {
        this.from = from;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    /**
     * Kept between clicks so a second tap on the same field dismisses the open calendar instead of
     * opening another one.
     */
    private PopupWindow popCalendar;

    private void initComponent(Context context, AttributeSet attrs) {
        this.context = context;
        // The layout to inflate comes from the PeriodSelectorComponent_Layout attribute; without
        // it, period_selector_component is inflated.
        int layoutResId = R.layout.period_selector_component;
        if (attrs != null) {
            // Reads the optional layout override from the styleable declared for this component.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PeriodSelectorComponent, 0, 0);
            try {
                layoutResId = a.getResourceId(R.styleable.PeriodSelectorComponent_Layout, layoutResId);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading the attribute
                // throws.
                a.recycle();
            }
        }
        initializeViews(context, layoutResId);
    }

    private void initializeViews(Context context,int layoutId) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Attaches the inflated layout directly to this LinearLayout, which is why the later
            // findViewById calls find the picker and spinner views under this component.
            inflater.inflate(layoutId, this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        MappingManager mappingManager = MappingManager.getInstance();
        // The fresh dates carry the current time of day; getDateWithCreneau then applies the
        // configured hour to each.
        from = Calendar.getInstance().getTime();
        to = Calendar.getInstance().getTime();

        //Valeur initiale = aujourd'hui + heure variable du mapping de la caisse.
        String heureDebut = mappingManager.getVariableValue(RoverCashVariableInstance.JOURNEE_HEURE_DEBUT);
        from = RCCreneaux.getDateWithCreneau(from, heureDebut);
        String heureFin =  mappingManager.getVariableValue(RoverCashVariableInstance.JOURNEE_HEURE_FIN);
        to = RCCreneaux.getDateWithCreneau(to, heureFin);

        // initDate needs from and to already set, since it compares them and hands them to the
        // pickers; initHeures then loads the slots in the background.
        initDate();
        initHeures();
    }

    private void initDate() {

        viewFrom = findViewById(R.id.date_picker_from);
        viewTo = findViewById(R.id.date_picker_to);
        textFrom = (TextView) viewFrom.findViewById(R.id.date_picker_text);
        textTo = (TextView) viewTo.findViewById(R.id.date_picker_text);

        if(to != null){
            // Example: a start of 22:00 and an end of 06:00 on the same day puts to before from,
            // so to becomes 06:00 on the next day; equal times also push the end one day on.
            if(to.before(from) || to.equals(from)){
                to = DateUtils.addDayToDate(to,1);
            }
        }

        initDatePicker();
    }

    private void initDatePicker(){
        // Each picker gets its own view, text and starting date; both callbacks ignore the picked
        // date and rebuild the period from the displayed texts in refreshDate.
        new RCDatePicker(context,viewFrom, textFrom, from, new RCDatePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                refreshDate();
            }
        });
        new RCDatePicker(context,viewTo, textTo,to, new RCDatePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                refreshDate();
            }
        });
    }

    private void refreshDate(){
        try {
            Date dateStart = formatter.parse(textFrom.getText().toString());
            Date dateEnd = formatter.parse(textTo.getText().toString());
            // Until LoadCreneauxTask has set the adapters, the spinners have no selected item, so
            // from and to stay as they were and the listener gets the old period.
            if (timeSpinnerFrom.getSelectedItem() != null && timeSpinnerTo.getSelectedItem() != null) {
                from = getDateSelected(CalendarDay.from(dateStart), (String) timeSpinnerFrom.getSelectedItem());
                to = getDateSelected(CalendarDay.from(dateEnd), (String) timeSpinnerTo.getSelectedItem());
            }
        } catch (ParseException e) {
            Log_Dev.general.w(getClass(),"refreshDate",e);
        }

        onSelectDateListener.onSelected(from, to);
    }

    /**
     * Toggles the range calendar under the clicked view: an open popup is closed, otherwise a new
     * one is built whose callback rewrites from and to.
     */
    private void onClickDate(final View viewClicked, final TextView textFrom, final TextView textTo) {

        if (popCalendar != null && popCalendar.isShowing()) {
            popCalendar.dismiss();
        } else {
            popCalendar = initPopupWindowView((Activity) context, textFrom, textTo, (newF,newT)->{
                Calendar dateOld = Calendar.getInstance();
                dateOld.setTime(from);
                Calendar oldTo = Calendar.getInstance();
                oldTo.setTime(to);

                // Neither before nor after means the calendar returned a single day, so to is set
                // to from's instant before the hours are restored.
                if(newF.isAfter(newT) || newF.isBefore(newT)){//Si les deux sont différentes
                    from = newF.getDate();
                    to = newT.getDate();
                }else{
                    from = newF.getDate();
                    to.setTime(from.getTime());
                }

                // The calendar gives only a day, so the hour and minute captured from the previous
                // from are put back onto the new day.
                Calendar dateFrom = Calendar.getInstance();
                dateFrom.setTime(from);
                dateFrom.set(Calendar.HOUR_OF_DAY,dateOld.get(Calendar.HOUR_OF_DAY));
                dateFrom.set(Calendar.MINUTE,dateOld.get(Calendar.MINUTE));

                from.setTime(dateFrom.getTime().getTime());

                // The last entry of timeList is the final slot of the day; choosing it makes to
                // the last second of its day instead of keeping the old end time.
                if(timeSpinnerTo.getSelectedItemPosition() == timeList.size()-1){
                    //Il a choisi la dernière plage, on remet le to à 23H59
                    to = DateUtils.getDateAtLastSecondOfDay(to);
                } else{
                    // Any other end slot keeps the previous end hour and minute on the newly
                    // chosen day.
                    Calendar dateTo = Calendar.getInstance();
                    dateTo.setTime(to);
                    dateTo.set(Calendar.HOUR_OF_DAY,oldTo.get(Calendar.HOUR_OF_DAY));
                    dateTo.set(Calendar.MINUTE,oldTo.get(Calendar.MINUTE));
                    to.setTime(dateTo.getTime().getTime());
                }

                if(from != null)
                    onSelectDateListener.onSelected(from, to);
            });
            popCalendar.showAsDropDown(viewClicked, 0, 5);
        }
    }

    /**
     * Builds a fresh popup on each open; BimestrialCalendar writes into the two text views and
     * reports the picked range through the given listener.
     */
    private PopupWindow initPopupWindowView(Activity activity, TextView textStart, TextView textEnd, BimestrialCalendar.CalendarValueGetListener calendarValueGetListener) {
        final View view;
        PopupWindow popupWindow = new PopupWindow(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view = activity.getLayoutInflater().inflate(R.layout.histo_popcalendar,null,false);
        final BimestrialCalendar calendrier = new BimestrialCalendar(view, activity, textStart, textEnd);
        calendrier.initComponents();
        calendrier.setCalendarValueGetListener(calendarValueGetListener);
        calendrier.initlisten();
        // A press on the popup content closes it and the release is passed to performClick;
        // returning true consumes every touch event on that view.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(popupWindow.isShowing())
                        popupWindow.dismiss();
                    break;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;

            }
            return true;
        });

        PopupWindow calendarWindow = popupWindow;
        calendarWindow.setContentView(view);
        // A background drawable together with outside touchability lets a tap outside the popup
        // dismiss it.
        calendarWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        calendarWindow.setOutsideTouchable(true);

        return calendarWindow;
    }

    /**
     * Empty until LoadCreneauxTask finishes; then it is the same list as the spinner adapter, so
     * spinner positions index into it.
     */
    private List<String> timeList = new ArrayList<>();

    private void initHeures() {

        timeSpinnerFrom = (Spinner) findViewById(R.id.spinner_creneaux_from);

        timeSpinnerTo = (Spinner) findViewById(R.id.spinner_creneaux_to);

        //On init en fonction des valeurs par défauts;
        new LoadCreneauxTask().executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the slot labels off the UI thread, then fills both spinners and wires their selection
     * handlers in onPostExecute.
     */
    private class LoadCreneauxTask extends AsyncTask<Void,Void,List<String>>{

        @Override
        protected List<String> doInBackground(Void... voids) {
            //On crée les créneaux par défaut
            return RCCreneaux.creatTimeTable(0, 0, RCCreneaux.getCreneauxModeParConfig());
        }

        @Override
        protected void onPostExecute(List<String> creneauxList) {
            MappingManager mappingManager = MappingManager.getInstance();
            String heureDebut = mappingManager.getVariableValue(RoverCashVariableInstance.JOURNEE_HEURE_DEBUT);
            String heureFin =  mappingManager.getVariableValue(RoverCashVariableInstance.JOURNEE_HEURE_FIN);

            timeList = creneauxList;
            // One adapter serves both spinners, so both list the same slots at the same positions.
            SpinnerCreneauxAdapter adapterTime = new SpinnerCreneauxAdapter(context, creneauxList);

            timeSpinnerFrom.setAdapter(adapterTime);
            timeSpinnerTo.setAdapter(adapterTime);

            // Selects the slots matching the configured start and end hours so the spinners agree
            // with the initial from and to.
            timeSpinnerFrom.setSelection(adapterTime.getPosition(heureDebut));
            timeSpinnerTo.setSelection(adapterTime.getPosition(heureFin));

            invalidate();

            timeSpinnerFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    String selectedItem = creneauxList.get(pos);
                    // Keeps the day of the current from and replaces only its time; a slot that
                    // fails to parse gives null and from stays unchanged.
                    Date date = getDateSelected(CalendarDay.from(from), selectedItem);
                    if(date!= null){
                        from = date;
                    }
                    if(from != null)
                        onSelectDateListener.onSelected(from, to);

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            timeSpinnerTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    String selectedItem = creneauxList.get(pos);
                    // Same as the start spinner, but applied to the day of to.
                    Date date = getDateSelected(CalendarDay.from(to), selectedItem);
                    if(date!= null){
                        to = date;
                    }
                    if(to != null)
                        onSelectDateListener.onSelected(from, to);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }

    /**
     * dateFormat renders the day part of a slot date; dateFormatToDate parses a day with its time
     * when no day is given.
     */
    private final SimpleDateFormat dateFormat = LMBDateFormatters.getDateFormatter();
    private final SimpleDateFormat dateFormatToDate = LMBDateFormatters.getDateAndTimeFormatter();

    /**
     * Joins a day with a slot label and parses the result into a Date, returning null when parsing
     * fails.
     */
    private Date getDateSelected(CalendarDay day,String creneau) {

        Date date = null;

        // A 24 : 00 slot would parse to midnight of the next day, so it becomes the last second of
        // the same day; once its spaces are removed it reads 23:59:59.
        if(creneau.equals("24 : 00")){//Pour éviter d'avoir l'heure à 00H00 du lendemain
            creneau = "23 : 59 : 59";
        }

        if (day != null) {
            // Spaces are removed from the slot, so 08 : 30 becomes 08:30, appended after the
            // formatted day with one space.
            String format_date = dateFormat.format(day.getDate()) + " " + creneau.replaceAll(" ", "");
            try {
                date = LMBDateFormatters.getDateAndTimeFormatter(false).parse(format_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // Without a day, today's date is used and parsed with the instance date-and-time
            // formatter instead of the one created with false.
            String format_date = dateFormat.format(new Date()) + " " + creneau.replaceAll(" ", "");
            try {
                date = dateFormatToDate.parse(format_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    /**
     * Receives the start and end of the period after each change; the values are the component's
     * own from and to Date objects.
     */
    public interface OnSelectDateListener{
        void onSelected(Date dateFrom, Date dateTo);
    }
}
