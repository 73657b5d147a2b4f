/*
 * Wraps a caller-supplied input view in a decorated row. Each enum constant holds one style object
 * whose generateView inflates a row layout, empties the layout's field container, puts the given
 * view in it and, depending on the style, fills or hides a title and shows a required marker. The
 * style objects are created once with the enum and shared by every call, so they hold no per-row
 * state beyond Basic's title flag, which is fixed at construction. Some styles pick their layout
 * from CommonsCore.isTabMode() on each call, so the same constant can give different rows on
 * tablet and phone.
 */
package fr.zalritia.commons.graphics.view.fillFieldStyle;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.core.CommonsCore;

import org.apache.commons.lang3.StringUtils;

public enum LINE_STYLE {

	/**
	 * BASIC and BASIC_NO_TITLE share one class and differ only in the withTitle flag;
	 * CLIENT_DATA_INVERTED differs from CLIENT_DATA only in its tablet layout.
	 */
	BASIC(new FillFieldLineStyle.Basic()),
	BASIC_NO_TITLE(new FillFieldLineStyle.Basic(false)),
	BASIC_WITH_PARENT(new FillFieldLineStyle.BasicWithParent()),
	VERTICAL(new FillFieldLineStyle.Vertical()),
	SEMIBIG(new FillFieldLineStyle.SemiBig()),
	BIG(new FillFieldLineStyle.Big()),
	CLIENT_DATA(new FillFieldLineStyle.ClientData()),
	CLIENT_DATA_INVERTED(new FillFieldLineStyle.ClientDataInverted()),
	TICKET_DATA(new FillFieldLineStyle.TicketData()),
	CLIENT_OPTIN(new FillFieldLineStyle.ClientDataOptin()),
	ARTICLE_EDITION(new FillFieldLineStyle.ArticleEdition()),
	COMMANDE_CP_VILLE(new FillFieldLineStyle.CommandeCPVille())
	;

	/**
	 * Public and non-final, so code holding a constant can replace its style for every later user
	 * of that constant.
	 */
	public FillFieldLineStyle style;

	LINE_STYLE(FillFieldLineStyle style){
		this.style = style;
	}

	public static abstract class FillFieldLineStyle {


		/**
		 * title may be blank, and only the styles that show a marker honour isObligatoire. Only
		 * Basic (not its CommandeCPVille override) and BasicWithParent pass parent to the
		 * inflater. The returned row is never attached, so the caller adds it. view must not have
		 * a parent yet, since ViewGroup.addView throws IllegalStateException for a view that
		 * already has one.
		 */
		public abstract View generateView(LayoutInflater inflater, String title, boolean isObligatoire, ViewGroup parent, View view);

		public static class Basic extends FillFieldLineStyle {

			/**
			 * Set once by the constructor. false hides the title and also keeps the required
			 * marker from being made visible.
			 */
			protected boolean withTitle;

			Basic(){
				this(true);
			}

			Basic(boolean withTitle){
				this.withTitle = withTitle;
			}

			@Override
			public View generateView(LayoutInflater inflater, String title, boolean isObligatoire, ViewGroup parent, View view) {
				// Goes through the overridable inflate so subclasses such as CommandeCPVille can
				// change how the row is built while reusing the filling steps below.
				View res = inflate(inflater, parent);
				LinearLayout field_container = (LinearLayout) res.findViewById(R.id.field_fill_container);
				// Empties the container first so the row holds only the given view, whatever the
				// layout put there.
				field_container.removeAllViews();
				field_container.addView(view);
				TextView tv_title = (TextView) res.findViewById(R.id.field_fill_title);
				TextView tv_oblig = (TextView) res.findViewById(R.id.field_fill_obligatoire);
				// The title is hidden when the flag is off or the title is null, empty or
				// whitespace, e.g. " ". In that branch the marker keeps whatever visibility the
				// layout declares, even when isObligatoire is true.
				if (!withTitle || StringUtils.isBlank(title)) {
					tv_title.setVisibility(View.GONE);
				} else {
					if (isObligatoire) tv_oblig.setVisibility(View.VISIBLE);
					tv_title.setText(title);
				}
				return res;
			}

