/*
 * Static entry points for printing. `printDoc` selects a printer through `SelectPrinterProcess`
 * and prints one document. The `printQueue` overloads wrap a `Runnable` or an `OrderSendListener`
 * into a queue listener, and every path ends in the last overload, which builds the print queue
 * through the `DocQueueBuilder` singleton.
 */
package fr.zalritia.commons.process;

import android.app.Activity;
import android.content.Context;

import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.DocQueueBuilder;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;

public class EasyPrintingProcess {

	public interface OrderSendListener{
		Context getContext();
		void onFailed();
		void orderSend();
		void onDone();
		void noPrinter();
	}


	public static void printDoc(final Activity activity, final LMDocument doc, final OrderSendListener listener){
		new SelectPrinterProcess(activity, new SelectPrinterProcess.OnPrinterSelectedListener() {
			@Override
			public void onPrinterSelected(LMBAbstractTicketPrinter printer) {
				// A null printer means no usable printer exists; `orderSend` fires as soon as
				// `Print` returns, with no completion callback passed.
				if(printer != null) {
					RCSinglePrinterManager.Print(printer, DocumentWrapper.createDocumentWrapper(doc, LMBImpression.TypeImpressions.impression, true, new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(activity)), null);
					listener.orderSend();
				}else{
					listener.noPrinter();
				}
			}
		});
	}

	public static void printQueue(final Context context){
		printQueue(context, null);
	}

	public static void printQueue(final Context context, final Runnable ok){
		printQueue(new DocQueueBuilder.DocQueues.DocQueueListener() {
			@Override
			public Context getContext() {
				return context;
			}

			@Override
			public void onFailed() {
				// Failure is routed to `onDone` so `ok` runs on both success and failure; it is
				// not run when no printer is found.
				onDone();
			}

			@Override
			public void onDone() {
				if (ok != null) {
					ok.run();
				}
			}

			@Override
			public void noPrinter() {

			}

			@Override
			public void beforePrint() {

			}

			@Override
			public void orderSend() {

			}
		});
	}


	public static void printQueue(final OrderSendListener listener){
		printQueue(new DocQueueBuilder.DocQueues.DocQueueListener() {
			@Override
			public Context getContext() {
				return listener.getContext();
			}

			@Override
			public void onFailed() {
				listener.onFailed();
			}

			@Override
			public void beforePrint() {
			}

			@Override
			public void orderSend() {
				listener.orderSend();
			}

			@Override
			public void onDone() {
				listener.onDone();
			}

			@Override
			public void noPrinter() {
				listener.noPrinter();
			}
		});
	}


	public static void printQueue(final DocQueueBuilder.DocQueues.DocQueueListener listener){
		Log_Dev.printers.i(EasyPrintingProcess.class, "printQueue");
		// The listener's context also feeds the duplicate-reason getter used while building
		// documents.
		DocQueueBuilder.getInstance().build(new DocQueueBuilder.DocQueues(listener), new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(listener.getContext()));
	}

}
