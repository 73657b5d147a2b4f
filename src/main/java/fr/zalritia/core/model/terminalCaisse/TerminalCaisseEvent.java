package fr.zalritia.core.model.terminalCaisse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;

/**
 * Tells the back office the state of the terminal (caisse_state: 1 open, -1 closed) each time it
 * is set, with the drawer in use and the time.
 */
public class TerminalCaisseEvent extends LMBEventMaker.Evt {
    public static final String EVT_NAME = "terminal_caisse_etat";

    private final Map<String, Object> params = new HashMap<>();

    private TerminalCaisseEvent() {
        super(EVT_NAME);
        params.put("caisse_state", RoverCashVariableInstance.CAISSE_STATE.get());
        params.put("date", LMBDateFormatters.getFormatterForRequest().format(new Date()));
        TerminalCaisseHolder holder = TerminalCaisseHolder.getInstance();
        params.put("id_tiroir_caisse", holder.hasTiroir() && holder.getTiroirCaisse() != null ? holder.getTiroirCaisse().getKeyValue() : -1L);
    }

    /** Queues the event for the back office. */
    public static void create() {
        try {
            new LMBEvent(LMBEvent.Type.CUSTOM, new TerminalCaisseEvent()).save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public Map<String, Object> getMapForEDI() {
        return params;
    }
}
