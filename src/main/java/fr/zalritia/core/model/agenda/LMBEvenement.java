/*
 * Represents one agenda event by its start date, its length in minutes, a status, a title and a
 * note. The event also carries what a week view needs to lay out overlapping events. Events are
 * compared by start date. gestionPredecesseur links each event to an earlier overlapping one and
 * raises coeffReduction along that chain, writing updated events back into the caller's list at
 * their idList slot. Other helpers split an event that runs past midnight into per-day pieces,
 * name its weekday, month and status from resources, and build the JSON body for POST, PUT or
 * DELETE requests.
 */
package fr.zalritia.core.model.agenda;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.api.utils.HttpMethods;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONObject;

/**
 * Représente un évènement de l'agenda.
 * Maintien un info coeffReduction indiquant dans combien de colonnes l'evenement doit s'afficher
 */

public class LMBEvenement implements Comparable<LMBEvenement> {

    /**
     * Index of this event in the list passed to gestionPredecesseur. It must be set before that
     * call, because addCoeffUntilLastParent writes predecessors back at this index.
     */
    private int idList;
    /**
     * Process-wide counter, so each event built by the full constructor gets a distinct idEvent.
     * The no-argument constructor leaves idEvent and coeffReduction at 0 and date null.
     */
    private static final AtomicInteger countEvent = new AtomicInteger(0);

    public static final String STATUT_REFUSE = "refuse";
    public static final String STATUT_VALIDE = "valide";
    public static final String STATUT_DEMANDE = "demande";
    public static final String STATUT_ANNULE = "annule";

    private int idEvent;
    private static final String REF_CALENDAR_EVENT = "id";
    private static final String DATE_DEBUT = "date_debut";
    private static final String DUREE = "duree";
    private static final String STATUT = "statut";
    private static final String TITRE = "titre";
    private static final String NOTE = "note";

    private String ref;
    private Date date;
    private Date dateOriginale; //facultatif
    private int duree;
    private String titre;
    private String note;
    private final String statut;

    private LMBEvenement predecesseur;
    /**
     * Count of overlapping events sharing this event's time range. It starts at 1 and only ever
     * grows.
     */
    private int coeffReduction;

    public int getIdEvent() {
        return idEvent;
    }

    public LMBEvenement getPredecesseur() {
        return predecesseur;
    }

    private void setPredecesseur(LMBEvenement predecesseur) {
        this.predecesseur = predecesseur;
    }


    public LMBEvenement() {
        statut = STATUT_VALIDE;
    }

    public LMBEvenement(String ref, Date date, int duree, String statut, String titre, String note) {
        this.idEvent = countEvent.incrementAndGet();
        this.ref = ref;
        this.date = date;
        this.duree = duree;
        this.statut = statut;
        this.titre = titre;
        this.note = note;
        coeffReduction = 1;
    }

    public String getRef() {
        return ref;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDateFin() {
        // Example: a start of 10:00 with duree 90 gives 11:30.
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.date);
        cal.add(Calendar.MINUTE, duree);
        return cal.getTime();
    }

    public int getDureeCalculee(Date date) {
        // Whole minutes from this start to date, truncated toward zero. Example: start 23:00 and
        // date 00:00 the next day gives 60.
        return Long.valueOf((date.getTime() - this.getDate().getTime()) / (60 * 1000)).intValue();
    }

    public int getDuree() {
        return duree;
    }

    public void setDuree(int duree) {
        this.duree = duree;
    }

    public String getStatut() {
        return statut;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDetail(Activity a) {
        return getTitre() + " " + "(" + getStringStatut(a) + ")";
    }

    public int getCoeffReduction() {
        return coeffReduction;
    }

    private void addCoeffReduction() {
        this.coeffReduction = coeffReduction + 1;
    }

    public SpannableStringBuilder getLibelleAganda(Context context) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Calendar c = Calendar.getInstance();
        c.setTime(this.getDate());
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        sb.append(context.getResources().getString(R.string.heure_minutes_dynamic, DisplayUtils.getStringHeureDeuxChiffres(hour),
                DisplayUtils.getStringHeureDeuxChiffres(minute)));
        sb.append(" - ");
        sb.append(this.getTitre());
        String note = this.getNote();
        // The note must not be null, since isEmpty is called on it.
        if (!note.isEmpty()) {
            sb.append(" ");
            sb.append(this.getNote());
        }

        // Bolds everything except the last note.length() characters, so the time and title are
        // bold and the note stays regular. With an empty note, the whole text is bold.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.toString().length() - note.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    private boolean isMemePlageHoraire(LMBEvenement event) {
        // Overlap test against the other event's end only; the other event's start is not compared
        // with this event's end. Example: with this at 10:00, an event from 9:00 for 60 minutes
        // ends exactly at 10:00 and gives false, while one from 9:30 for 60 minutes gives true.
        boolean result = DateUtils.isSameInstant(this.getDate(), event.getDate());
        if (!result) {
            result = event.getDateFin().after(getDate()) && !DateUtils.isSameInstant(this.getDate(), event.getDateFin());
        }
        return result;
    }

