/*
 * Prints free text as a job. initJsonWrapper creates a wrapper with version and id -1 and the
 * content type GIE, then runs the before-hook, the text rows and the after-hook in that order, and
 * closes with a cut and the end marker. Subclasses place extra content by overriding the two
 * hooks.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.utils.ColLine;

import java.util.concurrent.atomic.AtomicReference;

public class LMBStringWrapper extends LMBWrapper{

    protected String toPrint = "";

    public LMBStringWrapper(String toPrint){
        this.toPrint = toPrint;
    }

    @Override
    public void initJsonWrapper(Context context) {
        jsonWrapper = new JsonWrapper(-1, -1, "GIE");
        printAdditionnalContentBefore();
        printString();
        printAdditionnalContentAfter();
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    @Override
    public String getRefDoc() {
        return "";
    }

    private void printString(){
        AtomicReference<String> toPrint = new AtomicReference<>("");
        toPrint.set(this.toPrint);
        // Splitting on "\n" drops trailing empty strings, so "A\nB\n" yields two rows. A row whose
        // construction throws NullPointerException is logged as a warning and skipped.
        String array[] = toPrint.get().split("\n");
        for (String str : array) {
            try {
                jsonWrapper.addLine(new ColLine(str, JsonWrapperReader.TextAlign.LEFT));
            }catch (NullPointerException e){
                Log_Dev.general.w(LMBStringWrapper.class, "initJsonWrapper", e.getMessage());
            }
        }
    }

    protected void printAdditionnalContentAfter() { }

    protected void printAdditionnalContentBefore() { }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.string;
    }

    @Override
    public long getIdObjet() {
        return 0;
    }
}
