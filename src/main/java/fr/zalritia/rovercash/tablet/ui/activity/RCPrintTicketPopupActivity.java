/*
 * Print popup that adds a gift-ticket option ahead of the standard ticket when the document is a
 * sale. Choosing that option logs the click and swaps the popup's fragment area to a gift-ticket
 * fragment, built once for the document and reused on later clicks.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.view.View;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.popup.print.OptionPrint;
import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.print.PrintTicketCadeauFragment;

import java.util.ArrayList;
import java.util.List;

public class RCPrintTicketPopupActivity extends PrintTicketPopupActivity {

    private PrintTicketCadeauFragment printTicketCadeauFragment;

    @Override
    protected List<OptionPrint> getLstOptionPrint() {
        List<OptionPrint> options = new ArrayList<>();
        // Other document types get only the standard ticket option.
        if(document instanceof LMBVente){
            options.add(getOptionTicketCadeau());
        }
        options.add(getOptionTicket());
        return options;
    }

    private OptionPrint getOptionTicketCadeau(){
        return new OptionPrint(getLayoutInflater(), ContextCompat.getDrawable(this, R.drawable.gift_box), CommonsCore.getResourceString(this, R.string.ticket_cadeau), new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.PUPUP_IMPRESSION_TICKET_DE_CADEAU);
                // Created lazily, so repeated clicks show the same fragment instance.
                if(printTicketCadeauFragment == null){
                    printTicketCadeauFragment = new PrintTicketCadeauFragment(document);
                }
                fragmentManager.beginTransaction().replace(R.id.fragment_zone, printTicketCadeauFragment).commit();
            }
        });
    }
}
