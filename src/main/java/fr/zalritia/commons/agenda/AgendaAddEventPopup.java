/*
 * Shows a dialog for creating a new agenda event or editing an existing one, then sends the event
 * to the server. The static open methods build the popup. Its constructor either adopts the given
 * event or makes a fresh one dated on the given date or on the current time. show then inflates
 * the layout, wires the date and time pickers and opens the dialog. The pickers write into the
 * event object as soon as the user picks, while title and note are copied in only on validation.
 * After a create or edit request, the result listener shows a toast, closes the dialog and, on
 * success alone, calls the caller's OnEventCreated.
 */
package fr.zalritia.commons.agenda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.RCDatePicker;
import fr.zalritia.commons.graphics.componants.RCTimePicker;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.agenda.LMBEvenement;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.Calendar;
import java.util.Date;

public class AgendaAddEventPopup
{
    private final Activity activity;
    /**
     * Event being edited. A passed-in event is modified in place, so the caller's object already
     * carries any newly picked dates even if the request fails or the dialog is closed with the
     * cross.
     */
    private final LMBEvenement event;

    private EditText edtTitle;
    private EditText edtNote;
    private Dialog dialog;
    private TextView txtHeureDebut;
    private TextView txtHeureFin;
    private TextView txtDateDebut;
    private TextView txtDateFin;
    /**
     * Working copy of the start date-time. The start date picker and the start time picker each
     * overwrite only their own fields here, then push the whole value back into the event.
     */
    private Calendar calendarEvent;
    private final  OnEventCreated onEventCreated;

    /**
     * When no event is given, a blank one is made and only its date is set, from the date argument
     * or else the current time. The date argument is ignored when an event is supplied.
     */
    AgendaAddEventPopup(Activity activity, LMBEvenement event, Date date, final OnEventCreated onEventCreated)
    {
        this.activity = activity;
        this.onEventCreated = onEventCreated;
        if(event == null){
            this.event = new LMBEvenement();
            this.event.setDate(date != null ? date : new Date());
        }else{
            this.event = event;
        }
    }

    /**
     * Passes a null date, so a null evenement yields a new event that starts at the current time.
     */
    public static void open(final Activity activity, @Nullable LMBEvenement evenement, final OnEventCreated onEventCreated){
        AgendaAddEventPopup  popup = new AgendaAddEventPopup(activity, evenement, null, onEventCreated);
        popup.show();
    }

    public static void open(final Activity activity, @Nullable Date date, final OnEventCreated onEventCreated){
        AgendaAddEventPopup  popup = new AgendaAddEventPopup(activity, null, date, onEventCreated);
        popup.show();
    }

    private void show(){
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.agenda_add_event_popup, null, false);

        TextView txtTitle = (TextView) layout.findViewById(R.id.popup_title);
        // A non-null ref marks an event that already exists. The ref switches the header, the
        // button label and the request type to edit mode.
        txtTitle.setText((event.getRef() != null) ? activity.getResources().getString(R.string.agenda_modifier_evenement) : activity.getResources().getString(R.string.add_new_event));

        edtTitle = Appium.findView(layout,  R.id.agenda_create_event_popup_titre, Appium.AppiumId.AGENDA_CREATE_EVENT_POPUP_TITLE);
        edtNote = Appium.findView(layout,  R.id.agenda_create_event_popup_note, Appium.AppiumId.AGENDA_CREATE_EVENT_POPUP_NOTE);

        txtDateDebut = Appium.findView(layout,  R.id.agenda_creation_date_debut, Appium.AppiumId.AGENDA_CREATE_EVENT_POPUP_DATE_DEBUT);
        txtHeureDebut = Appium.findView(layout,  R.id.agenda_creation_heure_debut, Appium.AppiumId.AGENDA_CREATE_EVENT_POPUP_HEURE_DEBUT);

        txtDateFin = Appium.findView(layout,  R.id.agenda_creation_date_fin, Appium.AppiumId.AGENDA_CREATE_EVENT_POPUP_DATE_FIN);
        txtHeureFin = Appium.findView(layout,  R.id.agenda_creation_heure_fin, Appium.AppiumId.AGENDA_CREATE_EVENT_POPUP_HEURE_FIN);

        // Must run after the date and time views are looked up, because each picker is bound to
        // one of those four views.
        initDatePicker();

        Button btnValidate = Appium.findView(layout,  R.id.agenda_create_event_validate, Appium.AppiumId.AGENDA_CREATE_EVENT_POPUP_VALIDATE);
        btnValidate.setOnClickListener(onValidate);
        btnValidate.setText((event.getRef() != null) ? activity.getResources().getString(R.string.edit) : activity.getResources().getString(R.string.create));

        Appium.findView(layout,  R.id.cross, Appium.AppiumId.AGENDA_CREATE_EVENT_POPUP_CROSS).setOnClickListener(onDismiss);

        edtTitle.setText(event.getTitre());
        edtNote.setText(event.getNote());


        // Kept in a field because the close cross and every request callback dismiss this same
        // dialog.
        dialog = DialogUtils.createAlert(activity, layout, true, false);

        // Fixed window of 500 by 500 dp, converted to pixels for the screen density.
        dialog.getWindow().setLayout(DisplayUtils.convertDpToPixelInt(500, activity), DisplayUtils.convertDpToPixelInt(500, activity));

