/*
 * Starts printing the document queues through the DocQueueBuilder singleton, wrapping the listener
 * in DocQueues. The one-argument form supplies a default duplicate-reason getter built from the
 * listener's context.
 */
package fr.zalritia.commons.process;

import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.utils.DocQueueBuilder;

public class DefautPrintProcess {

    public static void printOnMain(final DocQueueBuilder.DocQueues.DocQueueListener listener){
        printOnMain(listener, new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(listener.getContext()));
    }

    public static void printOnMain(final DocQueueBuilder.DocQueues.DocQueueListener listener, final TicketInfosNF.MotifDuplicataGetter getter){
        DocQueueBuilder.getInstance().build(new DocQueueBuilder.DocQueues(listener), getter);
    }

}
