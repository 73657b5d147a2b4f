package fr.zalritia.commons.activities.historique;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Time slots of the day, written "HH : mm" as the day start and end settings are ("00 : 00" to
 * "24 : 00"), with the step chosen in the settings (hour, half hour or quarter).
 */
public class RCCreneaux {

    public enum CreneauxMode {
        HEURE("rovercash_creneaux_heure", 60),
        DEMI_HEURE("rovercash_creneaux_demi_heure", 30),
        QUART("rovercash_creneaux_quart", 15);

        final String value;
        final int minutes;

        CreneauxMode(String value, int minutes) {
            this.value = value;
            this.minutes = minutes;
        }
    }

    public static CreneauxMode getCreneauxModeParConfig() {
        String value = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_CRENEAUX_DISPLAY);
        for (CreneauxMode mode : CreneauxMode.values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return CreneauxMode.DEMI_HEURE;
    }

    /** Every slot from the given time to "24 : 00" included, one step apart. */
    public static List<String> creatTimeTable(int heureDebut, int minuteDebut, CreneauxMode mode) {
        List<String> table = new ArrayList<>();
        for (int minutes = heureDebut * 60 + minuteDebut; minutes <= 24 * 60; minutes += mode.minutes) {
            table.add(format(minutes / 60, minutes % 60));
        }
        return table;
    }

    static String format(int heure, int minute) {
        return String.format(Locale.ROOT, "%02d : %02d", heure, minute);
    }

    /**
     * The day of the date at the slot's time ("24 : 00" is midnight at the end of the day). A
     * slot that cannot be read leaves the date as it is.
     */
    public static Date getDateWithCreneau(Date date, String creneau) {
        if (date == null || creneau == null) {
            return date;
        }
        String[] parts = creneau.replace(" ", "").split(":");
        if (parts.length != 2) {
            return date;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        } catch (NumberFormatException e) {
            return date;
        }
    }
}
