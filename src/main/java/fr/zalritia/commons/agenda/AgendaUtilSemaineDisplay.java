/*
 * Lays out a Monday-to-Sunday week for the header row of the agenda's week view. getDayNumber
 * turns a Calendar weekday into a Monday-first index, getListJoursSemaine uses it to step back to
 * that week's Monday and builds seven JourSemaine entries, and each entry holds a short day label,
 * a day of the month and a Date.
 */
package fr.zalritia.commons.agenda;

import android.content.Context;

import fr.zalritia.commons.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class AgendaUtilSemaineDisplay {

    /**
     * Used as the grid column count and for the header cell width.
     */
    static final int NUMBER_DAYS_IN_WEEK = 7;
    /**
     * Maps Calendar's Sunday = 1 … Saturday = 7 to a Monday-first index, so Monday is 0 and Sunday
     * is 6; any other value gives −1.
     */
    public static int getDayNumber(Calendar calendar) {
        int dayNumber = -1;
        switch (calendar.get(Calendar.DAY_OF_WEEK)){
            case 1:
                dayNumber = 6;
                break;
            case 2:
                dayNumber = 0;
                break;
            case 3:
                dayNumber = 1;
                break;
            case 4:
                dayNumber = 2;
                break;
            case 5:
                dayNumber = 3;
                break;
            case 6:
                dayNumber = 4;
                break;
            case 7:
                dayNumber = 5;
                break;
            default: break;
        }

        return dayNumber;
    }

    /**
     * The returned dates keep the time of day of the date passed in, since only the day is
     * shifted.
     */
    static List<JourSemaine> getListJoursSemaine(Context context, Date searchedDate) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(searchedDate);

        List<String> jours = new ArrayList<>();
        jours.add(context.getResources().getString(R.string.day_lundi_abrev));
        jours.add(context.getResources().getString(R.string.day_mardi_abrev));
        jours.add(context.getResources().getString(R.string.day_mercredi_abrev));
        jours.add(context.getResources().getString(R.string.day_jeudi_abrev));
        jours.add(context.getResources().getString(R.string.day_vendredi_abrev));
        jours.add(context.getResources().getString(R.string.day_samedi_abrev));
        jours.add(context.getResources().getString(R.string.day_dimanche_abrev));

        List<JourSemaine> joursReturned = new ArrayList<>();

        //On se place au lundi de la semaine
        calendar.add(Calendar.DAY_OF_MONTH, -getDayNumber(calendar));

        // The shift above moves back by the Monday-first index. A Wednesday (2) moves back 2 days,
        // and a Sunday (6) moves back 6, so a Sunday yields the week that contains it.
        for(int i=0; i<NUMBER_DAYS_IN_WEEK; i++){
            // Labels are read in list order, so the first entry is always paired with the Monday
            // found above.
            joursReturned.add(new JourSemaine(jours.get(i), calendar.get(Calendar.DAY_OF_MONTH), calendar.getTime()));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return joursReturned;
    }

    /**
     * One header cell: the short day label, the day of the month shown under it, and the Date sent
     * when the cell is tapped.
     */
    static class JourSemaine {

        private final String nom;
        private final int number;
        private final Date date;

        JourSemaine(String nom, int number, Date date){
            this.nom = nom;
            this.number = number;
            this.date = date;
        }

        public String getNom() {
            return nom;
        }

        public int getNumber() {
            return number;
        }

        public Date getDate() {
            return date;
        }
    }
}
