/*
 * Builds the statistics screen in code. initView lays out the four mode buttons, the period bar
 * and a scrolling container, then calls refresh. refresh draws one titled block per statistic and
 * asks each permitted one to compute; onResult later finds that block by its tag and fills it with
 * rows. searchMode and dateSelection are the shared state, changed by the mode buttons and by
 * move, and both refresh and onResult recompute the interval bounds from them. refresh does
 * nothing until initView has run.
 */
package fr.zalritia.commons.activities.statistiques;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The statistics screen: the period (day, week, month or year around a date, moved with the
 * arrows) and, for each statistic the seller may see (getListOfStatistiques), its values: one per
 * interval of the period, or one per object (category, brand, hour...).
 */
public abstract class StatistiquesFragment extends LMBRefreshFragments implements StatistiqueData.ResultListener {

    /**
     * The screen starts on the current day. dateSelection is any date inside the period, not its
     * start, since getDateSteps derives the start.
     */
    private StatTools.SearchMode searchMode = StatTools.SearchMode.JOUR;
    private Date dateSelection = new Date();
    private TextView txtPeriode;
    private LinearLayout statsContainer;
    /**
     * The statistics of the last refresh; each object is also the tag of its block.
     */
    private List<StatistiqueData> statistiques;

    public StatistiquesFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
        super(activity, container, onDataRefresh);
    }

    protected abstract List<StatistiqueData> getListOfStatistiques();

    @Override
    public Integer getIdFragment() {
        return STATISTIQUE_FRAGMENT_ID;
    }

    @Override
    public View initView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout modes = new LinearLayout(activity);
        // The labels follow the order of SearchMode.values(), JOUR to ANNEE, so button i selects
        // mode i. A new mode or a new order in the enum must be matched here.
        int[] libs = {R.string.stat_jour, R.string.stat_semaine, R.string.stat_mois, R.string.stat_annee};
        for (int i = 0; i < libs.length; i++) {
            final StatTools.SearchMode mode = StatTools.SearchMode.values()[i];
            Button button = new Button(activity);
            button.setText(libs[i]);
            // Changing the mode keeps dateSelection, so the new period is the one holding the same
            // date.
            button.setOnClickListener(v -> {
                searchMode = mode;
                refresh();
            });
            modes.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        layout.addView(modes);

        LinearLayout periode = new LinearLayout(activity);
        periode.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(activity);
        previous.setText("<");
        previous.setOnClickListener(v -> move(-1));
        txtPeriode = new TextView(activity);
        txtPeriode.setGravity(Gravity.CENTER);
        Button next = new Button(activity);
        next.setText(">");
        next.setOnClickListener(v -> move(1));
        periode.addView(previous);
        periode.addView(txtPeriode, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        periode.addView(next);
        layout.addView(periode);

        ScrollView scroll = new ScrollView(activity);
        statsContainer = new LinearLayout(activity);
        statsContainer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(statsContainer);
        // Weight 1 with height 0 gives the scroll all the height left under the two bars.
        layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // the screen opens on the current period
        refresh();
        return layout;
    }

    /**
     * Shifts dateSelection by one whole period, direction being -1 or 1, and a week is added as 7
     * days. A month move from 31 January lands on the last day of February, because Calendar keeps
     * the day inside the shorter month.
     */
    private void move(int direction) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateSelection);
        switch (searchMode) {
            case JOUR:
                calendar.add(Calendar.DAY_OF_MONTH, direction);
                break;
            case SEMAINE:
                calendar.add(Calendar.DAY_OF_MONTH, 7 * direction);
                break;
            case MOIS:
                calendar.add(Calendar.MONTH, direction);
                break;
            default:
                calendar.add(Calendar.YEAR, direction);
                break;
        }
        dateSelection = calendar.getTime();
        refresh();
    }

    @Override
    public void refresh(LMBRefreshData data) {
        refresh();
    }

    /** The statistics are listed again (the seller may have changed) and computed for the period. */
    public void refresh() {
        // statsContainer is only set by initView, so a refresh asked before the view exists is
        // skipped.
        if (statsContainer == null) {
            return;
        }
        List<Date> steps = searchMode.getDateSteps(dateSelection);
        // The last bound is the start of the next period, so one millisecond is taken off to end
        // on the period's last day. For March the bounds end at 1 April 00:00, and the end shown
        // is 31 March 23:59:59.999.
        txtPeriode.setText(LMBDateFormatters.getDateFormatter().format(steps.get(0)) + " - " + LMBDateFormatters.getDateFormatter().format(new Date(steps.get(steps.size() - 1).getTime() - 1)));
        // The old blocks go before the list is taken again, so a statistic no longer listed leaves
        // no block behind.
        statsContainer.removeAllViews();
        statistiques = getListOfStatistiques();
        for (StatistiqueData statistique : statistiques) {
            LinearLayout bloc = new LinearLayout(activity);
            bloc.setOrientation(LinearLayout.VERTICAL);
            // onResult finds the block through findViewWithTag, which compares tags with equals.
            bloc.setTag(statistique);
            TextView title = new TextView(activity);
            title.setText(statistique.lib);
            title.setTextSize(18);
            bloc.addView(title);
            statsContainer.addView(bloc);
            // Only permitted statistics are computed. Their results come back through onResult,
            // because this fragment is passed as the listener.
            if (statistique.manageStat() == StatTools.StatDispo.OK) {
                statistique.refreshPage(searchMode, dateSelection, this);
            } else {
                TextView denied = new TextView(activity);
                denied.setText(R.string.stat_no_permission);
                bloc.addView(denied);
            }
        }
    }

    @Override
    public void onResult(StatistiqueData stat, StatResult<?> result) {
        // Rows are added to the block found by tag. A missing block, or a result that is not a
        // list, is ignored.
        View bloc = statsContainer.findViewWithTag(stat);
        if (!(bloc instanceof LinearLayout) || !(result.getResult() instanceof List)) {
            return;
        }
        // The bounds are recomputed from the current mode and date, so the labels follow the
        // period shown now.
        List<Date> steps = searchMode.getDateSteps(dateSelection);
        // Only database statistics of type AMT are shown as prices; every other value is shown as
        // a plain number.
        boolean amount = stat instanceof StatistiqueDataDb && ((StatistiqueDataDb) stat).dataType == StatTools.DataType.AMT;
        BigDecimal total = BigDecimal.ZERO;
        for (Object o : (List<?>) result.getResult()) {
            StatistiqueDataDb.StatResultDb value = (StatistiqueDataDb.StatResultDb) o;
            // Going through Float.toString keeps the float's short decimal form: 0.1f gives 0.1,
            // where new BigDecimal(0.1f) would give 0.100000001490116119384765625.
            BigDecimal number = new BigDecimal(Float.toString(value.getResult()));
            total = total.add(number);
            // On a chart the id is the interval's rank, so that interval's start bound labels it.
            // On a pie, or when an id is past the bounds, the id itself is shown, such as the hour
            // for the hourly traffic.
            String label = stat.statDisplayType == StatTools.StatDisplayType.CHART && value.id < steps.size()
                    ? stepLabel(steps.get((int) value.id)) : String.valueOf(value.id);
            ((LinearLayout) bloc).addView(row(label, format(number, amount)));
        }
        ((LinearLayout) bloc).addView(row("Total", format(total, amount)));
    }

    private String stepLabel(Date date) {
        // Hours for a day, month names for a year, and weekday with day/month for a week or a
        // month, all in the device locale.
        String pattern = searchMode == StatTools.SearchMode.JOUR ? "HH'h'" : searchMode == StatTools.SearchMode.ANNEE ? "MMMM" : "EEE dd/MM";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    private static String format(BigDecimal number, boolean amount) {
        // Counts drop trailing zeros and avoid exponent form: 12.50 gives 12.5, and 100, which
        // stripTrailingZeros turns into 1E+2, still prints 100.
        return amount ? LMBPriceDisplay.getDisplayablePriceWithDevise(number) : number.stripTrailingZeros().toPlainString();
    }

    /**
     * The label and the value split the row width equally, with the value aligned to the end.
     */
    private View row(String label, String value) {
        LinearLayout row = new LinearLayout(activity);
        TextView txtLabel = new TextView(activity);
        txtLabel.setText(label);
        TextView txtValue = new TextView(activity);
        txtValue.setText(value);
        txtValue.setGravity(Gravity.END);
        row.addView(txtLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(txtValue, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }
}
