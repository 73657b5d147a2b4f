/*
 * Menu callback parsed from the terminal's JSON, whose menu element carries a usage, an entry ID
 * and an option array. JsonCallback.processJsonGetString offers the option labels to the POS by
 * index and returns the chosen option's id.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/** Callback asking the POS to choose in a menu. */
public class JsonCallbackMenu extends JsonCallback {

	/** The "menu" element. */
	public static class Menu {
		@SerializedName("usage")
		private String usage;

		@SerializedName("entryId")
		private String entryId;

		/**
		 * This may be null in parsed JSON, and processJsonGetString then treats the menu as having
		 * no options.
		 */
		@SerializedName("options")
		private JsonCallbackMenuOption[] options;

		public String getUsage() {
			return usage;
		}

		public void setUsage(String usage) {
			this.usage = usage;
		}

		public String getEntryId() {
			return entryId;
		}

		public void setEntryId(String entryId) {
			this.entryId = entryId;
		}

		public JsonCallbackMenuOption[] getOptions() {
			return options;
		}

		public void setOptions(JsonCallbackMenuOption[] options) {
			this.options = options;
		}

	}

	@SerializedName("menu")
	private Menu menu;

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	/**
	 * Builds the menu element at once, so getMenu is not null on objects made this way.
	 */
	public JsonCallbackMenu(String usage, String entryId, JsonCallbackMenuOption[] options) {
		menu = new Menu();
		menu.setUsage(usage);
		menu.setEntryId(entryId);
		menu.setOptions(options);
	}
}
