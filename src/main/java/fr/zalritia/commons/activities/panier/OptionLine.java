/*
 * Provides the base for one line in an options list. getView inflates a line layout, colours or
 * hides its colour bar, and fills its container with the subclass's generateView content. It then
 * shows a lock icon when the option is not allowed, calls initOtherContent and tags the view with
 * an Appium id. Layouts and view ids are protected hooks, so a replacement layout must still
 * contain views with those ids and img_lock. Spinn renders a labelled spinner and forwards user
 * selections, and Click renders a labelled clickable row. Expand extends Click to toggle a lazily
 * built panel under the row.
 */
package fr.zalritia.commons.activities.panier;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.animation.AnimationUtils;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.logger.Log_User;

import java.util.List;

public abstract class OptionLine {

    /**
     * String resource of the line's label.
     */
    protected int resLib;
    /**
     * Colour resource resolved with ContextCompat to paint the colour bar.
     */
    private int resColor;

    public OptionLine(int resColor, int resLib) {
        this.resColor = resColor;
        this.resLib = resLib;
    }

    public final View getView(Activity activity, ViewGroup parent, String descriptionName) {
        return getView(activity, parent, false, descriptionName);
    }

    /**
     * forbidColorView hides the colour bar and also suppresses the lock icon, even when isAllowed
     * returns false.
     */
    public final View getView(Activity activity, ViewGroup parent, boolean forbidColorView, String descriptionName) {
        View lineResView = activity.getLayoutInflater().inflate(getLineResLayoutId(), parent, false);

        View colorView = lineResView.findViewById(getResColorViewId());
        if (forbidColorView) {
            colorView.setVisibility(View.GONE);
        } else {
            colorView.setBackgroundColor(ContextCompat.getColor(activity, resColor));
        }

        LinearLayout linearLayout = lineResView.findViewById(getResLineContainerId());
        // Clears whatever the layout placed in the container, so only the generated view remains.
        linearLayout.removeAllViews();
        linearLayout.addView(generateView(activity, linearLayout));

        if (!forbidColorView && !this.isAllowed()) {
            lineResView.findViewById(R.id.img_lock).setVisibility(View.VISIBLE);
        }

        // Runs after the container is filled; Expand relies on it to find and clear its expand
        // container.
        initOtherContent(lineResView);

        setContentDescription(lineResView, descriptionName);

        return lineResView;
    }

    protected void setContentDescription(View view, String descriptionName) {
        Appium.setId(view, Appium.AppiumId.PANIER_OPTION, descriptionName);
    }


    protected void initOtherContent(View view) {
    }

    protected int getLineResLayoutId() {
        return R.layout.res_layout_option_line;
    }

    protected int getResColorViewId() {
        return R.id.option_line_color_view;
    }

    protected int getResLineContainerId() {
        return R.id.option_line_container;
    }

    protected abstract View generateView(Activity activity, ViewGroup root);

    public boolean isAllowed() {
        return true;
    }

    public String getDescriptionName() {
        return "";
    }

    /**
     * By default every line is displayed and allowed; subclasses narrow this.
     */
    public boolean mustBeDisplayed() {
        return true;
    }

    public static abstract class Spinn<T> extends OptionLine implements AdapterView.OnItemSelectedListener {

        /**
         * Counts onItemSelected callbacks so the first one can be skipped.
         */
        private int count = 0;
        protected List<T> values;
        protected T defaultValue;
        protected SpinnerAdapter spinnerAdapter;

        public Spinn(int resColor, int resLib, List<T> values, T defaultValue) {
            super(resColor, resLib);
            this.values = values;
            this.defaultValue = defaultValue;
        }