			/**
			 * Passing parent with attachToRoot false gives the layout's root layout params suited
			 * to parent without adding the row to it.
			 */
			protected View inflate(LayoutInflater inflater, ViewGroup parent){
				return inflater.inflate(R.layout.field_fill_line_basic_layout, parent, false);
			}
		}

		public static class BasicWithParent extends FillFieldLineStyle {

			public BasicWithParent() {
			}


			@Override
			public View generateView(LayoutInflater inflater, String title, boolean isObligatoire, ViewGroup parent, View view) {
				// Same steps as Basic with the title always allowed; the one extra step is
				// setSelected on the title below.
				View res = inflater.inflate(R.layout.field_fill_line_basic_layout, parent, false);
				LinearLayout field_container = (LinearLayout) res.findViewById(R.id.field_fill_container);
				TextView tv_oblig = (TextView) res.findViewById(R.id.field_fill_obligatoire);
				field_container.removeAllViews();
				field_container.addView(view);
				TextView tv_title = (TextView) res.findViewById(R.id.field_fill_title);
				// Puts the title in the selected state. Basic never does this, so rows of the two
				// styles can differ wherever the layout reacts to selection.
				tv_title.setSelected(true);
				if(StringUtils.isBlank(title)){
					tv_title.setVisibility(View.GONE);
				} else {
					if (isObligatoire) tv_oblig.setVisibility(View.VISIBLE);
					tv_title.setText(title);
				}
				return res;
			}
		}

		public static class Vertical extends FillFieldLineStyle {

			public Vertical() {
			}

			@Override
			public View generateView(LayoutInflater inflater, String title, boolean isObligatoire, ViewGroup parent, View view) {
				// With a null root, the attachToRoot flag has no effect and parent is ignored, so
				// the row's root gets no layout params until the caller adds it somewhere.
				View res = inflater.inflate(R.layout.field_fill_line_vertical_layout, null, true);
				LinearLayout field_container = (LinearLayout) res.findViewById(R.id.field_fill_container);
				TextView tv_oblig = (TextView) res.findViewById(R.id.field_fill_obligatoire);
                field_container.removeAllViews();
                field_container.addView(view);
				TextView tv_title = (TextView) res.findViewById(R.id.field_fill_title);
                if(StringUtils.isBlank(title)){
                    tv_title.setVisibility(View.GONE);
                } else {
                    if (isObligatoire) tv_oblig.setVisibility(View.VISIBLE);
                    tv_title.setText(title);
                }
				return res;
			}
		}

		public static class SemiBig extends FillFieldLineStyle {

			public SemiBig() {
			}

			@Override
			public View generateView(LayoutInflater inflater, String title, boolean isObligatoire, ViewGroup parent, View view) {
				// Differs from Vertical only in the layout it inflates.
				View res = inflater.inflate(R.layout.field_fill_line_semi_big_layout, null, true);
				LinearLayout field_container = (LinearLayout) res.findViewById(R.id.field_fill_container);
				TextView tv_oblig = (TextView) res.findViewById(R.id.field_fill_obligatoire);
                field_container.removeAllViews();
                field_container.addView(view);
				TextView tv_title = (TextView) res.findViewById(R.id.field_fill_title);
                if(StringUtils.isBlank(title)){
                    tv_title.setVisibility(View.GONE);
                } else {
                    if (isObligatoire) tv_oblig.setVisibility(View.VISIBLE);
                    tv_title.setText(title);
                }
				return res;
			}
		}

		public static class Big extends FillFieldLineStyle {

			public Big() {
			}

			@Override
			public View generateView(LayoutInflater inflater, String title, boolean isObligatoire, ViewGroup parent, View view) {
				// Differs from Vertical and SemiBig only in the layout it inflates.
				View res = inflater.inflate(R.layout.field_fill_line_big_layout, null, true);
				LinearLayout field_container = (LinearLayout) res.findViewById(R.id.field_fill_container);
				TextView tv_oblig = (TextView) res.findViewById(R.id.field_fill_obligatoire);
                field_container.removeAllViews();
                field_container.addView(view);
				TextView tv_title = (TextView) res.findViewById(R.id.field_fill_title);
                if(StringUtils.isBlank(title)){
                    tv_title.setVisibility(View.GONE);
                } else {
                    if (isObligatoire) tv_oblig.setVisibility(View.VISIBLE);
                    tv_title.setText(title);
                }
				return res;
			}
		}

