/*
 * Wraps a supplied view in a titled section whose body can be expanded and collapsed with an
 * animated arrow. Constructor values and setBordsVisible must be set before createView, which
 * inflates the section and applies them; getLineContainer only works once createView has run. A
 * section that starts expanded hides its arrow and gets no click handler, so it stays open; one
 * that starts collapsed toggles on each tap.
 */
package fr.zalritia.commons.graphics.componants;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.animation.AnimationUtils;

public class ExpandableItem {

	private LayoutInflater inflater;
	private String title;
	private View viewToExpand;
	/**
	 * Initial state from the constructor, then flipped on each tap of a collapsible section.
	 */
	private boolean expand;
	private View item;
	private LinearLayout container;
	private View arrow;
	/**
	 * Only read in createView, so changing it later has no effect on a view already created.
	 */
	private boolean isBordsVisible = true;

	public ExpandableItem(LayoutInflater inflater, String title, View viewToExpand, boolean expand) {
		this.inflater = inflater;
		this.title = title;
		this.viewToExpand = viewToExpand;
		this.expand = expand;
	}

	public ExpandableItem(LayoutInflater inflater, String title, View viewToExpand) {
		this(inflater, title, viewToExpand, true);
	}

	public LinearLayout getLineContainer() {
		return item.findViewById(R.id.line_container);
	}

	/**
	 * Inflated with no parent, so the caller must add the returned view; the container is emptied
	 * before viewToExpand is placed in it.
	 */
	public View createView() {
		item = inflater.inflate(R.layout.expandable_item_layout, null, false);
		((TextView) item.findViewById(R.id.line_title)).setText(title);
		item.findViewById(R.id.view_ligne_haut).setVisibility(isBordsVisible ? View.VISIBLE : View.GONE);
		item.findViewById(R.id.view_ligne_bas).setVisibility(isBordsVisible ? View.VISIBLE : View.GONE);
		container = item.findViewById(R.id.container);
		container.removeAllViews();
		container.addView(viewToExpand);
		container.setVisibility(!expand ? View.GONE : View.VISIBLE);
		arrow = item.findViewById(R.id.arrow);
		if (expand) {
			arrow.setVisibility(View.GONE);
		} else {
			item.findViewById(R.id.linear_layout_item).setOnClickListener(onClickExpand);
			arrow.setRotation(expand ? 180 : 0);
		}
		return item;
	}

	/**
	 * Flips the state, then turns the arrow to 180 degrees and expands the container, or back to 0
	 * and collapses it, through AnimationUtils.
	 */
	private View.OnClickListener onClickExpand = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			expand = !expand;
			if (expand) {
				arrow.animate().rotation(180).start();
				AnimationUtils.expand(container);
			} else {
				arrow.animate().rotation(0).start();
				AnimationUtils.collapse(container);
			}
		}
	};

	public void setBordsVisible(boolean isBordsVisible) {
		this.isBordsVisible = isBordsVisible;
	}
}
