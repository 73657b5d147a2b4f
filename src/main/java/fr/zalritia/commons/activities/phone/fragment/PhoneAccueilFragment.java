package fr.zalritia.commons.activities.phone.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.zalritia.core.model.document.LMDocument;

import java.util.HashMap;

/**
 * A page of the phone home screen (clients, catalogue, basket): its content (createView) above a
 * footer button whose text and action the page sets.
 */
public abstract class PhoneAccueilFragment extends Fragment {

    protected ViewGroup accueilFragmentContent;
    private TextView footer;

    /** The page's position in the home screen's pager. */
    public abstract int getIndex();

    protected abstract View createView(LayoutInflater inflater);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        accueilFragmentContent = new FrameLayout(getActivity());
        footer = new TextView(getActivity());
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, 24, 0, 24);
        layout.addView(accueilFragmentContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View content = createView(inflater);
        if (content != null) {
            accueilFragmentContent.addView(content);
        }
        return layout;
    }

    public void setFooterTxt(String text) {
        footer.setText(text);
        footer.setVisibility(View.VISIBLE);
    }

    public void setFooterListener(View.OnClickListener listener) {
        footer.setOnClickListener(listener);
    }

    public void hideFooter() {
        footer.setVisibility(View.GONE);
    }

    /** The page must be refreshed when it is shown again. */
    public boolean needRefresh() {
        return false;
    }

    public void refreshDatas() {
    }

    /** The page is left. */
    public void onHide() {
    }

    public void onVendeurChange() {
    }

    /** A search with criteria (client directory). */
    public void refreshWith(HashMap<String, String> criteres) {
    }

    /** A scanned or typed article search (basket). */
    public void executeArticleSearch(String values, LMDocument.SourceAddArticle.ModeSaisie source) {
    }
}
