package fr.zalritia.commons.process;

import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.utils.MultiPrintingLine;

import java.util.List;

/**
 * Prints several documents one after the other (each on its printer); the listener is told how
 * each one went. A failure does not stop the following ones.
 */
public class MultiPrintingProcess {

    public interface MultiPrintingListener {
        void onFail(MultiPrintingLine printingLine, String msg);

        void onSuccess(MultiPrintingLine line);
    }

    public static void start(List<MultiPrintingLine> lines, MultiPrintingListener listener) {
        printFrom(lines, 0, listener);
    }

    private static void printFrom(final List<MultiPrintingLine> lines, final int index, final MultiPrintingListener listener) {
        if (index >= lines.size()) {
            return;
        }
        final MultiPrintingLine line = lines.get(index);
        // A line already printed is not printed again.
        if (line.state == MultiPrintingLine.PrintingState.OK) {
            printFrom(lines, index + 1, listener);
            return;
        }
        line.print(new LMBPrintingCallback() {
            @Override
            public void onFailed(String message) {
                listener.onFail(line, message);
                printFrom(lines, index + 1, listener);
            }

            @Override
            public void onDone() {
                listener.onSuccess(line);
                printFrom(lines, index + 1, listener);
            }
        });
    }
}