        dialog.show();
    }

    private void initDatePicker()
    {
        calendarEvent = Calendar.getInstance();
        calendarEvent.setTime(event.getDate());

        // La date de début ne modifie que le jour, l'heure déjà choisie est conservée
        new RCDatePicker(activity, null, txtDateDebut, event.getDate(), "", "",true, new RCDatePicker.OnDateUpdate() {
            @Override
            public void onDateUpdate(Date date) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                calendarEvent.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                calendarEvent.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                calendarEvent.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
                // The event stores only a start date. This write is what the validation check and
                // the request later read.
                event.setDate(calendarEvent.getTime());
            }
        });

        // La fin de l'événement est stockée sous forme de durée
        final Calendar calendarFin = Calendar.getInstance();
        // calendarFin is shared by the end date picker and the end time picker, so each one edits
        // the end value left by the other. It starts from the event's current end.
        calendarFin.setTime(event.getDateFin());
        new RCDatePicker(activity,  null, txtDateFin, event.getDateFin(), "", "",true, new RCDatePicker.OnDateUpdate() {
            @Override
            public void onDateUpdate(Date date) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                calendarFin.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                calendarFin.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                calendarFin.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
                // The picked end is turned back into a duration with getDureeCalculee; the end
                // date itself is not stored. The start pickers never touch calendarFin or the
                // duration.
                event.setDuree(event.getDureeCalculee(calendarFin.getTime()));
            }
        });

        new RCTimePicker(activity, txtHeureDebut, event.getDate(), new RCTimePicker.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(Date date) {
                Calendar calHeureDebut = Calendar.getInstance();
                calHeureDebut.setTime(date);
                // Only hour and minute are replaced; day, seconds and milliseconds stay. For
                // example, a start on day 12 at 09:00, picked to 14:30, becomes day 12 at 14:30.
                calendarEvent.set(Calendar.HOUR_OF_DAY, calHeureDebut.get(Calendar.HOUR_OF_DAY));
                calendarEvent.set(Calendar.MINUTE, calHeureDebut.get(Calendar.MINUTE));

                event.setDate(calendarEvent.getTime());
            }
        });

        new RCTimePicker(activity, txtHeureFin, event.getDateFin(), new RCTimePicker.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(Date date) {
               Calendar calHeureFin = Calendar.getInstance();
               calHeureFin.setTime(date);
               // Same partial update as for the start time, applied to the end and then
               // re-expressed as a duration.
               calendarFin.set(Calendar.HOUR_OF_DAY, calHeureFin.get(Calendar.HOUR_OF_DAY));
               calendarFin.set(Calendar.MINUTE, calHeureFin.get(Calendar.MINUTE));
               event.setDuree(event.getDureeCalculee(calendarFin.getTime()));
            }
        });

    }

    private final View.OnClickListener onValidate = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log_User.logClick(Log_User.Element.AGENDA_POPUP_EVENEMENT_VALIDATE, event);
                // Checks run in this order: first a non-empty title, then a start that is not
                // after the end. Either failure only shows a toast and leaves the dialog open.
                if (!edtTitle.getText().toString().isEmpty())
                {
                    Calendar calDateDebut = Calendar.getInstance();
                    Calendar calDateFin = Calendar.getInstance();
                    calDateDebut.setTime(event.getDate());
                    calDateFin.setTime(event.getDateFin());

                    // compareTo <= 0 accepts a start equal to the end, that is a zero-length
                    // event, and rejects only a start strictly later than the end.
                    if(calDateDebut.compareTo(calDateFin) <= 0){

                        // Title and note reach the event only once both checks pass. On an invalid
                        // or dismissed attempt, the typed text is not copied.
                        event.setNote(edtNote.getText().toString());
                        event.setTitre(edtTitle.getText().toString());


                        // The ref also picks between the create request and the edit request; both
                        // report to the same result listener.
                        if (event.getRef() == null)
                        {
                            LMBPostEventTask.createEvent(activity, event, onCreateEventResultListener);
                        }
                        else
                        {
                            LMBPostEventTask.editEvent(activity, event, onCreateEventResultListener);
                        }
                    }else{
                        Toast.makeText(activity, activity.getResources().getString(R.string.popup_add_event_error_date), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(activity, activity.getResources().getString(R.string.popup_add_event_error_title), Toast.LENGTH_SHORT).show();
                }
            }
        };

    /**
     * Shared by create and edit. Each callback moves to the UI thread before showing the toast and
     * closing the dialog, whatever thread the task calls back on. Failures close the dialog too,
     * so typed text is not kept for a retry.
     */
    private final LMBPostEventTask.OnPostEventResultListener onCreateEventResultListener = new LMBPostEventTask.OnPostEventResultListener()
    {
        @Override
        public void onFailNoConnection()
        {
            activity.runOnUiThread(() -> {
                RCToast.makeText(activity, activity.getResources().getString(R.string.agenda_connexion_required_post), Toast.LENGTH_SHORT);
                dialog.dismiss();
            });

        }

        @Override
        public void onFailRequest()
        {
            activity.runOnUiThread(() -> {
                // The ref picks the create or the edit failure message.
                RCToast.makeText(activity, activity.getResources().getString((event.getRef() == null) ? R.string.popup_add_event_error_create : R.string.popup_add_event_error_edit), Toast.LENGTH_SHORT);
                dialog.dismiss();
            });

        }

        @Override
        public void onTaskAccomplished() {
            activity.runOnUiThread(() -> {
                RCToast.makeText(activity, activity.getResources().getString((event.getRef() == null) ? R.string.popup_add_event_success_create : R.string.popup_add_event_success_edit), Toast.LENGTH_SHORT);
                dialog.dismiss();
                // Only success notifies the caller, after the dialog is closed.
                onEventCreated.onEventCreated();
            });
        }
    };

    private final View.OnClickListener onDismiss = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes without sending anything; dates already picked stay written on the event.
            Log_User.logClick(Log_User.Element.AGENDA_POPUP_EVENEMENT_DISMISS, event);
            dialog.dismiss();
        }
    };

    public interface OnEventCreated{
        void onEventCreated();
    }
}
