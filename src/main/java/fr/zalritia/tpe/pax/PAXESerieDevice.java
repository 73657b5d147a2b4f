/*
 * Represents the PAX E-series terminal built into the device. It reuses the Sylavex device logic
 * and overrides only how the terminal is found, how it is named and tagged in JSON, and how the
 * type is detected at startup. initTerminal lazily takes the first terminal reported by
 * NepClientHelper and keeps it in terminal for later calls.
 */
package fr.zalritia.tpe.pax;

import android.os.Build;

import com.sylavex.common.client.helper.NepClientHelper;
import com.sylavex.common.client.model.ConnectedTerminal;

import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.sylavex.SylavexDevice;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.util.List;

import org.json.JSONObject;

/**
 * Built-in PAX E-series terminal, driven through the Sylavex client.
 */
public class PAXESerieDevice extends SylavexDevice {

    public PAXESerieDevice() {
        deviceName = "PAX";
        setType(PaymentDeviceType.PAXESerie);
        updateName(
                deviceName
        );
    }

    @Override
    public JSONObject toJSON() {
        JSONObject o = super.toJSON();
        Utils.JSONUtils.put(o, "marque_terminal", "PAX");
        Utils.JSONUtils.put(o, "protocole", "E");
        return o;
    }

    @Override
    protected boolean initTerminal() {
        // Once a terminal is cached, later calls return true without querying the connected list
        // again.
        if(terminal == null) {
            List<ConnectedTerminal> testList = NepClientHelper.getConnectedTerminalList(RCTpe.getContext());
            // An empty list means no terminal is reachable; when several are listed, the first one
            // is used.
            if(testList.size() <= 0) {
                return false;
            } else {
                terminal = testList.get(0);
                return true;
            }
        } else {
            return true;
        }
    }

    public static void check() {
        try {
            boolean isPAX = PAXHolder.getINSTANCE().isPAX();
            Log_Dev.d(PAXESerieDevice.class, "check", "Appel de setBuiltIn : isPax = " + isPAX + " model = " + Build.MODEL);
            // Mirror of the A-series check: only models starting with E on a detected PAX device
            // mark this type as built in.
            if (Build.MODEL.startsWith("E") && isPAX) {
                PaymentDeviceType.PAXESerie.setBuiltIn(true, isPAX);
                Log_Dev.i(PAXESerieDevice.class, "check", "Initialisation du terminal PAX, série Exxx");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log_Dev.d(PAXESerieDevice.class, "check", "Erreur lors du check de PAX : " + e.getMessage());
        }
    }

    public static class ConfigMonetiquePaxE {
        public static final String PROTOCOLE = "PAX E";
    }
}
