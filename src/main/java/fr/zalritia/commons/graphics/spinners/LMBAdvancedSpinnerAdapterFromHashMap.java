/*
 * Shows rows of key/value maps, each written with String.format from the values of the given keys,
 * in key order. There is no title row, so row i sits at position i.
 */
package fr.zalritia.commons.graphics.spinners;

import java.util.List;
import java.util.Map;

/** Spinner of query rows, each written with the format filled by the values of the given keys. */
public class LMBAdvancedSpinnerAdapterFromHashMap extends LMBAdvancedSpinnerAdapter<Map<String, Object>> {

    public LMBAdvancedSpinnerAdapterFromHashMap(List<? extends Map<String, Object>> rows, final String format, final List<String> keys) {
        super((List<Map<String, Object>>) rows);
        setSpinnerDataDisplayer(new StdSpinnerDataDisplayer<Map<String, Object>>() {
            @Override
            public String dataToString(Map<String, Object> row) {
                Object[] values = new Object[keys.size()];
                for (int i = 0; i < values.length; i++) {
                    Object value = row.get(keys.get(i));
                    // A missing or null value prints as an empty string: format "%s - %s", keys
                    // [code, name] and row {code=A1} give "A1 - ".
                    values[i] = value == null ? "" : value;
                }
                return String.format(format, values);
            }
        });
    }
}
