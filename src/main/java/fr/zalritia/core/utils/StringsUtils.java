/*
 * Static string and number helpers for Android views and fixed-width text. Each method stands
 * alone and no state is shared, apart from the constant table read by the nested RemoveAccents
 * class. Amounts move between BigDecimal and an integer string of hundredths through
 * formatBigDecimalToStringNF and formatStringNFToBigDecimal. centerText, fill and padLeftZeros
 * build padded column text, and the remaining helpers test or pick strings, with isStr and
 * getFirstNotBlank also treating the text "null" as absent.
 */
package fr.zalritia.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.InputFilter;
import android.widget.EditText;

import fr.zalritia.core.storage.AppFileStorage;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StringsUtils {

    public static void setMaxLength(EditText text, int maxLength){
        InputFilter[] lengthFilter = text.getFilters();
        for (int i = 0; i < lengthFilter.length; i++) {
            if (lengthFilter[i] instanceof InputFilter.LengthFilter) {
                // Only the first LengthFilter found is replaced, and the method returns here
                // without calling setFilters.
                lengthFilter[i] = new InputFilter.LengthFilter(maxLength);
                return;
            }
        }
        // if the original does not have a LengthFilter, we add it
        InputFilter[] filters = new InputFilter[lengthFilter.length+1];
        // Existing filters keep their order and the length limit goes last, so a view with no
        // filters ends up with just this one.
        System.arraycopy(lengthFilter, 0, filters, 0, lengthFilter.length);
        filters[lengthFilter.length] = new InputFilter.LengthFilter(maxLength);
        text.setFilters(filters);
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label is not a string resource, so the raw nonLocalizedLabel is
        // used instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }


    public static String formatBigDecimalToStringNF(BigDecimal bigDecimal){
        // Converts to hundredths, rounding toward negative infinity: 12.349 becomes 1234.9 and
        // then "1234", while -1.005 becomes -100.5 and then "-101".
        return bigDecimal.multiply(new BigDecimal(100)).setScale(0, RoundingMode.FLOOR).toPlainString();
    }

    public static BigDecimal formatStringNFToBigDecimal(String numberStringNF){
        // Reverses the above: "1234" divided by 100 at scale 2 gives 12.34, and an input that
        // already has decimals is floored, as "1234.5" gives 12.34.
        return GetterUtil.getBigDecimal(numberStringNF).divide(new BigDecimal(100), 2, RoundingMode.FLOOR);
    }

    public static String trimAfter(String str) {
        int current, last;
        // Walks back from the end over every char with code 32 or lower (space and control
        // characters), so "ab \t\n" becomes "ab" and an all-blank string becomes "".
        for (current = str.length(); current > 0 && str.charAt(current - 1) <= 32; current--) ;
        last = current;
        return current < str.length() ? str.substring(0, last) : str;
    }

    public static String formatStringNF(String originString){
        // Removes every CR and LF, then appends a single LF, so "a\r\nb" becomes "ab\n".
        return originString.replaceAll("[\n\r]", "")+"\n";
    }

    public static String removeSigns(String input) {
        // The "+" and "*" patterns are escaped because replaceAll takes regular expressions.
        return input.replaceAll("-", "").replaceAll("_", "").replaceAll(" ", "").replaceAll(":", "").replaceAll("\\+", "").replaceAll("\\*", "").replaceAll("/", "").replaceAll("''", "");
    }

    public static String centerText(String _txt, int nbCols) {

        String separateur = "";
        String colsRemplis = "";
        String txt = _txt;
        // Full chunks of nbCols chars each get a trailing newline and are stripped of accents. A
        // text whose length equals nbCols skips this loop.
        while (txt.length() > nbCols) {
            colsRemplis = txt.substring(0, nbCols);
            colsRemplis = StringUtils.stripAccents(colsRemplis);
            separateur += colsRemplis + "\n";
            txt = txt.substring(nbCols);
        }
        // The last piece, 1 to nbCols chars long, is centered but not stripped of accents and gets
        // no newline.
        if (txt.length() > 0) {
            int modulo = nbCols - txt.length();
            // For nbCols 10 and "abc", the 7 spare columns give 3 leading spaces and 4 trailing
            // ones, so an odd spare column goes to the right.
            int nbDeb = (int) Math.floor(modulo / 2);
            for (int i = 0; i < nbDeb; i++) {
                separateur += " ";
            }
            separateur += txt;
            int nbFin = nbCols - txt.length() - nbDeb;
            for (int i = 0; i < nbFin; i++) {
                separateur += " ";
            }
        }
        return separateur;
    }

    public static String padLeftZeros(String inputString, int length) {
        // Never truncates: input that is already long enough is returned as is, and "42" with
        // length 5 gives "00042".
        if (inputString.length() >= length) {
            return inputString;
        }
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length - inputString.length()) {
            sb.append('0');
        }
        sb.append(inputString);

        return sb.toString();
    }

    public static boolean isLike(String field, String search){
        if(field==null||search==null){
            return false;
        }
        // The match ignores case, and Pattern.quote keeps any regex characters in search literal.
        return field.toLowerCase().matches("(.*)"+Pattern.quote(search.toLowerCase())+"(.*)");
    }

    public static String firstNotBlank(String... strings){
        // Returns null for a null array, for no arguments, and when every string is blank.
        if(strings==null||strings.length==0){
            return null;
        }
        for (String str: strings) {
            if(StringUtils.isNotBlank(str)){
                return str;
            }
        }
        return null;
    }

    /**
     * @return le texte en remplaçant à gauche ou à droite en se basant sur la taille de padding
     * */
    public static String fill(Object origin, String padding, int length, boolean isPadLeft){
        String finalPadding = "";
        String finalOrigin = (origin == null ? "" : origin).toString();
        // The padding string is added once per missing char, so padding longer than one char
        // overshoots: fill(7, "ab", 3, true) gives "abab7". Nothing is added or cut when origin is
        // already long enough.
        int nbSup = length - finalOrigin.length();
        for (int i = 0; i < nbSup; i++) {
            finalPadding += padding;
        }
        return (isPadLeft ? finalPadding + finalOrigin : finalOrigin + finalPadding);
    }

    public static boolean startsWith(String origin, String... prefixes){
        // A blank origin fails at once, and null prefixes are skipped.
        if(StringUtils.isBlank(origin))return false;
        for (String prefix : prefixes) {
            if(prefix==null)continue;
            if(origin.startsWith(prefix))return true;
        }
        return false;
    }

    public static String doubleQuoteEncapsulate(String str) {
        return "\"" + str + "\"";
    }


    public static String capitalizeFirstLetter(String str) {
        if(str==null || str.length()==0){
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static boolean isStr(String value) {
        return StringUtils.isNotBlank(value) && !StringUtils.equalsIgnoreCase("null", value);
    }

    public static String capitalize(String str) {
        // Unlike capitalizeFirstLetter, null and whitespace-only input give "" instead of being
        // returned unchanged.
        if (StringUtils.isBlank(str)) {
            return "";
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    public static String removeAccents(String str) {
        var regex = "[^\\p{ASCII}]";
        // NFD splits accented letters into a base letter and combining marks. Dropping every
        // non-ASCII char then removes the marks along with all other non-ASCII chars, so "é"
        // becomes "e" and "€" vanishes.
        var normalize = Normalizer.normalize(str, Normalizer.Form.NFD);

        return normalize.replaceAll(regex, "");
    }

    /**
     * Maps each char from U+00C0 to U+017F through a table indexed by code minus 0xC0 and leaves
     * other chars unchanged. Unlike removeAccents, each char maps to exactly one char, so the
     * length is kept until the euro sign is expanded.
     */
    public static class RemoveAccents {

        private static final String tab00c0 = "AAAAAAACEEEEIIIIDNOOOOO×ØUUUUYIßaaaaaaaceeeeiiiiðnooooo÷øuuuuyþy"
                + "AaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiJjJjKkkLlLlLlLlLlNnNnNnnNnO"
                + "oOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzF";

        public static String start(String accentedText) {
            char[] tabChar = new char[accentedText.length()];
            for (int i = 0; i < accentedText.length(); i++) {
                int codepoint = accentedText.charAt(i);
                if (codepoint >= 0x00c0 && codepoint <= 0x017f) {
                    char replacement = tab00c0.charAt(codepoint - 0x00c0);
                    codepoint = replacement;
                }
                tabChar[i] = (char) codepoint;
            }
            // The euro sign lies outside the table's range, so it is replaced after the mapping.
            return new String(tabChar).replaceAll("€", "EUR");
        }

    }

    public static String getFirstNotBlank(String... possibleStrings) {
        for (String possibleString : possibleStrings) {
            // Unlike firstNotBlank, this also skips the exact, case-sensitive string "null".
            if (StringUtils.isNotBlank(possibleString) && !possibleString.equals("null")) {
                return possibleString;
            }
        }
        return null;
    }

    public static class VerificationProcess {
        public static void start(Context context) {
            // test add file to device external storage
            Class<? extends Context> contextClass = context.getClass();
            // The resource name is relative, so it is looked up next to the context's runtime
            // class. The stream is then written to TEST.txt in the app's external folder.
            InputStream stringsXliff = contextClass.getResourceAsStream("values/strings.xml");
            FileUtils.moveFileTo(stringsXliff, AppFileStorage.getAppExternalFolderPath() + "/TEST.txt");

            // test get a file from device external storage
            File inputDOC1 = new File(AppFileStorage.getAppExternalFolderPath(), "/DOC.txt");
            FileUtils.getFileContent(inputDOC1);
        }
    }
}
