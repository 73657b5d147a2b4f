/*
 * Shows a print-ticket options popup for one document. onCreateView inflates the tablet or phone
 * layout, and onViewCreated titles it with the document's label, barcode and tax-inclusive amount,
 * then adds one view per print option under the title. The document and option list come from the
 * two-argument constructor. The no-argument constructor leaves both null, so no view is created.
 */
package fr.zalritia.commons.popup.print;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.zalritia.commons.R;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;

import java.util.List;

public class PrintTicketOptionsFragment extends Fragment {

    private final LMDocument document;
    private final List<OptionPrint> optionPrintList;

    public PrintTicketOptionsFragment(LMDocument document, List<OptionPrint> optionPrintList) {
        this.document = document;
        this.optionPrintList = optionPrintList;
    }

    /**
     * Used by the system when it re-creates the fragment (rotation, process restore): it has no
     * document and shows nothing until the activity, which reloads the document, replaces it.
     */
    public PrintTicketOptionsFragment() {
        this(null, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning no view means the fragment manager skips onViewCreated, which reads document
        // and optionPrintList without null checks.
        if (document == null) return null;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(CommonsCore.isTabMode() ? R.layout.layout_print_ticket_options : R.layout.p_layout_print_ticket_options, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Sales documents get a fixed resource label; every other document supplies its own label.
        String label = document instanceof LMBVente ?
                CommonsCore.getResourceString(getActivity(), R.string.label_doc_display_vente) :
                document.getDisplayableLabel();
        String refDoc = document.getCodeBarre();
        String montantDoc = LMBPriceDisplay.getDisplayablePrice(document.getMontantTTC(), true);
        String titre = CommonsCore.getResourceString(getActivity(), R.string.doc_number_amount, label, refDoc, montantDoc);

        ((TextView) view.findViewById(R.id.txt_title)).setText(titre);

        // The close cross logs the click, hides the keyboard and then finishes the whole hosting
        // activity, not just this fragment.
        view.findViewById(R.id.img_cross).setOnClickListener(v -> {
                Log_User.logClick(Log_User.Element.POPUP_CHOIX_TYPE_TICKET_CROSS);
                KeyboardUtils.hideKeyboard(getActivity(), v);
                getActivity().finish();
        });

        LinearLayout layout_options = view.findViewById(R.id.layout_options);
        // Option views are appended in list order, and each receives the container as its parent
        // for layout parameters.
        for ( OptionPrint optionPrint : optionPrintList){
            layout_options.addView(optionPrint.generateView(layout_options));
        }
    }
}
