package com.alnolix.fr.jc3api.json;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.HashMap;

import org.apache.log4j.Logger;

/** A JSON callback sent by the terminal during an operation. */
public abstract class JsonCallback extends JsonMessage {
	@Override
	public JsonMessageTypes getMessageType() {
		return JsonMessageTypes.CALLBACK;
	}

	/**
	 * Answers a GetString whose text is a JSON callback (menu or discount) through the extended
	 * callbacks: the chosen option id, or the discount response, goes into valueBuffer and the
	 * key into status[0]. False when the text is no JSON callback or the callbacks are not
	 * extended.
	 */
	public static boolean processJsonGetString(StringBuffer valueBuffer, int length, String text, int[] status,
			JC3ApiInterface.JC3ApiCallbacks callbacks, Logger logger) {
		if (valueBuffer == null || text == null || !text.trim().startsWith("{") || status == null || status.length != 1
				|| !JC3ApiUtils.isCallbacksExtended(callbacks))
			return false;
		JsonCallback callback = JsonParser.parseJsonCallback(text.trim(), logger);
		if (callback == null)
			return false;
		status[0] = 65;
		Object ret = null;
		if (callback instanceof JsonCallbackMenu) {
			JsonCallbackMenu.Menu menu = ((JsonCallbackMenu) callback).getMenu();
			JsonCallbackMenuOption[] options = menu.getOptions() == null ? new JsonCallbackMenuOption[0] : menu.getOptions();
			int[] keys = new int[options.length];
			String[] entries = new String[options.length];
			for (int i = 0; i < options.length; i++) {
				keys[i] = i;
				entries[i] = options[i].getLabel();
			}
			IntBuffer choice = IntBuffer.allocate(1);
			choice.put(0, -1);
			ret = JC3ApiUtils.invokeCallbacksExtended(callbacks, JC3ApiInterface.JC3ApiCallbacksExtMethods.getMenu(),
					new Object[] { choice, menu.getUsage(), menu.getEntryId(), keys, entries }, logger);
			if (ret instanceof Integer)
				status[0] = (Integer) ret;
			if (status[0] == 18 && choice.get(0) >= 0 && choice.get(0) < options.length)
				valueBuffer.append(options[choice.get(0)].getId());
		} else if (callback instanceof JsonCallbackDiscount) {
			LongBuffer amount = LongBuffer.allocate(1);
			amount.put(0, -1);
			HashMap<String, String> info = new HashMap<String, String>();
			if (((JsonCallbackDiscount) callback).getDiscountAllocation() != null)
				info.putAll(((JsonCallbackDiscount) callback).getDiscountAllocation());
			ret = JC3ApiUtils.invokeCallbacksExtended(callbacks, JC3ApiInterface.JC3ApiCallbacksExtMethods.getDiscount(),
					new Object[] { amount, info }, logger);
			if (ret instanceof Integer)
				status[0] = (Integer) ret;
			if (status[0] == 18 && amount.get(0) >= 0)
				valueBuffer.append(new JsonBuilder(null).buildJsonCallbackDiscountResponse(JC3ApiUtils.formatN12l(amount.get(0))));
		} else {
			return false;
		}
		return true;
	}
}
