/*
 * Holds a titled group of configuration rows and draws it. createView builds the title and an
 * empty container, then notifyChanged fills it with the rows' views. notifyChanged also wraps the
 * listener of every variable row in a BlocListener. When a value changes, that wrapper runs the
 * row's own listener, then redraws the bloc if setRefreshOnChanged was called, then tells the
 * bloc's OnConfigUpdatedListener. The activity and container come from createView, so nothing is
 * drawn before it.
 */
package fr.zalritia.commons.activities.configurationsNew.configComponants;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A titled group of configuration rows. With setRefreshOnChanged, a value set by one of its rows
 * redraws the whole group (a choice among check rows moves the check) and tells the
 * OnConfigUpdatedListener.
 */
public class ConfigBloc<T extends ConfigLine> {

    public interface OnConfigUpdatedListener {
        void onConfigUpdated();
    }

    private final String title;
    private List<T> configLines;
    private boolean refreshOnChanged;
    private OnConfigUpdatedListener onConfigUpdatedListener;
    private Activity activity;
    private LinearLayout linesContainer;

    public ConfigBloc(String title, List<T> configLines) {
        this.title = title;
        // The copy shields the bloc from later changes to the caller's list and makes the
        // fixed-size list from the varargs constructor modifiable.
        this.configLines = new ArrayList<>(configLines);
    }

    @SafeVarargs
    public ConfigBloc(String title, T... configLines) {
        this(title, Arrays.asList(configLines));
    }

    public String getTitle() {
        return title;
    }

    public List<T> getConfigLines() {
        // The internal list itself is returned; changes made through it show at the next
        // notifyChanged.
        return configLines;
    }

    public ConfigBloc<T> setRefreshOnChanged() {
        this.refreshOnChanged = true;
        return this;
    }

    public ConfigBloc<T> setOnListener(OnConfigUpdatedListener listener) {
        this.onConfigUpdatedListener = listener;
        return this;
    }

    public void setConfigLines(List<T> configLines) {
        // The new lines are not drawn until notifyChanged or createView runs.
        this.configLines = new ArrayList<>(configLines);
    }

    public View createView(Activity activity) {
        // The activity is kept for notifyChanged; calling createView again moves the bloc onto the
        // new container.
        this.activity = activity;
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        if (StringUtils.isNotBlank(title)) {
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextSize(18);
            view.addView(titleView);
        }
        linesContainer = new LinearLayout(activity);
        linesContainer.setOrientation(LinearLayout.VERTICAL);
        view.addView(linesContainer);
        notifyChanged();
        return view;
    }

    /** Rebuilds the rows' views. */
    public void notifyChanged() {
        // Before createView there is no container to fill, so the call is ignored.
        if (linesContainer == null) {
            return;
        }
        linesContainer.removeAllViews();
        for (T line : configLines) {
            if (line instanceof ConfigVariableLine) {
                final ConfigVariableLine variableLine = (ConfigVariableLine) line;
                final ConfigVariableLine.OnVariableUpdated own = variableLine.getOnVariableUpdated();
                // The check keeps wrapping to one layer: without it, each redraw would wrap the
                // wrapper and one change would redraw and notify several times.
                if (!(own instanceof BlocListener)) {
                    variableLine.setOnVariableUpdated(new BlocListener(this, own));
                }
            }
            linesContainer.addView(line.createView(activity));
        }
    }

    private static class BlocListener implements ConfigVariableLine.OnVariableUpdated {
        private final ConfigBloc<?> bloc;
        private final ConfigVariableLine.OnVariableUpdated own;

        BlocListener(ConfigBloc<?> bloc, ConfigVariableLine.OnVariableUpdated own) {
            this.bloc = bloc;
            this.own = own;
        }

        @Override
        public void onUpdated(Object value) {
            // The row's own listener runs first, so the redraw and the bloc listener come after
            // its effect.
            if (own != null) {
                own.onUpdated(value);
            }
            if (bloc.refreshOnChanged) {
                // Every row view is rebuilt, so a row whose look depends on another row's value is
                // redrawn too.
                bloc.notifyChanged();
            }
            if (bloc.onConfigUpdatedListener != null) {
                bloc.onConfigUpdatedListener.onConfigUpdated();
            }
        }
    }
}
