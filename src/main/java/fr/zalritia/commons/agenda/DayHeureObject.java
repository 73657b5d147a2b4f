/*
 * One cell of the agenda grid: a day column (always 0 in day view), an hour from 0 to 23, a
 * display flag that the page code sets only for column 0, and a list of events.
 */
package fr.zalritia.commons.agenda;

import fr.zalritia.core.model.agenda.LMBEvenement;

import java.util.List;

public class DayHeureObject {

    private final int day;
    private final int heure;
    private final boolean isDisplayHeure;
    private final List<LMBEvenement> evenementList;

    public DayHeureObject(int day, int heure, boolean isDisplayHeure, List<LMBEvenement> evenementList){
        this.day = day;
        this.heure = heure;
        this.isDisplayHeure = isDisplayHeure;
        this.evenementList = evenementList;
    }

    public int getDay() {
        return day;
    }

    public int getHeure() {
        return heure;
    }

    public boolean isDisplayHeure() {
        return isDisplayHeure;
    }

    public List<LMBEvenement> getEvenementList() {
        return evenementList;
    }

    /**
     * Appends to the list given to the constructor, so any other holder of that list sees the new
     * event.
     */
    public void addEvenement(LMBEvenement evenement) {
        evenementList.add(evenement);
    }
}