        @Override
        protected View generateView(Activity activity, ViewGroup root) {
            View viewSpinner = activity.getLayoutInflater().inflate(getResLayoutSpinner(), root, false);
            TextView txtLib = viewSpinner.findViewById(R.id.txt_label);
            txtLib.setText(activity.getString(resLib));
            Spinner spinner = viewSpinner.findViewById(R.id.spinner);
            spinner.setAdapter(spinnerAdapter = new LMBAdvancedSpinnerAdapter(values));
            spinner.setOnItemSelectedListener(this);

            // Selects each index whose value equals the default without animation; if several
            // match, the last one wins, and with no match the spinner keeps its initial item.
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).equals(defaultValue))
                    spinner.setSelection(i, false);
            }

            return viewSpinner;
        }

        protected int getResLayoutSpinner() {
            return R.layout.res_layout_spinner_line;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A Spinner reports its initial selection once after layout, and this check keeps it
            // from the subclass. For example, the first call sees count 0 and is skipped (count
            // becomes 1), then a user choice sees 1 and is forwarded.
            if (count++ > 0) {
                onItemSelected(values.get(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        protected abstract void onItemSelected(T item);
    }

    public static abstract class Click extends OptionLine {
        private boolean needRefreshTitle = false;
        private Log_User.Element element;
        private Object[] params;

        public Click(int resColor, int resLib, Log_User.Element element, Object... objects) {
            super(resColor, resLib);
            this.element = element;
            this.params = objects;
        }

        @Override
        protected View generateView(final Activity activity, ViewGroup root) {
            final View convertView = activity.getLayoutInflater().inflate(getClickResLayoutId(), root, false);
            final TextView lib = convertView.findViewById(R.id.txt_label);
            // The label comes from getTitle, which subclasses can override for text that is not a
            // fixed resource.
            lib.setText(getTitle(activity));

            // The whole row is clickable, not just the label, and the click calls onClick with the
            // activity captured here.
            convertView.setOnClickListener(new LMOnClickListener(element) {
                @Override
                public void onClickDone(View v) {
                    OptionLine.Click.this.onClick(activity);
                }
            });
            // After the first layout, the label is reset to getTitleResID, not getTitle. The
            // listener removes itself so this runs once, and it is skipped when the row is not
            // visible.
            if (needRefreshTitle) {
                convertView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        convertView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (convertView.getVisibility() == View.VISIBLE)
                            lib.setText(getTitleResID());
                    }
                });
            }

            return convertView;
        }

        protected int getTitleResID() {
            return resLib;
        }

        protected String getTitle(Context context) {
            return context.getString(getTitleResID());
        }

        /**
         * Only takes effect if called before getView, because generateView reads the flag.
         */
        public void setRefreshTitle() {
            this.needRefreshTitle = true;
        }

        protected int getClickResLayoutId() {
            return R.layout.res_layout_click_line;
        }

        protected abstract void onClick(Activity activity);
    }

    /**
     * The row's click toggles a panel that is built on first use and kept afterwards.
     */
    public static abstract class Expand extends Click {
        private View expandableView;
        private LinearLayout expandContainer;

        public Expand(int resColor, int resLib, Log_User.Element element, Object... objects) {
            super(resColor, resLib, element, objects);
        }

        @Override
        protected int getLineResLayoutId() {
            return R.layout.res_layout_option_line_expand;
        }

        @Override
        protected void initOtherContent(View view) {
            super.initOtherContent(view);
            // Found and cleared every time getView builds a new line, so the field always points
            // at the latest line's container.
            this.expandContainer = view.findViewById(R.id.expand_container);
            this.expandContainer.removeAllViews();
        }

        @Override
        protected void onClick(Activity activity) {
            // The panel is built once and reused. If the line was rebuilt, its container is a new
            // view, so the panel is detached from its old parent before being added here.
            if (expandableView == null) {
                expandableView = getExpandableView(activity, expandContainer);
            }
            if (expandableView.getParent() != expandContainer) {
                if (expandableView.getParent() != null)
                    ((ViewGroup) expandableView.getParent()).removeView(expandableView);
                expandContainer.addView(expandableView);
            }
            // Expands when the container is not visible, otherwise collapses it.
            AnimationUtils.expandOrCollapse(expandContainer, !(expandContainer.getVisibility() == View.VISIBLE));
        }

        protected boolean isVisible() {
            // False until getView has set the container.
            return expandContainer != null && expandContainer.getVisibility() == View.VISIBLE;
        }

        protected abstract View getExpandableView(Activity activity, ViewGroup expandContainer);
    }
}
