package fr.zalritia.commons.graphics.searchComponants;

/** A search bar: typed searches and scanned codes go to its SearchListener. */
public interface SearchBarComponant {

    interface SearchListener {
        void executeSearch(String query);

        /** A code read by the scanner; false when it was not used (it is then put in the field). */
        boolean onBarCodeScanned(String codeScanned);
    }

    void setHint(String hint);
}
