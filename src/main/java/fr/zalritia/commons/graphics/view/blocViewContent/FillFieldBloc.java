/*
 * Builds an Android form section that holds rows of fill-in fields, inflates it into a layout, and
 * checks and saves those fields. Rows are stored as BlocLine objects (each wrapping a LineItem
 * around a FillFieldLine when added through addFieldFillLine), and getFieldLines flattens them in
 * insertion order. initBloc inflates the subclass-supplied layout and then renders every row, so
 * it must run before refreshBlocLines, which relies on fieldContainer and mLayout. Rendering
 * chains focus from each field to the next, and setNextFocusBloc extends that chain into another
 * bloc. validateBlocs checks every bloc before saving any of them.
 */
package fr.zalritia.commons.graphics.view.blocViewContent;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public abstract class FillFieldBloc {

    public static final int EXECUTO_SCROLL_TOP = 651;
    /**
     * Title text: shown in the header view, returned by toString, and a blank value hides the
     * header.
     */
    private String lib;
    private List<BlocLine> blocLines;

    protected LinearLayout fieldContainer;
    /**
     * Random UUID per instance, put on the inflated root view by refreshBlocLines so a view can be
     * matched back to its bloc through getTag.
     */
    private Object tag;
    protected View mLayout;
    /**
     * Starts as a no-op so subclasses can call it without a null check; setOnActionListener
     * replaces it exactly as given, null included.
     */
    protected ActionListener listener = new ActionListener() {
        @Override
        public void actionToExecute(int executionFlag) {

        }
    };

    public FillFieldBloc(String title) {
        lib = title;
        blocLines = new ArrayList<>();
        tag = UUID.randomUUID();
    }

    /**
     * Returns this so the call can be chained after construction or getBasicBloc.
     */
    public FillFieldBloc setOnActionListener(ActionListener listener){
        this.listener = listener;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public void addFieldFillLine(FillFieldLine fieldLine) {
        addItemLine(new LineItem(fieldLine));
    }

    /**
     * Builds a new list on each call; its order follows blocLines and is the order used for focus
     * chaining.
     */
    public List<FillFieldLine> getFieldLines() {
        List<FillFieldLine> result = new ArrayList<>();
        for (BlocLine line : blocLines) {
            result.addAll(line.getFieldLine());
        }

        return result;
    }

    public void addItemLine(LineItem item) {
        addBlocLine(new BlocLine(item));
    }

    public void addBlocLine(BlocLine blocLine) {
        blocLines.add(blocLine);
    }

    /**
     * Discards every existing BlocLine, including groups added through addBlocLine, and adds one
     * BlocLine per field; the view changes only when the rows are rendered again.
     */
    public void setFieldFillLines(List<FillFieldLine> fieldLines) {
        blocLines = new ArrayList<>();
        for (FillFieldLine line : fieldLines) {
            addFieldFillLine(line);
        }
    }

    protected abstract int getBlocViewResId();

    public abstract int getTitleResId();

    /**
     * Id de l'emplacement destiné à contenir les fields
     */
    public abstract int getContainerResId();

    public View initBloc(Activity activity) {
        return initBloc(activity, 0);
    }

    /**
     * The layout is inflated without a parent, and indentation is passed unchanged to every
     * BlocLine.generateView.
     */
    public View initBloc(Activity activity, int indentation) {
        mLayout = LayoutInflater.from(activity).inflate(getBlocViewResId(), null, false);
        fieldContainer = mLayout.findViewById(getContainerResId());
        TextView title = mLayout.findViewById(getTitleResId());
        // A missing header view is skipped, and a blank title hides the header; otherwise the
        // content description is the title in lower case with spaces turned to underscores, e.g.
        // "Mon Bloc" becomes "mon_bloc".
        if (title != null && StringUtils.isNotBlank(lib)) {
            title.setText(lib);
            title.setContentDescription(lib.replace(" ", "_").toLowerCase());
        } else if (title != null) {
            title.setVisibility(View.GONE);
        }
        refreshBlocLines(activity, indentation);
        return mLayout;
    }

    protected void refreshBlocLines(Activity activity, int indentation) {
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        fieldContainer.removeAllViews();
        int pos_max = blocLines.size();
        List<FillFieldLine> lineList = new ArrayList<>();
        for (int i = 0; i < pos_max; i++) {
            BlocLine line = blocLines.get(i);
            lineList.addAll(line.getFieldLine());
            fieldContainer.addView(
                    line.generateView((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE), fieldContainer, indentation)
            );
        }
        // With fields A, B, C, A's next-focus action focuses B and B's focuses C; C is left
        // untouched for setNextFocusBloc. The size-1 bound keeps i+1 in range and runs no pass for
        // zero or one field.
        for (int i = 0; i < lineList.size() - 1; i++) {
            final FillFieldLine last = lineList.get(i);
            final FillFieldLine current = lineList.get(i + 1);
            last.setCallNextFocus(new Runnable() {
                @Override
                public void run() {
                    current.requestFocus();
                }
            });
        }
        fieldContainer.invalidate();
        mLayout.setTag(tag);

        // Subclass hook that runs after all rows exist in the container.
        initOtherBlocContents();
    }

    public void initOtherBlocContents() {
        //To override
    }

    /**
     * Only the last field of this bloc is re-pointed. If either bloc has no fields, nothing
     * changes. The target list is captured now, so later setFieldFillLines calls on newBloc do not
     * move the target.
     */
    public void setNextFocusBloc(final FillFieldBloc newBloc) {
        if (blocLines == null || newBloc == null) {
            return;
        }
        List<FillFieldLine> lines = getFieldLines();
        if (lines.isEmpty()) {
            return;
        }

        final List<FillFieldLine> newBlocLines = newBloc.getFieldLines();
        if (newBlocLines.isEmpty()) {
            return;
        }
        int last_pos = lines.size() - 1;
        final FillFieldLine last = lines.get(last_pos);
        last.setCallNextFocus(new Runnable() {
            @Override
            public void run() {
                newBlocLines.get(0).requestFocus();
            }
        });
    }

    /**
     * Anonymous subclass that uses the library's default bloc layout, title and container ids.
     */
    public static FillFieldBloc getBasicBloc(String title) {
        return new FillFieldBloc(title) {

            @Override
            protected int getBlocViewResId() {
                return R.layout.field_fill_bloc_layout;
            }

            @Override
            public int getTitleResId() {
                return R.id.field_fill_bloc_title;
            }

            @Override
            public int getContainerResId() {
                return R.id.field_fill_bloc_container;
            }
        };
    }

    /**
     * Vérifie si le BlocLine peut être enregistré (si tout les éléments obligatoire sont présent)
     */
    public SaveResult check() {
        // Stops at the first line whose result is not ok and returns that result; with no lines, a
        // fresh SaveResult is returned.
        for (BlocLine blocLine : blocLines) {
            SaveResult res = blocLine.checkBlocLine();
            if (!res.ok) {
                return res;
            }
        }
        return new SaveResult();
    }

    public void save() {
        for (BlocLine blocLine : blocLines) {
            blocLine.save();
        }
    }

    /**
     * Two passes: if any bloc fails its check, its result is returned and nothing is saved; saving
     * starts only once every bloc has passed.
     */
    public static SaveResult validateBlocs(List<? extends FillFieldBloc> blocs) {
        for (FillFieldBloc bloc : blocs) {
            SaveResult res = bloc.check();
            if (!res.ok) {
                return res;
            }
        }
        for (FillFieldBloc bloc : blocs) {
            bloc.save();
        }

        return new SaveResult();
    }

    @Override
    public String toString() {
        return lib;
    }

    public interface ActionListener{
        void actionToExecute(int executionFlag);
    }
}
