package fr.zalritia.commons.activities.popup.serial;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.utils.SerialNumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * State of PopupEditSerials: the serials chosen for the line (starting from those it holds), the
 * serials of the article in stock that can still be chosen, and the search among them. The count
 * of chosen serials is sent to the quantity observer on every change. Nothing is written to the
 * line before validate.
 */
public class PopupSerialViewModel {

    private final LMBDocLineVente docline;
    private final LMBArticle article;
    private final List<String> selectedSerials;
    /** In-stock serials with the stock they belong to, in serial order. */
    private final Map<String, Long> stockSerials = new LinkedHashMap<>();
    private final QteObservable qteObservable = new QteObservable();

    private SelectedSerialAdapter numAdapter;
    private SearchSerialAdapter searchAdapter;
    private String lastSearch = "";

    public PopupSerialViewModel(LMBDocLineVente docline, LMBArticle article) {
        this.docline = docline;
        this.article = article;
        this.selectedSerials = new ArrayList<>(docline.getSerialsString());
        LMBVente vente = docline.getDocument() instanceof LMBVente ? (LMBVente) docline.getDocument() : null;
        for (SerialNumberUtils.EditSerialHolder holder : SerialNumberUtils.getQtySerialsBeforeChangeByStockSNForVente(vente, docline)) {
            if (holder.qteEnStock != null && holder.qteEnStock.compareTo(BigDecimal.ZERO) > 0) {
                stockSerials.put(holder.sn, holder.idStock);
            }
        }
    }

    public void setQteObserver(Observer observer) {
        qteObservable.addObserver(observer);
        notifyQte();
    }

    public int getSizeSelectedSerials() {
        return selectedSerials.size();
    }

    public void addSelectedSerial(String serial) {
        selectedSerials.add(serial);
        if (numAdapter != null) {
            numAdapter.notifyDataSetChanged();
        }
        notifyQte();
    }

    /** Called once the chosen list lost a serial (through its remove button). */
    public void removeSerial() {
        notifyQte();
    }

    public void initNumAdapter(PopupEditSerials.ItemRemovedListener listener) {
        numAdapter = new SelectedSerialAdapter(listener);
    }

    public RecyclerView.Adapter<?> getNumAdapter() {
        return numAdapter;
    }

    public void initSearchAdapter(SearchSerialAdapter.OnClickItem onClickItem) {
        searchAdapter = new SearchSerialAdapter(searchFilteredSerialTerms(""), onClickItem);
    }

    public SearchSerialAdapter getSearchAdapter() {
        return searchAdapter;
    }

    /**
     * The in-stock serials containing the text (ignoring case) that are not chosen yet, as many
     * times as the line could still take them.
     */
    public List<String> searchFilteredSerialTerms(String search) {
        lastSearch = search == null ? "" : search;
        String term = lastSearch.trim().toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String serial : stockSerials.keySet()) {
            if (!selectedSerials.contains(serial) && (term.isEmpty() || serial.toLowerCase(Locale.ROOT).contains(term))) {
                result.add(serial);
            }
        }
        return result;
    }

    public void updateSearchSerials(List<String> serials) {
        if (searchAdapter != null) {
            searchAdapter.setSerials(serials);
        }
    }

    public void removeFromSearch(String serial) {
        if (searchAdapter != null) {
            List<String> serials = new ArrayList<>(searchAdapter.getSerials());
            serials.remove(serial);
            searchAdapter.setSerials(serials);
        }
    }

    /** Scan with the camera; the code comes back to listener as from a scanner. */
    public void scanBarCode(Activity activity, View view, BarCodeListener listener) {
        ScannerUtils.startCamera(activity, listener);
    }

    /**
     * Writes the chosen serials to the line. Refused when more are chosen than the line quantity,
     * or fewer when the article requires its serial numbers.
     */
    public boolean validate() {
        int quantite = docline.getQuantity().intValue();
        if (selectedSerials.size() > quantite || (article.getGestionSNObligatoire() && selectedSerials.size() < quantite)) {
            return false;
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String serial : selectedSerials) {
            Integer count = counts.get(serial);
            counts.put(serial, count == null ? 1 : count + 1);
        }
        // Serials the line held and no longer has go to zero; the others get their new count.
        for (String old : new ArrayList<>(docline.getSerialsString())) {
            if (!counts.containsKey(old)) {
                docline.changeSerialQuantity(holder(old, BigDecimal.ZERO));
            }
        }
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            docline.changeSerialQuantity(holder(entry.getKey(), BigDecimal.valueOf(entry.getValue())));
        }
        return true;
    }

    private SerialNumberUtils.EditSerialHolder holder(String serial, BigDecimal qteAfter) {
        Long idStock = stockSerials.get(serial);
        return new SerialNumberUtils.EditSerialHolder(0, BigDecimal.ZERO, qteAfter, BigDecimal.ZERO, serial, "",
                idStock != null ? idStock : StocksHolder.getIdStock());
    }

    private void notifyQte() {
        qteObservable.changed(selectedSerials.size());
    }

    private static class QteObservable extends Observable {
        void changed(int count) {
            setChanged();
            notifyObservers(count);
        }
    }

    /** The chosen serials, each with a button taking it out of the choice. */
    private class SelectedSerialAdapter extends RecyclerView.Adapter<SelectedSerialAdapter.Holder> {

        private final PopupEditSerials.ItemRemovedListener listener;

        SelectedSerialAdapter(PopupEditSerials.ItemRemovedListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View text = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, row, false);
            text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(text);
            TextView remove = new TextView(parent.getContext());
            remove.setText("✕");
            remove.setPadding(24, 24, 24, 24);
            row.addView(remove);
            return new Holder(row, (TextView) text.findViewById(android.R.id.text1), remove);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.text.setText(selectedSerials.get(position));
            holder.remove.setOnClickListener(v -> {
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    selectedSerials.remove(index);
                    notifyItemRemoved(index);
                    if (listener != null) {
                        listener.onItemRemoved();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return selectedSerials.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView text;
            final TextView remove;

            Holder(View itemView, TextView text, TextView remove) {
                super(itemView);
                this.text = text;
                this.remove = remove;
            }
        }
    }
}