    public void gestionPredecesseur(List<LMBEvenement> matriceSemaine, LMBEvenement precedent, boolean firstCall) {
        // When precedent overlaps, this event links to it and counts one more column. When it does
        // not, the search walks back along precedent's own chain until an overlapping event is
        // found or the chain ends.
        if (this.isMemePlageHoraire(precedent)) {
            setPredecesseur(precedent);
            addCoeffReduction();
            // Only the outer call propagates counts up the chain. Recursive calls pass false, so
            // they only link and count.
            if (firstCall) {
                addCoeffUntilLastParent(this, matriceSemaine);
                // If precedent's predecessor does not overlap this event, that older event is
                // tried too, and on overlap it becomes this event's predecessor.
                if (precedent.getPredecesseur() != null && !isMemePlageHoraire(precedent.getPredecesseur())) {
                    gestionPredecesseur(matriceSemaine, precedent.getPredecesseur(), false);
                }
            }
        } else if (precedent.getPredecesseur() != null) {
            gestionPredecesseur(matriceSemaine, precedent.getPredecesseur(), false);
        }
    }

    private void addCoeffUntilLastParent(LMBEvenement event, List<LMBEvenement> parents) {
        // Walks up from this event's predecessor while that predecessor is a root or event also
        // overlaps its parent. Example: C overlaps B, and B links to A; C also overlaps A. C and B
        // each gain 1, B is written back, then the recursion reaches root A, which gains 1 and is
        // written back.
        if (this.getPredecesseur() != null) {
            LMBEvenement preEv = this.getPredecesseur();
            if (preEv.getPredecesseur() == null || event.isMemePlageHoraire(preEv.getPredecesseur())) {
                if (preEv.getPredecesseur() != null) {
                    event.addCoeffReduction();
                }
                preEv.addCoeffReduction();
                // Stores the updated predecessor at its own index in the caller's list. This
                // throws if idList is not a valid index there.
                parents.set(preEv.getIdList(), preEv);
                preEv.addCoeffUntilLastParent(event, parents);
            }
        }
    }

    public boolean isMemeJour(LMBEvenement evenement) {
        boolean res = false;
        Calendar calThis = Calendar.getInstance();
        Calendar calEvt = Calendar.getInstance();
        calThis.setTime(date);
        calEvt.setTime(evenement.date);
        // Same day means same year and day of year in the default time zone.
        if (calThis.get(Calendar.YEAR) == calEvt.get(Calendar.YEAR)) {
            if (calThis.get(Calendar.DAY_OF_YEAR) == calEvt.get(Calendar.DAY_OF_YEAR)) {
                res = true;
            }
        }
        return res;
    }