		public static class ClientData extends FillFieldLineStyle {

			@Override
			public View generateView(LayoutInflater inflater, String title, boolean isObligatoire, ViewGroup parent, View view) {
				// The layout is chosen on every call. Tablet mode uses getLayoutTabId, which
				// subclasses override, while phone mode always uses the same phone layout, so
				// ClientDataInverted looks like ClientData on a phone.
				View res = inflater.inflate(CommonsCore.isTabMode() ? getLayoutTabId() : R.layout.field_fill_line_client_phone_data_layout, null, false);
				LinearLayout field_container = (LinearLayout) res.findViewById(R.id.client_data_line_field_container);
				field_container.removeAllViews();
				field_container.addView(view);
				TextView tv_title = (TextView) res.findViewById(R.id.client_data_line_title);
				tv_title.setSelected(true);
				// Unlike the basic styles, the title is set even when blank and never hidden, and
				// isObligatoire is ignored.
				tv_title.setText(title);
				return res;
			}

			protected int getLayoutTabId(){
				return R.layout.field_fill_line_client_data_layout;
			}

		}

		public static class ClientDataInverted extends ClientData {

			@Override
			protected int getLayoutTabId() {
				return R.layout.field_fill_line_client_data_inverted_layout;
			}

		}

		public static class TicketData extends FillFieldLineStyle {

			@Override
			public View generateView(LayoutInflater inflater, String title, boolean isObligatoire, ViewGroup parent, View view) {
				// title and isObligatoire are ignored. Only the field is placed, in a container
				// found by the same id that the client data rows use.
				View res = inflater.inflate(R.layout.field_fill_line_ticket_data_layout, null, false);
				LinearLayout field_container = (LinearLayout) res.findViewById(R.id.client_data_line_field_container);
				field_container.removeAllViews();
				field_container.addView(view);
				return res;
			}

		}
		
		public static class ClientDataOptin extends FillFieldLineStyle {

			@Override
			public View generateView(LayoutInflater inflater, String title, boolean isObligatoire, ViewGroup parent, View view) {
				// Picks between two fixed layouts by tab mode; unlike ClientData, there is no hook
				// for subclasses to change either one.
				View res = inflater.inflate(CommonsCore.isTabMode() ? R.layout.field_fill_line_client_data_optin_layout : R.layout.field_fill_line_client_optin_phone, null, false);
				LinearLayout field_container = (LinearLayout) res.findViewById(R.id.client_data_line_field_container);
				field_container.removeAllViews();
				field_container.addView(view);
				TextView tv_title = (TextView) res.findViewById(R.id.client_data_line_title);
				tv_title.setText(title);
				return res;
			}

		}

		public static class ArticleEdition extends FillFieldLineStyle {

			@Override
			public View generateView(LayoutInflater inflater, String title, boolean isObligatoire, ViewGroup parent, View view) {
				// Looks up its own container and title ids, so its layout need not share ids with
				// the others. The title is set as given, blank or not, and isObligatoire is
				// ignored.
				View res = inflater.inflate(R.layout.field_fill_line_article_edition_line, null, false);
				LinearLayout field_container = (LinearLayout) res.findViewById(R.id.article_fill_field_container);
				field_container.removeAllViews();
				field_container.addView(view);
				TextView tv_title = (TextView) res.findViewById(R.id.article_fill_field_title);
				tv_title.setText(title);
				return res;
			}

		}

		/**
		 * Built with Basic's no-argument constructor, so withTitle is true and title and marker
		 * handling follow Basic.
		 */
		public static class CommandeCPVille extends Basic{

			@Override
			protected View inflate(LayoutInflater inflater, ViewGroup parent) {
				// This is the only difference from Basic. The line is inflated without a parent,
				// so the root's layout_ attributes are not applied. As wide as its content (the
				// postal code beside the city), its field would only be as wide as its mark.
				View res = inflater.inflate(R.layout.field_fill_line_basic_layout, null, true);
				// A minimum width of 120 density-independent pixels, converted to pixels: at
				// density 2.0 this is Math.round(240.0) = 240 px, and at 1.5 it is 180 px.
				res.setMinimumWidth(Math.round(120 * res.getResources().getDisplayMetrics().density));
				return res;
			}
		}

	}
}
