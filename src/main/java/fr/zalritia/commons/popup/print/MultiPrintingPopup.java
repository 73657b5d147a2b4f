/*
 * Dialog that prints a list of lines across printers and tracks each line's progress. show
 * inflates the layout and creates PrintingLinesAdapter, whose constructor starts
 * MultiPrintingProcess on all lines; each success or failure calls refreshState and redraws the
 * list. When every line is OK the dialog closes by itself. When every line has finished but some
 * failed, the title switches to the failure text and the validate button becomes active. Failed
 * rows can be tapped to retry just that line, and any close of the dialog calls closeListener.
 */
package fr.zalritia.commons.popup.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.LoadingLayout;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.process.MultiPrintingProcess;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.utils.MultiPrintingLine;

import java.util.List;

public class MultiPrintingPopup {

	private Activity context;
	private List<MultiPrintingLine> printingLines;
	private AlertDialog alertDialog;
	private LayoutInflater inflater;
	private CloseListener closeListener;

	private TextView validate;
	private TextView title;

	public MultiPrintingPopup(Activity context, List<MultiPrintingLine> printingLines) {
		// The default listener does nothing on close.
		this(context, printingLines, () -> {});
	}

	public MultiPrintingPopup(Activity context, List<MultiPrintingLine> printingLines, CloseListener closeListener) {
		this.context = context;
		this.printingLines = printingLines;
		this.closeListener = closeListener;
	}

	public void show() {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout container = (LinearLayout) inflater.inflate(R.layout.mutli_printing_popup, null, false);
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setView(container, 0, 0, 0, 0);
		((ListView) container.findViewById(R.id.multi_prining_list)).setAdapter(new PrintingLinesAdapter());

		validate = (TextView) container.findViewById(R.id.multi_printing_validate);
		// Dimmed and given no click listener until refreshState finds every line finished.
		validate.setAlpha(0.45f);
		title = (TextView) container.findViewById(R.id.multi_printing_title);

		alertDialog.setOnDismissListener(dialogInterface -> {
			closeListener.onClose();
		});
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	private void refreshState() {
		// When all lines are OK the dialog has just been dismissed, so nothing else is updated.
		if (tryClose()) return;

		for (MultiPrintingLine line : printingLines) {
			// Any line still pending (neither OK nor FAILED) leaves the popup unchanged. Getting
			// past this loop means every line is OK or FAILED, and because tryClose returned
			// false, at least one line is FAILED.
			if (line.state != MultiPrintingLine.PrintingState.OK && line.state != MultiPrintingLine.PrintingState.FAILED) return;
		}

		// Posted with runOnUiThread so the title and button change on the UI thread, whichever
		// thread delivers the callback.
		context.runOnUiThread(() -> {
			title.setText(context.getString(R.string.printer_printing_echec));
			validate.setAlpha(1f);
			validate.setOnClickListener(view -> alertDialog.dismiss());
		});

	}

	private boolean tryClose() {
		// With an empty list the loop never returns false, so the dialog is dismissed at once.
		for (MultiPrintingLine line : printingLines) {
			if (line.state != MultiPrintingLine.PrintingState.OK) {
				return false;
			}
		}
		// A failed dismiss is only logged; true is still returned, so refreshState stops there.
		try {
			alertDialog.dismiss();
		}catch (Exception e){
			Log_Dev.general.e(MultiPrintingPopup.class, "tryClose", e);
		}
		return true;
	}

	private class PrintingLinesAdapter extends BaseAdapter {

		PrintingLinesAdapter() {
			print();
		}

		private void print() {
			MultiPrintingProcess.start(printingLines, new MultiPrintingProcess.MultiPrintingListener() {
				@Override
				public void onFail(MultiPrintingLine printingLine, String msg) {
					refreshState();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onSuccess(MultiPrintingLine line) {
					refreshState();
					PrintingLinesAdapter.this.notifyDataSetChanged();
				}
			});
		}

		/**
		 * How many items are in the data set represented by this Adapter.
		 *
		 * @return Count of items.
		 */
		@Override
		public int getCount() {
			return printingLines.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds a new row view for the printing line at the given position.
		 *
		 * @param position    The position of the item within the adapter's data set of the item whose view we want.
		 * @param convertView Not reused; a new view is inflated each time.
		 * @param parent      The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = inflater.inflate(R.layout.multi_printing_line, null, false);
			MultiPrintingLine pl = printingLines.get(position);
			((TextView) v.findViewById(R.id.printing_line_lib)).setText(Html.fromHtml("<b>" + pl.lib + "</b> " + pl.printer.getDisplayableName()));
			ImageViewColored statut = (ImageViewColored) v.findViewById(R.id.printing_line_statut);
			LoadingLayout attente = (LoadingLayout) v.findViewById(R.id.printing_line_wait);

			statut.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.wait));
			// A PAUSE line, which a retry tap sets just before printing, moves to LAUNCHED as its
			// row is drawn and keeps the waiting drawable.
			if (pl.state == MultiPrintingLine.PrintingState.PAUSE) {
				pl.state = MultiPrintingLine.PrintingState.LAUNCHED;
			} else if (pl.state == MultiPrintingLine.PrintingState.OK) {
				attente.hideProgressBar();
				attente.setVisibility(View.GONE);
				statut.setVisibility(View.VISIBLE);
				statut.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.check_large_64), R.color.green);
			} else if (pl.state == MultiPrintingLine.PrintingState.FAILED) {
				attente.hideProgressBar();
				attente.setVisibility(View.GONE);
				statut.setVisibility(View.VISIBLE);
				statut.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.refresh), R.color.red);
				// Clicking a failed line retries its printing
				v.setOnClickListener(view -> {
					// Set to PAUSE and redrawn so the row goes back to waiting before pl.print
					// reports through refresh(), which rechecks the overall state and redraws
					// again.
					pl.state = MultiPrintingLine.PrintingState.PAUSE;
					PrintingLinesAdapter.this.notifyDataSetChanged();
					pl.print(new LMBPrintingCallback() {
						@Override
						public void onFailed(String msg) {
							refresh();
						}

						@Override
						public void onDone() {
							refresh();
						}

						private void refresh() {
							refreshState();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									PrintingLinesAdapter.this.notifyDataSetChanged();
								}
							});
						}
					});
				});
			}

			return v;
		}
	}

	public interface CloseListener {
		void onClose();
	}
}
