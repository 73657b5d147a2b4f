/*
 * Shows the rows of a CSVFile in a list as a grid with fixed column widths. The constructor
 * measures the longest text of each column, as given by getTxtsLesPlusLongs, in a TextView that is
 * never attached, and stores one pixel width per column. getView then builds each row as a
 * horizontal LinearLayout of bordered cells using those widths. Positions are shifted by one, so
 * the first row of the content is never shown.
 */
package fr.zalritia.commons.graphics.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import fr.zalritia.commons.R;
import fr.zalritia.core.csv.CSVFile;

/**
 * The rows of a CSV file (its first row, the titles, left out) as a grid: each column as wide as
 * its longest text (at most 450 px).
 */
public class CSVListAdapter extends BaseAdapter {

    /**
     * Cap on a column's width in pixels, the added margin included.
     */
    private static final int MAX_WIDTH = 450;

    private final Context context;
    private final List<String[]> contenu;
    private final int[] widthArray;

    public CSVListAdapter(Context context, CSVFile csvFile) {
        this.context = context;
        this.contenu = csvFile.getContenu();
        List<String> longest = csvFile.getTxtsLesPlusLongs();
        widthArray = new int[longest.size()];
        for (int i = 0; i < longest.size(); i++) {
            TextView tv = new TextView(context);
            tv.setText(longest.get(i));
            // measure(0, 0) passes UNSPECIFIED specs, since 0 is that mode with size 0, so the
            // width is the text's own unconstrained width.
            tv.measure(0, 0);
            int width = tv.getMeasuredWidth();
            // Adds 40 px and then caps: a 120 px text gives 160, and a 500 px text gives 450.
            widthArray[i] = Math.min(width + 40, MAX_WIDTH);
        }
    }

    public int[] getWidthArray() {
        return widthArray;
    }

    @Override
    public int getCount() {
        // The first row is skipped, so an empty content and a content holding only the titles both
        // give 0 rows rather than -1.
        return Math.max(0, contenu.size() - 1);
    }

    @Override
    public String[] getItem(int position) {
        // Position 0 maps to the second row of the content.
        return contenu.get(position + 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        String[] cells = getItem(position);
        // Cells past the measured columns are dropped, and a shorter row simply gets fewer cells.
        for (int i = 0; i < cells.length && i < widthArray.length; i++) {
            TextView cell = new TextView(context);
            cell.setWidth(widthArray[i]);
            cell.setPadding(5, 5, 5, 5);
            cell.setBackground(ContextCompat.getDrawable(context, R.drawable.dr_border_grey_solid_white_rectangle));
            cell.setText(cells[i]);
            row.addView(cell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        return row;
    }
}