    public String getJourDeLaSemaine(Activity a) {
        String res = "";
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);
        int jour = calDate.get(Calendar.DAY_OF_WEEK);
        // Weekday names come from resources. A day outside the cases returns the empty string.
        switch (jour) {
            case Calendar.MONDAY:
                res = a.getResources().getString(R.string.day_lundi);
                break;
            case Calendar.TUESDAY:
                res = a.getResources().getString(R.string.day_mardi);
                break;
            case Calendar.WEDNESDAY:
                res = a.getResources().getString(R.string.day_mercredi);
                break;
            case Calendar.THURSDAY:
                res = a.getResources().getString(R.string.day_jeudi);
                break;
            case Calendar.FRIDAY:
                res = a.getResources().getString(R.string.day_vendredi);
                break;
            case Calendar.SATURDAY:
                res = a.getResources().getString(R.string.day_samedi);
                break;
            case Calendar.SUNDAY:
                res = a.getResources().getString(R.string.day_dimanche);
                break;
        }
        return res;
    }

    public int getValeurJourDeLaSemaine() {
        int res = -1;
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);
        int jour = calDate.get(Calendar.DAY_OF_WEEK);
        // Monday is 0 and Sunday is 6. The -1 default is returned only if no case matches.
        switch (jour) {
            case Calendar.MONDAY:
                res = 0;
                break;
            case Calendar.TUESDAY:
                res = 1;
                break;
            case Calendar.WEDNESDAY:
                res = 2;
                break;
            case Calendar.THURSDAY:
                res = 3;
                break;
            case Calendar.FRIDAY:
                res = 4;
                break;
            case Calendar.SATURDAY:
                res = 5;
                break;
            case Calendar.SUNDAY:
                res = 6;
                break;
        }
        return res;
    }

    public static String getMois(Activity a, Date mDate) {
        String res = "";
        Calendar c = Calendar.getInstance();
        c.setTime(mDate);
        int mois = c.get(Calendar.MONTH);
        switch (mois) {
            case Calendar.JANUARY:
                res = a.getResources().getString(R.string.month_janvier);
                break;
            case Calendar.FEBRUARY:
                res = a.getResources().getString(R.string.month_fevrier);
                break;
            case Calendar.MARCH:
                res = a.getResources().getString(R.string.month_mars);
                break;
            case Calendar.APRIL:
                res = a.getResources().getString(R.string.month_avril);
                break;
            case Calendar.MAY:
                res = a.getResources().getString(R.string.month_mai);
                break;
            case Calendar.JUNE:
                res = a.getResources().getString(R.string.month_juin);
                break;
            case Calendar.JULY:
                res = a.getResources().getString(R.string.month_juillet);
                break;
            case Calendar.AUGUST:
                res = a.getResources().getString(R.string.month_aout);
                break;
            case Calendar.SEPTEMBER:
                res = a.getResources().getString(R.string.month_septembre);
                break;
            case Calendar.OCTOBER:
                res = a.getResources().getString(R.string.month_octobre);
                break;
            case Calendar.NOVEMBER:
                res = a.getResources().getString(R.string.month_novembre);
                break;
            case Calendar.DECEMBER:
                res = a.getResources().getString(R.string.month_decembre);
                break;
        }
        return res;
    }

    public String getStringStatut(Activity a) {
        String res;
        switch (getStatut()) {
            case STATUT_REFUSE:
                res = a.getResources().getString(R.string.refuse);
                break;
            case STATUT_VALIDE:
                res = a.getResources().getString(R.string.valide);
                break;
            case STATUT_ANNULE:
                res = a.getResources().getString(R.string.demande_annulee);
                break;
            case STATUT_DEMANDE:
                res = a.getResources().getString(R.string.demande);
                break;
            default:
                // An unknown status is returned as stored, untranslated.
                res = getStatut();
        }
        return res;
    }

    public int getIdList() {
        return idList;
    }

    public void setIdList(int idList) {
        this.idList = idList;
    }

    public boolean isArrierePredecesseurAussiPredecesseur() {
        boolean res = false;
        // getPredecesseur must not be null here. Returns true only when the predecessor's own
        // predecessor ends strictly after this event starts.
        if (getPredecesseur().getPredecesseur() != null) {
            if (getPredecesseur().getPredecesseur().getDateFin().after(getDate())) {
                res = true;
            }
        }
        return res;
    }

    public static boolean isSameWeek(Date date1, Date date2) {
        boolean res = false;
        Calendar calThis = Calendar.getInstance();
        Calendar calEvt = Calendar.getInstance();
        calThis.setTime(date1);
        calEvt.setTime(date2);
        // Moves each date back to the locale's first day of the week: (DAY_OF_WEEK - firstDay + 7)
        // % 7 days. Example: with Monday (2) first, a Wednesday (4) goes back 2 days and a Sunday
        // (1) goes back 6 days. The week starts are then compared by year and day of year.
        calThis.add(Calendar.DAY_OF_MONTH, -((calThis.get(Calendar.DAY_OF_WEEK) - calThis.getFirstDayOfWeek() + 7) % 7));
        calEvt.add(Calendar.DAY_OF_MONTH, -((calEvt.get(Calendar.DAY_OF_WEEK) - calEvt.getFirstDayOfWeek() + 7) % 7));
        if (calThis.get(Calendar.YEAR) == calEvt.get(Calendar.YEAR)) {
            if (calThis.get(Calendar.DAY_OF_YEAR) == calEvt.get(Calendar.DAY_OF_YEAR)) {
                res = true;
            }
        }
        return res;
    }

    public boolean isOnMoreThanOneDay() {
        Calendar calThis = Calendar.getInstance();
        Calendar calDateFin = Calendar.getInstance();
        calThis.setTime(getDate());
        calDateFin.setTime(getDateFin());
        // A later end year counts as more than one day. Otherwise the end's day of year is
        // compared. An event ending exactly at midnight the next day, such as 23:00 plus 60
        // minutes, also counts.
        boolean sameYear = calDateFin.get(Calendar.YEAR) > calThis.get(Calendar.YEAR);
        return sameYear ? sameYear : calDateFin.get(Calendar.DAY_OF_YEAR) > calThis.get(Calendar.DAY_OF_YEAR);
    }

    public Date getDateOriginale() {
        return dateOriginale;
    }

    public void setDateOriginale(Date dateOriginale) {
        this.dateOriginale = dateOriginale;
    }

    @Override
    public int compareTo(LMBEvenement another) {
        // Ordering by start date only; two events with the same start compare as 0.
        return getDate().compareTo(another.getDate());
    }

    public List<LMBEvenement> generateEventsForNextDays(int days) {
        List<LMBEvenement> ret = new ArrayList<>();
        Calendar dateGen = Calendar.getInstance();
        Calendar dateFinEv = Calendar.getInstance();
        dateGen.setTime(this.getDate());
        dateFinEv.setTime(this.getDateFin());
        int diff = days;

        // Adds one piece per following day until the piece's day reaches the end day, or days
        // pieces exist. The original event is neither included nor changed.
        while ((dateFinEv.get(Calendar.YEAR) > dateGen.get(Calendar.YEAR) || (dateFinEv.get(Calendar.YEAR) == dateGen.get(Calendar.YEAR) && dateFinEv.get(Calendar.DAY_OF_YEAR) > dateGen.get(Calendar.DAY_OF_YEAR))) && diff > 0) {
            dateGen.add(Calendar.DAY_OF_YEAR, 1); //On incrémente sur le jour suivant
            dateGen.set(Calendar.HOUR_OF_DAY, 0);
            dateGen.set(Calendar.MINUTE, 0);
            dateGen.set(Calendar.SECOND, 0);
            // Each piece starts at midnight and keeps the minutes left after that midnight.
            // Example: a start of Monday 22:00 with duree 1500 ends Tuesday 23:00. This yields one
            // piece, Tuesday 00:00 with 1500 - 120 = 1380 minutes. Each piece gets a new idEvent
            // from the counter.
            LMBEvenement eventDateSupp = new LMBEvenement(this.getRef(), dateGen.getTime(), this.getDuree() - this.getDureeCalculee(dateGen.getTime()), this.getStatut(), this.titre, this.note);
            // Lets a piece be traced back to the start of the event it was split from.
            eventDateSupp.setDateOriginale(this.getDate());
            ret.add(eventDateSupp);
            diff--;
        }
        return ret;
    }

    public JSONObject toJSON(HttpMethods.OkMethod methode) {

        // POST omits the id, PUT sends the id with every field, and DELETE sends only the id.
        // Dates use the request formatter.
        if (methode.equals(HttpMethods.POST))
            return JSONObjectParcelable.create(DATE_DEBUT, LMBDateFormatters.getFormatterForRequest().format(getDate()), DUREE, getDuree(), STATUT, getStatut(), TITRE, getTitre(), NOTE, getNote());
        else if (methode.equals(HttpMethods.PUT))
            return JSONObjectParcelable.create(REF_CALENDAR_EVENT, getRef(), DATE_DEBUT, LMBDateFormatters.getFormatterForRequest().format(getDate()), DUREE, getDuree(), STATUT, getStatut(), TITRE, getTitre(), NOTE, getNote());
        else if (methode.equals(HttpMethods.DELETE))
            return JSONObjectParcelable.create(REF_CALENDAR_EVENT, getRef());

        // Any other HTTP method yields null.
        return null;
    }
}
