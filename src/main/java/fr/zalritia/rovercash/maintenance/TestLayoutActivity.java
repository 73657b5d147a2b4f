/*
 * Lists the generated layout resource fields of the application by reflection and shows the one
 * touched, inflated in place of the list. The list is kept in a field so that back can put it
 * again.
 */
package fr.zalritia.rovercash.maintenance;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.rovercash.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintenance tool: every layout of the application by name; touching one shows it inflated, back
 * returns to the list.
 */
public class TestLayoutActivity extends RCFragmentActivity {

    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> names = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();
        // An id and its name are added together, so a position in the adapter matches the same
        // position in ids; a field whose value cannot be read adds neither.
        for (Field field : R.layout.class.getFields()) {
            try {
                ids.add(field.getInt(null));
                names.add(field.getName());
            } catch (IllegalAccessException ignored) {
            }
        }
        list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // Inflated without a parent; a layout that fails shows its name and error in the
                // title instead of stopping the activity.
                setContentView(getLayoutInflater().inflate(ids.get(position), null, false));
            } catch (RuntimeException e) {
                setTitle(names.get(position) + " : " + e.getMessage());
            }
        });
        setContentView(list);
    }

    @Override
    protected boolean executeOnBackPressed() {
        // While a layout is shown the list has no parent, so back puts the list again and consumes
        // the press; from the list, back goes on as usual.
        if (list.getParent() == null) {
            setContentView(list);
            return true;
        }
        return false;
    }
}
