/*
 * Builds an AutoCompleteTextView whose proposals come from a SQL query on the shared database.
 * Every text change runs search, which fills the drop down with formatted labels and keeps the
 * matching keys in proposedKeys in the same order. A later choice maps its position back to a key
 * through that list. The listener therefore hears a null key on each typed change and the row's
 * key when a proposal is chosen.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.model.LMBMetaModel;

/**
 * A field that proposes the rows of a table whose columns contain the typed text (at most limit
 * rows, from minChars characters), each written with the display format. Choosing one hands its
 * key to onValidate; a text that matches no choice hands a null key.
 */
public class AutoCompleteEditText {

    /**
     * This class always hands a list of exactly one element.
     */
    public interface onRechercheValidate<T> {
        void onValidate(List<T> selected);
    }

    private final Context context;
    private final String table;
    private final String displayFormat;
    private final String hint;
    private final List<String> columns;
    private final String whereCondition;
    private final int limit;
    private final int minChars;
    private final String keyName;
    private final onRechercheValidate<Long> listener;
    /**
     * Keys of the rows behind the labels currently offered, filled by search in label order.
     */
    private final List<Long> proposedKeys = new ArrayList<>();

    public AutoCompleteEditText(Context context, String table, String displayFormat, String hint, List<String> columns,
                                List<String> columnFormats, String whereCondition, int limit, int minChars,
                                LMBMetaModel model, onRechercheValidate<Long> listener) {
        this.context = context;
        this.table = table;
        this.displayFormat = displayFormat;
        this.hint = hint;
        this.columns = columns;
        this.whereCondition = whereCondition;
        this.limit = limit;
        this.minChars = minChars;
        this.keyName = model.getKeyName();
        this.listener = listener;
    }

    public View getView(LayoutInflater inflater) {
        final AutoCompleteTextView field = new AutoCompleteTextView(context);
        field.setHint(hint);
        // The widget's threshold is the same minChars bound that search applies before it queries.
        field.setThreshold(minChars);
        field.setSingleLine(true);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Setting the text of a chosen item also fires this watcher; returning here keeps
                // a new search and a null key from following the choice.
                if (field.isPerformingCompletion()) {
                    return;
                }
                List<String> labels = search(s.toString());
                field.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, labels));
                if (s.length() >= minChars && !labels.isEmpty()) {
                    field.showDropDown();
                }
                // Every typed change hands a null key, so the caller learns that the text no
                // longer stands for a chosen row.
                listener.onValidate(Collections.singletonList((Long) null));
            }
        });
        field.setOnItemClickListener((parent, view, position, id) ->
                listener.onValidate(Collections.singletonList(proposedKeys.get(position))));
        return field;
    }

    /** The labels of the matching rows; their keys are kept in proposedKeys, in the same order. */
    private List<String> search(String typed) {
        // Cleared first, so a text that is too short leaves no old keys behind.
        proposedKeys.clear();
        List<String> labels = new ArrayList<>();
        if (typed.length() < minChars) {
            return labels;
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(keyName);
        StringBuilder like = new StringBuilder();
        String[] args = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            sql.append(", ").append(columns.get(i));
            // With columns a and b this builds SELECT key, a, b FROM table WHERE (a LIKE ? OR b
            // LIKE ?), with each argument set to %typed%, so a match anywhere in any column
            // counts.
            like.append(i == 0 ? "" : " OR ").append(columns.get(i)).append(" LIKE ?");
            args[i] = "%" + typed + "%";
        }
        sql.append(" FROM ").append(table).append(" WHERE (").append(like).append(")");
        // The extra condition is joined with AND inside its own brackets, so an OR within it can't
        // widen the LIKE part.
        if (whereCondition != null && !whereCondition.isEmpty()) {
            sql.append(" AND (").append(whereCondition).append(")");
        }
        sql.append(" LIMIT ").append(limit);
        Cursor cursor = DatabaseMaster.getInstance().getDatabase().rawQuery(sql.toString(), args);
        try {
            while (cursor.moveToNext()) {
                // Column 0 is the key; the displayed columns follow from index 1.
                proposedKeys.add(cursor.getLong(0));
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    // NULL values become empty strings, so the format never writes "null".
                    values[i] = cursor.isNull(i + 1) ? "" : cursor.getString(i + 1);
                }
                // displayFormat takes one argument per column, in column order, for example "%s -
                // %s" with two columns.
                labels.add(String.format(displayFormat, values));
            }
        } finally {
            // The cursor is closed even if the format throws.
            cursor.close();
        }
        return labels;
    }
}
