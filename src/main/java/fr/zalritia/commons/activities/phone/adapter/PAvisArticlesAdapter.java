/*
 * ListView adapter over a list of LMBAvisArticle reviews. For each position it takes the review
 * and provides a p_avis_article_line row, keeping the photo, name, title, description and stars
 * views in a ViewHolder stored as the row's tag.
 */
package fr.zalritia.commons.activities.phone.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.core.model.articles.LMBAvisArticle;

import java.util.List;

public class PAvisArticlesAdapter extends BaseAdapter {
    private LMBPhoneActivity activity;
    private LayoutInflater inflater;
    private List<LMBAvisArticle> avisArticles;

    public PAvisArticlesAdapter(LMBPhoneActivity activity, LayoutInflater inflater, List<LMBAvisArticle> avisArticles) {
        this.activity = activity;
        this.inflater = inflater;
        this.avisArticles = avisArticles;
    }

    @Override
    public int getCount() {
        return avisArticles.size();
    }

    @Override
    public Object getItem(int position) {
        return avisArticles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LMBAvisArticle aa = avisArticles.get(position);

        ViewHolder holder;
        // A row is inflated and its views looked up only when no recycled row is offered.
        // Otherwise the holder is read back from the recycled row's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.p_avis_article_line, parent, false);
            holder = new ViewHolder();
            holder.photoCustomer = (LinearLayout) convertView.findViewById(R.id.p_photo_client);
            holder.nameCustomer = (TextView) convertView.findViewById(R.id.p_name_client);
            holder.titleOpinion = (TextView) convertView.findViewById(R.id.p_title_avis);
            holder.descriptionOpinion = (TextView) convertView.findViewById(R.id.p_description_avis);
            holder.starsContainer = (LinearLayout) convertView.findViewById(R.id.p_stars_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        aa.getDataAsLong("id_client");

        return convertView;
    }


    /**
     * Views of one review row. The photo and stars are LinearLayout containers, and the name,
     * title and description are text fields.
     */
    private static class ViewHolder {
        LinearLayout photoCustomer, starsContainer;
        TextView nameCustomer, titleOpinion, descriptionOpinion;
    }
}
