package fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Locale;

/**
 * One module of the performance report of the maintenance screen. setParam gives it the counts
 * typed by the user (in the order of its fields), start runs it on a background thread. While it
 * runs it reports its text (onChange/onAddLine), its CSV (onChangeCsv/onAddLineCsv) and its
 * progress (a 0..1 fraction); onFinish comes last, even after a failure, so the next module can
 * start.
 */
public abstract class RapportPerformance {

    public interface OnRapportChangeListener {
        void onChange(String rapportString);

        void onChangeCsv(String rapportString);

        void onAddLine(String rapportString);

        void onAddLineCsv(String rapportString);

        void onMajProgression(float progressionValue);

        void onFinish();
    }

    private static final String SCRATCH_DATABASE = "rapport_performance.db";

    protected final Activity activity;
    protected Object[] params = new Object[0];
    private OnRapportChangeListener listener;

    public RapportPerformance(Activity activity) {
        this.activity = activity;
    }

    /** The report's title, also the key of its CSV. */
    public abstract String getTitle();

    /** Header line of the CSV, written alone when the module did not run. */
    protected abstract String getCsvHeader();

    /** The measures; runs off the UI thread. */
    protected abstract void run() throws Exception;

    public RapportPerformance setParam(Object... params) {
        this.params = params == null ? new Object[0] : params;
        return this;
    }

    protected int getIntParam(int index, int defaultValue) {
        if (index < params.length && params[index] instanceof Number) {
            return ((Number) params[index]).intValue();
        }
        return defaultValue;
    }

    public String getCsvVide() {
        return getTitle() + "\n" + getCsvHeader() + "\n";
    }

    public void setOnRapportChangeListener(OnRapportChangeListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(() -> {
            try {
                changeCsv(getTitle() + "\n" + getCsvHeader() + "\n");
                run();
                progression(1f);
            } catch (Exception e) {
                addLine("\n" + e.getClass().getSimpleName() + " : " + e.getMessage());
            } finally {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        }, "RapportPerformance").start();
    }

    protected void change(String text) {
        if (listener != null) {
            listener.onChange(text);
        }
    }

    protected void changeCsv(String csv) {
        if (listener != null) {
            listener.onChangeCsv(csv);
        }
    }

    protected void addLine(String text) {
        if (listener != null) {
            listener.onAddLine(text);
        }
    }

    protected void addLineCsv(String csv) {
        if (listener != null) {
            listener.onAddLineCsv(csv);
        }
    }

    protected void progression(float value) {
        if (listener != null) {
            listener.onMajProgression(value);
        }
    }

    /** Duration in milliseconds, with the mean per element when there are several. */
    protected static String formatDuree(long nanos, int nb) {
        double ms = nanos / 1_000_000d;
        if (nb <= 1) {
            return String.format(Locale.FRANCE, "%.1f ms", ms);
        }
        return String.format(Locale.FRANCE, "%.1f ms (%.3f ms / élément)", ms, ms / nb);
    }

    /**
     * A database of its own in the cache folder, so that the creation measures never touch the
     * shop's data. It is emptied each time it is opened and removed by deleteScratchDatabase.
     */
    protected SQLiteDatabase openScratchDatabase() {
        deleteScratchDatabase();
        return SQLiteDatabase.openOrCreateDatabase(new File(activity.getCacheDir(), SCRATCH_DATABASE), null);
    }

    protected void deleteScratchDatabase() {
        SQLiteDatabase.deleteDatabase(new File(activity.getCacheDir(), SCRATCH_DATABASE));
    }
}
