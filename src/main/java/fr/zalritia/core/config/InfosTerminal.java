/*
 * Builds the terminal's info event and queues it as an UPDATE for the back office, only while the
 * active profile is LMB. The event carries the terminal id, device name and version, plus the
 * current vendor key when a vendor is logged in.
 */
package fr.zalritia.core.config;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.profile.ProfileHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Informations du terminal (appareil, version, vendeur connecté) envoyées au back office à chaque
 * connexion d'un vendeur sur un profil synchronisé.
 */
public class InfosTerminal extends LMBEventMaker.Evt {

	public static final String EVT_NAME = "infos_terminal";

	public InfosTerminal() {
		super(EVT_NAME);
	}

	public static void sendToLmb() {
		if (ProfileHolder.isActiveProfileLMB()) {
			ConnecteurManager.queueIn(new InfosTerminal(), LMBEvent.Type.UPDATE);
		}
	}

	@Override
	public Map<String, Object> getMapForEDI() {
		// A new map is built on each call, so the values are read again every time.
		Map<String, Object> map = new HashMap<>();
		map.put("id_terminal", RoverCashVariableInstance.ID_TERMINAL.get());
		map.put("device", CommonsCore.getDeviceName());
		map.put("version", CommonsCore.getRoverCashVersion());
		if (VendeurHolder.getInstance().getCurrent() != null) {
			map.put("id_vendeur", VendeurHolder.getInstance().getCurrent().getKeyValue());
		}
		return map;
	}

	@Override
	public Map<String, Object> getParams() {
		// Params and EDI payload carry the same keys.
		return getMapForEDI();
	}
}
