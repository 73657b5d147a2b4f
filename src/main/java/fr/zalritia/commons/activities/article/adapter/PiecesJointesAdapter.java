/*
 * List adapter that builds one padded TextView per attached file on each getView call. The text is
 * the piece's label, or its file name when the label is blank. A click listener is added only when
 * the piece has a non-blank address, and BrowserOpener then opens that address.
 */
package fr.zalritia.commons.activities.article.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.core.model.articlePiecesJointes.LMBPieces;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;

import java.util.List;
import fr.zalritia.core.interfaces.SimpleBaseAdapter;

/**
 * The files attached to an article (its label, or file name); a tap opens the file's address.
 */
public class PiecesJointesAdapter extends SimpleBaseAdapter<LMBPieces> {

    private final Activity activity;

    public PiecesJointesAdapter(Activity activity, List<LMBPieces> pieces) {
        super(pieces);
        this.activity = activity;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the pieces' key values instead of their positions.
        return items.get(position).getKeyValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = new TextView(activity);
        view.setPadding(16, 24, 16, 24);
        final LMBPieces piece = items.get(position);
        String lib = GetterUtil.getString(piece.getData(LMBPieces.LIB_PIECE));
        // A blank label, including one of whitespace only, falls back to the file name.
        view.setText(StringUtils.isNotBlank(lib) ? lib : GetterUtil.getString(piece.getData(LMBPieces.FICHIER)));
        final String url = GetterUtil.getString(piece.getData(LMBPieces.URL));
        // Pieces without an address get no listener, so tapping them does nothing.
        if (StringUtils.isNotBlank(url)) {
            view.setOnClickListener(v -> BrowserOpener.openToUri(activity, url));
        }
        return view;
    }
}
