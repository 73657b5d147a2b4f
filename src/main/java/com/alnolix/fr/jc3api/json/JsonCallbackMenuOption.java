/*
 * One menu option: the label is what the POS is offered, and the id is what goes back when the
 * option is chosen.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/** An entry of a callback menu. */
public class JsonCallbackMenuOption {
	@SerializedName("id")
	private String id;

	@SerializedName("label")
	private String label;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
