/*
 * Plain data holders for popups: every kind carries a title and a message, Message adds a Runnable
 * for when it is done, and YesNo adds button text ints, a cancellable flag defaulting to true and
 * a Boolean response listener.
 */
package fr.zalritia.core;

public class PopupDatas {
	public static abstract class Popup {
		public String title;
		public String message;

		public Popup(String title, String message) {
			this.title = title;
			this.message = message;
		}
	}


	public static class Message extends Popup {
		public Runnable onDone;

		public Message(String title, String message, Runnable onDone) {
			super(title, message);
			this.onDone = (onDone);
		}
	}


	public static class YesNo extends Popup {

		public int yesTxt;
		/**
		 * Defaults to -1, while yesTxt starts at 0.
		 */
		public int noTxt = -1;
		public boolean cancellable = true;

		public GetResponse<Boolean> listener;

		public YesNo(String title, String message, GetResponse<Boolean> listener) {
			super(title, message);
			this.listener = listener;
		}
	}
}
