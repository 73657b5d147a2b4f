/*
 * Epson line display built without a ticket printer, which always connects to a fixed network
 * target instead of asking a printer for one.
 */
package fr.zalritia.core.printer.displayer;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.linedisplay.LineDisplay;

public class LMBAuresDisplayer extends LMBEpsonDisplayer {

    public LMBAuresDisplayer() {
        // The printer is null, so the parent's connect would fail on printer.getTarget(); this is
        // why connect is overridden below.
        super(null);
    }

    @Override
    public void connect(StringBuilder debugInfo) throws Epos2Exception {
        try{
            String target = "TCP:192.168.192.168[local_display]";
            debugInfo.append("\n- connect to target " + target);
            mLineDisplay.connect(target, LineDisplay.PARAM_DEFAULT);
        } catch (Exception e) {
            debugInfo.append("\n- connect to target KO : " + e.getMessage());
        }

    }
}
