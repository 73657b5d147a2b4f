/*
 * Holds the SQL verb text for each way of writing imported rows, returned by getText.
 */
package fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new;

public class ImportDataFromCSVProcess {

	public enum InsertMethod{
		INSERT_OR_IGNORE("INSERT OR IGNORE"),
		INSERT_OR_REPLACE("REPLACE"),
		DELETE("DELETE");

		private String text = "";
		InsertMethod(String text){
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
	
}
