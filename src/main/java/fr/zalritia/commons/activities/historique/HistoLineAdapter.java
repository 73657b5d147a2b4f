package fr.zalritia.commons.activities.historique;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.R;

import org.apache.commons.lang3.StringUtils;

import java.util.List;
import fr.zalritia.core.interfaces.SimpleBaseAdapter;

/**
 * The rows of the sales history, one history_line view each: the time and the columns of the row;
 * its action and assistance zones stay folded until the row is tapped.
 */
public class HistoLineAdapter extends SimpleBaseAdapter<HistoLine> {

    private final LayoutInflater inflater;
    private final HistoQueryManager queryManager;

    public HistoLineAdapter(List<HistoLine> lines, LayoutInflater inflater, HistoQueryManager queryManager) {
        super(lines);
        this.inflater = inflater;
        this.queryManager = queryManager;
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).idDoc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row each time: the action zone of a row keeps its own state.
        View view = inflater.inflate(R.layout.histo_line, parent, false);
        HistoLine line = items.get(position);
        ((TextView) view.findViewById(R.id.col_start)).setText(line.time);
        ((TextView) view.findViewById(R.id.col_left)).setText(StringUtils.isNotBlank(line.time) ? line.leftTxt.replace(line.time, "").trim() : line.leftTxt);
        setOptional(view.findViewById(R.id.col_mid_left), line.midLeftTxt);
        setOptional(view.findViewById(R.id.col_mid), line.mid);
        ((TextView) view.findViewById(R.id.col_mid_right)).setText(line.midRightTxt);
        ((TextView) view.findViewById(R.id.col_right)).setText(line.rightTxt);
        return view;
    }

    private static void setOptional(View view, String text) {
        ((TextView) view).setText(text);
        view.setVisibility(StringUtils.isNotBlank(text) ? View.VISIBLE : View.GONE);
    }
}
