package fr.zalritia.core.model.terminalCaisse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.GetResponse;

/**
 * Closing of the terminal on the back office (the terminal is taken out of service): queues the
 * terminal.cloture message; the answer is whether it could be queued.
 */
public class ClotureTerminal extends LMBEventMaker.Evt {
    public static final String EVT_NAME = "terminal.cloture";

    private final Map<String, Object> params = new HashMap<>();

    private ClotureTerminal() {
        super(EVT_NAME);
        params.put("date_cloture", LMBDateFormatters.getFormatterForRequest().format(new Date()));
    }

    public static void sendCloture(GetResponse<Boolean> response) {
        boolean ok;
        try {
            new LMBEvent(LMBEvent.Type.CUSTOM, new ClotureTerminal()).save();
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        if (response != null) {
            response.onResponse(ok);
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
