package fr.zalritia.commons.activities.encaissement.displayDatas;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.graphics.view.fillField.TicketQuantityFillFieldLine;

/**
 * The end-of-sale options of the payment screen, in the given zone: the ticket bloc (print, send,
 * gift ticket, invoice) and the cash drawer bloc.
 */
public class EncaissementOptionLayout {

    private final ViewGroup parent;
    private final Activity activity;
    final PrintBloc printBloc;
    private final TiroirCaisseBloc tiroirCaisseBloc;
    private final List<View> blocs = new ArrayList<>();

    public EncaissementOptionLayout(ViewGroup parent, Activity activity, PrintBloc printBloc, TiroirCaisseBloc tiroirCaisseBloc) {
        // the zone that the screen keeps for them (the phone's encaissement_layout_mail_ticket), else the screen itself
        View zone = parent.findViewById(fr.zalritia.commons.R.id.encaissement_layout_mail_ticket);
        this.parent = zone instanceof ViewGroup ? (ViewGroup) zone : parent;
        this.activity = activity;
        this.printBloc = printBloc;
        this.tiroirCaisseBloc = tiroirCaisseBloc;
        refresh();
    }

    /** The blocs are built again from the current document; the zone's other views stay. */
    public void refresh() {
        for (View bloc : blocs) {
            parent.removeView(bloc);
        }
        blocs.clear();
        blocs.add(printBloc.initBloc(activity));
        printBloc.updateMails();
        if (tiroirCaisseBloc != null) {
            blocs.add(tiroirCaisseBloc.initBloc(activity));
        }
        for (View bloc : blocs) {
            parent.addView(bloc);
        }
    }

    public PrintBloc getPrintBloc() {
        return printBloc;
    }

    public PrintBloc.SendMailTicket getSendMailLine() {
        return printBloc.getSendTicketLine();
    }

    public PrintBloc.PrintTicketLine getPrintTicketLine() {
        return printBloc.getPrintTicketLine();
    }

    public TicketQuantityFillFieldLine printCadeauLine() {
        return printBloc.getTicketCadeauLine();
    }

    public PrintBloc.PrintFactureInfo getPrintFactureInfo() {
        return printBloc.getPrintFactureInfo();
    }
}
