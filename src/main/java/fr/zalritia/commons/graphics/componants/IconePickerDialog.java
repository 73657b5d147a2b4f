/*
 * Shows a grid of drawable resource ids in a dialog and lets the user pick one, reporting the
 * chosen id to a listener on confirm; the cross dismisses without reporting. The selected id and
 * the highlighted cell are shared between the dialog's item-click handler and the adapter. getView
 * outlines and records the cell whose id matches the current selection, and a tap moves the
 * outline to the tapped cell.
 */
package fr.zalritia.commons.graphics.componants;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.CommonsCore;

import java.util.List;

public class IconePickerDialog extends AlertDialog {

	/**
	 * Starts at the caller's iconeSelected, so confirming without tapping reports that same id.
	 */
	private int drawableSelected;
	/**
	 * Cell currently outlined; null until getView renders the matching id or the user taps a cell.
	 */
	private View viewIconeSelected;

	public IconePickerDialog(Context context, int iconeSelected, final OnIconeSelectedListener listener, List<Integer> idsIconsList) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.icon_picker_popup, null, false);
		view.findViewById(R.id.cross).setOnClickListener(v -> dismiss());
		drawableSelected = iconeSelected;

		TextView titre = view.findViewById(R.id.popup_title);
		titre.setText(CommonsCore.getResourceString(context, R.string.config_select_icone));

		GridView grid_view_icones = view.findViewById(R.id.grid_view_icones);
		IconeAdapter adapter = new IconeAdapter(context, idsIconsList);
		grid_view_icones.setAdapter(adapter);

		// Tapping the already outlined cell does nothing. Otherwise the id is taken from the list
		// by position, the new cell gets the rounded outline and the previous one goes back to a
		// plain white background.
		grid_view_icones.setOnItemClickListener((parent, view1, position, id) -> {
			if (viewIconeSelected != view1) {
				drawableSelected = idsIconsList.get(position);
				view1.setBackground(ContextCompat.getDrawable(context, R.drawable.contour_grey_light_rounded));
				if (viewIconeSelected != null) {
					viewIconeSelected.setBackgroundColor(ContextCompat.getColor(context, R.color.blanc));
				}
				viewIconeSelected = view1;
			}
		});

		Button confirmationButton = view.findViewById(R.id.yes_button);
		confirmationButton.setOnClickListener(v -> {
			// The listener is called directly, so a listener must be supplied whenever the confirm
			// button can be pressed.
			listener.onIconeSelected(drawableSelected);
			dismiss();
		});

		setView(view);
	}

	private class IconeAdapter extends BaseAdapter {

		private List<Integer> idsIconsList;
		private Context context;

		private IconeAdapter(Context context, List<Integer> idsIconsList) {
			this.context = context;
			this.idsIconsList = idsIconsList;
		}

		@Override
		public int getCount() {
			return idsIconsList.size();
		}

		@Override
		public Object getItem(int position) {
			return idsIconsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are all 0; selection relies on the position, not on this id.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ImageView imgview = (ImageView) LayoutInflater.from(context).inflate(R.layout.image_view, parent, false);
			RCPicasso.get().load(idsIconsList.get(position)).into(imgview);

			// The Integer from the list is unboxed and compared by value with the selected id.
			if (drawableSelected == idsIconsList.get(position)) {
				viewIconeSelected = imgview;
				imgview.setBackground(ContextCompat.getDrawable(context, R.drawable.contour_grey_light_rounded));
			}

			return imgview;
		}
	}

	public interface OnIconeSelectedListener {
		void onIconeSelected(int idDrawable);
	}

}
